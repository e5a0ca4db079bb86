package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.ConferenceUsersActivity;
import de.evrizo.im.newvisual.InviteUserActivity;
import de.evrizo.im.newvisual.QaApp;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A group chat made from a chat's invite, its messages, topic, participants, kick, re-invite and leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatScreensTest extends ChatScreenSupport {

	@Test
	public void groupChatMadeAndManagedThroughItsScreens() throws Exception {
		Pair p = new Pair();
		RawClient carol = new RawClient();
		carol.register(p.a + "|Alice");
		QaApp.addressBook("Bob", p.b.phone, "Carol", carol.phone);
		p.tm.sendBeepContactList('S', p.a, false, "test");
		p.ev.await("cle " + carol.phone + " Carol");
		p.ev.await("status " + carol.phone + " 1");
		ContactListElement bob = p.bob();
		ContactListElement carolCle = IMplusApp.getContactList().get(ContactListElement.getCLEKey('S', carol.phone, p.a));
		for (int i = 0; i < 500 && !IMplusApp.getBeepKeyManager().hasKeyForUser(carolCle.getKey()); i++)
			sleep(20);

		ChatFragmentActivity chat = openChat(TransportManager.findAndUpdateDialogProperties(bob, null));
		menu(chat, R.id.menuInvite);
		invite(nextStarted(), carolCle);
		p.ev.await("confCreated " + p.a);
		String dlgId = p.b.await("Invite ").getDlgID();
		carol.await("Invite ");
		DialogContent conf = DialogManager.getDialogByKey(DialogContent.generateDialogKey('S', p.a, dlgId));
		assertTrue(conf.hasUser(bob) && conf.hasUser(carolCle));

		ChatFragmentActivity confChat = openChat(conf);
		type(confChat, "hi all");
		assertEquals("hi all", read(p.b));
		assertEquals("hi all", read(carol));

		menu(confChat, R.id.menuSetTopic);
		View topicView = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(topicView, EditText.class, null)).setText("plans");
		find(topicView, Button.class, confChat.getString(R.string.set_topic_button)).performClick();
		p.b.await("Chat", "desc", "plans");
		p.ev.await("topic plans");
		settle();
		assertEquals("plans", ((TextView) confChat.findViewById(R.id.txtTitle)).getText().toString());

		menu(confChat, R.id.menuParticipants);
		ConferenceUsersActivity users = Robolectric.buildActivity(ConferenceUsersActivity.class, nextStarted()).setup().get();
		settle();
		ListAdapter rows = ((ListView) users.findViewById(R.id.participiants_list)).getAdapter();
		assertEquals(2, rows.getCount());
		final int carolRow = rowOf(rows, carolCle);
		users.getSupportFragmentManager().findFragmentById(R.id.participiantsFragment).onContextItemSelected(new RoboMenuItem(2) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, carolRow, carolRow);
			}
		});
		p.ev.await("left " + conf.getDialogKey() + " true");
		assertFalse(conf.hasUser(carolCle));

		menu(confChat, R.id.menuInvite);
		invite(nextStarted(), carolCle);
		p.ev.await("joined " + carol.phone);
		assertTrue(conf.hasUser(carolCle));

		menu(confChat, R.id.menuLeaveConference);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		ProtocolCommand bye = p.b.await("Bye", "id", p.a);
		assertEquals(dlgId, bye.getDlgID());
		assertFalse(conf.isContinueable());
	}

	/** The invite screen as the chat starts it: the contact's row checked, invite pressed. */
	private static void invite(Intent intent, ContactListElement who) {
		InviteUserActivity invite = Robolectric.buildActivity(InviteUserActivity.class, intent).setup().get();
		settle();
		ListAdapter rows = ((ListView) invite.findViewById(R.id.invite_user_list)).getAdapter();
		((ContactRow) rows.getItem(rowOf(rows, who))).setInvite(true);
		invite.findViewById(R.id.invite_btn).performClick();
		settle();
	}

	private static int rowOf(ListAdapter rows, ContactListElement who) {
		for (int i = 0; i < rows.getCount(); i++)
			if (who.getKey().equals(((ContactRow) rows.getItem(i)).getKey()))
				return i;
		StringBuilder s = new StringBuilder();
		for (ContactListElement c : IMplusApp.getContactList().values())
			s.append(c.getKey()).append(' ').append(c.getStatus()).append(' ').append(c.getNativeTransport()).append(", ");
		throw new AssertionError("no row for " + who.getName() + " in " + rows.getCount() + " " + s);
	}

	private static View find(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type, text);
				if (f != null)
					return f;
			}
		return null;
	}
}
