/*
 * Runs the multi-step setup wizard for an encrypted messaging account in one activity, showing
 * each step as a fragment in a single container. The IRegistrationSteps navigation methods post
 * fragment swaps to the app's main handler. Each swap stores the step's class name and tag in
 * settings, and onCreate reads them back so a restarted wizard resumes at the last saved step. A
 * net listener registered between onStart and onStop passes transport events for the account being
 * created to the shared BeepAccountCreator. Back leaves the application rather than going to the
 * previous step, and touches outside a focused text field hide the keyboard.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WizardSicherActivity extends FragmentActivity implements IRegistrationSteps {

	public static final String TAG_NUMBER_FRAGMENT = "wizard_phone";
	private static final String TAG_CONFIRMATION_FRAGMENT = "wizard_confirmation";
	private static final String TAG_INFO_FRAGMENT = "wizard_transport_info";
	private static final String TAG_KEY_FRAGMENT = "wizard_key_generation";
	private static final String TAG_LIFETIME_FRAGMENT = "wizard_lifetime";
	private static final String TAG_PASSWORD_FRAGMENT = "wizard_password";
	private static final String TAG_CONTACT_SYNC_FRAGMENT = "wizard_contact_sync";
	private static final String TAG_USER_INFO_FRAGMENT = "wizard_user_info";
	private static final String TAG_START_FRAGMENT = "wizard_start";

	/**
	 * Net listener processing events from transport
	 */
	private NetListener netListener = new NetListener() {
		/**
		 * Connection was successful
		 * @param trID transport ID to which this event belongs
		 * @param login login
		 * @param stat the status id
		 */
		@Override
		public void connectionSuccessful(char trID, String login, byte stat) {
			// Only events whose transport ID passes isBeep and whose login equals the creator's
			// current login are acted on; events for other accounts are ignored.
			if (TransportDescriptor.isBeep(trID) && StringUtils.equals(login, creator.getLogin())) {
				// A repeated success while already in STATE_REGISTERED does not call
				// accountRegistered again.
				if (creator.getState() != TransportDescriptor.STATE_REGISTERED) {
					creator.setAutoConnect(true);
					creator.setState(TransportDescriptor.STATE_REGISTERED);
					creator.accountRegistered();
				}
				// The connection-failed notification is cancelled by transport ID as a string plus
				// login, even when the state was already registered.
				Informer.getInformer().cancelErrorNotif(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID, "" + trID, login);
			}
		}

		/**
		 * Connection can not start.
		 * @param trID transport ID
		 * @param login login
		 * @param reason error message describing an error
		 * @param allowUserToReconnect if true user is allowed to reconnect manually
		 * @param code the error code
		 * @param url the url
		 */
		@Override
		public void connectionFailed(char trID, String login, String reason, boolean allowUserToReconnect, int code, String url) {
			// The failure is sent to analytics with reason, reconnect flag and code, and then
			// handed to the creator, which decides how the current step reacts.
			if (TransportDescriptor.isBeep(trID) && StringUtils.equals(login, creator.getLogin())) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("reason", reason);
				params.put("allowUserToReconnect", "" + allowUserToReconnect);
				params.put("code", "" + code);
				FlurryManager.logEvent("beep-connection-failed", params);
				creator.accountCreationFailed(code, reason);
			}
		}

		/**
		 * The real login was received for the account being created.
		 *
		 * @param oldLogin the login
		 * @param activated true if the account is already activated
		 */
		@Override
		public void setRealLogin(final String oldLogin, boolean activated) {
			// Matching is by login only, with no transport check. An activated account goes
			// straight to STATE_REGISTERED with auto-connect on; otherwise only accountCreated is
			// signalled.
			if (StringUtils.equals(oldLogin, creator.getLogin())) {
				creator.setLogin(oldLogin);
				// Get contacts from the server
				creator.syncContactList();
				if (activated) {
					creator.setAutoConnect(true);
					creator.setState(TransportDescriptor.STATE_REGISTERED);
					creator.accountAlreadyRegistered();
				} else {
					creator.accountCreated();
				}
				ContactListStore.getInstance().createBeepTable();

				// Here the notification is cancelled with the fixed ID "B" and an empty login, not
				// with the event's transport and login.
				Informer.getInformer().cancelErrorNotif(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID, "B", "");
			}
		}

		// Tells the creator the server acknowledged the public key, again only for the matching
		// beep transport and login.
		@Override
		public void securedKeyAckReceived(char trID, String login, String hash) {
			if (TransportDescriptor.isBeep(trID) && StringUtils.equals(login, creator.getLogin())) {
				creator.publicKeyWasAccepted();
			}
		}

		/**
		 * The end of contact list was received. A null transport descriptor is also treated as synchronized.
		 *
		 * @param ts the transport descriptor to which content was added
		 */
		@Override
		public void contactListElementEndReceived(TransportDescriptor ts) {
			if (ts == null) {
				creator.contactsWereSyncronized();
			} else if (TransportDescriptor.isBeep(ts.getTrID()) && StringUtils.equals(ts.getLogin(), creator.getLogin())) {
				creator.contactsWereSyncronized();
			}
		}

		/**
		 * Gets user info from server
		 */
		@Override
		public void userInfoReceived(UserInfo info) {
			// No transport or login filter is applied; any user info received while the listener
			// is registered goes to the creator.
			creator.setAccountInfo(info);
		}

		/**
		 * Account info (user info) was set
		 */
		@Override
		public void userInfoWasSet() {
			creator.userInfoWasAccepted();
		}

	};

	/**
	 * Account creator
	 */
	private static final BeepAccountCreator creator = BeepAccountCreator.getInstance();

	/**
	 * The creator is a static singleton, so account state survives activity recreation and is
	 * shared with the step fragments.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.beep_ver1_activity_default_fragment_container);

		// Load the existing account unless a new beep account exists
		if(!IMplusApp.getTransport().isNewBeepAccountExist())
			creator.loadExistingAccount();
		else
			creator.clearState();

		// Restore the last wizard step, falling back to the phone number step
		if (savedInstanceState == null) {
			// Defaults are the phone-number step class and tag, used when nothing has been saved
			// yet.
			String beepWizardState = SettingsManager.getStringProperty("beepwizardstate", WizardStep1SetPhoneFragment.class.getName());
			String beepWizardTag = SettingsManager.getStringProperty("beepwizardtag", WizardSicherActivity.TAG_NUMBER_FRAGMENT);
			// Any failure, such as a missing class, a class without a public no-argument
			// constructor or one that is not a WizardBaseFragment, is caught and the wizard
			// restarts at step 1.
			try {
				final WizardBaseFragment fragmentInstance = loadWizardClass(beepWizardState);
				addOrReplaceFragment(fragmentInstance, beepWizardTag, beepWizardState, beepWizardTag, false, true);
			} catch (Exception e) {
				Logger.e("Exception in wizard. Class loader failed", e);
				addOrReplaceFragment(new WizardStep1SetPhoneFragment(), TAG_NUMBER_FRAGMENT, WizardStep1SetPhoneFragment.class.getName(), TAG_NUMBER_FRAGMENT, false, true);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart so transport events reach the creator only while the activity is
		// visible.
		IMplusApp.getTransport().removeNetListener(netListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IMplusApp.getTransport().addNetListener(netListener);
	}

	/**
	 * Saves fallback and fallbacktag first, so a later onCreate reloads that step even if this
	 * transaction never runs. fallback must be a loadable class name. The fragment on top of the
	 * back stack, if any, is removed by its tag in the same transaction. The fragment passed in is
	 * returned unchanged.
	 */
	protected <E extends Fragment> E addOrReplaceFragment(final E fragment, final String tag, final String fallback, final String fallbacktag, final boolean addToBackStack, final boolean replace) {
		SettingsManager.setStringProperty("beepwizardstate", fallback);
		SettingsManager.setStringProperty("beepwizardtag", fallbacktag);

		// The index is -1 when the back stack is empty, and then nothing is removed.
		final int lastFragmentInStack = getSupportFragmentManager().getBackStackEntryCount() - 1;
		String currentFragmentTag = null;
		if (lastFragmentInStack >= 0) {
			currentFragmentTag = getSupportFragmentManager().getBackStackEntryAt(lastFragmentInStack).getName();
		}
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (replace) {
			transaction.replace(R.id.container, fragment, tag);
		} else {
			transaction.add(R.id.container, fragment, tag);
		}
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		if (StringUtils.isNotEmpty(currentFragmentTag)) {
			transaction.remove(getSupportFragmentManager().findFragmentByTag(currentFragmentTag));
		}
		transaction.commit();
		return fragment;
	}

	/**
	 * Process results from media and crop activities
	 * *Important* this function can process only lower 16 bits in get result and ignore the rest. Maximum for code is 0xFFFF
	 * @param code Code to assotiate with desired results
	 * @param resultCode The result code
	 * @param data Data object
	 */
	@Override
	protected void onActivityResult(int code, int resultCode, Intent data) {
		super.onActivityResult(code, resultCode, data);
		Logger.d("MainActivity onActivityResult. Result:" + resultCode + ", Data: " + data);
		// Example: a request code of 0x00010005 has upper bits set and is masked to 0x0005 before
		// it is compared with the ResultsManager codes.
		if (code != Activity.RESULT_OK && (code & 0xFFFF0000) != 0) {
			Logger.w("MainActivity, onActivityResult, can only use lower 16 bits for requestCode, init code: " + code);
			code &= 0x0000FFFF;
		}
		// RESULT_GALLERY and RESULT_CAMERA go to the media handler and RESULT_CROP to the crop
		// handler, and only on RESULT_OK. The crop bitmap is read from the "data" extra.
		if (resultCode == Activity.RESULT_OK && (code == ResultsManager.RESULT_GALLERY || code == ResultsManager.RESULT_CAMERA)) {
			AvatarManager.getInstance().processMediaResult(code, data, this);
		}
		if (resultCode == Activity.RESULT_OK && code == ResultsManager.RESULT_CROP) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				AvatarManager.getInstance().processCropResult(photo);
			}
		}
	}

	@Override
	public void goToEditPhoneScreen() {
		// Each navigation method posts to the main handler so it can be called from transport
		// callback threads; every swap replaces the container content without adding to the back
		// stack.
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep1SetPhoneFragment(), TAG_NUMBER_FRAGMENT, WizardStep1SetPhoneFragment.class.getName(), TAG_NUMBER_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToConfirmationScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep2ConfirmationCodeFragment(), TAG_CONFIRMATION_FRAGMENT, WizardStep2ConfirmationCodeFragment.class.getName(), TAG_CONFIRMATION_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToValidationScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Shows the info fragment but saves the confirmation step as the resume point, so
				// a restart during this step reopens the confirmation screen.
				addOrReplaceFragment(new WizardStep3InfoFragment(), TAG_INFO_FRAGMENT, WizardStep2ConfirmationCodeFragment.class.getName(), TAG_CONFIRMATION_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToKeyCreationScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep4KeyCreationFragment(), TAG_KEY_FRAGMENT, WizardStep4KeyCreationFragment.class.getName(), TAG_KEY_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToPassCodeScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep5PasscodeFragment(), TAG_PASSWORD_FRAGMENT, WizardStep5PasscodeFragment.class.getName(), TAG_PASSWORD_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToContactSyncScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep6SyncContactsAndKeys(), TAG_CONTACT_SYNC_FRAGMENT, WizardStep6SyncContactsAndKeys.class.getName(), TAG_CONTACT_SYNC_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToUserInfoScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep7SetUserInfo(), TAG_USER_INFO_FRAGMENT, WizardStep7SetUserInfo.class.getName(), TAG_USER_INFO_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToLifeTimeScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep8MessageLifeTimeFragment(), TAG_LIFETIME_FRAGMENT, WizardStep8MessageLifeTimeFragment.class.getName(), TAG_LIFETIME_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void goToEndScreen() {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				addOrReplaceFragment(new WizardStep9EndBeepSetup(), TAG_START_FRAGMENT, WizardStep9EndBeepSetup.class.getName(), TAG_START_FRAGMENT, false, true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		Logger.d("Wizard not ended");
		// Back ends the whole application through the exit processor instead of returning to an
		// earlier wizard step.
		ExitApplicationProcessor.getInstance().exit("WizardSicherActivity->onKeyBack");
		finish();
	}

	protected Class<? extends WizardBaseFragment> loadClass(String className) throws ClassNotFoundException {
		//noinspection unchecked
		return (Class<? extends WizardBaseFragment>) getClassLoader().loadClass(className);
	}

	protected WizardBaseFragment loadWizardClass(final String className) throws Exception {
		return loadClass(className).newInstance();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Focus is read before dispatch because the touch itself may move focus; the check then
		// uses whatever view holds focus after dispatch.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the view's parent coordinates. Example: view left
			// 20, on-screen x 50, raw x 30 gives 30 + 20 - 50 = 0, which is left of 20 and so
			// outside.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			// Only the finger-up event of a touch outside the focused view's bounds hides the soft
			// keyboard; touches inside leave it open.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight()
					|| y < w.getTop() || y > w.getBottom())) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}
}
