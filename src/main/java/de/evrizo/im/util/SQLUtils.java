package de.evrizo.im.util;

import android.database.Cursor;
import android.database.DatabaseUtils;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.managers.DBManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SQL helpers over the shared DBManager connection. Table and column names are written into the
 * SQL as given; values in createQuery are quoted and escaped, since its callers pass no
 * selectionArgs.
 */
public class SQLUtils {

	/**
	 * Kind 1: "DELETE FROM table" (clears it when where is empty); any other kind: "SELECT * FROM
	 * table". Each entry of where (null or empty: no WHERE) adds col='value', joined by AND.
	 */
	public static String createQuery(byte kind, String table, Hashtable<String, String> where) {
		StringBuilder sql = new StringBuilder(kind == 1 ? "DELETE FROM " : "SELECT * FROM ");
		sql.append(table);
		if (where != null && !where.isEmpty()) {
			String sep = " WHERE ";
			for (Map.Entry<String, String> e : where.entrySet()) {
				sql.append(sep).append(e.getKey()).append('=').append(DatabaseUtils.sqlEscapeString(e.getValue()));
				sep = " AND ";
			}
		}
		return sql.toString();
	}

	/**
	 * "INSERT INTO table (c1,c2,...) VALUES (?1,?2,...)": the parameter of each column is its
	 * position in columns, the one ISQLiteStatement.bindString binds after setProjection(columns).
	 * Columns the table lacks (per-account contact tables share a projection with BeepContacts) and
	 * repeated ones are left out; their parameters then bind nothing.
	 */
	public static String createInsert(String table, List<String> columns) {
		HashSet<String> existing = tableColumns(table);
		HashSet<String> added = new HashSet<String>();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i).toLowerCase(Locale.US);
			if ((existing.isEmpty() || existing.contains(column)) && added.add(column)) {
				if (names.length() > 0) {
					names.append(',');
					marks.append(',');
				}
				names.append(columns.get(i));
				marks.append('?').append(i + 1);
			}
		}
		return "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
	}

	/** Lower-case column names of the table; empty when it doesn't exist or can't be read. */
	private static HashSet<String> tableColumns(String table) {
		HashSet<String> result = new HashSet<String>();
		IDataBase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "PRAGMA table_info(" + table + ")", null);
			while (c != null && c.moveToNext()) {
				result.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US));
			}
		} catch (Exception e) {
			Logger.e("Can't read columns of " + table, e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
		return result;
	}

	/** Whether the shared database has a table of this name; false when it can't be asked. */
	public static boolean existsTable(String table) {
		IDataBase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			Logger.e("Can't check table " + table, e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	public static void dropTable(String table) {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			dropTable(table, myDB);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/** Drops the table if it exists, on the given connection. */
	public static void dropTable(String table, IDataBase db) {
		DBManager.execSQL(db, "DROP TABLE IF EXISTS " + table);
	}

	public static void renameTable(String from, String to) {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.execSQL(myDB, "ALTER TABLE " + from + " RENAME TO " + to);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
