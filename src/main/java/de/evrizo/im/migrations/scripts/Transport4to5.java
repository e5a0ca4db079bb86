/*
 * Adds a state INTEGER column to TRANSPORT_SETTINGS that is never NULL, the step to version 5.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport4to5 implements IMigrationScript {
	@Override
	public int getDBVersion() {
		return 5;
	}

	@Override
	public void run() throws Exception {
		IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();

            // The default lets SQLite accept a NOT NULL column on a table that already has rows.
            // Those rows read 0.
            String cmd = "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN state INTEGER NOT NULL DEFAULT '0'";
            DBManager.execSQL(myDB, cmd);
        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
	}
}
