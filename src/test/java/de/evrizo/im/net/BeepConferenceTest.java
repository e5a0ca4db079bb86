/*
 * Creates a conference with one contact over the gate and follows it from both sides: the app's
 * new dialog, the invite the raw client receives, a topic the client sets and a message sent to
 * the group.
 */
package de.evrizo.im.net;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeepConferenceTest extends GateTestSupport {

	@Test
	public void createdConferenceIsSharedWithItsTopicAndMessages() throws Exception {
		Pair p = new Pair();
		ContactListElement bob = p.bob();
		// The contact's key is passed along with a one-element list holding the same contact.
		p.tm.inviteUserAndCreateBeepConference('S', p.a, bob.getKey(), Collections.singletonList(bob));

		p.ev.await("confCreated " + p.a);
		DialogContent dialog = null;
		// Looks for the conference dialog holding this contact; if several match, the last one
		// found is kept.
		for (DialogContent d : DialogManager.getDialogs().values())
			if (d.isConference() && d.hasUser(bob))
				dialog = d;
		assertTrue(dialog != null);
		ProtocolCommand invite = p.b.await("Invite");
		// The invite must carry the same dialog ID the app stored, which ties the two sides to one
		// conference.
		assertEquals(dialog.getDialogID(), invite.getDlgID());

		// Every value inside the raw command is escaped with ProtocolCommand.escape before being
		// placed in parentheses.
		p.b.send("ConfTopic tr(S) lgn(" + ProtocolCommand.escape(p.b.phone) + ") dlgid(" + ProtocolCommand.escape(dialog.getDialogID()) + ") text(plans)");
		p.ev.await("topic plans");
		assertEquals("plans", dialog.getTopic());

		Message msg = new Message("", Message.OUTGOING, bob.getKey(), p.a, 'S', bob.getName(), "to all", System.currentTimeMillis(), false, true);
		// The message goes out through the conference dialog, and the raw client must read back
		// its text.
		MessageManager.getInstance().sendMessage(bob, msg, dialog);
		assertEquals("to all", p.b.readMessage());
	}
}
