/*
 * Shows a debug settings screen. onCreate loads stored values from SettingsManager into spinners,
 * checkboxes and text fields, and wires buttons that act at once (dumping settings, clearing logs,
 * emailing logs, toggling the ads mode). Edited values are written back by saveSettings from
 * onPause, onSaveInstanceState and the Back key. The gate spinner shows or hides the custom-gate
 * fields through showFields. positionCustom records which gate entry is "Custom IP", so
 * saveSettings can overwrite that slot in URLProvider's gate table. If Back changes CONNECT_VIA, a
 * dialog appears, and cancelling it finishes the activity and exits the app.
 */
package de.evrizo.im.newvisual;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.net.Poster;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.CountryAdapter;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.LogCollector;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.apache.commons.lang.StringUtils;

public class DebugActivity extends IMplusActivity {
	private Spinner countries;
	
	private EditText appReviewCountryCode;
	
	private Spinner gates;
	
	private String[] choices;
	private Toast shownToast;
	private EditText customGateText;
	private EditText customGatePortText;
	private EditText customAvatarPortText;
	private TextView connectLabel;
	private TextView connectLabelPort;
	private TextView connectLabelAvatarPort;
	/**
	 * Stays -1 until the gate listener sees the "Custom IP" entry; showFields(true) is only called
	 * right after this is set, because saveSettings uses it as an index into the gate table.
	 */
	private int positionCustom = -1;

    private CheckBox showMessageIdCheckbox;

