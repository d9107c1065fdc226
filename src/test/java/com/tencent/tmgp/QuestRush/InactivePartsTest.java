/*
 * Runs GoogleAlarmReceiver twice, before and after an expansion file is created, and reads the
 * started services from the application's shadow; separately, builds MidasLogin and looks up its
 * two login buttons.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.tencent.tmgp.QuestRush.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The parts that this build does not use but keeps joined: the Google installer and MidasLogin. */
@RunWith(HostRunner.class)
public class InactivePartsTest {
	@Test
	public void theAlarmStartsTheExpansionDownloadOnlyWhileTheFilesAreMissing() throws Exception {
		Application oApp = RuntimeEnvironment.getApplication();
		new GoogleAlarmReceiver().onReceive(oApp, new Intent());
		// With no expansion file present, the receiver is expected to start DownloaderGoogle.
		assertEquals(DownloaderGoogle.class.getName(), shadowOf(oApp).getNextStartedService().getComponent().getClassName());

		File oObbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + oApp.getPackageName());
		oObbDir.mkdirs();
		// The name must match the one the receiver checks for exactly, 280 included, or the second
		// alarm would start the download again.
		new File(oObbDir, "main.280." + oApp.getPackageName() + ".obb").createNewFile();
		new GoogleAlarmReceiver().onReceive(oApp, new Intent());
		assertNull(shadowOf(oApp).getNextStartedService());
	}

	@Test
	public void midasLoginOpensTheLoginLayout() {
		// setup() takes the activity through create, start and resume, so the layout is inflated
		// before the lookups.
		MidasLogin oLogin = Robolectric.buildActivity(MidasLogin.class).setup().get();
		assertNotNull(oLogin.findViewById(R.id.midas_btn_mobileqq));
		assertNotNull(oLogin.findViewById(R.id.midas_btn_wechat));
	}
}
