/*
 * Process-wide singleton that connects the game activity to the MSDK login platform and the Midas
 * payment library. The host activity forwards its lifecycle calls here, and onCreate must run
 * first because it sets gameActivity, builds the MidasWrapper and registers MsdkCallback as the
 * SDK observer. Login results arrive in MsdkCallback.OnLoginNotify or OnWakeupNotify, which set
 * the static platform and call letUserLogin. letUserLogin fills the shared user and session
 * fields, initializes Midas for QQ or WeChat and tells m_listener. Failures go through
 * letUserLogout, which sets needLogin back to true, while share and relation results are broadcast
 * locally under LOCAL_ACTION and only logged by the receiver registered in onCreate.
 */
package com.tencent.tmgp.QuestRush;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.RelationRet;

import java.text.SimpleDateFormat;
import java.util.Date;

/*

This is the wrapper for MSDK.

支持登录QQ, 微信, Guest登录

*/

public class MSDKWrapper
{
	/**
	 * Implemented by the game: OnNeedLogout fires from NeedLogout, and OnMSDKLoginDone fires after
	 * letUserLogin has filled the session fields for a QQ or WeChat login.
	 */
	public interface MSDKWrapperCallback {
		public void OnNeedLogout(); 
		public void OnMSDKLoginDone(); 
	}
	/**
	 * Static, so startWaiting and stopWaiting share one dialog reference; startWaiting replaces it
	 * only after dismissing the previous one.
	 */
	public static ProgressDialog mAutoLoginWaitingDlg;
	/**
	 * Created on the first GetInstance call; MidasWrapper.initQQ reads the session fields through
	 * GetInstance, so the instance set up by onCreate should be this one.
	 */
	static MSDKWrapper s_instance = null;

	/**
	 * Platform id of the last successful login or of the last wakeup, whatever its flag; IsQQLogin
	 * and IsWeChatLogin compare against it, and it starts as ePlatform_None.
	 */
	public static int platform = EPlatform.ePlatform_None.val();
    /**
     * Shared by sendResult and the receiver registered in onCreate; broadcasts under any other
     * action would not reach that receiver.
     */
    public static String LOCAL_ACTION = "com.example.wegame";
    public LocalBroadcastManager lbm;
    public BroadcastReceiver mReceiver;

	public MidasWrapper m_midasWrapper = null;
	public MSDKWrapperCallback m_listener = null;
	
	public enum EDT_TenCentloginType {
		eNone,
		eWeChat,
		eQQ,
	};
	
	private String LANG = "java";
	/**
	 * Set by onCreate and cleared by the next onResume, which then makes one automatic login
	 * attempt.
	 */
	private boolean isFirstLogin = false;
	
	/**
	 * Cleared by a successful letUserLogin, LoginGuest or ForceNotNeedLogin; letUserLogout sets it
	 * back to true.
	 */
	private boolean needLogin = true;

	public EDT_TenCentloginType m_TenCentLoginType = EDT_TenCentloginType.eNone;

	// TenCent appid
	public String qqAppId = "YOUR_QQ_APP_ID";
	
	/**
	 * These keys are copied into MsdkBaseInfo only in onCreate, so they must hold their final
	 * values before onCreate runs.
	 */
	public String qqAppKey = "YOUR_QQ_APP_KEY";
	public String wxAppId = "YOUR_WX_APP_ID";
	public String msdkKey = "YOUR_MSDK_KEY";
	
	public String offerId = "YOUR_MIDAS_OFFER_ID";
	
	//user info
	public String wxAccessToken = "";
	/**
	 * Written only in OnLoginNotify from the type 3 token's expiration, and reset to 0 on every
	 * successful notify before the tokens are scanned.
	 */
	public long wxAccessTokenExpire = 0;
	
	/**
	 * Filled by letUserLogin or LoginGuest and read by MidasWrapper.initQQ; userKey holds the QQ
	 * pay token or the WeChat access token, depending on the platform.
	 */
	public String userId = "";
	public String userKey = "";
	public String sessionId = "";
	public String sessionType = "";
	public String pf = "";
	public String pfKey = "";
	public String zoneId = "";
	public String saveNum = "";
	public String env = "release";
	
