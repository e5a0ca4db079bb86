package de.evrizo.im.model;

import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.ContactListStore;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * One contact of an account: transport, contact id and the account login it belongs to. The key
 * (getCLEKey) joins the three as tr + login length + "-" + login + "-" + id, so each part can be
 * read back from it. Status 6 is offline. The text getters the contact store binds (name, psm,
 * group, id2) never give null.
 */
public class ContactListElement {

	private final char transport;
	private final char nativeTransport;
	private final String id;
	private final String lgn;
	private final String key;
	private String id2;
	private String name;
	private String displayName;
	private String psm;
	private byte status = 6;
	private String groupID;
	private final Vector<String> groupIDs = new Vector<String>();
	private boolean isFavorite;
	private byte isBlocked;
	private boolean fromCL;
	private boolean visibleInCL;
	private boolean onlineNotification;
	private boolean autoOTREnable;
	private boolean connectedToBeep;
	private int idInDeviceCLStore = -1;
	private int searchCounter;
	private boolean fromSearch;
	private String avatarPath;
	private String avatarHash;
	private boolean avatarNotNeedReloading;
	private String publicKeyHash;
	// dialog id -> dialog, and dialog id -> unread messages of this contact in it
	private final Hashtable<String, DialogContent> dialogs = new Hashtable<String, DialogContent>();
	private final Hashtable<String, Integer> newMessages = new Hashtable<String, Integer>();

	public ContactListElement(char tr, String id, String login, boolean fromCL) {
		this.transport = tr;
		this.nativeTransport = tr;
		this.id = id;
		this.lgn = login;
		this.key = getCLEKey(tr, id, login);
		this.fromCL = fromCL;
		this.visibleInCL = fromCL;
	}

	public ContactListElement(char tr, String id, String login, String name, byte status, String groupID,
			boolean fromCL, boolean isFavorite) {
		this(tr, id, login, fromCL);
		this.name = name;
		this.status = status;
		setGroupID(groupID);
		this.isFavorite = isFavorite;
	}

	public static String getCLEKey(char tr, String id, String login) {
		String l = (login == null) ? "" : login;
		return tr + String.valueOf(l.length()) + "-" + l + "-" + id;
	}

	public static char getTrFromContactKey(String cleKey) {
		return cleKey.charAt(0);
	}

	public static String getLoginFromContactKey(String cleKey) {
		int dash = cleKey.indexOf('-');
		int len = Integer.parseInt(cleKey.substring(1, dash));
		return cleKey.substring(dash + 1, dash + 1 + len);
	}

	public static String getIdFromContactKey(String cleKey) {
		int dash = cleKey.indexOf('-');
		int len = Integer.parseInt(cleKey.substring(1, dash));
		return cleKey.substring(dash + len + 2);
	}

	/** Highest search counter first, then by name. */
	public static Comparator<ContactListElement> getSearchComparator() {
		return new Comparator<ContactListElement>() {
			public int compare(ContactListElement c1, ContactListElement c2) {
				if (c1.searchCounter != c2.searchCounter) {
					return c2.searchCounter > c1.searchCounter ? 1 : -1;
				}
				return c1.getName().compareToIgnoreCase(c2.getName());
			}
		};
	}

	public String getKey() {
		return key;
	}

	/** The key one-to-one messages are stored under (dlg_id); the same as getKey(). */
	public String getShortKey() {
		return key;
	}

	public String getID() {
		return id;
	}

	public String getID2() {
		return id2 == null ? "" : id2;
	}

	public void setID2(String id2) {
		this.id2 = id2;
	}

	public char getTransport() {
		return transport;
	}

	public char getNativeTransport() {
		return nativeTransport;
	}

	public String getLgn() {
		return lgn;
	}

