/*
 * Implements the first wizard step, where the user picks a country and enters a phone number. The
 * initial country comes from the saved "usercountry" setting, the SIM country or the device
 * locale, and the dialing code and SIM number are filled in from it. The done button checks
 * connectivity and asks for confirmation. sendRegistrationRequest then records the new account
 * with the creator, sends the register request and shows a progress dialog. The stop and continue
 * callbacks close that dialog and either show an error or move to the confirmation or passcode
 * step. A gate spinner for choosing the server stays hidden while isDebug is false.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.SafeSpinner;
import de.evrizo.im.newvisual.model.CountryAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * First fragment on the wizard: edit phone number and country
 */
public class WizardStep1SetPhoneFragment extends WizardBaseFragment {

	private static final String BEEP_PRIVACY_LINK = "http://www.vendor.example/en/privacy/";

	/** The current transport id */
	protected char tr = 'S';
	/** The country code */
	private EditText countryCode;
	/** The phone number */
	private EditText phoneNumber;
	/** The adapter */
	private CountryAdapter adapter;
	/** The spinner for country select */
	private SafeSpinner countrys, gates;
	/** The label for registration error messages */
	private TextView errorFieldRegistration;

	// --------------------------------------
	// DEBUGGING PART
	// --------------------------------------
	/** Select gates */
	private String[] choices;
	/** If condition for debugging code */
	private boolean isDebug = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.beep_ver1_beep_wizard_set_phone, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView textView = (TextView) getView().findViewById(R.id.privacy);
		final SpannableString content = new SpannableString(getString(R.string.beep_privacy_policy));
		// The underline spans the whole privacy text; tapping it opens the privacy page through
		// the activity helper.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textView.setText(content);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IMplusActivity.openURL(BEEP_PRIVACY_LINK, getActivity());
			}
		});

		phoneNumber = (EditText) getView().findViewById(R.id.phonenumber);
		countryCode = (EditText) getView().findViewById(R.id.countrycode);
		countrys = (SafeSpinner) getView().findViewById(R.id.countryslist);
		errorFieldRegistration = (TextView) getView().findViewById(R.id.errorregister);

		// Get last saved iso codes
		String iso = "";
		// When the assistant is null, iso stays empty and the locale country below is used.
		final TelephonyManagerAssistant telephonyManagerAssistant = IMplusApp.getTelephonyManagerAssistant();
		if (telephonyManagerAssistant != null) {
			// Read last user country key
			iso = SettingsManager.getStringProperty("usercountry", telephonyManagerAssistant.getDeviceSimCountryIso());
		}
		Logger.d("Iso country code from SIM card " + iso);

		// Empty iso code was returned, get locale code
		if (StringUtils.isEmpty(iso)) {
			iso = getResources().getConfiguration().locale.getCountry();
		}
		// Upper-casing with Locale.US keeps the ISO code independent of the device language's case
		// rules.
		adapter = new CountryAdapter(iso.toUpperCase(Locale.US), getActivity());
		countrys.setAdapter(adapter);
		countrys.setSelection(adapter.getPosition());
		countrys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// False only for the first callback, which comes from the programmatic setSelection
			// above, so only later selections are logged as manual.
			boolean manualUpdate = false;

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (manualUpdate) {
					FlurryManager.logAction("beep-country-manual-choosed", "BeepConfActivity");
				}
				// Positions the adapter marks as not selectable leave the code and number fields
				// unchanged.
				if (adapter.isPositionSelectable(position)) {
					adapter.setSelected(position);
					fillCodeField();
					// The current number text is run through fillPhoneNumber again so a leading
					// copy of the new dialing code is stripped from it.
					fillPhoneNumber(phoneNumber.getText().toString());
				}
				manualUpdate = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//  Do nothing
			}
		});
		fillCodeField();
		fillPhoneNumber(getSimPhoneNumber(telephonyManagerAssistant));

		getView().findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!IMplusApp.getTransport().isConnectivityAvailable()) {
					errorFieldRegistration.setText(getString(R.string.connection_lost_message, IMplusApp.APP_NAME));
					errorFieldRegistration.setVisibility(View.VISIBLE);
				} else {
					hideKeyboard(phoneNumber);
					showDialog(CONFIRM_PHONE_NUMBER);
				}
			}
		});

		// --------------------------------------
		// DEBUGGING PART
		// --------------------------------------
		gates = (SafeSpinner) getView().findViewById(R.id.servers);
		gates.setVisibility(isDebug ? View.VISIBLE : View.GONE);
		if (isDebug) {
			ArrayAdapter<String> gatesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
			gatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			gates.setAdapter(gatesAdapter);
			choices = URLProvider.URL_CHOICE_LABELS;
			// The last label in URL_CHOICE_LABELS is never offered.
			for (int i = 0; i < choices.length - 1; i++) {
				gatesAdapter.add(choices[i]);
			}
			gates.setSelection(SettingsManager.getIntProperty("CONNECT_VIA", 0));
			gates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					Logger.i("Select gate: " + choices[position]);
					// Position 0 turns SSL on and positions 1 to 3 turn it off; any other position
					// leaves the setting as it was.
					if (position == 0) {
						SettingsManager.setBooleanProperty("connectbyssl", true);
					}
					if (position == 1 || position == 2 || position == 3) {
						SettingsManager.setBooleanProperty("connectbyssl", false);
					}
					SettingsManager.setIntProperty("CONNECT_VIA", gates.getSelectedItemPosition());
					// The stored last gate is reset so the next connection uses the new choice.
					SettingsManager.setLastGateConnected("", 0);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					//  Do nothing
				}
			});
		}
		// --------------------------------------
	}

	private String getSimPhoneNumber(TelephonyManagerAssistant telephonyManagerAssistant) {
		String phone = "";
		if (telephonyManagerAssistant != null) {
			phone = telephonyManagerAssistant.getPhoneLine1Number();
		}
		Logger.d("Number from sim card " + phone);

		// Add prefix to phone number
		if (phone == null) {
			phone = "";
		} else if (phone.length() > 0 && phone.charAt(0) != '+') {
			phone = "+" + phone;
		}
		return phone;
	}

	private void fillPhoneNumber(final String phone) {
		// The plus sign is escaped because the code is used as a regex. Example: code "+49" and
		// phone "+491701234" leave "1701234". An empty phone leaves the field untouched.
		final String codeExpr = countryCode.getText().toString().replaceAll("\\+", "\\\\+");
		Logger.d("Set phone number " + phone);
		if (StringUtils.isNotEmpty(phone)) {
			phoneNumber.setText(phone.replaceFirst(codeExpr, ""));
			phoneNumber.setSelection(phoneNumber.length());
		}
	}

	/**
	 * Fill field by code
	 */
	private void fillCodeField() {
		// Reading the selected country also saves its ISO code as "usercountry", so the choice is
		// restored the next time the step is opened.
		countryCode.setText(getSelectedCountry());
	}

	/**
	 * Get the last selected country
	 * @return the country dialing code or empty string
	 */
	private String getSelectedCountry() {
		String countryCode;
		final Object trObj = countrys.getSelectedItem();
		if (trObj != null) {
			SettingsManager.setStringProperty("usercountry", ((CountryDescriptor) trObj).getISOCountryCode());
			countryCode = ((CountryDescriptor) trObj).getCountryCode();
		} else {
			countryCode = "";
		}
		return countryCode;
	}

	/**
	 * Get the selected country code.
	 *
	 * @return the iso country code or empty string.
	 */
	private String getSelectedCountryCode() {
		String isoCountryCode;
		final Object trObj = countrys.getSelectedItem();
		if (trObj != null) {
			isoCountryCode = ((CountryDescriptor) trObj).getISOCountryCode();
			if (StringUtils.isEmpty(isoCountryCode)) {
				isoCountryCode = "";
			}
		} else {
			isoCountryCode = "";
		}

		return isoCountryCode;
	}

	@Override
	protected String getPhoneNumber() {
		// Example: code "+49" and number "1701234" give "+491701234", the value sent for
		// registration.
		return countryCode.getText().toString() + phoneNumber.getText().toString();
	}

	@Override
	protected void sendRegistrationRequest(boolean reasign) {
		// The creator records the new account before the request is sent. Progress dialog
		// REGISTERING_PHONE_NUMBER stays until a stop or continue callback dismisses it.
		creator.createNewBeepAccount(tr, getPhoneNumber(), getSelectedCountryCode(), false);
		IMplusApp.getTransport().sendBeepRegisterRequest(tr, getPhoneNumber(), getSelectedCountryCode(), reasign);
		creator.setState(TransportDescriptor.STATE_PHONESENDED);
		showDialog(REGISTERING_PHONE_NUMBER);
	}

	@Override
	protected void stopRegistrationProcess(final int code, final String reason) {
		// Posted to the view so the dialog and label change run on the UI thread. Code 43 shows
		// dialog REASIGNTO_PHONE_NUMBER instead of the inline message.
		errorFieldRegistration.post(new Runnable() {
			@Override
			public void run() {
				dismissDialog(REGISTERING_PHONE_NUMBER);
				if (code == 43) {
					showDialog(REASIGNTO_PHONE_NUMBER);
				} else {
					errorFieldRegistration.setText(reason);
					errorFieldRegistration.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void continueRegistrationProcess() {
		// Only the dialog dismissal is posted to the view's queue; the step change is requested at
		// once.
		errorFieldRegistration.post(new Runnable() {
			@Override
			public void run() {
				dismissDialog(REGISTERING_PHONE_NUMBER);
			}
		});
		callback.goToConfirmationScreen();
	}

	@Override
	protected void continueRegistrationProcessWithJump() {
		errorFieldRegistration.post(new Runnable() {
			@Override
			public void run() {
				dismissDialog(REGISTERING_PHONE_NUMBER);
			}
		});
		// Skips the confirmation step and goes straight to the passcode step.
		callback.goToPassCodeScreen();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both spinners are assigned in onViewCreated, even the hidden gate spinner, so this
		// assumes the view was created.
		countrys.onDetachedFromWindow();
		gates.onDetachedFromWindow();
	}
}
