/*
 * Holds one query's results in two maps keyed by SKU. A later entry for the same SKU replaces the
 * earlier one, and the getters return null for a SKU that is not there. Only classes in this
 * package can add entries.
 */
package com.tencent.tmgp.QuestRush.util;

import java.util.HashMap;

/**
 * What a query found: item details and owned purchases, by store key.
 */
public class Inventory {
	private HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String i_szSku) {
		return mSkuMap.containsKey(i_szSku);
	}

	public SkuDetails getSkuDetails(String i_szSku) {
		return mSkuMap.get(i_szSku);
	}

	public Purchase getPurchase(String i_szSku) {
		return mPurchaseMap.get(i_szSku);
	}

	void addSkuDetails(SkuDetails i_oDetails) {
		mSkuMap.put(i_oDetails.getSku(), i_oDetails);
	}

	void addPurchase(Purchase i_oPurchase) {
		mPurchaseMap.put(i_oPurchase.getSku(), i_oPurchase);
	}
}
