package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A message typed in the chat goes out encrypted for the contact's key and is acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedChatTest extends ChatScreenSupport {

	@Test
	public void typedMessageLeavesEncryptedForTheContact() throws Exception {
		Pair p = new Pair();
		ContactListElement bob = p.bob();
		DialogContent dialog = TransportManager.findAndUpdateDialogProperties(bob, null);
		ChatFragmentActivity chat = openChat(dialog);

		type(chat, "hello Bob");

		ProtocolCommand m = p.b.await("Msg ");
		assertFalse(m.getText().contains("hello Bob"));
		SecureEncryptorDecryptor sec = IMplusApp.getTransport().getBeepSecurity();
		assertEquals("hello Bob", sec.decryptMessageFromGate(sec.getMessageEntryFromData(m.getText()), p.b.phone));
		Message shown = awaitShown(chat, "hello Bob");
		p.ev.await("msgStatus " + shown.getMsgId() + " 3");
		p.ev.await("msgStatus " + shown.getMsgId() + " 6");
		settle();
		assertEquals(6, shown.getMessageStatus());
	}
}
