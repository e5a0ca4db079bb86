package de.evrizo.inappbilling;

/**
 * Constants of the in-app billing.
 */
public class Consts {

	/**
	 * State of a product in the purchase store. The store's tables keep a quantity: more than 0 is PURCHASED.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED
	}
}
