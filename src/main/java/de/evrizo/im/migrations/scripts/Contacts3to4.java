/*
 * Migrates the contact tables to database version 4 by adding an isAutoOTREnable INTEGER column to
 * each table from Contacts0to1.listTables that exists. It uses one writable connection, which is
 * closed in the finally block. Existing rows get NULL in the new column.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts3to4 implements IMigrationScript {
	@Override
	public int getDBVersion() {
		return 4;
	}

	@Override
	public void run() throws Exception {
		ArrayList<String> aStrings = null;
        IDataBase myDB = null;
        // An exception here is thrown out of run, since this call sits before the try and its
        // logging catch.
        ArrayList<String> list = Contacts0to1.listTables();
        try {
            aStrings = list;
            myDB = DBManager.openWritableDB();
            for (int rec = 0; rec < aStrings.size(); rec++) {
                String tableName = aStrings.get(rec);
                // Listed tables that do not exist are skipped, so no ALTER is issued for them.
                if (SQLUtils.existsTable(tableName)) {
                    String cmdAutoOtr = "ALTER TABLE " + tableName + " ADD COLUMN isAutoOTREnable INTEGER";
                    try {
                        DBManager.execSQL(myDB, cmdAutoOtr);
                    } catch (Exception ex) {
                        Logger.w("contacts update error.", ex);
                    }
                }
            }

        } catch (Exception e) {
            // Errors are logged and swallowed; each ALTER has its own try, so a failed one does
            // not stop the remaining tables.
            Logger.w("contacts update error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
	}
}
