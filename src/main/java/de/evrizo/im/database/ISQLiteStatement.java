/*
 * Compiled SQL statement whose parameters are bound by column name; both implementations here need
 * setProjection called before bindString.
 */
package de.evrizo.im.database;

import java.util.List;

public interface ISQLiteStatement {
	public void clearBindings();

	public void bindString(String projection, String value);

	public long executeInsert();

	public void close();

	public long simpleQueryForLong();

	public String simpleQueryForString();
	
	public void setProjection(List<String> projection);
	
	public int getIndexByColumnName(String column);
}
