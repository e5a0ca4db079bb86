package de.evrizo.im.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import de.evrizo.im.newvisual.model.DialogContent;

/** Contact keys as ContactList, ConferenceStore and MessageManager use them, and unread counts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactListElementTest {

	@Test
	public void keyGivesBackItsPartsAndFindsTheSameContact() {
		ContactListElement cle = new ContactListElement('S', "id-1", "me-2", true);
		String key = cle.getKey();
		assertEquals(key, ContactListElement.getCLEKey('S', "id-1", "me-2"));
		assertEquals('S', ContactListElement.getTrFromContactKey(key));
		assertEquals("me-2", ContactListElement.getLoginFromContactKey(key));
		assertEquals("id-1", ContactListElement.getIdFromContactKey(key));
		// a dash may sit in login or id without two contacts sharing a key
		assertNotEquals(ContactListElement.getCLEKey('S', "b-c", "a"), ContactListElement.getCLEKey('S', "c", "a-b"));

		// DialogStore builds its own element and asks the list whether it holds that contact
		Hashtable<String, ContactListElement> list = new Hashtable<String, ContactListElement>();
		list.put(key, cle);
		assertTrue(list.contains(new ContactListElement('S', "id-1", "me-2", "Name", (byte) 6, null, false, false)));
		assertFalse(list.contains(new ContactListElement('J', "id-1", "me-2", false)));
	}

	@Test
	public void unreadCountsFollowTheirDialogsAndSurviveAnUpdate() {
		ContactListElement cle = new ContactListElement('S', "bob", "me", true);
		DialogContent dlg = new DialogContent('S', "me", "d1", "test");
		assertEquals("d1", cle.addDialogToList("d1", dlg));
		assertEquals("d1", cle.addDialogToList("d2", dlg));
		cle.incNewMessages("d1");
		cle.incNewMessages("d2");
		cle.incNewMessages("d2");
		cle.replaceMessageCount("d2", "d1");
		cle.setIsFavorite(true);

		// ContactList.updateElement: the element received anew takes over the old one's state
		ContactListElement received = new ContactListElement('S', "bob", "me", true);
		received.cleUpdated(cle);
		assertEquals(3, received.getNewMessagesCount());
		assertEquals(1, received.getCountOfDialogs());
		assertTrue(received.getIsFavorite());

		received.resetNewMessagesCount("d1");
		assertFalse(received.hasUnread());
	}
}
