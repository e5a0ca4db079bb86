/*
 * Builds one chat page: an inflated layout whose ListView shows a dialog's messages through a
 * ChatMessageAdapter, with a context menu and click handling for those messages. The page is keyed
 * by a dialog key, and reinitList pulls that dialog from DialogManager, reloads its messages from
 * the database and refills the adapter. Long-press menus are built per message type, and a click
 * on a file message either starts its download or opens it, decrypting incoming files first. The
 * invalidate methods refresh only rows currently on screen whose views carry a matching tag.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.beep.secure.files.FileMetaData;
import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ChatViewPage implements AdapterView.OnItemClickListener {

	/**
	 * Item ids passed to menu.add when the context menu is built; the protected ones are also
	 * visible to subclasses and this package.
	 */
	protected static final int FILE_LISTEN_ID = 10;
	protected static final int FILE_DELETE_ID = 8;
	protected static final int FILE_VIEW_IN_SYSTEM_ID = 7;
	protected static final int FILE_VIEW_ID = 6;
	protected static final int FILE_DOWNLOAD_ID = 5;
	private static final int CONTACT_INFO_LIST_ID = 4;
	private static final int QUOTE_FROM_MESSAGE_LIST_ID = 3;
	private static final int COPYCHAT_FROM_MESSAGE_LIST_ID = 2;
	private static final int COPY_FROM_MESSAGE_LIST_ID = 0;
	protected static final int FILE_VIEW_DIRTY_ID = 9;
	private LayoutInflater inflater;
	/**
	 * The menu depends on the long-pressed row: there is no menu for date-only rows or positions
	 * outside the adapter. File and voice rows offer download until FileMetaData has a non-empty
	 * encrypted path, and after that view or listen plus view in system. Other rows offer copy,
	 * copy chat and quote.
	 */
	private View.OnCreateContextMenuListener menuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Message message = null;
			if (getAdapter() != null && info != null && info.position >= 0
					&& info.position < getAdapter().getCount())
				message = getAdapter().getItem(info.position);
			if (message != null && menu != null && !message.isDateOnlyMessage()) {
				if (message.isFile()) {
					FileMetaData data = EncryptedFilesManager.getInstance().getFileMetaData(
							message.getOriginalFileName());
					if (data == null || StringUtils.isEmpty(data.getPathToEncryptedFile())) {
						menu.add(Menu.NONE, FILE_DOWNLOAD_ID, Menu.NONE, R.string.file_download);
					}
					else {
						menu.add(Menu.NONE, FILE_VIEW_ID, Menu.NONE, R.string.file_view);
						menu.add(Menu.NONE, FILE_VIEW_IN_SYSTEM_ID, Menu.NONE, R.string.file_view_in_system);
					}
				}
				else
				if (message.isVoice()) {
					FileMetaData data = EncryptedFilesManager.getInstance().getFileMetaData(
							message.getOriginalFileName());
					if (data == null || StringUtils.isEmpty(data.getPathToEncryptedFile())) {
						menu.add(Menu.NONE, FILE_DOWNLOAD_ID, Menu.NONE, R.string.file_download);
					}
					else {
						menu.add(Menu.NONE, FILE_LISTEN_ID, Menu.NONE, R.string.file_listen);						
						menu.add(Menu.NONE, FILE_VIEW_IN_SYSTEM_ID, Menu.NONE, R.string.file_view_in_system);
					}
				}
				else {
					menu.add(Menu.NONE, COPY_FROM_MESSAGE_LIST_ID, Menu.NONE, R.string.copy_message);
					menu.add(Menu.NONE, COPYCHAT_FROM_MESSAGE_LIST_ID, Menu.NONE, R.string.copy_all_chat);
					menu.add(Menu.NONE, QUOTE_FROM_MESSAGE_LIST_ID, Menu.NONE, R.string.quote_message);
				}
				// The header comes from the message's contact. Incoming messages show the
				// contact's avatar (or the blocked avatar) and the sender name, plus contact info
				// for non-file messages. Outgoing ones show the descriptor name for that contact's
				// transport and login. If no contact is found, there is no header.
				ContactListElement msgCle = IMplusApp.getContactList().get(message.getKey());
				if (msgCle != null) {
					if (message.isIncoming()) {
						menu.setHeaderIcon(msgCle.isBlocked() ? AvatarManager.AVATAR_BLOCKED
								: AvatarManager.getAvatarForContact(msgCle));
						menu.setHeaderTitle(message.getName());
						if (!message.isFileTypeMessage())						
							menu.add(Menu.NONE, CONTACT_INFO_LIST_ID, Menu.NONE, R.string.contact_info_title);
					} else {
						TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(
								msgCle.getTransport(), msgCle.getLgn());
						if (tr_desc != null) {
							menu.setHeaderTitle(tr_desc.getTransportDescriptorName());
						}
					}
				}
			}
		}
	};
	private ListView listView;
	private ChatMessageAdapter mMessageAdapter;
	private View mView;
	private String mDialogKey;

	public ChatViewPage(Activity caller, String dialogKey) {
		inflater = ThemeUtils.getInflater(caller);
		mDialogKey = dialogKey;
		// The adapter starts empty; messages arrive only when reinitList runs.
		mMessageAdapter = new ChatMessageAdapter(caller, 0, new ArrayList<Message>());
		// Inflated with no parent, so the caller has to attach the view itself.
		mView = inflater.inflate(R.layout.ver6_chat_view, null);
		listView = (ListView) mView.findViewById(R.id.listView1);
		if (listView != null) {
			listView.setAdapter(mMessageAdapter);
			listView.setOnCreateContextMenuListener(menuListener);
			listView.setOnItemClickListener(this);
		}
	}

	public String getDialogKey() {
		return mDialogKey;
	}

	/**
	 * Restore last message before (reinitList) for hash message and add to dialog
	 */
	public void reinitList() {
		if (mMessageAdapter != null) {
			DialogContent content = DialogManager.getDialogByKey(getDialogKey());
			if (content != null) {
				// Reloads the dialog's recent messages from the database before they are copied
				// into the adapter.
				content.restoreLastMessagesFromDB();
				String key = content.getCleOwnerDialog();
				if (StringUtils.isNotEmpty(key)) {
					ContactListElement cle = IMplusApp.getContactList().get(key);
					if (cle != null)
						mMessageAdapter.updateCle(cle);
				}
				mMessageAdapter.setDialogKey(getDialogKey());
				// Clearing and refilling happen under the adapter's lock, so other code
				// synchronizing on it never sees a half-filled list.
				synchronized (mMessageAdapter) {
					try {
						mMessageAdapter.clear();
					} catch (Exception e) {
						Logger.e("messageAdapter clear error");
					}
					Vector<Message> messages = content.getMessages();
					if (messages != null) {
						for (int i = 0; i < messages.size(); i++) {
							Message msg = messages.get(i);
							mMessageAdapter.add(msg);
						}
					}
				}
				// The adapter key is set again from the dialog's own key, which can differ from
				// mDialogKey if the dialog reports another key; notifyDataSetChanged then redraws
				// the list.
				DialogContent dlg = DialogManager.getDialogByKey(mDialogKey);
				if (dlg != null)
					mMessageAdapter.setDialogKey(dlg.getDialogKey());
				mMessageAdapter.notifyDataSetChanged();
			}
		}
	}

	public View getView() {
		return mView;
	}

	public ListView getListView() {
		return listView;
	}

	public ChatMessageAdapter getAdapter() {
		return mMessageAdapter;
	}

	/**
	 * Only the key changes; the shown messages stay until reinitList runs again.
	 */
	public void replaceDialogKey(String newDialogKey) {
		mDialogKey = newDialogKey;
	}

	/**
	 * Walks only the visible rows. getChildAt takes the index among on-screen children, so adapter
	 * position i maps to i - start. Example: with first visible 5 and last visible 8, children 0
	 * to 3 are checked.
	 */
	public void invalidate(String url) {
		int start = listView.getFirstVisiblePosition();
		for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
			View view = listView.getChildAt(i - start).findViewWithTag(url);
			if (view != null) {
				MediaCache.getInstance().setPreview(view, url);
			}
		}
	}

	/**
	 * Same visible-row walk as invalidate, but refreshes file info through updateFileInfo for rows
	 * tagged with fileName.
	 */
	public void invalidateFileView(String fileName) {
		int start = listView.getFirstVisiblePosition();
		for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
			View view = listView.getChildAt(i - start).findViewWithTag(fileName);
			if (view != null) {
				EncryptedFilesManager.updateFileInfo(view, fileName, mDialogKey);
			}
		}
	}

	/**
	 * Like invalidateFileView, but calls setFileInfo instead.
	 */
	public void updateFileView(String fileName) {
		int start = listView.getFirstVisiblePosition();
		for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
			View view = listView.getChildAt(i - start).findViewWithTag(fileName);
			if (view != null) {
				EncryptedFilesManager.setFileInfo(view, fileName, mDialogKey);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Message message = mMessageAdapter.getItem(position);
		// Only file-type messages react to clicks; any other row does nothing.
		if (message.isFileTypeMessage()) {
			FileMetaData data = EncryptedFilesManager.getInstance().getFileMetaData(
					message.getOriginalFileName());
			// No metadata or no encrypted path means the file is not local yet, so the click
			// starts its download for this dialog.
			if (data == null || StringUtils.isEmpty(data.getPathToEncryptedFile())) {
				EncryptedFilesManager.getInstance().startFileDownload(message.getOriginalFileName(), mDialogKey);
			}
			else {
				String action = Intent.ACTION_VIEW;
				// Outgoing files are opened from the message's original path, with a MIME type
				// from SecuredFilesPathHelper, and skip decryption.
				if (message.isOutgoing()) {
					String pathToDecryptedFile = message.getOriginalFilePath();
					String fileName = message.getOriginalFileName();
					Intent intent = new Intent();
					intent.setAction(action);
					File file = new File(pathToDecryptedFile);
					intent.setDataAndType(Uri.fromFile(file),
							SecuredFilesPathHelper.getActionParams(fileName, action));

					mMessageAdapter.getContext().startActivity(intent);
					return;
				}
				// Incoming files are handed to EncryptedFilesManager.decryptFile together with the
				// dialog, the sender contact and ACTION_VIEW.
				String fileName = message.getOriginalFileName();
				DialogContent dialog = DialogManager.getDialogByKey(getDialogKey());
				ContactListElement cle = IMplusApp.getContactList().get(message.getKey());
				EncryptedFilesManager manager = EncryptedFilesManager.getInstance();
				manager.decryptFile(dialog, message, cle, fileName, mMessageAdapter.getContext(), action);
	
			}
		}
	}
}
