package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.menu.NavDrawerItem;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ImportUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * The launcher: the chats and contacts tabs and the side menu. Until the setup wizard has
 * completed it hands over to the wizard. A chat opens in ChatFragmentActivity with the bundle
 * kept here (getBundle), which ChatFragment reads first.
 */
public class MainActivity extends BaseFragmentActivity {

	/** Values of the "open_tab" extra; "chat" opens the chat named by DIALOG_ID. */
	public static final String CHAT_LIST_ID = "chats_list";
	public static final String CONTACTS_ID = "contacts";
	private static final String CHAT_ID = "chat";

	private static final int MENU_ACCOUNT = 1;
	private static final int MENU_HIDDEN_CONTACTS = 2;
	private static final int MENU_EXPORT_CHATS = 3;
	private static final int MENU_CREATE_ROOM = 4;
	private static final int MENU_FIND_ROOM = 5;
	private static final int MENU_SETTINGS = 6;

	/** True while a MainActivity has its tabs set up. */
	public static boolean isUIinit = false;
	/** Cleared by the chat screen each time it shows a chat. */
	public static boolean finishIfNeeded = false;

	private static MainActivity instance;
	private static Bundle bundle;
	private static String forcedTab;
	private static Bundle forcedTabExtras;
	private static boolean welcomeShown;
	private static boolean whatsNewShown;
	private static int newMessageCounter;
	private static int unreadChatCounter;

