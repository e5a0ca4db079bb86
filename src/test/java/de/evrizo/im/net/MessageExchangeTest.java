/*
 * Sends "hello Bob" from account a to b through the gate via MessageManager. It checks that b's
 * raw client reads the text and that the app reports the expected status event for the message id.
 * Then b replies, and the first message the app receives must carry Bob's contact key. The dialog
 * is added to DialogManager before sendMessage uses it.
 */
package de.evrizo.im.net;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageExchangeTest extends GateTestSupport {

	@Test
	public void messageGoesToSecondAccountAndTheReplyComesBack() throws Exception {
		Pair p = new Pair();
		ContactListElement bob = p.bob();
		DialogContent dialog = DialogManager.getDialog(bob.getKey(), null);
		DialogManager.addOrMergeDialog(dialog);
		Message msg = new Message("", Message.OUTGOING, bob.getKey(), p.a, 'S', bob.getName(), "hello Bob", System.currentTimeMillis(), false, true);
		MessageManager.getInstance().sendMessage(bob, msg, dialog);

		assertEquals("hello Bob", p.b.readMessage());
		// The message was built with an empty id; the awaited event uses getMsgId(), read after
		// sending.
		p.ev.await("msgStatus " + msg.getMsgId() + " 3");

		p.b.sendMessage(p.a, "hi Alice");
		p.ev.await("msg hi Alice");
		assertEquals(bob.getKey(), p.ev.messages.get(0).getKey());
	}
}
