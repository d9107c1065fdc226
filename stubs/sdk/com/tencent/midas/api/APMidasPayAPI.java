// Stand-in for Tencent's Midas pay service (not the real SDK, which cannot be had here).
// No payment can be made: launchPay answers "not paid" later on the main thread, unless a test has
// called payNext() itself, which makes the next payment only a paid one.
package com.tencent.midas.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.midas.api.request.APMidasBaseRequest;

public class APMidasPayAPI {
	private static boolean s_bPayNext = false;

	public static void init(Activity i_oActivity, APMidasBaseRequest i_oRequest) {
		Log.i("Midas", "init for " + i_oRequest.openId);
	}

	public static void init(Activity i_oActivity) {
		Log.i("Midas", "init");
	}

	public static void setEnv(String i_szEnv) {
		Log.i("Midas", "env " + i_szEnv);
	}

	public static void setLogEnable(boolean i_bEnable) {
	}

	/** For tests only: the next launchPay is paid. */
	public static void payNext() {
		s_bPayNext = true;
	}

	public static void launchPay(Activity i_oActivity, APMidasBaseRequest i_oRequest, final IAPMidasPayCallBack i_oCallBack) {
		final APMidasResponse oResponse = new APMidasResponse();
		if (s_bPayNext) {
			s_bPayNext = false;
			oResponse.resultCode = 0;
			oResponse.payState = 0;
			oResponse.realSaveNum = Integer.parseInt(i_oRequest.saveValue);
			oResponse.resultMsg = "paid";
		} else {
			oResponse.resultCode = 2;
			oResponse.payState = -1;
			oResponse.resultMsg = "not paid";
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				i_oCallBack.MidasPayCallBack(oResponse);
			}
		});
	}
}
