// The start: plays the host (see Host) for the app, with the asset CDN stand-in serving stubs/cdn,
// and prints each screen until one waits for the user. Run it with README's start command.
package com.tencent.tmgp.QuestRush.host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

@RunWith(HostRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		AssetCdn oCdn = new AssetCdn(new File("stubs/cdn"));
		Host.start();
		boolean bWaits = Host.runUntil(Host::waitsForUser, 120000);
		System.out.println(bWaits ? "the screen waits for the user" : "no screen waited for the user in time");
		oCdn.stop();
	}
}
