/*
 * Shows the contact list as one flat ListView whose entries are either group header strings or
 * ContactRow items, all read from the shared ContactListAdapterData through the inner
 * ContactsBaseAdapter. Network, chat-state and preference listeners are registered once the
 * activity exists; they mostly post their work to IMplusApp.mHandler and then refresh the adapter
 * or the own-status panel. The lifecycle order matters: onActivityCreated sets the static inflater
 * and registers listeners, onStart builds a fresh adapter bound to the data, onStop unbinds it,
 * onPause and onResume save and restore the scroll position, and onDestroy unregisters the
 * listeners. Static helpers for the remove, rename and block dialogs and for opening chats can be
 * called from other screens, and they reach the newest fragment through the static instance field.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SkypeCallHelper;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.RateDialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Fragment for handling user contacts presentation. This is a main tab of app.
 * 
 */
public class ContactsFragment extends BaseListFragment implements AdapterView.OnItemClickListener, GestureDetector.OnGestureListener {

	/**
	 * Source tag passed to every FlurryManager.logAction call in this class, including the calls
	 * made from the static dialog helpers, so those actions are reported under this screen.
	 */
	private final static String STATISTIC_SOURCE_ID = "ContactsFragment";

	/**
	 * Current adapter. It is created in onStart and in settingsChanged and set to null in onStop,
	 * so the listener callbacks check it for null because they can run while no adapter is
	 * attached.
	 */
	private ContactsBaseAdapter adapter;

	/**
	 * The view that point contacts list.
	 */
	private ListView expListView;

	/**
	 * Shared by every fragment instance and by the adapter's row inflation. It is taken from the
	 * current activity's themed inflater in onActivityCreated, and must exist before the
	 * adapter inflates any row.
	 */
	private static LayoutInflater inflater;

	/**
	 * The view that point panel with own PSM.
	 */
	private TextView userPsm;

	/**
	 * The view that point panel with own position on map.
	 */
	private TextView userLocation;

	private Toast shownToast;

	/**
	 * Scroll state saved in onPause and applied in onResume through initListView(true). These
	 * fields are static, so a newly created fragment restores the position where the previous
	 * instance left off.
	 */
	private static int listFirstVisiblePosition = 0;
	private static int listGetTop = 0;

	/**
	 * Newest constructed fragment. The static helpers showRemoveContactDialog and
	 * notifyInvalidateDataForContactsAdapter use it to reach the live adapter without holding a
	 * fragment reference.
	 */
	private static ContactsFragment instance = null;

	/** Code of dialog for current window */
	public static int DIALOG_CODE = 1;

	public static int OPENED_DIALOG_ID = 2;

	/**
	 * Created only on the phone UI while MainActivity exists, and handed to MainActivity's tab
	 * gesture registration with this fragment as its listener. The gesture callbacks below consume
	 * nothing themselves.
	 */
	private GestureDetector gestureDetector;

	private ImageButton offlineContactsButton;

	/**
	 * View type ids returned by getItemViewType. TYPE_MAX_COUNT works out to 2, the value
	 * getViewTypeCount reports, and ListView requires every returned type id to be below that
	 * count.
	 */
	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final static int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	// View that contains offline contact button
	private ViewGroup offlineButtonWrapper;

