package com.tencent.tmgp.QuestRush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Main for screen off and user present. The screen stays locked from screen off until
 * the user is back, who then gets the music again through Main.onUnlockedScreen.
 */
public class ScreenReceiver extends BroadcastReceiver {
	private static boolean s_bLocked = false;

	public static boolean IsLocked() {
		return s_bLocked;
	}

	@Override
	public void onReceive(Context i_oContext, Intent i_oIntent) {
		if (Intent.ACTION_SCREEN_OFF.equals(i_oIntent.getAction())) {
			s_bLocked = true;
		} else if (Intent.ACTION_USER_PRESENT.equals(i_oIntent.getAction())) {
			s_bLocked = false;
			if (null != Main.getInstance())
				Main.getInstance().onUnlockedScreen();
		}
	}
}
