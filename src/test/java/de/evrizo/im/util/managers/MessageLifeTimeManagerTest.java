package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lifetime check purges read messages whose TTL has run out, with the files of purged file
 * messages; unread and live messages (and their files) stay.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageLifeTimeManagerTest {

	@Test
	public void expiredReadMessagesAndTheirFilesArePurged() throws Exception {
		String own = "+4917109";
		ContactListElement anna = contactOfNewAccount(own, "+4917110", "Anna");
		DialogContent dialog = TransportManager.findAndUpdateDialogProperties(anna, null);

		// received and shown, then saved with the chat; short-lived ones run out afterwards
		long now = System.currentTimeMillis();
		ArrayList<Message> msgs = new ArrayList<Message>();
		SettingsManager.setTTL(300);
		msgs.add(message(anna, own, Message.INCOMING, "read, expired", now - 40, true));
		File oldFile = file(msgs, message(anna, own, Message.FILE_INCOMING, "old file", now - 30, true), "old.jpg");
		msgs.add(message(anna, own, Message.INCOMING, "unread", now - 20, false));
		SettingsManager.setTTL(180000);
		msgs.add(message(anna, own, Message.INCOMING, "read, live", now - 10, true));
		File newFile = file(msgs, message(anna, own, Message.FILE_INCOMING, "new file", now, true), "new.jpg");
		for (Message m : msgs)
			dialog.addMessage(m);
		dialog.saveMessages();
		MessageManager mm = MessageManager.getInstance();
		for (long end = System.currentTimeMillis() + 5000; mm.countMessagesInDB(anna, dialog) < 5 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		Thread.sleep(400);

		// the 30 s timer's check, twice (each run purges up to the newest expired message)
		for (int left = 4; left >= 3; left--) {
			MessageLifeTimeManager.getInstance().checkMessagesLifeTime();
			for (long end = System.currentTimeMillis() + 5000; mm.countMessagesInDB(anna, dialog) > left && System.currentTimeMillis() < end; )
				Thread.sleep(20);
			Thread.sleep(100);
		}

		assertEquals("new file;read, live;unread;", textsLeft(mm, anna, dialog));
		assertFalse(oldFile.exists());
		assertTrue(newFile.exists());
	}

	@Test
	public void oneCheckPurgesEveryExpiredReadMessage() throws Exception {
		String own = "+4917111";
		ContactListElement ben = contactOfNewAccount(own, "+4917112", "Ben");
		DialogContent dialog = TransportManager.findAndUpdateDialogProperties(ben, null);

		// two short-lived messages read and run out, one still live
		long now = System.currentTimeMillis();
		SettingsManager.setTTL(300);
		dialog.addMessage(message(ben, own, Message.INCOMING, "first", now - 30, true));
		dialog.addMessage(message(ben, own, Message.INCOMING, "second", now - 20, true));
		SettingsManager.setTTL(180000);
		dialog.addMessage(message(ben, own, Message.INCOMING, "live", now - 10, true));
		dialog.saveMessages();
		MessageManager mm = MessageManager.getInstance();
		for (long end = System.currentTimeMillis() + 5000; mm.countMessagesInDB(ben, dialog) < 3 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		Thread.sleep(400);

		// one run of the check purges both expired messages
		MessageLifeTimeManager.getInstance().checkMessagesLifeTime();
		for (long end = System.currentTimeMillis() + 5000; mm.countMessagesInDB(ben, dialog) > 1 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		Thread.sleep(100);

		assertEquals("live;", textsLeft(mm, ben, dialog));
	}

	/** A contact of a newly registered account whose login is own. */
	private static ContactListElement contactOfNewAccount(String own, String id, String name) {
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', own, "DE", true);
		creator.setLogin(own);
		creator.setState((byte) 9);
		creator.saveAccount();
		ContactListElement cle = new ContactListElement('S', id, own, true);
		cle.setName(name);
		IMplusApp.getContactList().addElement(cle, true);
		return cle;
	}

	/** The texts of the chat's stored messages, newest first, each followed by ";". */
	private static String textsLeft(MessageManager mm, ContactListElement cle, DialogContent dialog) {
		StringBuilder left = new StringBuilder();
		for (Message m : mm.getMessagesFromDB(cle, dialog, Long.MAX_VALUE))
			left.append(m.getText()).append(';');
		return left.toString();
	}

	private static Message message(ContactListElement cle, String own, byte type, String text, long date, boolean read) {
		return new Message("id" + date, type, cle.getKey(), own, 'S', cle.getName(), text, date, false, read);
	}

	/** A received file message whose decrypted file is on the device. */
	private static File file(ArrayList<Message> msgs, Message m, String name) throws Exception {
		m.setOriginalFileNameToSecuredParams(name);
		msgs.add(m);
		File dir = new File(SecuredFilesPathHelper.composeDencryptedFilePath('S'));
		dir.mkdirs();
		File f = new File(dir, name);
		f.createNewFile();
		return f;
	}
}
