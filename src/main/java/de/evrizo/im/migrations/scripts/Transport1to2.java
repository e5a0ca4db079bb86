/*
 * Migrates the TRANSPORT_SETTINGS table to database version 2 by adding resource and priority
 * VARCHAR columns over one writable connection, which is closed in the finally block.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport1to2 implements IMigrationScript {
	@Override
	public int getDBVersion() {
		return 2;
	}

	@Override
	public void run() throws Exception {
		IDataBase myDB = null;
		Cursor c = null;
        try {
            myDB = DBManager.openWritableDB();
            try {
                DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN resource VARCHAR");
            } catch (Exception e) {
                Logger.w("Transport update error.", e);
            }
            // This runs even if the first ALTER failed. Both new columns are NULL in rows that
            // already exist.
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN priority VARCHAR");

        } catch (Exception e) {
            // Catches a failure of the priority ALTER or of opening the database. It is logged,
            // not rethrown, so run returns normally.
            Logger.w("Transport update error.", e);
        } finally {
            if (c != null) c.close();
            DBManager.safeClose(myDB);
        }
	}
}
