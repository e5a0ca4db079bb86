/*
 * Adds a showmobileasoffline BOOLEAN column to TRANSPORT_SETTINGS, the step to version 11.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
 * Mobile as offline feature
 */
public class Transport10to11 implements IMigrationScript {

    @Override
    public int getDBVersion() {
        return 11;
    }

    @Override
    public void run() throws Exception {

        IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            // Existing rows get NULL in the new column. If the column is already present the ALTER
            // throws, and the error is logged without being rethrown.
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN showmobileasoffline BOOLEAN");
        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
