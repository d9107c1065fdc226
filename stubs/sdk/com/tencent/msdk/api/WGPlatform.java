// Stand-in for Tencent's MSDK sign-in library (not the real SDK, which cannot be had here).
// QQ and WeChat logins succeed at once with a login record of that platform, kept in the app's
// preferences; auto login (ePlatform_None) answers with the stored record or a failed flag; logout
// clears the record. A platform that wakes the game up hands its flag, platform and open id as the
// EXTRA_* extras of the intent, which are reported through OnWakeupNotify. Every answer reaches the
// observer later on the main thread, as it would come back from the platform's app.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.consts.EPlatform;

import java.util.UUID;

public class WGPlatform {
	public static final String EXTRA_PLATFORM = "msdk.wakeup.platform";
	public static final String EXTRA_FLAG = "msdk.wakeup.flag";
	public static final String EXTRA_OPEN_ID = "msdk.wakeup.open_id";
	/** Flag of an auto login that finds no stored record. */
	public static final int FLAG_NO_RECORD = 1002;

	private static Activity s_oActivity = null;
	private static WGPlatformObserver s_oObserver = null;
	private static SharedPreferences s_oRecord = null;
	private static LoginRet s_oWakeupAccount = null;

	public static boolean IsDifferentActivity(Activity i_oActivity) {
		return s_oActivity != null && s_oActivity != i_oActivity;
	}

	public static void Initialized(Activity i_oActivity, MsdkBaseInfo i_oInfo) {
		s_oActivity = i_oActivity;
		s_oRecord = i_oActivity.getSharedPreferences("msdk_login_record", Context.MODE_PRIVATE);
		Log.d("MSDK", "Initialized for " + i_oInfo.qqAppId + " / " + i_oInfo.wxAppId);
	}

	public static void WGSetPermission(int i_iPermissions) {
	}

	public static void WGSetObserver(WGPlatformObserver i_oObserver) {
		s_oObserver = i_oObserver;
	}

	public static void WGLogin(EPlatform i_ePlatform) {
		final LoginRet oRet = new LoginRet();
		if (EPlatform.ePlatform_None == i_ePlatform) {
			WGGetLoginRecord(oRet);
		} else {
			storeRecord(i_ePlatform.val(), UUID.randomUUID().toString().replace("-", "").toUpperCase());
			WGGetLoginRecord(oRet);
		}
		post(new Runnable() {
			public void run() {
				if (s_oObserver != null)
					s_oObserver.OnLoginNotify(oRet);
			}
		});
	}

	public static int WGGetLoginRecord(LoginRet o_oRet) {
		if (s_oRecord == null || !s_oRecord.contains("open_id")) {
			o_oRet.flag = FLAG_NO_RECORD;
			o_oRet.desc = "no login record";
			return EPlatform.ePlatform_None.val();
		}
		o_oRet.flag = 0;
		o_oRet.desc = "";
		o_oRet.platform = s_oRecord.getInt("platform", 0);
		o_oRet.open_id = s_oRecord.getString("open_id", "");
		o_oRet.pf = s_oRecord.getString("pf", "");
		o_oRet.pf_key = s_oRecord.getString("pf_key", "");
		o_oRet.token.clear();
		for (String szToken : s_oRecord.getString("tokens", "").split(";")) {
			String[] aszParts = szToken.split(":");
			o_oRet.token.add(new TokenRet(Integer.parseInt(aszParts[0]), aszParts[1], Long.parseLong(aszParts[2])));
		}
		return o_oRet.platform;
	}

	public static void WGLogout() {
		if (s_oRecord != null)
			s_oRecord.edit().clear().commit();
	}

	/** true: take the account that woke the game up; false: keep the stored one. */
	public static boolean WGSwitchUser(boolean i_bToWakeupAccount) {
		if (i_bToWakeupAccount) {
			if (s_oWakeupAccount == null)
				return false;
			storeRecord(s_oWakeupAccount.platform, s_oWakeupAccount.open_id);
			s_oWakeupAccount = null;
		} else if (s_oRecord == null || !s_oRecord.contains("open_id")) {
			return false;
		}
		WGLogin(EPlatform.ePlatform_None);
		return true;
	}

	public static boolean handleCallback(Intent i_oIntent) {
		if (i_oIntent == null || !i_oIntent.hasExtra(EXTRA_PLATFORM))
			return false;
		final WakeupRet oRet = new WakeupRet();
		oRet.platform = i_oIntent.getIntExtra(EXTRA_PLATFORM, 0);
		oRet.flag = i_oIntent.getIntExtra(EXTRA_FLAG, 0);
		oRet.open_id = i_oIntent.getStringExtra(EXTRA_OPEN_ID);
		oRet.desc = "wake-up from platform " + oRet.platform;
		if (oRet.open_id != null) {
			s_oWakeupAccount = new LoginRet();
			s_oWakeupAccount.platform = oRet.platform;
			s_oWakeupAccount.open_id = oRet.open_id;
			// Flags 0 and 3004 mean the game is to play with the account that woke it up.
			if (0 == oRet.flag || 3004 == oRet.flag)
				storeRecord(oRet.platform, oRet.open_id);
		}
		post(new Runnable() {
			public void run() {
				if (s_oObserver != null)
					s_oObserver.OnWakeupNotify(oRet);
			}
		});
		return true;
	}

	/** No game hall is installed here: a launch never comes from it. */
	public static boolean wakeUpFromHall(Intent i_oIntent) {
		return false;
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void onStop() {
	}

	public static void onRestart() {
	}

	public static void onDestory(Activity i_oActivity) {
		if (s_oActivity == i_oActivity)
			s_oActivity = null;
	}

	public static void onActivityResult(int i_iRequestCode, int i_iResultCode, Intent i_oData) {
	}

	private static void storeRecord(int i_iPlatform, String i_szOpenId) {
		long lExpiration = System.currentTimeMillis() / 1000 + 7200;
		String szTokens = (WeGame.WXPLATID == i_iPlatform)
			? "3:" + newToken() + ":" + lExpiration
			: "1:" + newToken() + ":" + lExpiration + ";2:" + newToken() + ":" + lExpiration;
		s_oRecord.edit()
			.putInt("platform", i_iPlatform)
			.putString("open_id", i_szOpenId)
			.putString("pf", (WeGame.WXPLATID == i_iPlatform ? "wechat" : "qq") + "_m-standin-android")
			.putString("pf_key", newToken())
			.putString("tokens", szTokens)
			.commit();
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void post(Runnable i_oAnswer) {
		new Handler(Looper.getMainLooper()).post(i_oAnswer);
	}
}
