package de.evrizo.im.newvisual;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.SettingsManager;

import de.evrizo.gate.GateServer;
import de.evrizo.im.net.URLProvider;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A set-up account with one contact and its chat opened as the app opens it (DIALOG_ID). */
class ChatTestSupport {

	static final String OWN = "+4917100";
	private static GateServer gate;

	/** The stand-in gate, with the app's own settings pointed at it (as the debug screen does). */
	static synchronized GateServer gate() throws IOException {
		if (gate == null) {
			gate = new GateServer(0, 0);
			gate.start();
		}
		SettingsManager.setIntProperty("CONNECT_VIA", 6);
		SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
		SettingsManager.setIntProperty("customgateport", gate.getTcpPort());
		SettingsManager.setStringProperty("customavatarport", String.valueOf(gate.getHttpPort()));
		SettingsManager.setBooleanProperty("connectbyssl", false);
		URLProvider.getGateURLS()[6][0] = "127.0.0.1";
		return gate;
	}

	static ContactListElement contact(String id, String name) {
		return contact(id, name, true);
	}

	static ContactListElement contact(String id, String name, boolean fromCL) {
		forgetMainScreen();
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', OWN, "DE", true);
		creator.setLogin(OWN);
		creator.setState((byte) 9);
		creator.saveAccount();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
		ContactListElement cle = new ContactListElement('S', id, OWN, fromCL);
		cle.setName(name);
		IMplusApp.getContactList().addElement(cle, true);
		return cle;
	}

	/** A main screen of an earlier test (statics outlive it) must not hand its chat on. */
	private static void forgetMainScreen() {
		try {
			java.lang.reflect.Field instance = MainActivity.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		MainActivity.setBundle(null);
	}

	/** The contact's chat with the given incoming texts. */
	static DialogContent chat(ContactListElement cle, String... texts) {
		DialogContent dialog = TransportManager.findAndUpdateDialogProperties(cle, null);
		long date = System.currentTimeMillis() - 60000;
		for (String text : texts)
			dialog.addMessage(new Message("m" + date, Message.INCOMING, cle.getKey(), OWN, 'S', cle.getName(), text, date++, false, true));
		return dialog;
	}

	static ChatFragmentActivity open(DialogContent dialog) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatFragmentActivity.class)
				.putExtra(ChatFragment.DIALOG_ID, dialog.getDialogKey());
		ChatFragmentActivity activity = Robolectric.buildActivity(ChatFragmentActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper while the app's worker threads (dialog opened, ...) post to it. */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