    private CheckBox secureCheckbox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);

		setTitle("Branch: " + IMplusApp.getBranchModif());
        setContentView(R.layout.debug_settings);
		
		connectLabel = (TextView)findViewById(R.id.connecttitle);
		connectLabelPort = (TextView)findViewById(R.id.connecttitleport);
		connectLabelAvatarPort = (TextView)findViewById(R.id.connecttitleavatarport);
		customGateText = (EditText)findViewById(R.id.connectcustomgateip);
		customGatePortText = (EditText)findViewById(R.id.connectcustomport);
		customAvatarPortText = (EditText)findViewById(R.id.connectcustomavatarport);
		
		gates = (Spinner) findViewById(R.id.servers);		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gates.setAdapter(adapter);
        
        choices = URLProvider.URL_CHOICE_LABELS;
        for (String item : choices) {
        	adapter.add(item);
        }
        // Restores the stored gate index (default 0). The listener below uses sslBox, which is
        // only assigned further down in onCreate, so no selection callback may run before that
        // assignment.
        gates.setSelection(SettingsManager.getIntProperty("CONNECT_VIA", 0));
        gates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.i("Select gate: " + choices[position]);
				// Index 0 forces SSL on and indices 1 to 3 force it off, both written to settings
				// at once; other indices keep the checkbox as it is. Example: picking index 2
				// unchecks sslBox and stores connectbyssl false.
				if (position == 0) {
					sslBox.setChecked(true);
					SettingsManager.setBooleanProperty("connectbyssl", true);
				}

				if(position == 1 || position == 2 || position == 3){
					sslBox.setChecked(false);
					SettingsManager.setBooleanProperty("connectbyssl", false);
				}
				// The custom entry is found by its label, not by a fixed index, so positionCustom
				// follows wherever "Custom IP" sits in URL_CHOICE_LABELS.
				if (StringUtils.equals("Custom IP", choices[position])) {
					positionCustom = position;
					showFields(true);
				} else {
					showFields(false);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

        countries = (Spinner) findViewById(R.id.countries);
        if (countries != null) {
            countries.setVisibility(View.VISIBLE);
            countries.setAdapter(new CountryAdapter(IMplusApp.getActiveActivity()));
            // The stored spinner position is restored here, and saveSettings writes it back
            // together with the matching ISO code.
            int currentCountryCodePos = SettingsManager.getIntProperty("CURRENT_COUNTRY_CODE_POS", 0);
            countries.setSelection(currentCountryCodePos);
        }

        TextView countriesLabel = (TextView) findViewById(R.id.countries_label);
        if (countriesLabel != null) {
            countriesLabel.setVisibility(View.VISIBLE);
        }

        appReviewCountryCode = (EditText) findViewById(R.id.appreview_country_code);
        if (appReviewCountryCode != null) {
            appReviewCountryCode.setVisibility(View.VISIBLE);
            appReviewCountryCode.setText(SettingsManager.getStringProperty("APPREVIEW_COUNTRY_CODE", ""));
        }

        TextView appReviewCountryLabel = (TextView) findViewById(R.id.appreview_country_code_label);
        if (appReviewCountryLabel != null) {
            appReviewCountryLabel.setVisibility(View.VISIBLE);
        }

        final Button emailLogsBtn = (Button) findViewById(R.id.debug_email_logs_btn);
        emailLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are printed to the log before emailing, so the sent logs contain the
                // current settings.
                SettingsManager.printAllSettingsToLog();
                FeedbackUtility.emailDebugLogsToSupport(DebugActivity.this);
            }
        });
		
		enableFlurry = (Spinner)findViewById(R.id.flurrychoise);		
		ArrayAdapter<String> flurryadapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        flurryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        enableFlurry.setAdapter(flurryadapter);        
        for (String item : flurrychoices) {
        	flurryadapter.add(item);
        }
        // The spinner index is also the index into flurrychoices; the default 2 selects "Determine
        // by Gate".
        enableFlurry.setSelection(SettingsManager.getIntProperty("clientStatsKey", 2));
		
		sslBox= (CheckBox)findViewById(R.id.sslbox);
		sslBox.setChecked(SettingsManager.connectWithSSL());

        showMessageIdCheckbox = (CheckBox) findViewById(R.id.show_message_id);
        showMessageIdCheckbox.setChecked(SettingsManager.getBooleanProperty("show_message_id"));
		
		Button printAllSetingToLog = (Button)findViewById(R.id.printSettingsToLog);
		printAllSetingToLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsManager.printAllSettingsToLog();
				// Each toast call passes in the previously shown toast and keeps the returned one
				// in shownToast.
				shownToast = Informer.showNormalToast(
				         DebugActivity.this, shownToast,
				         "All Settings are printed to log",
				          Toast.LENGTH_SHORT,
				          Gravity.NO_GRAVITY,
				          0,
				          0
				         );
			}
		});
		
		Button clearLogButton = (Button)findViewById(R.id.clearLog);
		clearLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogCollector.removeAllLogs();
			}
		});
		
		Button saveChats = (Button)findViewById(R.id.saveChatsList);
		saveChats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogManager.saveDialogsToLog();
			}
		});
		
		Button clearBillingButton = (Button)findViewById(R.id.clearbilling);
		// The billing title and button are hidden, so clearBillingButton gets no listener.
		findViewById(R.id.billingtitle).setVisibility(View.GONE);
        clearBillingButton.setVisibility(View.GONE);
		
		final Button enableAdsButton = (Button) findViewById(R.id.enableads);
        updateAdsModeButton(enableAdsButton);
		enableAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                SettingsManager.changeAdsMode();
                // The relabel is posted to the button, so it runs on the UI thread after this
                // handler returns and reads the mode that changeAdsMode has set.
                enableAdsButton.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdsModeButton(enableAdsButton);
                    }
                });
			}
		});

        Button videoAdsButton = (Button) findViewById(R.id.videoads);
        videoAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.setLongProperty("ads-on-time-after-video-ad", 0);
            }
        });

        // The verbose-debug block may be absent from the layout, so both it and its checkbox are
        // null-checked; saveSettings repeats the same lookup.
        LinearLayout enableVDebug = (LinearLayout) findViewById(R.id.verbose_debug_title_id);
        if (enableVDebug != null) {
            enableVDebug.setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) enableVDebug.findViewById(R.id.verbose_debug_id);
            if (checkBox != null) {
                checkBox.setChecked(SettingsManager.getBooleanProperty("is_enable_verbose_debug"));
            }
        }

        secureCheckbox = (CheckBox) findViewById(R.id.securescreenbox);
        // Reads a static flag on IMplusApp, not a stored setting; saveSettings assigns it back
        // directly.
        secureCheckbox.setChecked(IMplusApp.isScreenSecured);
	}

    private void updateAdsModeButton(Button enableAdsButton) {
        // The label names the mode a tap switches to: when ads are forced it reads "Normal mode".
        String text = SettingsManager.isAdsForced() ? "Normal mode" : "Force Ads";
        enableAdsButton.setText(text);
    }

    private CheckBox sslBox;
	private Spinner enableFlurry;
	/**
	 * The order matters because the selected index is what gets stored as clientStatsKey.
	 */
	private final static String[] flurrychoices = {"Enable", "Disable", "Determine by Gate"};
	
	/**
	 * Toggles all six custom-gate views together. When they are shown, it fills them from the
	 * stored custom gate values.
	 */
	protected void showFields(boolean isView) {
		setVisibilityToField(connectLabel, isView);
		setVisibilityToField(customGateText, isView);
		setVisibilityToField(connectLabelPort, isView);
		setVisibilityToField(customGatePortText, isView);
		setVisibilityToField(connectLabelAvatarPort, isView);
		setVisibilityToField(customAvatarPortText, isView);
		if(isView)
		{
			customGateText.setText(SettingsManager.getStringProperty("customgateurl", ""));
			int port = SettingsManager.getIntProperty("customgateport", 0);
			// A stored port of 0 is treated as unset, so the port field keeps its current text.
			if (port != 0) {
				customGatePortText.setText(String.valueOf(port));
			}
			customAvatarPortText.setText(SettingsManager.getStringProperty("customavatarport", ""));
		}
		
		// Setting of gate URL (for debug)
		int connect_via = SettingsManager.getIntProperty("CONNECT_VIA", 0);
		// Reads the stored CONNECT_VIA, not the spinner, so the label reflects the gate saved
		// last. Example: with index 0 still stored, picking another gate keeps the address hidden
		// until saveSettings runs.
		if (connect_via != 0) {
			((TextView) findViewById(R.id.gate_address)).setText("Using Gate: " + URLProvider.getConnectUrl());
			findViewById(R.id.gate_address).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.gate_address).setVisibility(View.GONE);
		}
	}
	
	private void setVisibilityToField(View view, boolean isView) {
		view.setVisibility(isView ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveSettings();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The gate index is captured before saving, so a change can be detected once
			// saveSettings has stored the spinner position.
			int wasBeforeSavingSettings = SettingsManager.getIntProperty("CONNECT_VIA", 0);
			// On a failed save, super.onKeyDown is skipped, so the default Back handling does not
			// run and the user can correct the fields.
			if(!saveSettings())
				return false;
			// Only a changed gate shows the dialog. Cancelling it finishes this activity and then
			// exits the whole app through ExitApplicationProcessor.
			if (wasBeforeSavingSettings != SettingsManager.getIntProperty("CONNECT_VIA", 0)) {
				new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Exit")
				.setMessage("Press back key to restart IM+")
				.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) {
								DebugActivity.this.finish();
								ExitApplicationProcessor.getInstance().exit("DebugActivity->onKeyDown");
							}
						}).show();			
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false and shows the hostname toast either when the custom host is empty or when any
	 * exception is thrown. The custom gate is handled first, so an empty host returns before any
	 * other setting is written.
	 */
	private boolean saveSettings()
	{
		try
		{
			// isShown is true only while the label and all its ancestors are visible, so the
			// custom fields are read only when "Custom IP" was selected.
			if(connectLabel.isShown())			{
				String url = customGateText.getText().toString().trim();
				String port = customGatePortText.getText().toString().trim();
				String avatarport = customAvatarPortText.getText().toString().trim();
				if(StringUtils.isEmpty(url))
				{
					shownToast = Informer.showNormalToast(
					         DebugActivity.this, shownToast,
					         getString(R.string._check_is_hostname_valid),
					          Toast.LENGTH_SHORT,
					          Gravity.NO_GRAVITY,
					          0,
					          0
					         );
					return false;
				}
				// Replaces the gate table entry at positionCustom with the typed host paired with
				// the test gate suffix.
				URLProvider.getGateURLS()[positionCustom] = new String[] {url, URLProvider.getTestGateSuffix()};
				SettingsManager.setStringProperty("customgateurl", url);				
				// An empty port falls back to Poster.getGateConnectPort(); "8080" is stored as
				// 8080. Non-numeric text throws inside parseInt and ends in the catch, after the
				// URL has already been stored.
				SettingsManager.setIntProperty("customgateport", (!StringUtils.isEmpty(port))?Integer.parseInt(port):Poster.getGateConnectPort()); 
				if(StringUtils.isEmpty(avatarport))
					avatarport = AvatarManager.getAvatarConnectPort();
				SettingsManager.setStringProperty("customavatarport", avatarport);
			}

			// sendModeOpts is only called while a transport is connected.
			if(IMplusApp.getTransport().hasConnectedTransports()){
				IMplusApp.getTransport().sendModeOpts(true);
			}

			SettingsManager.setIntProperty("CONNECT_VIA", gates.getSelectedItemPosition());
			// Clears the last connected gate (empty host, port 0) so the next connection does not
			// reuse it.
			SettingsManager.setLastGateConnected("", 0);
			SettingsManager.setIntProperty("clientStatsKey", enableFlurry.getSelectedItemPosition());
			SettingsManager.setBooleanProperty("connectbyssl", sslBox.isChecked());
			// Runs after clientStatsKey is stored, so isClientStatsEnabled sees the newly chosen
			// option.
			FlurryManager.initFlurry(SettingsManager.isClientStatsEnabled());				
			final int selectedPosition = countries.getSelectedItemPosition();
            // An empty ISO code is stored as "auto"; a null item leaves both country settings
            // unchanged.
            final CountryDescriptor countryDescriptor = (CountryDescriptor) countries.getAdapter().getItem(selectedPosition);
            if (countryDescriptor != null) {
                String isoCode = countryDescriptor.getISOCountryCode();
                if (StringUtils.isEmpty(isoCode)) {
                    SettingsManager.setStringProperty("SELECTED_COUNTRY", "auto");
                } else {
                    SettingsManager.setStringProperty("SELECTED_COUNTRY", isoCode);
                }
                SettingsManager.setIntProperty("CURRENT_COUNTRY_CODE_POS", selectedPosition);
            }

            // The review country code is only saved while its field is visible, because the field
            // is optional in the layout.
            if (appReviewCountryCode.isShown()) {
                SettingsManager.setStringProperty("APPREVIEW_COUNTRY_CODE",
                        appReviewCountryCode.getText().toString());
            }

            SettingsManager.setBooleanProperty("show_message_id", showMessageIdCheckbox.isChecked());

            IMplusApp.isScreenSecured = secureCheckbox.isChecked();

            LinearLayout enableVDebug = (LinearLayout) findViewById(R.id.verbose_debug_title_id);
            if (enableVDebug != null) {
                enableVDebug.setVisibility(View.VISIBLE);
                CheckBox checkBox = (CheckBox) enableVDebug.findViewById(R.id.verbose_debug_id);
                if (checkBox != null) {
                    // Updates both the stored setting and the live Logger, so the change takes
                    // effect at once.
                    SettingsManager.setEnableVerboseLog(checkBox.isChecked());
                    Logger.enableLog(checkBox.isChecked());
                }
            }

		}catch (Exception e) {
			shownToast = Informer.showNormalToast(
			         DebugActivity.this, shownToast,
			         getString(R.string._check_is_hostname_valid),
			          Toast.LENGTH_SHORT,
			          Gravity.NO_GRAVITY,
			          0,
			          0
			         );
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The result is ignored here, so a failed save only shows the toast.
		saveSettings();
	}

}
