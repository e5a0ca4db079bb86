/*
 * Maps an (id, transport character) pair to avatar files and to rows of the avatars table.
 * composeAvatarPath builds the plain file name under the avatars directory, and modifyFilePath
 * derives its "_big" variant. getAvatarPath reads the stored path and hash back, and its empty
 * pair ("", "") means no usable avatar. The directory is the external "avatars" folder when
 * external storage is available, and the app's files directory otherwise.
 */
package de.evrizo.im.util.avatars;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AvatarPathHelper {

	/*
	 * get the path to avatar image from db
	 */
	public static Pair<String, String> getAvatarPath(String id, char tr, String newHash) {
		// Returns the path and hash of the first matching row. It returns ("", "") when there is
		// no row, on any error, or when newHash is given and differs: stored "h1" with newHash
		// "h2" gives ("", ""), while a null newHash returns the stored pair.
		Logger.d("getAvatarPath(): " + id + " ; tr=" + tr);
		IDataBase dataB = null;
		Cursor cur = null;

		try {
			dataB = DBManager.openReadableDB();

			// check avaliable avatars
			String sql = "SELECT * FROM avatars where id=? AND tr=?";
			String[] args = { id, String.valueOf(tr) };
			cur = DBManager.rawQuery(dataB, sql, args);

			if (cur != null && cur.moveToNext()) {
				// already have avatar for this pair
				// get path
				int pathIdx = cur.getColumnIndex("path");
				int hashIdx = cur.getColumnIndex("hash");
				String path = cur.getString(pathIdx);
				String hashdb = cur.getString(hashIdx);

				Logger.d("Avatar found : " + path + " id = " + id + "; transport = " + tr);

				if (newHash != null && !newHash.equals(hashdb)) {
					Logger.d("Hashes do not match, need new avatar. oldhash=" + hashdb + " new hash=" + newHash);
					return new Pair<String, String>("", "");
				}

				return new Pair<String, String>(path, hashdb);
			}

		} catch (Exception e) {
			Logger.w("Get Avatar Err-33. ", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			DBManager.safeClose(dataB);
		}
		return new Pair<String, String>("", "");
	}

	public static Pair<String, String> getAvatarPath(String contactId, char tr) {
		// A null hash skips the hash comparison, so any stored row is returned.
		return AvatarPathHelper.getAvatarPath(contactId, tr, null);
	}

	public static String getMediaPath(Context context, Uri contentUri) {
		// A null uri gives null without calling into Utils.
		return contentUri == null ? null : Utils.getPathFromURI(context, contentUri);
	}

	/*
	 * compose a path to store avatars from avatar id
	 */
	public static String composeAvatarPath(char tr, String id) {
		// Uses the id's hashCode, so a name can hold a minus sign, as in "ava_x_-5.png".
		return AvatarPathHelper.getAvatarsDir() + "/ava_" + tr + "_" + id.hashCode() + ".png";
	}

	public static String modifyFilePath(int modification, String filePath) {
		String output = "";

		if (StringUtils.isEmpty(filePath))
			return output;

		switch (modification) {
		case 1:
			// Replaces the last four characters, assumed to be ".png": "d/ava_x_7.png" becomes
			// "d/ava_x_7_big.png"; any other modification value returns "".
			output = filePath.substring(0, filePath.length() - 4) + "_big.png";
			break;

		}
		return output;
	}

	/*
	 * return directory for avatars, prefer external storage,
	 * falls back to the application's files directory otherwise
	 */
	public static File getAvatarsDir() {
		if (Utils.externalStorageAvailable()) {
			File ret = getAvatarsExternalDir();
			// A null external folder falls through to internal storage.
			if (ret != null)
				return ret;
		}
		return IMplusApp.getInstance().getFilesDir();
	}

	/*
	 * returns the "avatars" folder in external storage, or null if the
	 * external storage dir is unknown
	 */
	public static File getAvatarsExternalDir() {
		String externalDir = Utils.getExternalStorageDir();
		if (StringUtils.isEmpty(externalDir)) {
			return null;
		} else {
			File ret = new File(externalDir + "/avatars");
			// mkdir creates only the last level, so the external storage directory itself must
			// already exist.
			if (!ret.exists())
				ret.mkdir();
			return ret;
		}
	}

}
