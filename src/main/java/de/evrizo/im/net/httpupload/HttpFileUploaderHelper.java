/*
 * Chooses where converted upload files are written: an upload subfolder of external storage when
 * it is available and named, created if missing, otherwise the app's internal files directory.
 * removeFiles empties both locations and returns the sum of the two counts from
 * Utils.removeFilesFromDir.
 */
package de.evrizo.im.net.httpupload;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class HttpFileUploaderHelper {
	public static File getUploadDir() {
		File result = null;
		if(Utils.externalStorageAvailable()) {
			result = getUploadExternalDir();
			if(result != null) {
				return result;
			}
		}
		result = IMplusApp.getInstance().getFilesDir();
		return result;
	}
	
	private static File getUploadExternalDir() {
		File result = null;
		String externDir = Utils.getExternalStorageDir();
		if(StringUtils.isEmpty(externDir)) {
			return result;
		} else {
			result = new File(externDir+"/upload");
			if (!result.exists()){
				result.mkdir();
			}
			return result;
		}
	}
	
	public static int removeFiles() {
		// getUploadExternalDir also creates the upload folder if external storage is named, so
		// clearing it can create it first.
		int result = Utils.removeFilesFromDir(getUploadExternalDir(), null, null);
		result += Utils.removeFilesFromDir(IMplusApp.getInstance().getFilesDir(), null, null);
		return result;
	}
}
