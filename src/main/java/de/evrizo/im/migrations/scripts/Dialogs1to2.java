/*
 * Adds a lastmodified column to persist_dialogs and stamps existing rows with the current time,
 * for version 2 of the dialogs schema.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Dialogs1to2 implements IMigrationScript {
    @Override
    public int getDBVersion() {
        return 2;
    }

    @Override
    public void run() throws Exception {
        IDataBase myDB = null;

        Cursor c = null;
        try {
            myDB = DBManager.openWritableDB();

            // No type is given, so the column has no declared type. If the column already exists
            // this throws, and the catch skips the stamping below.
            DBManager.execSQL(myDB, "ALTER TABLE persist_dialogs ADD lastmodified");

            c = DBManager.rawQuery(myDB, "SELECT * FROM persist_dialogs", null);
            if (c != null) {
                // Each row visited runs an UPDATE without WHERE, so every pass rewrites all rows.
                // With 3 rows, 3 updates run and all rows end with the last timestamp, stored as
                // quoted text. An empty table gets no update and the column stays NULL.
                while (c.moveToNext()) {
                    DBManager.execSQL(myDB, "UPDATE persist_dialogs SET lastmodified='" + System.currentTimeMillis() + "'");
                }
            }
        } catch (Exception e) {
            Logger.w("Dialogs update error. DB: persist_dialogs", e);
        } finally {
            // The cursor is closed before the handle it reads from.
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(myDB);
        }

    }
}
