/*
 * Codes naming each sellable product; PurchaseItem compares items by this code alone.
 */
package de.evrizo.inappbilling.items;

public enum ProductsCode {
	SKYPE,
	BEEP,
	NOADS,
	OTR;
}
