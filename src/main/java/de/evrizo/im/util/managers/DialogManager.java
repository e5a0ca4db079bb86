package de.evrizo.im.util.managers;

import android.content.Intent;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The open chats (single chats and conferences) by dialog key. A one-to-one dialog's ID is the
 * key of its owner contact.
 */
public class DialogManager {

	private static final Hashtable<String, DialogContent> dialogs = new Hashtable<String, DialogContent>();

	/** The live table: callers enumerate it while dialogs are closed. */
	public static Hashtable<String, DialogContent> getDialogs() {
		return dialogs;
	}

	public static DialogContent getDialogByKey(String dialogKey) {
		return dialogKey == null ? null : dialogs.get(dialogKey);
	}

	public static boolean isOpen(String dialogKey) {
		return dialogKey != null && dialogs.containsKey(dialogKey);
	}

	public static boolean hasDialogByKey(String dialogKey) {
		return isOpen(dialogKey);
	}

	/** An open dialog under the same key takes the other's messages and counters. */
	public static void addOrMergeDialog(DialogContent dialog) {
		synchronized (dialogs) {
			DialogContent open = dialogs.get(dialog.getDialogKey());
			if (open == null) {
				dialogs.put(dialog.getDialogKey(), dialog);
			} else if (open != dialog) {
				open.mergeData(dialog);
			}
		}
	}

	/**
	 * With a dialog key, the open dialog of that key; without one, the contact's own chat: the
	 * open one, or a new one that is not opened.
	 */
	public static DialogContent getDialog(String cleKey, String dialogKey) {
		if (dialogKey != null) {
			return getDialogByKey(dialogKey);
		}
		ContactListElement cle = IMplusApp.getContactList().get(cleKey);
		if (cle == null) {
			return null;
		}
		DialogContent dialog = getDialogByKey(DialogContent.generateDialogKey(cle, cleKey));
		if (dialog == null) {
			dialog = new DialogContent(cleKey, cle.getTransport(), cle.getLgn(), cleKey, "getDialog(" + cleKey + ")");
			dialog.setTopic(cle.getName());
		}
		return dialog;
	}

	/** Opens (or reuses) the contact's chat and shows it. */
	public static void showDialogFor(ContactListElement cle) {
		DialogContent dialog = getDialog(cle.getKey(), null);
		if (dialog == null) {
			return;
		}
		cle.addDialogToList(dialog.getDialogID(), dialog);
		showDialog(dialog);
	}

	/** Shows the chat screen of a dialog, opening the dialog if it is not open. */
	public static void showDialog(DialogContent dialog) {
		addOrMergeDialog(dialog);
		Bundle bundle = new Bundle();
		bundle.putString(ChatFragment.DIALOG_ID, dialog.getDialogKey());
		bundle.putBoolean(ChatFragment.START_FROM_CONTACTS, true);
		MainActivity main = MainActivity.getInstance();
		if (main != null) {
			main.setTab("chat", bundle);
		} else {
			Intent intent = new Intent(IMplusApp.getInstance(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			intent.putExtra("open_tab", "chat");
			IMplusApp.getInstance().startActivity(intent);
		}
	}

	/** Drops the dialog; saveMessages stores its messages (and the conference). */
	public static void removeDialog(DialogContent dialog, boolean saveMessages) {
		if (dialog == null) {
			return;
		}
		synchronized (dialogs) {
			if (dialogs.get(dialog.getDialogKey()) == dialog) {
				dialogs.remove(dialog.getDialogKey());
			}
		}
		if (saveMessages) {
			dialog.onCloseDialog(true);
		} else {
			dialog.clearBufferedMessages();
		}
	}

	/** The account's dialogs are closed (saved), those with unread messages stay. */
	public static void removeDialogExceptUnread(char tr, String login) {
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			if (dialog.getTransport() == tr && StringUtils.equals(dialog.getLogin(), login) && dialog.getNewMessageCount() <= 0) {
				removeDialog(dialog, true);
			}
		}
	}

	public static void removeAllDialogsByExitApp() {
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			removeDialog(dialog, true);
		}
	}

