/*
 * Brings conference storage to version 1. If the old CONFERENCE_DIALOGS table exists, it and
 * CONFERENCE_PARTC are dropped and the new tables are created. Otherwise the new tables are
 * created only when conf_dialogs is missing, and left as they are if it exists. Errors are logged,
 * not thrown, so the version is recorded either way.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

/** creation of the conference database */
public class Conferences0to1 implements IMigrationScript {
	public int getDBVersion() {
		return 1;
	}

	public void run() throws Exception {
		if (SQLUtils.existsTable("CONFERENCE_DIALOGS")) {
			updateOldConfTable();
		} else {
			if (!SQLUtils.existsTable("conf_dialogs")) {
				createConfTables();
			}
		}
	}

	private void updateOldConfTable() {
		IDataBase myDB = null;
		try {
			// The old tables are dropped before createConfTables runs; that method opens its own
			// handle and creates tables only if they are absent.
			myDB = DBManager.openWritableDB();
			// old tables are dropped and recreated
			SQLUtils.dropTable("CONFERENCE_DIALOGS", myDB);
			SQLUtils.dropTable("CONFERENCE_PARTC", myDB);
			createConfTables();
		} catch (Exception e) {
			Logger.w("ConferenceStore update old tables error. DB: conf_dialogs", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	
	private void createConfTables(){
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String cmd = "CREATE TABLE IF NOT EXISTS conf_dialogs " +
                        "(dialogID VARCHAR, " +
                        "continuable BOOLEAN, " +
                        "hidden NUMERIC DEFAULT 0, " +
                        "topic VARCHAR DEFAULT '',"+
                        "login VARCHAR,tr VARCHAR)";
			Logger.i("Creating sqlite table: " + "conf_dialogs");
			DBManager.execSQL(myDB, cmd);
			// The composite key with ON CONFLICT REPLACE makes an insert with an existing
			// (dialogID, tr, login, contact_id) replace that row instead of failing.
			cmd = "CREATE TABLE IF NOT EXISTS conf_parts " +
                    "( dialogID VARCHAR, " +
                    "tr VARCHAR, login VARCHAR, contact_id VARCHAR, " +
                    "PRIMARY KEY (dialogID, tr, login, contact_id) ON CONFLICT REPLACE)";
			Logger.i("Creating sqlite table: " + "conf_parts");
			DBManager.execSQL(myDB, cmd);
		} catch (Exception e) {
			Logger.w("ConferenceStore create tables error. DB: conf_dialogs", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
