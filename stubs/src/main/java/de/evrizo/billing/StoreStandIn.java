package de.evrizo.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the app store's in-app billing service (billing API v3) that IabHelper talks to.
 * It answers as the service does for an account that has bought nothing: billing is supported, no
 * product is owned, and every purchase flow ends cancelled by the user, so nothing gets paid.
 * Owned products can only be put in by tests (the package-visible OWNED, written from test code
 * in this package); the app never writes it, and a flow for an owned product ends "already owned".
 */
public class StoreStandIn {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	/** product id -> developer payload of the products the account owns; tests alone write it. */
	static final Map<String, String> OWNED = new ConcurrentHashMap<String, String>();

	public static int isBillingSupported(String packageName, String itemType) {
		return RESULT_OK;
	}

	/** @return product id -> developer payload of the owned products */
	public static Map<String, String> getPurchases(String packageName) {
		return new HashMap<String, String>(OWNED);
	}

	/** The purchase flow: the user never pays. */
	public static int buy(String packageName, String sku, String itemType, String developerPayload) {
		return OWNED.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED;
	}
}
