/*
 * Creates TRANSPORT_SETTINGS, the table that the later Transport scripts alter. It has nine
 * VARCHAR columns covering the account, the connection and the credentials.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport0to1 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 1;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;

        try {
            myDB = DBManager.openWritableDB();

//			 create transport table
            String cmd = "CREATE TABLE IF NOT EXISTS TRANSPORT_SETTINGS ("
                    + "tr VARCHAR, "
                    + "login VARCHAR, "
                    + "name VARCHAR, "
                    + "password VARCHAR, "
                    + "autoconn VARCHAR, "
                    + "encoding VARCHAR, "
                    + "host VARCHAR, "
                    + "port VARCHAR, "
                    + "ssl VARCHAR) ";
            // Every column, including port and ssl, is declared VARCHAR, so values are kept with
            // text affinity. IF NOT EXISTS leaves an existing table and its columns as they are.
            DBManager.execSQL(myDB, cmd);
        } catch (Exception e) {
            Logger.w("Transport update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
