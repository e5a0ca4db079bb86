/*
 * Collects the avatar path of each account, deletes those accounts' avatar rows, and then deletes
 * the collected files. Paths are read first because they are taken from the rows that the second
 * step deletes. An error in any step is logged and the next step still runs.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/** removes the stored avatars of all accounts from DB and filesystem */
public class AvatarManager1to2 implements IMigrationScript {
	public int getDBVersion() {
		return 2;
	}

	public void run() throws Exception {
		try {
			IDataBase myDB = null;
			ArrayList<Hashtable<String, String>> accounts = TransportSettings.getInstance().loadAllAcounts();
			Vector<String> pathToRemove = new Vector<String>();
			for (Hashtable<String, String> params : accounts) {
				TransportDescriptor transport = new TransportDescriptor(params);
				Cursor c = null;
				try {
					myDB = DBManager.openWritableDB();
					String[] whereArgs = {transport.getLogin(), String.valueOf(transport.getTrID())};
					c = DBManager.rawQuery(myDB, "select * from avatars where id=? AND tr=?", whereArgs);

					// Only the first matching row per account is read. Each account's lookup opens
					// and closes its own handle.
					if (c.moveToFirst()) {
						int ind = c.getColumnIndex("path");
						pathToRemove.add(c.getString(ind));

					}
				} catch (Exception e) {
					Logger.w("Error get avatar path for account", e);
				} finally {
					if (c != null) {
						c.close();
					}
					DBManager.safeClose(myDB);
				}
			}
			Logger.i("AvatarManager1to2 path to remove cnt " + pathToRemove.size());

			try {
				myDB = DBManager.openWritableDB();
				for (Hashtable<String, String> params : accounts) {
					TransportDescriptor transport = new TransportDescriptor(params);
					// The login goes through escape before being placed inside the quoted literal;
					// the transport ID is inserted as it is.
					DBManager.execSQL(myDB, "delete from avatars where id = '"
							+ escape(transport.getLogin()) + "' and tr = '"
							+ transport.getTrID() + "';");
				}
			} catch (Exception e) {
				Logger.w("Error cleaning avatars tabl",e);
			} finally {
				DBManager.safeClose(myDB);
			}

			if (pathToRemove.size() > 0) {
				for (String path : pathToRemove) {
					Logger.i("AvatarManager1to2 removing " + path);
					try {
						File fileToRemove = new File(path);
						if (fileToRemove.exists()) {
							fileToRemove.delete();
						}
						// Besides the stored file, the file at the path returned by
						// modifyFilePath(1, ...) is also deleted when it exists.
						path = AvatarPathHelper.modifyFilePath(1, path);
						fileToRemove = new File(path);
						if (fileToRemove.exists()) {
							fileToRemove.delete();
						}
					} catch (Exception e) {
						Logger.e("Error removing file : ");
					}
				}
			}
		} catch (Exception e) {
			Logger.e("Error cleaning avatars", e);
		}

	}

	/** doubles single quotes so the value is safe inside an SQL string literal */
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
