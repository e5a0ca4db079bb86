/*
 * Shared steps for tests on the chat screen: opening it as a launcher intent with a dialog key
 * would, picking menu items, typing and sending, and waiting for a message to appear. settle pumps
 * the main looper between sleeps so that work from network threads reaches the UI; every helper
 * that changes the screen ends with it.
 */
package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The gate setup plus the chat screen opened as a notification opens it (MainActivity, DIALOG_ID). */
abstract class ChatScreenSupport extends GateTestSupport {

	/**
	 * Opens the chat for this dialog through MainActivity and returns the ChatFragmentActivity it
	 * starts.
	 */
	static ChatFragmentActivity openChat(DialogContent dialog) {
		// Both settings are written before MainActivity is built, so that it runs with the wizard
		// completed and the welcome off.
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("open_tab", "chat").putExtra(ChatFragment.DIALOG_ID, dialog.getDialogKey());
		// setup takes MainActivity through create, start and resume, during which it must start
		// the chat activity.
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Robolectric records started activities instead of launching them, so the chat activity
		// is built by hand from the recorded intent.
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatFragmentActivity.class.getName(), chat.getComponent().getClassName());
		// Built from the captured intent, so the chat gets the extras MainActivity passed on.
		ChatFragmentActivity activity = Robolectric.buildActivity(ChatFragmentActivity.class, chat).setup().get();
		settle();
		return activity;
	}

	static ChatFragment fragment(ChatFragmentActivity activity) {
		// The chat's fragment sits in R.id.content_fragment; the cast assumes that holds.
		return (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
	}

	/** Picks an item of the chat's options menu (it must be shown). */
	static void menu(ChatFragmentActivity activity, int id) {
		// A PopupMenu supplies a real Menu object for the activity to fill.
		Menu shown = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(shown);
		// Prepare runs after create so that item visibility reflects the chat's current state.
		activity.onPrepareOptionsMenu(shown);
		assertTrue("menu item shown", shown.findItem(id).isVisible());
		// A RoboMenuItem carrying only the id is enough for the activity to pick the action.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		settle();
	}

	static Intent nextStarted() {
		// Each call takes the next recorded start off Robolectric's queue, so two calls give two
		// different intents.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Types the text into the chat's box and presses send. */
	static void type(ChatFragmentActivity activity, String text) {
		((EditText) activity.findViewById(R.id.message_box)).setText(text);
		// The text is set first, then the send button is clicked.
		activity.findViewById(R.id.message_send_btn).performClick();
		settle();
	}

	/** Waits (running the main looper) until the chat's list shows a message with this text. */
	static Message awaitShown(ChatFragmentActivity activity, String text) {
		// Gives up after 15 seconds, checking after each settle.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			settle();
			ChatMessageAdapter adapter = fragment(activity).getMessageAdapter();
			// The adapter can still be null right after opening, which counts as not shown yet.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				if (text.equals(adapter.getItem(i).getText()))
					return adapter.getItem(i);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("not shown in the chat: " + text);
		return null;
	}

	/** The next message for the raw client, decrypted with the (shared) device key. */
	static String read(RawClient c) throws Exception {
		ProtocolCommand m = c.await("Msg ");
		SecureEncryptorDecryptor sec = IMplusApp.getTransport().getBeepSecurity();
		// The message is decrypted with its dlgid when the command has one, and with the client's
		// phone otherwise.
		return sec.decryptMessageFromGate(sec.getMessageEntryFromData(m.getText()), m.hasParam("dlgid") ? m.getDlgID() : c.phone);
	}

	static void settle() {
		// Five rounds of idling plus 20 ms sleeps let background threads post to the main looper;
		// the final idle runs whatever arrived during the last sleep.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
