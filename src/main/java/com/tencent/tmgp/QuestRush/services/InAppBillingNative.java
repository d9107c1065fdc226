/*
 * Declares the native callbacks through which billing results reach native code. The class is
 * package-private, and GoogleInAppBilling inherits these static methods and calls them from its
 * listeners.
 */
package com.tencent.tmgp.QuestRush.services;

class InAppBillingNative
{
	//Info notify information
	public static native void setInfo(String i_szItemStoreKey, String i_szTitle, String i_szDescription, String i_szCurrencyCode, String i_szAmountMicros);
	
	//Item purchase notifications
	public static native void notifyPurchase(String i_szItemStoreKey);
	public static native void notifyError(String i_szItemStoreKey, String i_szMessage);
	public static native void purchaseCancelled(String i_szItemStoreKey);
	
	//Item purchase checked notifications
	public static native void nonConsumableItemPurchaseChecked(String i_szItemStoreKey);
}
