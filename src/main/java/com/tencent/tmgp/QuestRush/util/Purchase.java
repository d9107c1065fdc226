package com.tencent.tmgp.QuestRush.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and the store's signature of it.
 */
public class Purchase {
	private String mSku;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String i_szJson, String i_szSignature) throws JSONException {
		JSONObject oJson = new JSONObject(i_szJson);
		mSku = oJson.getString("productId");
		mToken = oJson.optString("purchaseToken");
		mOriginalJson = i_szJson;
		mSignature = i_szSignature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
