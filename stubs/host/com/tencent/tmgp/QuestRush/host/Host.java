// The host's part, which Robolectric records and does not do itself: it starts the app as the device
// would (Main; glCaps when Main asks for it; Main again when glCaps has finished), answers the Play
// store's purchase screen with PlayBillingService, lets the main looper and the app's threads run,
// and prints each screen as it changes (the views' ids and their visible texts). The device also has
// the Play store's billing service, an accelerometer and a media player that plays any source. Used by Start and by the
// tests.
package com.tencent.tmgp.QuestRush.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.tmgp.QuestRush.Main;
import com.tencent.tmgp.QuestRush.glCaps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
	public static ActivityController<Main> main;
	/** Each screen shown, in order. */
	public static final List<String> screens = new ArrayList<String>();
	private static ShadowActivity.IntentSenderRequest s_oLastPurchase = null;

	/** Starts Main as the launcher does, with the device's services in place. */
	public static Main start() {
		return start(null);
	}

	/** Starts Main with the given launch intent, as another app that opens the game does. */
	public static Main start(Intent i_oLaunch) {
		Application oApp = RuntimeEnvironment.getApplication();
		Intent oBilling = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName oPlay = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(oApp.getPackageManager()).addServiceIfNotPresent(oPlay);
		shadowOf(oApp.getPackageManager()).addIntentFilterForService(oPlay, new IntentFilter(oBilling.getAction()));
		shadowOf(oApp).setComponentNameAndServiceForBindServiceForIntent(oBilling, oPlay, new PlayBillingService());
		ShadowMediaPlayer.setMediaInfoProvider(oSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		SensorManager oSensors = (SensorManager) oApp.getSystemService(Context.SENSOR_SERVICE);
		if (null == oSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
			shadowOf(oSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		screens.clear();
		main = Robolectric.buildActivity(Main.class, i_oLaunch).setup();
		show();
		step();
		return main.get();
	}

	/** Closes Main as the user leaving the app does. */
	public static void stop() {
		if (null != main && !main.get().isDestroyed())
			main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until the condition holds; false if it did not within the time. */
	public static boolean runUntil(BooleanSupplier i_oCondition, long i_lTimeoutMs) {
		long lEnd = System.currentTimeMillis() + i_lTimeoutMs;
		while (true) {
			step();
			if (i_oCondition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > lEnd)
				return false;
		}
	}

	/** Runs the app for a while of the device's time. */
	public static void run(long i_lMs) {
		for (long i = 0; i < i_lMs; i += 20)
			step();
	}

	public static void step() {
		ShadowActivity oMain = shadowOf(main.get());
		Intent oStarted = oMain.getNextStartedActivity();
		if (null != oStarted && null != oStarted.getComponent() && glCaps.class.getName().equals(oStarted.getComponent().getClassName()))
			runCaps(oStarted);
		ShadowActivity.IntentSenderRequest oPurchase = oMain.getLastIntentSenderRequest();
		if (null != oPurchase && oPurchase != s_oLastPurchase) {
			s_oLastPurchase = oPurchase;
			try {
				Object[] aoAnswer = PlayBillingService.answer();
				oMain.callOnActivityResult(oPurchase.requestCode, (Integer) aoAnswer[0], (Intent) aoAnswer[1]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		show();
	}

	private static void show() {
		String szScreen = screen();
		if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(szScreen)) {
			screens.add(szScreen);
			System.out.println("screen: " + (szScreen.isEmpty() ? "(blank)" : szScreen));
		}
	}

	/** glCaps over Main, until it finishes, then Main again. */
	private static void runCaps(Intent i_oIntent) {
		main.pause();
		final ActivityController<glCaps> oCaps = Robolectric.buildActivity(glCaps.class, i_oIntent).setup();
		StringBuilder oScreen = new StringBuilder("glCaps: ");
		describe(oCaps.get().findViewById(android.R.id.content), oScreen);
		System.out.println("screen: " + oScreen.toString().trim());
		main.stop();
		runUntil(() -> oCaps.get().isFinishing(), 10000);
		oCaps.pause();
		main.restart().resume();
		show();
		oCaps.stop().destroy();
	}

	/** A dialog, a button or the game view waits for the user. */
	public static boolean waitsForUser() {
		String szScreen = screen();
		return szScreen.contains("dialog:") || szScreen.contains("[button]") || szScreen.contains("[game view]");
	}

	public static Dialog dialog() {
		Dialog oDialog = ShadowDialog.getLatestDialog();
		return null != oDialog && oDialog.isShowing() ? oDialog : null;
	}

	/** The views' ids and visible texts, then the dialog's, if one shows. */
	public static String screen() {
		StringBuilder oScreen = new StringBuilder();
		describe(main.get().findViewById(android.R.id.content), oScreen);
		if (null != dialog()) {
			oScreen.append("| dialog: ");
			describe(dialog().getWindow().getDecorView(), oScreen);
		}
		return oScreen.toString().trim();
	}

	private static void describe(View i_oView, StringBuilder o_oScreen) {
		if (null == i_oView || View.VISIBLE != i_oView.getVisibility())
			return;
		if (0x7f == i_oView.getId() >>> 24)
			o_oScreen.append(i_oView.getResources().getResourceEntryName(i_oView.getId())).append(' ');
		if (i_oView instanceof GLSurfaceView)
			o_oScreen.append("[game view] ");
		if (i_oView instanceof Button)
			o_oScreen.append("[button] ");
		if (i_oView instanceof TextView && ((TextView) i_oView).getText().length() > 0)
			o_oScreen.append('"').append(((TextView) i_oView).getText()).append("\" ");
		if (i_oView instanceof ProgressBar && !((ProgressBar) i_oView).isIndeterminate())
			o_oScreen.append(((ProgressBar) i_oView).getProgress()).append("/").append(((ProgressBar) i_oView).getMax()).append(' ');
		if (i_oView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) i_oView).getChildCount(); ++i)
				describe(((ViewGroup) i_oView).getChildAt(i), o_oScreen);
	}
}
