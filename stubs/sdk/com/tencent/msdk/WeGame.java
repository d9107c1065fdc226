// Stand-in for Tencent's MSDK sign-in library (not the real SDK): platform ids, as EPlatform numbers them.
package com.tencent.msdk;

public class WeGame {
	public static final int WXPLATID = 1;
	public static final int QQPLATID = 2;
}
