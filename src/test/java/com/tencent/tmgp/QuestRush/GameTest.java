/*
 * Starts Main under the host runner and checks what reaches the engine. Engine records each native
 * call as a string in Engine.events and counts frames and renders. Each test reaches the login or
 * game screen through Game, and the host is stopped after each test. The tests cover start-up
 * order, the billing chosen, pause and resume, input before and after login with its mapping, the
 * exit dialog, state kept across a recreate, and the music coming back after the screen was off.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.tencent.tmgp.QuestRush.host.Engine;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;
import com.tencent.tmgp.QuestRush.services.MidasInAppBilling;
import com.tencent.tmgp.QuestRush.services.ServicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostRunner.class)
public class GameTest {
	@After
	public void stop() {
		Host.stop();
	}

	/**
	 * Iterates a snapshot of Engine.events, so events added meanwhile do not disturb the loop, and
	 * keeps only the input calls in their order.
	 */
	private static List<String> input() {
		List<String> oInput = new ArrayList<String>();
		for (String szEvent : new ArrayList<String>(Engine.events))
			if (szEvent.startsWith("nativeInput"))
				oInput.add(szEvent);
		return oInput;
	}

	/** The accelerometer reads 1, 2, 3 g to the listeners that Main registered. */
	private static void tilt(Main i_oMain) {
		SensorManager oSensors = (SensorManager) i_oMain.getSystemService(Main.SENSOR_SERVICE);
		Sensor oSensor = oSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 9.8, 19.6 and 29.4 m/s² are 1, 2 and 3 g.
		shadowOf(oSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(oSensor).setTimestamp(7)
			.setValues(new float[] { 9.8f, 19.6f, 29.4f }).build());
	}

	@Test
	public void theGameScreenRunsTheEngineOnTheLongerSide() throws Exception {
		Game.start();
		int iInit = Engine.events.indexOf("nativeInit");
		// Both events must be present, since indexOf gives -1 for a missing one, and nativeInit
		// must come first.
		assertTrue(Engine.events.toString(), iInit >= 0 && iInit < Engine.events.indexOf("nativeResize 470x320"));
		assertTrue(Host.runUntil(() -> Engine.renders.get() > 2, 5000));
		// Main must also have chosen Midas billing.
		assertTrue(Main.getInAppBillingInterface() instanceof MidasInAppBilling);
	}

	@Test
	public void pauseStopsTheFramesAndResumeStartsThemAgain() throws Exception {
		Game.start();
		Host.main.pause();
		assertTrue(Engine.events.contains("nativeRenderPause"));
		// nativeOnPause must be the very last event, after the render pause.
		assertEquals("nativeOnPause", Engine.events.get(Engine.events.size() - 1));
		int iFrames = Engine.frames.get();
		Host.run(200);
		// An unchanged count after more host time shows the render loop has stopped, not just
		// slowed.
		assertEquals(iFrames, Engine.frames.get());

		Host.main.resume();
		assertTrue(Engine.events.contains("nativeOnResume"));
		assertTrue(Host.runUntil(() -> Engine.frames.get() > iFrames, 5000));
	}

	@Test
	public void touchKeysAndTiltReachTheEngineOnlyOnceTheGameRuns() throws Exception {
		Main oMain = Game.toLogin();
		long lNow = SystemClock.uptimeMillis();
		// Two pointers with ids 3 and 5 at x 10 and 20; ACTION_MOVE has the code 2.
		MotionEvent.PointerProperties[] aoPointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		aoPointers[0].id = 3;
		aoPointers[1].id = 5;
		MotionEvent.PointerCoords[] aoAt = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		aoAt[0].x = 10;
		aoAt[1].x = 20;
		MotionEvent oTouch = MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_MOVE, 2, aoPointers, aoAt, 0, 0, 1, 1, 0, 0, 0, 0);
		aoAt[0].x = 11;
		aoAt[1].x = 21;
		// addBatch turns the first sample into history at lNow and makes x 11 and 21 at lNow + 8
		// the current sample.
		oTouch.addBatch(lNow + 8, aoAt, 0);
		// At the login screen touch, keys and tilt are all refused and nothing reaches the engine.
		assertFalse(oMain.onTouchEvent(oTouch));
		assertFalse(oMain.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		tilt(oMain);
		assertEquals(new ArrayList<String>(), input());

		Game.click(R.id.midas_btn_guest);
		assertTrue(oMain.onTouchEvent(oTouch));
		// One input frame: the history sample comes first, each pointer is a separate update
		// tagged with its id, and the end of the frame carries the latest time, lNow + 8.
		assertEquals(Arrays.asList("nativeInputStartFrame",
			"nativeInputUpdate " + lNow + " 2 3 3 10.0 0.0", "nativeInputUpdate " + lNow + " 2 3 5 20.0 0.0",
			"nativeInputUpdate " + (lNow + 8) + " 2 3 3 11.0 0.0", "nativeInputUpdate " + (lNow + 8) + " 2 3 5 21.0 0.0",
			"nativeInputEndFrame " + (lNow + 8) + " 2"), input());

		// Cleared so the next list holds only key and tilt input.
		Engine.events.clear();
		assertTrue(oMain.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(oMain.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertFalse(oMain.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		tilt(oMain);
		shadowOf(oMain.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		tilt(oMain);
		// KEYCODE_A is 29 and KEYCODE_VOLUME_UP is 24; the long press reaches the engine as a
		// system key test yet returns false. A tilt of 1, 2, 3 arrives as 2, 1, 3 at rotation 0,
		// so x and y are swapped, and as -1, -2, 3 at ROTATION_90.
		assertEquals(Arrays.asList("nativeInputKeyDown 29", "nativeInputKeyUp 29", "nativeInputSystemKeyTest 24",
			"nativeInputAccelerometers 2.0 1.0 3.0", "nativeInputAccelerometers -1.0 -2.0 3.0"), input());
	}

	@Test
	public void theBackKeyAsksBeforeLeavingWhenTheGameCanExit() throws Exception {
		Main oMain = Game.start();
		// While the game cannot exit, back opens no dialog.
		ServicesManager.setGameCanExit(false);
		oMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(Host.dialog());

		ServicesManager.setGameCanExit(true);
		oMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog oExit = (AlertDialog) Host.dialog();
		assertEquals("Yes", oExit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The neutral button closes the dialog without finishing Main, and frames keep coming.
		oExit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.step();
		assertNull(Host.dialog());
		assertFalse(oMain.isFinishing());
		int iFrames = Engine.frames.get();
		assertTrue(Host.runUntil(() -> Engine.frames.get() > iFrames, 5000));
	}

	@Test
	public void aRecreatedMainKeepsWhatItSavedAndTheMusicsPosition() throws Exception {
		List<MediaPlayer> oPlayers = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer the shadow creates, so the one made after the recreate is the
		// last in the list.
		ShadowMediaPlayer.setCreateListener((oPlayer, oShadow) -> oPlayers.add(oPlayer));
		// A QQ login, which MSDK keeps for the new Main's auto login.
		Game.toLogin();
		Game.click(R.id.midas_btn_mobileqq);
		assertTrue(Host.runUntil(() -> Host.screen().contains("[game view]"), 30000));
		ServicesManager.setGameCanExit(true);
		ServicesManager.playMusic("music.ogg");
		// Lets the music run for 1000 ms, so the position check after the recreate has something
		// to keep.
		Host.run(1000);

		Host.main.recreate();
		assertTrue(Host.runUntil(() -> Host.screen().contains("[game view]"), 30000));
		MediaPlayer oMusic = oPlayers.get(oPlayers.size() - 1);
		assertTrue(oMusic.isPlaying());
		// The new player must carry on from the saved position or later, not from the start.
		assertTrue(oMusic.getCurrentPosition() >= 1000);
		Host.main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The exit setting made before the recreate still holds for the new Main.
		assertTrue(null != Host.dialog());
	}

	@Test
	public void theMusicComesBackWhenTheUserIsBackAfterTheScreenWentOff() throws Exception {
		Game.start();
		ServicesManager.playMusic("music.ogg");
		assertTrue(ServicesManager.isPlaying());
		// Sets ScreenReceiver's locked flag; the pause below leaves the music stopped while the
		// screen is off.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.step();
		assertTrue(ScreenReceiver.IsLocked());
		Main.getMusicPlayer().pause();

		// Clears the flag and goes through Main.onUnlockedScreen, which must start the paused
		// music again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.step();
		assertFalse(ScreenReceiver.IsLocked());
		assertTrue(ServicesManager.isPlaying());
	}
}
