/*
 * Mutable record of one upload: source path and name, account and dialog fields, upload state and
 * progress, and which size an image is scaled to before sending. HttpFileUploader.decodeFile reads
 * the CONVERT values, and LEAVE_AS_IS uploads the file unchanged.
 */
package de.evrizo.im.net.httpupload;

import android.graphics.Bitmap;

public class HttpFileDescriptor {
	
	public enum UploadingStates {NOT_STARTED, IN_PROGRESS, FINISHED, FAILED, CANCELLED}
	public static final int LEAVE_AS_IS        = 0;
	public static final int CONVERT_TO_1600_1200 = 1;
	public static final int CONVERT_TO_1024_768  = 2;
	public static final int CONVERT_TO_800_600   = 3;
	public static final int CONVERT_TO_640_480   = 4;
	
	public char tr;
	public String filePath;
	public String fileName;
	public String targetUri;
	public String lgn;		
	public String cleId;
	public String dialogKey;
	public String pass;
	public UploadingStates state = UploadingStates.NOT_STARTED;
	/**
	 * Set by HttpFileUploader.doResize to the length of the converted file.
	 */
	public long fileSize = 0;
	public int progress = 0;
	public int convertion = LEAVE_AS_IS;
	public Bitmap bitmap = null;
}
