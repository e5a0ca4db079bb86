/*
 * Holds one shared database handle, created through a secured factory when the class loads, and
 * wraps its operations in static helpers. Callers get the handle from openReadableDB or
 * openWritableDB, which count outstanding users, and return it through safeClose; finish waits on
 * that count before closing and clearing the handle. The query and write helpers return 0 or null
 * when the handle is null or closed. They retry a call up to five times on SQLiteException,
 * pausing 100 ms each time, and rethrow after the fifth failure. The remaining helpers end
 * transactions and close statements, logging any exception instead of passing it on.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.database.ISQLiteStatement;
import de.evrizo.im.database.SQLDataBaseFactory;
import de.evrizo.im.database.SQLSecuredDataBaseFactory;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

public class DBManager {

	/**
	 * Built eagerly, so the constructor runs at class initialization and that is what assigns the
	 * static db.
	 */
	private static final DBManager instance = new DBManager();
	/**
	 * Shared by every caller; it stays null if creation fails, and finish sets it to null after a
	 * successful close.
	 */
	private static IDataBase db;
	/**
	 * Handles given out and not yet returned through safeClose. It changes only inside
	 * synchronized methods, while finish reads it without the lock, relying on volatile for
	 * visibility.
	 */
	private static volatile int refCounter = 0;

	private DBManager() {
		try {
			SQLDataBaseFactory dataBaseFactory = new SQLSecuredDataBaseFactory();
			db = dataBaseFactory.createDataBase();
		} catch (Exception e) {
			// The failure is only logged and db stays null, so the helpers below return 0 or null.
			Logger.w("Exception when we try initializing database: ", e);
		}
	}

	public static DBManager getInstance() {
		return instance;
	}

	/** Get readable db */
	public static synchronized IDataBase openReadableDB() {
		refCounter++;
		return db;
	}

	/** Get writable db */
	public static synchronized IDataBase openWritableDB() {
		// The same handle as openReadableDB; no separate writable connection is made here.
		refCounter++;
		return db;
	}

	public static synchronized void safeClose(IDataBase database) {
		if (database != null) {
			// A null argument leaves the count unchanged.
			refCounter--;
		}
	}

	/** Close connection to database */
	public static void finish() {
		if (db == null) {
			Logger.d("method DBManager.finish() called while db is already NULL, returning");
			return;
		}

		if (refCounter > 0) {
			int c = 0;
			// Polls at most 20 times, 750 ms apart, which is about 15 s in all before giving up.
			while (c < 20 && refCounter > 0) {
				++c; // max wait 15 seconds
				try {
					Logger.d("Wait database operations finished, refCounter: " + refCounter);
					Thread.sleep(750);
				} catch (InterruptedException e) {
				}
			}
		}

		if (refCounter > 0) {
			Logger.w("Can't wait anymore to correctly finish() DBManager, leaving it as is, refCounter: " + refCounter);
			// The database is left open and db is kept, so a later finish can try again.
			return;
		}

		if (db != null) {
			Logger.d("Closing database, inTransaction: " + db.inTransaction());
			try {
				db.close();
				// Cleared only after close succeeds; if close throws, db keeps the old handle.
				db = null;
			} catch (Throwable t) {
				Logger.e("Can't close database connection", t);
			}
		}
	}

	public static void execSQL(IDataBase db, String sql) {
		if (db == null || !db.isOpen()) return;
		int retry = 0;
		while (retry < 5) {
			// Checked on every attempt because finish on another thread may close the handle
			// between retries.
			if (!db.isOpen()) {
				Logger.e("db already closed execSQL: " + Utils.getCurrentCallStack());
				return;
			}
			try {
				db.execSQL(sql);

				return;
			} catch (SQLiteException ex) {
				Logger.e("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				// Attempts run with retry 0 to 4, and each failure sleeps before this check. Five
				// failures therefore mean about 500 ms of pauses and then the fifth exception is
				// rethrown. Only SQLiteException is retried; anything else propagates at once.
				if (retry == 4) throw ex;
				retry++;
			}
		}
	}

	/**
	 * The cursor comes straight from db.rawQuery, and the caller must close it.
	 */
	public static Cursor rawQuery(IDataBase db, String sql, String[] selectionArgs) {
		if (db == null || !db.isOpen()) return null;
		int retry = 0;
		Cursor cursor = null;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed rawQuerry: " + Utils.getCurrentCallStack());
				return null;
			}
			try {
				cursor = db.rawQuery(sql, selectionArgs);
				return cursor;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}
		}
		return cursor;
	}

	/**
	 * Returns the affected row count, or 0 when the handle is unavailable, which looks the same as
	 * matching no rows.
	 */
	public static int update(IDataBase db, String table, ContentValues values, String whereClause, String whereArgs[]) {
		if (db == null || !db.isOpen()) return 0;
		int retry = 0;
		int counter = 0;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed update: " + Utils.getCurrentCallStack());
				return 0;
			}
			try {
				counter = db.update(table, values, whereClause, whereArgs);
				return counter;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}

		}
		return counter;
	}

	/**
	 * Returns the deleted row count, or 0 when the handle is null or closed.
	 */
	public static int delete(IDataBase db, String table, String whereClause, String[] whereArgs) {
		if (db == null || !db.isOpen()) return 0;
		int retry = 0;
		int deleted = 0;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed delete: " + Utils.getCurrentCallStack());
				return 0;
			}
			try {
				deleted = db.delete(table, whereClause, whereArgs);
				return deleted;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}
		}
		return deleted;
	}

	/**
	 * Returns db.insert's result, or 0 when the handle is null or closed.
	 */
	public static long insert(IDataBase db, String table, String nullColumnHack, ContentValues values) {
		if (db == null || !db.isOpen()) return 0;
		int retry = 0;
		long insert = 0;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed insert: " + Utils.getCurrentCallStack());
				return 0;
			}
			try {
				insert = db.insert(table, nullColumnHack, values);
				return insert;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}
		}
		return insert;
	}

	public static long replace(IDataBase db, String table, String nullColumnHack, ContentValues values) {
		if (db == null || !db.isOpen()) return 0;
		int retry = 0;
		long replace = 0;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed replace: " + Utils.getCurrentCallStack());
				return 0;
			}
			try {
				replace = db.replace(table, nullColumnHack, values);
				return replace;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}
		}
		return replace;
	}

	/**
	 * An insert failure that surfaces as SQLiteException is retried like the other helpers before
	 * being rethrown.
	 */
	public static long insertOrThrow(IDataBase db, String table, String nullColumnHack, ContentValues values) {
		if (db == null || !db.isOpen()) return 0;
		int retry = 0;
		long insert = 0;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed insertOrThrow: " + Utils.getCurrentCallStack());
				return 0;
			}
			try {
				insert = db.insertOrThrow(table, nullColumnHack, values);
				return insert;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}

		}

		return insert;
	}

	/**
	 * Has no retry loop, so any exception from compiling reaches the caller. Statements should be
	 * released through safeCloseStatment.
	 */
	public static ISQLiteStatement compileStatement(IDataBase db, String sql) {
		if (db == null || !db.isOpen()) return null;
		return db.compileStatement(sql);
	}

	/**
	 * Despite the name, it calls db.query with structured clauses instead of raw SQL, using the
	 * same retry scheme.
	 */
	public static Cursor rawQuery(IDataBase db, String table, String columns[], String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		if (db == null || !db.isOpen()) return null;
		int retry = 0;
		Cursor c = null;
		while (retry < 5) {
			if (!db.isOpen()) {
				Logger.e("db already closed rawQuery: " + Utils.getCurrentCallStack());
				return null;
			}
			try {
				c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
				return c;
			} catch (SQLiteException ex) {
				Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				if (retry == 4) throw ex;
				retry++;
			}
		}
		return c;
	}

	public static void safeEndTransaction(IDataBase db) {
		try {
			// Checking inTransaction first makes a call outside a transaction a no-op.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		} catch (Exception e) {
			Logger.e("Can't end transaction", e);
		}
	}

	public static void safeCloseStatment(ISQLiteStatement statment) {
		// A null statement is ignored, and errors from close are logged, not thrown.
		if (statment != null) {
			try {
				statment.close();
			} catch (Exception e) {
				Logger.e("Can't end transaction", e);
			}
		}
	}

}
