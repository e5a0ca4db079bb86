/*
 * Keeps typed values in one database table, where each public getter and putter goes through the
 * private read and write. Each put stores a type tag beside the text value. Getters parse the text
 * whatever its tag, and only the containsXxxKey methods compare tags. With useCache, init() must
 * run before the first read, since until then the map is empty and every getter returns its
 * default.
 */
package de.evrizo.im.util;

import android.content.ContentValues;
import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.managers.DBManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Typed key/value store in a table (key VARCHAR, type VARCHAR, value VARCHAR) of the shared
 * database, one row per key. With useCache, init() reads the whole table into memory and reads are
 * answered from there; writes always go to the table.
 */
public class SqlLitePersistentDictionary {
	/**
	 * These column names are used in the SQL strings and also by reInitCaches to find columns, so
	 * a cursor handed to it must use the same names.
	 */
	private static final String CLMN_KEY = "key";
	private static final String CLMN_TYPE = "type";
	private static final String CLMN_VALUE = "value";
	/**
	 * These tags go into the type column. getters ignore them, so getInt on a row tagged "string"
	 * holding "42" still gives 42.
	 */
	private static final String TYPE_STRING = "string";
	private static final String TYPE_INT = "int";
	private static final String TYPE_LONG = "long";
	private static final String TYPE_BOOLEAN = "boolean";

	private final String tableName;
	private final boolean useCache;
	/** key -> {type, value}; filled by init() when useCache. */
	private final HashMap<String, String[]> cache = new HashMap<String, String[]>();

	public SqlLitePersistentDictionary(String tableName, boolean useCache) {
		this.tableName = tableName;
		this.useCache = useCache;
	}

