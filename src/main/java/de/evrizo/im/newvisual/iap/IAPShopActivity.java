/*
 * Shows the in-app purchase shop: four product rows and, when the layout includes the item_details
 * fragment, a detail pane beside them. Saved state, the launch intent, row clicks, onResume and
 * the billing listener all lead to launchProductActivity. In dual-pane mode it fills the fragment
 * and highlights the row; otherwise it starts IAPShopItemActivity. mIsDualPain,
 * mDualPainProductSelected and mProductOnScreen are shared state. checkProductsStateOnScreen
 * updates rows and may clear the selection, and performAdditionalActionsForTablets then picks a
 * fallback product, so the two run in that order.
 */
package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.inappbilling.items.PurchaseItemsFactory;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;
import de.evrizo.sicher.R;

import java.util.Vector;

public class IAPShopActivity extends FragmentActivity
{
	/**
	 * Bundle key for the product shown in the detail pane; onSaveInstanceState writes it only in
	 * dual-pane mode.
	 */
	private static final String CURRENT_PRODUCT = "current_product";
	/**
	 * Extra key used two ways: the launch intent carries a ProductsCode under it, while the intent
	 * to IAPShopItemActivity carries a PurchaseItem.
	 */
	public static final String KEY_PRODUCT = "product";

	/**
	 * Ids of the four product rows; clicks, hiding, purchase marks and highlighting all address
	 * rows through these.
	 */
	private static final int BUY_SKYPE_PACKAGE = R.id.buy_skype_package;
	private static final int BUY_BEEP_PACKAGE = R.id.buy_beep_package;
	private static final int BUY_NO_ADS_PACKAGE = R.id.buy_no_ads_package;
	private static final int BUY_OTR_PACKAGE = R.id.buy_otr_package;

	/**
	 * Non-null only when the inflated layout contains item_details, which is what makes this a
	 * dual-pane screen.
	 */
	private IAPShopItemFragment mItemFragment;
	/**
	 * Set by launchProductActivity in dual-pane mode and cleared by dropItemSelection when the
	 * shown item's row is hidden; while false, the next refresh shows another product.
	 */
	private boolean mDualPainProductSelected;
	private boolean mIsDualPain;
	/**
	 * Item last shown in the pane; dropItemSelection compares against it with equals, and it is
	 * saved across recreation.
	 */
	private PurchaseItem mProductOnScreen;

