/*
 * Screen that offers a no-ads package or video ads. Its button clicks go through the static
 * processClick, which VideoAdsDialog also calls, so both share the same handling. processClick
 * logs one analytics action per button id. For the clear-db id it also wipes the stored purchase
 * data and resets the marketbdinit flag. The show method is empty.
 */
package de.evrizo.im.newvisual.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evrizo.im.newvisual.iap.BuyItemsActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.sicher.R;

public class VideoAdsActivity extends BuyItemsActivity{

	private final static String STATISTIC_SOURCE_ID = "VideoAdsActivity";

	static final String ADS_PRICE = "$0.99";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver6_video_ads_activity);
		setupWidgets();
	}

	private void setupWidgets() {
		mLogTextView = (TextView) findViewById(R.id.log);
		findViewById(R.id.buy_no_ads_package).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoAdsActivity.processClick(v, VideoAdsActivity.this);
			}
		});
		findViewById(R.id.watch_video_ads).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoAdsActivity.processClick(v, VideoAdsActivity.this);
				// Only the video-ads button closes the activity after its click is logged; the
				// no-ads button leaves it open.
				finish();
			}
		});
	}

	public static void show(Activity caller, final String flurrySourceID){
	}

	public static void processClick(View v, Activity caller) {
		switch (v.getId()) {
		case R.id.buy_no_ads_package:
			FlurryManager.logAction("iap-click-noads-package", STATISTIC_SOURCE_ID);
			Logger.i("Billing buying: No ads Package");
			break;
		case R.id.watch_video_ads:
			FlurryManager.logAction("watch-video-ads-button-click", STATISTIC_SOURCE_ID);
			break;
		// This case drops all stored purchases and sets the marketbdinit property to false;
		// setupWidgets wires no button to this id.
		case R.id.clear_db:
			Logger.i("Clear db");
			PurchaseStore.dropAllData();
			SettingsManager.setBooleanProperty("marketbdinit", false);
		}
	}


}