	public Activity gameActivity = null;
	
	public static MSDKWrapper GetInstance()
	{
		if(MSDKWrapper.s_instance == null)
			MSDKWrapper.s_instance = new MSDKWrapper();
		return MSDKWrapper.s_instance;
	}
	
	public boolean IsDifferentActivity(Activity act)
	{
		return WGPlatform.IsDifferentActivity(act);
	}
	
	public boolean NeedLogin()
	{
		return needLogin;
	}
	
	public void ForceNotNeedLogin()
	{
		needLogin = false;
	}
	
	/**
	 * Logs out first, so needLogin is already true when the listener runs.
	 */
	public void NeedLogout()
	{
    	letUserLogout();
    	if (m_listener != null)
    		m_listener.OnNeedLogout();
	}
	
	public boolean IsQQLogin(){
		return  (platform == WeGame.QQPLATID);
	}
	
	public boolean IsWeChatLogin()
	{
		return (platform == WeGame.WXPLATID);
	}

	/**
	 * Only starts the login; the result comes later through MsdkCallback.OnLoginNotify.
	 */
	public void LoginQQ() {
		WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
	}

	public void LoginWeChat() {
		WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
	}

	/**
	 * Sets fixed session values and clears needLogin without any SDK call, so no callback, no
	 * MidasWrapper init and no OnMSDKLoginDone follow, and platform stays unchanged.
	 */
	public void LoginGuest() {
		zoneId			= "1";
		sessionId		= "hy_gameid";
		sessionType     = "st_dummy";
		pf              = "huyu_m-2001-android";
		userId          = "uin_20150909";
		userKey         = "skey";
		pfKey           = "pfKey";

		APMidasPayAPI.setEnv("release");
		APMidasPayAPI.setLogEnable(true);
		
		needLogin       = false;
	}
	
	// WeGame Init
	public void onCreate(Activity activityrecv)
	{
		// Must be set before the MsdkCallback is built below, because that class's field
		// initializer calls gameActivity.getApplicationContext().
		gameActivity = activityrecv;
		m_midasWrapper = new MidasWrapper();
		m_midasWrapper.mGame = gameActivity;
		MsdkBaseInfo baseInfo = new MsdkBaseInfo();
		baseInfo.qqAppId = this.qqAppId;
		baseInfo.qqAppKey = this.qqAppKey;
		baseInfo.wxAppId = this.wxAppId;
		baseInfo.msdkKey = this.msdkKey;
		baseInfo.offerId = this.offerId;
		baseInfo.appVersionName = "2.8.0";
		baseInfo.appVersionCode = 280;
		// The version name and code sent to the SDK are fixed here rather than read from the app
		// package.
		WGPlatform.Initialized(gameActivity, baseInfo);
		WGPlatform.WGSetPermission(0x00FFFFFF);

		WGPlatform.WGSetObserver(new MsdkCallback());

        lbm = LocalBroadcastManager.getInstance(gameActivity.getApplicationContext());
        mReceiver = new BroadcastReceiver()
        {                 
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // sendResult always adds the Result extra, so broadcasts from this class carry a
                // bundle.
                Bundle bundle = intent.getExtras();
                String result = bundle.getString("Result");
                Log.d("TenCent", result);
            }
        };
        lbm.registerReceiver(mReceiver, new IntentFilter(LOCAL_ACTION));

		// 处理来自大厅的登录
		if (WGPlatform.wakeUpFromHall(activityrecv.getIntent())) {
			Log.d("TenCent", "LoginPlatform is Hall");
		} else {
			Log.d("TenCent", "LoginPlatform is not Hall");
			// The launch intent is passed to the SDK, which may then report through the
			// MsdkCallback observer.
			WGPlatform.handleCallback(activityrecv.getIntent());
		}
		
