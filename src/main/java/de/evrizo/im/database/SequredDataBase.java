/*
 * Wraps a SQLCipher database behind the IDataBase operations, with each method forwarding to the
 * one handle opened here; its file name differs from the unencrypted store's.
 */
package de.evrizo.im.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import de.evrizo.im.base.IMplusApp;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The app's database through SQLCipher, opened (created when missing) on construction. It is
 * opened at start-up before any master password is known, so its key is bound to the device.
 */
public class SequredDataBase implements IDataBase {
	private static final String DB_NAME = "sicher_secured.db";

	private final SQLiteDatabase db;

	public SequredDataBase() {
		Context context = IMplusApp.getInstance();
		// The native SQLCipher libraries must be loaded before any database call, so this runs
		// before the open.
		SQLiteDatabase.loadLibs(context);
		// The key is the device's ANDROID_ID setting as text, so reopening the file needs that
		// same value.
		String key = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		File file = context.getDatabasePath(DB_NAME);
		// Opening by File does not create missing directories, so the database folder is made
		// first.
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, key, null);
	}

	@Override
	public void close() {
		db.close();
	}

	@Override
	public void beginTransaction() {
		// Pair with setTransactionSuccessful and endTransaction: changes commit at endTransaction
		// only when marked successful, otherwise they roll back.
		db.beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	@Override
	public ISQLiteStatement compileStatement(String sql) {
		return new SequredSQLStatement(db, sql);
	}

	@Override
	public void endTransaction() {
		db.endTransaction();
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	@Override
	public boolean isOpen() {
		return db.isOpen();
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	@Override
	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		// Inserts the row, or on a unique-constraint conflict deletes the old row and inserts this
		// one; returns the new row id or -1 on error.
		return db.replace(table, nullColumnHack, initialValues);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// Both shorter query overloads delegate to the nine-argument one with distinct false; this
		// one also passes limit null, meaning no row limit.
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	@Override
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		// Unlike insert, which returns -1 on failure, this throws the SQLException.
		return db.insertOrThrow(table, nullColumnHack, values);
	}

	@Override
	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	@Override
	public boolean inTransaction() {
		return db.inTransaction();
	}

	@Override
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
}
