package de.evrizo.inappbilling.v3;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store reports for the account.
 */
public class Inventory {

	private List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
