/*
 * Keeps each loaded ContactListElement in a hashtable keyed by its element key, and reports adds,
 * removals, replacements and whole-list refreshes to registered ContactListListener objects. The
 * constructor builds the adapter data and registers its listener before anything else. It then
 * subscribes to the transport, so received elements, status changes, deletions and
 * end-of-status-list signals flow into this table. Per-account bookkeeping in that subscription
 * decides which contacts are set to status 6 once an account's status list ends. Bulk methods
 * filter by transport character and login, and most signal one contactListUpdated after their
 * scan.
 */
package de.evrizo.im.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Because this extends Hashtable, every map call locks this instance, the same monitor the
 * synchronized methods and blocks below use.
 */
public class ContactList extends Hashtable<String, ContactListElement> {

	private static final long serialVersionUID = 1L;
	/**
	 * addContactListListener keeps duplicates out of this list.
	 */
	private final Vector<ContactListListener> listeners = new Vector<ContactListListener>();
	/**
	 * Static, so it is shared by every instance; it decides whether an end-of-status-list signal
	 * runs updateVisualState or only updateUI.
	 */
	private static boolean isReceivedFirstEnd = false;
	private ContactListAdapterData clad = null;
	
	/**
	 * Holds keys that got a status other than 6 through statusChanged; updateVisualState uses it
	 * to leave those elements untouched.
	 */
	private final Set<String> cleKeysWithNonOfflineStatuses = new HashSet<String>();

