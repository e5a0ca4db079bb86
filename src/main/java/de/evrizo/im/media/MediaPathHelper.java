/*
 * Builds and cleans the storage paths of media files. Files go to a "media" folder on external
 * storage when Utils reports it available; otherwise they go to the app's internal files
 * directory.
 */
package de.evrizo.im.media;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class MediaPathHelper {

	private static final String MEDIA_PREFIX = "media";
	private static final String MEDIA_TYPE = ".png";
	
	
	/**
	 * Example: hash "ab12" gives "<mediaDir>/media_ab12.png". The directory is resolved again on
	 * every call.
	 */
	public static String composeMediaPath(String hash) {
		return getMediaDir() + "/media_" + hash + MEDIA_TYPE;
	}
	
	public static File getMediaDir(){
		
		if(Utils.externalStorageAvailable()){
			File ext = getMediaExternalDir();
			if(ext != null){
				return ext;
			}
		}
		return (IMplusApp.getInstance()).getFilesDir();
	}

	private static File getMediaExternalDir() {
		String extDir = Utils.getExternalStorageDir();
		// An empty external path makes getMediaDir fall back to internal storage.
		if(StringUtils.isEmpty(extDir)){
			return null;
		}else{
			File mediaDir = new File(extDir + "/" + MEDIA_PREFIX);
			if(!mediaDir.exists()){
				mediaDir.mkdir();
			}
			return mediaDir;
		}
	}
	
	
	/**
	 * Removes all media files from the external media dir and the app files dir
	 * 
	 * @return number of removed files
	 */
	public static int removeFiles(){
		// Searches both directories with the "media" prefix and the ".png" suffix that
		// composeMediaPath gives its file names.
		int sum = Utils.removeFilesFromDir(getMediaExternalDir(), MEDIA_PREFIX, MEDIA_TYPE);
		sum += Utils.removeFilesFromDir(IMplusApp.getInstance()
                .getFilesDir(), MEDIA_PREFIX, MEDIA_TYPE);
		return sum;
	}
}
