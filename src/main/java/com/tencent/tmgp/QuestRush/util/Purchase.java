package com.tencent.tmgp.QuestRush.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it in its JSON data.
 */
public class Purchase {
	private String mSku;
	private String mToken;

	public Purchase(String i_szJson) throws JSONException {
		JSONObject oJson = new JSONObject(i_szJson);
		mSku = oJson.getString("productId");
		mToken = oJson.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
