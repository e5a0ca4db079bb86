/*
 * Shows an informational wizard screen and routes on the registration result from the base class:
 * a stop sends the user back to the confirmation screen, while a continue waits four seconds and
 * then opens the passcode screen.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.sicher.R;

public class WizardStep3InfoFragment extends WizardBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.beep_ver1_beep_wizard_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void stopRegistrationProcess(int code, String reason) {
		callback.goToConfirmationScreen();
	}

	@Override
	protected void continueRegistrationProcess() {
		// show the info screen for 4 seconds before moving on
		View view = getView().findViewById(R.id.beep_info_form_title);
		// The delay is posted on a view from this layout, so getView must be non-null when
		// continueRegistrationProcess runs.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				callback.goToPassCodeScreen();
			}
		}, 4000);
	}

}
