/*
 * Lets the user set a master password, an optional hint and how often the password is asked for
 * again. The button first checks the password against
 * MasterPasswordPreferenceDialog.MIN_PASS_LENGTH, then checks that the confirmation matches. A
 * toast at the top of the screen reports either failure. Settings are written and the wizard moves
 * to key creation only when MasterPasswordManager reports the change succeeded. The interval
 * spinner shows labels from one string array and maps the chosen position to a value in a second,
 * parallel array.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeSpinner;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.Arrays;

public class WizardStep5PasscodeFragment extends WizardBaseFragment {
	/**
	 * Result of the last changeMasterPassword call.
	 */
	private boolean isPasswordChanged;
	private String[] stdPassCheckTimes;
	private String[] stdPassCheckTimesValues;
	SafeSpinner passCheckTimes;
	ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.beep_ver1_beep_wizard_password,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final EditText passwordEditText = (EditText) getView().findViewById(
				R.id.new_passcode);
		final EditText confirmEditText = (EditText) getView().findViewById(
				R.id.confirm_passcode);
		final EditText hintEditText = (EditText) getView().findViewById(
				R.id.set_passcode);
		final Button enterButton = (Button) getView().findViewById(
				R.id.set_passcode_button);

		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast toast = null;
				// Passwords shorter than MIN_PASS_LENGTH characters are rejected, and the error text
				// names the same 6.
				if (passwordEditText.getText().toString().length() < MasterPasswordPreferenceDialog.MIN_PASS_LENGTH) {
					toast = Toast
							.makeText(
									getActivity(),
									getString(
											R.string.sicher_mp_pref_dialog_password_length_error,
											MasterPasswordPreferenceDialog.MIN_PASS_LENGTH),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
							0);
					toast.show();
				} else {
					String password = passwordEditText.getText().toString();
					if (!confirmEditText.getText().toString().equals(password)) {

						// With an empty confirmation field, the user is only sent there. With a
						// wrong confirmation, both fields are cleared and the password must be
						// typed again.
						if (confirmEditText.getText().toString().length() == 0) {
							confirmEditText.requestFocus();
						} else {
							confirmEditText.setText("");
							passwordEditText.setText("");
							passwordEditText.requestFocus();
						}

						toast = Toast
								.makeText(
										getActivity(),
										R.string.sicher_mp_pref_dialog_passwords_do_not_match,
										Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
								0);
						toast.show();
					} else {
						// If this returns false, nothing is saved and the screen stays as it is.
						isPasswordChanged = MasterPasswordManager.getInstance()
								.changeMasterPassword(password);

						if (isPasswordChanged) {
							hideKeyboard(hintEditText);
							SettingsManager.setBooleanProperty(
									"use_master_password", true);
							SettingsManager.setStringProperty(
									"master_password_hint", hintEditText
											.getText().toString());
							// The spinner position indexes the values array. This relies on the
							// labels and values arrays having the same order and length.
							String selected = stdPassCheckTimesValues[passCheckTimes
									.getSelectedItemPosition()];
							long passCheckTime = Long.parseLong(selected);
							SettingsManager.setPasswordCheckTime(passCheckTime);
							// Stores the current wall-clock time as the last check, so the chosen
							// interval counts from setup.
							SettingsManager.setLongProperty(
									"pass_check_last_time",
									System.currentTimeMillis());
							callback.goToKeyCreationScreen();
						}
					}
				}

			}
		});

		passCheckTimes = (SafeSpinner) view
				.findViewById(R.id.pass_check_interval_list);
		stdPassCheckTimes = getResources().getStringArray(
				R.array.pass_ask_timer_strings);
		stdPassCheckTimesValues = getResources().getStringArray(
				R.array.pass_ask_timer_values);
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, stdPassCheckTimes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		passCheckTimes.setAdapter(adapter);
		// The entry is looked up by its value string. The resulting position also selects the
		// matching label, because the two arrays are parallel.
		passCheckTimes.setSelection(Arrays.asList(stdPassCheckTimesValues)
				.indexOf("900000"));

	}

	@Override
	public void onPause() {
		super.onPause();
		passCheckTimes.onDetachedFromWindow();
	}
}
