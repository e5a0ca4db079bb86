/*
 * Adds a text column named screen to TRANSPORT_SETTINGS as the step that reports schema version 6.
 * It opens a writable database, runs one ALTER TABLE and passes the handle to safeClose in
 * finally.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport5to6 implements IMigrationScript {

    @Override
    public int getDBVersion() {
        return 6;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN screen VARCHAR");
        } catch (Exception e) {
            // Any failure, including a failed open, is logged as a warning and swallowed, so run
            // returns normally even though it declares Exception.
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
