package de.evrizo.im.migrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.database.UnsequredDataBase;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every migration script the app names runs, from an empty database up to the current versions. */
@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

	private IDataBase appDb;
	private Hashtable<String, Integer> versions;
	private Hashtable<String, Integer> appVersions;

	/**
	 * DBManager's connection and the helper's versions are static and already in use by the app's
	 * start: each test runs on an empty database beside it, and both are put back afterwards.
	 * AvatarManager1to2 starts TransportSettings, whose first start would run Transport again.
	 */
	@Before
	public void emptyDatabase() throws Exception {
		TransportSettings.getInstance();
		appDb = swapDatabase(new UnsequredDataBase());
		versions = staticField(DBMigrationHelper.class, "oldVersions");
		appVersions = new Hashtable<String, Integer>(versions);
		versions.clear();
	}

	@After
	public void appDatabase() throws Exception {
		swapDatabase(appDb).close();
		versions.clear();
		versions.putAll(appVersions);
	}

	@Test
	public void migrationsBringEmptyDatabaseToCurrentVersions() throws Exception {
		DBMigrationHelper helper = new DBMigrationHelper();
		// codes and versions as SettingsManager, ConferenceStore, DialogStore, TransportSettings,
		// ContactListStore, AvatarManager, SecureKeyManager and EncryptedFilesManager run them
		helper.execute(null, SettingsManager.CODE, SettingsManager.CURRENT_VERSION);
		helper.execute(null, ConferenceStore.CODE, ConferenceStore.CURRENT_VERSION);
		helper.execute(null, DialogStore.CODE, DialogStore.CURRENT_VERSION);
		helper.execute(null, TransportSettings.CODE, TransportSettings.CURRENT_VERSION);
		helper.execute(null, "BeepContacts", 2);
		helper.execute(null, "Contacts", 4);
		helper.execute(null, "AvatarManager", 2);
		helper.execute(null, "SecureKeyManager", 1);
		helper.execute(null, "EncryptedFilesManager", 1);

		DBMigrationHelper stored = new DBMigrationHelper();
		assertEquals(SettingsManager.CURRENT_VERSION, stored.getCurrentVersionNumber(SettingsManager.CODE));
		assertEquals(ConferenceStore.CURRENT_VERSION, stored.getCurrentVersionNumber(ConferenceStore.CODE));
		assertEquals(DialogStore.CURRENT_VERSION, stored.getCurrentVersionNumber(DialogStore.CODE));
		assertEquals(TransportSettings.CURRENT_VERSION, stored.getCurrentVersionNumber(TransportSettings.CODE));
		assertEquals(2, stored.getCurrentVersionNumber("BeepContacts"));
		assertEquals(4, stored.getCurrentVersionNumber("Contacts"));
		assertEquals(2, stored.getCurrentVersionNumber("AvatarManager"));
		assertEquals(1, stored.getCurrentVersionNumber("SecureKeyManager"));
		assertEquals(1, stored.getCurrentVersionNumber("EncryptedFilesManager"));
		assertTrue(SQLUtils.existsTable(SettingsManager.SETTINGS_TABLE));
		assertTrue(hasColumn("TRANSPORT_SETTINGS", "isoauth"));
		assertTrue(hasColumn("conf_dialogs", "lastmodified"));
		assertTrue(hasColumn("persist_dialogs", "lastmodified"));
		assertTrue(hasColumn("avatars", "storage"));
		assertTrue(hasColumn("publickeys", "hash"));
		assertTrue(hasColumn("meta_file", "weblink"));
	}

	@Test
	public void contactsMigrationReachesEveryTableWhenOneHasTheColumnsAlready() throws Exception {
		// CL_A as createCLTable makes it now, CL_B from before the columns
		IDataBase db = DBManager.openWritableDB();
		DBManager.execSQL(db, "CREATE TABLE CL_A (id VARCHAR, name VARCHAR, groupId VARCHAR, onlineNotif INTEGER, isFavorite INTEGER,"
				+ "lastStatus INTEGER, psm VARCHAR, isAutoOTREnable INTEGER, PRIMARY KEY (id) ON CONFLICT REPLACE)");
		DBManager.execSQL(db, "CREATE TABLE CL_B (id VARCHAR, name VARCHAR, groupId VARCHAR, PRIMARY KEY (id) ON CONFLICT REPLACE)");
		DBManager.safeClose(db);

		new DBMigrationHelper().execute(null, "Contacts", 4);

		assertEquals(4, new DBMigrationHelper().getCurrentVersionNumber("Contacts"));
		for (String column : new String[] { "onlineNotif", "isFavorite", "lastStatus", "psm", "isAutoOTREnable" }) {
			assertTrue(column, hasColumn("CL_B", column));
		}
	}

	private static boolean hasColumn(String table, String column) {
		IDataBase db = DBManager.openReadableDB();
		Cursor c = DBManager.rawQuery(db, "SELECT * FROM " + table + " LIMIT 0", null);
		try {
			return c.getColumnIndex(column) >= 0;
		} finally {
			c.close();
			DBManager.safeClose(db);
		}
	}

	/** Sets DBManager's shared connection, returning the one it had. */
	private static IDataBase swapDatabase(IDataBase db) throws Exception {
		IDataBase old = staticField(DBManager.class, "db");
		Field f = DBManager.class.getDeclaredField("db");
		f.setAccessible(true);
		f.set(null, db);
		return old;
	}

	@SuppressWarnings("unchecked")
	private static <T> T staticField(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(null);
	}
}
