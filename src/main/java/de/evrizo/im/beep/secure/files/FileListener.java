/*
 * Callbacks that EncryptedFilesManager calls with a dialog key and file name on progress, state
 * change and cancellation.
 */
package de.evrizo.im.beep.secure.files;

/**
 * FileListener.java
 */
public interface FileListener {

	public void fileProgress(String dialogKey,String fileName);
	public void fileStateChanged(String dialogKey,String fileName);
	public void fileActionCanceled(String dialogKey, String fileName);

}
