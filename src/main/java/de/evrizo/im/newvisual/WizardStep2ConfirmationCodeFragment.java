/*
 * Runs the phone-confirmation step of the registration wizard. The user types a code, and when it
 * reaches 4 characters it is sent for confirmation and the wizard moves to the validation screen.
 * A five-minute countdown limits how often a new SMS can be requested. The countdown's end is kept
 * in static fields, so onCreate cancels any earlier timer and builds a new one that finishes at
 * the same moment, and onDestroy saves whether the Resend button was showing the countdown.
 * Failures reported through stopRegistrationProcess appear in the error field.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.sicher.R;

public class WizardStep2ConfirmationCodeFragment extends WizardBaseFragment {

	/**
	 * The countdown end time is static, so it outlives this fragment instance. onCreate builds a
	 * timer for the current instance that runs until that end time, so recreating the screen does
	 * not restart the countdown.
	 */
	private static CustomCountDownTimer timer;

	/**
	 * End of the countdown on the SystemClock.elapsedRealtime clock. A value of 0 means no
	 * countdown has been scheduled yet, so the first onCreate sets it to now plus 300000 ms (five
	 * minutes). stopTimer sets it to the current time, so any later onCreate gets a timer with
	 * nothing left to run.
	 */
	private static long timerEndTime;

	/**
	 * Holds the timer's replaceFieldText flag after onDestroy has dropped the timer, so the next
	 * instance can restore the countdown text on the Resend button.
	 */
	private static boolean timerReplaceText;

	private TextView errorFieldConfirmation;

	private EditText activationCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.beep_ver1_beep_wizard_confirmation, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activationCode = (EditText) getView().findViewById(R.id.activationcode);
		errorFieldConfirmation = (TextView) getView().findViewById(
				R.id.errorconfirmation);
		// resend button
		getView().findViewById(R.id.buttonResend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// while the timer is active show a spam warning instead
						// of resending
						if (timer != null && timer.isTimerActive()) {
							SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(
									getActivity(), "Beep alert for Resend");
							// The message is filled with the whole minutes left, rounded up by
							// onTick. For example, 90000 ms left gives "2".
							builder.setMessage(
									getResources().getString(
											R.string.beep_spam_notification,
											timer.getTimeUntilFinished()))
									.setPositiveButton(
											getResources().getString(R.string.ok),
											null);
							builder.show();
							// From here on, every tick disables the Resend button and writes the
							// remaining mm:ss on it.
							timer.startReplaceText();
						} else {
							FlurryManager
									.logAction("beep-resend-sms-requested",
											"BeepConfActivity");
							Logger.i("Resend sms for Beep confirmation");
							showDialog(CONFIRM_PHONE_NUMBER);
						}
					}
				});

		((EditText) getView().findViewById(R.id.activationcode))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// confirm once the full code is entered, unless there is no internet connection
						if (s.length() == 4) {
							if (!IMplusApp.getTransport()
									.isConnectivityAvailable()) {
								errorFieldConfirmation
										.setText(getString(
												R.string.connection_lost_message,
												IMplusApp.APP_NAME));
								errorFieldConfirmation
										.setVisibility(View.VISIBLE);
							} else {
								hideKeyboard(activationCode);
								// Sends the typed code together with the creator's transport and
								// login. Stopping the timer afterwards moves timerEndTime to now,
								// so a later visit to this step has no countdown.
								IMplusApp.getTransport().confirmBeepRegistration(
										creator.getTransport(),
										creator.getLogin(), getSecretCode());
								// The timer is null between onDestroy and the next onCreate.
								if (timer != null) {
									timer.stopTimer();
								}
								callback.goToValidationScreen();

							}
						}
					}
				});

		getView().findViewById(R.id.buttonEditNumber).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callback.goToEditPhoneScreen();

					}
				});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A live timer's flag takes precedence over the stored one. onDestroy stores the flag only
		// when the timer belonged to the instance being destroyed.
		boolean replaceText = timerReplaceText;
		if (timer != null) {
			replaceText = timer.replaceFieldText;
			// Cancels the previous instance's timer so its ticks stop touching that instance's
			// view.
			timer.cancel();
		}
		long now = SystemClock.elapsedRealtime();
		if (timerEndTime == 0) {
			timerEndTime = now + 300000;
		}
		// Remaining time is derived from the shared end time. Example: the end is set to now plus
		// 300000 at first creation; if the fragment is recreated 120000 ms later, the new timer
		// runs for 180000 ms.
		timer = new CustomCountDownTimer(timerEndTime - now, 1000);
		timer.startTimer();
		// CountDownTimer.start with no time left calls onFinish at once, which clears isActive. In
		// that case the countdown text is not restored.
		if (replaceText && timer.isTimerActive()) {
			timer.startReplaceText();
		}
	}

	@Override
	public void onDestroy() {
		// A newer instance's onCreate may already have replaced the static timer. Without this
		// ownership check, the old instance would cancel and drop the newer instance's timer.
		if (timer != null && timer.belongsTo(this)) {
			timerReplaceText = timer.replaceFieldText;
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	private String getSecretCode() {
		return activationCode.getText().toString();
	}

	@Override
	protected String getPhoneNumber() {
		return creator.getLogin();
	}

	@Override
	protected void sendRegistrationRequest(boolean reasign) {
		IMplusApp.getTransport().sendBeepRegisterRequest(creator.getTransport(), getPhoneNumber(), creator.getCountryCode(), reasign);
	}

	@Override
	protected void stopRegistrationProcess(int code, final String reason) {
		// post queues the update on the view's message queue, so the text changes on the thread
		// that owns the view, whichever thread reports the failure.
		errorFieldConfirmation.post(new Runnable() {

			@Override
			public void run() {
				errorFieldConfirmation.setText(reason);
				errorFieldConfirmation.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	protected void continueRegistrationProcess() {
		// do nothing
	}

	/**
	 * isActive runs from startTimer until onFinish or stopTimer. replaceFieldText decides whether
	 * ticks rewrite the Resend button, and it starts false on every startTimer.
	 */
	private class CustomCountDownTimer extends CountDownTimer {
		boolean isActive;
		boolean replaceFieldText;
		private String timeInMinutes;

		public CustomCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 125000 ms left formats as "02:05", and timeInMinutes becomes "3" (125000 /
			// 60000 = 2, plus 1).
			String timeText = String.format("%02d:%02d", millisUntilFinished / 60000,
					(millisUntilFinished / 1000) % 60);
			timeInMinutes = "" + (millisUntilFinished / 60000 + 1);
			// The isResumed check skips view updates while the fragment is not resumed, for
			// example before onViewCreated has run.
			if (isResumed() && replaceFieldText) {
				getView().findViewById(R.id.buttonResend).setEnabled(false);
				((Button) getView().findViewById(R.id.buttonResend))
						.setText(timeText);
			}
		}

		@Override
		public void onFinish() {
			isActive = false;
			replaceFieldText = false;

			// Gives the button back its enabled state and its resend label, but only when the view
			// is in the foreground.
			if (isResumed()) {
				getView().findViewById(R.id.buttonResend).setEnabled(true);
				((Button) getView().findViewById(R.id.buttonResend))
						.setText(R.string.beep_resend);
			}

		}

		private void startTimer() {
			isActive = true;
			replaceFieldText = false;
			start();
		}

		private void startReplaceText() {
			replaceFieldText = true;
		}

		private boolean isTimerActive() {
			return isActive;
		}

		private boolean belongsTo(WizardStep2ConfirmationCodeFragment fragment) {
			return fragment == WizardStep2ConfirmationCodeFragment.this;
		}

		public void stopTimer() {
			isActive = false;
			replaceFieldText = false;
			// Cancelling a CountDownTimer does not call onFinish. It is therefore called directly,
			// to re-enable the button immediately.
			timerEndTime = SystemClock.elapsedRealtime();
			cancel();
			onFinish();
		}

		/**
		 * Returns null until the first tick has run.
		 */
		public String getTimeUntilFinished() {
			return timeInMinutes;
		}
	}
}
