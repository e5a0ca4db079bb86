/*
 * Creates the publickeys table with an index on (id, tr), then deletes all of its rows, as version
 * 1 of the public key storage.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class SecureKeyManager0to1 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 1;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();

            // IF NOT EXISTS keeps both statements from failing when the table or index is already
            // there. The delete after them therefore still runs and removes any stored keys.
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS publickeys (id VARCHAR, tr CHAR(1), login TEXT, key TEXT, hash VARCHAR);");
            DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS idx_secmultikey ON publickeys (id, tr);");

            // CLEAR ALL
            DBManager.execSQL(myDB, "DELETE FROM publickeys");
        } catch (Exception e) {
            // Errors are logged at error level and not rethrown.
            Logger.e("Init Public key DB Err-84. ", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
