/*
 * Holds one store product: its product id, its purchase state, and the drawable and string
 * resource ids its store view shows, plus its product code and type. Instances can travel between
 * Android components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a new field must go into both at the same position. Two items are
 * equal when their codes match.
 */
package de.evrizo.inappbilling.items;

import android.os.Parcel;
import android.os.Parcelable;

import de.evrizo.inappbilling.Consts;

public class PurchaseItem implements Parcelable {

	// Name field for purchase item in Google Play
	private String mName;

	// Purchase state of the item
	private Consts.PurchaseState mQuantity;

	/**
	 * Icon drawable ids indexed by button number; getImageResource throws
	 * ArrayIndexOutOfBoundsException past the end, and NullPointerException when the item came
	 * from the two-argument constructor.
	 */
	private int[] mIcons;

	/**
	 * Button drawable ids, indexed the same way as mIcons.
	 */
	private int[] mButtons;
	
	
	// Top title for View that displayed in store
	private int mTitle;
	
	// This title is under top title
	private int mPostTitle;
	
	// detailed description for current product
	private int mDetailes;
	
	// product unique code to identify it
	private ProductsCode mCode;
	
	// one of that: IN_APP OR SUBSCRIPTION
	private int mType;
	
	

	/**
	 * Sets only name and state; arrays stay null, resource ids and type stay 0, and code stays
	 * null.
	 */
	public PurchaseItem(String name, Consts.PurchaseState quantity) {
		this.mName = name;
		this.mQuantity = quantity;
	}

	/**
	 * Reads name, state, icons, buttons, title, post title, details, code, then type, mirroring
	 * writeToParcel.
	 */
	public PurchaseItem(Parcel src) {
		this.mName = src.readString();
		this.mQuantity = (Consts.PurchaseState) src.readSerializable();
		this.mIcons = src.createIntArray();
		this.mButtons = src.createIntArray();
		this.mTitle = src.readInt();
		this.mPostTitle = src.readInt();
		this.mDetailes = src.readInt();
		this.mCode = (ProductsCode) src.readSerializable();
		this.mType = src.readInt();
		
	}

	
	public PurchaseItem(ProductsCode code, String name, Consts.PurchaseState quantity, int type,	int[] icons, int[] buttons, int titleRes, int postTitleRes,	int detailedTextRes) {
		this.mName = name;
		this.mQuantity = quantity;
		this.mIcons = icons;
		this.mButtons = buttons;
		this.mTitle = titleRes;
		this.mPostTitle = postTitleRes;
		this.mDetailes = detailedTextRes;
		this.mCode = code;
		this.mType = type;
	}

	public String getName() {
		return mName;
	}

	public Consts.PurchaseState getQuantity() {
		return mQuantity;
	}

	public int getImageResource(int buttonNum) {
		return mIcons[buttonNum];
	}

	public int getTitleResource() {
		return mTitle;
	}

	public int getTextResource1() {
		return mPostTitle;
	}

	public int getTextResource2() {
		return mDetailes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeSerializable(mQuantity);
		dest.writeIntArray(mIcons);
		dest.writeIntArray(mButtons);
		dest.writeInt(mTitle);
		dest.writeInt(mPostTitle);
		dest.writeInt(mDetailes);
		dest.writeSerializable(mCode);
		dest.writeInt(mType);		
	}

	public int getButtonResource(int buttonNum){
		return mButtons[buttonNum];
	}
	
	public ProductsCode getCode() {		
		return this.mCode;
	}

	public int getType() {
		return this.mType;
	}
	
	// type 1 marks a subscription
	public boolean isSubscription() {
		return this.getType() == 1;
	}
	
	
	public boolean isPurchased() {
		return this.getQuantity() == Consts.PurchaseState.PURCHASED;
	}

	@Override
	public boolean equals(Object o) {
		// Name and purchase state are ignored here, and a null or non-PurchaseItem argument gives
		// false.
		if(o instanceof PurchaseItem){
			return this.mCode == ((PurchaseItem)o).mCode;
		}else{
			return false;
		}
	}
	
	/**
	 * Parcel rebuilds items through the Parcel constructor, so the read order there must match the
	 * write order.
	 */
	public static final Parcelable.Creator<PurchaseItem> CREATOR = new Parcelable.Creator<PurchaseItem>() {
		public PurchaseItem createFromParcel(Parcel in) {
			return new PurchaseItem(in);
		}

		public PurchaseItem[] newArray(int size) {
			return new PurchaseItem[size];
		}
	};

}
