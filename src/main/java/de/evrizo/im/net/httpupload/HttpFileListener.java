package de.evrizo.im.net.httpupload;

import de.evrizo.im.newvisual.HttpDownloadNotification;
import de.evrizo.im.newvisual.HttpUploadNotification;

public interface HttpFileListener {
	
	/**
	 * Called when a upload is started
	 * @param desc
	 */
	public HttpUploadNotification uploadStarted (HttpFileDescriptor desc);
	
	/**
	 * Called when a download is started
	 * @param desc
	 */
	public HttpDownloadNotification downloadStarted (HttpFileDescriptor desc);
	
	public void uploadFailed();
	public void uploadSucceed(String url);
	public void downloadSucceed(String url, String fileName);
	
	public void uploadCanceled();
}
