package de.evrizo.im.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Same adapter as SequredSQLStatement but over Android's own framework SQLiteStatement. The
 * constructor compiles the SQL and each call forwards to the wrapped statement. Column names are
 * turned into bind positions through the list from setProjection, which has to be set before any
 * bindString call.
 */
public class UnsequredSQLStatement implements ISQLiteStatement {

	private SQLiteStatement mAndroidSequrdSQLStatement;
	private List<String> mColumnList;

	public UnsequredSQLStatement(SQLiteDatabase db, String sql) {
		mAndroidSequrdSQLStatement = db.compileStatement(sql);
	}

	@Override
	public void clearBindings() {
		mAndroidSequrdSQLStatement.clearBindings();

	}

	@Override
	public void bindString(String column, String value) {
		mAndroidSequrdSQLStatement.bindString(getIndexByColumnName(column),
				value);
	}

	@Override
	public long executeInsert() {
		return mAndroidSequrdSQLStatement.executeInsert();
	}

	@Override
	public long simpleQueryForLong() {
		return mAndroidSequrdSQLStatement.simpleQueryForLong();
	}

	@Override
	public void close() {
		mAndroidSequrdSQLStatement.close();
	}

	@Override
	public String simpleQueryForString() {
		return mAndroidSequrdSQLStatement.simpleQueryForString();
	}

	@Override
	public int getIndexByColumnName(String column) {
		// indexOf is 0-based and bind positions are 1-based, hence the +1: index 0 maps to
		// parameter 1, and an unknown column maps to 0.
		return mColumnList.indexOf(column) + 1;
	}

	@Override
	public void setProjection(List<String> projectionList) {
		// Stored without copying, so the caller's list stays shared.
		mColumnList = projectionList;
	}

}
