/*
 * Edits the proxy host and port in an alert dialog, prefilled from SettingsManager each time it is
 * shown. OK stores both values as strings under 'proxy_url' and 'proxy_port' only when both fields
 * are non-empty; otherwise it shows a toast and stays open. isHasChanges() reports whether the
 * last showing ended with such a save. Field text is carried across state save and restore in
 * instance fields.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.apache.commons.lang.StringUtils;

public class ProxyPreferenceDialog extends SafeAlertDialog {

	/**
	 * Reset on each show() and on Cancel, and true only after OK has saved both values.
	 */
	private boolean hasChanges = false;
	/**
	 * The local EditText named portText in show() hides this field there, so show() never writes
	 * it; only save and restore use it.
	 */
	private String portText;
	private String urlText;

	public ProxyPreferenceDialog(Context context) {
		super(context);
		View alertView = ThemeUtils.getInflater(context).inflate(R.layout.proxy_preference_alert, null);
		setView(alertView);
		setTitle(R.string.preferences_proxy_section_title);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Placeholder listeners let AlertDialog create both buttons. show() replaces their View
		// listeners, so a failed check keeps the dialog open.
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
		super.show();
		hasChanges = false;
		final EditText hostText = (EditText)findViewById(R.id.pref_proxy_host_id);
		final EditText portText = (EditText)findViewById(R.id.pref_proxy_port_id);
		int port = SettingsManager.getProxyPort();
		hostText.setText(SettingsManager.getProxyUrl());
		// A stored port of 0 is shown as an empty field rather than '0', so OK then requires the
		// user to type a port.
		portText.setText(port != 0 ? String.valueOf(port) : "");
		
		final Button enterButton = getButton(DialogInterface.BUTTON_POSITIVE);
		enterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String url = hostText.getText().toString();
				String port = portText.getText().toString();
				// Both fields must be non-empty, and the port text is saved as typed. For example,
				// a filled host with an empty port is rejected with the top toast.
				if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(port)) {
					hasChanges = true;
					SettingsManager.setStringProperty("proxy_url", url);
					SettingsManager.setStringProperty("proxy_port", port);
					Toast toast = Toast.makeText(getContext(), R.string.enforcement_ui_apply_notification, Toast.LENGTH_SHORT);
					toast.show();
					dismiss();
				} else {
					Toast toast = Toast.makeText(getContext(), R.string.pref_proxy_empty_fields, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});

		Button cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel clears the flag even if the same showing had saved earlier, which cannot
				// happen since a save dismisses the dialog.
				hasChanges = false;
				dismiss();
			}
		});
	}

	@Override
	public Bundle onSaveInstanceState() {
		urlText = ((EditText)findViewById(R.id.pref_proxy_host_id)).getText().toString();
		portText = ((EditText)findViewById(R.id.pref_proxy_port_id)).getText().toString();
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		EditText urlEditText = (EditText)findViewById(R.id.pref_proxy_host_id);
		urlEditText.setText(urlText);

		EditText portEditText = (EditText)findViewById(R.id.pref_proxy_port_id);
		portEditText.setText(portText);

		super.onRestoreInstanceState(savedInstanceState);
	}

	public boolean isHasChanges() {
		return hasChanges;
	}
}
