/*
 * Shows the participants of one conference dialog, either as a full activity that hosts
 * ConferenceUsersFragment or as a title-less dialog fragment opened through showDialog. The
 * fragment gets its DialogContent from the caller, or after recreation by looking up the saved
 * dialog key. It builds one ContactRow per participant found in the contact list, sorts the rows,
 * and rebuilds them on the app handler when members join or leave or contact data changes.
 * Listeners are added in onActivityCreated and removed in onDestroy. Item clicks open a chat, the
 * info icon and the context menu show contact info, and kicking a member finishes the activity,
 * which can then reopen MainActivity on the chat tab.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ConferenceUsersActivity extends BaseFragmentActivity {

	/**
	 * Assigned only in onCreate when the intent carries extras; otherwise it stays null, which is
	 * why finish() checks it.
	 */
	private ConferenceUsersFragment fragment;
	
	/**
	 * Read from the "startfromvcl" extra; when true, finish() does not start MainActivity.
	 */
	private boolean startFromVCL;
	
	/**
	 * Bundle key under which the fragment saves the dialog key so it can look the dialog up again
	 * after recreation.
	 */
	private final static String DIALOG_NAME = "dialog";
	
	/**
	 * Rows hold a snapshot of each contact's data; getView also looks up the live
	 * ContactListElement by key for the avatar, blocked state and favorite star.
	 */
	public static class ParticipantsAdapter extends ArrayAdapter<ContactRow> {

		LayoutInflater inflater;

		public ParticipantsAdapter(Context context, ArrayList<ContactRow> objects) {
			// Layout id 0 is never used, because getView inflates its own layout.
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final ContactRow contact = getItem(position);
			View contactItemView;
			ContactViewHolder holder;
			// A recycled view is reused only if it carries a holder tag; otherwise a new row is
			// inflated and its subviews are cached in a holder.
			if ((convertView == null) || (convertView.getTag() == null)) {
				holder = new ContactViewHolder();
				contactItemView = inflater.inflate(R.layout.beep_ver1_contact_item, null);
				holder.avatar = (CircleImageView) contactItemView.findViewById(R.id.contact_avatar);
				holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
				holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
				holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
				holder.infoIcon = (ImageView) contactItemView.findViewById(R.id.contact_info_icon);
				holder.nickView = (TextView) contactItemView.findViewById(R.id.contact_nick);
				holder.statusView = (TextView) contactItemView.findViewById(R.id.contact_status);
				contactItemView.setTag(holder);
			} else {
				contactItemView = convertView;
				holder = (ContactViewHolder) convertView.getTag();
			}
			// Nick, PSM and status come from the row snapshot, while blocked, favorite and avatar
			// come from this live lookup.
			final ContactListElement cle = IMplusApp.getContactList().get(contact.getKey());
			// If the contact is no longer in the list, the row is hidden with GONE but keeps its
			// adapter position.
			if (cle != null) {
				contactItemView.setVisibility(View.VISIBLE);
				// get contact avatar		
				AvatarManager.displayAvatarForContact(cle, holder.avatar, this);
				
				// display "(blocked)" for blocked cle
				if (cle.isBlocked()) {
					holder.statusView.setText(IMplusApp.getInstance().getString(R.string.blocked_contact_msg));
					holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
				} else { //display status info for contact
					String psm = contact.getPsm(); 
					// An empty or missing PSM falls back to the text for the status; the status
					// icon is the same in both branches.
					if (psm == null || psm.equals("")) {
						holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
						holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
					} else {
						holder.statusView.setText(psm);
						holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
					}
				}
				holder.nickView.setText(contact.getNick());
				if(cle.getIsFavorite()){
					holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
				} else{
					// Clears the star explicitly so that a recycled view does not keep the
					// drawable from a favorite contact.
					holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				
				// add info button
				holder.infoIcon.setVisibility(View.VISIBLE);
				// clickHandler reads this position back from the tag to find the row whose info
				// icon was tapped.
				holder.infoIcon.setTag(position);
			} else {
				contactItemView.setVisibility(View.GONE);
			}
			return contactItemView;
		}
	}
	
	/**
	 * Caches the subview lookups of one inflated row, stored as the row view's tag.
	 */
	static class ContactViewHolder {
        CircleImageView avatar;
		TextView nickView;
		TextView statusView;
		ImageView infoIcon;
	}

	/**
	 * Works both as a dialog and embedded in the activity; getShowsDialog() decides whether views
	 * are looked up in the dialog window or in the activity layout.
	 */
	public static class ConferenceUsersFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

		private ParticipantsAdapter clAdapter;

		private ListView list;
		
		/**
		 * May be null, for example when the key lookup finds nothing; fillList then adds no rows.
		 */
		private DialogContent dialog;
		
		public void setConferenceDialog(DialogContent conferenceDialog) {
			this.dialog = conferenceDialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.participiants, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (savedInstanceState != null) {
				final String dialogKey = savedInstanceState.getString(DIALOG_NAME);
				// A dialog set by the caller takes precedence; the saved key is used only when
				// none was set.
				if (dialog == null && StringUtils.isNotEmpty(dialogKey)) {
					this.dialog = DialogManager.getDialogByKey(dialogKey);
				}
			}
			clAdapter = new ParticipantsAdapter(getActivity(), new ArrayList<ContactRow>());
			
			// In dialog mode the list lives inside the dialog's window, not in the activity's
			// content view.
			list = getShowsDialog() ? (ListView) getDialog().findViewById(R.id.participiants_list) : (ListView) getActivity().findViewById(R.id.participiants_list);
			list.setOnItemClickListener(this);
			list.setAdapter(clAdapter);
			fillList();
			clAdapter.sort(ContactRow.getComparator());
			UIUtils.tuneListViewDividers(list);
			addListeners();
			// The context menu with info and kick entries is registered only on the non-tablet UI.
			if (!IMplusApp.isTabletUI()) {
				registerForContextMenu(list);
			}
			
			if (dialog != null) {
				if (getShowsDialog()) {
					TextView title = (TextView) getDialog().findViewById(R.id.participants_header_title);
					if (title != null) title.setText(dialog.getTopic());
				} else {
					getActivity().setTitle(dialog.getTopic());
				}
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Rebuilds the rows from scratch on every resume and also toggles the empty view,
			// which onActivityCreated does not do.
			reinit();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Saves only the key; onActivityCreated looks the DialogContent up again from it.
			if (dialog != null) outState.putString(DIALOG_NAME, dialog.getDialogKey());
			super.onSaveInstanceState(outState);
		}
		

		private DialogContent getDialogContent() {
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			removeListeners();
		}

		private void addListeners() {
			IMplusApp.getContactList().addContactListListener(contactListener);
			IMplusApp.getTransport().addNetListener(netListener);
			MessageManager.getInstance().addMsListener(msListener);
		}

		private void removeListeners() {
			IMplusApp.getContactList().removeContactListListener(contactListener);
			IMplusApp.getTransport().removeNetListener(netListener);
			MessageManager.getInstance().removeMsListener(msListener);
		}

		/**
		 * Each callback posts its work to IMplusApp.mHandler, so the adapter is changed on that
		 * handler's thread; per-element update events are not handled.
		 */
		private ContactListListener contactListener = new ContactListListener() {
			// cle state changes - "elementUpdated" events aren't cared of

			// whole list replaced
			@Override
			public void contactListUpdated() {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only redraws the existing rows; getView re-reads the live element for
						// each of them.
						clAdapter.notifyDataSetChanged();
						clAdapter.sort(ContactRow.getComparator());
					}
				});
			}

			@Override
			public void elementReplaced(final ContactListElement cle) {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A contact in several groups has one row per group, so every row with the
						// key is removed; i-- keeps the loop on the same index after each removal
						// shifts the later rows down.
						boolean contains = false;
						// Remove all entries of the element
						for (int i = 0; i < clAdapter.getCount(); i++) {
							ContactRow item = clAdapter.getItem(i);
							if (item.getKey().equals(cle.getKey())) {
								clAdapter.remove(item);
								contains = true;
								i--;
							}
						}

						//Add updated element
						if (contains) {
							if(cle.hasMultigroup()) {
								Vector<String> groups = cle.getGroupIDs();
									for(String grpId : groups) {
										ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, 
												cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
										clAdapter.add(row);
									}
								} else {
									ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), 
											cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
									clAdapter.add(row);
								}
							
							clAdapter.notifyDataSetChanged();
							clAdapter.sort(ContactRow.getComparator());
						}
					}
				});
			}
		};

		/**
		 * Join and leave events trigger a full rebuild only when their key matches this dialog's
		 * key; events for other dialogs are ignored.
		 */
		private NetListener netListener = new NetListener() {

			@Override
			public void elementJoined(ContactListElement item, String key, boolean wasBefore, long time) {
				if (dialog != null){
					if(StringUtils.equals(key, dialog.getDialogKey())) {
						reinit();
					}
				}
			}

			@Override
			public void elementLeft(ContactListElement item, String key, boolean kikedFromConf, long time) {
				if (dialog != null){
					if(StringUtils.equals(key, dialog.getDialogKey())) {
						reinit();
					}
				}
			}
			
		};
		
		/**
		 * Only the no-unread-messages event causes a redraw; the other callbacks do nothing.
		 */
		private ChatsStateListener msListener = new ChatsStateListener() {
			
			@Override
			public void noUnreadMessages() {
				 IMplusApp.mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						clAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void dialogOpened(DialogContent newDialog) {
				
			}
			
			@Override
			public void dialogClosed(String dialogKey) {
				
			}
			
			@Override
			public void noOpenedDialogs() {
				
			}
		};

		/**
		 * Appends rows without clearing the adapter first, so callers that rebuild must clear it
		 * beforehand, as reinit does. Participants who are not in the contact list get no row. Any
		 * exception is logged, and the rows added before it remain.
		 */
		private void fillList() {
			if (dialog != null) {
				try {
					//get the dialog and fill the uuids of the users from it
					final Vector<String> usersKey = DialogManager.getDialogByKey(dialog.getDialogKey()).getUsers();
					final ContactList contacts = IMplusApp.getContactList();
					
					//check for each one if it is contained in the cl and fill it in the adapter as new row
					synchronized (usersKey) {
						for (final String userKey : usersKey) {
							if (contacts.containsKey(userKey)) {
								final ContactListElement user = contacts.get(userKey);
								if (user.hasMultigroup()) {
									Vector<String> groups = user.getGroupIDs();
									for (String grpId : groups) {
										ContactRow row = new ContactRow(user.getName(), user.getPsm(), grpId,
												user.getKey(), user.getStatus(), ResourceManager.getImageResIdByStatus(user.getTransport(), user.getStatus()), user.getIsFavorite());
										clAdapter.add(row);
									}
								} else {
									ContactRow row = new ContactRow(user.getName(), user.getPsm(), user.getGroupID(),
											user.getKey(), user.getStatus(), ResourceManager.getImageResIdByStatus(user.getTransport(), user.getStatus()), user.getIsFavorite());
									clAdapter.add(row);
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.d("Fill conference users list error", e);
				}

			}
		}

		/**
		 * Refresh adapter content
		 */
		private void reinit() {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					clAdapter.clear();
					fillList();
					clAdapter.notifyDataSetChanged();
					clAdapter.sort(ContactRow.getComparator());
					// Shows either the list or the empty view, depending on whether any row was
					// added.
					list.setVisibility(clAdapter.isEmpty() ? View.GONE : View.VISIBLE);
					BaseFragmentActivity.findViewById(ConferenceUsersFragment.this, R.id.empty_view).setVisibility(!clAdapter.isEmpty() ? View.GONE : View.VISIBLE);
				}
			});
		}

		// //////////////////////////////////////////////////
		// Events handling
		// /////////////////////////////////////////////////

		/**
		 * Open dialog with cle.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
			FlurryManager.logAction("open-chat", "ConferenceUsersActivity");
			ContactRow contact = clAdapter.getItem(pos);
			// Looks the contact up by the key of the clicked row and opens a chat with it.
			final ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
			ContactsFragment.openDialogWithUser(cle);
		}
		
		public void clickHandler(View v) {
			// The tag must be the Integer position set in getView; a view without it fails the
			// cast.
			final int position = (Integer) v.getTag();
			FlurryManager.logAction("contact-info", "ConferenceUsersActivity");
			final ContactListElement cle = IMplusApp.getContactList().getElement(clAdapter.getItem(position).getKey());
			IMplusActivity.showContactInfo(getActivity(), cle);
		}

		/**
		 * Context menu
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Item id 1 shows user info; id 2 (kick) is added only if the dialog's transport
			// supports XMPP or secured conferences, and dialog must be non-null here.
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.user_info).setIcon(R.drawable.user_info_btn);

			if (TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport()) || TransportDescriptor.isServiceSupportSecuredConference(dialog.getTransport())) {
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.kick_user).setIcon(R.drawable.clear_btn);
			}
		}

		/**
		 * Context menu click handling
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// Returns false when the menu did not come from an adapter item, leaving the event to
			// other handlers.
			if (info == null) {
				return false;
			}
			switch (item.getItemId()) {

				// Show info
				case 1:
					FlurryManager.logAction("contact-info", "ConferenceUsersActivity");
					final ContactListElement cle = IMplusApp.getContactList().getElement(clAdapter.getItem(info.position).getKey());
					IMplusActivity.showContactInfo(getActivity(), cle);
					return true;
					
				// Kick from conference
				case 2:
					FlurryManager.logAction("contact-info", "ConferenceUsersActivity");
					final ContactListElement elementToKick = IMplusApp.getContactList().getElement(clAdapter.getItem(info.position).getKey());
					// The two transport checks are independent, so if both hold, both kick
					// requests are sent. The XMPP call passes the element ID before the dialog ID;
					// the secured call passes the dialog ID first.
					if(TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport()) ) {
						IMplusApp.getTransport().kickXMPPConferenceRoom(elementToKick.getTransport(), elementToKick.getLgn(), elementToKick.getID(), dialog.getDialogID());
					}
					if (TransportDescriptor.isServiceSupportSecuredConference(dialog.getTransport())) {
						IMplusApp.getTransport().kickFromBeepConference(elementToKick.getTransport(), elementToKick.getLgn(), dialog.getDialogID(), elementToKick.getID());
					}
					// Finishing after a kick goes through the overridden finish(), which may
					// reopen MainActivity on the chat tab.
					getActivity().finish();
					return true;
			}
			return false;
		}		
	}

	/**
	 * Re-looks up the dialog by key and shows it under the tag "participiants_dialog", which
	 * handleClick relies on to find the fragment again.
	 */
	public static void showDialog(final FragmentActivity activity, final DialogContent conferenceDialog) {
		ConferenceUsersFragment cuFragment = new ConferenceUsersFragment();
		cuFragment.setConferenceDialog(DialogManager.getDialogByKey(conferenceDialog.getDialogKey()));
		cuFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		cuFragment.show(activity.getSupportFragmentManager(), "participiants_dialog");
	}
	
	public static void handleClick(final FragmentActivity activity, final View v) {
		final ConferenceUsersFragment fragment = (ConferenceUsersFragment) activity.getSupportFragmentManager().findFragmentByTag("participiants_dialog");
		// Fails if no fragment with that tag is currently added.
		fragment.clickHandler(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.participiants_activity);
		// Without an intent or extras there is no dialog to show, so the activity closes right
		// away.
		if (getIntent() == null) {
			finish();
		} else {
			final Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				finish();
			} else {
				// The "DIALOG_ID" extra carries the dialog key, which is the same key finish()
				// passes on to MainActivity.
				final String dialogKey = bundle.getString("DIALOG_ID");
				startFromVCL = bundle.getBoolean("startfromvcl");
				final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
				fragment = new ConferenceUsersFragment();
				fragment.setConferenceDialog(dialog);
				final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.participiantsFragment, fragment);
				transaction.commit();
			}
		}
	}
	
	public void clickHandler(View v) {
		fragment.clickHandler(v);
	}
	
	@Override
	public void finish() {
		// Unless started from VCL, closing with a known dialog starts MainActivity on the chat tab
		// for that dialog key.
		if (fragment != null && fragment.getDialogContent() != null && !startFromVCL) {
			Intent in = new Intent(this, MainActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("DIALOG_ID", fragment.getDialogContent().getDialogKey());
			in.putExtra("open_tab", "chat");
			startActivity(in);
		}
		super.finish();
	}
}
