package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.tmgp.QuestRush.host.AssetCdn;
import com.tencent.tmgp.QuestRush.host.GLDevice;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

@RunWith(HostRunner.class)
public class StartTest {
	@Test
	public void mainGoesThroughGlCapsToTheSplashAndItsAssetCheck() throws Exception {
		AssetCdn oCdn = new AssetCdn(new File("stubs/cdn"));
		Host.start();
		assertTrue(Host.runUntil(Host::waitsForUser, 30000));
		assertEquals(GLDevice.DEFAULT_EXTENSIONS, glCaps.getCaps());
		assertEquals(320, glCaps.getWidth());
		assertTrue(Host.screens.toString(), Host.screens.contains("gear"));
		assertTrue(Host.screen(), Host.screen().contains("midas_btn_guest"));
		oCdn.stop();
	}
}
