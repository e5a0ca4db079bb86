/*
 * Migration to database version 7 that adds the beepstate and reallogin columns to
 * TRANSPORT_SETTINGS. Errors are logged as warnings instead of being thrown, so run returns
 * normally, and the database handle is closed in finally either way.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport6to7 implements IMigrationScript {

    @Override
    public int getDBVersion() {
        return 7;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            try {
                DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN beepstate INTEGER");
            } catch (Exception e) {
                Logger.w("Transport update error.", e);
            }
            // This runs even if the first ALTER failed.
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN reallogin VARCHAR");
        } catch (Exception e) {
            // Catches failures while opening the database or adding reallogin.
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
