/*
 * Collects a new master password twice, plus an optional hint, in an alert dialog. A password that
 * matches its confirmation and has at least six characters goes to MasterPasswordManager. The
 * constructor inflates the layout and registers placeholder buttons. show() then attaches the real
 * handlers, which check the input and keep the dialog open on errors. getPasswordChanged() reports
 * whether the last OK press changed the password. Field text is copied into instance fields on
 * state save and written back on restore, and every dismiss wipes all three fields.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

public class MasterPasswordPreferenceDialog extends SafeAlertDialog {

	/**
	 * Minimum length checked on OK: a 5-character password is rejected with a toast, while a
	 * 6-character one goes on to the match check.
	 */
	public static final int MIN_PASS_LENGTH = 6;
	/**
	 * Reset to false on every show() and on Cancel, and set to true only when
	 * MasterPasswordManager accepts the new password.
	 */
	private boolean isPasswordChanged;
	/**
	 * Field texts captured by onSaveInstanceState and written back by onRestoreInstanceState; they
	 * are kept in this object, not in the returned Bundle.
	 */
	private String passwordText;
	private String confirmPasswordText;
	private String hintText;

	public MasterPasswordPreferenceDialog(Context context) {
		super(context);
		View alertView = ThemeUtils.getInflater(context).inflate(R.layout.beep_ver1_passcode_preference_alert, null);
		setView(alertView);
		setTitle(R.string.master_passcode);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The empty DialogInterface listeners make AlertDialog create the OK and Cancel buttons.
		// Their real behaviour is attached in show(), because getButton() only returns the buttons
		// once the dialog has been shown.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	public void show() {
		// super.show() must run first, since the buttons and inflated fields are only reachable
		// through getButton() and findViewById() after the dialog is shown.
		super.show();
		isPasswordChanged = false;
		final EditText passwordEditText = (EditText)findViewById(R.id.mpwd_pref_master_password_edittext);
		final EditText confirmEditText = (EditText)findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
		final EditText hintEditText = (EditText)findViewById(R.id.mpwd_pref_hint_edittext);
		
		final Button enterButton = getButton(DialogInterface.BUTTON_POSITIVE);
		// Replacing the button's View listener bypasses AlertDialog's automatic dismiss, so the
		// dialog stays open after a failed check and closes only through the explicit dismiss()
		// calls.
		enterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (passwordEditText.getText().toString().length() < MIN_PASS_LENGTH) {
					Toast toast = Toast.makeText(getContext(), R.string.sicher_mp_pref_dialog_password_length_error,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				} else {
					String password = passwordEditText.getText().toString();
					// On a mismatch with an empty confirmation, only the focus moves there. With a
					// non-empty wrong confirmation, both fields are cleared and the user starts
					// again from the password field.
					if (!confirmEditText.getText().toString().equals(password)) {
						if (confirmEditText.getText().toString().length() == 0) {
							confirmEditText.requestFocus();
						} else {
							confirmEditText.setText("");
							passwordEditText.setText("");
							passwordEditText.requestFocus();
						}
						Toast toast = Toast.makeText(getContext(), R.string.sicher_mp_pref_dialog_passwords_do_not_match,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					} else {
						// The hint is stored only when the manager reports success. The fields are
						// cleared and the dialog closed either way, so a failed change still
						// closes the dialog with getPasswordChanged() false.
						isPasswordChanged = MasterPasswordManager.getInstance().changeMasterPassword(password);
						if (isPasswordChanged) {
							SettingsManager.setStringProperty("master_password_hint", hintEditText.getText()
									.toString());
						}
						passwordEditText.setText("");
						confirmEditText.setText("");
						hintEditText.setText("");
						dismiss();
					}
				}
			}
		});

		Button cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				isPasswordChanged = false;
				dismiss();
			}
		});
		
		// On key down, Enter or D-pad center in the hint field acts as a tap on OK and consumes
		// the event; every other key returns false so normal typing continues.
		hintEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							enterButton.performClick();
							return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public Bundle onSaveInstanceState() {
		// Reads the three fields just before the base class saves its own state.
		passwordText = ((EditText)findViewById(R.id.mpwd_pref_master_password_edittext)).getText().toString();
		confirmPasswordText = ((EditText)findViewById(R.id.mpwd_pref_confirm_master_password_edittext)).getText().toString();
		hintText = ((EditText)findViewById(R.id.mpwd_pref_hint_edittext)).getText().toString();
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		EditText passwordEditText = (EditText)findViewById(R.id.mpwd_pref_master_password_edittext);
		passwordEditText.setText(passwordText);

		EditText confirmEditText = (EditText)findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
		confirmEditText.setText(confirmPasswordText);
		
		EditText hintEditText = (EditText)findViewById(R.id.mpwd_pref_hint_edittext);
		hintEditText.setText(hintText);
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void dismiss() {
		// Clearing all three fields here means a dialog shown again starts empty, whichever path
		// closed it.
		EditText passwordEditText = (EditText)findViewById(R.id.mpwd_pref_master_password_edittext);
		EditText confirmEditText = (EditText)findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
		EditText hintEditText = (EditText)findViewById(R.id.mpwd_pref_hint_edittext);
		
		passwordEditText.setText("");
		confirmEditText.setText("");
		hintEditText.setText("");
		
		super.dismiss();
	}

	public boolean getPasswordChanged() {
		return isPasswordChanged;
	}
}
