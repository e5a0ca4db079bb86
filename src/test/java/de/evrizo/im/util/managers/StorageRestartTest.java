package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.QaApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.SqlLitePersistentDictionary;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings and contacts written through the app's stores are there after the database is reopened; after a restart the app lists them and the unread chats. */
@RunWith(RobolectricTestRunner.class)
public class StorageRestartTest {

	@Test
	public void settingsAndContactsSurviveReopen() throws Exception {
		copyDatabaseHere();
		SettingsManager.setStringProperty("test_str", "it's");
		SettingsManager.setIntProperty("test_int", 7);
		SettingsManager.setLongProperty("test_long", 1L << 40);
		SettingsManager.setBooleanProperty("test_bool", true);
		ContactListStore store = ContactListStore.getInstance();
		store.createBeepTable();
		ArrayList<ContactListElement> cles = new ArrayList<ContactListElement>();
		cles.add(new ContactListElement('S', "+4917011", "+4917000", true));
		cles.get(0).setName("Anna");
		store.storeContacts(cles, 'S', "+4917000");
		// a per-account table lacks the BEEP columns that storeContacts' projection names
		store.createCLTable('I', "me");
		cles.set(0, new ContactListElement('I', "bob", "me", true));
		store.storeContacts(cles, 'I', "me");

		reopenDatabase();

		SqlLitePersistentDictionary settings = new SqlLitePersistentDictionary(SettingsManager.SETTINGS_TABLE, true);
		settings.init();
		assertEquals("it's", settings.getString("test_str", null));
		assertEquals(7, settings.getInt("test_int", 0));
		assertEquals(1L << 40, settings.getLong("test_long", 0));
		assertTrue(settings.getBoolean("test_bool", false));
		assertTrue(settings.containsIntKey("test_int"));
		assertFalse(settings.containsStringKey("test_int"));
		ArrayList<ContactListElement> beep = store.getContactListElementsFromDB('S', "+4917000");
		assertEquals(1, beep.size());
		assertEquals("Anna", beep.get(0).getName());
		assertEquals("bob", store.getContactListElementsFromDB('I', "me").get(0).getID());
	}

	@Test
	public void contactsAndUnreadChatsComeBackAfterARestart() throws Exception {
		copyDatabaseHere();
		QaApp.account();
		ContactListElement anna = new ContactListElement('S', "+4917011", QaApp.ME, true);
		anna.setName("Anna");
		ArrayList<ContactListElement> cles = new ArrayList<ContactListElement>();
		cles.add(anna);
		ContactListStore.getInstance().createBeepTable();
		ContactListStore.getInstance().storeContacts(cles, 'S', QaApp.ME);
		ArrayList<Message> unread = new ArrayList<Message>();
		unread.add(new Message("A-1", Message.INCOMING, anna.getKey(), QaApp.ME, 'S', "Anna", "hi", System.currentTimeMillis(), false, false));
		MessageManager.getInstance().storeMessages(null, unread);

		// the process ends and starts again on the same files
		reopenDatabase();
		IMplusApp.getInstance().onCreate();

		assertEquals("Anna", IMplusApp.getContactList().get(anna.getKey()).getName());
		String chatKey = DialogContent.generateDialogKey('S', QaApp.ME, anna.getKey());
		for (int i = 0; i < 100 && !DialogManager.isOpen(chatKey); i++)
			Thread.sleep(50);
		DialogContent chat = DialogManager.getDialogByKey(chatKey);
		assertEquals(1, chat.getNewMessageCount());
		assertEquals("hi", chat.getMessages().get(0).getText());
	}

	/**
	 * DBManager's connection lives as long as the JVM, in the data dir of the test that opened it
	 * first; a reopen opens this test's data dir, so the file is copied here first.
	 */
	private static void copyDatabaseHere() throws Exception {
		IDataBase db = DBManager.openReadableDB();
		Cursor c = DBManager.rawQuery(db, "PRAGMA database_list", null);
		c.moveToFirst();
		File current = new File(c.getString(c.getColumnIndex("file")));
		c.close();
		DBManager.safeClose(db);
		File here = IMplusApp.getInstance().getDatabasePath(current.getName());
		if (!here.equals(current)) {
			DBManager.finish();
			here.getParentFile().mkdirs();
			Files.copy(current.toPath(), here.toPath());
			reopenDatabase();
		}
	}

	/** Closes the shared connection and opens a new one over the same file, as a restart does. */
	private static void reopenDatabase() throws Exception {
		DBManager.finish();
		Constructor<DBManager> constructor = DBManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance();
	}
}
