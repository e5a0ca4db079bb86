/*
 * Creates the meta_file table and an index on (id, tr), then deletes every row in it, as version 1
 * of the encrypted file metadata storage.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class EncryptedFilesManager0to1 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 1;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            // IF NOT EXISTS lets both statements succeed against a database that already has the
            // table or the index.
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS meta_file (id VARCHAR, tr CHAR(1), filename NAME, pass TEXT, path_decrypted TEXT, path_encrypted TEXT, weblink TEXT, storage BOOLEAN);");
            DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS idx_multikey ON meta_file (id, tr);");

            // CLEAR ALL
            DBManager.execSQL(myDB, "DELETE FROM meta_file");
        } catch (Exception e) {
            // The delete also runs when the table existed before, so rows from earlier runs are
            // removed. A failure in any of the three statements is logged at error level and not
            // rethrown.
            Logger.e("Init Encrypted files DB Err 0.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
