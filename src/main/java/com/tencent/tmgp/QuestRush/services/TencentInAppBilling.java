/*
 * Implements the billing interface with methods that do no billing: purchaseItem records the
 * requested key in itemStoreKey, HandleActivityResult reports true, and the other methods return
 * without acting.
 */
package com.tencent.tmgp.QuestRush.services;

import android.content.Intent;

import com.tencent.tmgp.QuestRush.Main;

public class TencentInAppBilling extends InAppBillingNative implements
        InAppBillingInterface {

    private Main mGame = null;
    /**
     * Overwritten by each purchaseItem call, keeping only the latest key.
     */
    private String itemStoreKey = "";

    private final static String GAME_NAME = "QuestRush";
    private final static String GAME_ID = "102";
    private final static String APPID = "000000000000";
    private final static String APPKEY = "0000000000000000";

    private int tencentUnipayCofig = -1;

    public TencentInAppBilling(Main mainActivity) {
        mGame = mainActivity;
    }

    @Override
    public void destroyService() {

    }

    @Override
    public void addItem(String itemStoreKey, boolean isConsumable) {

    }

    @Override
    public void getItemsInfo() {

    }

    @Override
    public void purchaseItem(String itemStoreKey, boolean isConsumable) {
        this.itemStoreKey = itemStoreKey;
    }

    @Override
    public void checkItemsPurchased(boolean notifyPurchase) {
        // to implement
    }

    /**
     * Returns true for every request and result code, without reading data.
     */
    @Override
    public boolean HandleActivityResult(int requestCode, int resultCode,
            Intent data) {
        // To implement
        return true;
    }
}
