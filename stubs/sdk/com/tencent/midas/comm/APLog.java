// Stand-in for Tencent's Midas pay library (not the real SDK): its log, written to the Android log.
package com.tencent.midas.comm;

import android.util.Log;

public class APLog {
	public static void i(String i_szTag, String i_szMessage) {
		Log.i(i_szTag, i_szMessage);
	}
}
