package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.widget.EditText;
import android.widget.ListView;

import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.CreateRoomActivivty;
import de.evrizo.im.newvisual.FindRoomActivity;
import de.evrizo.im.newvisual.InviteUserActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.sicher.R;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An imported Jabber account creates a room, finds another one, joins it and talks there in plain text. */
@RunWith(RobolectricTestRunner.class)
public class XmppRoomsTest extends ChatScreenSupport {

	/** A Jabber account as the import from the lite edition adds it, connected. */
	private static String jabberAccount(TransportManager tm, Events ev) {
		String ann = "ann" + newPhone().substring(1) + "@jabber.example";
		ContentValues vals = new ContentValues();
		vals.put("tr", "J");
		vals.put("login", ann);
		vals.put("screen", "Ann");
		TransportSettings.getInstance().addOrUpdateAccount(vals, null);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("tr", "J");
		params.put("login", ann);
		params.put("screen", "Ann");
		tm.addNewTransport(params);
		tm.startConnecting('J', ann);
		ev.await("connected " + ann);
		return ann;
	}

	/** Another Jabber account, a plain gate client. */
	private static String jabberLogin(RawClient c) throws Exception {
		String login = "bob" + c.phone.substring(1) + "@jabber.example";
		c.send("Login tr(J) lgn(" + login + ") pwd(x) st(1) psm()");
		c.await("Auth");
		return login;
	}

	@Test
	public void roomCreatedFoundJoinedAndTalkedIn() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String ann = jabberAccount(tm, ev);

		CreateRoomActivivty create = Robolectric.buildActivity(CreateRoomActivivty.class).setup().get();
		((EditText) create.findViewById(R.id.xmpp_name)).setText("lobby" + ann.hashCode());
		create.findViewById(R.id.create_room_btn).performClick();
		ev.await("confCreated " + ann);
		DialogContent lobby = DialogManager.getDialogByKey(DialogContent.generateDialogKey('J', ann, "lobby" + ann.hashCode() + "@conference.gate"));
		assertEquals(0, lobby.getUsers().size());
		openChat(lobby);
		assertEquals(InviteUserActivity.class.getName(), nextStarted().getComponent().getClassName());

		RawClient bob = new RawClient();
		String bobLogin = jabberLogin(bob);
		bob.send("RoomCreate tr(J) lgn(" + bobLogin + ") text(talk" + ann.hashCode() + ")");
		String talk = bob.await("Invite").getDlgID();

		FindRoomActivity find = Robolectric.buildActivity(FindRoomActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.search_xmpp_room_btn).performClick();
		ListView rooms = find.getListView();
		int row = -1;
		for (long end = System.currentTimeMillis() + 15000; row < 0 && System.currentTimeMillis() < end;) {
			settle();
			for (int i = 0; i < rooms.getAdapter().getCount(); i++)
				if (talk.equals(((XMPPRoom) rooms.getAdapter().getItem(i)).getID()))
					row = i;
		}
		assertTrue("room listed", row >= 0);
		find.onItemClick(rooms, null, row, row);
		bob.await("Join", "id", ann);

		String key = DialogContent.generateDialogKey('J', ann, talk);
		for (int i = 0; i < 500 && DialogManager.getDialogByKey(key) == null; i++)
			settle();
		DialogContent room = DialogManager.getDialogByKey(key);
		ChatFragmentActivity chat = openChat(room);
		type(chat, "hi room");
		assertEquals("hi room", bob.await("Msg ").getText());
		bob.send("Msg tr(J) id(" + ann + ") msgId(x1) dlgid(" + ProtocolCommand.escape(talk) + ") text(hello Ann) lgn(" + bobLogin + ")");
		awaitShown(chat, "hello Ann");
	}

	/** A search that no room matches (the gate answers with an empty list) lists no room. */
	@Test
	public void searchMatchingNoRoomListsNone() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		jabberAccount(tm, ev);
		FindRoomActivity find = Robolectric.buildActivity(FindRoomActivity.class).setup().get();
		final boolean[] answered = new boolean[1];
		tm.addNetListener(new NetListener() {
			public void roomListReceived(char tr, String lgn, List<XMPPRoom> list) { answered[0] = true; }
		});
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.xmpp_room)).setText("nosuchroom" + System.nanoTime());
		search.findViewById(R.id.search_xmpp_room_btn).performClick();
		for (int i = 0; i < 750 && !answered[0]; i++)
			settle();
		settle();
		assertTrue("room list answered", answered[0]);
		assertEquals(0, find.getListView().getAdapter().getCount());
	}

	/** Without a connected Jabber account the search dialog lists no transport; searching leaves the screen as it is. */
	@Test
	public void searchWithoutAJabberAccount() throws Exception {
		app();
		FindRoomActivity find = Robolectric.buildActivity(FindRoomActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.search_xmpp_room_btn).performClick();
		settle();
		assertFalse(find.isFinishing());
		assertEquals(0, find.getListView().getAdapter().getCount());
	}

	/** An invite brings another account into the room; a destroyed room ends for its occupants. */
	@Test
	public void roomInviteAndDestroy() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String ann = jabberAccount(tm, ev);
		RawClient bob = new RawClient();
		String bobLogin = jabberLogin(bob);
		String room = "den" + ann.hashCode() + "@conference.gate";
		tm.createXMPPConferenceRoom('J', ann, "Ann", "den" + ann.hashCode(), true, true);
		ev.await("confCreated " + ann);

		tm.inviteUserToConference('J', ann, bobLogin, room);
		assertEquals(room, bob.await("Invite").getDlgID());
		DialogManager.getDialogByKey(DialogContent.generateDialogKey('J', ann, room)).destroyRoom();
		assertEquals(room, bob.await("Bye", "id", bobLogin).getDlgID());
	}
}
