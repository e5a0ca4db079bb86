package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

/** adding isFavorite column to all CL_% tables */
public class Contacts1to2 implements IMigrationScript {
	public int getDBVersion() {
		return 2;
	}
	
	


	public void run() throws Exception {
		IDataBase myDB = null;
		// Reuses the table list from Contacts0to1. Each ALTER has its own try, so a failed ALTER
		// does not stop the remaining tables; it is only logged, so the version still advances.
		ArrayList<String> list = Contacts0to1.listTables(); 
		try {
			ArrayList<String> tableList = list;
			myDB = DBManager.openWritableDB();
			for (int i = 0; i< tableList.size(); i++) {
				String tableName = tableList.get(i);
				if(SQLUtils.existsTable(tableName)){
					try {
						DBManager.execSQL(myDB, "ALTER TABLE " + tableName + " ADD COLUMN isFavorite INTEGER");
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