	/** Creates the table when missing and, with useCache, loads it. */
	public synchronized void init() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			// tableName is joined into the SQL text, not bound as an argument, so it must be a
			// valid table identifier.
			DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS " + tableName + " (" + CLMN_KEY + " VARCHAR, " + CLMN_TYPE + " VARCHAR, " + CLMN_VALUE + " VARCHAR)");
		} catch (Exception e) {
			Logger.e("Can't create table " + tableName, e);
		} finally {
			DBManager.safeClose(myDB);
		}
		// The cache is loaded even when table creation failed; its query error is then logged and
		// the map stays empty.
		if (useCache) {
			loadCache();
		}
	}

	private void loadCache() {
		cache.clear();
		IDataBase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "SELECT " + CLMN_KEY + ", " + CLMN_TYPE + ", " + CLMN_VALUE + " FROM " + tableName, null);
			// If a key appears in more than one row, the row read last overwrites the earlier ones
			// in the map.
			while (c != null && c.moveToNext()) {
				cache.put(c.getString(0), new String[] { c.getString(1), c.getString(2) });
			}
		} catch (Exception e) {
			Logger.e("Can't read " + tableName, e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	/** {type, value} of the key, or null when it is not stored. */
	private synchronized String[] read(String key) {
		// With the cache on, a key missing from the map counts as not stored without a query, so
		// rows added to the table by other code stay unseen until loadCache runs again.
		if (useCache) {
			return cache.get(key);
		}
		String[] result = null;
		IDataBase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "SELECT " + CLMN_TYPE + ", " + CLMN_VALUE + " FROM " + tableName + " WHERE " + CLMN_KEY + "=?", new String[] { key });
			// Only the first matching row is read.
			if (c != null && c.moveToFirst()) {
				result = new String[] { c.getString(0), c.getString(1) };
			}
		} catch (Exception e) {
			Logger.e("Can't read " + key + " from " + tableName, e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
		return result;
	}

	private synchronized void write(String key, String type, String value) {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			ContentValues values = new ContentValues();
			values.put(CLMN_KEY, key);
			values.put(CLMN_TYPE, type);
			values.put(CLMN_VALUE, value);
			// Updating first and inserting only when no row changed keeps one row per key: a first
			// putInt("n", 5) updates 0 rows and inserts, and a second updates 1 row and skips the
			// insert.
			if (DBManager.update(myDB, tableName, values, CLMN_KEY + "=?", new String[] { key }) == 0) {
				DBManager.insert(myDB, tableName, null, values);
			}
			// The cache changes only after the database calls return without an exception, so a
			// failed write leaves the old cached value.
			if (useCache) {
				cache.put(key, new String[] { type, value });
			}
		} catch (Exception e) {
			Logger.e("Can't write " + key + " to " + tableName, e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	private String value(String key) {
		String[] entry = read(key);
		return entry == null ? null : entry[1];
	}

	private boolean containsKeyOfType(String key, String type) {
		String[] entry = read(key);
		return entry != null && type.equals(entry[0]);
	}

	public String getString(String key, String def) {
		String v = value(key);
		return v == null ? def : v;
	}

	public void putString(String key, String value) {
		write(key, TYPE_STRING, value);
	}

	public int getInt(String key, int def) {
		try {
			String v = value(key);
			// Stored text that is not a decimal int, such as "abc" or "3000000000", falls back to
			// def through the caught exception.
			return v == null ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void putInt(String key, int value) {
		write(key, TYPE_INT, Integer.toString(value));
	}

	public long getLong(String key, long def) {
		try {
			String v = value(key);
			return v == null ? def : Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void putLong(String key, long value) {
		write(key, TYPE_LONG, Long.toString(value));
	}

	public boolean getBoolean(String key, boolean def) {
		String v = value(key);
		// Only "true" in any case parses as true, so any other stored text gives false rather than
		// def.
		return v == null ? def : Boolean.parseBoolean(v);
	}

	public void putBoolean(String key, boolean value) {
		write(key, TYPE_BOOLEAN, Boolean.toString(value));
	}

	public boolean containsKey(String key) {
		return read(key) != null;
	}

	public boolean containsStringKey(String key) {
		return containsKeyOfType(key, TYPE_STRING);
	}

	public boolean containsBooleanKey(String key) {
		return containsKeyOfType(key, TYPE_BOOLEAN);
	}

	public boolean containsIntKey(String key) {
		return containsKeyOfType(key, TYPE_INT);
	}

	public boolean containsLongKey(String key) {
		return containsKeyOfType(key, TYPE_LONG);
	}

	/** The stored row of the key as (key, type, value); the caller closes it. */
	public Cursor getValueFromBaseCursor(String key) {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openReadableDB();
			return DBManager.rawQuery(myDB, "SELECT " + CLMN_KEY + ", " + CLMN_TYPE + ", " + CLMN_VALUE + " FROM " + tableName + " WHERE " + CLMN_KEY + "=?", new String[] { key });
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Stores the rows of cursor (columns key, type, value, as in this table) whose key is in keys,
	 * then reloads the cache.
	 */
	public void reInitCaches(Cursor cursor, HashSet<String> keys) {
		int k = cursor.getColumnIndex(CLMN_KEY);
		int t = cursor.getColumnIndex(CLMN_TYPE);
		int v = cursor.getColumnIndex(CLMN_VALUE);
		// Rows are read from the cursor's current position onward, so the caller must pass it
		// before its first row for all rows to be seen. Each stored row opens and closes its own
		// database handle in write.
		while (cursor.moveToNext()) {
			String key = cursor.getString(k);
			if (keys.contains(key)) {
				write(key, cursor.getString(t), cursor.getString(v));
			}
		}
		// The reload makes the map match the table as stored, including rows that write did not
		// touch.
		if (useCache) {
			synchronized (this) {
				loadCache();
			}
		}
	}

	public synchronized void printAllDataToLog() {
		// Without the cache, the map is filled here only for logging; read never consults it in
		// that mode.
		if (!useCache) {
			loadCache();
		}
		for (Map.Entry<String, String[]> e : cache.entrySet()) {
			Logger.d(tableName + ": " + e.getKey() + " (" + e.getValue()[0] + ") = " + e.getValue()[1]);
		}
	}
}
