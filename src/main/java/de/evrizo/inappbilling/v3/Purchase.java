package de.evrizo.inappbilling.v3;

/**
 * A product the account owns, as the store reports it.
 */
public class Purchase {

	private String mItemType;
	private String mSku;
	private String mDeveloperPayload;

	Purchase(String itemType, String sku, String developerPayload) {
		mItemType = itemType;
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "): " + mSku;
	}
}
