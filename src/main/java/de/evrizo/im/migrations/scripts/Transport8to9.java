/*
 * Adds a boolean column named emailnotifications to TRANSPORT_SETTINGS as the step that reports
 * schema version 9, closing the handle through safeClose in finally.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport8to9 implements IMigrationScript {

    @Override
    public int getDBVersion() {
        return 9;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            DBManager
                    .execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN emailnotifications BOOLEAN");
        } catch (Exception e) {
            // A failure at any point is only logged as a warning, so run returns normally even
            // though it declares Exception.
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
