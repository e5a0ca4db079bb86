/*
 * Adds an id2 column to BeepContacts when that table exists. An ALTER error, for example a column
 * that already exists, is only logged, so run returns normally and version 2 is recorded.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class BeepContacts1to2 implements IMigrationScript {
	public int getDBVersion() {
		return 2;
	}

	public void run() throws Exception {

		if(SQLUtils.existsTable("BeepContacts")){
			IDataBase myDB = null;
			try {
				myDB = DBManager.openWritableDB();
				DBManager.execSQL(myDB, "ALTER TABLE BeepContacts ADD COLUMN id2 VARCHAR");
			} catch (Exception e) {
				Logger.w("beep contacts update error.", e);
			} finally {
				DBManager.safeClose(myDB);
			}
		}
	}
}
