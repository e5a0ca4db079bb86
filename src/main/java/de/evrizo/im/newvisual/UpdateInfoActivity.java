/*
 * Shows details of an available app update, taking its text, version and download URL from intent
 * extras, and closes at once when there are no extras. The update button opens the URL in a
 * viewing app and shows a store alert if no app can handle it. The ignore button stores the
 * offered version under "ignoreupdatetoversion" and closes the screen, and the buy button opens an
 * online purchase page.
 */
package de.evrizo.im.newvisual;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.apache.commons.lang.StringUtils;

public class UpdateInfoActivity extends IMplusActivity {

	private static final String STATISTIC_SOURCE_ID = "UpdateInfoActivity";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.updateinfo);

		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		if (extras == null) {
			finish();
		} else {
			String updTextStr = extras.getString("appUpdateText");
			final String updVersion = extras.getString("appUpdateVersion");

			Logger.d("Update Info: " + updTextStr);

			final String updUrlStr = extras.getString("appUpdateURL");

			TextView updateText = (TextView) findViewById(R.id.update_info);
			// The update text is appended after the text the layout already shows, separated by
			// one space.
			updateText.setText(updateText.getText() + " " + updTextStr);

			TextView txtVersionInfo = (TextView) findViewById(R.id.version_info);
			txtVersionInfo.setText(" " + updVersion);

			Button updateButton = (Button) findViewById(R.id.update_btn);
			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FlurryManager.logAction("update-link", STATISTIC_SOURCE_ID);
					// open update link if we have one
					try {
						// An empty or missing URL makes the click do nothing apart from logging.
						if (StringUtils.isNotEmpty(updUrlStr)) {
							openUpdateLink(updUrlStr);
						}
					} catch (ActivityNotFoundException e) {
						Utils.showNeedMarketAlert(UpdateInfoActivity.this);
					}
				}
			});
			// The update and ignore buttons are both set visible when a URL extra is present.
			if (updUrlStr != null)
				updateButton.setVisibility(View.VISIBLE);

			Button ignoreButton = (Button) findViewById(R.id.ignore_btn);
			ignoreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cancel update
					Logger.i("Cansel update for version " + updVersion);
					FlurryManager.logAction("ignore-update", STATISTIC_SOURCE_ID);
					// Records the offered version as ignored before closing; the value may be null
					// if the extra was missing.
					SettingsManager.setStringProperty("ignoreupdatetoversion", updVersion);
					finish();
				}
			});
			if (updUrlStr != null)
				ignoreButton.setVisibility(View.VISIBLE);

			Button buyButton = (Button) findViewById(R.id.buy_full_ver_btn);

			if ("market".equals("lite")
							|| ("market".equals("licenced") && StringUtils.isEmpty(SettingsManager.getLicence()))) {
				buyButton.setVisibility(View.VISIBLE);
			}

			buyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryManager.logAction("buy-online", STATISTIC_SOURCE_ID);
					Utils.openBuyOnlineURL(UpdateInfoActivity.this);
				}
			});
		}
	}

	private void openUpdateLink(String uurl) {

		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(uurl);
		i.setData(uri);
		// A finishing activity starts no viewer.
		if (!isFinishing()) {
			startActivity(i);
		}
	}
}
