/*
 * Checks SQLUtils.createQuery against a scratch table with no selection args. Mode 0 reads the
 * rows matching the hashtable, and mode 1, run through execSQL, removes them. The table is dropped
 * and the connection closed in finally, so a failed assertion leaves no table behind.
 */
package de.evrizo.im.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.managers.DBManager;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLUtilsTest {

	/** Values are quoted in the SQL (callers pass no selectionArgs), so a quote in a login is data. */
	@Test
	public void createQueryMatchesValuesWithQuotes() {
		IDataBase db = DBManager.openWritableDB();
		try {
			DBManager.execSQL(db, "CREATE TABLE IF NOT EXISTS sqlutils_t (tr VARCHAR, login VARCHAR)");
			// SQL doubles a quote inside a literal, so the rows hold o'neil and a login made of
			// several quotes.
			DBManager.execSQL(db, "INSERT INTO sqlutils_t VALUES ('S', 'o''neil'), ('S', 'x'' OR ''1''=''1')");
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("tr", "S");
			where.put("login", "o'neil");
			Cursor c = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, "sqlutils_t", where), null);
			assertEquals(1, c.getCount());
			c.close();
			// Removes only the o'neil row; the other row surviving shows its quotes were kept as
			// data.
			DBManager.execSQL(db, SQLUtils.createQuery((byte) 1, "sqlutils_t", where));
			// A null map gives a query with no filter, so every remaining row is returned.
			c = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, "sqlutils_t", null), null);
			c.moveToFirst();
			assertEquals("x' OR '1'='1", c.getString(1));
			assertEquals(1, c.getCount());
			c.close();
		} finally {
			SQLUtils.dropTable("sqlutils_t", db);
			DBManager.safeClose(db);
		}
	}
}
