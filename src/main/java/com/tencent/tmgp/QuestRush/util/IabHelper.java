/*
 * startSetup must connect before any other call: every other call goes through checkSetup, which
 * throws until the service is bound. Each inventory query and each consume runs on its own new
 * thread and posts its result to the main looper. A purchase starts an activity and completes only
 * when the host activity passes its result to handleActivityResult. One purchase can be pending at
 * a time, held in mRequestCode and mPurchaseListener. dispose unbinds, and after it the helper
 * needs startSetup again.
 */
package com.tencent.tmgp.QuestRush.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play billing service (API version 3) for GoogleInAppBilling: binds to it,
 * queries item details and owned purchases, runs the purchase flow and consumes purchases. Queries
 * and consumption run on a worker thread and report on the UI thread. Every purchase's signature is
 * checked with the public key given to the constructor: a purchase that fails the check is never
 * reported as bought.
 */
public class IabHelper {
	/**
	 * The helper's own codes are negative, which keeps them apart from the service's response
	 * codes that this class passes on unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Bundle keys of the billing API's requests and replies.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Bound to the main looper, so query and consume results reach their listeners on the UI
	 * thread whatever thread started them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Together with mPurchaseListener, this is the state of the one pending purchase.
	 * launchPurchaseFlow sets it, and handleActivityResult matches it and clears the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context i_oContext, String i_szBase64PublicKey) {
		// The application context keeps the binding tied to the application rather than to one
		// Activity, and bindService and unbindService both use it.
		mContext = i_oContext.getApplicationContext();
		mSignatureBase64 = i_szBase64PublicKey;
	}

	public void enableDebugLogging(boolean i_bEnable) {
		mDebugLog = i_bEnable;
	}

	public void startSetup(final OnIabSetupFinishedListener i_oListener) {
		// The explicit package limits the bind to the Play Store's billing service.
		Intent oIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		oIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName i_oName, IBinder i_oService) {
				// mService is set only here, so calls made before this callback arrives fail in
				// checkSetup.
				mService = IInAppBillingService.Stub.asInterface(i_oService);
				int iResponse;
				try {
					iResponse = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					iResponse = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing service connected, response " + iResponse);
				// The listener gets the raw isBillingSupported code, or -1001 if that call failed;
				// only 0 counts as success.
				i_oListener.onIabSetupFinished(new IabResult(iResponse, 0 == iResponse ? "Setup successful." : "In-app billing not supported."));
			}

			public void onServiceDisconnected(ComponentName i_oName) {
				mService = null;
			}
		};
		// If no service answers the intent or binding is refused, the listener is told at once
		// with code 3. mServiceConn is cleared so that dispose does not unbind a connection that
		// was never made.
		List<ResolveInfo> oServices = mContext.getPackageManager().queryIntentServices(oIntent, 0);
		if (null == oServices || oServices.isEmpty() || !mContext.bindService(oIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			i_oListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only a connection that startSetup made, so calling it twice does no more.
	 */
	public void dispose() {
		if (null != mServiceConn)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final boolean i_bQuerySkuDetails, final List<String> i_oSkus, final QueryInventoryFinishedListener i_oListener) {
		// Checked on the caller's thread, so a helper that is not set up throws to the caller
		// instead of on the worker.
		final IInAppBillingService oService = checkSetup();
		new Thread(new Runnable() {
			public void run() {
				final Inventory oInventory = new Inventory();
				IabResult oResult;
				try {
					int iResponse = queryPurchases(oService, oInventory);
					// Item details are asked for only when the purchase query returned 0 and
					// details were requested with a non-empty list. Otherwise the inventory holds
					// purchases alone.
					if (0 == iResponse && i_bQuerySkuDetails && null != i_oSkus && !i_oSkus.isEmpty())
						iResponse = querySkuDetails(oService, oInventory, i_oSkus);
					oResult = new IabResult(iResponse, 0 == iResponse ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					oResult = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					oResult = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory.");
				}
				final IabResult oFinalResult = oResult;
				mHandler.post(new Runnable() {
					public void run() {
						i_oListener.onQueryInventoryFinished(oFinalResult, oInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Failures before the store screen opens are reported at once, on the caller's thread, with a
	 * null purchase. On success nothing is reported until handleActivityResult gets the activity's
	 * result for i_iRequestCode.
	 */
	public void launchPurchaseFlow(Activity i_oActivity, String i_szSku, int i_iRequestCode, OnIabPurchaseFinishedListener i_oListener, String i_szPayload) {
		IInAppBillingService oService = checkSetup();
		try {
			Bundle oBuyIntent = oService.getBuyIntent(API_VERSION, mContext.getPackageName(), i_szSku, ITEM_TYPE_INAPP, i_szPayload);
			int iResponse = oBuyIntent.getInt(RESPONSE_CODE);
			if (0 != iResponse) {
				i_oListener.onIabPurchaseFinished(new IabResult(iResponse, "Unable to buy " + i_szSku + "."), null);
				return;
			}
			PendingIntent oPendingIntent = oBuyIntent.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the activity starts so that handleActivityResult can match the result.
			// The catch blocks clear the listener again, so a failed start leaves no purchase
			// pending.
			mRequestCode = i_iRequestCode;
			mPurchaseListener = i_oListener;
			i_oActivity.startIntentSenderForResult(oPendingIntent.getIntentSender(), i_iRequestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			i_oListener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			i_oListener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/** Returns false for a result that is not the purchase flow's. */
	public boolean handleActivityResult(int i_iRequestCode, int i_iResultCode, Intent i_oData) {
		// A result is claimed only if its request code matches and a purchase is pending; any
		// other result of the activity passes through with false.
		if (i_iRequestCode != mRequestCode || null == mPurchaseListener)
			return false;
		OnIabPurchaseFinishedListener oListener = mPurchaseListener;
		// Cleared before the listener runs, so a listener that starts another purchase does not
		// have its new state wiped afterwards.
		mPurchaseListener = null;
		if (Activity.RESULT_CANCELED == i_iResultCode) {
			oListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
		} else if (Activity.RESULT_OK != i_iResultCode || null == i_oData) {
			oListener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (0 != i_oData.getIntExtra(RESPONSE_CODE, 0)) {
			oListener.onIabPurchaseFinished(new IabResult(i_oData.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item."), null);
		} else {
			String szData = i_oData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String szSignature = i_oData.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// Parsed before the signature check so a failed check can still name the SKU. That
				// purchase then goes to the listener with -1003, whose isFailure is true.
				Purchase oPurchase = new Purchase(szData);
				if (verifyPurchase(szData, szSignature))
					oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), oPurchase);
				else
					oListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + oPurchase.getSku() + "."), oPurchase);
			} catch (JSONException | NullPointerException e) {
				oListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase i_oPurchase, final OnConsumeFinishedListener i_oListener) {
		final IInAppBillingService oService = checkSetup();
		new Thread(new Runnable() {
			public void run() {
				int iResponse;
				try {
					// The token is the purchase JSON's purchaseToken. Purchase reads it with
					// optString, so it is an empty string when absent.
					iResponse = oService.consumePurchase(API_VERSION, mContext.getPackageName(), i_oPurchase.getToken());
				} catch (RemoteException e) {
					iResponse = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult oResult = new IabResult(iResponse, 0 == iResponse ? "Consumed " + i_oPurchase.getSku() + "." : "Error consuming " + i_oPurchase.getSku() + ".");
				mHandler.post(new Runnable() {
					public void run() {
						i_oListener.onConsumeFinished(i_oPurchase, oResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Throws before startSetup has connected, after dispose, and after the service disconnected.
	 */
	private IInAppBillingService checkSetup() {
		if (null == mService)
			throw new IllegalStateException("IAB helper is not set up.");
		return mService;
	}

	/**
	 * Reads owned purchases page by page. The first call passes a null token, and each reply's
	 * INAPP_CONTINUATION_TOKEN drives the next call until the token is null or empty. For example,
	 * a first page with a token and a second page without one make two calls, and both pages land
	 * in one inventory.
	 */
	private int queryPurchases(IInAppBillingService i_oService, Inventory o_oInventory) throws RemoteException, JSONException {
		String szContinuation = null;
		do {
			Bundle oOwned = i_oService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, szContinuation);
			int iResponse = oOwned.getInt(RESPONSE_CODE);
			ArrayList<String> oData = oOwned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> oSignatures = oOwned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The response code is checked before the lists, so a failed page returns its own code
			// rather than -1002.
			if (0 != iResponse)
				return iResponse;
			if (null == oData || null == oSignatures)
				return IABHELPER_BAD_RESPONSE;
			// Data and signature lists are paired by index. A purchase whose signature does not
			// verify is logged and left out, while the rest of the page still counts.
			for (int i = 0; i < oData.size(); ++i) {
				if (verifyPurchase(oData.get(i), oSignatures.get(i)))
					o_oInventory.addPurchase(new Purchase(oData.get(i)));
				else
					Log.w("IabHelper", "Owned purchase left out: its signature does not verify.");
			}
			szContinuation = oOwned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(szContinuation));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService i_oService, Inventory o_oInventory, List<String> i_oSkus) throws RemoteException, JSONException {
		Bundle oQuery = new Bundle();
		// The Bundle takes an ArrayList, so the caller's list is copied into one.
		oQuery.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(i_oSkus));
		Bundle oDetails = i_oService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, oQuery);
		int iResponse = oDetails.getInt(RESPONSE_CODE);
		if (0 != iResponse)
			return iResponse;
		ArrayList<String> oList = oDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (null == oList)
			return IABHELPER_BAD_RESPONSE;
		// Each entry is keyed by its productId in the inventory, so a repeated SKU keeps the last
		// entry.
		for (String szJson : oList)
			o_oInventory.addSkuDetails(new SkuDetails(szJson));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** The store's signature of the purchase data, checked with the app's public key. */
	private boolean verifyPurchase(String i_szData, String i_szSignature) {
		// The key is decoded again on every call. A malformed key, a null or malformed signature,
		// or any other exception gives false, the same as a signature that does not match.
		try {
			PublicKey oKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature oVerifier = Signature.getInstance("SHA1withRSA");
			oVerifier.initVerify(oKey);
			oVerifier.update(i_szData.getBytes());
			return oVerifier.verify(Base64.decode(i_szSignature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Writes only after enableDebugLogging(true).
	 */
	private void logDebug(String i_szMessage) {
		if (mDebugLog)
			Log.d("IabHelper", i_szMessage);
	}
}
