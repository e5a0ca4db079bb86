/*
 * Builds the PurchaseItem for each product code, pairing a product id, an item type and drawable
 * and string resource ids with a purchase state looked up in PurchaseStore. SKYPE and NOADS are
 * built as subscriptions, and their state is looked up under both the 2013 package id and the
 * subscription id. BEEP and OTR are built as in-app items and looked up under one id.
 * getAllItemProducts builds all four items.
 */
package de.evrizo.inappbilling.items;

import de.evrizo.inappbilling.Consts;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.sicher.R;

import java.util.Vector;

/*
  Creates PurchaseItem entities by the given codes.
*/
public class PurchaseItemsFactory {

	// signs an InApp item
	private static final int ITEM = 0;
	
	// signs a Subscription item
	private static final int SUBSCRIPTION = 1;

	// product ids; the 2013 packages are older ids that are still checked in the store
	public static final String SKYPE_PACKAGE_2013 = "skype_for_lite_package_2013";
	public static final String NO_ADS_PACKAGE_2013 = "no_ads_package_2013";
	public static final String OTR_PACKAGE_LIFETIME = "implus_otr_package";
	public static final String BEEP_PACKAGE = "implus_beep_service_package";

	public static final String NO_ADS_SUBSCRIPTION = "noads_subscription";
	public static final String SKYPE_SUBSCRIPTION = "skype_subscribtion";

	// creates PurchaseItem by the given Code
	public PurchaseItem createPurchaseItemByCode(ProductsCode code) {
		// Stays null only for a code no case matches; a null code throws NullPointerException at
		// the switch.
		PurchaseItem return_value = null;
		switch (code) {
			case BEEP :
				// Each array has two entries, so button numbers 0 and 1 are the valid indexes for
				// getImageResource and getButtonResource.
				return_value = new PurchaseItem(code, BEEP_PACKAGE, getStateFromStore(BEEP_PACKAGE), ITEM, new int[] { R.drawable.shop_beep_icon_white, R.drawable.shop_beep_icon_black }, new int[] { R.drawable.ver6_iap_green_button_selector, R.drawable.ver6_iap_green_button_selector_black }, R.string.beep_billing_header_title, R.string.beep_billing_description_1, R.string.beep_billing_description_long);
				break;
			case SKYPE :
				// The item name is the subscription id, so a purchase started from this item uses
				// that id, while its state also takes the 2013 package id into account.
				return_value = new PurchaseItem(code, SKYPE_SUBSCRIPTION,getStateFromStore(SKYPE_PACKAGE_2013, SKYPE_SUBSCRIPTION),SUBSCRIPTION,new int[] { R.drawable.shop_skype_icon_white, R.drawable.shop_skype_icon_black }, new int[] { R.drawable.ver6_iap_blue_button_selector, R.drawable.ver6_iap_blue_button_selector_black }, R.string.billing_skype_in_lite_title, R.string.billing_skype_in_lite_post_title, R.string.billing_skype_in_lite_detailed_text);
				break;
			case NOADS :
				return_value = new PurchaseItem(code, NO_ADS_SUBSCRIPTION,getStateFromStore(NO_ADS_PACKAGE_2013,  NO_ADS_SUBSCRIPTION),SUBSCRIPTION,new int[] { R.drawable.shop_no_ads_icon_white, R.drawable.shop_no_ads_icon_black },new int[] { R.drawable.ver6_iap_red_button_selector, R.drawable.ver6_iap_red_button_selector_black },R.string.billing_no_ads_package, R.string.billing_title_info, R.string.billing_adsfree_option_description);
				break;
			case OTR :
				return_value = new PurchaseItem(code, OTR_PACKAGE_LIFETIME, getStateFromStore(OTR_PACKAGE_LIFETIME), ITEM, new int[] { R.drawable.shop_otr_icon_white, R.drawable.shop_otr_icon_black }, new int[] { R.drawable.ver6_iap_brown_button_selector, R.drawable.ver6_iap_brown_button_selector_black }, R.string.otr_billing_header_title, R.string.otr_billing_description_1, R.string.otr_billing_description_long);
				break;
		}

		return return_value;
	}

	// Get result(purchased or not) from custom store
	private Consts.PurchaseState getStateFromStore(final String item) {
		return PurchaseStore.getInAppItemState(item);
	}

	// Get result(purchased or not) from custom store, checking both the old and the new product id
	private Consts.PurchaseState getStateFromStore(final String oldItemName, final String newItemName) {
		return PurchaseStore.getInAppItemState(oldItemName, newItemName);
	}

	// Get all products with statuses
	public Vector<PurchaseItem> getAllItemProducts() {
		// Order is SKYPE, BEEP, NOADS, OTR, which differs from the enum order; each call builds
		// new items and queries PurchaseStore again for every state.
		Vector<PurchaseItem> return_value = new Vector<PurchaseItem>();
		return_value.add(createPurchaseItemByCode(ProductsCode.SKYPE));
		return_value.add(createPurchaseItemByCode(ProductsCode.BEEP));
		return_value.add(createPurchaseItemByCode(ProductsCode.NOADS));
		return_value.add(createPurchaseItemByCode(ProductsCode.OTR));
		return return_value;
	}

}
