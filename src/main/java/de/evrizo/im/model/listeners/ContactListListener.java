/*
 * Base listener for contact list changes whose callbacks all have empty bodies, so subclasses
 * override only the events they need.
 */
package de.evrizo.im.model.listeners;

import de.evrizo.im.model.ContactListElement;

public class ContactListListener {

    public void elementAdded(final ContactListElement cle) {}

   public void elementRemoved(final ContactListElement cle) {}

    public void elementReplaced(final ContactListElement cle) {}

    public void contactListUpdated() {}
}
