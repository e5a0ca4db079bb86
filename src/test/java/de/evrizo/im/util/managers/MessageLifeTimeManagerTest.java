package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lifetime check purges read messages whose TTL has run out; unread and live ones stay. */
@RunWith(RobolectricTestRunner.class)
public class MessageLifeTimeManagerTest {

	@Test
	public void expiredReadMessagesArePurged() throws Exception {
		String own = "+4917109";
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', own, "DE", true);
		creator.setLogin(own);
		creator.setState((byte) 9);
		creator.saveAccount();
		ContactListElement anna = new ContactListElement('S', "+4917110", own, true);
		anna.setName("Anna");
		IMplusApp.getContactList().addElement(anna, true);
		DialogContent dialog = TransportManager.findAndUpdateDialogProperties(anna, null);

		long now = System.currentTimeMillis();
		ArrayList<Message> msgs = new ArrayList<Message>();
		SettingsManager.setTTL(1);
		msgs.add(message(anna, own, "read, expired", now - 3000, true));
		msgs.add(message(anna, own, "unread", now - 2000, false));
		SettingsManager.setTTL(180000);
		msgs.add(message(anna, own, "read, live", now - 1000, true));
		MessageManager.getInstance().storeMessages(dialog, msgs);
		Thread.sleep(20);

		MessageLifeTimeManager.getInstance().checkMessagesLifeTime();
		long end = System.currentTimeMillis() + 5000;
		while (MessageManager.getInstance().countMessagesInDB(anna, dialog) == 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);

		assertEquals(2, MessageManager.getInstance().countMessagesInDB(anna, dialog));
		StringBuilder left = new StringBuilder();
		for (Message m : MessageManager.getInstance().getMessagesFromDB(anna, dialog, Long.MAX_VALUE))
			left.append(m.getText()).append(';');
		assertEquals("read, live;unread;", left.toString());
	}

	private static Message message(ContactListElement cle, String own, String text, long date, boolean read) {
		return new Message("id" + date, Message.INCOMING, cle.getKey(), own, 'S', cle.getName(), text, date, false, read);
	}
}
