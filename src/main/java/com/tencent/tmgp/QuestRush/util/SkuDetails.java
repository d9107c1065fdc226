/*
 * Reads one item's details from its JSON. productId is required, and JSON without it throws
 * JSONException; the other four fields become empty strings when absent.
 */
package com.tencent.tmgp.QuestRush.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store item's details, read from the JSON that the billing service returns.
 */
public class SkuDetails {
	private String mSku;
	private String mTitle;
	private String mDescription;
	private String mPriceAmountMicros;
	private String mPriceCurrencyCode;

	public SkuDetails(String i_szJson) throws JSONException {
		JSONObject oJson = new JSONObject(i_szJson);
		mSku = oJson.getString("productId");
		mTitle = oJson.optString("title");
		mDescription = oJson.optString("description");
		// Kept as a string in micro-units of the currency, so a value of 990000 means 0.99.
		mPriceAmountMicros = oJson.optString("price_amount_micros");
		mPriceCurrencyCode = oJson.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
