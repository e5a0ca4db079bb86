/*
 * Lists device contacts that have email addresses, lets the user check some, and sends them an
 * invitation through an email chooser. On tablets the fragment is shown on its own as a dialog; on
 * phones this activity hosts the same fragment in its layout and forwards the check-all and
 * uncheck-all menu actions to it. The fragment loads contacts on a background thread, sorts them
 * by name, reapplies checks from saved state and attaches the adapter on the UI thread. Checked
 * contacts are saved under their id as a string key. With no contacts, the mail composer opens
 * without recipients and the screen closes.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeepEmailInvitationActivity extends BaseFragmentActivity {

	/**
	 * Either created fresh in onCreate or looked up from the restored layout after recreation; the
	 * menu handlers call it.
	 */
	private BeepEMailInvitationFragment fragment;

	/**
	 * Entry point for initialize and show beep email invitation.
	 * Run fragment for tablets and Activity for mobile UI.
	 * 
	 * @param activity
	 */
	public static void show(FragmentActivity activity) {
		// The tablet path never starts this activity, so its menu and action bar title are not
		// used there.
		if (IMplusApp.isTabletUI()) {
			BeepEMailInvitationFragment fragment = new BeepEMailInvitationFragment();
			fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			// close() looks the fragment up by this tag to detach it.
			fragment.show(activity.getSupportFragmentManager(), BeepEMailInvitationFragment.BEEP_EMAIL_INVITATION_FRAGMENT_TAG);
		} else {
			Intent intent = new Intent(activity, BeepEmailInvitationActivity.class);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Applied before setContentView so the inflated layout uses the chosen theme.
		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.ver6_beep_email_invitation_activity);
		// After recreation the restored fragment, with its checked contacts, is kept.
		if (icicle == null) {
			fragment = new BeepEMailInvitationFragment();
			// Only done on a first start, because the fragment manager re-adds the old fragment
			// after recreation and a second one would replace it.
			FragmentTransaction ft = BeepEmailInvitationActivity.this.getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.beepEMailInvitationFragment, fragment);
			ft.commit();
		} else {
			fragment = (BeepEMailInvitationFragment) getSupportFragmentManager().findFragmentById(R.id.beepEMailInvitationFragment);
		}

		getSupportActionBar().setTitle(getString(R.string.beep_invitation_email_title));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.invite_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true for the two check actions; any other item, such as home, goes to the base
		// class, which finishes on home.
		boolean onOptionsItemSelected = true;
		switch (item.getItemId()) {
			case R.id.checkAll: {
				fragment.checkAll(true);
				break;
			}
			case R.id.uncheckAll: {
				fragment.checkAll(false);
				break;
			}
			default: {
				onOptionsItemSelected = super.onOptionsItemSelected(item);
				break;
			}
		}

		return onOptionsItemSelected;
	}

	public static class BeepEMailInvitationFragment extends BaseInviteDialogFragment implements AdapterView.OnItemLongClickListener {

		/**
		 * Used by tablet ui to identify and hide a fragment
		 */
		public static final String BEEP_EMAIL_INVITATION_FRAGMENT_TAG = "beep_email_invitation_fragment";

		/**
		 * Passed as the count argument to getEmailContacts.
		 */
		private final int SHOW_USERS_COUNT = 50;

		/**
		 * State passed to onActivityCreated, read by the loader thread to restore checked contacts.
		 */
		private Bundle restoredState;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.ver6_beep_email_invite, container, false);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The static helper searches the dialog's view when the fragment shows as a dialog
			// (tablet), otherwise the activity's view.
			RelativeLayout emailInvitation = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.beepEmailInviteLayout);

			if (IMplusApp.isTabletUI()) {
				// Caps the dialog at 70% of screen height, e.g. 1280 * 0.7 gives 896 pixels.
				emailInvitation.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * 0.7);
			}

			// Must be set before initControls starts the loader thread, which reads it.
			restoredState = savedInstanceState;
			initControls();

			// The adapter is usually still null here; the loader thread then restores the checks
			// from restoredState.
			if (savedInstanceState != null && adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; i++) {
					DeviceContact contact = adapter.getItem(i);
					if (contact != null) {
						// getBoolean returns false for a missing key, and only checked contacts
						// were saved, so every other contact comes back unchecked.
						boolean tag = savedInstanceState.getBoolean(Integer.toString(contact.getId()));
						contact.setTag(tag);
					}
				}
			}

		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {

			if (adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; i++) {
					DeviceContact contact = adapter.getItem(i);
					if (contact != null) {
						if (contact.getTag() == Boolean.TRUE) {
							// Key is the contact id as a string, e.g. id 42 is stored as "42" with
							// value true.
							savedInstanceState.putBoolean(Integer.toString(contact.getId()), true);
						}
					}
				}
			}

			super.onSaveInstanceState(savedInstanceState);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			getActivity().getMenuInflater().inflate(R.menu.device_contact_context, menu);

			// The long-pressed row's position picks the contact whose name becomes the menu
			// header.
			DeviceContact contact = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			menu.setHeaderTitle(contact.getName());
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {

			boolean onContextItemSelected;

			if (item == null) {

				// A null item goes straight to the base class.
				onContextItemSelected = super.onContextItemSelected(item);

			} else {

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				if (info == null) {

					// Without adapter context info the position is unknown, so the selection is
					// reported as not handled.
					onContextItemSelected = false;

				} else {

					if (item.getItemId() == R.id.menuContextUserInfo) {
						DeviceContact contact = adapter.getItem(info.position);
						if (contact == null) {
							// it happens
							return super.onContextItemSelected(item);
						}
						showUserInfo(contact.getName());
					}

					// The base class is still called after showing the info, and its result is
					// returned.
					onContextItemSelected = super.onContextItemSelected(item);
				}

			}

			return onContextItemSelected;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {

			Activity act = getActivity();

			if (act != null) {

				// A one-entry list, so the clicked index passed to onClick is not needed.
				final CharSequence[] items = { getString(R.string.user_info) };

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final DeviceContact contact = (DeviceContact) parent.getItemAtPosition(position);
				builder.setTitle(contact.getName());
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						showUserInfo(contact.getName());
					}
				});

				AlertDialog alert = builder.create();
				// Showing a dialog on a finishing activity would fail, so it is skipped then.
				if (!getActivity().isFinishing())
					alert.show();

			}

			// Returning true consumes the long press so no click follows it.
			return true;
		}

		private void showUserInfo(String contactName) {

			int idInDeviceCL = DeviceContactsManager.getInstance().getContactId(contactName);
			// -1 means the name matched no device contact, and then nothing is shown.
			if (idInDeviceCL != -1) {
				try {
					IMplusApp.getActiveActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
				} catch (ActivityNotFoundException e) {
					// Can't start "show contact info" activity 
					Logger.w("Can't show device contact info");
				}
			}
		}

		// Inits all activity controls
		private void initControls() {
			// Shown before the loader starts; both branches of the thread cancel it.
			final SafeProgressDialog progressDialog = new SafeProgressDialog(this.getActivity());
			progressDialog.setMessage(this.getString(R.string.beep_invitation_loading));

			if (!getActivity().isFinishing())
				progressDialog.show();

			Button btnSend = (Button) BaseFragmentActivity.findViewById(this, R.id.btnSend);
			final ListView lstContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);
			// Phones use the registered context menu; tablets use the long-click dialog in
			// onItemLongClick instead.
			if (!IMplusApp.isTabletUI()) {
				registerForContextMenu(lstContacts);
			} else {
				lstContacts.setOnItemLongClickListener(this);
			}

			Thread thread = new Thread("email-contacts-loader") {
				@Override
				public void run() {
					// Runs off the UI thread; the view work below is posted back with
					// runOnUiThread.
					ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getEmailContacts(SHOW_USERS_COUNT);
					// With no email contacts, the mail composer opens without recipients and this
					// screen closes. Both steps are posted to the UI thread.
					if (contacts.size() == 0) {
						UIUtils.safeDialogCancel(progressDialog);
						final FragmentActivity emptyAct = getActivity();
						if (emptyAct != null) {
							emptyAct.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked again because the fragment may have been detached
									// before the posted runnable runs.
									if (getActivity() != null) {
										createEmailIntent(new String[0]);
										close();
									}
								}
							});
						}
					} else {
						Logger.d("Email Invite items:" + contacts.size());
						Collections.sort(contacts, new Comparator<DeviceContact>() {
							@Override
							public int compare(DeviceContact object1, DeviceContact object2) {
								// Null contacts or names compare as equal, so sorting does not
								// throw on them.
								if (object1 == null || object2 == null || object1.getName() == null || object2.getName() == null) {
									return 0;
								} else {
									return object1.getName().compareToIgnoreCase(object2.getName());
								}
							}
						});

						FragmentActivity act = getActivity();

						if (act != null) {
							// Checks are reapplied to the contacts before the adapter exists,
							// since onActivityCreated usually finds no adapter yet.
							Bundle state = restoredState;
							if (state != null) {
								for (DeviceContact contact : contacts) {
									if (contact != null) {
										contact.setTag(state.getBoolean(Integer.toString(contact.getId())));
									}
								}
							}
							// The adapter is built here but only attached to the list on the UI
							// thread.
							adapter = new DeviceContactAdapter(act, contacts, DeviceContactView.EMAIL);
							adapter.showCheckboxes(true);

							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									lstContacts.setAdapter(adapter);
								}
							});
						}

						// Cancelled after posting, so the spinner may close just before the list
						// fills.
						UIUtils.safeDialogCancel(progressDialog);
					}
				}
			};
			thread.start();

			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sending only happens when at least one contact is checked; otherwise the
					// click does nothing.
					final int selectedItems = selectedItems();
					if (selectedItems > 0) {
						createEmailIntent(getCheckedUsersEmails());
					}
				}
			});
		}

		/**
		 * Creates email intent with needed parameters.
		 * 
		 * @param emails recipients, may be empty
		 */
		private void createEmailIntent(String[] emails) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The recipient extra is left out entirely for an empty array, as in the no-contacts
			// path.
			if (emails.length > 0) {
				sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
			}
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.beep_invitation_subject, IMplusApp.APP_NAME));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.beep_invitation_text, IMplusApp.APP_NAME, "http://invite-app.example"));
			// The message/rfc822 type limits the chooser to apps that handle email.
			sendIntent.setType("message/rfc822");

			try {
				startActivity(Intent.createChooser(sendIntent, getString(R.string.beep_invite_send_mail_header)));
				// Send flurry info
				FlurryManager.logEvent("beep-invite-email-send", "friendsCount", Integer.toString(emails.length));
			} catch (android.content.ActivityNotFoundException ex) {
				Logger.w("no email intent found");
				// Reached when no app can handle the chooser intent; the alert's button has no
				// listener, so it only closes the alert.
				SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getActivity(), "Email intent not found alert");

				builder.setMessage(getActivity().getString(R.string.cant_start_activity)).setCancelable(false).setPositiveButton(getActivity().getString(R.string.exit), null);

				builder.show();
			}
		}

		// Method for closing activity  
		private void close() {
			if (IMplusApp.isTabletUI()) {
				// Detach fragment (hides it from the screen)
				BaseDialogFragment fragment = (BaseDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(BEEP_EMAIL_INVITATION_FRAGMENT_TAG);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.detach(fragment);
				// Allows state loss because close() runs from a posted runnable that may come
				// after the activity saved its state, where a plain commit throws
				// IllegalStateException.
				ft.commitAllowingStateLoss();

			} else {
				Activity act = getActivity();
				if (act != null) {
					// On phones the whole hosting activity finishes.
					act.finish();
				}
			}
		}
	}
}
