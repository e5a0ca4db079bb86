package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureKeyManager;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.QaApp;
import de.evrizo.im.newvisual.model.DialogContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stranger's key is fetched when its message arrives, and again when its chat opens without it; a message waits for a missing key. */
@RunWith(RobolectricTestRunner.class)
public class ContactKeyChatTest extends ChatScreenSupport {

	@Test
	public void strangersKeyIsRequestedAndTheReplyIsEncryptedForIt() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String a = registerApp(tm, ev);
		RawClient carol = new RawClient();
		carol.register();

		carol.sendMessage(a, "who is this?");
		ev.await("msg who is this?");
		String key = ContactListElement.getCLEKey('S', carol.phone, a);
		SecureKeyManager keys = IMplusApp.getBeepKeyManager();
		awaitKey(keys, key);
		ContactListElement stranger = IMplusApp.getContactList().get(key);
		assertFalse(stranger.isFromCL());

		keys.removeInvalidKey(key);
		ChatFragmentActivity chat = openChat(TransportManager.findAndUpdateDialogProperties(stranger, null));
		awaitKey(keys, key);
		awaitShown(chat, "who is this?");
		type(chat, "your neighbour");
		assertEquals("your neighbour", read(carol));
	}

	/** A message to a contact without a key waits for the key and then goes out readable. */
	@Test
	public void messageWaitsForTheContactsKey() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String a = registerApp(tm, ev);
		RawClient dan = new RawClient();
		dan.confirm();
		QaApp.addressBook("Dan", dan.phone);
		tm.sendBeepContactList('S', a, false, "test");
		ev.await("cle " + dan.phone + " Dan");
		ContactListElement cle = IMplusApp.getContactList().get(ContactListElement.getCLEKey('S', dan.phone, a));

		type(openChat(TransportManager.findAndUpdateDialogProperties(cle, null)), "are you there?");
		dan.putKey();
		assertEquals("are you there?", read(dan));
	}

	private static void awaitKey(SecureKeyManager keys, String key) {
		for (int i = 0; i < 500 && !keys.hasKeyForUser(key); i++) {
			settle();
		}
		assertTrue("key of " + key, keys.hasKeyForUser(key));
	}
}
