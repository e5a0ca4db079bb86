/*
 * STAND-IN for net.sqlcipher.database.SQLiteStatement of SQLCipher for Android (see
 * SQLiteDatabase here): hands on to android.database.sqlite.SQLiteStatement, WITHOUT encryption.
 * Only the members the project calls.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void clearBindings() {
		statement.clearBindings();
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public long executeInsert() {
		return statement.executeInsert();
	}

	public long simpleQueryForLong() {
		return statement.simpleQueryForLong();
	}

	public String simpleQueryForString() {
		return statement.simpleQueryForString();
	}

	public void close() {
		statement.close();
	}
}
