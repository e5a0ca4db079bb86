/*
 * Adds a mambalastmsgid VARCHAR column to TRANSPORT_SETTINGS, the step to version 15.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport14to15 implements IMigrationScript {
	@Override
	public int getDBVersion() {
		return 15;
	}

	@Override
	public void run() throws Exception {
		IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            // Rows already present get NULL. An ALTER error is logged and not rethrown.
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN mambalastmsgid VARCHAR");
        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
	}
}
