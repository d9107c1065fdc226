/*
 * Starts the app cold with a known device id and follows it until it waits for the user: GL
 * capabilities probed, the gear screen shown, and the login screen up. It then checks the device
 * id handed to the engine, and that a second Main finishes at once without taking over the MSDK
 * listener.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tencent.tmgp.QuestRush.host.AssetCdn;
import com.tencent.tmgp.QuestRush.host.Engine;
import com.tencent.tmgp.QuestRush.host.GLDevice;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;
import com.tencent.tmgp.QuestRush.services.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.zip.CRC32;

@RunWith(HostRunner.class)
public class StartTest {
	@Test
	public void mainGoesThroughGlCapsToTheSplashAndItsAssetCheck() throws Exception {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Constructing it starts the server and points the JVM's HTTP proxy at it, so it is built
		// before Host.start and stopped at the end.
		AssetCdn oCdn = new AssetCdn(new File("stubs/cdn"));
		Host.start();
		assertTrue(Host.runUntil(Host::waitsForUser, 30000));
		assertEquals(GLDevice.DEFAULT_EXTENSIONS, glCaps.getCaps());
		assertEquals(320, glCaps.getWidth());
		assertTrue(Host.screens.toString(), Host.screens.contains("gear"));
		assertTrue(Host.screen(), Host.screen().contains("midas_btn_guest"));
		// The engine has the device id: the CRC32 of the device's id, in hex.
		CRC32 oCrc = new CRC32();
		oCrc.update("356938035643809".getBytes());
		assertEquals(String.format("%08x", oCrc.getValue()), Engine.deviceId);
		assertEquals(Engine.deviceId, ServicesManager.getDeviceId());
		// A second game activity while the first runs finishes at once, and leaves the first its MSDK wrapper.
		ActivityController<Main> oSecond = Robolectric.buildActivity(Main.class).create();
		assertTrue(oSecond.get().isFinishing());
		// Destroying the second activity must not clear the listener that the first Main set.
		oSecond.destroy();
		assertSame(Host.main.get(), MSDKWrapper.GetInstance().m_listener);
		oCdn.stop();
	}
}
