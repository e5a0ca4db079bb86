/*
 * Creates the markethistory and marketpurchased tables for purchase records when markethistory is
 * absent, as version 1 of the purchase schema.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Purchase0to1 implements IMigrationScript {
	@Override
	public int getDBVersion() {
		return 1;
	}

	@Override
	public void run() throws Exception {
		// Only markethistory is checked. If it already exists, marketpurchased is not created
		// here, even when it is missing.
		if (!SQLUtils.existsTable("markethistory")) {

            IDataBase myDB = null;
            try {
                myDB = DBManager.openWritableDB();

                // _orderid is the primary key, so each order id can be stored once. The state and
                // the purchase time are INTEGER columns.
                DBManager.execSQL(
                        myDB,
                        "CREATE TABLE IF NOT EXISTS markethistory("
                        + "_orderid TEXT PRIMARY KEY, "
                        + "orderstate INTEGER, "
                        + "orderproductId TEXT, "
                        + "developerPayload TEXT, "
                        + "orderpurchaseTime INTEGER)");
                // Each log line follows its statement, so it is written only when that create did
                // not throw. A failure on the first create also skips the second.
                Logger.i("Creating sqlite table: markethistory");
                DBManager.execSQL(
                        myDB,
                        "CREATE TABLE IF NOT EXISTS marketpurchased("
                        + "_id TEXT PRIMARY KEY, "
                        + "quantity INTEGER)");
                Logger.i("Creating sqlite table: marketpurchased");

            } catch (Exception e) {
                Logger.w("Purchase create tables error.", e);
            } finally {
                DBManager.safeClose(myDB);
            }
        }
	}
}
