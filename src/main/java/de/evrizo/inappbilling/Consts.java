package de.evrizo.inappbilling;

/**
 * Constants of the in-app billing.
 */
public class Consts {

	/**
	 * State of a product in the purchase store. The ordinal is the value kept in the store's tables.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED
	}
}
