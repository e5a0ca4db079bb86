/*
 * Each request calls StoreStandIn synchronously and stores the answer in a final local. It then
 * posts the listener call to a main-looper handler. So the listener always runs on the main thread
 * and always after the method returns, even when the caller is on the main thread.
 * subscriptionsSupported stays false until startSetup has run. Purchase results never carry a
 * Purchase; owned products are only seen through queryInventoryAsync.
 */
package de.evrizo.inappbilling.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import de.evrizo.billing.StoreStandIn;
import de.evrizo.im.util.Logger;

import java.util.Map;

/**
 * Talks to the app store's billing service (the stand-in StoreStandIn). As with the service, the
 * answers come later: the listeners are called on the main thread after the calls return.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private String mPackageName;
	/**
	 * Bound to the main looper, not the caller's, so callbacks land on the main thread from any
	 * calling thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSubscriptionsSupported = false;

	// the key checks the store's signatures; the stand-in signs nothing
	public IabHelper(Context ctx, String base64PublicKey) {
		// The package name is what identifies the app in every later StoreStandIn call.
		mPackageName = ctx.getPackageName();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Logger.d("IabHelper: " + msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Only the in-app answer reaches the listener; the subscription check just sets the flag.
		final int response = StoreStandIn.isBillingSupported(mPackageName, ITEM_TYPE_INAPP);
		mSubscriptionsSupported = StoreStandIn.isBillingSupported(mPackageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
		logDebug("billing supported: " + response + ", subscriptions: " + mSubscriptionsSupported);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		// Each entry's key becomes the SKU and its value the developer payload, and every purchase
		// is typed in-app.
		for (Map.Entry<String, String> owned : StoreStandIn.getPurchases(mPackageName).entrySet()) {
			inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, owned.getKey(), owned.getValue()));
		}
		// The inventory is complete before the post, and the listener always receives a success
		// result.
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh"), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// This overload always uses the in-app item type.
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	// the store ends every flow unpaid, so no purchase comes back
	public void launchPurchaseFlow(Activity act, final String sku, String itemType, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("purchase flow for " + sku + " (" + itemType + ")");
		final int response = StoreStandIn.buy(mPackageName, sku, itemType, extraData);
		mHandler.post(new Runnable() {
			public void run() {
				// The Purchase argument is always null here, so listeners must check the result
				// and never dereference info.
				listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku), null);
			}
		});
	}

	// the flow above starts no activity, so no result is ours
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		// Only logs, so the helper stays usable after dispose.
		logDebug("disposing");
	}
}
