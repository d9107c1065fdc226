/*
 * Checks the Play billing path that the dtales customer selects. It drives ServicesManager and
 * reads what reaches the engine in Engine.events and which store calls were recorded in
 * PlayBillingService.calls. Before each test, gem_1 is listed, the game is started, the billing
 * interface is confirmed and the events are cleared, so each test counts only its own; after each
 * test the host is stopped.
 */
package com.tencent.tmgp.QuestRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.tmgp.QuestRush.host.Engine;
import com.tencent.tmgp.QuestRush.host.Host;
import com.tencent.tmgp.QuestRush.host.HostRunner;
import com.tencent.tmgp.QuestRush.host.PlayBillingService;
import com.tencent.tmgp.QuestRush.services.GoogleInAppBilling;
import com.tencent.tmgp.QuestRush.services.ServicesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class GoogleBillingTest {
	@Before
	public void start() throws Exception {
		// Set before Game.start because the engine's customer check reads this property, and the
		// assertion below expects dtales to select GoogleInAppBilling.
		System.setProperty("questrush.customer", "dtales");
		PlayBillingService.list("gem_1", "Gems", "EUR", 990000);
		Game.start();
		assertTrue(Main.getInAppBillingInterface() instanceof GoogleInAppBilling);
		// Startup events are dropped so that counts such as Engine.count("setInfo") see only the
		// test's own calls.
		Engine.events.clear();
	}

	@After
	public void stop() {
		Host.stop();
	}

	/**
	 * Runs the host, with a limit of 5000 as Host.runUntil takes it, until this exact event string
	 * is recorded, and returns whether it appeared.
	 */
	private static boolean engineHears(String i_szEvent) {
		return Host.runUntil(() -> Engine.events.contains(i_szEvent), 5000);
	}

	@Test
	public void itemsInfoReportsWhatTheStoreListsThenForgetsTheKeys() {
		// gem_2 is added but never listed, so only gem_1 should give a setInfo event, which reads
		// key, currency, amount and title in that order; the count of 1 shows that gem_2 gave
		// none.
		ServicesManager.addItem("gem_1", true);
		ServicesManager.addItem("gem_2", true);
		ServicesManager.getItemsInfo();
		assertTrue(engineHears("setInfo gem_1 EUR 990000 Gems"));
		assertEquals(1, Engine.count("setInfo"));

		// A second request after the first answer must add no setInfo, and the 200 run leaves time
		// for any late answer to show up.
		ServicesManager.getItemsInfo();
		Host.run(200);
		assertEquals(1, Engine.count("setInfo"));
	}

	@Test
	public void purchasesEndCancelledInErrorOrInAnOwnedQuery() throws Exception {
		// gem_1 is listed but nothing has been set to pay, so the purchase is expected to end
		// cancelled.
		ServicesManager.purchaseItem("gem_1", true);
		assertTrue(engineHears("purchaseCancelled gem_1"));

		// gem_9 was never listed; its single notifyError is checked at once with no host run, and
		// the whole event list is the failure message.
		ServicesManager.purchaseItem("gem_9", true);
		assertTrue(Engine.events.toString(), Engine.count("notifyError gem_9") == 1);

		// Paid, but the store's signature does not verify with the app's key.
		PlayBillingService.payNext();
		ServicesManager.purchaseItem("gem_1", true);
		assertTrue(Host.runUntil(() -> Engine.count("notifyError gem_1") == 1, 5000));

		// Now owned: response 7, then the owned purchases are queried, and none verifies.
		PlayBillingService.calls.clear();
		ServicesManager.purchaseItem("gem_1", true);
		// Once getPurchases has been seen, 200 more host time lets any report finish before
		// checking that no purchase was notified.
		assertTrue(Host.runUntil(() -> PlayBillingService.calls.contains("getPurchases"), 5000));
		Host.run(200);
		assertEquals(0, Engine.count("notifyPurchase"));
	}

	@Test
	public void ownedPurchasesThatDoNotVerifyAreNotReported() throws Exception {
		PlayBillingService.own("gem_1");
		ServicesManager.addItem("gem_1", false);
		// For an owned gem_1 whose signature fails, neither kind of report, notifyPurchase or
		// nonConsumableItemPurchaseChecked, may reach the engine.
		ServicesManager.checkItemsPurchased(true);
		assertTrue(Host.runUntil(() -> PlayBillingService.calls.contains("getPurchases"), 5000));
		Host.run(200);
		assertEquals(0, Engine.count("notifyPurchase") + Engine.count("nonConsumableItemPurchaseChecked"));
	}

	@Test
	public void otherResultsAreLeftAloneAndNothingRunsAfterDestroy() {
		// An activity result with request code 1 is expected to go unhandled and return false.
		assertFalse(Main.getInAppBillingInterface().HandleActivityResult(1, Activity.RESULT_OK, null));
		// The call list is cleared after destroyService, so anything recorded during the destroy
		// is not counted; after that, none of the four service calls below may reach the store or
		// the engine.
		Main.getInAppBillingInterface().destroyService();
		PlayBillingService.calls.clear();
		ServicesManager.addItem("gem_1", true);
		ServicesManager.getItemsInfo();
		ServicesManager.purchaseItem("gem_1", true);
		ServicesManager.checkItemsPurchased(true);
		Host.run(200);
		assertEquals(0, PlayBillingService.calls.size());
		assertEquals(0, Engine.events.size());
	}
}
