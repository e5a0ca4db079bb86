/*
 * Holds one encrypted file's name, password, local paths and weblink, together with transfer flags
 * and a size and count from which a percent is derived.
 */
package de.evrizo.im.beep.secure.files;

import org.apache.commons.lang.StringUtils;

/**
 * FileMetaData.java
 */
public class FileMetaData {

	private String mFileName;
	private String mFilePassword;
	private String mPathToDecryptedFile;
	private String mPathToEncryptedFile;
	private String mWeblinkToFile;
	private boolean isFailed;
	private boolean isLoading;
	private boolean isUploading;
	private boolean isEncrypting;
	private boolean isDecrypting;
	/**
	 * Total set by setSize; zero means unknown and makes getProgress return 0.
	 */
	public long fileSize;
	/**
	 * Amount done so far; transfer, encryption and decryption callbacks all write it.
	 */
	private long mProgress = 0;

	public FileMetaData(String mFileName, String mFilePassword, String mPathToDecryptedFile,String mPathToEncryptedFile, String weblinkToFile) {
		this.mFileName = mFileName;
		this.mFilePassword = mFilePassword;
		this.mPathToDecryptedFile = mPathToDecryptedFile;
		this.mPathToEncryptedFile = mPathToEncryptedFile;
		this.mWeblinkToFile = weblinkToFile;

	}

	/**
	 * Has no local paths, so isLoaded stays false until an entry with an encrypted path replaces
	 * this one.
	 */
	public FileMetaData(String mFileName, String mFilePassword, String weblinkToFile) {
		this.mFileName = mFileName;
		this.mFilePassword = mFilePassword;
		this.mPathToDecryptedFile = null;
		this.mPathToEncryptedFile = null;
		this.mWeblinkToFile = weblinkToFile;
		this.mProgress = 0;

	}

	public String getFileName() {
		return mFileName;
	}

	public String getFilePassword() {
		return mFilePassword;
	}

	public String getPathToEncryptedFile() {
		return mPathToEncryptedFile;
	}

	public String getPathToDecryptedFile() {
		return mPathToDecryptedFile;
	}

	public String getWeblinkToFile() {
		return mWeblinkToFile;
	}

	public boolean isFailed() {
		return isFailed;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean isUploading() {
		return isUploading;
	}

	/**
	 * Percent done, computed in long before the cast: 500 of 2000 gives 500*100/2000 = 25.
	 */
	public int getProgress() {
		return (fileSize != 0 ) ? (int)((mProgress * 100) / fileSize) : 0;
	}


	public void setLoading() {
		this.isLoading = true;
	}

	public void setSize(long size) {
		fileSize = size;
	}

	public void setProgress(long progress) {
		mProgress = progress;
	}

	public void setDownloaded() {
		this.isLoading = false;
		this.isFailed = false;
	}

	/**
	 * Stops both loading and uploading and marks failure; encrypting and decrypting keep their
	 * values.
	 */
	public void setFailed() {
		this.isLoading = false;
		this.isUploading = false;
		this.isFailed = true;
	}

	/**
	 * Clears loading, uploading and failed; encrypting and decrypting keep their values.
	 */
	public void setCanceled() {
		this.isLoading = false;
		this.isUploading = false;
		this.isFailed = false;
	}

	public int getSize() {
		return 100;
	}


	public void setUploading() {
		this.isUploading = true;
	}

	public void setUploaded() {
		this.isUploading = false;
		this.isFailed = false;
	}

	/**
	 * True once an encrypted path is known; a null or empty path counts as not loaded.
	 */
	public boolean isLoaded(){
		return StringUtils.isNotEmpty(getPathToEncryptedFile());
	}

	public boolean isActionsPerfoming(){
		return isLoading || isUploading || isEncrypting || isDecrypting;
	}

	public boolean isEncrypting() {
		return isEncrypting;
	}

	public boolean isDecrypting() {
		return isDecrypting;
	}

	public void setEncrypting(boolean isEncrypting) {
		this.isEncrypting = isEncrypting;
	}

	public void setDecrypting(boolean isDecrypting) {
		this.isDecrypting = isDecrypting;
	}
}
