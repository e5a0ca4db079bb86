/*
 * Shows the key generation screen and asks the shared BeepAccountCreator for a new key pair each
 * time the fragment resumes. When the base class reports that registration may continue, it waits
 * five seconds and then opens the contact sync screen. A stop result is ignored here.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.sicher.R;

public class WizardStep4KeyCreationFragment extends WizardBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.beep_ver1_beep_wizard_key_generation,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen generates a key pair again.
		generateKeyForAccount();
	}

	private void generateKeyForAccount() {
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.generateKeyPair();
	}

	@Override
	protected void stopRegistrationProcess(int code, String reason) {
	}

	@Override
	protected void continueRegistrationProcess() {
		// show the key creation screen for 5 seconds before moving on
		View view = getView().findViewById(R.id.key_creation_progress_bar);
		// Posted on the progress bar view, so the navigation runs on the UI thread 5000 ms later.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				callback.goToContactSyncScreen();
			}
		}, 5000);

	}

}
