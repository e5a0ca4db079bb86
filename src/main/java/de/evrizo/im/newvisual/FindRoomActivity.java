/*
 * Lets the user search XMPP conference rooms over a connected transport and join one. The search
 * dialog collects transport, server and room; findRoom shows a progress dialog and asks the
 * transport for the first page, and netListener appends each received page to mFullList and the
 * adapter, adding a trailing load-more row when the page holds 100 or more rooms. Tapping that row
 * requests the next page at offset mFullList.size(), while tapping a real room joins it and
 * finishes. The filter box rebuilds the adapter from mFullList, and mFullList and the search
 * parameters are carried across configuration changes.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FindRoomActivity extends IMplusListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Pixel offset of the first visible row, saved in onPause and applied by mUpdateRoomListTask
	 * through setSelectionFromTop; being static, it is shared by every instance and outlives
	 * recreation.
	 */
	private static int listGetTop;

	/**
	 * Adapter position of the first visible row, saved and restored together with listGetTop;
	 * filter changes reset both to 0 so a new filter result starts at the top.
	 */
	private static int listFirstVisiblePosition;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int SEARCH_DIALOG = 0;

	private static final int PROGRESS_DIALOG = 1;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRANSPORT = "transport";

	private static final String LOGIN = "login";

	private static final String HOST = "host";

	private static final String ROOM = "room";

	private static final String MORE_ROOMS = "more_rooms";

	private EditText hostName;

	private EditText roomName;

	private Spinner transports;

	private SafeProgressDialog progressDialog;

	/**
	 * Transport id of the last search; together with login it selects which roomListReceived
	 * callbacks belong to this screen and which descriptor the next-page request uses.
	 */
	private char tr;

	private String login;

	private String host;

	private String room;

	private int selectedPosition;

	private EditText filter_box;

	private View emptyView;

	private View discoverButtonView;

	private TransportSpinnerAdapater adapter;

	private XMPPRoomsBaseAdapter roomAdapter;

	/**
	 * Every room received so far, unfiltered; its size is the offset sent when the next page is
	 * requested.
	 */
	private List<XMPPRoom> mFullList;

	/**
	 * Set when the last received page had 100 or more entries; mUpdateRoomListTask uses it to
	 * decide whether to re-add the load-more row.
	 */
	private boolean moreRoomsAvailable;

	private TextWatcher filterWatcher;

	/**
	 * Placeholder appended as the last adapter row; rows whose getTransport() is 0 are drawn and
	 * handled as the load-more entry.
	 */
	private XMPPRoom loadMoreRoom = new XMPPRoom();

	private NetListener netListener = new NetListener() {
		@Override
		public void roomListReceived(char trID, String lgn, final List<XMPPRoom> list) {
			// Results for any other account or transport are ignored.
			if (StringUtils.equals(login, lgn) && tr == trID) {
				IMplusApp.mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The placeholder is taken out first so new rooms are appended before it
						// and it ends up last, once.
						mFullList.remove(loadMoreRoom);
						roomAdapter.remove(loadMoreRoom);
						for (int i = 0; i < list.size(); i++) {
							roomAdapter.add(list.get(i));
							mFullList.add(list.get(i));
						}
						// A page of 100 or more counts as a sign that more exist: 100 results
						// bring the placeholder back, 37 do not.
						moreRoomsAvailable = list.size() >= 100;
						if (list.size() >= 100) {
							roomAdapter.add(loadMoreRoom);
						}
						roomAdapter.notifyDataSetChanged();
						actualizeLayersVisibility(true);
						// Cancelling, dismissing and then removing the dialog makes the next
						// showDialog(PROGRESS_DIALOG) build a fresh one through onCreateDialog; a
						// failure of removeDialog is ignored.
						UIUtils.safeDialogCancel(progressDialog);
						UIUtils.safeDialogDismiss(progressDialog);
						try {
							removeDialog(PROGRESS_DIALOG);
						} catch (Throwable th) {
							// do nothing
						}
					}

				});
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver6_xmpp_discover_activity);

		// Filling the transports spinner
		List<TransportDescriptor> spinnerContent = new LinkedList<TransportDescriptor>();
		// Only transports that are connected and support XMPP conferences are offered in the
		// spinner.
		for (Enumeration<TransportDescriptor> it = IMplusApp.getTransport().getDescriptors().elements(); it.hasMoreElements();) {
			TransportDescriptor td = it.nextElement();
			if (td.isConnected() && TransportDescriptor.isServiceSupportXMPPConference(td.getTrID())) {
				spinnerContent.add(td);
			}
		}
		adapter = new TransportSpinnerAdapater(spinnerContent, this);
		roomAdapter = new XMPPRoomsBaseAdapter(this, new ArrayList<XMPPRoom>());
		// set the layouts
		emptyView = findViewById(R.id.empty_layout);
		discoverButtonView = findViewById(R.id.discover_rooms);
		discoverButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(SEARCH_DIALOG);
			}

		});
		ListView roomList = getListView();
		roomList.setAdapter(roomAdapter);
		roomList.setOnItemClickListener(this);
		// Scrapped rows drop their drawing cache when they leave the screen.
		roomList.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view != null)
					view.destroyDrawingCache();
			}
		});
		filter_box = (EditText)findViewById(R.id.room_filter);

		// Restore data in case of orientation change
		mFullList = (List<XMPPRoom>)getLastNonConfigurationInstance();
		if (icicle != null) {
			tr = icicle.getChar(TRANSPORT);
			login = icicle.getString(LOGIN);
			host = icicle.getString(HOST);
			room = icicle.getString(ROOM);
			moreRoomsAvailable = icicle.getBoolean(MORE_ROOMS);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mFullList;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putChar(TRANSPORT, tr);
		outState.putString(LOGIN, login);
		outState.putString(HOST, host);
		outState.putString(ROOM, room);
		outState.putBoolean(MORE_ROOMS, moreRoomsAvailable);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IMplusApp.getTransport().addNetListener(netListener);

		// Created in onResume and removed in onPause, so at most one watcher is attached while the
		// screen is visible.
		filterWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				listFirstVisiblePosition = 0;
				listGetTop = 0;
				// Each edit cancels the pending rebuild and schedules a new one 1000 ms later, so
				// typing several characters quickly triggers a single rebuild after the last one.
				IMplusApp.mHandler.removeCallbacks(mUpdateRoomListTask);
				IMplusApp.mHandler.postDelayed(mUpdateRoomListTask, 1000);
			};
		};
		filter_box.addTextChangedListener(filterWatcher);

		// refresh the room list immediately on Enter
		filter_box.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isRetVal = true;
				boolean isCtrlShiftEnter = false;
				// On the tablet UI, Shift+Enter or Ctrl+Enter is not treated as a refresh and the
				// key is passed on.
				if (IMplusApp.isTabletUI()) {
					if (event.isShiftPressed() || safeCheckIsCtrlPressedAPI11(event)) {
						isCtrlShiftEnter = true;
					}
				}
				// Only a plain Enter key-down is consumed and triggers an immediate rebuild; every
				// other key returns false.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && !isCtrlShiftEnter) {
					listFirstVisiblePosition = 0;
					listGetTop = 0;
					IMplusApp.mHandler.removeCallbacks(mUpdateRoomListTask);
					IMplusApp.mHandler.post(mUpdateRoomListTask);
				} else {
					isRetVal = false;
				}
				return isRetVal;
			}

			// isCtrlPressed only exists from API 11; any exception it throws is turned into false.
			@TargetApi(11)
			private boolean safeCheckIsCtrlPressedAPI11(KeyEvent event) {
				boolean isRetVal = false;
				try {
					isRetVal = event.isCtrlPressed();
				} catch (Exception e) {
				}
				return isRetVal;
			}
		});

		// With rooms carried over from the previous instance, the placeholder views are hidden and
		// the adapter is rebuilt from them; otherwise the search dialog opens at once.
		if (mFullList != null && mFullList.size() > 0) {
			emptyView.setVisibility(View.GONE);
			discoverButtonView.setVisibility(View.GONE);
			IMplusApp.mHandler.post(mUpdateRoomListTask);
		} else {
			mFullList = new ArrayList<XMPPRoom>();
			actualizeLayersVisibility(true);
			if (roomAdapter.isEmpty()) {
				showDialog(SEARCH_DIALOG);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		IMplusApp.getTransport().removeNetListener(netListener);
		filter_box.removeTextChangedListener(filterWatcher);
		ListView list = getListView();
		if (list != null) {
			// getChildAt(0) is the topmost visible row, whose top offset becomes the restore
			// offset; with no rows the offset is 0.
			listFirstVisiblePosition = list.getFirstVisiblePosition();
			View firstRow = list.getChildAt(0);
			listGetTop = firstRow != null ? firstRow.getTop() : 0;
		} else {
			listFirstVisiblePosition = 0;
			listGetTop = 0;
		}
	}

	/**
	 * Fills the transport spinner from the list built in onCreate; each call inflates a new row
	 * and ignores convertView.
	 */
	public class TransportSpinnerAdapater extends BaseAdapter implements SpinnerAdapter {

		private final Activity activity;

		private final List<TransportDescriptor> content;

		public TransportSpinnerAdapater(List<TransportDescriptor> content, Activity hostActivity){
			this.content = content;
			this.activity = hostActivity;
		}

		public int getCount() {
			return content.size();
		}

		public TransportDescriptor getItem(int position) {
			return content.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.ver4_spinner_item_witn_icon, null);
			TextView contactName = (TextView) spinnerEntry.findViewById(R.id.spinnerEntryItemText);
			ImageView contactImage = (ImageView) spinnerEntry.findViewById(R.id.spinnerEntryItemIcon);

			if (position >= 0 && position < content.size()) {
				TransportDescriptor currentEntry = content.get(position);
				contactName.setText(currentEntry.getTransportDescriptorName());
				contactImage.setImageResource(ResourceManager.getTransportIconByStatus(currentEntry.getTrID(), 1));
			}
			return spinnerEntry;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.ver4_spinner_dropdown_item_witn_icon, null);
			CheckedTextView contactName = (CheckedTextView) spinnerEntry.findViewById(R.id.spinnerEntryItemText);
			// selectedPosition is updated by the spinner's selection listener, so the dropdown
			// marks the current choice.
			if (position == selectedPosition) {
				contactName.setChecked(true);
			}
			ImageView contactImage = (ImageView) spinnerEntry.findViewById(R.id.spinnerEntryItemIcon);

			if (position >= 0 && position < content.size()) {
				TransportDescriptor currentEntry = content.get(position);
				contactName.setText(currentEntry.getTransportDescriptorName());
				contactImage.setImageResource(ResourceManager.getTransportIconByStatus(currentEntry.getTrID(), 1));
			}
			return spinnerEntry;
		}

	}

	/**
	 * Does nothing while no transport is selected. It reads hostName, roomName and transports,
	 * which only exist after the search dialog has been created, and stores the search parameters
	 * so later page requests repeat them. Results arrive through netListener starting at offset 0.
	 */
	public void findRoom() {
		if (transports.getSelectedItem() == null) {
			return;
		}
		showDialog(PROGRESS_DIALOG);
		tr = getSelectedTransportID();
		login = getSelectedAccount();
		host = hostName.getText().toString();
		room = roomName.getText().toString();
		TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, login);
		IMplusApp.getTransport().discoverXMPPConferenceRooms(trDesc.getTrID(), trDesc.getLogin(), host, room, 0);
	}

	private char getSelectedTransportID() {
		Object trObj = transports.getSelectedItem();
		// '?' stands for no selection and cannot match a received trID in practice.
		return trObj != null ? ((TransportDescriptor) trObj).getTrID() : '?';
	}

	private String getSelectedAccount() {
		Object selAcc = transports.getSelectedItem();
		return selAcc != null ? ((TransportDescriptor) selAcc).getLogin() : null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal = null;
		switch (id) {
		case SEARCH_DIALOG: {
			// The dialog assigns hostName, roomName and transports, which findRoom later reads, so
			// the dialog must be created before findRoom runs.
			final SafeDialog dialog = new SafeDialog(this, ThemeUtils.getDialogStyle(), "XMPP conference search");
			// Inflate View
			ScrollView dialogLayout = (ScrollView) ThemeUtils.getInflater(this).inflate(R.layout.ver6_xmpp_discover_dialog, null);
			dialog.setContentView(dialogLayout);
			hostName = (EditText) dialog.findViewById(R.id.xmpp_server);
			roomName = (EditText) dialog.findViewById(R.id.xmpp_room);
			transports = (Spinner) dialog.findViewById(R.id.transports);
			transports.setAdapter(adapter);
			transports.setSelection(0);
			transports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedPosition = position;
					char trID = getSelectedTransportID();
					// The room note is shown only for transport 'J' and hidden for all others.
					if (trID == 'J') {
						dialog.findViewById(R.id.xmpp_room_note).setVisibility(View.VISIBLE);
					} else {
						dialog.findViewById(R.id.xmpp_room_note).setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			dialog.findViewById(R.id.search_xmpp_room_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// findRoom runs first, while the dialog's fields are still available.
					findRoom();
					UIUtils.safeDialogDismiss(dialog);
				}
			});
			retVal = dialog;
			break;
		}
		case PROGRESS_DIALOG: {
			// Kept in progressDialog so netListener can close it once results arrive.
			retVal = progressDialog = new SafeProgressDialog(this);
			progressDialog.setMessage(getString(R.string.xmpp_search_room));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			break;
		}
		default:
			retVal = super.onCreateDialog(id);
			break;
		}
		return retVal;
	}

	/**
	 * With an empty adapter, showButton true shows the discover button and hides the search
	 * layout; false keeps the search layout visible, so a filter that matches nothing can still be
	 * edited. netListener passes true and the filter rebuild passes false.
	 */
	public void actualizeLayersVisibility(boolean showButton) {
		boolean adapterEmpty = roomAdapter.isEmpty();

		if (adapterEmpty) {
			emptyView.setVisibility(View.VISIBLE);
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
			if (showButton) {
				discoverButtonView.setVisibility(View.VISIBLE);
				findViewById(R.id.search_layout).setVisibility(View.GONE);
			}
			findViewById(R.id.rooms_layout).setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			discoverButtonView.setVisibility(View.GONE);
			findViewById(R.id.rooms_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		XMPPRoomsBaseAdapter adapter = ((XMPPRoomsBaseAdapter)adapterView.getAdapter());
		XMPPRoom selectedRoom = adapter.getItem(position);
		// A nonzero transport marks a real room, which is joined before the activity finishes.
		// Otherwise the load-more row was tapped and the next page is requested with the last
		// search's parameters, for example offset 100 after one full page.
		if (selectedRoom.getTransport() != 0) {
			TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(selectedRoom.getTransport(), selectedRoom.getLogin());
			IMplusApp.getTransport().joinXMPPConferenceRoom(trDesc.getTrID(), trDesc.getLogin(), trDesc.getTransportDescriptorName(), selectedRoom.getID(), "", 0);
			finish();
		} else {
			showDialog(PROGRESS_DIALOG);
			TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, login);
			IMplusApp.getTransport().discoverXMPPConferenceRooms(trDesc.getTrID(), trDesc.getLogin(), host, room, mFullList.size());
		}
	}

	/**
	 * Rebuilds the adapter with rooms whose names contain the filter text, ignoring case; an empty
	 * filter keeps them all. The load-more row is added back only when the filter is empty, more
	 * rooms are flagged and at least 100 are loaded, and the saved scroll position is then
	 * restored.
	 */
	private Runnable mUpdateRoomListTask = new Runnable() {
		@Override
		public void run() {
			String searchStr = filter_box.getText().toString();
			// add from full list to adapter according to search filter
			roomAdapter.clear();
			if (mFullList != null) {
				for (int i = 0; i < mFullList.size(); i++) {
					XMPPRoom room = mFullList.get(i);
					if (room.getName().toLowerCase().contains(searchStr.toLowerCase())) {
						roomAdapter.add(room);
					}
				}
				if (moreRoomsAvailable && mFullList.size() >= 100 && StringUtils.isEmpty(searchStr)) {
					roomAdapter.add(loadMoreRoom);
				}
			}
			roomAdapter.notifyDataSetChanged();
			actualizeLayersVisibility(false);
			try {
				getListView().setSelectionFromTop(listFirstVisiblePosition, listGetTop);
			} catch (Exception e) {
				Logger.e("ContactsListContactListFragment->initListView->setSelectionFromTop", e);
			}
		}
	};

	/**
	 * Resource id 0 is passed because getView inflates every row itself.
	 */
	static class XMPPRoomsBaseAdapter extends ArrayAdapter<XMPPRoom> {

		private LayoutInflater inflater;

		public XMPPRoomsBaseAdapter(Context context, ArrayList<XMPPRoom> array) {
			super(context, 0, array);
			inflater = ThemeUtils.getInflater(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			XMPPRoom room = getItem(position);
			View view;
			// The load-more layout is inflated fresh and never tagged, so a recycled row without a
			// tag is never reused as a room row.
			if (room.getTransport() == 0) {
				view = inflater.inflate(R.layout.ver6_find_more_rooms, null);
			} else {
				ChatsViewHolder holder;
				// attempt to reuse the old View going out of scrolling
				if (convertView == null || convertView.getTag() == null) {
					convertView = inflateNewChatsItemView();
					holder = new ChatsViewHolder();

					holder.avatar = (ImageView) convertView.findViewById(R.id.chats_item_avatar);
					// The avatar is forced to the square size used by AvatarManager.
					holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
					holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
					holder.status = (ImageView) convertView.findViewById(R.id.chats_item_status);
					holder.nick = (TextView) convertView.findViewById(R.id.chats_item_nick);
					holder.unreadMsgCounter = (TextView) convertView.findViewById(R.id.chats_item_unread_count);
					holder.unreadMsg = (TextView) convertView.findViewById(R.id.chats_item_unread_msg);
					holder.tr_icon = (ImageView) convertView.findViewById(R.id.chats_item_tr_icon);
					holder.chat_pointer = (ImageView) convertView.findViewById(R.id.chats_open_chat_pointer);
					convertView.setTag(holder);
				} else {
					holder = (ChatsViewHolder) convertView.getTag();
				}

				// show the avatar
				AvatarManager.displayAvatarForRoom(holder.avatar, room);

				holder.nick.setText(room.getName());
				// Status, unread counters and, on tablets, the chat pointer are hidden because a
				// room row only shows name, avatar and transport icon.
				holder.status.setVisibility(View.GONE);
				holder.tr_icon.setImageResource(ResourceManager.getTransportIconByStatus(room.getTransport(), 1));
				holder.unreadMsg.setVisibility(View.GONE);
				holder.status.setVisibility(View.GONE);
				holder.unreadMsgCounter.setVisibility(View.GONE);
				if (IMplusApp.isTabletUI()) {
					holder.chat_pointer.setVisibility(View.GONE);
				}
				convertView.setBackgroundResource(R.color.transparent);
				view = convertView;
			}
			return view;
		}

		/**
		 * The tablet layout takes priority, then the normal or compact phone layout according to
		 * settings.
		 */
		private View inflateNewChatsItemView() {
			View convertView;
			if (IMplusApp.isTabletUI()) {
				convertView = inflater.inflate(R.layout.ver5_chats_item, null);
			} else if (SettingsManager.isCompactModeDisabled()) {
				convertView = inflater.inflate(R.layout.ver4_chats_item, null);
			} else {
				convertView = inflater.inflate(R.layout.ver4_chats_item_na, null);
			}
			convertView.setDrawingCacheEnabled(false);
			return convertView;
		}

	}

	/**
	 * Caches a room row's child views so recycled rows skip findViewById.
	 */
	private static class ChatsViewHolder {
		TextView nick;

		TextView unreadMsg;

		TextView unreadMsgCounter;

		ImageView status;

		ImageView tr_icon;

		ImageView avatar;

		ImageView chat_pointer;
	}

}