    	// Defers the automatic login to the first onResume, after the observer and receiver are in
    	// place.
    	isFirstLogin = true;
	}

	public void onDestroy() {
		// lbm is null only if onCreate never ran.
		if (lbm !=null)
			lbm.unregisterReceiver(mReceiver); 
		WGPlatform.onDestory(gameActivity);
	}

	public void onPause() {
		Log.d("TenCent", "WGPlatform.onPause");
		WGPlatform.onPause();
	}

	public void onResume() {
		Log.d("TenCent", "WGPlatform.onResume");
		WGPlatform.onResume();
		Log.d("TenCent", "WGPlatform.onResume test log!");
		
		// Only the first resume after onCreate triggers this login with no platform chosen; its
		// result arrives in OnLoginNotify.
		if (isFirstLogin) {
            isFirstLogin = false;
            WGPlatform.WGLogin(EPlatform.ePlatform_None);
        }
	}

	public void onStop() {
		Log.d("TenCent", " WGPlatform.onStop");
		WGPlatform.onStop();
	}

	public void onRestart() {
		Log.d("TenCent", "WGPlatform.onRestart");
		WGPlatform.onRestart();
	}

	public void onNewIntent(Intent intent) {
		// 处理来自大厅的登录
		if (WGPlatform.wakeUpFromHall(intent)) {
			Log.d("TenCent", "LoginPlatform is Hall");
		} else {
			Log.d("TenCent", "LoginPlatform is not Hall");
			// Same hall check as onCreate, for intents delivered to an activity that is already
			// running.
			WGPlatform.handleCallback(intent);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TenCent", " WGPlatform.onActivityResult");
		WGPlatform.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reads the SDK's stored login record instead of the LoginRet given to OnLoginNotify. A
	 * nonzero flag logs out, and a record for any platform other than QQ or WeChat changes nothing
	 * and does not notify m_listener.
	 */
	public void letUserLogin() {
		// 获取登录票据
		Log.d("TenCent", " WGPlatform.letUserLogin");
		LoginRet loginRecord = new LoginRet();
		WGPlatform.WGGetLoginRecord(loginRecord);
		Log.d("TenCent", "flag: " + loginRecord.flag);
		Log.d("TenCent", "platform: " + loginRecord.platform);
		
		if (loginRecord.flag != 0) {
			Toast.makeText(gameActivity, "UserLogin error!!!", Toast.LENGTH_LONG).show();
            Log.d("TenCent", "UserLogin error!!!");
            letUserLogout();
		} else {
			if (loginRecord.platform == WeGame.QQPLATID) {
				// QQ Login
				String open_id = loginRecord.open_id;
				pf = loginRecord.pf;
				pfKey = loginRecord.pf_key;
				String pay_token = "";

				// If several type 2 tokens exist, the last one wins; if there are none, userKey
				// ends up empty.
				for (TokenRet token : loginRecord.token) {
					switch (token.type) {
					case 2:
						// QQ pay token
						pay_token = token.value;
						break;
					default:
						break;
					}
				}
				Log.d("TenCent", " Login as QQ");
				userId              = open_id;
				userKey             = pay_token;
				sessionId           = "openid";
				sessionType         = "kp_actoken";
				pf                  = loginRecord.pf;
				pfKey               = loginRecord.pf_key;
				zoneId              = "1";
				needLogin           = false;
				// Must follow the field assignments, because initQQ reads userId, userKey,
				// sessionId and the rest through GetInstance.
				m_midasWrapper.initQQ();
				if (m_listener != null)
		     		m_listener.OnMSDKLoginDone();
			} else if (loginRecord.platform == WeGame.WXPLATID) {
				// WeChat Login
				String open_id = loginRecord.open_id;
				pf = loginRecord.pf;
				pfKey = loginRecord.pf_key;
				userId = open_id;
				// Cleared so that a record without a type 3 token leaves userKey empty instead of
				// keeping the token stored by OnLoginNotify.
				wxAccessToken = "";

				for (TokenRet token : loginRecord.token) {
					switch (token.type) {
					case 3:
						// WeChat access token
						wxAccessToken = token.value;
						break;
					default:
						break;
					}
				}
				Log.d("TenCent", " Login as WeChat");
				userId              = open_id;
				userKey             = wxAccessToken;
				sessionId           = "hy_gameid";
				sessionType         = "wc_actoken";
				pf                  = loginRecord.pf;
				pfKey               = loginRecord.pf_key;
				zoneId              = "1";
				needLogin           = false;
				// Unlike initQQ, this hands no session fields to Midas.
				m_midasWrapper.initWeChat();
				if (m_listener != null)
		     		m_listener.OnMSDKLoginDone();
			}
		}
	}
	
	public void letUserLogout() {
		WGPlatform.WGLogout();
		Log.d("TenCent", "WGPlatform.WGLogout()");
		needLogin = true;
	}
	
	/**
	 * Shown for wakeup flag 3003: the positive button keeps the local account
	 * (WGSwitchUser(false)) and the neutral button takes the account from the wakeup (true);
	 * either logs out if the switch returns false.
	 */
	public void showDiffLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
		builder.setTitle("异账号提示");
		builder.setMessage("你当前拉起的账号与你本地的账号不一致，请选择使用哪个账号登陆：");
		builder.setPositiveButton("本地账号", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(gameActivity, "选择使用本地账号", Toast.LENGTH_LONG).show();
				if (!WGPlatform.WGSwitchUser(false)) {
					letUserLogout();
				}
			}
		});
		builder.setNeutralButton("拉起账号", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(gameActivity, "选择使用拉起账号", Toast.LENGTH_LONG).show();
				if (!WGPlatform.WGSwitchUser(true)) {
					letUserLogout();
				}
			}
		});
		builder.show();
	}

	void startWaiting() {
		Log.d("TenCent", " startwaiting");
		// Dismisses any earlier dialog before the static field is overwritten, so only one stays
		// on screen.
		stopWaiting();
		mAutoLoginWaitingDlg = new ProgressDialog(gameActivity);
		mAutoLoginWaitingDlg.setTitle("自动登录中...");
		mAutoLoginWaitingDlg.show();
	}

	void stopWaiting() {
		Log.d("TenCent", " stopwaiting");
		// The null check covers calls made before any startWaiting.
		if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
			mAutoLoginWaitingDlg.dismiss();
		}
	}

	/**
	 * Observer registered in onCreate; its callbacks write the outer instance's platform and token
	 * fields and drive its login and logout methods.
	 */
	public class MsdkCallback implements WGPlatformObserver {

        /**
         * LocalBroadcastManager.getInstance returns one manager per process, so these broadcasts
         * reach the receiver registered in onCreate.
         */
        private LocalBroadcastManager lbm = LocalBroadcastManager
                .getInstance(gameActivity.getApplicationContext());
		public void sendResult(String result) {

            if (lbm != null) {
                Intent sendResult = new Intent(LOCAL_ACTION);
                sendResult.putExtra("Result", result);
                Log.d("TenCent", "send: " + result);
                lbm.sendBroadcast(sendResult);
            }
        }

		// 调用登录接口之后的回调
		@Override
		public void OnLoginNotify(LoginRet loginRet) {

			Log.d("TenCent", "called on login notify");
			Log.d("TenCent", "ret.flag" + loginRet.flag);
			// Flag 0 is success; the listed codes log desc and fall through to default, and any
			// other flag logs out without logging desc.
			switch (loginRet.flag) {
			case 0: {
				stopWaiting();
				// platform and the WeChat token are stored only on success, and letUserLogin then
				// re-reads the full login record.
				platform = loginRet.platform;
				wxAccessToken = "";
				wxAccessTokenExpire = 0;
				for (TokenRet token : loginRet.token) {
					switch (token.type) {
					case 3:
						// WeChat access token
						wxAccessToken = token.value;
						wxAccessTokenExpire = token.expiration;
						break;
					default:
						break;
					}
				}
				letUserLogin();
			}
				break;
			case -2:
			case 1002:
			case 1003:
			case 2000:
			case 2001:
			case 2002:
			case 2004:
				// 登录失败原因信息，请参见错误码表
				Log.d("TenCent", loginRet.desc);
				// fall through
			default:
				stopWaiting();
				letUserLogout();
				break;
			}
		}

		@Override
		public void OnShareNotify(ShareRet shareRet) {
			Log.d("TenCent", "called");
			String result;
			switch (shareRet.flag) {
			case 0:
				result = "Share success\n" + shareRet.toString();
				break;
			default:
				// 分享失败原因，请参见错误码表
				Log.d("TenCent", shareRet.desc);
				result = "Share faild: \n" + shareRet.toString();
				break;
			}
			// Broadcast on both success and failure, so the receiver sees every share outcome.
			sendResult(result);
		}

		// 平台拉起回调
		@Override
		public void OnWakeupNotify(WakeupRet wakeupRet) {
			Log.d("TenCent", "called OnWakeupNotify");
			Log.d("TenCent", wakeupRet.toString()+":flag:"+wakeupRet.flag);
			Log.d("TenCent", wakeupRet.toString()+"desc:"+wakeupRet.desc);
			Log.d("TenCent", wakeupRet.toString()+"platform:"+wakeupRet.platform);
			// Set before the flag is checked, so even a failed wakeup changes what IsQQLogin and
			// IsWeChatLogin return.
			platform = wakeupRet.platform;

			// Flags 0 and 3004 are both handled as a completed login.
			if (wakeupRet.flag == 0 || 3004 == wakeupRet.flag ) {
				Log.d("TenCent", "login success flag:" + wakeupRet.flag);
				letUserLogin();
			} else if (3002 == wakeupRet.flag ) {
				// flag 3002: no action
			} else if ( wakeupRet.flag == 3003) {
				Log.d("TenCent", "diff account");
				showDiffLogin();
			} else if (wakeupRet.flag == 3001) {
				Log.d("TenCent", "need login");
				letUserLogout();
			} else {
				Log.d("TenCent", "logout");
				// 游戏登出
				letUserLogout();
			}
		}

		@Override
		public void OnRelationNotify(RelationRet relationRet) {
			String result = relationRet.toString();
			Log.d("TenCent", "OnRelationNotify" + result);
			sendResult(result);
		}

		@Override
		public String OnCrashExtMessageNotify() {
			Log.d("TenCent", "OnCrashExtMessageNotify called");
			Date nowTime = new Date();
			// A new formatter is made per call and uses the device's default time zone.
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return "new Upload extra crashing message for rqd1.7.8 on " + time.format(nowTime);
		}
	}
	/**
	 * Reads session fields through GetInstance rather than through its enclosing instance; the two
	 * match when the wrapper was built by the singleton's onCreate.
	 */
	public class MidasWrapper {
		public Activity mGame;
		public boolean initDone = false;

		public void initQQ() {
			Log.d("MidasInAppBilling", " init QQ");
			APMidasBaseRequest request = new APMidasGameRequest();
			// offerid、openId、openKey、sessionId、sessionType、pf、pfKey
			request.offerId = MSDKWrapper.GetInstance().offerId;
			request.openId = MSDKWrapper.GetInstance().userId;
			request.openKey = MSDKWrapper.GetInstance().userKey;
			request.sessionId = MSDKWrapper.GetInstance().sessionId;
			request.sessionType = MSDKWrapper.GetInstance().sessionType;
			request.pf = MSDKWrapper.GetInstance().pf;
			request.pfKey = MSDKWrapper.GetInstance().pfKey;

			APMidasPayAPI.init(mGame, request);
			// The environment and logging are set after init here, while LoginGuest sets them
			// without any init.
			APMidasPayAPI.setEnv("release");
			APMidasPayAPI.setLogEnable(true);
			initDone = true;
		}

		public void initWeChat() {
			Log.d("MidasInAppBilling", " init WeChat");
			
			APMidasPayAPI.init(mGame);
			APMidasPayAPI.setEnv("release");
			APMidasPayAPI.setLogEnable(true);
			initDone = true;
		}
	}
}
