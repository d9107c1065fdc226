/*
 * Drives the login screen through Game and Host and checks the state kept in MSDKWrapper: user
 * key, user id, session type, whether login is needed and the Midas init flag. Logins go through
 * the guest, QQ and WeChat buttons. Wake-ups arrive as new intents on the main activity carrying a
 * platform, a flag and an open id. Helpers poll the screen text for the game view or the guest
 * button, and read tokens from the stored login record.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;
import com.tencent.tmgp.QuestRush.services.ServicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostRunner.class)
public class LoginTest {
	private final MSDKWrapper msdk = MSDKWrapper.GetInstance();

	@After
	public void stop() {
		Host.stop();
	}

	private static boolean inGame() {
		return Host.runUntil(() -> Host.screen().contains("[game view]"), 30000);
	}

	private static boolean atLogin() {
		return Host.runUntil(() -> Host.screen().contains("midas_btn_guest"), 30000);
	}

	/**
	 * Returns the value of the first token of the given type in the stored record, or null; the
	 * tests expect type 2 after QQ and type 3 after WeChat to equal the wrapper's userKey.
	 */
	private static String storedToken(int i_iType) {
		LoginRet oRecord = new LoginRet();
		WGPlatform.WGGetLoginRecord(oRecord);
		for (TokenRet oToken : oRecord.token)
			if (i_iType == oToken.type)
				return oToken.value;
		return null;
	}

	private static Intent wakeUpIntent(int i_iFlag, String i_szOpenId) {
		return new Intent(Intent.ACTION_MAIN).putExtra(WGPlatform.EXTRA_PLATFORM, WeGame.QQPLATID)
			.putExtra(WGPlatform.EXTRA_FLAG, i_iFlag).putExtra(WGPlatform.EXTRA_OPEN_ID, i_szOpenId);
	}

	/**
	 * Runs the host 100 after delivering the intent, so the wake-up is handled before the caller
	 * asserts.
	 */
	private static void wakeUp(int i_iFlag, String i_szOpenId) {
		Host.main.newIntent(wakeUpIntent(i_iFlag, i_szOpenId));
		Host.run(100);
	}

	@Test
	public void guestQqAndWeChatEachReachTheGame() throws Exception {
		Game.toLogin();
		Game.click(R.id.midas_btn_guest);
		assertTrue(inGame());

		// Logging out returns the game to the login screen, from which the next platform is tried.
		ServicesManager.SetNeedLogout();
		assertTrue(atLogin());
		Game.click(R.id.midas_btn_mobileqq);
		assertTrue(inGame());
		assertEquals(storedToken(2), msdk.userKey);
		assertTrue(msdk.m_midasWrapper.initDone);

		ServicesManager.SetNeedLogout();
		assertTrue(atLogin());
		// initDone is reset so that WeChat must set it again rather than pass on the flag left by
		// the QQ login.
		msdk.m_midasWrapper.initDone = false;
		Game.click(R.id.midas_btn_wechat);
		assertTrue(inGame());
		assertEquals(storedToken(3), msdk.userKey);
		assertEquals("wc_actoken", msdk.sessionType);
		assertTrue(msdk.m_midasWrapper.initDone);
	}

	@Test
	public void autoLoginUsesTheStoredRecordOnTheFirstResume() throws Exception {
		Game.toLogin();
		// Before any login there is no record, so after 300 of host time the login screen is still
		// shown and NeedLogin is true.
		Host.run(300);
		assertTrue(Host.screen(), Host.screen().contains("midas_btn_guest"));
		assertTrue(msdk.NeedLogin());

		Game.click(R.id.midas_btn_mobileqq);
		assertTrue(inGame());
		// After a QQ login, a restart must reach the game without the guest button ever appearing
		// in any recorded screen.
		Host.stop();
		Host.start();
		assertTrue(inGame());
		assertFalse(Host.screens.toString(), Host.screens.stream().anyMatch(s -> s.contains("midas_btn_guest")));
	}

	@Test
	public void aFailedLoginFlagLogsOut() throws Exception {
		Game.toLogin();
		Game.click(R.id.midas_btn_mobileqq);
		assertTrue(inGame());
		LoginRet oFailed = new LoginRet();
		// Flag 2002 with a failure text, delivered straight to a new MsdkCallback, is expected to
		// set NeedLogin and leave a non-zero flag in the stored record.
		oFailed.flag = 2002;
		oFailed.desc = "login failed";
		msdk.new MsdkCallback().OnLoginNotify(oFailed);
		assertTrue(msdk.NeedLogin());
		LoginRet oRecord = new LoginRet();
		WGPlatform.WGGetLoginRecord(oRecord);
		assertNotEquals(0, oRecord.flag);
	}

	@Test
	public void wakeUpFlagsLogInChangeNothingAskOrLogOut() throws Exception {
		// A launch by the platform is handed on once.
		Game.toLogin(wakeUpIntent(3002, "OPENID_ONE"));
		assertEquals(1, ShadowLog.getLogsForTag("TenCent").stream().filter(oLog -> "called OnWakeupNotify".equals(oLog.msg)).count());
		// Flag 0 with the same open id then completes the login as OPENID_ONE.
		wakeUp(0, "OPENID_ONE");
		assertTrue(inGame());
		assertEquals("OPENID_ONE", msdk.userId);

		// Flag 3002 with another open id changes neither the user nor the login state.
		wakeUp(3002, "OPENID_TWO");
		assertEquals("OPENID_ONE", msdk.userId);
		assertFalse(msdk.NeedLogin());

		// Flag 3003 asks through a dialog: the positive button keeps OPENID_ONE, and the neutral
		// button switches to OPENID_TWO.
		wakeUp(3003, "OPENID_TWO");
		AlertDialog oChoice = (AlertDialog) Host.dialog();
		oChoice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals("OPENID_ONE", msdk.userId);
		wakeUp(3003, "OPENID_TWO");
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run(100);
		assertEquals("OPENID_TWO", msdk.userId);

		// Flag 3001 with no open id logs out.
		wakeUp(3001, null);
		assertTrue(msdk.NeedLogin());
	}

	@Test
	public void aShareResultReachesTheWrappersReceiver() throws Exception {
		Game.toLogin();
		ShareRet oShare = new ShareRet();
		oShare.desc = "shared";
		// The callback is called directly; after 40 of host time the TenCent log must hold "Share
		// success" followed, on a new line, by the ShareRet's toString.
		WGPlatformObserver oCallback = msdk.new MsdkCallback();
		oCallback.OnShareNotify(oShare);
		Host.run(40);
		String szResult = "Share success\n" + oShare;
		assertTrue(ShadowLog.getLogsForTag("TenCent").stream().anyMatch(oLog -> szResult.equals(oLog.msg)));
	}
}
