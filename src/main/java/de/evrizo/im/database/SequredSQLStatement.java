/*
 * Adapts a SQLCipher compiled statement to ISQLiteStatement. The constructor compiles the SQL
 * against the given database, and each method forwards to that statement. Binding goes through
 * getIndexByColumnName, so the projection list must be set first.
 */
package de.evrizo.im.database;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class SequredSQLStatement implements ISQLiteStatement {
	private SQLiteStatement statement;
	private List<String> projectionList;

	public SequredSQLStatement(SQLiteDatabase db, String sql) {
		statement = db.compileStatement(sql);
	}

	@Override
	public void clearBindings() {
		statement.clearBindings();
	}

	@Override
	public void bindString(String projection, String value) {
		statement.bindString(getIndexByColumnName(projection), value);
	}

	@Override
	public long executeInsert() {
		return statement.executeInsert();
	}

	@Override
	public long simpleQueryForLong() {
		return statement.simpleQueryForLong();
	}

	@Override
	public void close() {
		statement.close();
	}

	@Override
	public String simpleQueryForString() {
		return statement.simpleQueryForString();
	}

	@Override
	public int getIndexByColumnName(String column) {
		// SQLite parameter positions start at 1, so a column at list index 2 binds to parameter 3;
		// a column missing from the list yields 0.
		return projectionList.indexOf(column) + 1;
	}

	@Override
	public void setProjection(List<String> projection) {
		// The list is kept by reference, so later edits by the caller change the indexes.
		this.projectionList = projection;
	}

}