	public ContactList() {
		clad = new ContactListAdapterData();
		clad.initAdapter();
		addContactListListener(clad.getContactListListener());

		IMplusApp.getTransport().addNetListener(new NetListener() {
			// Maps an element key to the first status other than 6 that arrived before its
			// account's end-of-status-list signal; an element with an entry keeps its status when
			// that signal comes.
			private final HashMap<String, Byte> lastUsedStatuses = new HashMap<String, Byte>();
			// Maps an account key to whether its end-of-status-list signal has arrived since the
			// last successful connection.
			private final HashMap<String, Boolean> statusEndReceive = new HashMap<String, Boolean>();
			
			@Override
			public void contactListElementReceived(ContactListElement cle) {
				if (cle != null) {
					// A known key goes through updateElement, so listeners see the old object
					// removed before the new one replaces it.
					if (containsKey(cle.getKey())) {
						updateElement(cle, true);
					} else {
						addElement(cle, true);
					}
				}
			}

			@Override
			public void connectionSuccessful(char trID, String login, byte stat) {
				// Marks the account as still waiting for its end signal, so statuses that arrive
				// after connecting are recorded in lastUsedStatuses.
				statusEndReceive.remove(getAccountKey(trID, login));
				statusEndReceive.put(getAccountKey(trID, login), false);
			}
			
			@Override
			public void endStatusListReceived(char trID, String login) {
				statusEndReceive.remove(getAccountKey(trID, login));
				statusEndReceive.put(getAccountKey(trID, login), true);
				
				// Example: contacts A and B of this account both have status 2, and only A got a
				// status since connecting. B is set to 6 and a refresh is flagged, A keeps 2, and
				// A's entry is dropped so the next end signal judges it afresh.
				Enumeration<String> keys = keys();
				boolean doUIupdate = false;
				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					ContactListElement cle = ContactList.this.get(key);
					if (cle != null && cle.getTransport() == trID
							&& cle.getLgn().equals(login)) {
						if (cle.getStatus() != 6) {
							if (!lastUsedStatuses.containsKey(cle.getKey())) {
								doUIupdate = true;
								cle.setStatus((byte) 6, true);
							}
							lastUsedStatuses.remove(cle.getKey());
						}
					}
				}
				
				// The first end signal seen by any instance reconciles stored statuses through
				// updateVisualState; later ones refresh only if a contact was changed.
				if (!isReceivedFirstEnd) {
					updateVisualState();
					isReceivedFirstEnd = true;
				} else {
					if (doUIupdate) {
						updateUI();
					}
				}
			}
			
			@Override
			public void statusChanged(TransportDescriptor td, String cleKey,
					byte status, String psm, String displayName, boolean connected) {
				if (containsKey(cleKey)) {
					ContactListElement currElem = get(cleKey);
					// A status of -1 leaves the status as it is, but psm, display name and
					// connection flag are still applied.
					if (status != -1) {
						currElem.setStatus(status, true);
						String accountKey = getAccountKey(td.getTrID(),
						        td.getLogin());
						boolean endReceived = false;
						// An account with no entry counts as not yet ended.
						if(statusEndReceive.get(accountKey) != null && statusEndReceive.get(accountKey)) {
							endReceived = true;
						}
						// Only the first status other than 6 per key is recorded before the end
						// signal, so later changes do not overwrite it.
						if (!endReceived
								&& status != 6
								&& !lastUsedStatuses.containsKey(cleKey)) {
							lastUsedStatuses.put(cleKey, status);
						}
						
						// Recorded whether or not the end signal has arrived, so updateVisualState
						// will not set this element to 6.
						if (status != 6) {
							cleKeysWithNonOfflineStatuses.add(cleKey);
						}
					}
					if (psm != null) {
                        currElem.setPsm(psm);
                    }
					// A null or empty display name keeps the current one.
					if (StringUtils.isNotEmpty(displayName)) {
						currElem.setDisplayName(displayName);
					}
					currElem.setConnectedToBeep(connected);

					updateContactList(currElem);
				}
			}

			@Override
			public void contactDeleted(char trID, String id, String login) {
				final String cleKey = ContactListElement.getCLEKey(trID, id, login);
				boolean isContainsKey = containsKey(cleKey);
				// Keys not in the table are ignored, so deleting an unknown contact does nothing.
				if(StringUtils.isEmpty(cleKey) || isContainsKey == false) {
				    return; 
				}

				if (isContainsKey) {
					ContactListElement deletedContact = getElement(cleKey);
					// The dialog side is told while the element is still in the table;
					// removeElement then notifies the listeners.
					DialogManager.deleteContact(deletedContact);
					removeElement(deletedContact);
				}
			}
			
			private String getAccountKey(final char transportID, final String login) {
				return String.valueOf(transportID) + login;
			}
		});
	}
	
	public ContactListAdapterData getContactListAdapter() {
		return clad;
	}

	/**
	 * For each key saved by ContactListStore: a missing element, or one that got a status this
	 * session, is dropped from the set and triggers a refresh; any other element is set to 6 and
	 * reported as replaced. Clearing the store afterwards means each saved snapshot is applied
	 * only once.
	 */
	public void updateVisualState() {
		Iterator<String> values = ContactListStore.getCleWithNonOfflineStatuses().iterator();
		while (values.hasNext()) {
			final String cleKey = values.next();
			final ContactListElement cle = get(cleKey); 
		    if(cle == null || cleKeysWithNonOfflineStatuses.contains(cleKey)) {
		    	cleKeysWithNonOfflineStatuses.remove(cleKey);
		    	updateUI();
		        continue;
		    }
	        cle.setStatus((byte) 6, true);
	        updateContactList(cle);
	    }
		
		ContactListStore.getCleWithNonOfflineStatuses().clear();
	}

	public void updateContactList(ContactListElement currElem) {
		// Locks the same monitor as the add and remove methods, so the listener list cannot change
		// during delivery.
		synchronized (this) {
			Iterator<ContactListListener> it = listeners.iterator();
			while (it.hasNext()) {
				ContactListListener cll = it.next();
				cll.elementReplaced(currElem);
			}
		}
	}

	// add a listener to listeners list
	public synchronized void addContactListListener(ContactListListener newListener) {
		if (!listeners.contains(newListener)) {
			listeners.add(newListener);
		}
	}

	public synchronized void removeContactListListener(ContactListListener listener) {
		listeners.remove(listener);
	}

	public ContactListElement getElement(String key) {
		return get(key);
	}

	/**
	 * put silently replaces an element with the same key; listeners hear of it only when
	 * visualUpdate is true.
	 */
	public synchronized void addElement(ContactListElement cle, boolean visualUpdate) {
		if (cle != null) {
			put(cle.getKey(), cle);

			if (visualUpdate) {
				Iterator<ContactListListener> it = listeners.iterator();
				while (it.hasNext()) {
					ContactListListener cll = it.next();
					cll.elementAdded(cle);
				}
			}
		}
	}

	/**
	 * Removal always notifies listeners, whatever flag was used when adding.
	 */
	public synchronized void removeElement(ContactListElement cle) {
		if (cle == null) {
			Logger.e("ContactList, try to remove null");
		} else {
			remove(cle.getKey());
			
			Iterator<ContactListListener> it = listeners.iterator();
			while (it.hasNext()) {
				ContactListListener cll = it.next();
				cll.elementRemoved(cle);
			}
		}
	}

	/**
	 * Expects the key to be present. Listeners always see the old element removed, but see the new
	 * one added only when visualUpdate is true. cleUpdated receives the old element before the new
	 * one goes in.
	 */
	private synchronized void updateElement(ContactListElement newCle, boolean visualUpdate) {
		ContactListElement oldCle = getElement(newCle.getKey());
		
		Iterator<ContactListListener> it = listeners.iterator();
		while (it.hasNext()) {
			ContactListListener cll = it.next();
			cll.elementRemoved(oldCle);
		}

		newCle.cleUpdated(oldCle);
		addElement(newCle, visualUpdate);
	}

	/**
	 * Each matching element goes through removeElement, so listeners get one elementRemoved per
	 * element and no contactListUpdated.
	 */
	public void clear(char trID, String login) {
		Logger.d("Clear CL from tr: " + trID + "; lgn: " + login);
		synchronized (this) {
			Enumeration<String> keys = keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				ContactListElement cle = get(key);
				if (cle != null && cle.getTransport() == trID
						&& cle.getLgn().equals(login)) {
					removeElement(cle);
				}
			}
		}
	}

	/**
	 * Returns a new list in hashtable enumeration order, not insertion order.
	 */
	public ArrayList<ContactListElement> getContactLists(char trID, String login) {
		ArrayList<ContactListElement> result = new ArrayList<ContactListElement>();

		synchronized (this) {
			Enumeration<String> keys = keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				ContactListElement cle = get(key);
				if (cle != null && cle.getTransport() == trID
						&& cle.getLgn().equals(login)) {
					result.add(cle);
				}
			}
		}

		return result;
	}

	/**
	 * Matches the transport only, across every login.
	 */
	public ArrayList<ContactListElement> getContactLists(char trID) {
		ArrayList<ContactListElement> result = new ArrayList<ContactListElement>();

		synchronized (this) {
			Enumeration<String> keys = keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				ContactListElement cle = get(key);
				if (cle != null && cle.getTransport() == trID) {
					result.add(cle);
				}
			}
		}

		return result;
	}
	
	@Override
	public void clear() {
		synchronized (this) {
			Enumeration<String> keys = keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				ContactListElement cle = get(key);
				if (cle != null) {
					removeElement(cle);
				}
			}
		}
	}

	/**
	 * Elements already at 6 are skipped. The others get status 6 with false as the setStatus flag
	 * and one elementReplaced each.
	 */
	public void sendContactsToOffline(char trID, String login) {
		// Do not allow listeners to modify contact list until we will finish
		// our job
		synchronized (this) {
			Iterator<ContactListElement> iterator = values().iterator();
			while (iterator.hasNext()) {
				ContactListElement cle = iterator.next();
				if (cle != null && cle.getTransport() == trID
						&& cle.getLgn().equals(login)) {
					if (cle.getStatus() != 6) {
						cle.setStatus((byte) 6, false);
						updateContactList(cle);
					}
				}
			}
		}
	}

	/**
	 * Elements already at 6 are set again too, so changed is true whenever the table holds any
	 * element.
	 */
	public void sendAllContactsToOffline(boolean doUpdateDatabase) {
		boolean changed = false;
		// Do not allow listeners to modify contact list until we will finish
		// our job
		synchronized (this) {
			final Set<Map.Entry<String, ContactListElement>> entrySet = entrySet();
			
			for(final Map.Entry<String, ContactListElement> entry : entrySet) {
				final ContactListElement cle = entry.getValue();
				if (cle != null) {
					cle.setStatus((byte) 6, doUpdateDatabase);
					changed = true;
				}
			}
			
		}
		
		if(changed) {
			updateUI();
		}
	}

	/**
	 * getDescriptor must return a descriptor for tr and login whenever list is non-empty, since
	 * addGroup is called on it. No per-element notice is sent; one updateUI follows, even for an
	 * empty list.
	 */
	public void importContacts(char tr, String login,
			ArrayList<ContactListElement> list) {
		TransportDescriptor tr_descr = IMplusApp.getTransport().getDescriptor(
				tr, login);

		Iterator<ContactListElement> iter = list.iterator();
		while (iter.hasNext()) {
			ContactListElement cle = iter.next();
			if (containsKey(cle.getKey())) {
				updateElement(cle, false);
			} else {
				addElement(cle, false);
			}

			if (cle.hasMultigroup()) {
				Vector<String> groupIDs = cle.getGroupIDs();

				for (String grpId : groupIDs) {
					tr_descr.addGroup(grpId);
				}
			}

			// The main group ID is added even for multigroup elements, so the descriptor gets
			// every group ID plus the main one.
			tr_descr.addGroup(cle.getGroupID());
		}

		updateUI();
	}

	public void setVisible(char trID, String lgn, boolean visible,
			boolean isSetOffline, boolean isContactSync, boolean updateUI) {
		Logger.d("Set visible CL tr:" + trID + "; lgn:" + lgn + "; visible:"
				+ visible + ", isSetOffline:" + isSetOffline
				+ ", isContactSync:" + isContactSync + ", updateUI: " + updateUI);
		synchronized (this) {
			Iterator<ContactListElement> iterator = values().iterator();
			while (iterator.hasNext()) {
				ContactListElement cle = iterator.next();
				if (cle != null && cle.getTransport() == trID
						&& cle.getLgn().equals(lgn)) {

					if (isContactSync) {
						cle.setFromCL(false);
					}
					// Example: visible true, no contact sync, fromCL true shows the element; with
					// contact sync, fromCL was just cleared, so it is always hidden.
					cle.setVisibleInCL(!isContactSync && visible
							&& cle.isFromCL());

					if (isSetOffline) {
						cle.setStatus((byte) 6, true);
					}
				}
			}
		}

		if (updateUI) {
			updateUI();
		}
	}

	public void setAllVisible(boolean visible) {
		Logger.d("Set visible all CL, visible: " + visible);
		boolean changed = false;
		synchronized (this) {
			Iterator<ContactListElement> iterator = values().iterator();
			while (iterator.hasNext()) {
				ContactListElement cle = iterator.next();
				if (cle != null) {
					// Elements whose transport isBeep keep their visibility; changed stays false
					// if the table holds only such elements.
					if (!TransportDescriptor.isBeep(cle.getTransport())) {
						cle.setVisibleInCL(visible);
						changed = true;
					}
				}
			}
		}

		if (changed) {
			updateUI();
		}
	}

	public synchronized int getCount(char tr) {
		int len = 0;

		Collection<ContactListElement> vals = values();
		
		for(ContactListElement cle : vals) {
			if (cle != null && cle.getTransport() == tr) {
				len++;
			}
		}

		return len;
	}

	private synchronized void updateUI() {
		Iterator<ContactListListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			ContactListListener contactListListener = iterator.next();
			// Null entries in the listener list are skipped.
			if (contactListListener != null) {
				contactListListener.contactListUpdated();
			}
		}
	}
    
	public static boolean isReceivedFirstEnd() {
		return isReceivedFirstEnd;
	}

	/**
	 * Only ever sets the flag to true; nothing in this class resets it.
	 */
	public static void changeReceivedFirstEnd() {
		isReceivedFirstEnd = true;
	}
}
