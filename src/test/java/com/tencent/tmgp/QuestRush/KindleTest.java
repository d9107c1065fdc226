/*
 * Sets the manufacturer to Amazon before Host.start and expects the start to end in one alert
 * whose whole screen text is the title, a message that the game does not run on this device, and
 * an OK button.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class KindleTest {
	@Test
	public void anAmazonDeviceGetsTheKindleAlert() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		Host.start();
		AlertDialog oAlert = (AlertDialog) Host.dialog();
		assertEquals("OK", oAlert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(Host.screen(), "| dialog: \"QuestRush\" \"This game does not run on this device.\" [button] \"OK\"");
	}
}
