/*
 * Adds an onlineNotif INTEGER column to every table whose name matches CL_%, as migration version
 * 1; Contacts1to2 reuses listTables. listTables collects the names from sqlite_master in name
 * order through its own readable handle. run then alters each listed table that SQLUtils still
 * reports as existing.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

/** adding onlineNotif column to all CL_% tables */
public class Contacts0to1 implements IMigrationScript {
	public int getDBVersion() {
		return 1;
	}
	
	public static ArrayList<String> listTables() {
		ArrayList<String> tableList = new ArrayList<String>();
		// In LIKE the underscore matches any single character, so names such as CLX match too, not
		// only names starting with CL_.
		String getAllCLTables = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'CL_%' ORDER BY name";
		IDataBase myDB=null;
		try {
			myDB = DBManager.openReadableDB();
			Cursor cursor = DBManager.rawQuery(myDB, getAllCLTables, null);
			cursor.moveToFirst();
			// On an empty result, moveToFirst leaves the cursor after the last row, so this check
			// skips the loop.
			if (!cursor.isAfterLast()) {
				do{
					tableList.add(cursor.getString(0));
				}while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			Logger.w("contacts update error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
		return tableList;
	}


	public void run() throws Exception {
		IDataBase myDB = null;
		ArrayList<String> list = listTables(); 
		try {
			ArrayList<String> tableList = list;
			myDB = DBManager.openWritableDB();
			// Each ALTER has its own try, so a failed ALTER does not stop the remaining tables. The
			// failure is only logged, so the version is still stored.
			for (int i = 0; i < tableList.size(); i++) {
				String tableName = tableList.get(i);
				if(SQLUtils.existsTable(tableName)){
					try {
						DBManager.execSQL(myDB, "ALTER TABLE " + tableName + " ADD COLUMN onlineNotif INTEGER");
					} catch (Exception e) {
						Logger.w("contacts update error.", e);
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
