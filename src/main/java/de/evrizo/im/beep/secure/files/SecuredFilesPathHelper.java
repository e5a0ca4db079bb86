/*
 * Maps file names to message types, icons and MIME wildcard patterns by their lowercased last
 * extension, and builds paths for encrypted and decrypted copies. Encrypted files go to an
 * encrypted_files folder on external storage when that is available, otherwise to the app's
 * internal files directory. Decrypted folders sit inside that same directory. Each lookup checks
 * the image, music, video and document lists in that order and falls back to a default when none
 * matches.
 */
package de.evrizo.im.beep.secure.files;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Message;
import de.evrizo.im.util.Utils;
import de.evrizo.sicher.R;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SecuredFilesPathHelper {

	/**
	 * Extensions include the leading dot and are lowercase, because the lookups compare against
	 * substring(lastIndexOf(".")) lowered with Locale.US.
	 */
	public static final String fileImageTypes[] = new String[] {".jpg", ".png", ".bmp", ".gif", ".tif", ".ico"};
	public static final String fileDocumentTypes[] = new String[] {".doc", ".xls", ".ppt", ".docx", ".xlsx", ".pptx", ".pdf", ".txt", ".rtf", 
		".epub", ".ibooks", ".fb2", ".indd", ".mdf", ".odt", ".xps", ".csv"};
	public static final String fileVideoTypes[] = new String[] {".3g2", ".3gp2", ".3gp", ".3gpp", ".m4v", ".m4v", ".mp4v", ".mp4", ".mov", ".asf", ".wmv", ".wm", ".avi"};
	public static final String fileMusicTypes[] = new String[] {".mp3", ".wma", ".m4a", ".aac", ".wav", ".ac3", ".ec3", ".amr"};
	public static final String fileArchiveTypes[] = new String[] {".7z", ".gz", ".gzip", ".rar", ".zip", ".tgz"};
	
	public static final String fileForbiddenTypes[] = new String[]{".exe", ".bat", ".cs", ".sh", ".cgi", ".bin", ".js", ".ex_", ".hta", ".upx", ".htm", ".html", ".php"};
	
	/**
	 * Returns the external folder when storage is available and a directory path is known;
	 * otherwise it returns the app instance's getFilesDir result.
	 */
	public static File getEncryptedFilesDir() {
		File ret = null;
		if (Utils.externalStorageAvailable()) {
			ret = getEncryptedFilesExternalDir();
			if (ret != null) {
				return ret;
			}
		}
		return IMplusApp.getInstance().getFilesDir();
	}
	
	public static File getEncryptedFilesExternalDir() {
		String dir = Utils.getExternalStorageDir();
		File ret = null;
		if (StringUtils.isEmpty(dir)) {
			ret = null;
		} else {
			ret = new File(dir + "/encrypted_files");
			if (!ret.exists()) {
				ret.mkdir();
			}
		}
		return ret;
	}
	
	public static String composeEncryptedFilePath(char tr, String id) {
		// The name is the prefix, tr, a dash and the hash of id, so tr 'a' with a hash of -42
		// gives encrypted_a--42. A null id throws NullPointerException.
		return getEncryptedFilesDir() + "/encrypted_" + tr + "-" + id.hashCode();
	}
	
	public static String composeDencryptedFilePath(char tr) {
		return getEncryptedFilesDir() + "/decrypted_" + tr;
	}

	public static byte getFileType(String id, String fileName) {
		byte type = Message.FILE_OUTGOING;
		// Only the last dot counts, so archive.tar.gz yields .gz. A name with no dot gives an
		// empty ending and the default type, and a null fileName throws.
		int dot = fileName.lastIndexOf(".");
		String fileEnding = dot >= 0 ? fileName.substring(dot).toLowerCase(Locale.US) : "";
		if (ArrayUtils.contains(fileImageTypes, fileEnding)) {
			type = Message.FILE_OUTGOING;
		} else if (ArrayUtils.contains(fileMusicTypes, fileEnding)) {
			type = Message.VOICE_OUTGOING;
		} else if (ArrayUtils.contains(fileVideoTypes, fileEnding)) {
			type = Message.FILE_OUTGOING;
		} else if (ArrayUtils.contains(fileDocumentTypes, fileEnding)) {
			type = Message.FILE_OUTGOING;
		}
		return type;
	}

	/**
	 * For example, report.PDF lowers to .pdf and maps to R.drawable.doc, which is also the default
	 * for unknown endings such as .zip.
	 */
	public static int getFileImageIconByType(String fileName) {
		int res = R.drawable.doc;
		int dot = fileName.lastIndexOf(".");
		String fileEnding = dot >= 0 ? fileName.substring(dot).toLowerCase(Locale.US) : "";
		if (ArrayUtils.contains(fileImageTypes, fileEnding)) {
			res = R.drawable.photo;
		} else if (ArrayUtils.contains(fileMusicTypes, fileEnding)) {
			res = R.drawable.audio;
		} else if (ArrayUtils.contains(fileVideoTypes, fileEnding)) {
			res = R.drawable.video;
		} else if (ArrayUtils.contains(fileDocumentTypes, fileEnding)) {
			res = R.drawable.doc;
		}
		return res;
	}

	public static String getActionParams(String fileName, String id) {
		String res = "file/*";
		int dot = fileName.lastIndexOf(".");
		String fileEnding = dot >= 0 ? fileName.substring(dot).toLowerCase(Locale.US) : "";
		if (ArrayUtils.contains(fileImageTypes, fileEnding)) {
			res = "image/*";
		} else if (ArrayUtils.contains(fileMusicTypes, fileEnding)) {
			res = "audio/*";
		} else if (ArrayUtils.contains(fileVideoTypes, fileEnding)) {
			res = "video/*";
		} else if (ArrayUtils.contains(fileDocumentTypes, fileEnding)) {
			res = "application/*";
		}
		return res;
	}

	/**
	 * Deletes the contents of the decrypted folder for 'S' and returns the long result of
	 * Utils.removeFilesFromDir.
	 */
	public static long removeDecryptedFiles() {
		return Utils.removeFilesFromDir(getDencryptedFileDir('S'), "*", "*");
	}

	/**
	 * Creates the decrypted_<tr> folder under the encrypted files directory when it is missing, as
	 * getEncryptedFilesExternalDir does for its own folder.
	 */
	private static File getDencryptedFileDir(char tr) {
		String dir = composeDencryptedFilePath(tr);
		File ret = null;
		if (StringUtils.isEmpty(dir)) {
			ret = null;
		} else {
			ret = new File(dir);
			if (!ret.exists()) {
				ret.mkdir();
			}
		}
		return ret;
	}
}