	/** The name, or the id while the contact has no name. */
	public String getName() {
		return StringUtils.isEmpty(name) ? id : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPsm() {
		return psm == null ? "" : psm;
	}

	public void setPsm(String psm) {
		this.psm = psm;
	}

	public byte getStatus() {
		return status;
	}

	/** With updateDB the new status of a contact-list contact is stored as its last status. */
	public void setStatus(byte status, boolean updateDB) {
		this.status = status;
		if (updateDB && fromCL) {
			ContactListStore.getInstance().updateContactStatus(this);
		}
	}

	public String getGroupID() {
		return groupID == null ? "" : groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
		groupIDs.clear();
		if (groupID != null) {
			groupIDs.add(groupID);
		}
	}

	public Vector<String> getGroupIDs() {
		return groupIDs;
	}

	public boolean hasMultigroup() {
		return groupIDs.size() > 1;
	}

	public boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public byte getIsBlocked() {
		return isBlocked;
	}

	public boolean isBlocked() {
		return isBlocked == 1;
	}

	public void setIsBlocked(byte isBlocked) {
		this.isBlocked = isBlocked;
	}

	public boolean isFromCL() {
		return fromCL;
	}

	public void setFromCL(boolean fromCL) {
		this.fromCL = fromCL;
	}

	public boolean isVisibleInCL() {
		return visibleInCL;
	}

	public void setVisibleInCL(boolean visibleInCL) {
		this.visibleInCL = visibleInCL;
	}

	/** Marks the contact as opened from the search screen. */
	public void setFromSearch(boolean fromSearch) {
		this.fromSearch = fromSearch;
	}

	public void setSearchCounter(int searchCounter) {
		this.searchCounter = searchCounter;
	}

	public boolean hasOnlineNotification() {
		return onlineNotification;
	}

	public void setHasOnlineNotification(boolean onlineNotification) {
		this.onlineNotification = onlineNotification;
	}

	public boolean isAutoOTREnable() {
		return autoOTREnable;
	}

	public void setAutoOTREnable(boolean autoOTREnable) {
		this.autoOTREnable = autoOTREnable;
	}

	public boolean isConnectedToBeep() {
		return connectedToBeep;
	}

	public void setConnectedToBeep(boolean connectedToBeep) {
		this.connectedToBeep = connectedToBeep;
	}

	public int getIdInDeviceCLStore() {
		return idInDeviceCLStore;
	}

	public void setIdInDeviceCLStore(int idInDeviceCLStore) {
		this.idInDeviceCLStore = idInDeviceCLStore;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
	}

	public boolean avatarNotNeedReloading() {
		return avatarNotNeedReloading;
	}

	public void setAvatarNotNeedReloading(boolean avatarNotNeedReloading) {
		this.avatarNotNeedReloading = avatarNotNeedReloading;
	}

	/** Hash of an avatar taken from the device contact: the key and the image row size. */
	public String generateBeepAvatarHash(int imageSize) {
		return Integer.toHexString((key + ":" + imageSize).hashCode());
	}

	public String getPublicKeyHash() {
		return publicKeyHash;
	}

	public void setPublicKeyHash(String publicKeyHash) {
		this.publicKeyHash = publicKeyHash;
	}

	/**
	 * Adds the dialog under dlgId (the dialog's own id when dlgId is empty). A dialog already
	 * listed under another id keeps it; the id the dialog is listed under is returned.
	 */
	public synchronized String addDialogToList(String dlgId, DialogContent dialog) {
		for (Map.Entry<String, DialogContent> e : dialogs.entrySet()) {
			if (e.getValue() == dialog) {
				return e.getKey();
			}
		}
		String id = StringUtils.isEmpty(dlgId) ? dialog.getDialogID() : dlgId;
		dialogs.put(id, dialog);
		return id;
	}

	public synchronized void removeDialogByID(String dlgId) {
		if (dlgId != null) {
			dialogs.remove(dlgId);
		}
	}

	public synchronized void replaceDialog(String oldId, String newId) {
		DialogContent dlg = (oldId == null) ? null : dialogs.remove(oldId);
		if (dlg != null && newId != null) {
			dialogs.put(newId, dlg);
		}
	}

	public Hashtable<String, DialogContent> getDialogs() {
		return dialogs;
	}

	public int getCountOfDialogs() {
		return dialogs.size();
	}

	public synchronized void incNewMessages(String dlgId) {
		Integer n = newMessages.get(dlgId);
		newMessages.put(dlgId, (n == null) ? 1 : n + 1);
	}

	/** Drops the unread count of the dialog the contact left. */
	public synchronized void decNewMessages(String dlgId) {
		if (dlgId != null) {
			newMessages.remove(dlgId);
		}
	}

	public synchronized void resetNewMessagesCount(String dlgId) {
		if (dlgId != null) {
			newMessages.remove(dlgId);
		}
	}

	/** Moves the unread count of oldId onto newId. */
	public synchronized void replaceMessageCount(String oldId, String newId) {
		Integer n = (oldId == null) ? null : newMessages.remove(oldId);
		if (n != null && newId != null) {
			Integer m = newMessages.get(newId);
			newMessages.put(newId, (m == null) ? n : m + n);
		}
	}

	public synchronized int getNewMessagesCount() {
		int sum = 0;
		Enumeration<Integer> e = newMessages.elements();
		while (e.hasMoreElements()) {
			sum += e.nextElement();
		}
		return sum;
	}

	public boolean hasUnread() {
		return getNewMessagesCount() > 0;
	}

	/**
	 * This element replaces old under the same key: it takes over the old one's dialogs, unread
	 * counts and the local flags the contact list received from the gate does not carry, and the
	 * old values of whatever it came without.
	 */
	public void cleUpdated(ContactListElement old) {
		if (old == null || old == this) {
			return;
		}
		dialogs.putAll(old.dialogs);
		newMessages.putAll(old.newMessages);
		isFavorite = old.isFavorite;
		isBlocked = old.isBlocked;
		onlineNotification = old.onlineNotification;
		autoOTREnable = old.autoOTREnable;
		connectedToBeep = old.connectedToBeep;
		if (idInDeviceCLStore == -1) {
			idInDeviceCLStore = old.idInDeviceCLStore;
		}
		if (id2 == null) {
			id2 = old.id2;
		}
		if (psm == null) {
			psm = old.psm;
		}
		if (displayName == null) {
			displayName = old.displayName;
		}
		if (groupID == null) {
			setGroupID(old.groupID);
		}
		if (avatarPath == null) {
			avatarPath = old.avatarPath;
		}
		if (avatarHash == null) {
			avatarHash = old.avatarHash;
		}
		if (publicKeyHash == null) {
			publicKeyHash = old.publicKeyHash;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContactListElement && key.equals(((ContactListElement) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
