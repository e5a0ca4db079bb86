package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat's menu: shortcut, add to device contacts, clear messages, close; hide a group chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatHousekeepingTest {

	@Test
	public void chatMenuHousekeeping() throws Exception {
		ChatTestSupport.gate();
		ContactListElement anna = ChatTestSupport.contact("+4917102", "Anna", false);
		DialogContent dialog = ChatTestSupport.chat(anna, "hello");
		// the gate's answer to the account's login
		IMplusApp.getTransport().receiveResponse("Auth tr(S) lgn(" + ChatTestSupport.OWN + ")");
		ChatFragmentActivity activity = ChatTestSupport.open(dialog);
		String key = dialog.getDialogKey();

		menu(activity, R.id.chatMenuCreateShortcut, true);
		Intent install = null;
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction()))
				install = b;
		assertNotNull(install);
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(key, shortcut.getStringExtra(ChatFragment.DIALOG_ID));
		assertEquals("Anna", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		menu(activity, R.id.menuAddToContacts, false);
		Intent insert = ChatTestSupport.nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(anna.getID(), insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		menu(activity, R.id.menuClearMessages, true);
		assertTrue(dialog.getMessages().isEmpty());

		menu(activity, R.id.menuCloseChat, false);
		assertFalse(DialogManager.isOpen(key));
		assertTrue(activity.isFinishing() || MainActivity.class.getName().equals(ChatTestSupport.nextStarted().getComponent().getClassName()));

		// the home-screen shortcut opens the closed chat again
		Robolectric.buildActivity(MainActivity.class, shortcut).setup();
		ChatTestSupport.settle();
		assertTrue(DialogManager.isOpen(key));
	}

	@Test
	public void hideGroupChat() throws Exception {
		DialogContent group = groupWith("+4917111", "conf-1");
		ChatFragmentActivity activity = ChatTestSupport.open(group);

		menu(activity, R.id.menuContextHide, false);
		assertTrue(group.isHidden());
	}

	/** A group chat whose first member left the contact list refuses a message, and says so. */
	@Test
	public void groupChatWithoutItsFirstMemberRefusesAMessageAloud() throws Exception {
		DialogContent group = groupWith("+4917141", "conf-2");
		IMplusApp.getContactList().removeElement(IMplusApp.getContactList().get(group.getCleOwnerDialog()));
		ChatFragmentActivity activity = ChatTestSupport.open(group);

		((EditText) activity.findViewById(R.id.message_box)).setText("anyone?");
		activity.findViewById(R.id.message_send_btn).performClick();
		assertEquals(activity.getString(R.string.cannot_send_message_conference_has_no_users), ShadowToast.getTextOfLatestToast());
	}

	/** A group chat of the logged-in account with one contact, Anna, as its first member. */
	private static DialogContent groupWith(String anna, String confId) throws Exception {
		ChatTestSupport.gate();
		ContactListElement member = ChatTestSupport.contact(anna, "Anna");
		IMplusApp.getTransport().receiveResponse("Auth tr(S) lgn(" + ChatTestSupport.OWN + ")");
		return TransportManager.findAndUpdateDialogProperties(member, confId, true);
	}

	/** The chat tells who cleared it. */
	@Test
	public void clearByTheContactNamesIt() throws Exception {
		ChatTestSupport.gate();
		ContactListElement anna = ChatTestSupport.contact("+4917121", "Anna");
		ChatFragmentActivity activity = ChatTestSupport.open(ChatTestSupport.chat(anna, "hello"));
		// the gate's answers: the login, then Anna's clearing of the chat
		IMplusApp.getTransport().receiveResponse("Auth tr(S) lgn(" + ChatTestSupport.OWN + ")");
		IMplusApp.getTransport().receiveResponse("DlgSync tr(S) lgn(" + ChatTestSupport.OWN + ") id(" + anna.getID() + ") clear(1797631659825) actorId("
				+ anna.getID() + ")");
		ChatTestSupport.settle();
		ChatMessageAdapter shown = ((ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment)).getMessageAdapter();
		assertEquals(activity.getString(R.string.messages_cleared_in_chat_by, "Anna"), shown.getItem(shown.getCount() - 1).getText());
	}

	/** Closing another chat leaves the open chat showing what its contact sends. */
	@Test
	public void closingAnotherChatKeepsTheOpenOne() throws Exception {
		ChatTestSupport.gate();
		ContactListElement anna = ChatTestSupport.contact("+4917131", "Anna");
		ContactListElement bob = new ContactListElement('S', "+4917132", ChatTestSupport.OWN, true);
		bob.setName("Bob");
		IMplusApp.getContactList().addElement(bob, true);
		DialogContent bobChat = ChatTestSupport.chat(bob, "hi");
		ChatFragmentActivity activity = ChatTestSupport.open(ChatTestSupport.chat(anna, "hello"));
		IMplusApp.getTransport().receiveResponse("Auth tr(S) lgn(" + ChatTestSupport.OWN + ")");

		MessageManager.getInstance().closeDialog(bobChat);
		ChatTestSupport.settle();
		// Anna's next message as the gate brings it, encrypted for this device
		ContactListElement me = new ContactListElement('S', ChatTestSupport.OWN, anna.getID(), false);
		IMplusApp.getBeepKeyManager().addOrReplacePublicKeyForContact(me, IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString(), "h");
		String data = IMplusApp.getTransport().getBeepSecurity().encryptMessageForUser(me, null, "still here", null, false, SecureEncryptorDecryptor.MessageType.TYPE_TEXT, null);
		IMplusApp.getTransport().receiveResponse("Msg tr(S) lgn(" + ProtocolCommand.escape(ChatTestSupport.OWN) + ") id(" + ProtocolCommand.escape(anna.getID())
				+ ") msgId(A-2) text(" + ProtocolCommand.escape(data) + ")");
		ChatTestSupport.settle();

		ChatMessageAdapter shown = ((ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment)).getMessageAdapter();
		assertEquals("still here", shown.getItem(shown.getCount() - 1).getText());
	}

	/** Selects an item of the chat's options menu; with confirm, answers its dialog with yes. */
	private static void menu(ChatFragmentActivity activity, int id, boolean confirm) {
		Menu shown = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(shown);
		activity.onPrepareOptionsMenu(shown);
		assertTrue("menu item shown", shown.findItem(id).isVisible());
		ShadowAlertDialog.reset();
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
		if (confirm) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
