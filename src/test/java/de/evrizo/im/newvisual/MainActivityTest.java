package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: the wizard on a first start, the chats and contacts tabs once set up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsTheWizard() {
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();

		assertTrue(main.isFinishing());
		assertEquals(WizardSicherActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void wizardEndCompletesTheSetupAndOpensTheMainScreen() {
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, false);
		SettingsManager.setStringProperty(SettingsManager.KEY_BEEP_WIZARD_STATE, WizardStep9EndBeepSetup.class.getName());
		WizardSicherActivity wizard = Robolectric.buildActivity(WizardSicherActivity.class).setup().get();

		wizard.findViewById(R.id.buttonDone).performClick();

		assertTrue(SettingsManager.isCreationWizardCompleted());
		assertTrue(wizard.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void setUpAccountShowsChatsAndContacts() {
		ContactListElement anna = setUpAccountWithChat();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(main.findViewById(R.id.container)).contains("Anna"));
		main.findViewById(R.id.main_tab_contacts).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactsFragment);
		assertTrue(texts(main.findViewById(R.id.container)).contains(anna.getName()));
	}

	@Test
	public void notificationExtrasOpenTheChat() {
		ContactListElement anna = setUpAccountWithChat();
		String key = DialogContent.generateDialogKey(anna, anna.getKey());
		Intent intent = launcher().putExtra("open_tab", "chat").putExtra(ChatFragment.DIALOG_ID, key);

		Robolectric.buildActivity(MainActivity.class, intent).setup();

		Intent chat = nextStarted();
		assertEquals(ChatFragmentActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(key, chat.getStringExtra(ChatFragment.DIALOG_ID));
	}

	@Test
	public void sideMenuOpensTheAccountScreens() {
		setUpAccountWithChat();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.left_drawer_list);
		StringBuilder started = new StringBuilder();

		for (int i = 0; i < menu.getCount(); i++) {
			menu.performItemClick(null, i, i);
			Intent next = nextStarted();
			started.append(next == null ? "-" : next.getComponent().getShortClassName()).append(' ');
		}

		// the room screens need a connected account that has rooms: a Beep account gets a notice
		assertEquals(".BeepInfoActivity .BeepHiddenDeviceContactsActivity .ExportChatsHistoryActivity - - .Preferences ",
				started.toString().replace("de.evrizo.im.newvisual", ""));
	}

	@Test
	public void newChatsShowInTheChatsTabAsTheyArrive() {
		QaApp.account();
		ContactListElement anna = QaApp.contact("+4917011", "Anna");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		main.findViewById(R.id.conversations).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// a message from Anna as the gate brings it, encrypted for this device
		ContactListElement me = new ContactListElement('S', QaApp.ME, anna.getID(), false);
		IMplusApp.getBeepKeyManager().addOrReplacePublicKeyForContact(me, IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString(), "h");
		String data = IMplusApp.getTransport().getBeepSecurity().encryptMessageForUser(me, null, "hi", null, false, SecureEncryptorDecryptor.MessageType.TYPE_TEXT, null);
		IMplusApp.getTransport().receiveResponse("Msg tr(S) lgn(" + ProtocolCommand.escape(QaApp.ME) + ") id(" + ProtocolCommand.escape(anna.getID())
				+ ") msgId(A-1) text(" + ProtocolCommand.escape(data) + ")");
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(texts(main.findViewById(R.id.container)).contains("Anna"));
	}

	/** An account as the wizard leaves it, a contact, and the chat a received message opens. */
	private ContactListElement setUpAccountWithChat() {
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', "+4917000", "DE", true);
		creator.setLogin("+4917000");
		creator.setState((byte) 9);
		creator.saveAccount();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
		ContactListElement anna = new ContactListElement('S', "+4917011", "+4917000", true);
		anna.setName("Anna");
		IMplusApp.getContactList().addElement(anna, true);
		TransportManager.findAndUpdateDialogProperties(anna, null);
		return anna;
	}

	private static String texts(View view) {
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView)
			s.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}
}
