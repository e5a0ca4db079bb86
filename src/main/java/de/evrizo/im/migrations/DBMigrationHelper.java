/*
 * Tracks and applies numbered schema migrations for each type code. The constructor makes sure the
 * MIGRATION_VERSIONS table exists and loads each code's stored version into a static table.
 * execute builds class names from that stored version up to the target and loads and instantiates
 * each class by reflection. It then drops any class not newer than the stored version and runs the
 * rest in order, writing each finished version back through updateDbVersion. Every class is loaded
 * before the first one runs.
 */
package de.evrizo.im.migrations;

import android.content.ContentValues;
import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DBMigrationHelper {
	public static final String TABLE_NAME = "MIGRATION_VERSIONS";
	public static final String MIGRATION_CODE = "MIGRATION_CODE";
	public static final String VERSION = "VERSION";
	private static DBMigrationHelper instance;

	/**
	 * Shared by all instances and filled when an instance is constructed. updateDbVersion writes
	 * the row but leaves this table as it is, so it keeps the versions read at construction.
	 */
	private static final Hashtable<String, Integer> oldVersions = new Hashtable<String, Integer>();
	/**
	 * Set by execute and used by listScriptsFromDirectory as the upper bound. Before execute it is
	 * 0, so no names are produced.
	 */
	private int newVersion;

	/**
	 * Creates the instance only on the first call. The constructor stays public, and each new
	 * instance reads the versions into the shared static table again.
	 */
	public static DBMigrationHelper getInstance() {
		if (instance == null)
			instance = new DBMigrationHelper();
		return instance;
	}

	public DBMigrationHelper() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String cmd = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ MIGRATION_CODE + " VARCHAR, " + VERSION + " VARCHAR)";
			DBManager.execSQL(myDB, cmd);
		} catch (Exception e) {
			Logger.e("create migrations table error. DB: " + TABLE_NAME, e);
		} finally {
			DBManager.safeClose(myDB);
		}
		// Runs after the CREATE so that the table can be read. A failed CREATE is only logged, and
		// the read then logs its own error.
		getCurrentVersions();
	}

	private void getCurrentVersions() {
		IDataBase myDB = null;
		Cursor cursor = null;
		try {
			myDB = DBManager.openReadableDB();
			cursor = DBManager.rawQuery(myDB, SQLUtils.createQuery(
					(byte) 0, TABLE_NAME, null), null);
			if (cursor == null)
				return;
			int columns = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				// Null column names and null values are left out. A row with a null VERSION or
				// MIGRATION_CODE then throws on parseInt or put, and the catch below stops reading
				// the remaining rows.
				Hashtable<String, String> hash = new Hashtable<String, String>();
				for (int i = 0; i < columns; i++) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);
					if (value != null && key != null) {
						hash.put(key, value);
					}
				}
				oldVersions.put(hash.get(MIGRATION_CODE),
						Integer.parseInt(hash.get(VERSION)));
			}
		} catch (Exception ex) {
			Logger.e("Can't get current versions for migrations.", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Runs the pending migration scripts of the given type up to upgradeToVersion
	 */
	public void execute(IDataBase db, String type, int upgradeToVersion) {
		try {
			newVersion = upgradeToVersion;
			List<IMigrationScript> scripts = listMigrationScripts(type);
			// Scripts run in ascending order. With stored 1 and target 3, <type>1to2 runs and then
			// <type>2to3. A failing script is logged and its version is not stored, and later
			// scripts are not run.
			for (Iterator<IMigrationScript> i = scripts.iterator(); i.hasNext();) {
				IMigrationScript ms = i.next();
				String className = ms.getClass().getName();
				// Keeps only the simple name after the last dot, for example Contacts1to2, for the
				// log line.
				className = className.substring(className.lastIndexOf(".") + 1);
				Logger.d("\t" + className + ": " + (ms.getDBVersion() - 1)
						+ " -> " + ms.getDBVersion());
				try {
					ms.run();
					updateDbVersion(type, ms.getDBVersion());
				} catch (Throwable ex) {
					Logger.e("Migration failed", ex);
					break;
				}
			}
		} catch (Exception e) {
			// If a class cannot be found or created, listMigrationScripts throws and ends up here,
			// so no script of this type runs at all.
			Logger.e("Failed to load migrations", e);
		}
	}

	/**
	 * Stores the migration version of the given type in DB
	 */
	public void updateDbVersion(String type, int version) {
		IDataBase myDB = null;
		Cursor c = null;
		try {
			// ContentValues using for update record in db
			ContentValues contValues = new ContentValues();
			contValues.put("VERSION", version);
			contValues.put("MIGRATION_CODE", type);

			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("MIGRATION_CODE", type);
			// Looks for a row with this type. With no row, the code and version are inserted.
			// Otherwise every row with that code is updated.
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery(
					(byte) 0, TABLE_NAME, where), null);

			if (c.getCount() == 0) {
				// Insert new migration code
				DBManager.insertOrThrow(myDB, TABLE_NAME, "", contValues);
				Logger.i("New migration code added to DB, code:" + type
						+ "; version:" + version);
			} else {
				// where migration_code
				String wheree = MIGRATION_CODE + "=?";
				// Update
				DBManager.update(myDB, TABLE_NAME, contValues, wheree, new String[] { type });
				Logger.i("Migration code updated in DB, code:" + type
						+ "; version:" + version);
			}
		} catch (Exception e) {
			Logger.e("Add migration code error :", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	public List<IMigrationScript> listMigrationScripts(String type)
			throws Exception {
		List<IMigrationScript> loadedScripts = loadMigrationScripts(type);
		return filterMigrationScripts(loadedScripts, type);
	}

	/**
	 * keeps only scripts newer than the stored version of the type
	 */
	protected List<IMigrationScript> filterMigrationScripts(
			List<IMigrationScript> scriptsList, String type) {
		List<IMigrationScript> result = new ArrayList<IMigrationScript>();
		for (IMigrationScript ms : scriptsList) {
			// A type missing from oldVersions counts as 0. A script is kept only if its
			// getDBVersion is above the stored version, so with stored 1 a class reporting 1 is
			// dropped.
			if (ms.getDBVersion() > (oldVersions.containsKey(type) ? oldVersions
					.get(type) : 0))
				result.add(ms);
		}
		return result;
	}

	public List<IMigrationScript> loadMigrationScripts(String type)
			throws Exception {
		List<String> nameList = listScriptNames(type);
		List<IMigrationScript> migrationScripts = new ArrayList<IMigrationScript>();
		for (String className : nameList) {
			migrationScripts.add(loadMigrationScript(className));
		}
		return migrationScripts;
	}

	public List<String> listScriptNames(String type) throws Exception {
		List<String> nameList = new ArrayList<String>();
		String[] scriptNames = listScriptsFromDirectory(type);
		if (scriptNames != null && scriptNames.length > 0) {
			Logger.d("Migration for " + type + " [" + scriptNames.length
					+ " files]");
			for (String className : scriptNames) {
				nameList.add(className);
			}
		} else {
			Logger.d("Migration for " + type + " [no files]");
		}
		return nameList;
	}

	protected String[] listScriptsFromDirectory(String type) {
		ArrayList<String> result = new ArrayList<String>();
		int i = 0;
		if (oldVersions.containsKey(type)) {
			i = oldVersions.get(type);
		}
		// With no stored Contacts row and newVersion 2, this yields
		// de.evrizo.im.migrations.scripts.Contacts0to1 and Contacts1to2. With a stored version at
		// or above newVersion, it yields no names.
		for (; i < newVersion; i++) {
			result.add("de.evrizo.im.migrations.scripts."
					+ type + i + "to" +  (i + 1));
		}
		String[] scripts = new String[result.size()];
		return result.toArray(scripts);
	}

	public int getCurrentVersionNumber(String type) {
		return oldVersions.containsKey(type) ? oldVersions.get(type) : 0;
	}

	protected Class<? extends IMigrationScript> loadClass(String className)
			throws ClassNotFoundException {
		return (Class<? extends IMigrationScript>) getClass().getClassLoader()
				.loadClass(className);
	}

	protected IMigrationScript loadMigrationScript(String className)
			throws Exception {
		// The cast in loadClass is unchecked. newInstance needs a public no-argument constructor.
		return loadClass(className).newInstance();
	}
}
