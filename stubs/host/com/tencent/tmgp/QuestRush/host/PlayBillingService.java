// Stand-in for the Google Play store's billing service (API version 3), which cannot be had here; the
// host binds it to the billing intent. It answers unpaid: its catalogue and owned purchases are empty
// until a test's own call fills them, the purchase screen answers "cancelled" unless a test's own
// call says the next one is paid, and it signs nothing with the app's key (signatures are empty).
package com.tencent.tmgp.QuestRush.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
	/** The service's calls, by name, in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, String> s_oCatalogue = new LinkedHashMap<String, String>();
	private static final Map<String, String> s_oOwned = new LinkedHashMap<String, String>();
	private static boolean s_bPayNext = false;
	private static String s_szBuying = null;

	/** For tests only: the store lists this item. */
	public static synchronized void list(String i_szSku, String i_szTitle, String i_szCurrency, long i_lMicros) throws JSONException {
		s_oCatalogue.put(i_szSku, new JSONObject().put("productId", i_szSku).put("type", "inapp").put("title", i_szTitle)
			.put("description", i_szTitle).put("price_currency_code", i_szCurrency).put("price_amount_micros", i_lMicros).toString());
	}

	/** For tests only: the user owns this item. */
	public static synchronized void own(String i_szSku) throws JSONException {
		s_oOwned.put(i_szSku, new JSONObject().put("productId", i_szSku).put("purchaseToken", "token-" + i_szSku)
			.put("purchaseState", 0).toString());
	}

	/** For tests only: the next purchase screen is paid. */
	public static synchronized void payNext() {
		s_bPayNext = true;
	}

	/** The purchase screen's answer to the last buy intent: the result code and its data. */
	public static synchronized Object[] answer() throws JSONException {
		if (!s_bPayNext)
			return new Object[] { Activity.RESULT_CANCELED, new Intent() };
		s_bPayNext = false;
		String szSku = s_szBuying;
		own(szSku);
		return new Object[] { Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", s_oOwned.get(szSku)).putExtra("INAPP_DATA_SIGNATURE", "") };
	}

	public int isBillingSupported(int i_iApiVersion, String i_szPackageName, String i_szType) {
		calls.add("isBillingSupported");
		return 3 == i_iApiVersion && "inapp".equals(i_szType) ? 0 : 3;
	}

	public synchronized Bundle getSkuDetails(int i_iApiVersion, String i_szPackageName, String i_szType, Bundle i_oSkus) {
		calls.add("getSkuDetails");
		ArrayList<String> oDetails = new ArrayList<String>();
		for (String szSku : i_oSkus.getStringArrayList("ITEM_ID_LIST"))
			if (s_oCatalogue.containsKey(szSku))
				oDetails.add(s_oCatalogue.get(szSku));
		Bundle oAnswer = new Bundle();
		oAnswer.putInt("RESPONSE_CODE", 0);
		oAnswer.putStringArrayList("DETAILS_LIST", oDetails);
		return oAnswer;
	}

	public synchronized Bundle getBuyIntent(int i_iApiVersion, String i_szPackageName, String i_szSku, String i_szType, String i_szPayload) {
		calls.add("getBuyIntent");
		Bundle oAnswer = new Bundle();
		// 7: already owned; 4: not in the catalogue.
		oAnswer.putInt("RESPONSE_CODE", s_oOwned.containsKey(i_szSku) ? 7 : s_oCatalogue.containsKey(i_szSku) ? 0 : 4);
		if (0 == oAnswer.getInt("RESPONSE_CODE")) {
			s_szBuying = i_szSku;
			oAnswer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", i_szSku), PendingIntent.FLAG_IMMUTABLE));
		}
		return oAnswer;
	}

	public synchronized Bundle getPurchases(int i_iApiVersion, String i_szPackageName, String i_szType, String i_szContinuationToken) {
		calls.add("getPurchases");
		Bundle oAnswer = new Bundle();
		oAnswer.putInt("RESPONSE_CODE", 0);
		oAnswer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(s_oOwned.keySet()));
		oAnswer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(s_oOwned.values()));
		ArrayList<String> oSignatures = new ArrayList<String>();
		for (int i = 0; i < s_oOwned.size(); ++i)
			oSignatures.add("");
		oAnswer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", oSignatures);
		return oAnswer;
	}

	public synchronized int consumePurchase(int i_iApiVersion, String i_szPackageName, String i_szPurchaseToken) {
		calls.add("consumePurchase");
		// 8: not owned.
		return s_oOwned.values().removeIf(szData -> szData.contains("\"purchaseToken\":\"" + i_szPurchaseToken + "\"")) ? 0 : 8;
	}
}
