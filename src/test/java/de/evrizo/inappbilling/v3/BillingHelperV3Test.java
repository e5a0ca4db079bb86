package de.evrizo.inappbilling.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import de.evrizo.billing.OwnedProducts;
import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.inappbilling.items.PurchaseItemsFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperV3Test {

	private final List<String> events = new ArrayList<String>();

	private BillingHelperV3 helper(Activity activity) {
		BillingHelperV3 helper = new BillingHelperV3(activity);
		helper.addBillingListener(new BillingEventsListener() {
			public void itemWasVerified(Purchase item) {
				events.add("verified " + item.getDeveloperPayload());
			}

			public void itemWasPurchased(Purchase item) {
				events.add("purchased");
			}

			public void itemVerificationWasFailed(Purchase item) {
				events.add("failed " + item.getDeveloperPayload());
			}
		});
		return helper;
	}

	@After
	public void clearStore() {
		OwnedProducts.clear();
	}

	@Test
	public void purchaseAttemptEndsUnpaid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BillingHelperV3 helper = helper(activity);
		PurchaseItemsFactory factory = new PurchaseItemsFactory();

		helper.onBuyProductButtonClicked(activity, factory.createPurchaseItemByCode(ProductsCode.OTR));
		helper.onBuySubscriptionButtonClicked(activity, factory.createPurchaseItemByCode(ProductsCode.NOADS));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(events.isEmpty());
		for (PurchaseItem item : factory.getAllItemProducts())
			assertFalse(item.isPurchased());
	}

	/** An owned product counts only if its payload names an account of this device. */
	@Test
	public void inventoryChecksTheDeveloperPayload() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@mail.example", "com.google"));
		String mine = Base64.encode("me@mail.example".getBytes()) + ";";
		String other = Base64.encode("other@mail.example".getBytes()) + ";";
		OwnedProducts.own(PurchaseItemsFactory.OTR_PACKAGE_LIFETIME, mine);
		OwnedProducts.own(PurchaseItemsFactory.BEEP_PACKAGE, other);

		helper(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, events.size());
		assertTrue(events.contains("verified " + mine));
		assertTrue(events.contains("failed " + other));
	}
}
