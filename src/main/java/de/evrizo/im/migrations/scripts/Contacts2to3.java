/*
 * Migrates the contact tables to database version 3. It adds a lastStatus INTEGER column and a psm
 * VARCHAR column to each table named by Contacts0to1.listTables that actually exists. One writable
 * connection is opened, reused for every ALTER and closed in the finally block. Each ALTER has its
 * own try, so if one fails, for instance because the column is already there, the failure is only
 * logged.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts2to3 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 3;
    }

    @Override
    public void run() throws Exception {
        ArrayList<String> aStrings = null;
        IDataBase myDB = null;
        // Called outside the try, so an exception from listing the tables escapes run instead of
        // being logged.
        ArrayList<String> list = Contacts0to1.listTables();
        try {
            aStrings = list;
            myDB = DBManager.openWritableDB();
            int lenght = aStrings.size();
            for (int i = 0; i < lenght; i++) {
                String tableName = aStrings.get(i);
                if (SQLUtils.existsTable(tableName)) {
                    // add lastStatus, psm
                    String cmd = "ALTER TABLE " + tableName + " ADD COLUMN lastStatus INTEGER";
                    try {
                        DBManager.execSQL(myDB, cmd);
                    } catch (Exception ex) {
                        Logger.w("contacts update error.", ex);
                    }
                    String cmd2 = "ALTER TABLE " + tableName + " ADD COLUMN psm VARCHAR";
                    try {
                        DBManager.execSQL(myDB, cmd2);
                    } catch (Exception ex) {
                        Logger.w("contacts update error.", ex);
                    }
                }
            }

        } catch (Exception e) {
            Logger.w("contacts update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }
}
