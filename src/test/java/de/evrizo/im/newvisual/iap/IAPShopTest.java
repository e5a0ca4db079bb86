/*
 * Starts the shop screen with an intent whose product extra is the OTR code and checks that all
 * four purchase rows show no purchase-state image. It then reads back the intent the shop launched
 * for the item page and checks its target class and its parcelable product. Finally it builds the
 * item screen from that same intent and expects its buy button to be visible once the main looper
 * has run.
 */
package de.evrizo.im.newvisual.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop, opened for a product as showBuyItemScreen opens it, on a phone. */
@RunWith(RobolectricTestRunner.class)
public class IAPShopTest {

	@Test
	public void shopShowsItemsAsNotBought() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, IAPShopActivity.class).putExtra(IAPShopActivity.KEY_PRODUCT, ProductsCode.OTR);
		IAPShopActivity shop = Robolectric.buildActivity(IAPShopActivity.class, intent).setup().get();

		// A null drawable is how a row shows "not bought" here, because ImageView returns null
		// when no image was ever set.
		for (int row : new int[] { R.id.buy_skype_package, R.id.buy_beep_package, R.id.buy_no_ads_package, R.id.buy_otr_package })
			assertNull(((ImageView) shop.findViewById(row).findViewById(R.id.purchase_state)).getDrawable());

		// getNextStartedActivity returns the oldest intent not yet taken, so the shop must already
		// have launched the item page during setup.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(IAPShopItemActivity.class.getName(), page.getComponent().getClassName());
		PurchaseItem product = page.getParcelableExtra(IAPShopActivity.KEY_PRODUCT);
		assertEquals(ProductsCode.OTR, product.getCode());
		IAPShopItemActivity item = Robolectric.buildActivity(IAPShopItemActivity.class, page).setup().get();
		// Runs any tasks the item screen posted during setup before its buy button is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, item.findViewById(R.id.iap_buy_item).getVisibility());
	}
}
