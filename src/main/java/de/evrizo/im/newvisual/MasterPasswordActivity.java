/*
 * Screen that asks for the master password and closes once MasterPasswordManager accepts it. A
 * valid entry stores the current time under pass_check_last_time, and isNeeded later compares that
 * time against the check interval. A static flag set in onResume and cleared in onPause stops
 * show() from starting a second copy while one is visible. The support line turns a '#'-marked
 * part of its string into a link that opens feedback, and Back hands the app to the background
 * instead of closing the screen.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

public class MasterPasswordActivity extends BaseFragmentActivity {

	public static final int MASTER_PASSWORD_DELAY = 0;

	/**
	 * Shared across instances and read by show(). It is true only between onResume and onPause.
	 */
	private static boolean isMasterPasswordDialogShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);
		if(IMplusApp.isTabletUI()) {
			setContentView(R.layout.beep_ver1_passcode_activity_tablet);
		} else {
			setContentView(R.layout.beep_ver1_passcode_activity_phone);
		}

		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		final EditText fPasswordEditText = (EditText) findViewById(R.id.mpwd_edittext);
		final Button enterButton = (Button) findViewById(R.id.mpwd_enter_button);
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On success, the stored check time is reset to now, so isNeeded returns false
				// until the interval passes again. On failure, the error label appears and the
				// field is emptied for another try.
				if (MasterPasswordManager.getInstance().setMasterPasswordIfValid(fPasswordEditText.getText().toString())) {
					SettingsManager.masterPasswordBackgroundTimestamp = null;
					SettingsManager.setLongProperty("pass_check_last_time", System.currentTimeMillis());
					imm.hideSoftInputFromWindow(fPasswordEditText.getWindowToken(), 0);
					finish();
				} else {
					findViewById(R.id.mpwd_wrong_password_title).setVisibility(View.VISIBLE);
					fPasswordEditText.setText("");
				}
			}
		});

		fPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action submits through the same click handler as the button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					enterButton.performClick();
					return true;
				}
				return false;
			}
		});

		String hintTitle = SettingsManager.getStringProperty("master_password_hint", null);
		// The hint block stays hidden when the hint is null or empty. Otherwise the prefix label
		// gets a trailing ':' and the stored hint is shown after it.
		if (hintTitle != null && hintTitle.length() > 0) {
			final LinearLayout hintLayout = (LinearLayout) findViewById(R.id.mpwd_hint_layout);
			hintLayout.setVisibility(View.VISIBLE);
			final TextView hintPrefixEditText = (TextView) hintLayout.findViewById(R.id.mpwd_hint_prefix);
			hintPrefixEditText.setText(hintPrefixEditText.getText().toString() + ":");
			final TextView hintTitleEditText = (TextView) hintLayout.findViewById(R.id.mpwd_hint_title);
			hintTitleEditText.setText(hintTitle);
		}

		android.text.style.ClickableSpan clickableSpan = new android.text.style.ClickableSpan() {
			@Override
			public void onClick(View widget) {
				FeedbackUtility.supportFeedback(MasterPasswordActivity.this);

			}
		};

		TextView supportHintTextView = (TextView) findViewById(R.id.mpwd_support_hint_title);
		String text = getResources().getString(R.string.mp_dialog_forgot_password_title, IMplusApp.APP_NAME);
		// Both '#' markers are needed. With only one, or none, the text is shown as is, with no
		// link.
		int start = text.indexOf('#', 0);
		int end = -1;
		if (start != -1) {
			end = text.indexOf('#', start + 1);
		}

		if (end != -1) {
			// remove the '#' markers and make the enclosed text a link
			String beforeLink = text.substring(0, start);
			String linkText = text.substring(start + 1, end);
			String afterLink = text.substring(end + 1, text.length());

			text = beforeLink + linkText + afterLink;
			// Dropping the first '#' shifts the link one place left. Example: in "Contact
			// #support# now", start=8 and end=16; after removal "support" covers 8 to 15
			// exclusive, so end becomes 15.
			end = end - 1;

			SpannableString ss = new SpannableString(text);
			ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			supportHintTextView.setMovementMethod(LinkMovementMethod.getInstance());
			supportHintTextView.setText(ss);
		} else {
			supportHintTextView.setText(text);
		}

		TextView header = (TextView) findViewById(R.id.mpwd_header_title);

		header.setText(getString(R.string.mp_dialog_header_title, IMplusApp.APP_NAME));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.master_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSupport:
				findViewById(R.id.mpwd_support_hint_title).setVisibility(View.VISIBLE);
				return true;
			default:
				// Items other than Support are left for other handlers by returning false.
				return false;
		}
	}

	public static void show(Context context) {

		// No activity is started while the screen is already resumed, or when the caller is this
		// screen. CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task instead of
		// stacking a new one.
		if (!isMasterPasswordDialogShown && !(context instanceof MasterPasswordActivity)) {

			Intent intent = new Intent(context, MasterPasswordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isMasterPasswordDialogShown = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isMasterPasswordDialogShown = true;
	}

	/**
	 * Verification of time period, that master password dialog hasn't been shown up yet.
	 * @return true if time is expired and master password needs to be displayed, otherwise false
	 */
	public static boolean isNeeded() {

		boolean result = false;
		// When the master password is disabled, the result is always false. A check time of -1
		// also disables it.
		if (SettingsManager.getBooleanProperty("use_master_password", false)) {

			long curTime = System.currentTimeMillis();
			long lastPassCheckTime = SettingsManager.getLongProperty("pass_check_last_time", 0);

			if (SettingsManager.getPasswordCheckTime() != -1) {

				// The stored time plus the check time is compared with now. Example: last check
				// 1000, check time 60000, now 62000 gives 61000 < 62000, so true. If no check was
				// ever stored, the default of 0 makes any check time below the current time return
				// true.
				if (SettingsManager.getPasswordCheckTime() + lastPassCheckTime < curTime) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back does not finish this screen and uncover what lies beneath
		// it.
		ExitApplicationProcessor.getInstance().processGoToBackground(this, "master_password");
	}

	public static void resetTimer() {
		// Clears the same background timestamp that a successful password entry clears.
		SettingsManager.masterPasswordBackgroundTimestamp = null;
	}

}
