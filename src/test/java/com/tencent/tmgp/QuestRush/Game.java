package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.tencent.tmgp.QuestRush.host.AssetCdn;
import com.tencent.tmgp.QuestRush.host.Host;

import java.io.File;

/** The tests' way into the game: the pack served, Main started, then the guest login. */
public final class Game {
	public static AssetCdn cdn;

	/** Starts Main as the launcher does, with the placeholder pack served, up to the login screen. */
	public static Main toLogin() throws Exception {
		return toLogin(null);
	}

	public static Main toLogin(Intent i_oLaunch) throws Exception {
		if (null == cdn)
			cdn = new AssetCdn(new File("stubs/cdn"));
		Main oMain = Host.start(i_oLaunch);
		assertTrue(Host.screens.toString(), Host.runUntil(() -> Host.screen().contains("midas_btn_guest"), 30000));
		return oMain;
	}

	/** Logs in as a guest and waits for the first frames. */
	public static Main start() throws Exception {
		Main oMain = toLogin();
		click(R.id.midas_btn_guest);
		assertTrue(Host.screen(), Host.runUntil(() -> Host.screen().contains("[game view]") && com.tencent.tmgp.QuestRush.host.Engine.frames.get() > 0, 30000));
		return oMain;
	}

	public static void click(int i_iId) {
		View oView = Host.main.get().findViewById(i_iId);
		assertTrue(null != oView && oView.performClick());
		Host.step();
	}
}