	PurchaseItemsFactory factory = new PurchaseItemsFactory();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ver6_iap_shop_layout);

		mItemFragment = (IAPShopItemFragment)getSupportFragmentManager().findFragmentById(R.id.item_details);
		mIsDualPain = mItemFragment != null;

		// Restored state wins over the intent extra. On phones nothing is saved, so item is null
		// and launchProductActivity returns at once.
		if (savedInstanceState != null)
		{
			PurchaseItem item = savedInstanceState.getParcelable(CURRENT_PRODUCT);

			launchProductActivity(item);
		}
		else
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				Bundle b = intent.getExtras();
				if (b != null && b.containsKey(KEY_PRODUCT))
				{
					// showBuyItemScreen puts a ProductsCode enum here, and the factory turns it
					// into a full PurchaseItem.
					ProductsCode product = (ProductsCode)b.getSerializable(KEY_PRODUCT);
					PurchaseItem item = factory.createPurchaseItemByCode(product);

					launchProductActivity(item);
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The refresh runs first because it can clear the selection, which the tablet step then
		// refills.
		checkProductsStateOnScreen();

		performAdditionalActionsForTablets();
	}

	private void performAdditionalActionsForTablets()
	{
		if (mIsDualPain)
		{
			// Tablets don't need this icon
			View v = mItemFragment.getView();
			View iv = v.findViewById(R.id.iapicon);
			iv.setVisibility(View.GONE);

			// Falls back to the product at index 1 of getAllItemProducts, so that list needs at
			// least two entries.
			if (!mDualPainProductSelected)
			{
				// select the product at index 1 in the list
				Vector<PurchaseItem> products = factory.getAllItemProducts();
				launchProductActivity(products.elementAt(1));
			}
		}
	}

	private void checkProductsStateOnScreen()
	{
		Vector<PurchaseItem> products = factory.getAllItemProducts();

		// A null product list leaves the screen unchanged.
		if (products != null)
		{
			for (int i = 0; i < products.size(); i++)
			{
				PurchaseItem item = products.get(i);
				itemIsPurchasedAndModifyFields(item);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	//==============================================================================================
	// Auxiliary
	//==============================================================================================

	private void itemIsPurchasedAndModifyFields(PurchaseItem item)
	{
		// While the pane is empty, each unpurchased item visited is launched into it.
		if (!item.isPurchased())
		{
			if (mIsDualPain && !mDualPainProductSelected)
			{
				// launch a product page if there is no product launched on dual pain
				launchProductActivity(item);
			}
		}

		// Each of the four cases hides its row whether or not the item is purchased; purchased
		// ones also get the checkbox icon first. Codes outside these four change nothing.
		switch (item.getCode())
		{
			case SKYPE:
			{
				if (item.isPurchased())
				{
					setItemIsPurchased(BUY_SKYPE_PACKAGE);
				}
				// remove item from the list
				setProductGone(BUY_SKYPE_PACKAGE);
				dropItemSelection(item);
				break;
			}
			case BEEP:
			{
				if (item.isPurchased())
				{
					setItemIsPurchased(BUY_BEEP_PACKAGE);
				}
				// remove item from the list
				setProductGone(BUY_BEEP_PACKAGE);
				dropItemSelection(item);
				break;
			}
			case NOADS:
			{
				if (item.isPurchased())
				{
					setItemIsPurchased(BUY_NO_ADS_PACKAGE);
				}
				// remove item from the list
				setProductGone(BUY_NO_ADS_PACKAGE);
				dropItemSelection(item);
				break;
			}
			case OTR:
			{
				// remove item from the list
				setProductGone(BUY_OTR_PACKAGE);
				dropItemSelection(item);
				break;
			}
		}

	}

	/**
	 * mProductOnScreen is read only while the flag is set, and launchProductActivity always sets
	 * the two together.
	 */
	private void dropItemSelection(PurchaseItem item)
	{
		if (mDualPainProductSelected && mProductOnScreen.equals(item))
		{
			mDualPainProductSelected = false;
		}
	}

	private void setProductGone(int itemViewId)
	{
		View view = findViewById(itemViewId);
		view.setVisibility(View.GONE);
	}

	private void setItemIsPurchased(int itemViewId)
	{
		// Swaps the purchase_state image inside the row, so the row layout must contain that
		// child.
		ImageView iv = (ImageView)findViewById(itemViewId).findViewById(R.id.purchase_state);
		iv.setImageResource(R.drawable.purchased_checkbox_icon);
	}

	/**
	 * Each known row id builds a fresh item from the factory; clicks on other views do nothing.
	 */
	public void onClick(View v)
	{
		int id = v.getId();
		PurchaseItem item;
		switch (id)
		{
			case R.id.buy_skype_package:
			{
				item = factory.createPurchaseItemByCode(ProductsCode.SKYPE);

				launchProductActivity(item);
				break;
			}
			case R.id.buy_beep_package:
			{
				item = factory.createPurchaseItemByCode(ProductsCode.BEEP);

				launchProductActivity(item);
				break;
			}
			case R.id.buy_no_ads_package:
			{
				item = factory.createPurchaseItemByCode(ProductsCode.NOADS);

				launchProductActivity(item);
				break;
			}
			case R.id.buy_otr_package:
			{
				item = factory.createPurchaseItemByCode(ProductsCode.OTR);

				launchProductActivity(item);
				break;
			}
		}
	}

	private void launchProductActivity(PurchaseItem item)
	{
		// A null item returns before the analytics event is logged.
		if (item == null)
		{
			return;
		}

		FlurryManager.logAction("iap-shown-product-page", item.getName());

		if (mIsDualPain)
		{
			mDualPainProductSelected = true;
			mProductOnScreen = item;

			// dual pain landscape (tablets)
			mItemFragment.displayItemDetails(item);
			selectViewInShopByItem(item);
		}
		else
		{// small display (phones)
			Intent intent = new Intent(this, IAPShopItemActivity.class);
			intent.putExtra(KEY_PRODUCT, item);
			startActivity(intent);
		}
	}

	private void selectViewInShopByItem(PurchaseItem item)
	{
		// All four rows are cleared before the match is highlighted, so at most one row shows the
		// themed background.
		findViewById(BUY_SKYPE_PACKAGE).setBackgroundResource(R.color.transparent);
		findViewById(BUY_BEEP_PACKAGE).setBackgroundResource(R.color.transparent);
		findViewById(BUY_NO_ADS_PACKAGE).setBackgroundResource(R.color.transparent);
		findViewById(BUY_OTR_PACKAGE).setBackgroundResource(R.color.transparent);

		switch (item.getCode())
		{
			case SKYPE:
			{
				findViewById(BUY_SKYPE_PACKAGE).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			case BEEP:
			{
				findViewById(BUY_BEEP_PACKAGE).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			case NOADS:
			{
				findViewById(BUY_NO_ADS_PACKAGE).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
			case OTR:
			{
				findViewById(BUY_OTR_PACKAGE).setBackgroundResource(ThemeUtils.getItemInShopButton());
				break;
			}
		}

	}

	/**
	 * Launches the activity of Products Purchase shop.
	 * @param activity the activity
	 * @param productCode which product will be entitled to purchase
	 */
	public static void showBuyItemScreen(Activity activity, Enum<ProductsCode> productCode, String flurryEventID, String flurrySourceID)
	{
		if (activity == null)
		{
			Logger.w("Can't show 'BuyItemsActivity' for NULL activity , product" + productCode);
			return;
		}

		// The event is logged before the start attempt, so it is recorded even if startActivity
		// throws.
		FlurryManager.logAction(flurryEventID, flurrySourceID);

		// Failures to start are logged and swallowed; the caller gets no signal.
		try
		{
			Intent intent = new Intent(activity, IAPShopActivity.class);
			intent.putExtra(IAPShopActivity.KEY_PRODUCT, productCode);
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			Logger.e("Can't start activity: " + IAPShopActivity.class, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * After a purchase it reruns the same refresh as onResume. A failed verification does nothing.
	 */
	BillingEventsListener listener = new BillingEventsListener()
	{

		@Override
		public void itemWasPurchased(Purchase item)
		{
			// post to the UI thread handler before touching views
			IMplusApp.mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					checkProductsStateOnScreen();

					performAdditionalActionsForTablets();
				}
			});

		}

		@Override
		public void itemVerificationWasFailed(Purchase item)
		{
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only the pane's product is saved; on recreation onCreate passes it back to
		// launchProductActivity.
		if (mIsDualPain)
		{
			outState.putParcelable(CURRENT_PRODUCT, mProductOnScreen);
		}
	}
}
