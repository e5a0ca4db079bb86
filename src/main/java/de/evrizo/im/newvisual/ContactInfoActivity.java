/*
 * Shows a details screen for one contact, looked up in the app's contact list by the transport
 * character, id and login passed in the launching intent's extras. onCreate fills the fixed header
 * views (avatar, name, id, display name, account, online-notification checkbox) and, when cached
 * user info exists, builds one row per info field through drawAdditionalInfo and
 * drawAdditionalField. The registered net listener later delivers fresh user info or avatar
 * changes and redraws through the same methods. The listener is attached in onResume and detached
 * in onPause, and favorite changes are written back in onPause. Context menus copy a field's text
 * to the clipboard, and the options menu offers contact actions.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContactInfoActivity extends IMplusActivity {

	/**
	 * Values passed to ContactListStore.updateContactOnlineNotifType when the checkbox is cleared
	 * (ONLINE_NOTIF_OFF) or set (ONLINE_NOTIF_ALWAYS).
	 */
	public static final int ONLINE_NOTIF_OFF = 0;
	public static final int ONLINE_NOTIF_ALWAYS = 1;
	private ImageView processingIcon;
	private LinearLayout contactInfoLayout;
	private CircleImageView avatar;
	/**
	 * Contact shown on this screen. Set once in onCreate; if it is not found there, the activity
	 * finishes.
	 */
	private ContactListElement cle;
	/**
	 * Favorite flag captured in onResume, so onPause can tell whether it changed while the screen
	 * was visible.
	 */
	private boolean currentFavoriteState;

	private LinearLayout parentLayout;

	/**
	 * Known info keys in display order. drawAdditionalInfo draws these first, in this order, and
	 * passes each key's index here as the row index; keys outside this list follow afterwards.
	 */
	private final String[] predefinedParameters = {"fullname", "firstname", "middlename", "lastname", "nick", "gender", "age", "phone", "mobile-phone", "home-phone", "work-phone", "primary-email", "email", "birthday", "description", "interests", "interests-popular", "url", "lastSeen"};

	/**
	 * Id assigned to every value TextView in the info rows, so several rows can share it.
	 * onContextItemSelected looks it up inside the chosen row's layout, not across the whole
	 * window.
	 */
	private final int MULTILINE_FIELD_ID =  45186;
	/**
	 * Reset by drawAdditionalInfo and set once a lastSeen value parses, so only one parsed
	 * last-seen row is drawn per redraw.
	 */
	boolean lastSeenReceived = false;
	/**
	 * View whose text the latest context menu will copy. It is kept because several views share
	 * ids and findViewById could return a different one.
	 */
	private View contextMenuView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ThemeUtils.onActivityCreateSetTheme(this);

		// Missing intent, missing extras or an unknown contact key each end the activity before
		// any layout is set.
		if (getIntent() == null) {
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				finish();
			} else {
				// Android requires this call before setContentView, so it has to stay ahead of the
				// layout inflation below.
				requestWindowFeature(Window.FEATURE_NO_TITLE);

				char tr = extras.getChar("tr");

				// A null or empty extra becomes "", so getCLEKey always receives non-null id and
				// login strings.
				String id = StringUtils.isEmpty(extras.getString("id")) ? "" : extras.getString("id");
				String lgn = StringUtils.isEmpty(extras.getString("login")) ? "" : extras.getString("login");

				String cleKey = ContactListElement.getCLEKey(tr, id, lgn);

				cle = IMplusApp.getContactList().get(cleKey);

				if (cle == null) {
					finish();
				} else {
					contactInfoLayout = (LinearLayout)ThemeUtils.getInflater(this).inflate(R.layout.ver4_contactinfo, null);
					parentLayout = (LinearLayout) contactInfoLayout.findViewById(R.id.additional_info_layout);

					setContentView(contactInfoLayout);

					setTitle(IMplusApp.getInstance().getResources().getString(R.string.contact_info_title) + ": " + cle.getName());

					avatar = (CircleImageView) contactInfoLayout.findViewById(R.id.avatarimage);
					avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H_BIG;
					avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H_BIG;
					avatar.setCornerRadius(SettingsManager.gerAvatarRadiusBig());

					// For beep transports, tapping the avatar opens the matching device address
					// book entry, if goToAddressBook can find one.
					if (TransportDescriptor.isBeep(cle.getTransport())) {
						avatar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goToAddressBook();
							}
						});
					}

					updateAvatar(cle);

					final ImageView favoriteUserStar = (ImageView) contactInfoLayout.findViewById(R.id.favorite_user_star);
					// Enlarges the star's touch area inside its parent by 50, using
					// UIUtils.touchDelegate.
					UIUtils.touchDelegate(favoriteUserStar, (View)favoriteUserStar.getParent(), 50);
					favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
					favoriteUserStar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cle != null) {
								cle.setIsFavorite(!cle.getIsFavorite());
								favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
							}
						}
					});

					// The star is hidden right after setup. Tapping the nickname toggles the
					// favorite flag and swaps the star image the same way; onPause persists the
					// change.
					favoriteUserStar.setVisibility(View.GONE);

					final TextView nickName = (TextView) contactInfoLayout.findViewById(R.id.nickname);
					nickName.setText(cle.getName());

					nickName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cle != null) {
								cle.setIsFavorite(!cle.getIsFavorite());
								favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
							}
						}
					});

					// Long-pressing the nickname opens the copy menu. onCreateContextMenu uses the
					// nickname caption as the menu's label.
					registerForContextMenu(nickName);

					TextView contactId = (TextView) contactInfoLayout.findViewById(R.id.contactid);
					contactId.clearFocus();

					// For transport 'F' the contact id row is hidden: its caption, value and
					// separator line. For every other transport the id is shown and its row gets a
					// copy menu.
					if (cle.getTransport() != 'F') {
						contactId.setText(cle.getID());

						LinearLayout contactInfoContactLayout = (LinearLayout) contactInfoLayout.findViewById(R.id.contactlayout);
						registerForContextMenu(contactInfoContactLayout);

					} else {
						contactInfoLayout.findViewById(R.id.contactid_cap).setVisibility(View.GONE);
						contactId.setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.imageline3).setVisibility(View.GONE);
					}

					// The display name row and its top line appear only when the contact has a
					// non-empty display name.
					if (StringUtils.isEmpty(cle.getDisplayName())) {
						contactInfoLayout.findViewById(R.id.display_name_layout).setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.display_name_top_line).setVisibility(View.GONE);
					} else {
						TextView displayName = (TextView) contactInfoLayout.findViewById(R.id.display_name);
						displayName.setText(cle.getDisplayName());

						LinearLayout contactInfoDisplayNameLayout = (LinearLayout) contactInfoLayout.findViewById(R.id.display_name_layout);
						registerForContextMenu(contactInfoDisplayNameLayout);
					}

					setContactStatus();

					TransportDescriptor t = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());

					TextView accountName = (TextView) contactInfoLayout.findViewById(R.id.account);
					LinearLayout contactInfoAccountNameLayout = (LinearLayout) contactInfoLayout.findViewById(R.id.accountlayout);
					registerForContextMenu(contactInfoAccountNameLayout);

					if (t != null) {
						String accountNameText = t.getTransportDescriptorName();
						// The login is appended when it differs from the descriptor's name, except
						// for 'F'. Example: name "Work" and login "alice" give "Work (alice)". If
						// no descriptor exists, the account text is left as the layout sets it.
						if (!accountNameText.equals(cle.getLgn()) && cle.getTransport() != 'F')
							accountNameText += " (" + cle.getLgn() + ")";
						accountName.setText(accountNameText);
					}

					final CheckBox onlineNotificationCheckBox = (CheckBox)contactInfoLayout.findViewById(R.id.notification_checkbox);
					onlineNotificationCheckBox.setChecked(cle.hasOnlineNotification());

					// Each toggle updates the contact, stores the matching ONLINE_NOTIF value,
					// sends the feature flag for this contact to the transport, reinitialises the
					// contact list adapter in tablet UI, and logs an analytics event.
					onlineNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
							cle.setHasOnlineNotification(checked);
							ContactListStore.getInstance().updateContactOnlineNotifType(cle, checked ? ONLINE_NOTIF_ALWAYS : ONLINE_NOTIF_OFF);

							TransportManager transportManager = IMplusApp.getTransport();
							transportManager.sendFeaturesForContact(checked, cle.getTransport(), cle.getLgn(), cle.getID());

							if (IMplusApp.isTabletUI()) {
								ContactListAdapterData contactListAdapter = IMplusApp.getContactList().getContactListAdapter();

								if (contactListAdapter != null)
									contactListAdapter.initAdapter();
							}

							FlurryManager.logEvent("change-contact-online-notif", "contact-info-change-online-notif", String.valueOf(checked));
						}
					});

					// Beep transports never show the online-notification option or its
					// description.
					if (TransportDescriptor.isBeep(cle.getTransport())) {
						contactInfoLayout.findViewById(R.id.notificationlayout).setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.notification_decription).setVisibility(View.GONE);
					}

					TextView onlineNotificationCap = (TextView) contactInfoLayout.findViewById(R.id.notification_cap);
					// Tapping the caption flips the checkbox, which triggers the same change
					// listener as tapping the box itself.
					onlineNotificationCap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onlineNotificationCheckBox.setChecked(!onlineNotificationCheckBox.isChecked());
						}
					});

					// The last argument is false, so only already available user info is returned
					// here. If none exists and the account is connected, the spinner runs until
					// userInfoReceived redraws the rows and hides it. Beep transports hide the
					// spinner instead.
					UserInfo userInfo = TransportManager.getUserInfo(cle.getTransport(), cle.getID(), cle.getLgn(), false);
					if (userInfo != null) {
						drawAdditionalInfo(userInfo);
					} else {
						if (IMplusApp.getTransport() != null && IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
							Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ver4_rotate_icon);
							Drawable animationImage = IMplusApp.getInstance().getResources().getDrawable(R.drawable.connecting);

							processingIcon = (ImageView)contactInfoLayout.findViewById(R.id.processingIcon);
							if (TransportDescriptor.isBeep(cle.getTransport())) processingIcon.setVisibility(View.GONE);
							else {
								processingIcon.setImageDrawable(animationImage);
								processingIcon.startAnimation(animation);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a "url" row made from prefix plus the part of the contact id between idStartIndex and
	 * the first "@". Example: id "x-bob@host" with start 2 gives prefix + "bob". Nothing is drawn
	 * when "@" is missing or sits at or before idStartIndex.
	 */
	private void drawURL(String prefix, int idStartIndex) {
		if (cle.getID().indexOf("@") > idStartIndex)
			drawAdditionalField("url", prefix + cle.getID().substring(idStartIndex, cle.getID().indexOf("@")), 100);
	}

	/**
	 * Sets the status text to the personal message, with newlines turned into spaces so it stays
	 * on one line. Without a message it uses the text for the current status. The icon follows the
	 * status. Both views are then set to GONE, so the values are filled in but not shown.
	 */
	private void setContactStatus() {
		TextView statusText = (TextView) contactInfoLayout.findViewById(R.id.status);
		ImageView statusIcon = (ImageView) contactInfoLayout.findViewById(R.id.statusicon);

		String psm = cle.getPsm();
		if (psm != null && !psm.equals("")) {
			psm = psm.replace("\n", " ");
			statusText.setText(psm);
		} else {
			statusText.setText(ResourceManager.getPsmByStatus(cle.getStatus()));
		}

		statusIcon.setImageResource(ResourceManager.getContactStatusImage(cle.getStatus()));
		statusText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);

		statusText.setVisibility(View.GONE);
		statusIcon.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writes the favorite flag back only if it differs from the value captured in onResume, so
		// an unchanged flag costs no update.
		if (cle != null && currentFavoriteState != cle.getIsFavorite()) {
			ContactListManager.getInstance().updateFavorite(cle, cle.getIsFavorite(), false);
		}

		// Paired with addNetListener in onResume, so avatar and user-info callbacks reach this
		// screen only between resume and pause.
		IMplusApp.getTransport().removeNetListener(netListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentFavoriteState = cle.getIsFavorite();

		IMplusApp.getTransport().addNetListener(netListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String headerString = "";
		View menuView = null;

		if (v instanceof TextView) {
			if (v.getId()== R.id.nickname) {
				headerString = getResources().getString(R.string.additional_contact_info_nick);
			} else if (v.getId()== R.id.status) {
				headerString = getResources().getString(R.string._status_field_cap);
			}

			menuView = v;
		} else if(v instanceof LinearLayout) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View nextChild = ((ViewGroup) v).getChildAt(i);

				if (i==0) {
					headerString = ((TextView)nextChild).getText().toString();
				} else if (i==1) {
					if (((nextChild instanceof HorizontalScrollView) || (nextChild instanceof ScrollView))) // for long ids
						menuView = ((ViewGroup)nextChild).getChildAt(0);
					else //for simple ids
						menuView = nextChild;
				}
			}
		}

		// Cuts the caption at its last colon, so "Nick:" becomes "Nick". A colon at index 0, or no
		// colon at all, leaves the string unchanged.
		int i = headerString.lastIndexOf(":");

		if (i>0 && i < headerString.length()) {
			headerString = headerString.substring(0, i);
		}

		if(menuView != null) {
			// The header is set and then cleared, so the menu shows no header. headerString still
			// fills the copy item's label.
			menu.setHeaderTitle(headerString);
			menu.clearHeader();

			// Adds the item only if the menu has no item with that id yet, and remembers the view
			// so the copy action can find it again.
			if (menu.findItem(menuView.getId()) == null) {
				contextMenuView = menuView;
				menu.add(Menu.NONE, menuView.getId(), Menu.NONE, getString(R.string.copy_menu_item, headerString));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TextView textView = null;
		// Uses the remembered view when its id matches the item, because ids can repeat. Otherwise
		// it falls back to the first view in the window with that id. For a row layout, the value
		// is found by MULTILINE_FIELD_ID inside that row.
		View selectedView = (contextMenuView != null && contextMenuView.getId() == item.getItemId()) ? contextMenuView : findViewById(item.getItemId());

		if (selectedView instanceof TextView) {
			textView = (TextView) selectedView;
		} else if (selectedView instanceof LinearLayout) {
			textView = (TextView) ((LinearLayout)selectedView).findViewById(MULTILINE_FIELD_ID);
		}

		if (textView != null)
			UIUtils.copyToClipboard(textView.getText(), this);

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_info, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (cle != null) {
			TransportManager transportManager = IMplusApp.getTransport();
			if (transportManager != null) {
				TransportDescriptor trDesc = transportManager.getDescriptor(cle.getTransport(), cle.getLgn());
				if (trDesc != null) {
					if (trDesc.isSupportContactBlocking()) {
						menu.findItem(R.id.menuBlockContact).setVisible(!cle.isBlocked());
						menu.findItem(R.id.menuUnblockContact).setVisible(cle.isBlocked());
					} else {
						menu.findItem(R.id.menuBlockContact).setVisible(false);
						menu.findItem(R.id.menuUnblockContact).setVisible(false);
					}

					menu.findItem(R.id.menuRenameContact).setVisible(trDesc.isSupportContactRename());
					menu.findItem(R.id.menuRemoveContact).setVisible(trDesc.isSupportContactDelete());
				}
			}

			if (TransportDescriptor.isBeep(cle.getTransport()))
				menu.findItem(R.id.menuUserInfo).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			case R.id.menuUserInfo:
				goToAddressBook();
				break;
			case R.id.menuRenameContact:
				ContactsFragment.showRenameContactDialog(cle, this, (TextView) contactInfoLayout.findViewById(R.id.nickname));
				break;
			case R.id.menuRemoveContact:
				ContactsFragment.showRemoveContactDialog(null, cle, this, true);
				break;
			// Blocking waits for the dialog's positive button, then blocks the contact, refreshes
			// the contacts list and re-runs setContactStatus. The return value comes from the
			// dialog helper. Unblocking below runs at once.
			case R.id.menuBlockContact:
				DialogInterface.OnClickListener blockPositiveListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MessageManager.getInstance().blockContact(cle);
						ContactsFragment.notifyInvalidateDataForContactsAdapter();
						setContactStatus();
					}
				};
				retVal = ContactsFragment.showBlockContactDialog(cle, this, blockPositiveListener);
				break;
			case R.id.menuUnblockContact:
				ContactsFragment.unBlockContact(cle);
				ContactsFragment.notifyInvalidateDataForContactsAdapter();
				setContactStatus();
				break;
			case R.id.menuOpenChat:
				ContactsFragment.openDialogWithUser(cle);
				break;
			default: {
				retVal = super.onOptionsItemSelected(item);
				break;
			}
		}

		return retVal;
	}

	/**
	 * Uses the contact's stored device-contact id. If that is -1, it looks one up by the contact's
	 * name. When both give -1 nothing happens. If opening the contacts entry fails, the error is
	 * logged and this screen stays open.
	 */
	private void goToAddressBook() {
		int idInDeviceCL = cle.getIdInDeviceCLStore();
		if (idInDeviceCL == -1)
			idInDeviceCL = DeviceContactsManager.getInstance().getContactId(cle.getName());

		if (idInDeviceCL != -1) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
			} catch (ActivityNotFoundException e) {
				Logger.e("can't show device contacts info. let's show im+ info. ActivityNotFoundException");
			} catch (Throwable t) {
				Logger.e("can't show device contacts info. let's show im+ info. Throwable", t);
			}
		}
	}

	/**
	 * Rebuilds every info row from userInfo. The spinner is stopped through a post to mHandler.
	 */
	private void drawAdditionalInfo(UserInfo userInfo) {
		parentLayout.removeAllViews();
		lastSeenReceived = false;

		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				if (processingIcon != null) {
					processingIcon.clearAnimation();
					processingIcon.setVisibility(View.GONE);
				}
			}
		});

		if (userInfo != null) {
			// Works on a clone so predefined keys can be removed as they are drawn, while values
			// are still read from the original table. Whatever is left in the clone is drawn
			// afterwards, with indices starting again at 0.
			Hashtable<String, String> hashtableClone = (Hashtable<String, String>) userInfo.getHashtable().clone();

			int predefinedCount = predefinedParameters.length;

			String key;
			for (int i = 0; i < predefinedCount; i++) {
				key = predefinedParameters[i];

				if (hashtableClone.containsKey(key)) {
					drawAdditionalField(key, userInfo.getHashtable().get(key) , i); 	// drawing additional fields
					hashtableClone.remove(key);
				}
			}

			int count = 0;
			if (!hashtableClone.isEmpty()) {
				// Leftover keys are drawn in the Hashtable's iteration order, which is not
				// defined. Their label is the raw key.
				Iterator<Map.Entry<String,  String>> iterator = hashtableClone.entrySet().iterator();

				Map.Entry<String, String> object;

				while (iterator.hasNext()) {
					object = iterator.next();

					drawAdditionalField(object.getKey(), object.getValue(), count);
					count++;
				}
			}
		}
	}

	/**
	 * Inflates one row: a caption from the known-key lookup (or the raw key), the value text, and
	 * ids for the row's layout and scroll views equal to the inflated item id plus count. The row
	 * is added to parentLayout through a post to mHandler, so rows appear in the order they were
	 * drawn once the posts run.
	 */
	private void drawAdditionalField(String parameterString, String value, int count) {
		Resources resources = IMplusApp.getInstance().getResources();
		boolean isMultiline = false;

		if ("fullname".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_fullname);
		} else if ("firstname".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_firstname);
		} else if ("middlename".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_middlename);
		} else if ("lastname".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_lastname);
		} else if ("nick".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_nick);
		} else if ("gender".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_gender);
		} else if ("age".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_age);
		} else if ("phone".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_phone);
		} else if ("mobile-phone".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_mobile_phone);
		} else if ("home-phone".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_home_phone);
		} else if ("work-phone".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_work_phone);
		} else if ("primary-email".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_primary_email);
		} else if ("email".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_email);
		} else if ("birthday".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_birthday);
		} else if ("description".equals(parameterString)) {
			isMultiline = true;
			parameterString = resources.getString(R.string.additional_contact_info_description);
		} else if ("interests".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_interests);
		} else if ("interests-popular".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_interests_popular);
		} else if ("url".equals(parameterString)) {
			parameterString = resources.getString(R.string.additional_contact_info_url);
        } else if ("lastSeen".equals(parameterString)) {
			// Last seen is drawn at most once per redraw of the rows. After one value parses, later calls
			// return before drawing anything. A value that fails to parse is shown raw and does
			// not block later ones.
			if (lastSeenReceived) return;
            parameterString = resources.getString(R.string.additional_contact_info_last_seen);

			try {
				// The number, minus Utils.getGateDiff(), is formatted as epoch milliseconds with
				// the device's long date format and time format, joined by ", ".
				long l = Long.parseLong(value) - Utils.getGateDiff();
				DateFormat dF = android.text.format.DateFormat.getLongDateFormat(IMplusApp.getInstance().getApplicationContext());
				DateFormat tF = android.text.format.DateFormat.getTimeFormat(IMplusApp.getInstance().getApplicationContext());
				value = dF.format(l) + ", " + tF.format(l);
				lastSeenReceived = true;
			} catch (NumberFormatException ex) {
				Logger.d("lastSeen parse error", ex);
			}
        }

		final LinearLayout itemLayout;

		itemLayout = (LinearLayout) ThemeUtils.getInflater(this).inflate(R.layout.ver4_contactinfo_additional_item, null);

		LinearLayout linearLayout = ((LinearLayout)itemLayout.findViewById(R.id.additionalContactInfoLayout));
		linearLayout.setId(itemLayout.getId() + count);
		registerForContextMenu(linearLayout);

		TextView parameterText = (TextView) itemLayout.findViewById(R.id.additionalContactInfoParameter);
		TextView infoValue = null;
		final ScrollView finalScrollView;
		ScrollView scrollView = null;

		HorizontalScrollView horizontalScrollView = ((HorizontalScrollView) itemLayout.findViewById(R.id.additionalContactInfoHScroll));
		horizontalScrollView.setId(itemLayout.getId() + count);

		// Only the "description" field is multiline. It uses the vertical scroll view and hides
		// the horizontal one.
		if (isMultiline) {
			scrollView = ((ScrollView) itemLayout.findViewById(R.id.additionalContactInfoVScroll));
			scrollView.setId(itemLayout.getId() + count);
			scrollView.setVisibility(View.VISIBLE);

			horizontalScrollView.setVisibility(View.GONE);

			infoValue = ((TextView) itemLayout.findViewById(R.id.additionalContactInfoValueMultiline));
		} else {
			infoValue = (TextView) itemLayout.findViewById(R.id.additionalContactInfoValue);
		}

		// Whichever value view is used gets the shared MULTILINE_FIELD_ID, which the copy action
		// searches for.
		infoValue.setId(MULTILINE_FIELD_ID);
		registerForContextMenu(infoValue);

		finalScrollView = scrollView;

		// On phones the caption is fixed to 70 times RESDENSITY pixels, for example 140 px at
		// density 2.0, and both text sizes are reduced.
		if (!IMplusApp.isTabletUI()) {
			LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) parameterText.getLayoutParams());
			params.width = (int) (70 * IMplusApp.RESDENSITY);

			parameterText.setTextSize(12);
			infoValue.setTextSize(14);
		}

		parameterText.setText(parameterString);

		// A null value is shown as an empty row, not skipped.
		if (value == null) value = "";
		infoValue.setText(value);

		parameterText.invalidate();
		infoValue.invalidate();

		// Once the multiline value is laid out, its line count is its height divided by its line
		// height. Example: 120 px / 40 px gives 3. At 3 or more lines the scroll view's height is
		// capped at 58 times RESDENSITY pixels, so long descriptions scroll.
		if (isMultiline) {
			ViewTreeObserver vto = infoValue.getViewTreeObserver();
			final TextView view = infoValue;

			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (view != null && itemLayout != null) {
						int lines = view.getHeight() / view.getLineHeight();

						if (lines >= 3) {
							LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) finalScrollView.getLayoutParams());
							params.height = (int) (58 * IMplusApp.RESDENSITY);

							if (finalScrollView != null)
								finalScrollView.invalidate();
						}
					}
				}
			});
		}

		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				parentLayout.addView(itemLayout);
			}
		});
	}

	/**
	 * Shows the contact-info avatar that AvatarManager returns for the given contact.
	 */
	private void updateAvatar(ContactListElement cle) {
		Drawable bitmap = AvatarManager.getAvatarForContactInfo(cle);

		avatar.setImageDrawable(bitmap);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		Dialog dialog;

		switch (id) {
			case 45:
				dialog = UIUtils.createOTROfferAlert(this);
				break;
			default:
				dialog = null;
		}

		return dialog;
	}

// Network listener interface implementation
	private final NetListener netListener = new NetListener() {

		@Override
		public void avatarUpdated(final ContactListElement sender, String path) {
			if (cle != null && sender != null && cle.getKey().equals(sender.getKey())) {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateAvatar(cle);
					}
				});
			}
		}

		@Override
		public void userInfoReceived(final UserInfo userInfo) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					drawAdditionalInfo(userInfo);
				}
			});
		}

	};


}
