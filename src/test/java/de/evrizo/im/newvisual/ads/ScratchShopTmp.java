package de.evrizo.im.newvisual.ads;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.v3.BillingHelperV3;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchShopTmp {
	@Test
	public void scratch() {
		VideoAdsActivity a = Robolectric.buildActivity(VideoAdsActivity.class).setup().get();
		a.findViewById(R.id.buy_no_ads_package).performClick();
		View v = new View(a); v.setId(R.id.clear_db);
		VideoAdsActivity.processClick(v, a);
		System.err.println("DBG items " + PurchaseStore.queryAllPurchasedItems());
		new BillingHelperV3(a).logAllPurchasedItems(a);
		a.findViewById(R.id.watch_video_ads).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.err.println("DBG finishing " + a.isFinishing());
		de.evrizo.sicher.GCMIntentService.dropInvalidTokenAndRegisterNew();
		System.err.println("DBG regs " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
