/*
 * Licence-entry screen: the typed key is validated, stored under LICENCE_KEY and a gate session is
 * started while a progress dialog is shown. The network listener closes the screen on registration
 * success or error and only dismisses the dialog on a connectivity change. The listener is added
 * in onCreate and removed in onDestroy. Half-typed input survives pauses because onPause saves the
 * field to settings and onResume writes it back. A second button opens a store listing for a free
 * edition and closes the screen.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceActivity extends IMplusActivity {

	/** used to store the user's lic. field value in the settings manager */
	public static final String LICENCE_FIELD_VALUE = "licenceFieldValue";

	private static final String STATISTIC_SOURCE_ID = "LicenceActivity";

	private EditText licenceCodeBox;
	/**
	 * Item id of the single options-menu entry added in onCreateOptionsMenu.
	 */
	private static final int CLOSE = 0;
	private SafeProgressDialog registerProgressDialog;
	/**
	 * The previous toast is passed into each showNormalToast call and the returned toast replaces
	 * it.
	 */
	private Toast shownToast;

	private NetListener netListener = new NetListener() {

		@Override
		public void registrationSuccesful() {
			// Both registration outcomes close the screen; only the dialog is dismissed on
			// connectivity changes, so the user can retry.
			cancelProgressDialog();
			finish();
		}

		@Override
		public void registrationErrorOccured(String errMessage) {
			cancelProgressDialog();
			finish();
		}

		@Override
		public void connectivityStateChange(boolean isConnected) {
			cancelProgressDialog();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.licenceactivity);

		IMplusApp.getTransport().addNetListener(netListener);

		licenceCodeBox = (EditText) findViewById(R.id.licenceCodeBox);
		Button registerlicence_btn = (Button) findViewById(R.id.registerlicence_btn);
		Button download_lite_btn = (Button) findViewById(R.id.download_lite_btn);
		TextView errTextView = (TextView) findViewById(R.id.licence_errortext);
		// An "errMsg" extra is shown when present and non-empty; otherwise the error line is
		// hidden.
		if (getIntent().getExtras() != null) {
			String errMsg = getIntent().getExtras().getString("errMsg");
			if (errMsg != null && !errMsg.equals("")) {
				errTextView.setText(errMsg);
			} else {
				errTextView.setVisibility(View.GONE);
			}
		} else {
			errTextView.setVisibility(View.GONE);
		}

		registerlicence_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.logAction("use-licence", STATISTIC_SOURCE_ID);

				Logger.d("register licence_btn onClick()");

				String inputStr = licenceCodeBox.getText().toString();
				if (inputStr != null) {
					// Input is trimmed and lower-cased before checking, so uppercase letters pass:
					// " ABCD1234EFGH567 " becomes "abcd1234efgh567", 15 characters of a-z and 0-9,
					// and is accepted; 14 or 16 characters, or any other symbol, give the
					// incorrect-input toast.
					inputStr = inputStr.trim().toLowerCase();

					String patternStr = "[a-z0-9]+";

					Pattern pattern = Pattern.compile(patternStr);
					Matcher matcher = pattern.matcher(inputStr);
					final boolean matchFound = matcher.matches();

					if (inputStr.length() == 15 && matchFound) {

						// The key is written to settings before startGateSession is called.
						SettingsManager.setStringProperty("LICENCE_KEY", inputStr);
						IMplusApp.getTransport().startGateSession();

						// The dialog is created once; later clicks dismiss the one still showing
						// and show the same instance again.
						if (registerProgressDialog == null) {
							registerProgressDialog = new SafeProgressDialog(LicenceActivity.this);
							registerProgressDialog.setMessage(getString(R.string._registering));
							registerProgressDialog.show();
						} else {
							cancelProgressDialog();
							registerProgressDialog.show();
						}
					} else {
						// Empty input after trimming gets its own message, separate from the
						// wrong-format one.
						if (inputStr.length() == 0) {
							shownToast = Informer.showNormalToast(LicenceActivity.this, shownToast, getString(R.string._lic_cant_be_empty), 0, 0, 0, 0);
						} else {
							shownToast = Informer.showNormalToast(LicenceActivity.this, shownToast, getString(R.string._lic_incorrect_pls_check_input), 0, 0, 0,
									0);
						}
					}
				}

			}
		});

		download_lite_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.logAction("try-free", STATISTIC_SOURCE_ID);

				IMplusActivity.openURL("market://details?id=de.evrizo.impluslite", LicenceActivity.this);
				// The screen closes right after the store link is opened.
				LicenceActivity.this.finish();
			}
		});

	}

	private void cancelProgressDialog() {
		// Only a dialog that exists and is currently showing is cancelled, so listener callbacks
		// arriving before any click do nothing.
		if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
			UIUtils.safeDialogCancel(registerProgressDialog);
		}
	}

	/** Called on menu creation. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// add the appropriate buttons
		MenuItem mi = menu.add(0, CLOSE, 0, R.string.close);
		mi.setIcon(R.drawable.close_btn);

		return true;
	}

	/** Called when a menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean result = true;
		switch (mi.getItemId()) {
			case CLOSE:
				// exit app
				ExitApplicationProcessor.getInstance().exit("LicenceActivity->onKeyDown");
				finish();
				break;
			case android.R.id.home:
				// With no break, the home case finishes the screen and then falls into default, so
				// the superclass handler also runs and its result is returned.
				finish();
			default:
				result = super.onOptionsItemSelected(mi);
				break;
		}
		return result;
	}

	/** Called to restore state. */
	@Override
	public void onResume() {
		super.onResume();

		// load user input string
		String inputString = (String) SettingsManager.getStringProperty(LICENCE_FIELD_VALUE, null);
		// Null means no text was ever saved, and the field is left as it is.
		if (inputString != null) {
			licenceCodeBox.setText(inputString, TextView.BufferType.EDITABLE);
		}

		// set focus on the lic. code textbox
		if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
			licenceCodeBox.requestFocus();

			// show the soft keyboard
			InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is forced up together with focus, but only outside landscape
			// orientation.
			imeMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}
	}

	/** Called to save state. */
	@Override
	public void onPause() {
		super.onPause();

		// save user input field values
		String inputStr = licenceCodeBox.getText().toString();
		// The field is saved on every pause, valid or not, for onResume to restore.
		SettingsManager.setStringProperty(LICENCE_FIELD_VALUE, inputStr);

		// hide the input method manager
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(licenceCodeBox.getWindowToken(), 0);
	}

	/** Called on button clicks. */
	public void onClick(View v) {
		// Only the buy_online id is handled; every other view is ignored.
		switch (v.getId()) {
			case R.id.buy_online: {
				FlurryManager.logAction("buy-online", STATISTIC_SOURCE_ID);

				// open the buy-online page in the web
				Utils.openBuyOnlineURL(LicenceActivity.this);
			}
				break;

			default:
				break;
		}
	}

	/**
	 * returns Orientation as in the Configuration class
	 * 
	 * @return the current screen orientation
	 */
	private int getScreenOrientation() {
		// Orientation is read from the application's resources, not from this activity's.
		return IMplusApp.getInstance().getResources().getConfiguration().orientation;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Delegates unchanged; no key is handled here.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IMplusApp.getTransport().removeNetListener(netListener);
	}
}