	/**
	 * Each construction replaces the static instance, so the static helpers always act on the most
	 * recently created fragment.
	 */
	public ContactsFragment() {
		super();
		instance = this;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Returning false from the gesture callbacks reports the event as not consumed by this
	 * fragment.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Transport callbacks can arrive off the UI thread. Most of them post a Runnable to
	 * IMplusApp.mHandler before touching views, while the section-update callbacks only forward a
	 * delay to the data object.
	 */
	private final NetListener netListener = new NetListener() {

		// The contact and avatar arguments are ignored; every row is redrawn through
		// notifyDataSetChanged.
		public void avatarUpdated(ContactListElement cle, String stringAvatar) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// TODO invalidate only avatar for this USER
					ContactsFragment.this.notifyDataSetChanged();
				}
			});
		}

		// Neither the status nor the statusPSM argument is used. The text and icon are read back
		// from the transport at the moment the Runnable runs.
		public void globalStatusChanged(final byte status, final String statusPSM) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// Check account status view
					if (ContactsFragment.this.userPsm != null) {
						ContactsFragment.this.userPsm.setText(composeStatusPsmString());
						ContactsFragment.this.userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp
								.getTransport().getGlobalStatus()), null, null, null);
						// The location text appears only for one specific global status; see
						// updateUserPositionOnMap.
						ContactsFragment.this.updateUserPositionOnMap();
					}
				}
			});
		}

		/**
		 * Invoked when contact list roster of a transport is fully received.
		 * 
		 * @param transport
		 *            descriptor of the synched transport, may be null.
		 */
		public void contactListElementEndReceived(TransportDescriptor transport) {
			// A null descriptor is accepted. In that case no roster flag is set, but the delayed
			// section update still runs.
			if (transport != null) {
				transport.setRosterReceived(true);
			}
			// The field is read once into a local, so an onStop that clears the field between the
			// check and the call cannot cause a null dereference here.
			ContactsBaseAdapter currentAdapter = ContactsFragment.this.adapter;
			if (currentAdapter != null) {
				// Passes 100 milliseconds as millisInFuture to
				// ContactListAdapterData.restartTaskUpdateSection.
				currentAdapter.restartTaskUpdateSection(100);
			}
		}

		// Both arguments are ignored; the only effect is the same 100 ms section update, and only
		// while an adapter is attached.
		public void endStatusListReceived(char tr, String currentAccount) {
			if (ContactsFragment.this.adapter != null) {
				ContactsFragment.this.adapter.restartTaskUpdateSection(100);
			}
		}

		public void connectionSuccessful(char transport, String currentAccount, byte status) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// View and adapter updates are wrapped so that any exception is logged instead
					// of propagated, which lets the rate-dialog prompt after the catch still run.
					try {
						if (ContactsFragment.this.userPsm != null) {
							ContactsFragment.this.userPsm.setText(composeStatusPsmString());
							ContactsFragment.this.userPsm.setCompoundDrawablesWithIntrinsicBounds(
									ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
							ContactsFragment.this.updateUserPositionOnMap();
						}
						if (ContactsFragment.this.adapter != null) {
							ContactsFragment.this.adapter.restartTaskUpdateSection(100);
							ContactsFragment.this.adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						Logger.e("Error in connectionSuccessful() handler in CL", e);
					}
					// Prompt user to rate the app
					RateDialogManager.processRateDialog(ContactsFragment.this.getActivity());
				}
			});

		}

		/**
		 * Callback method invoked when some transport gets disconnected from the server. At least one transport gets disconnected and the
		 * application may still be functional until all transports are disconnected.
		 * 
		 * @param login
		 *            login of the disconnected transport
		 */
		public void transportDisconnected(char transport, String login) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// The panel switches to offline only when no transport is still connected;
					// while at least one is connected, the PSM text is left as it was.
					if (ContactsFragment.this.userPsm != null) {
						if (!IMplusApp.getTransport().hasConnectedTransports()) {
							// No connections - there is no use to show PSM
							// instead of offline
							ContactsFragment.this.userPsm.setText(IMplusApp.getTransport().hasConnectedTransports() ? composeStatusPsmString()
									: IMplusApp.getInstance().getString(R.string.st_offline));

							ContactsFragment.this.userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager
									.getImageByGlobalStatus(6), null, null, null);
							ContactsFragment.this.updateUserPositionOnMap();
						}
					}

					// Runs even when userPsm is absent, so the adapter data is rebuilt after every
					// disconnect.
					ContactsFragment.this.onCLChanged();
				}
			});
		}

		public void transportAvatarUpdated(char transport, String login) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {

				}
			});
		}

		public void messageReceived(Message msg, char transport, String from, String dialogKey, boolean isPushMessage) {
			// A redraw is scheduled only for a non-null message whose key matches an element in
			// the contact list. The lookup runs on the calling thread, and only the redraw is
			// posted.
			if ((msg != null) && (IMplusApp.getContactList() != null)) {
				ContactListElement sender = IMplusApp.getContactList().get(msg.getKey());
				if (sender != null) {
					IMplusApp.mHandler.post(new Runnable() {
						public void run() {
							// TODO invalidate only new message icon
							ContactsFragment.this.notifyDataSetChanged();
						}
					});
				}
			}
		}
	};

	/**
	 * Registered with MessageManager. Only noUnreadMessages and dialogOpened trigger a redraw, and
	 * dialogOpened does nothing for null content.
	 */
	private ChatsStateListener chatsStateListener = new ChatsStateListener() {

		public void noUnreadMessages() {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// TODO removal unread messages only
					notifyDataSetChanged();
				}
			});
		}

		public void noOpenedDialogs() {
		}

		public void dialogOpened(DialogContent dialogContent) {
			if (dialogContent == null)
				return;
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// TODO invalidate only chat pointer
					notifyDataSetChanged();
				}
			});
		}

		public void dialogClosed(final String dialogID) {
		}
	};

	/**
	 * Held statically so unregisterListeners can remove the exact object that
	 * registerPreferencesListener added.
	 */
	private static PreferencesListener prefListener;

	/**
	 * Register preferences listener
	 */
	private void registerPreferencesListener() {
		// prefListener is static and is only built when it is null. unregisterListeners removes
		// and clears it, so the next fragment registers its own.
		prefListener = new PreferencesListener() {
			// List of keys we are interested in
			private String[] keys = { "compactmode", "contacts_sorting_types_list", "showofflinegroup",
					"hideoffline", "roundavatars" };

			// Keys outside the five listed ones return at once without posting anything, so
			// unrelated setting changes do not rebuild the list.
			@Override
			public void settingsChanged(final String key) {
				// Are we interested?
				if (!ArrayUtils.contains(keys, key)) {
					return;
				}

				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						// Some locations could call this from non-UI thread
						ContactsFragment.this.settingsChanged();
					}
				});
			}
		};
		Preferences.addPreferencesListener(prefListener);
	}

	/**
	 * Reacts to changing of settings
	 */
	private void settingsChanged() {
		// The order matters. initListView(false) refreshes the dividers and the offline button
		// without moving the scroll position. updateComparator runs before the new adapter is
		// built so the rebuilt rows use the new sort. The ContactsBaseAdapter constructor then
		// rebinds the shared data to the new adapter, and initAdapterInUI fills it.
		initListView(false);
		IMplusApp.getContactList().getContactListAdapter().updateComparator();
		adapter = new ContactsBaseAdapter(IMplusApp.getInstance(), IMplusApp.getContactList().getContactListAdapter());
		this.setListAdapter(adapter);
		adapter.initAdapterInUI();
	}

	/**
	 * Delegates to the data's initAdapter; it does nothing while no adapter is attached.
	 */
	private void onCLChanged() {
		if (adapter != null) {
			adapter.initAdapter();
		}
	}

	/**
	 * Make some initialization of list view
	 */
	private void initListView(boolean isSetSelectionFromTop) {
		// Tune list view dividers
		UIUtils.tuneListViewDividers(expListView);

		// Restore scroll position
		if (isSetSelectionFromTop) {
			// Failures from restoring the position are logged and not rethrown, so the rest of the
			// list setup still runs on resume.
			try {
				expListView.setSelectionFromTop(listFirstVisiblePosition, listGetTop);
			} catch (Exception e) {
				Logger.e("ContactsListContactListFragment->initListView->setSelectionFromTop", e);
			}
		}

		// Set background for offline button wrapper
		if (offlineButtonWrapper != null) {
			offlineButtonWrapper.setBackgroundResource(ThemeUtils.getOfflineContactsButton(R.drawable.ver4_contact_own_panel_selector_black,
					R.drawable.ver4_contact_own_panel_selector));
		}

		// Set image for offline button
		if (offlineContactsButton != null) {

			// The image is chosen from two flags, with three combinations mapped. For example,
			// offline group off and hide-offline on gives variant 01; both off gives 02; group on
			// and hide off gives 03. With both flags on, the button keeps whatever image it
			// already has.
			boolean showOfflineGroup = SettingsManager.isShowOfflineGroupEnable();
			boolean hideOfflineContacts = SettingsManager.isHideOfflineEnabled();

			if ((!showOfflineGroup) && (hideOfflineContacts)) {
				offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(R.drawable.offline_black_01, R.drawable.offline_white_01));
			} else if ((!showOfflineGroup) && (!hideOfflineContacts)) {
				offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(R.drawable.offline_black_02, R.drawable.offline_white_02));
			} else if ((showOfflineGroup) && (!hideOfflineContacts)) {
				offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(R.drawable.offline_black_03, R.drawable.offline_white_03));
			}
		}
	}

	/**
	 * Make all registration needed
	 */
	private void registerListeners() {
		// The null check keeps a repeated onActivityCreated from adding a second preferences
		// listener while the static one is still registered.
		if (prefListener == null) {
			registerPreferencesListener();
		}

		// netListener and chatsStateListener are per-instance fields. They are added here and
		// removed in unregisterListeners, which onDestroy calls.
		IMplusApp.getTransport().addNetListener(netListener);
		MessageManager.getInstance().addMsListener(chatsStateListener);
	}

	/**
	 * Make all unregistration needed
	 */
	private void unregisterListeners() {
		// Clearing the static prefListener after removing it lets the next registerListeners build
		// a new one that calls back into the new fragment.
		IMplusApp.getTransport().removeNetListener(netListener);
		MessageManager.getInstance().removeMsListener(chatsStateListener);
		Preferences.removePreferencesListener(prefListener);
		prefListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.ver4_contacts_activity, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		expListView = getListView();

		// onActivityCreated runs before onStart in the fragment lifecycle, so the static inflater
		// is set before the adapter created in onStart inflates any row.
		inflater = ThemeUtils.getInflater(getActivity());

		// Looks up the customempty container inside the list's empty view. The contacts empty
		// layout inflated on the next line is added to it at the end of this method.
		LinearLayout emptyContainer = (LinearLayout) getListView().getEmptyView().findViewById(R.id.customempty);
		ViewGroup emptyLayout = (ViewGroup) inflater.inflate(R.layout.ver4_contacts_empty, null);

		// Register all listeners
		registerListeners();

		// Register context menu
		registerForContextMenu(expListView);

		// set listener on item click
		expListView.setOnItemClickListener(this);

		// Each row moved to the scrap heap has its drawing cache destroyed. This pairs with the
		// row inflaters, which disable the drawing cache on every new row.
		expListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			public void onMovedToScrapHeap(View view) {
				if (view != null) {
					view.destroyDrawingCache();
				}
			}
		});

		UIUtils.tuneListViewDividers(expListView);

		// Check account status view
		View statusPanel = getActivity().findViewById(R.id.account_own_wrapper);

		// The own-status panel is hidden on the tablet UI, and also whenever the
		// account_own_status view is found.
		if (IMplusApp.isTabletUI()) {
			statusPanel.setVisibility(View.GONE);
		}
		userPsm = (TextView) getActivity().findViewById(R.id.account_own_status);
		userLocation = (TextView) getActivity().findViewById(R.id.account_own_position_on_map);

		if (userPsm != null) {
			statusPanel.setVisibility(View.GONE);
		}
		// Runs after userLocation is looked up, so the position text matches the current global
		// status.
		updateUserPositionOnMap();

		offlineContactsButton = (ImageButton) getActivity().findViewById(R.id.offline_contacts_btn);
		offlineButtonWrapper = (LinearLayout) getActivity().findViewById(R.id.offline_button_wrapper);
		getActivity().findViewById(R.id.status_delimiter).setVisibility(View.GONE);

		// Simple mode this views should be hidden
		offlineContactsButton.setVisibility(View.GONE);
		offlineButtonWrapper.setVisibility(View.GONE);

		// Add custom view on empty view
		emptyContainer.addView(emptyLayout);

		// Gestures are registered only on the phone UI while the MainActivity instance exists.
		// Both the contacts frame and the list are registered, and any Throwable is logged so the
		// rest of the setup is not interrupted.
		if ((!IMplusApp.isTabletUI()) && (MainActivity.getInstance() != null)) {
			gestureDetector = new GestureDetector(getActivity(), this);
			try {
				MainActivity.getInstance().addTabGestureListener(this, getActivity().findViewById(R.id.frameContactsLinearLayout),
						gestureDetector);
				MainActivity.getInstance().addTabGestureListener(this, getListView(), gestureDetector);
			} catch (Throwable e) {
				Logger.e("Exception while add listeners at Contacts tab");
			}
		}
	}

	/**
	 * Shows the transport's map position only when the global status equals 7 and clears the text
	 * otherwise. It does nothing when the view is absent.
	 */
	private void updateUserPositionOnMap() {
		if (userLocation != null) {
			if (IMplusApp.getTransport().getGlobalStatus() == 7) {
				userLocation.setText(IMplusApp.getTransport().getPositionOnMap());
			} else {
				userLocation.setText("");
			}
		}
	}

	/**
	 * Static so that code without a fragment can use it; it returns the transport's status message
	 * unchanged.
	 */
	public static String composeStatusPsmString() {
		return IMplusApp.getTransport().getStatusMessage();
	}

	/**
	 * Invalidates any previous adapter, then builds a new one. Its constructor binds it to the
	 * shared ContactListAdapterData, so data changes are routed to the adapter shown on screen.
	 */
	@Override
	public void onStart() {
		super.onStart();

		ContactListAdapterData contactListAdapter = IMplusApp.getContactList().getContactListAdapter();
		if (adapter != null)
			adapter.notifyDataSetInvalidated();

		adapter = new ContactsBaseAdapter(getActivity(), contactListAdapter);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Teardown order: invalidate the adapter, detach it from the list (exceptions are ignored),
	 * then removeAdata unbinds it from the shared data. Clearing the field makes the listener
	 * callbacks skip their adapter work until onStart.
	 */
	@Override
	public void onStop() {
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();

			try {
				setListAdapter(null);
			} catch (Exception e) {
			}

			adapter.removeAdata();
			adapter = null;
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		// Restores the saved scroll position through initListView(true), except while the
		// application is exiting.
		super.onResume();
		// If we are not in the exit state
		if (!ExitApplicationProcessor.getInstance().isExitState()) {
			initListView(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Store position
		if (expListView != null) {
			// The first visible child's offset is stored as the offset that setSelectionFromTop
			// gets back in onResume.
			listFirstVisiblePosition = expListView.getFirstVisiblePosition();
			View firstChild = expListView.getChildAt(0);
			// An empty list has no child at index 0, so the offset falls back to 0.
			listGetTop = firstChild != null ? firstChild.getTop() - expListView.getPaddingTop() : 0;
		} else {
			listFirstVisiblePosition = 0;
			listGetTop = 0;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listeners are removed only here. A fragment that is stopped but not destroyed keeps
		// receiving callbacks, and those callbacks find the adapter field null.
		unregisterListeners();
	}

	/**
	 * Only the registration item's visibility is changed here; every other menu item keeps its
	 * current state.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If not licensed
		if (("market".equals("licenced")) && (!SettingsManager.isLicenced())) {
			// Add registration button
			MenuItem registration = menu.findItem(R.id.menuRegistration);
			registration.setVisible(true);
		} else {
			// Do not show it in other case
			MenuItem registration = menu.findItem(R.id.menuRegistration);
			registration.setVisible(false);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The long-pressed entry decides the menu. A contact row inflates contacts_context and
		// then hides items according to the contact and its transport. A group header, for which
		// getChild returns null, inflates the group menu with open-all and close-all.
		if (menuInfo != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ContactRow contact = adapter.getChild(info.position);

			if (contact != null) {
				getActivity().getMenuInflater().inflate(R.menu.contacts_context, menu);
				ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());

				TransportDescriptor trDesc = null;
				if (cle != null) {
					if (IMplusApp.getTransport() != null) {
						// The descriptor is looked up by transport character and login. It stays
						// null when there is no transport, and then the rename, delete, history
						// and block items keep their inflated visibility.
						trDesc = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
					}

					// The Skype call item is kept only for contacts on transport 'K' whose status
					// is not 6.
					if (cle.getTransport() != 'K') {
						// Disable call menu item for non-skype contacts
						menu.findItem(R.id.menuContextCallSkype).setVisible(false);
					} else {
						if (cle.getStatus() == 6) {
							// disable call if contact is offline
							menu.findItem(R.id.menuContextCallSkype).setVisible(false);
						}
					}

					// The remove-from-favorites item is hidden for every contact row.
					menu.findItem(R.id.menuContextRemoveFromFavorites).setVisible(false);

					// The add-contact item is shown only for elements that did not come from the
					// contact list.
					if (!cle.isFromCL()) {
						menu.findItem(R.id.menuContextAddContact).setVisible(true);
					}

					if (trDesc != null) {
						if (!trDesc.isSupportContactRename()) {
							// Contact rename not supported
							menu.findItem(R.id.menuContextRenameContact).setVisible(false);
						}

						if (!trDesc.isSupportContactDelete()) {
							// Delete contact is not supported
							menu.findItem(R.id.menuContextRemoveContact).setVisible(false);
						}

						if (trDesc.isBeepNew()) {
							// Show history is not supported
							menu.findItem(R.id.menuContextHistory).setVisible(false);
						}
					}
				}

				// When the contact is blocked and a descriptor exists, unblock is shown if the
				// transport supports blocking and block is hidden. Otherwise, with a descriptor,
				// the reverse applies. Without a descriptor, neither item is changed.
				if ((cle != null) && (trDesc != null) && (cle.isBlocked())) {
					// Show unblock menu if contact is blocked
					menu.findItem(R.id.menuContextUnblockContact).setVisible(trDesc.isSupportContactBlocking());
					menu.findItem(R.id.menuContextBlockContact).setVisible(false);
				} else {
					if (trDesc != null) {
						// Show block menu if contact is unblocked
						menu.findItem(R.id.menuContextUnblockContact).setVisible(false);
						menu.findItem(R.id.menuContextBlockContact).setVisible(trDesc.isSupportContactBlocking());
					}
				}

				menu.setHeaderTitle(contact.getNick());
			} else {
				getActivity().getMenuInflater().inflate(R.menu.contacts_group_context, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		// The row is resolved again from the menu info position because the list may have changed
		// since the menu opened. Ids not handled here fall through to the superclass result.
		if ((adapter != null) && (item != null) && (item.getMenuInfo() != null)) {

			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (adapterContextMenuInfo != null) {
				ContactRow contact = adapter.getChild(adapterContextMenuInfo.position);
				if (contact != null) {
					final ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());

					switch (item.getItemId()) {
					case R.id.menuContextCallSkype:
						if (cle != null) {
							SkypeCallHelper.callOnSkypeAccount(getActivity(), cle.getID());
						}
						result = true;
						break;
					case R.id.menuContextAddToFavorites:
						if (cle != null) {
							ContactListManager.getInstance().updateFavorite(cle, true, true);
						}
						result = true;
						break;
					case R.id.menuContextRemoveFromFavorites:
						if (cle != null) {
							ContactListManager.getInstance().updateFavorite(cle, false, true);
						}
						result = true;
						break;
					case R.id.menuContextHistory:
						FlurryManager.logAction("history", STATISTIC_SOURCE_ID);
						// Start history activity
						showHistory(cle);
						result = true;
						break;
					case R.id.menuContextUserInfo:
						FlurryManager.logAction("contact-info", STATISTIC_SOURCE_ID);
						IMplusActivity.showContactInfo(getActivity(), cle);
						result = true;
						break;
					case R.id.menuContextRenameContact:
						showRenameContactDialog(cle, getActivity(), null);
						result = true;
						break;
					case R.id.menuContextBlockContact:
						// This listener runs only if the user confirms. It blocks through
						// MessageManager, invalidates this list through the static helper, and on
						// the tablet UI also invalidates the open chat's message list.
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MessageManager.getInstance().blockContact(cle);
								notifyInvalidateDataForContactsAdapter();
								if (IMplusApp.isTabletUI()) {
									ChatFragment cf = ChatFragment.getInstance();
									if (cf != null) {
										cf.notifyInvalidateDataForMessageAdapter();
									}
								}
							}
						};
						// showBlockContactDialog returns true on every path, including its early
						// return.
						result = showBlockContactDialog(cle, getActivity(), positiveListener);
						break;
					case R.id.menuContextUnblockContact:
						// Unblocking happens immediately, with no confirmation, followed by the
						// same invalidation that the block path uses.
						result = unBlockContact(cle);
						notifyInvalidateDataForContactsAdapter();
						if (IMplusApp.isTabletUI()) {
							ChatFragment cf = ChatFragment.getInstance();
							if (cf != null) {
								cf.notifyInvalidateDataForMessageAdapter();
							}
						}
						result = true;
						break;
					case R.id.menuContextRemoveContact:
						// finishActivity is false because this screen stays open after the
						// removal.
						showRemoveContactDialog(contact, cle, getActivity(), false);
						result = true;
						break;
					default:
						result = super.onContextItemSelected(item);
						break;
					}

				} else {
					// A group header offers open-all and close-all, which update the open state of
					// every group in the data.
					switch (item.getItemId()) {
					case R.id.menuContactGroupOpenAll:
						adapter.setAllGroupsOpened(true);
						result = true;
						break;
					case R.id.menuContactGroupCloseAll:
						adapter.setAllGroupsOpened(false);
						result = true;
						break;
					default:
						result = super.onContextItemSelected(item);
						break;
					}
				}
			}

		}

		return result;
	}

	/**
	 * Static so that other screens can reuse it, with finishActivity closing the given activity
	 * after removal. Nothing happens until the user confirms with yes. A Yahoo ('Y') contact that
	 * is not blocked and not in the address-book group gets a second question, and both of its
	 * answers delete the element. Every other contact is only hidden from the list with
	 * setVisibleInCL(false) instead of being removed.
	 */
	public static void showRemoveContactDialog(final ContactRow contact, final ContactListElement cle, final Activity activity,
			final boolean finishActivity) {

		FlurryManager.logAction("delete-contact", STATISTIC_SOURCE_ID);

		new SafeAlertDialog.Builder(activity, "Remove contact").setMessage(R.string._shure_remove_contact).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (cle != null) {
							// skip question about yahoo contact removal from logical group
							if ((cle.getTransport() == 'Y') && (!cle.isBlocked())
									&& ((contact == null) || (!StringUtils.equals(contact.getGroup(),
											IMplusApp.getInstance().getString(R.string.address_book))))) {
								// The first dialog is cancelled before the second is built. An
								// IllegalArgumentException from that cancel is ignored so the
								// second dialog is still shown.
								try {
									UIUtils.safeDialogCancel(dialog);
								} catch (IllegalArgumentException e) {

								}

								new SafeAlertDialog.Builder(activity, "Remove from Yahoo").setMessage(
										IMplusApp.getInstance().getString(R.string.remove_from_yah_addrrss_book1)
												+ " " + cle.getName() + " "
												+ IMplusApp.getInstance().getString(R.string.remove_from_yah_addrrss_book2)).setPositiveButton(
										R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// The yes and no answers run the same deletion
												// steps; they differ only in the boolean passed to
												// sendDelContact.
												IMplusApp.getTransport().sendDelContact(cle, true);
												IMplusApp.getContactList().removeElement(cle);
												DialogManager.deleteContact(cle);
												MessageManager.getInstance().clearMessagesASync(cle, null);
												if (finishActivity && activity != null) {
													activity.finish();
												}
											}
										}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										IMplusApp.getTransport().sendDelContact(cle, false);
										IMplusApp.getContactList().removeElement(cle);
										DialogManager.deleteContact(cle);
										MessageManager.getInstance().clearMessagesASync(cle, null);
										if (finishActivity && activity != null) {
											activity.finish();
										}
									}
								}).show();
							} else {
								// Non-Yahoo path: sends the delete with false, hides the element,
								// closes its dialog and clears its messages asynchronously.
								IMplusApp.getTransport().sendDelContact(cle, false);
								cle.setVisibleInCL(false);
								// instance may be null when this helper is called before any
								// fragment exists; the list refresh is then skipped.
								if ((instance != null) && (instance.adapter != null)) {
									instance.notifyDataSetChanged();
								}
								DialogManager.deleteContact(cle);
								MessageManager.getInstance().clearMessagesASync(cle, null);
								if (finishActivity && activity != null) {
									activity.finish();
								}
							}
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	/**
	 * cle must be non-null, because its name is read while the dialog is built. The text field
	 * starts with the current name and the cursor at the end. OK sends the trimmed name and
	 * mirrors it into the optional titleView, and both buttons hide the keyboard.
	 */
	public static void showRenameContactDialog(final ContactListElement cle, final Activity activity, final TextView titleView) {

		FlurryManager.logAction("rename-contact", STATISTIC_SOURCE_ID);

		final EditText nickView = new EditText(activity);
		nickView.setSingleLine();
		nickView.setText(cle.getName());
		nickView.setSelection(cle.getName().length());

		new SafeAlertDialog.Builder(activity, "Rename contact").setTitle(
				IMplusApp.getInstance().getString(R.string.rename) + " " + cle.getName()).setView(nickView).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (cle != null) {
							// Surrounding whitespace is trimmed, so "  Ann " is sent as "Ann".
							String contactName = nickView.getText().toString().trim();
							IMplusApp.getTransport().sendRenameContact(cle, contactName);
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(nickView.getWindowToken(), 0);
							if (titleView != null) {
								titleView.setText(contactName);
							}
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nickView.getWindowToken(), 0);
			}
		}).show();

		// After the dialog is shown, the keyboard is forced open so the name can be edited right
		// away; both dialog buttons hide it again.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm
				.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						0);
	}

	/**
	 * Logs the action and delegates to MessageManager. It returns true on every call, which the
	 * context-menu handler uses as its handled result.
	 */
	public static boolean unBlockContact(final ContactListElement cle) {
		FlurryManager.logAction("unblock-contact", STATISTIC_SOURCE_ID);
		MessageManager.getInstance().unblockContact(cle);
		return true;
	}

	/**
	 * The caller's positiveListener does the actual blocking, and the no button does nothing. With
	 * a null contact or activity, no dialog is shown and true is still returned.
	 */
	public static boolean showBlockContactDialog(final ContactListElement cle, final Activity activity,
			DialogInterface.OnClickListener positiveListener) {
		if ((cle == null) || (activity == null)) {
			return true;
		}
		FlurryManager.logAction("block-contact", STATISTIC_SOURCE_ID);

		new SafeAlertDialog.Builder(activity, "Block contact").setMessage(R.string._shure_block_contact).setPositiveButton(R.string.yes,
				positiveListener).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();

		return true;
	}

	/**
	 * Notify fragment and adapter to redraw views.
	 */
	public static void notifyInvalidateDataForContactsAdapter() {
		if (instance != null && instance.adapter != null) {
			instance.adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Instance-level counterpart of the static helper. It uses notifyDataSetChanged, so rows are
	 * rebound in place rather than the adapter being invalidated.
	 */
	private void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the adapter attached to the clicked AdapterView rather than the field. A contact row
	 * opens its chat, and a header toggles its group with the new state saved.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		ContactsBaseAdapter adapter = (ContactsBaseAdapter) adapterView.getAdapter();
		ContactRow contact = adapter.getChild(position);
		if (contact != null) {
			ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
			if (cle != null) {
				FlurryManager.logAction("open-chat", STATISTIC_SOURCE_ID);
				openChatDialog(cle);
			}
		} else {
			int groupPosition = adapter.getGroupIndexByPosition(position);

			// -1 means the clicked entry is not a header string, so only a debug line is logged.
			if (groupPosition == -1) {
				Logger.d("onItemClick - Can't found group in position" + position);
			} else {
				boolean opened = adapter.groups_isOpened(groupPosition);
				adapter.groups_setOpened(groupPosition, !opened, true);
				// Make group visible
				if (!opened && (adapter.getContactAmount(groupPosition) + position > expListView.getLastVisiblePosition())) {
					expListView.setSelectionFromTop(position, 0);
				}
			}
		}
	}

	/**
	 * Opens chat dialog with user from contact list.
	 * 
	 * @param user
	 *            buddy to send message
	 */
	private void openChatDialog(final ContactListElement user) {
		openDialogWithUser(user);
	}

	/**
	 * Opens selected user dialog.
	 * 
	 * @param user
	 *            dialog user
	 */
	public static void openDialogWithUser(ContactListElement user) {
		// Prefers an existing one-to-one dialog that has an owner element and that DialogManager
		// still knows by key; otherwise showDialogFor opens one for the user. The Hashtable is
		// cloned so iteration is not affected by changes to the user's dialogs. Its iteration
		// order is unspecified, so when several dialogs match, which one opens is not defined.
		if (user != null) {
			if (user.getCountOfDialogs() > 0) {
				Hashtable<String, DialogContent> dialogs = (Hashtable<String, DialogContent>) user.getDialogs().clone();
				DialogContent contentDialog = null;
				Iterator<Map.Entry<String, DialogContent>> iterator = dialogs.entrySet().iterator();
				while (iterator.hasNext()) {
					DialogContent dialogContent = iterator.next().getValue();
					if (dialogContent != null && !dialogContent.isConference() && dialogContent.getCleOwnerDialog() != null) {
						if (DialogManager.getDialogByKey(dialogContent.getDialogKey()) != null) {
							contentDialog = dialogContent;
							break;
						}
					}
				}
				if (contentDialog != null) {
					DialogManager.showDialog(contentDialog);
					return;
				}
			}
			DialogManager.showDialogFor(user);
		}

	}

	private void showHistory(ContactListElement cle) {
		// Finds the dialog whose first user equals this contact's key and saves its messages
		// before HistoryActivity opens. The contact key travels as the "cleKey" extra, with
		// request code 1.
		Hashtable<String, DialogContent> dialogs = cle.getDialogs();
		Enumeration<DialogContent> enumDialog = dialogs.elements();
		DialogContent need = null;
		while (enumDialog.hasMoreElements()) {
			DialogContent curDialog = enumDialog.nextElement();
			Vector<String> users = curDialog.getUsers();
			if (users.size() > 0) {
				if (StringUtils.equals(users.get(0), cle.getKey())) {
					need = curDialog;
					break;
				}
			}
		}

		if (need != null) {
			need.saveMessages();
		}

		Intent in = new Intent(getActivity(), HistoryActivity.class);
		in.putExtra("cleKey", cle.getKey());
		startActivityForResult(in, 1);
	}

	/**
	 * Holder of a contact row's child views, stored as the row's tag so that reused rows skip
	 * findViewById.
	 */
	public static class ContactViewHolder {
		CircleImageView avatar;
		ImageView trIcon;
		TextView nickView;
		TextView statusView;
		TextView unreadCounterView;
		ImageView chat_pointer;
		ImageView onlineNotifIcon;
		CheckBox invite;
	}

	/**
	 * Holder of a header row's views. getGroupView checks the tag's type to tell header views
	 * apart from contact views.
	 */
	private static class ContactGroupViewHolder {
		ImageView groupImage;
		ImageView messageImage;
		TextView groupName;
		TextView groupSize;
	}

	/**
	 * Flat adapter over adata's data table, where String entries are headers and ContactRow
	 * entries are contacts. It binds itself to the data in its constructor and unbinds in
	 * removeAdata, and it delegates section indexing for FastScrollView.
	 */
	private class ContactsBaseAdapter extends BaseAdapter implements FastScrollView.SectionIndexer {

		private ContactListAdapterData adata = null;

		/**
		 * Arrow bitmaps are decoded once per adapter from theme-selected resources, so a theme
		 * change is picked up when a new adapter is built.
		 */
		Bitmap openedGroupArrow;
		Bitmap closedGroupArrow;

		public ContactsBaseAdapter(Context context, ContactListAdapterData data) {
			openedGroupArrow = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
					ThemeUtils.getGroupArrow(true));
			closedGroupArrow = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
					ThemeUtils.getGroupArrow(false));

			adata = data;
			// Registers this adapter with the shared data so that updates reach the adapter
			// currently on screen.
			data.setAdapter(this);
		}

		/**
		 * After this call, getCount returns 0 and getChild returns null.
		 */
		public void removeAdata() {
			if (adata != null) {
				adata.removeAdapter();
				adata = null;
			}
		}

		public void initAdapter() {
			if (adata != null) {
				adata.initAdapter();
			}
		}

		public void initAdapterInUI() {
			if (adata != null) {
				adata.initAdapterInUI();
			}
		}

		public void restartTaskUpdateSection(long millisInFuture) {
			if (adata != null) {
				adata.restartTaskUpdateSection(millisInFuture);
			}
		}

		/**
		 * Returns null when the adapter is detached, when the position is at or past the table
		 * size, or when the entry is a header string.
		 */
		public ContactRow getChild(int position) {
			return adata != null && position < adata.datatable_size() && adata.datatable_get(position) instanceof ContactRow ? (ContactRow) adata
					.datatable_get(position) : null;
		}

		public int getCount() {
			return adata != null ? adata.datatable_size() : 0;
		}

		public ContactRow getItem(int position) {
			return getChild(position);
		}

		public long getItemId(int position) {
			// The id is the position itself, so ids do not follow an item when the table changes.
			return position;
		}

		/*
		 * Returns submitted type
		 */
		public int getItemViewType(int pos) {
			// Header strings map to TYPE_SEPARATOR; contacts and out-of-range positions map to
			// TYPE_ITEM. Keeping two types stops ListView from offering a header view for reuse as
			// a contact row.
			return (pos >= 0 && pos < adata.datatable_size() ? adata.datatable_get(pos) instanceof String : false) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		/*
		 * Returns count of types
		 */
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}

		public int getPositionForSection(int section) {
			// Section lookups return position 0 while the adapter is detached.
			return adata != null ? adata.getPositionForSection(section) : 0;
		}

		public int getSectionForPosition(int position) {
			return adata.getSectionForPosition(position);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public ContactListAdapterData.CustomSection[] getSections() {
			return adata.getSection();
		}

		/*
		 * For group items returns view with group header, that consists of a name of group and small info about group elements count.
		 * 
		 * For contact items returns view consisting of contact icon, nick name, status message,
		 * status and transport indication icons
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Dispatches each entry by type. Any exception while binding clears convertView, so
			// the fallback below inflates a fresh row. Fallback rows, including those for
			// out-of-range positions, are hidden placeholders.
			View view = null;
			if (pos >= 0 && pos < adata.datatable_size()) {
				Object item = adata.datatable_get(pos);
				try {
					if (item instanceof String) {
						view = getGroupView(adata.groups_indexOf((String) item), convertView);
					} else {
						view = getContactView(convertView, (ContactRow) item);
					}
				} catch (Throwable e) {
					// Workaround for ClassCastException at android.widget.TextView.setText
					// Reset view to default state
					Logger.d("Try to catch ClassCastException at android.widget.TextView.setText");
					convertView = null;
				}

			}
			if (view == null) {
				// The placeholder uses the static inflater that onActivityCreated set.
				view = convertView != null ? convertView : ContactsFragment.inflater.inflate(R.layout.ver4_contact_item, null);
				view.setVisibility(View.GONE);
			}

			return view;
		}

		private View getContactView(View view, ContactRow contactRow) {
			ContactViewHolder viewHolder;
			// A view without a tag gets a new holder. A reused view keeps its holder and first has
			// its avatar visibility and unread counter reset.
			if (view == null || view.getTag() == null) {
				view = inflateNewContactsItemView();

				viewHolder = new ContactViewHolder();
				viewHolder.avatar = (CircleImageView) view.findViewById(R.id.contact_avatar);

				// Init avatar size
				viewHolder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
				viewHolder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;

				// Corner radius settings
				viewHolder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());

				viewHolder.trIcon = (ImageView) view.findViewById(R.id.contact_tr_icon);
				viewHolder.nickView = (TextView) view.findViewById(R.id.contact_nick);
				viewHolder.statusView = (TextView) view.findViewById(R.id.contact_status);
				viewHolder.unreadCounterView = (TextView) view.findViewById(R.id.contact_unread_count);
				viewHolder.chat_pointer = (ImageView) view.findViewById(R.id.contacts_open_chat_pointer);
				viewHolder.onlineNotifIcon = (ImageView) view.findViewById(R.id.online_notif_icon_contact_view);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ContactViewHolder) view.getTag();
				resetContactViewAttr(viewHolder);
			}

			// The row is shown only when its key still resolves to a contact-list element;
			// otherwise it is hidden.
			ContactListElement contactListElement = IMplusApp.getContactList().get(contactRow.getKey());
			if (contactListElement != null) {
				view.setVisibility(View.VISIBLE);
				AvatarManager.displayAvatarForContact(contactListElement, viewHolder.avatar, this);

				if (contactListElement.isBlocked()) {
					// For blocked contact set blocked image note message
					viewHolder.statusView.setText(IMplusApp.getInstance().getString(R.string.blocked_contact_msg));
					viewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
				} else {
					// First show PSM if it is exists
					String prMessage = contactRow.getPsm();

					if (StringUtils.isNotEmpty(prMessage)) {
						// Replace all "\n" with space
						prMessage = prMessage.replace("\n", " ");
						viewHolder.statusView.setText(prMessage);

						// For BEEP status images should be disabled
						if (!TransportDescriptor.isBeep(contactListElement.getTransport())) {
							viewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(
									ResourceManager.getContactStatusImage(contactRow.getStatus()), 0, 0, 0);
						} else {
							viewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						}
					} else {
						// Without a PSM, a beep contact shows the fixed available text, and any
						// other contact shows the text and icon mapped from its status.
						if (TransportDescriptor.isBeep(contactListElement.getTransport())) {
							String status = IMplusApp.getInstance().getResources().getString(R.string.beep_st_available);
							viewHolder.statusView.setText(status);
							viewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						} else {
							String status = IMplusApp.getInstance().getResources().getString(ResourceManager.getPsmByStatus(contactRow.getStatus()));
							viewHolder.statusView.setText(status);
							viewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contactRow
									.getStatus()), 0, 0, 0);
						}
					}
				}

				// Then show unread messages
				int newMsgs = contactListElement.getNewMessagesCount();
				// The count text is always set, but the counter is shown only for values above 0.
				viewHolder.unreadCounterView.setText(String.valueOf(newMsgs));
				viewHolder.unreadCounterView.setVisibility(newMsgs > 0 ? View.VISIBLE : View.GONE);

				// Make visible 'online' notification ico
				viewHolder.onlineNotifIcon.setVisibility(contactListElement.hasOnlineNotification() ? View.VISIBLE : View.GONE);

				// Show nick
				viewHolder.nickView.setText(contactRow.getNick());

				// The star is set or cleared on every bind, so reused rows never keep a stale
				// star.
				if (contactListElement.getIsFavorite()) {
					viewHolder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
				} else {
					viewHolder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				// Transport icon
				viewHolder.trIcon.setImageResource(contactRow.getTransportIcon());

				// Only for tablet UI
				if (IMplusApp.isTabletUI()) {
					ChatFragment chat = MainActivity.getInstance().getCurrentChatFragment();
					DialogContent content = null;
					if (chat != null) {
						content = chat.getDialogContent();
					}
					if (((content != null) && (!content.isConference()) && StringUtils.equals(content.getDialogUser(),
							contactListElement.getKey()))) {
						view.setBackgroundResource(ThemeUtils.getTabletContactStaticSelector(MainActivity.isChatOpened()));
						viewHolder.chat_pointer.setVisibility(View.VISIBLE);
					} else {
						view.setBackgroundResource(ThemeUtils.getTabletContactSelector(MainActivity.isChatOpened()));
						viewHolder.chat_pointer.setVisibility(View.GONE);
					}
				} else {
					view.setBackgroundResource(ContactsFragment.this.getResources().getColor(R.color.transparent));
				}

			} else {
				view.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * pos comes from groups_indexOf. An out-of-range index gives a placeholder name, so -1 is
		 * shown as "----1".
		 */
		private View getGroupView(int pos, View convertView) {
			String group;
			if (pos >= 0 && pos < adata.groups_size()) {
				group = adata.groups_get(pos);
			} else {
				group = "---" + pos;
			}

			ContactGroupViewHolder viewHolder;
			// A view without a group holder is never reused for a header; a new delimiter view
			// is inflated instead.
			if (convertView == null || !(convertView.getTag() instanceof ContactGroupViewHolder)) {
				convertView = inflateNewContactsDelimiterView();

				viewHolder = new ContactGroupViewHolder();
				viewHolder.groupImage = (ImageView) convertView.findViewById(R.id.contact_group_image);
				viewHolder.messageImage = (ImageView) convertView.findViewById(R.id.unread_group_image);
				viewHolder.groupName = (TextView) convertView.findViewById(R.id.contact_group_name);
				viewHolder.groupSize = (TextView) convertView.findViewById(R.id.contact_group_size);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ContactGroupViewHolder) convertView.getTag();
			}

			// The arrow bitmap reflects the current open state of the group.
			boolean isOpened = adata.groups_isOpened(pos);

			viewHolder.groupImage.setImageBitmap(isOpened ? openedGroupArrow : closedGroupArrow);
			viewHolder.groupName.setText(group);

			// The total count is requested only when groups are enabled in settings and
			// needShowTotal accepts this group.
			String size = adata.getSizeStr(pos, (SettingsManager.isShowGroupsEnabled() && needShowTotal(group)));
			viewHolder.groupSize.setText(size);

			// The unread marker is shown only on closed groups, because an open group shows each
			// contact's own counter.
			if (!isOpened && hasUnreadMessages(adata.data_get(pos))) {
				viewHolder.messageImage.setVisibility(View.VISIBLE);
			} else {
				viewHolder.messageImage.setVisibility(View.GONE);
			}

			// Only for tablet group differ group selector
			// If we are in tablet UI
			if (IMplusApp.isTabletUI()) {
				ChatFragment chat = MainActivity.getInstance().getCurrentChatFragment();
				DialogContent content = null;

				if (chat != null) {
					content = chat.getDialogContent();
				}

				// On the tablet, the header selector depends on whether a chat dialog is currently
				// open.
				convertView.setBackgroundResource(ThemeUtils.getTabletGroupSelector((content != null)));
			}

			return convertView;
		}

		/**
		 * Method inflates new view for contacts item according to current application state.
		 * 
		 * @return inflated view
		 */
		private View inflateNewContactsItemView() {
			View view;
			// The tablet layout takes precedence; on the phone, disabled compact mode selects the
			// full layout and enabled compact mode selects the reduced one. The drawing cache is
			// disabled to match the recycler listener.
			if (IMplusApp.isTabletUI()) {
				view = ContactsFragment.inflater.inflate(R.layout.beep_ver1_contact_item_tablet, null);
			} else {
				if (SettingsManager.isCompactModeDisabled()) {
					view = ContactsFragment.inflater.inflate(R.layout.beep_ver1_contact_item, null);
				} else {
					view = ContactsFragment.inflater.inflate(R.layout.beep_ver1_contact_item_na, null);
				}
			}

			view.setDrawingCacheEnabled(false);
			return view;
		}

		/**
		 * Method inflates new view for contacts group delimiter according to current application state.
		 * 
		 * @return inflated view
		 */
		private View inflateNewContactsDelimiterView() {
			View view;
			// Header layouts use the same tablet and compact-mode choice as contact rows.
			if (IMplusApp.isTabletUI()) {
				view = ContactsFragment.inflater.inflate(R.layout.ver5_tablet_contact_group_item, null);
			} else {
				if (SettingsManager.isCompactModeDisabled()) {
					view = ContactsFragment.inflater.inflate(R.layout.beep_ver1_contact_group_item, null);
				} else {
					view = ContactsFragment.inflater.inflate(R.layout.ver4_contact_group_item_na, null);
				}
			}
			view.setDrawingCacheEnabled(false);
			return view;
		}

		/**
		 * Resets only the fields that a bind may leave hidden; every other field is set on each
		 * bind.
		 */
		private void resetContactViewAttr(ContactViewHolder viewHolder) {
			// Reset attributes to defaults
			viewHolder.avatar.setVisibility(View.VISIBLE);
			viewHolder.unreadCounterView.setVisibility(View.INVISIBLE);
		}

		private boolean isNotFavorite(String group) {
			// Compares the group name, ignoring case, with the localized favorites group name.
			return !StringUtils.equalsIgnoreCase(getString(R.string.favorites_group_name),
					group);
		}

		/**
		 * Scans the group's rows and stops at the first contact with unread messages. The values
		 * are copied into a list before the scan.
		 */
		private boolean hasUnreadMessages(HashMap<String, ContactRow> hashMap) {
			ArrayList<ContactRow> dataTable = new ArrayList<ContactRow>(hashMap.values());

			for (int i = 0; i < dataTable.size(); i++) {
				ContactListElement cle = IMplusApp.getContactList().get(dataTable.get(i).getKey());
				if (cle.hasUnread()) {
					return true;
				}
			}
			return false;
		}

		private boolean needShowTotal(String groupName) {
			// && binds tighter than ||, so this is true when hide-offline is enabled, or when the
			// offline group is shown and the group is not favorites. Example: offline group on,
			// hide-offline off, group "Favorites" gives false.
			return SettingsManager.isShowOfflineGroupEnable() && isNotFavorite(groupName) || SettingsManager.isHideOfflineEnabled();
		}

		public void setAllGroupsOpened(boolean opened) {
			adata.groups_setAllOpened(opened);
		}

		public boolean groups_isOpened(int index) {
			return adata.groups_isOpened(index);
		}

		/**
		 * saveOpenStatus is passed through to the data; onItemClick passes true so that a toggle
		 * is kept.
		 */
		public void groups_setOpened(int index, boolean opened, boolean saveOpenStatus) {
			adata.groups_setOpened(index, opened, saveOpenStatus);
		}

		public int getContactAmount(int groupIndex) {
			return adata.getContactAmount(groupIndex);
		}

		public int getGroupIndexByPosition(int position) {
			// Returns -1 for any entry that is not a header string; onItemClick relies on this to
			// skip unknown positions.
			Object obj = adata.datatable_get(position);
			return obj instanceof String ? adata.groups_indexOf((String) obj) : -1;
		}
	}
}
