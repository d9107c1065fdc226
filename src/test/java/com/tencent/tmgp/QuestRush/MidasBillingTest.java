/*
 * Runs Midas billing with no customer property set in this test. It checks the listing, a purchase
 * that is not paid, the signature logged for the goods, and a purchase made after
 * APMidasPayAPI.payNext.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.tmgp.QuestRush.host.Engine;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;
import com.tencent.tmgp.QuestRush.services.ServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(HostRunner.class)
public class MidasBillingTest {
	@Test
	public void midasListsTheSixPacksAndReportsOnlyPaidPurchases() throws Exception {
		Game.start();
		ServicesManager.getItemsInfo();
		// count matches by prefix, so all six bqr_gempack_ keys are counted; in "setInfo
		// bqr_gempack_3 RMB 6 " the trailing space means the title is empty.
		assertEquals(6, Engine.count("setInfo bqr_gempack_"));
		assertTrue(Engine.events.contains("setInfo bqr_gempack_3 RMB 6 "));

		ServicesManager.purchaseItem("bqr_gempack_3", true);
		Host.run(100);
		assertEquals(0, Engine.count("notifyPurchase"));
		// The goods info is signed with the SHA-1 of its sorted fields.
		String[] aszFields = { "12345678*60*1", "1", "1000个宝石*1000个宝石", "12346jjjjjjj", "YOUR_MIDAS_APP_KEY" };
		// Sorting is part of the signing: the five strings are sorted, joined with no separator,
		// hashed with SHA-1 as UTF-8 and written as 40 upper-case hex digits, zero-padded by
		// %040X.
		Arrays.sort(aszFields);
		byte[] abDigest = MessageDigest.getInstance("SHA-1").digest(String.join("", aszFields).getBytes("UTF-8"));
		String szSig = "sig=" + String.format("%040X", new BigInteger(1, abDigest));
		assertTrue(ShadowLog.getLogsForTag("MidasInAppBilling").stream().anyMatch(oLog -> oLog.msg.contains(szSig)));

		APMidasPayAPI.payNext();
		ServicesManager.purchaseItem("bqr_gempack_3", true);
		Host.run(100);
		// Only the last event is compared, so events from earlier in the test do not matter.
		assertEquals(Arrays.asList("notifyPurchase bqr_gempack_3"), Engine.events.subList(Engine.events.size() - 1, Engine.events.size()));
	}
}