	/** A deleted contact's own chats are closed; it leaves the conferences it was in. */
	public static void deleteContact(ContactListElement cle) {
		if (cle == null) {
			return;
		}
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			if (!dialog.isConference() && StringUtils.equals(dialog.getCleOwnerDialog(), cle.getKey())) {
				MessageManager.getInstance().closeDialog(dialog);
			} else if (dialog.isConference() && dialog.hasUser(cle)) {
				dialog.userLeftConversation(cle);
			}
		}
	}

	/** Writes the buffered messages of every open dialog to the history DB. */
	public static void saveDialogsToLog() {
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			dialog.saveMessages();
		}
	}

	/** Before push mode: single chats with unread messages are stored so they come back. */
	public static void storeDialogsWithUnreadInfo() {
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			if (!dialog.isConference() && dialog.getNewMessageCount() > 0) {
				dialog.saveMessages();
				DialogStore.getInstance().saveDialog(dialog);
			}
		}
	}

	public static void storeConferencesBeforeGoinToPush() {
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			if (dialog.isConference()) {
				dialog.saveMessages();
				ConferenceStore.getInstance().saveDialog(dialog);
			}
		}
	}

	public static ArrayList<String> getOpenedDialogKeys() {
		return new ArrayList<String>(dialogs.keySet());
	}

	public static ArrayList<String> getOpenedDialogsIdsWithUnread() {
		ArrayList<String> keys = new ArrayList<String>();
		for (DialogContent dialog : getSortedDialogsWithUnread()) {
			keys.add(dialog.getDialogKey());
		}
		return keys;
	}

	public static boolean hasDialogWithUnreadMessages() {
		return !getSortedDialogsWithUnread().isEmpty();
	}

	/** Dialogs with unread messages, newest first. */
	public static List<DialogContent> getSortedDialogsWithUnread() {
		ArrayList<DialogContent> list = new ArrayList<DialogContent>();
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			if (dialog.getNewMessageCount() > 0) {
				list.add(dialog);
			}
		}
		safeDialogsSort(list);
		return list;
	}

	/** Key of the newest dialog with unread messages, or null. */
	public static String getLastDialogWithUnread() {
		List<DialogContent> list = getSortedDialogsWithUnread();
		return list.isEmpty() ? null : list.get(0).getDialogKey();
	}

	/** The newest shown dialog, or null. */
	public static DialogContent getLastDialog() {
		List<DialogContent> list = getShownDialogs();
		return list.isEmpty() ? null : list.get(0);
	}

	/** Keys of the shown dialogs changed today, newest first (the pages of the chat screen). */
	public static ArrayList<String> getTodayDialogs() {
		Calendar today = Calendar.getInstance();
		ArrayList<String> keys = new ArrayList<String>();
		for (DialogContent dialog : getShownDialogs()) {
			if (dialog.isTodayDialog(today)) {
				keys.add(dialog.getDialogKey());
			}
		}
		return keys;
	}

	public static boolean isOnlyOneDialogOpenedNow() {
		return dialogs.size() == 1;
	}

	/** Sorts newest first; a sort that fails (dialogs changing meanwhile) leaves the order. */
	public static void safeDialogsSort(List<DialogContent> list) {
		try {
			Collections.sort(list, DialogContent.getComparator());
		} catch (Exception e) {
			Logger.w("Dialogs sort failed", e);
		}
	}

	private static List<DialogContent> getShownDialogs() {
		ArrayList<DialogContent> list = new ArrayList<DialogContent>();
		for (DialogContent dialog : new ArrayList<DialogContent>(dialogs.values())) {
			if (!dialog.isHidden()) {
				list.add(dialog);
			}
		}
		safeDialogsSort(list);
		return list;
	}
}
