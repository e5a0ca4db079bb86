package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing both ways, the delivered tick, last seen once the contact leaves, swiping to the next chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatPresenceTest extends ChatScreenSupport {

	@Test
	public void typingDeliveryLastSeenAndSwipe() throws Exception {
		Pair p = new Pair();
		ContactListElement bob = p.bob();
		ContactListElement carol = new ContactListElement('S', newPhone(), p.a, true);
		carol.setName("Carol");
		IMplusApp.getContactList().addElement(carol, true);
		DialogContent carolChat = TransportManager.findAndUpdateDialogProperties(carol, null);
		DialogContent bobChat = TransportManager.findAndUpdateDialogProperties(bob, null);
		ChatFragmentActivity chat = openChat(bobChat);
		String bobId = ProtocolCommand.escape(p.b.phone);

		EditText box = (EditText) chat.findViewById(R.id.message_box);
		box.setText("s");
		box.setText("se");
		ProtocolCommand typing = p.b.await("Typing");
		assertEquals(p.a, typing.getId());
		assertEquals(Boolean.FALSE, typing.getParam("stop"));

		TextView typingText = (TextView) chat.findViewById(R.id.typingTextView);
		p.b.send("Typing tr(S) lgn(" + bobId + ") id(" + ProtocolCommand.escape(p.a) + ") stop(false)");
		p.ev.await("typing " + p.b.phone);
		settle();
		assertEquals(View.VISIBLE, typingText.getVisibility());
		assertTrue(typingText.getText().toString(), typingText.getText().toString().contains("Bob"));
		p.b.send("Typing tr(S) lgn(" + bobId + ") id(" + ProtocolCommand.escape(p.a) + ") stop(true)");
		p.ev.await("typingStop " + p.b.phone);
		settle();
		assertEquals(View.GONE, typingText.getVisibility());

		type(chat, "see you");
		Message sent = awaitShown(chat, "see you");
		p.ev.await("msgStatus " + sent.getMsgId() + " 6");
		settle();
		ChatMessageAdapter adapter = fragment(chat).getMessageAdapter();
		View row = adapter.getView(adapter.getPosition(sent), null, new ListView(chat));
		assertEquals(R.drawable.success_msg, shadowOf(row.findViewById(R.id.message_status_image).getBackground()).getCreatedFromResId());

		TextView lastSeen = (TextView) chat.findViewById(R.id.txtLastSeen);
		p.b.close();
		p.ev.await("status " + p.b.phone + " 6");
		p.ev.await("userInfo");
		settle();
		assertTrue(lastSeen.getText().toString(), lastSeen.getText().toString().startsWith(chat.getString(R.string.beep_user_last_seen)));

		ViewPager pager = (ViewPager) chat.findViewById(R.id.chatpager);
		int carolPage = fragment(chat).getChatPagerAdapter().getPositionForDialogKey(carolChat.getDialogKey());
		assertNotEquals(pager.getCurrentItem(), carolPage);
		pager.setCurrentItem(carolPage);
		settle();
		assertEquals(carolChat, fragment(chat).getDialogContent());
		assertEquals("Carol", ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());
	}
}
