/*
 * Renders chat rows and group header rows from a per-fragment ChatsListAdapterData through an
 * inner BaseAdapter that reads every row straight from it. onActivityCreated creates the data and
 * the adapter and links them. onResume rebuilds the data each time, and onDestroy unlinks it. A
 * static reference to the latest constructed fragment lets the static methods rebuild the list or
 * post a redraw without holding the fragment.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatsListAdapterData;
import de.evrizo.im.model.ChatsListAdapterData.IChatsBaseAdapterRow;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

/**
 * The chats tab: the open dialogs (hidden conferences left out) grouped by day or by account, as
 * ChatsListAdapterData builds them. A tap on a group folds it, a tap on a chat opens it.
 */
public class ChatsFragment extends BaseListFragment {

	/**
	 * Set by every constructor call and cleared in onDestroy only while it still points to that
	 * fragment, so an older fragment's destroy leaves a newer one in place.
	 */
	private static ChatsFragment instance;
	private ChatsListAdapterData data;
	private ChatsAdapter adapter;

	public ChatsFragment() {
		super();
		instance = this;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		data = new ChatsListAdapterData();
		adapter = new ChatsAdapter();
		data.setAdapter(adapter);
		setListAdapter(adapter);
		setEmptyText(getString(R.string.chats_empty));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IChatsBaseAdapterRow row = data.datatable_get(position);
				// A group row flips its opened state by its group index; any other row carries a
				// DialogContent whose key is handed to the chat tab.
				if (row.isGroup()) {
					int index = data.groups_indexOf(row);
					data.groups_setOpened(index, !data.days_isOpened(index));
				} else if (MainActivity.getInstance() != null) {
					Bundle bundle = new Bundle();
					bundle.putString(ChatFragment.DIALOG_ID, ((DialogContent) row.getValueObject()).getDialogKey());
					MainActivity.getInstance().setTab("chat", bundle);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume because refreshIfActive skips rebuilds while the tab is not
		// resumed, so changes made meanwhile show up here.
		data.initAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Data stays null when onActivityCreated never ran for this fragment.
		if (data != null)
			data.removeAdapter();
		if (instance == this)
			instance = null;
	}

	/** Rebuilds the list when the chats tab is on screen. */
	public static void refreshIfActive() {
		ChatsFragment fragment = instance;
		// Skips the rebuild when there is no fragment, no data yet, or the fragment is not
		// resumed.
		if (fragment != null && fragment.data != null && fragment.isResumed())
			fragment.data.initAdapter();
	}

	public static void notifyInvalidateDataForChatsAdapter() {
		// Instance and adapter are read when the runnable runs, not when it is posted, so a
		// fragment destroyed in between is skipped.
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				ChatsFragment fragment = instance;
				if (fragment != null && fragment.adapter != null)
					fragment.adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Defaults to saving the dialog's messages.
	 */
	public static void doHideConference(DialogContent dialog) {
		doHideConference(dialog, true);
	}

	/** The conference stays open (a new message shows it again) but leaves the list. */
	public static void doHideConference(DialogContent dialog, boolean saveMessages) {
		if (dialog == null)
			return;
		dialog.setHidden(true);
		// The hidden flag is set either way; only the onCloseDialog(true) call depends on
		// saveMessages.
		if (saveMessages)
			dialog.onCloseDialog(true);
		refreshIfActive();
	}

	private class ChatsAdapter extends BaseAdapter {

		public int getCount() {
			return data.datatable_size();
		}

		public Object getItem(int position) {
			return data.datatable_get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two types match getItemViewType (0 for group rows, 1 for chat rows), so a recycled
			// convertView always comes from a row of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return data.datatable_get(position).isGroup() ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			IChatsBaseAdapterRow row = data.datatable_get(position);
			LayoutInflater inflater = ThemeUtils.getInflater(getActivity());
			if (row.isGroup()) {
				// Because of the view types, a non-null convertView here is already a group row
				// layout.
				View view = convertView != null ? convertView : inflater.inflate(R.layout.ver4_chat_date_item, parent, false);
				((TextView) view.findViewById(R.id.chat_date_name)).setText(String.valueOf(row.getValueObject()));
				((TextView) view.findViewById(R.id.chat_date_count)).setText(String.valueOf(data.getChatAmount(data.groups_indexOf(row))));
				return view;
			}
			View view = convertView;
			if (view == null)
				view = inflater.inflate(SettingsManager.isCompactModeDisabled() ? R.layout.ver4_chats_item : R.layout.ver4_chats_item_na, parent, false);
			DialogContent dialog = (DialogContent) row.getValueObject();
			AvatarManager.displayAvatarForContact(IMplusApp.getContactList().get(dialog.getCleOwnerDialog() == null ? "" : dialog.getCleOwnerDialog()),
					(ImageView) view.findViewById(R.id.chats_item_avatar), dialog, this);
			view.findViewById(R.id.chats_item_status).setVisibility(View.GONE);
			((ImageView) view.findViewById(R.id.chats_item_tr_icon)).setImageResource(ResourceManager.getTransportIconByStatus(dialog.getTransport(), 1));
			((TextView) view.findViewById(R.id.chats_item_nick)).setText(dialog.getTopic());
			Message last = dialog.getLastMessage();
			// Shows the last unread message if there is one, otherwise the last message's
			// notification text, otherwise an empty string.
			String text = dialog.getLastUnreadMessage() != null ? dialog.getLastUnreadMessage() : last != null ? last.getNotificationText() : "";
			((TextView) view.findViewById(R.id.chats_item_unread_msg)).setText(text);
			TextView counter = (TextView) view.findViewById(R.id.chats_item_unread_count);
			counter.setText(String.valueOf(dialog.getNewMessageCount()));
			// With zero new messages the counter is hidden, not shown as 0.
			counter.setVisibility(dialog.getNewMessageCount() > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
