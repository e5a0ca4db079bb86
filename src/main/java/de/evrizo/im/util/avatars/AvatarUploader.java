/*
 * Uploads or removes the user's avatar by posting a multipart form to the gate's upload_avatar
 * endpoint, as a Runnable meant for a background thread. For an upload, run takes the descriptor's
 * bitmap, or decodes its file into a square of at most 1024 pixels, writes it as a JPEG in the app
 * files directory and attaches that file. For a removal it sends only a remove flag. Both modes
 * add the tr, lgn and sid fields, and the outcome goes to the HttpFileListener and to the
 * notification that uploadStarted hands back.
 */
package de.evrizo.im.util.avatars;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.net.UploadAvatarMultipartEntity;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AvatarUploader implements Runnable {

	private HttpFileDescriptor uploadDesc;
	private HttpUploadNotification notification;
	private HttpFileListener listener;
    private String host;
    private String lgn;
    private char tr;
    private String sessionId;
    /**
     * When true, run skips the descriptor, the notification and the image steps and posts only
     * remove=true with the identity fields.
     */
    private boolean isRemoveAvatar;
	
	public AvatarUploader(String uploadHost, String sessionID, char tr, String id, HttpFileDescriptor desc, HttpFileListener HttpListener, boolean removeAvatar) {
        uploadDesc = desc;
        listener = HttpListener;
        host = uploadHost;
        lgn = id;
        this.tr = tr;
        sessionId = sessionID;
        isRemoveAvatar = removeAvatar;
	}
	
	public void run() {
		if (listener == null) {
            Logger.d("AvatarUploader listener is NULL");
        }
		// In remove mode notification stays null, so the failure branches below that test it don't
		// call uploadFailed.
		if (!isRemoveAvatar) {
			if (uploadDesc == null) {
	            Logger.d("AvatarUploader uploadDesc is NULL");
	            return;
	        }
	        notification = listener.uploadStarted(uploadDesc);
	        if (notification == null) {
	            Logger.d("AvatarUploader notification is NULL");
	            return;
	        }
		}
        String port;
        // The port comes from the customavatarport setting only when a custom gate is enabled.
        // Otherwise, and as that setting's default, it is 80.
        if (URLProvider.isCustomGateEnabled()) {
            port = SettingsManager.getStringProperty("customavatarport", "80");
        } else {
            port = "80";
        }

        String url = "http://" + host + ":" + port + "/gate/upload_avatar";
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);
        ContentBody cbFile;
        
        try {
        	UploadAvatarMultipartEntity mpEntity = new UploadAvatarMultipartEntity(notification);
        	if (isRemoveAvatar) {
            	mpEntity.addPart("remove", new StringBody("true"));
            } else {
            	Bitmap scaledBmp;
            	// A ready bitmap on the descriptor is used as is. Otherwise the file at filePath
            	// is decoded and cropped, which gives null if the file can't be decoded.
            	if (uploadDesc.bitmap != null) {
            		scaledBmp = uploadDesc.bitmap;
            	} else {
            		scaledBmp = decodeFile(uploadDesc.filePath);
            	}

            	File scaledAvatarFile;

	        	// filePath is cleared first, so below it is non-null only if the JPEG was written.
	        	// A failed decode or encode therefore ends in the check that reports failure.
	        	uploadDesc.filePath = null;
	        	if (scaledBmp != null) {
	        		File outputDir = IMplusApp.getInstance().getFilesDir();
	    			// The fixed file name means each upload overwrites the previous converted
	    			// avatar.
	    			scaledAvatarFile = new File(outputDir, "ConvertedAvatarFile.jpg");
	    			String scaledAvatarPath = scaledAvatarFile.getPath();
	    			try {
	    				encodeBitmaptoFile(scaledAvatarPath, scaledBmp);
	    				uploadDesc.filePath = scaledAvatarPath;
		    		} catch (Exception e) {
		            	
		            }
	        	}
	        	
	        	if (uploadDesc.filePath == null) {
	        		notification.failed();
                	listener.uploadFailed();
                	return;
	        	}
	        	
	        	uploadDesc.fileSize = new File(uploadDesc.filePath).length();
	        	Logger.d("Resized Avatar: "+uploadDesc.fileSize+" bytes");
	            cbFile = new FileBody(new File(uploadDesc.filePath), "image/jpeg");
	            mpEntity.addPart("userfile", cbFile);
            }
            mpEntity.addPart("tr", new StringBody(URLEncoder.encode(String.valueOf(tr), "UTF-8")));
            mpEntity.addPart("lgn", new StringBody(lgn));
            mpEntity.addPart("sid", new StringBody(sessionId));
            httppost.setEntity(mpEntity);
            HttpResponse response = httpclient.execute(httppost);
            
            StatusLine responseStatus = response.getStatusLine();
            int status_code = responseStatus.getStatusCode();
            // Any status above 201, such as 404, counts as failure. The exception thrown here
            // lands in the catch below, which logs it.
            if (status_code > HttpURLConnection.HTTP_CREATED) {
            	if (notification != null && listener != null) {
            		notification.failed();
                	listener.uploadFailed();
            	}
            	throw new Exception("Failed upload Avatar, probably user Delete empty Avatar");
            }
            if (listener != null) {
            	listener.uploadSucceed(url);
            }
            httpclient.getConnectionManager().shutdown();
            notification = null;
        } catch (Throwable e) {
        	Logger.e("Upload Avatar exception", e);
        	if (notification != null && listener != null) {
            	notification.failed();
            	listener.uploadFailed();
            }
        }
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 and, in the finally block, recycles it whether or
	 * not writing succeeded, so callers must not use the bitmap afterwards. A null bitmap or path
	 * returns without writing, and I/O errors are rethrown as a generic exception.
	 */
	private void encodeBitmaptoFile(String filepath, Bitmap scaled) throws Exception {
    	if (scaled == null || filepath == null) {
    		return;
    	}
    	try {
    		File fl = new File(filepath);
    		OutputStream strm = new FileOutputStream(fl);
			scaled.compress(Bitmap.CompressFormat.JPEG, 100, strm);
			strm.flush();
			strm.close();
    	} catch (Exception e) {
    		Logger.w("Error while resizing Avatar image with path"+filepath, e);
    		throw new Exception("encoding Avatar failed");
    	} finally {
    		if (scaled != null && !scaled.isRecycled()) {
    			scaled.recycle();
    		}
    	}
	}
	
	@SuppressLint("NewApi")
	private Bitmap decodeFile(String filePath) {
		Bitmap scaled = null;
		try {
			Bitmap b1 = BitmapFactory.decodeFile(filePath);
			int bitmapSize = getSmallestWidthHeightWithRestriction(b1.getWidth(), b1.getHeight(), 1024);
			scaled = ThumbnailUtils.extractThumbnail (b1, bitmapSize, bitmapSize);
		} catch (Exception e) {
			Logger.e("Decode uploading Avatar Exception", e);
		}
		
		return scaled;
	}
	
	/**
	 * Gives the square's side: the shorter side when either side is below the border, otherwise
	 * the border. For example, 800x600 with border 1024 gives 600, while 2000x1500 gives 1024.
	 */
	private int getSmallestWidthHeightWithRestriction(int aImageWidth, int aImageHeight, int aDstSqrBorder) {
		// points to the smallest side of aImage, 
		// that means w or h, as w must always equals h
		// at the end of this method
		int lWhPointer = aImageWidth;
		
		if ((aImageWidth < aDstSqrBorder) || (aImageHeight < aDstSqrBorder)) {
			// if h or w one of smallest side less than aDstSqrBorder
			// then aImage doesn't need any resize and next code needed
			// for consistency.
			if (aImageWidth > aImageHeight) {
				lWhPointer = aImageHeight;
			} else {
				lWhPointer = aImageWidth;
			}
		} else {
			// otherwise this image needs resize
			// so, paint all w and h to border
			lWhPointer = aDstSqrBorder;
		}
		
		return lWhPointer;
	}
}
