/*
 * Opens a writable database handle and closes it again without running any statement, as the step
 * recorded for version 4.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport3to4 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 4;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;

        Cursor c = null;
        try {
            // An exception from opening the handle is logged as a transport update error and not
            // rethrown.
            myDB = DBManager.openWritableDB();

        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            if (c != null) { c.close(); }
            DBManager.safeClose(myDB);
        }
    }
}
