/*
 * Adds a status INTEGER column to TRANSPORT_SETTINGS that is never NULL, the step to version 3.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport2to3 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 3;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();

            // SQLite needs a default when a NOT NULL column is added to a table. Every existing
            // row gets 4, stored as an integer through the column's INTEGER affinity.
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN status INTEGER NOT NULL DEFAULT '4'");
        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
