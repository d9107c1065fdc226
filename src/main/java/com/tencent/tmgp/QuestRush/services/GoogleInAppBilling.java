/*
 * Connects the game's purchase logic to the store's in-app billing helper. Callers register item
 * keys with addItem, then ask for item details, purchases or owned-item checks. Each request is
 * posted to the UI thread, and listener classes pass the results to the native callbacks inherited
 * from InAppBillingNative. mItemMap is the shared state: it maps each registered key to whether
 * the item is consumable, and both query listeners empty it after a successful query, so items
 * must be added again before the next query. The purchase activity's result has to be routed
 * through HandleActivityResult for a purchase to complete.
 */
package com.tencent.tmgp.QuestRush.services;

import android.content.Intent;
import android.util.Log;

import com.tencent.tmgp.QuestRush.Main;
import com.tencent.tmgp.QuestRush.util.IabHelper;
import com.tencent.tmgp.QuestRush.util.IabResult;
import com.tencent.tmgp.QuestRush.util.Inventory;
import com.tencent.tmgp.QuestRush.util.Purchase;
import com.tencent.tmgp.QuestRush.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleInAppBilling extends InAppBillingNative implements InAppBillingInterface {
	/**
	 * Activity used to post requests to the UI thread and to launch the purchase flow.
	 */
	private Main mGame = null;
	/**
	 * Set to null by destroyService. Every request and listener checks it first, so later calls do
	 * nothing and late results are dropped.
	 */
	private IabHelper mHelper = null;
	/**
	 * Registered item key mapped to its consumable flag. It is emptied after each successful
	 * inventory query.
	 */
	private HashMap<String, Boolean> mItemMap;
	private String mSecureRandomString = null;
	
	/**
	 * The purchase flow is launched with this request code, and the helper uses it to recognise
	 * the result that HandleActivityResult passes on.
	 */
	static final int RC_REQUEST = 5891245;
	
	public GoogleInAppBilling(Main i_poGameActivity)
	{
		mGame = i_poGameActivity;
		mItemMap = new HashMap<String, Boolean>();
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(i_poGameActivity, base64EncodedPublicKey);

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			@Override
			public void onIabSetupFinished(IabResult result) 
			{
				// A setup failure is only logged; mHelper stays set and later requests still go
				// through it.
				if (result.isFailure()) 
					Log.e("DTales", "Problem setting up In-app Billing: " + result);
			}
		});
	}
	
	@Override
	public void destroyService() 
	{
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	@Override
	public void addItem(String i_szItemStoreKey, boolean i_bConsumable) 
	{
		// Adding a key again replaces its earlier consumable flag.
		mItemMap.put(i_szItemStoreKey, i_bConsumable);
	}
	
	@Override
	public void getItemsInfo() 
	{
	    if (mHelper != null) 
	    {
	    	Runnable r = new Runnable()
	    	{
	    		public void run() 
	    		{
	    			try
	    			{
			    		// The key list is built when the runnable runs on the UI thread, so keys
			    		// added after getItemsInfo returns but before then are included.
			    		ArrayList<String> oItemList = new ArrayList<String>();
			    		for (String szItemStoreKey : mItemMap.keySet())
			    			oItemList.add(szItemStoreKey);
			    		
			    		// true asks for item details (title, description, price) for the listed
			    		// keys, which QueryInventoryFinishedListener reads.
			    		mHelper.queryInventoryAsync(true, oItemList, new QueryInventoryFinishedListener());
	    			}
	    			catch (Exception e)
	    			{
	    				Log.e("DTales", "queryInventoryAsync error: " + e.getMessage());
	    			}
	    		}
	    	};
	    	
	    	mGame.runOnUiThread(r);
	    }
	}
	
	@Override
	public void purchaseItem(final String i_szItemStoreKey, final boolean i_bConsumable) 
	{		
	    if (mHelper != null) 
	    {
	    	Runnable r = new Runnable()
	    	{
	    		public void run() 
	    		{
	    			// Every purchase is launched with an empty developer payload.
	    			String szSecureString = "";
	    		    
					try
	    			{
	    				// The listener carries the key and consumable flag, because the purchase
	    				// callback does not return the caller's flag.
	    				mHelper.launchPurchaseFlow(mGame, i_szItemStoreKey, RC_REQUEST, new OnIabPurchaseFinishedListener(i_szItemStoreKey, i_bConsumable), szSecureString);
	    			}
	    			catch (Exception e)
	    			{
	    				Log.e("DTales", e.getMessage());
	    			}
	    		}
	    	};
	    	mGame.runOnUiThread(r);
	    }
	}
	
	@Override
	public void checkItemsPurchased(final boolean i_bNotifyPurchase) 
	{
		if (mHelper != null) 
	    {	    	    	
	    	Runnable r = new Runnable()
	    	{
	    		public void run() 
	    		{
	    			try
	    			{
	    				// false skips item details and fetches only owned purchases, which the
	    				// listener matches against the keys currently in mItemMap.
	    				mHelper.queryInventoryAsync(false, null, new QueryPurchaseFinishedListener(i_bNotifyPurchase));
	    			}
	    			catch (Exception e)
	    			{
	    				Log.e("DTales", "queryInventoryAsync error: " + e.getMessage());
	    			}
	    		}
	    	};
	    	mGame.runOnUiThread(r);
	    }
	}
	
	@Override
	public boolean HandleActivityResult(int i_iRequestCode, int i_iResultCode, Intent i_poData) 
	{
		// Pass on the activity result to the helper for handling
		return mHelper != null && mHelper.handleActivityResult(i_iRequestCode, i_iResultCode, i_poData);
	}
	
    // Callback for when a purchase is finished
    class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener 
    {
    	public String mItemStoreKey;
    	public boolean mIsConsumable;
    	
    	public OnIabPurchaseFinishedListener(String i_szItemStoreKey, boolean i_bConsumable)
    	{
			mItemStoreKey = i_szItemStoreKey;
			mIsConsumable = i_bConsumable;
		}

		public void onIabPurchaseFinished(IabResult i_oResult, final Purchase i_oPurchase) 
        {        	
	        // Results that arrive after destroyService are ignored.
	        if (mHelper != null)
	        {
	            if (i_oResult.isFailure()) 
	            {
	                int iResponse = i_oResult.getResponse();
	        		
	                // 7: item already owned
	                if (iResponse == 7)
	                {
	                	//The purchase was already done so look it up among the owned purchases and notify from there
	                	try
	                	{
	                		// The key is registered again because the owned-items listener only
	                		// handles keys in mItemMap, which an earlier query may have emptied.
	                		// Passing true makes an owned non-consumable report through
	                		// notifyPurchase rather than nonConsumableItemPurchaseChecked.
	                		mItemMap.put(mItemStoreKey, mIsConsumable);
	                		mHelper.queryInventoryAsync(false, null, new QueryPurchaseFinishedListener(true));
	                	}
	                	catch (Exception e)
	                	{
	                		Log.e("DTales", "queryInventoryAsync error: " + e.getMessage());
	                	}
	                }
	                else
	                {
	                	// A user cancel goes to purchaseCancelled; any other failure passes the
	                	// helper's message to notifyError.
	                	if (iResponse == IabHelper.IABHELPER_USER_CANCELLED)
	                		purchaseCancelled(mItemStoreKey);
	                	else
	                		notifyError(mItemStoreKey, i_oResult.getMessage());
	                }
	            }
	            else
	            {	            	
	            	// A consumable is reported only after consumption succeeds, in
	            	// mConsumeFinishedListener. Other items are reported at once.
	            	if (mIsConsumable)
	                	consumePurchase(i_oPurchase);
	                else
	                	notifyPurchase(mItemStoreKey);
	            }
	        }
        }
    }

    /**
     * If consumption cannot be started, the error is logged and the purchase is not reported.
     */
    private void consumePurchase(Purchase i_oPurchase)
    {
        try 
        {
            mHelper.consumeAsync(i_oPurchase, mConsumeFinishedListener);
        } 
        catch (Exception e) 
        {
        	Log.e("DTales", e.getMessage());
		}
    }
    
	/**
	 * Reports using the purchase's own SKU, not a key from mItemMap. A failed consumption is
	 * logged and nothing is reported.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		@Override
		public void onConsumeFinished(Purchase i_oPurchase, IabResult i_oResult) 
		{
			if (i_oResult.isFailure()) 
	        {
	            // Handle error
				Log.e("DTales", "Error while consuming: " + i_oResult);
	        }
	        else 
	        {
	        	notifyPurchase(i_oPurchase.getSku());
	        }
		}
	};
    
    // Listener for when info about inventory is finished
    class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener 
    {
        @Override
		public void onQueryInventoryFinished(IabResult i_oResult, Inventory i_oInventory) 
        {
        	if (mHelper != null)
        	{
        		if (i_oResult.isFailure()) 
        		{
        			Log.e("DTales", "Failed to query inventory: " + i_oResult);
        		}
        		else
        		{        	
        			// Only registered keys the store returned details for reach setInfo. Prices go
        			// through as the helper's micro-unit strings, such as "990000" for 0.99.
        			for (String szItemStoreKey : mItemMap.keySet())
        			{
        				if (i_oInventory.hasDetails(szItemStoreKey))
        				{
        					SkuDetails oSkuDetail = i_oInventory.getSkuDetails(szItemStoreKey);
        					String szPriceAmountMicros = oSkuDetail.getPriceAmountMicros();
        					String szPriceCurrencyCode = oSkuDetail.getPriceCurrencyCode();
        					String szTitle = oSkuDetail.getTitle();
        					String szDescription = oSkuDetail.getDescription();
        					setInfo(szItemStoreKey, szTitle, szDescription, szPriceCurrencyCode, szPriceAmountMicros);
        				}
        			}
        			
        			// After this, a later query sees no keys unless addItem is called again.
        			mItemMap.clear();
        		}
        	}
        }
    }
    
	// Listener for when the query of owned purchases is finished
    class QueryPurchaseFinishedListener implements IabHelper.QueryInventoryFinishedListener 
    {
    	/**
    	 * Chooses which callback reports an owned non-consumable item.
    	 */
    	private boolean mNotifyPurchase;
    	
    	public QueryPurchaseFinishedListener(boolean i_bNotifyPurchase)
		{
			mNotifyPurchase = i_bNotifyPurchase;
		}

		@Override
		public void onQueryInventoryFinished(IabResult i_oResult, Inventory i_oInventory) 
        {
        	if (mHelper != null)
        	{
        		if (i_oResult.isFailure()) 
        		{
        			Log.e("DTales", "Failed to query inventory: " + i_oResult);
        		}
        		else
        		{        	
        			// Check for items we own.
        			for (String szItemStoreKey : mItemMap.keySet())
        			{
        	    		Purchase oPurchase = i_oInventory.getPurchase(szItemStoreKey);
        	    		if (oPurchase != null)
        	    		{
        	    			// An owned consumable is consumed here and reported only if that
        	    			// succeeds, whatever mNotifyPurchase says.
        	    			if (mItemMap.get(szItemStoreKey))
        	    				consumePurchase(oPurchase);
        	    			else
        	    			{
        	    				if (mNotifyPurchase)
        	    					notifyPurchase(szItemStoreKey);
        	    				else
        	    					nonConsumableItemPurchaseChecked(szItemStoreKey);
        	    			}
        	    		}
        			}
        			
        			// Emptied only on success; after a failed query the keys stay registered for
        			// the next try.
        			mItemMap.clear();
        		}
        	}
        }
    }
}
