/*
 * Adds an untyped lastmodified column to conf_dialogs and fills it with the current time in
 * milliseconds.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/** add lastmodified column to conf_dialogs*/
public class Conferences1to2 implements IMigrationScript {
	public int getDBVersion() {
		return 2;
	}

	public void run() throws Exception {
		IDataBase myDB = null;
		Cursor c=null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.execSQL(myDB,"ALTER TABLE conf_dialogs ADD lastmodified");
			c=DBManager.rawQuery(myDB, "SELECT * FROM conf_dialogs", null);
			if(c!=null){
				// The UPDATE has no WHERE clause, so each pass sets every row to the current time,
				// quoted as text. An empty table leaves the column null.
				while (c.moveToNext()) {
					DBManager.execSQL(myDB, "UPDATE conf_dialogs SET lastmodified='"
							+ System.currentTimeMillis() + "'");
				}
			}
		} catch (Exception e) {

			Logger.w("Conference update error. DB: conf_dialogs", e);
		} finally {
			if(c!=null){
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}
}
