/*
 * The billing operations the game calls: register items, fetch their details, buy, check owned
 * items, forward activity results and shut down.
 */
package com.tencent.tmgp.QuestRush.services;

import android.content.Intent;

public interface InAppBillingInterface 
{
	public void destroyService();
	public void addItem(String i_szItemStoreKey, boolean m_bConsumable);
	public void getItemsInfo();
	public void purchaseItem(String i_szItemStoreKey, boolean m_bConsumable);
	public void checkItemsPurchased(boolean i_bNotifyPurchase);
	public boolean HandleActivityResult(int i_iRequestCode, int i_iResultCode, Intent i_oData);
}
