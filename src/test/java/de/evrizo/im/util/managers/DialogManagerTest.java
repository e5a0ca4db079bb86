package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.DialogContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The open chats: restored copies merge into the open one; a gate error keeps only unread chats. */
@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

	@Test
	public void restoredCopyMergesAndGateErrorKeepsUnreadChats() {
		ContactListElement anna = contact("+4917021", "Anna");
		ContactListElement bob = contact("+4917022", "Bob");
		DialogContent open = DialogManager.getDialog(anna.getKey(), null);
		DialogManager.addOrMergeDialog(open);
		DialogContent restored = new DialogContent(anna.getKey(), 'S', "+4917020", anna.getKey(), "test");
		restored.incDlgNewMessageCount(2);
		DialogManager.addOrMergeDialog(restored);
		DialogContent read = DialogManager.getDialog(bob.getKey(), null);
		DialogManager.addOrMergeDialog(read);

		assertSame(open, DialogManager.getDialogByKey(restored.getDialogKey()));
		assertEquals(2, open.getNewMessageCount());
		assertEquals(open.getDialogKey(), DialogManager.getLastDialogWithUnread());

		DialogManager.removeDialogExceptUnread('S', "+4917020");

		assertTrue(DialogManager.isOpen(open.getDialogKey()));
		assertFalse(DialogManager.isOpen(read.getDialogKey()));
	}

	/** A chat whose contact is no longer in the contact list (messages in memory, none stored) is restored to the end. */
	@Test
	public void chatOfAContactNotListedIsRestored() {
		String eve = ContactListElement.getCLEKey('S', "+4917029", "+4917020");
		DialogContent chat = new DialogContent(eve, 'S', "+4917020", eve, "test");
		chat.addMessage(new Message("M-1", Message.INCOMING, eve, "+4917020", 'S', "Eve", "hi", System.currentTimeMillis(), false, false));

		chat.restoreLastMessagesFromDB();

		assertFalse(chat.isModifided());
	}

	private static ContactListElement contact(String id, String name) {
		ContactListElement cle = new ContactListElement('S', id, "+4917020", true);
		cle.setName(name);
		IMplusApp.getContactList().addElement(cle, true);
		return cle;
	}
}
