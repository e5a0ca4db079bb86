package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

/**
 * Last wizard step: Done marks the setup completed (so messages notify and MainActivity no longer
 * sends the user to the wizard) and opens the main screen.
 */
public class WizardStep9EndBeepSetup extends WizardBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.beep_ver1_beep_wizard_end, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
				Activity activity = getActivity();
				startActivity(new Intent(activity, MainActivity.class));
				activity.finish();
			}
		});
	}
}
