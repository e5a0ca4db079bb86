package de.evrizo.billing;

/** Test-only hook: puts owned products into the billing stand-in (the app never does). */
public class OwnedProducts {

	public static void own(String sku, String developerPayload) {
		StoreStandIn.OWNED.put(sku, developerPayload);
	}

	public static void clear() {
		StoreStandIn.OWNED.clear();
	}
}
