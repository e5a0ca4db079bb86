/*
 * Creates the persist_dialogs table, with six VARCHAR columns, when it does not exist yet, as
 * version 1 of the dialogs schema.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Dialogs0to1 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 1;
    }

    @Override
    public void run() throws Exception {
        // When the table already exists, no connection is opened and nothing is executed.
        if (!SQLUtils.existsTable("persist_dialogs")) {
            IDataBase myDB = null;

            try {
                myDB = DBManager.openWritableDB();

                String cmd = "CREATE TABLE IF NOT EXISTS persist_dialogs (dialogid VARCHAR, contactid VARCHAR, contactname VARCHAR, topic VARCHAR, login VARCHAR, tr VARCHAR)";

                Logger.i("Creating sqlite table: persist_dialogs");
                DBManager.execSQL(myDB, cmd);
            } catch (Exception e) {
                // Failures are logged and swallowed, so run returns normally and the caller cannot
                // tell that the table was not created.
                Logger.w("ConferenceStore create tables error. DB: persist_dialogs", e);
            } finally {
                DBManager.safeClose(myDB);
            }
        }
    }
}
