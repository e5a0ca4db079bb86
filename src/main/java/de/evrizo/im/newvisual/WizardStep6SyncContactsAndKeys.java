/*
 * Shows a spinning status icon while resumed. After a 3-second delay posted on that icon, it stops
 * the animation and moves the wizard to the user-info screen. onPause removes the pending step and
 * the animation, and onResume posts a fresh step, so returning to the screen restarts the full
 * 3-second wait.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.sicher.R;

public class WizardStep6SyncContactsAndKeys extends WizardBaseFragment {
	private Animation animation;
	private ImageView statusIcon;
	private Runnable pendingStep;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The animation is loaded once per instance and reused on every resume.
		if (animation == null) {
			animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.ver4_rotate_icon);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.beep_ver1_beep_wizard_contact_sync,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView title = (TextView) view
				.findViewById(R.id.wizard_sync_contacts_title);
		title.setText(getString(R.string.feature_beep_sync_contacts,
				IMplusApp.APP_NAME));
		statusIcon = (ImageView) view
				.findViewById(R.id.progress_wizard_indicator);

	}

	@Override
	public void onResume() {
		super.onResume();
		statusIcon.startAnimation(animation);
		sendContactList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the stored step keeps the wizard from advancing while the screen is paused.
		statusIcon.removeCallbacks(pendingStep);
		statusIcon.clearAnimation();
	}

	private void sendContactList() {
		// A new step is created on each resume. The field keeps the latest one so that onPause
		// cancels the right one.
		pendingStep = new Runnable() {
			@Override
			public void run() {
				statusIcon.clearAnimation();
				callback.goToUserInfoScreen();
			}
		};
		statusIcon.postDelayed(pendingStep, 3000);
	}

	@Override
	protected void stopRegistrationProcess(int code, String reason) {
	}

	@Override
	protected void continueRegistrationProcess() {

	}

}
