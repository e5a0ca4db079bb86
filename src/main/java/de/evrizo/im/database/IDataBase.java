/*
 * Common interface for SQLite database access, with signatures that mirror Android's
 * SQLiteDatabase and cursors returned as android.database.Cursor. Callers get an instance from an
 * SQLDataBaseFactory subclass and so do not depend on which database class backs it.
 * compileStatement hands back an ISQLiteStatement, which binds parameters by column name rather
 * than by position.
 */
package de.evrizo.im.database;

import android.content.ContentValues;
import android.database.Cursor;

public interface IDataBase {
	public void close();
	public void beginTransaction();
	/**
	 * Named after the Android pattern: call beginTransaction, then setTransactionSuccessful after
	 * the work succeeds, then endTransaction.
	 */
	public void setTransactionSuccessful();
	public ISQLiteStatement compileStatement(String sql);
	public void endTransaction();
	public Cursor rawQuery(String sql, String[] selectionArgs);
	public boolean isOpen();
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs);
	public long replace(String table, String nullColumnHack,
			ContentValues initialValues);
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy);
	public int delete(String table, String whereClause, String[] whereArgs);
	public long insert(String table, String nullColumnHack, ContentValues values);
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit);
	public long insertOrThrow(String table, String nullColumnHack,
			ContentValues values);
	public void execSQL(String sql);
	public boolean inTransaction();
	Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit);
}
