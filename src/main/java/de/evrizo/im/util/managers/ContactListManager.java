/*
 * Holds a process-wide instance for contact-list operations: updateFavorite passes a favourite
 * change to the in-memory element, the persistent store and the contact list in that order, and
 * getAccountDisplayName builds a label for a contact's account.
 */
package de.evrizo.im.util.managers;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

public class ContactListManager{
	
	private static volatile ContactListManager instance = null;

	/**
	 * Each construction replaces the shared instance, which is how getInstance fills it.
	 */
	public ContactListManager() {
		instance = this;
	}

	/**
	 * Double-checked creation on the volatile field; the new object stores itself through the
	 * constructor, so the result is not assigned here.
	 */
	public static ContactListManager getInstance() {
		if (instance == null) {
			synchronized (ContactListManager.class) {
				if (instance == null) {
					new ContactListManager();
				}
			}
		}
		return instance;
	}
	
	public void updateFavorite(final ContactListElement contactListElement, final boolean isFavouriteNew, final boolean updateInPlace) {
		Logger.d("Add contact " + contactListElement + " to favorites list " + isFavouriteNew);
		// When updateInPlace is false, only the store and the contact list are updated and the
		// element's own flag is left unchanged.
		if (updateInPlace) {
			contactListElement.setIsFavorite(isFavouriteNew);
		}
		final ContactListStore contactListStore = ContactListStore.getInstance();
		if (contactListStore != null) {
			contactListStore.updateContactIsFavorite(contactListElement, isFavouriteNew);
		}
		if (IMplusApp.getContactList() != null) {
			IMplusApp.getContactList().updateContactList(contactListElement);
		}
	}
	
	/**
	 * With a non-beep descriptor the result is the descriptor name followed by the protocol in
	 * parentheses, for example "Work (XMPP)"; otherwise it is just the protocol name, and a null
	 * contact gives the undefined string resource.
	 */
	public String getAccountDisplayName(ContactListElement cle) {
		final StringBuilder value = new StringBuilder();
		if (cle != null) {
			TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
			
			String protocolName = TransportManager.getTransportName(cle.getTransport());
			if (td != null && !td.isBeep()) {
				value.append(td.getTransportDescriptorName());
				value.append(" (").append(protocolName).append(")");
			} else {
				value.append(protocolName);
			}
		} else {
			value.append(IMplusApp.getInstance().getString(R.string.undefined_gr_l));
		}
		return value.toString();
	}
	
}
