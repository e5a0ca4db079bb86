/*
 * Opens a chat with two incoming messages and drives the message context menu through select().
 * select() builds a menu item whose menu info points at a message's adapter position and
 * dispatches it as the activity does for context menus. Item 0 must copy the single message, and
 * item 2 the whole chat with the contact's name and the messages in order. Item 3 must quote the
 * message into the message box and leave the cursor at the end. The clipboard used is
 * android.text's ClipboardManager.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The chat's message menu: copy a message, copy the whole chat, quote into the message box. */
@RunWith(RobolectricTestRunner.class)
public class ChatCopyTest {

	@Test
	public void copyCopyWholeChatAndQuote() throws Exception {
		// Starts the gate and points the settings at it before the account and chat are created.
		ChatTestSupport.gate();
		ContactListElement anna = ChatTestSupport.contact("+4917101", "Anna");
		ChatFragmentActivity activity = ChatTestSupport.open(ChatTestSupport.chat(anna, "hello there", "see you"));
		ChatMessageAdapter adapter = ChatFragment.getInstance().getMessageAdapter();
		// The position is looked up rather than assumed; it would stay -1 if the text were
		// missing.
		int hello = -1;
		for (int i = 0; i < adapter.getCount(); i++)
			if ("hello there".equals(adapter.getItem(i).getText()))
				hello = i;
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

		select(activity, 0, hello);
		assertTrue(clipboard.getText().toString().startsWith("hello there"));

		select(activity, 2, hello);
		String chat = clipboard.getText().toString();
		assertTrue(chat, chat.contains("Anna") && chat.indexOf("hello there") < chat.indexOf("see you"));

		select(activity, 3, hello);
		String box = ChatFragment.getInstance().getMessageBox().getText().toString();
		assertTrue(box, box.contains("Anna") && box.contains("hello there"));
		// A selection start equal to the box length means the cursor sits after the quote.
		assertEquals(box.length(), ChatFragment.getInstance().getMessageBox().getSelectionStart());
	}

	/** A context-menu item of the message list, as the activity dispatches it to the chat. */
	static void select(ChatFragmentActivity activity, int id, final int position) {
		// The anonymous subclass supplies the menu info that a plain RoboMenuItem lacks; position
		// is final so the override can capture it.
		RoboMenuItem item = new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		// Dispatching with FEATURE_CONTEXT_MENU routes the item as a context-menu choice; the call
		// returns true only if it was handled.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
	}
}
