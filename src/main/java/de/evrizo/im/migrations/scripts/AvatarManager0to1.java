/*
 * Version 1 of the avatars migration. It creates the avatars table with an index on (id, tr),
 * empties it, and then removes all avatar files on a separate thread, so run returns before the
 * files are gone.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DBManager;

public class AvatarManager0to1 implements IMigrationScript {
	public int getDBVersion() {
		return 1;
	}

	public void run() throws Exception {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String cmd = "CREATE TABLE IF NOT EXISTS avatars (id VARCHAR, tr CHAR(1), path TEXT, hash VARCHAR, storage BOOLEAN);";
			DBManager.execSQL(myDB, cmd);
			cmd = "CREATE INDEX IF NOT EXISTS idx_multikey ON avatars (id, tr);";
			DBManager.execSQL(myDB, cmd);

			cmd = "DELETE FROM avatars";
			DBManager.execSQL(myDB, cmd);
		} catch (Exception e) {
			Logger.e("Init Avatar DB Err-84. ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
		// Started even when the SQL above failed, because errors there are only logged.
		new Thread("removing-avatar-files") {
			@Override
			public void run() {
				// removing all avas
				AvatarManager.removeAllAvatarsFromFilesystem();
			}
		}.start();
	}
}
