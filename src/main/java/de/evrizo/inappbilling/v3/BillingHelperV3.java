package de.evrizo.inappbilling.v3;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.inappbilling.Consts;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.items.PurchaseItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BillingHelperV3 {

	// Request code for the purchase flow
	static final int RC_REQUEST = 10001; 

	// The helper object
	private IabHelper mHelper;

	// Listeners notified about verification and purchase results
	private List<BillingEventsListener> listeners = new ArrayList<BillingEventsListener>();
	
	// Google accounts used to build and check the developer payload
	private Account[] accounts;

	public BillingHelperV3(Context context) {
		Logger.d("Creating IAB helper.");
		// Security...
		Security.setConfiguration(new Security.IConfiguration() {
			
			@Override
			public byte[] getObfuscationSalt() {
				return new byte[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0 };
			}
			
			@Override
			public String getPublicKey() {
				return "hQGfG1MOzd3G0OA7W1PfA/Bb7s1PXvoibDuPR8le/kGBgN1GZskQ8ZdHCJ66un7tEZePwfBHdurDzxiEcShyy8T7nxhYPpGTpR5muBoafbrpSyuo5kXijlThkJALiEzX6Ys8wkS0nDVxoJlNfgm5IZ3yLmWrgIhfMVR8wy5h6r51oDj9+payEpCsmkdxIfUT17eIHzMlWXD6I9RjR8lfSj6YuXO54lkBbnTvEKlGjdSsq2z2vpEoJ+LgT6NdheaDDUC/dTSBtX2pDbDWJeTegZMheWtusa+P53PC4kcbNtyIvOqLFss7nN1KDxeFeXnPN83h394gGYqKYL6n4EeIe6TaQ51DiSm9arNeWlgg/dcYBcq+lBcNIiUO5s3J7X4TR9EG56GDB+z6tVkO+7kUxSgGjb8kNTJZ2tvKkpC0gR1oCR1ElEBEGwpbQEexhXUsWSB4gUJyoCsbN8KLryWCFJOIgOpEyCceM2zBRG0oA/Y7ta25ktvk7amI1a4yLlvTZyghCkYu0fCHOaXKaczZyj2oC8pKXfBpn/SSVGRezkukCZflZDld3artFix8sKf72GlTUI8QecyUWcB3khuGQAeY7jydtW2VaTnn2gyqoTQ=";
			}
		});

		accounts = AccountManager.get(IMplusApp.getInstance()).getAccountsByType("com.google");
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(context, Security.getKeyFromCurrentConfig());

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		Logger.d("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.d("IAP Setup finished.");

				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Logger.d("IAP Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.d("Query IAP inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query IAP inventory: " + result);
				return;
			}

			Logger.d("Query IAP inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check the developer payload to see if it's correct! See verifyDeveloperPayload().
			 */

			// check for purchases which were received for all available products and subscriptions
			List<Purchase> purchasesList = inventory.getAllPurchases();

			// Checking every item for developer payload
			for (int j = 0; j < purchasesList.size(); j++) {
				for (int i = 0; i < listeners.size(); i++) {
					Purchase aPurchase = purchasesList.get(j);
					if (aPurchase != null && verifyDeveloperPayload(aPurchase)) {
						listeners.get(i).itemWasVerified(aPurchase);
					} else if(aPurchase != null) {
						listeners.get(i).itemVerificationWasFailed(aPurchase);	
					}
				}
			}
			
			Logger.d("Initial inventory query finished.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d("IAP Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Logger.d("IAP Purchase successful.");

			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).itemWasPurchased(purchase);
			}
		}
	};

	void complain(String message) {
		Logger.e("**** IAP Error: " + message);
	}

	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return checkPayload(payload);
	}
	
	// A blank payload is accepted; otherwise one of the device accounts must be in it
	public boolean checkPayload(String payload) {
		
		if(StringUtils.isBlank(payload)) {
			return true;
		}
		
		if( accounts.length != 0 ) {
			for (int i=0;i<accounts.length;i++) {
				Account check = accounts[i];
				if(checkPayloadKey(payload,check)){
					return true;
				}
			}
		}
	
		return false;
	}
	
	public static boolean checkPayloadKey(String payload, Account account) {
		try {
			String[] payloadKeys = payload.split(";");
			
			for(int i = 0; i < payloadKeys.length; i++){
				if( StringUtils.equals(new String( Base64.decode( payloadKeys[i].getBytes() ) ), account.name)) {
					return true;
			  }
			}
		} catch (Exception e) {}
		return false;
	}
	
	public void onBuyProductButtonClicked(final Activity caller, final PurchaseItem product) {
		Logger.d("Upgrade button clicked; launching purchase flow for upgrade.");

		/*
		 * The payload is the list of Base64-encoded account names of the device, each followed by ";".
		 * It is checked in checkPayload() when the result comes back.
		 */
		String payloadline;
		
		StringBuffer buffer = new StringBuffer();
		
		if( accounts.length != 0 ) {
			for ( int i=0; i<accounts.length; i++) {
				Account check = accounts[i];
				buffer.append(Base64.encode(check.name.getBytes())).append(";"); //  The value can be returned to the purchasing application in the DEVELOPER_PAYLOAD field in the acknowledged purchase.
			}
		} 
		
		payloadline = buffer.toString();
		
		mHelper.launchPurchaseFlow(caller, product.getName(), RC_REQUEST, mPurchaseFinishedListener, payloadline);
	}
	
	public void onBuySubscriptionButtonClicked(Activity caller, PurchaseItem subscription) {
		if (!mHelper.subscriptionsSupported()) {
			complain("Subscriptions not supported on your device yet. Sorry!");
			return;
		}

		/*
		 * The payload is the list of Base64-encoded account names of the device, each followed by ";".
		 */
		StringBuffer buffer = new StringBuffer();
		
		if( accounts.length != 0 ) {
			for ( int i=0; i<accounts.length; i++) {
				Account check = accounts[i];
				buffer.append(Base64.encode(check.name.getBytes())).append(";");
			}
		}
					
		Logger.d("Launching purchase flow for infinite gas subscription.");
		mHelper.launchPurchaseFlow(caller, subscription.getName(), "subs",RC_REQUEST, mPurchaseFinishedListener,buffer.toString());
		
	}

	// Passes the activity result to the helper for handling
	public void onProcessActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("IAP onProcessActivityResult " + requestCode + "," + resultCode + "," + data);

		try {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			Logger.d("IAP result handled with error", e);
		}
		Logger.d("onActivityResult handled by IAP Util.");
	}

	// Disposes of the helper
	public void destroy() {
		Logger.d("Destroying IAP helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
	public void addBillingListener(final BillingEventsListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeBillingListener(final BillingEventsListener listener) {
		listeners.remove(listener);
	}

	public void logAllPurchasedItems(Context context) {
		try {
			Vector<PurchaseItem> items = PurchaseStore.queryAllPurchasedItems();
			
			if(items != null && items.size() > 0) {
				
				StringBuilder buf = new StringBuilder(100);
				buf.append("IAP purchases: ");
				int size = items.size();
				
				for(int i = 0; i < size; i ++) {
					String safeName = Security.unobfuscate(context, Security.getSalt(), items.get(i).getName());
					Consts.PurchaseState state = items.get(i).getQuantity();
					buf.append(safeName).append(" (").append(state).append(')');
					if(i < (size - 1)) {
						buf.append(", ");
					}
				}
				Logger.i(buf.toString());
			} else {
				Logger.i("IAP: no iap items has been found");
			}
			
		} catch (Throwable th) {
			Logger.w("Error while logging all IAP", th);
		}
	}
	
	public List<BillingEventsListener> getListeners() {		
		return listeners;
	}
}