	private String currentTab;
	private String sharedData;
	private DrawerLayout drawer;
	private ActionBarDrawerToggle drawerToggle;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First start: the wizard registers the account; it opens this screen when it ends.
		if (!SettingsManager.isCreationWizardCompleted()) {
			startActivity(new Intent(this, WizardSicherActivity.class));
			finish();
			return;
		}
		instance = this;
		setContentView(R.layout.beep_ver1_main_activity);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.main_drawer_open, R.string.main_drawer_close);
		drawer.addDrawerListener(drawerToggle);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		findViewById(R.id.conversations).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTab(CHAT_LIST_ID, null);
			}
		});
		findViewById(R.id.main_tab_contacts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTab(CONTACTS_ID, null);
			}
		});
		initSideMenu();
		isUIinit = true;
		processIntent(getIntent());
		if (!welcomeShown && SettingsManager.isShownWelcomeScreen()) {
			welcomeShown = true;
			startActivity(new Intent(this, WelcomeActivity.class));
		}
		// after an upgrade the new features are shown once (WhatsNewActivity clears the flag on close)
		String version = Utils.getApplicationVersion();
		String previous = IMplusApp.getInstance().getPrevVersion();
		if (!whatsNewShown && StringUtils.isNotEmpty(previous) && !previous.equals(version) && !version.equals(SettingsManager.getWhatsNewVersion())) {
			whatsNewShown = true;
			SettingsManager.setWhatsNewVersion(version);
			startActivity(new Intent(this, WhatsNewActivity.class));
		}
		// data of an installed lite edition is offered for import (dialogs 41-43 of ImportUtils)
		if (Utils.isShowLiteImport(this)) {
			ImportUtils.importFromLiteVersion(this, true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		processIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (forcedTab != null) {
			String tab = forcedTab;
			forcedTab = null;
			setTab(tab, forcedTabExtras);
		}
		updateCounterView();
		// A new process in push mode has no session and no reconnect timer: coming to the front
		// connects, as IMplusApp.onAppToForeground does after push mode.
		TransportManager tm = IMplusApp.getTransport();
		if (SettingsManager.isPushActive() && (tm.getPoster() == null || !tm.getPoster().isSessionEstablished())) {
			tm.startAutoConnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
			isUIinit = false;
		}
	}

	/** The side menu's avatar menu: a picture from the gallery (RESULT_GALLERY) or the camera (RESULT_CAMERA) for the account. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && (requestCode == ResultsManager.RESULT_GALLERY || requestCode == ResultsManager.RESULT_CAMERA)) {
			AvatarManager.getInstance().processMediaResult(requestCode, data, this);
		}
	}

	/** Extras of notifications, the widget, shortcuts: open_tab, DIALOG_ID, CLE_ID, perfom_action. */
	private void processIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			setBestTab();
			return;
		}
		if (StringUtils.equals(extras.getString("perfom_action"), "mark_as_read")) {
			MessageManager.getInstance().markAsReadForAllDialogs();
		}
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			sharedData = extras.getString(Intent.EXTRA_TEXT);
		}
		String tab = extras.getString("open_tab");
		// A shortcut names the contact too: its chat is opened again once it was closed.
		String cleKey = extras.getString(ChatFragmentActivity.FORCE_DIALOG_WITH_CLE);
		ContactListElement cle = cleKey == null ? null : IMplusApp.getContactList().get(cleKey);
		if (CHAT_ID.equals(tab) && cle != null && !DialogManager.isOpen(extras.getString(ChatFragment.DIALOG_ID))) {
			DialogManager.showDialogFor(cle);
		} else if (tab != null) {
			setTab(tab, extras);
		} else {
			setBestTab();
		}
	}

	/** "chat" with a DIALOG_ID opens that chat over the tab shown (the chats at first); other values pick a tab. */
	public void setTab(String tab, Bundle extras) {
		if (CHAT_ID.equals(tab) && extras != null && StringUtils.isNotEmpty(extras.getString(ChatFragment.DIALOG_ID))) {
			setBundle(new Bundle(extras));
			Intent intent = new Intent(this, ChatFragmentActivity.class);
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			if (currentTab != null) {
				return;
			}
		}
		showTab(CONTACTS_ID.equals(tab) ? CONTACTS_ID : CHAT_LIST_ID);
	}

	/** The chats tab while chats are open, the contacts otherwise. */
	public void setBestTab() {
		setTab(DialogManager.getDialogs().isEmpty() ? CONTACTS_ID : CHAT_LIST_ID, null);
	}

	private void showTab(String tab) {
		if (tab.equals(currentTab) || isDistroyed()) {
			return;
		}
		currentTab = tab;
		Fragment fragment = CONTACTS_ID.equals(tab) ? new ContactsFragment() : new ChatsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tab).commitAllowingStateLoss();
		findViewById(R.id.conversations).setSelected(CHAT_LIST_ID.equals(tab));
		findViewById(R.id.main_tab_contacts).setSelected(CONTACTS_ID.equals(tab));
	}

	/** The tab shown after the current screen closes (see ChatFragment). */
	public static void setForcedTab(String tab, Bundle extras) {
		if (instance != null && instance.isActive()) {
			instance.setTab(tab, extras);
		} else {
			forcedTab = tab;
			forcedTabExtras = extras;
		}
	}

	public static void setBundle(Bundle b) {
		bundle = b;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public ChatFragment getCurrentChatFragment() {
		return ChatFragment.getInstance();
	}

	public static boolean isChatOpened() {
		return ChatFragment.isActive();
	}

	public void findAndSetLastActiveChat() {
		DialogContent dialog = DialogManager.getLastDialog();
		if (dialog != null) {
			Bundle b = new Bundle();
			b.putString(ChatFragment.DIALOG_ID, dialog.getDialogKey());
			setTab(CHAT_ID, b);
		}
	}

	public void invalidateChats() {
		ChatsFragment.refreshIfActive();
		updateCounterView();
	}

	public void onChatClosed(String dialogKey) {
		invalidateChats();
	}

	public void transportConnected() {
		invalidateChats();
	}

	public String getSharedData() {
		return sharedData;
	}

	public void clearSharedData() {
		sharedData = null;
	}

	// unread counters: messages, and chats with unread messages

	public static synchronized void incTotalNewMessageCount(int count, boolean chatBecameUnread) {
		newMessageCounter += count;
		if (chatBecameUnread) {
			unreadChatCounter++;
		}
		// the home-screen widgets count the unread messages again
		Bundle widgets = new Bundle();
		widgets.putBoolean("forceUpdateUnreadCount", true);
		IMplusApp.getInstance().updateAllWidgets(widgets);
	}

	public static synchronized void decTotalNewMessageCount(int count, boolean chatBecameRead) {
		newMessageCounter = Math.max(0, newMessageCounter - count);
		if (chatBecameRead && unreadChatCounter > 0) {
			unreadChatCounter--;
		}
	}

	/** Two dialogs become one: two unread chats count once. */
	public static synchronized void mergeCounter(int mergedCount, int count) {
		if (mergedCount > 0 && count > 0 && unreadChatCounter > 0) {
			unreadChatCounter--;
		}
	}

	public static synchronized void resetChatCounters() {
		newMessageCounter = 0;
		unreadChatCounter = 0;
	}

	public static int getNewMessageCounter() {
		return newMessageCounter;
	}

	public static int getUnreadChatCounter() {
		return unreadChatCounter;
	}

	public void updateCounterView() {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				// new chats join the chats tab as their messages arrive
				ChatsFragment.refreshIfActive();
				TextView counter = (TextView) findViewById(R.id.tab_counter);
				if (counter != null) {
					counter.setText(String.valueOf(unreadChatCounter));
					counter.setVisibility(unreadChatCounter > 0 ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	public static void setWelcomeShown(boolean shown) {
		welcomeShown = shown;
	}

	public static void setWhatsNewShown(boolean shown) {
		whatsNewShown = shown;
	}

	public void addTabGestureListener(GestureDetector.OnGestureListener listener, View view, final GestureDetector detector) {
		if (view != null) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					detector.onTouchEvent(event);
					return false;
				}
			});
		}
	}

	public void showOutOfMemoryToast() {
		UIUtils.showOutOfMemoryAdviceIfNeeded(getString(R.string.out_of_memory_advice_enable_compact_mode));
	}

	/** Asks to connect an account that is needed for an action. */
	public static void askForStartConnection(final char trID, final String login) {
		Activity activity = IMplusApp.getActiveActivity();
		if (activity == null) {
			return;
		}
		new SafeAlertDialog.Builder(activity, "Connect to disconnected transport")
				.setMessage(activity.getString(R.string.ask_connect_to_disconnected_transport))
				.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UIUtils.safeDialogCancel(dialog);
						IMplusApp.getTransport().startConnecting(trID, login);
					}
				}).setNegativeButton(activity.getString(R.string.no), null).show();
	}

	/** Nothing is connected: asks to connect all accounts with the chosen status. */
	public void showConnectAllDialog(final byte status, final String psm) {
		new SafeAlertDialog.Builder(this, "Connect all accounts")
				.setMessage(getString(R.string.ask_connect_to_disconnected_transport))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UIUtils.safeDialogCancel(dialog);
						IMplusApp.isKeepSelectedStatus = true;
						IMplusApp.getTransport().setGlobalStatus(status, psm, false);
						IMplusApp.getTransport().connectAll();
					}
				}).setNegativeButton(getString(R.string.no), null).show();
	}

	/** A status preset edited in EditGlobalStatusActivity; "globalstatus.set" applies it too. */
	public void saveGlobalStatus(Bundle extras) {
		byte status = extras.getByte("globalstatus");
		String psm = extras.getString("globalstatuspsm");
		StatusManager.getInstance().updateStatus(extras.getLong("globalstatusid", -1), status, psm);
		if (extras.getBoolean("globalstatus.set")) {
			TransportManager transportManager = IMplusApp.getTransport();
			if (transportManager.hasConnectedTransports()) {
				transportManager.setGlobalStatus(status, psm, true);
			} else {
				showConnectAllDialog(status, psm);
			}
		}
	}

	/** Dialog 27 of BeepSMSInvitationActivity: sends the invitation to several contacts. */
	public static Dialog createBeepSendMultipleSMSDialog(final Activity activity, final Bundle extras) {
		return new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.main_send_sms_to_contacts, extras.getString(BeepSMSInvitationActivity.BUNDLE_SELECTED_ITEMS)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BeepSMSInvitationActivity.BeepSMSInvitationFragment.createSMSIntent(
								extras.getString(BeepSMSInvitationActivity.BUNDLE_SELECTED_USERS_PHONES),
								extras.getStringArray(BeepSMSInvitationActivity.BUNDLE_SELECTED_USERS_NAMES));
						activity.finish();
					}
				}).setNegativeButton(R.string.no, null).create();
	}

	// side menu: the account (LeftSideMenuFragment) and the screens of the account

	private void initSideMenu() {
		ListView list = (ListView) findViewById(R.id.left_drawer_list);
		Menu menu = new PopupMenu(this, list).getMenu();
		menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, R.string.main_menu_account);
		menu.add(Menu.NONE, MENU_HIDDEN_CONTACTS, Menu.NONE, R.string.main_menu_hidden_contacts);
		menu.add(Menu.NONE, MENU_EXPORT_CHATS, Menu.NONE, R.string.main_menu_export_chats);
		menu.add(Menu.NONE, MENU_CREATE_ROOM, Menu.NONE, R.string.xmpp_create_room);
		menu.add(Menu.NONE, MENU_FIND_ROOM, Menu.NONE, R.string.xmpp_search_room);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.main_menu_settings);
		final ArrayList<NavDrawerItem> items = new ArrayList<NavDrawerItem>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(new NavDrawerItem(menu.getItem(i)));
		}
		list.setAdapter(new ArrayAdapter<NavDrawerItem>(this, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).getTitle());
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawer.closeDrawers();
				onOptionsItemSelected(items.get(position).getMenuItem());
			}
		});
		LeftSideMenuFragment.startEntity(findViewById(R.id.left_drawer), this);
		// the own status in the side menu opens the status list (dialog 1 of StatusDialogLayout)
		findViewById(R.id.left_drawer).findViewById(R.id.account_own_status).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawer.closeDrawers();
				showDialog(1);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			return new AlertDialog.Builder(this).setView(new StatusDialogLayout(this, false)).create();
		}
		if (id == 41) {
			return ImportUtils.createDisableMasterPasswordDialog(this);
		}
		if (id == 42) {
			return ImportUtils.createImportFromLiteDialog(this);
		}
		if (id == 43) {
			return ImportUtils.createFirstImportFromLiteDialog(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case MENU_ACCOUNT:
				startActivity(new Intent(this, BeepInfoActivity.class));
				return true;
			case MENU_HIDDEN_CONTACTS:
				BeepHiddenDeviceContactsActivity.show(this);
				return true;
			case MENU_EXPORT_CHATS:
				ExportChatsHistoryActivity.show(this);
				return true;
			case MENU_CREATE_ROOM:
			case MENU_FIND_ROOM:
				// the room screens work on a connected account that has rooms (Jabber, Google Talk, XMPP)
				if (!hasConnectedRoomAccount()) {
					Toast.makeText(this, R.string.xmpp_no_connected_account, Toast.LENGTH_LONG).show();
				} else {
					startActivity(new Intent(this, item.getItemId() == MENU_CREATE_ROOM ? CreateRoomActivivty.class : FindRoomActivity.class));
				}
				return true;
			case MENU_SETTINGS:
				startActivity(new Intent(this, Preferences.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static boolean hasConnectedRoomAccount() {
		for (TransportDescriptor td : IMplusApp.getTransport().getDescriptors().values()) {
			if (td.isConnected() && TransportDescriptor.isServiceSupportXMPPConference(td.getTrID())) {
				return true;
			}
		}
		return false;
	}
}
