/*
 * Tracks encrypted file attachments by file name in a shared in-memory map of FileMetaData, loaded
 * from and saved to the meta_file table, and passes transfer, encryption and decryption progress
 * on to registered FileListener objects. Each per-stage callback looks up the entry by file name,
 * updates its state if there is one, and then sends listeners a state or progress event. Downloads
 * and uploads run as jobs on one single-thread executor, and each job receives that executor.
 * Decryption runs on its own thread and finishes by opening or sharing the decrypted copy through
 * an Intent.
 */
package de.evrizo.im.beep.secure.files;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.view.View;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * EncryptedFilesManager.java
 *
 * @see FileMetaData
 */
public class EncryptedFilesManager {

	/**
	 * Schema version handed to the migration helper together with CODE when the table is set up in
	 * initEncryptedFilesDB.
	 */
	private static final int CURRENT_VERSION = 1;
	private static final String CODE = "EncryptedFilesManager";
	public static final String FILES_PREFIX = "encrypted";
	public static final String DEC_FILES_PREFIX = "decrypted";

	/**
	 * Built eagerly when the class loads, so the constructor's table migration runs on first
	 * access to the class.
	 */
	private static final EncryptedFilesManager instance = new EncryptedFilesManager();
	/**
	 * Static, so every instance shares it. It is keyed by file name alone, so two files with the
	 * same name in different dialogs or transports share one entry, and each put replaces the
	 * earlier entry.
	 */
	private static final Map<String, FileMetaData> currentFiles = Collections.synchronizedMap(new HashMap<String, FileMetaData>());
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a snapshot from
	 * copyListeners.
	 */
	private ArrayList<FileListener> listeners = new ArrayList<FileListener>();

	/**
	 * Single worker thread, so queued download and upload jobs run one at a time in the order they
	 * were submitted.
	 */
	private ExecutorService queue;


	public EncryptedFilesManager() {
		queue = Executors.newSingleThreadExecutor();
		// create db table
		initEncryptedFilesDB();
	}

	public static EncryptedFilesManager getInstance() {
		return instance;
	}

	/**
	 * A migration failure is only logged, so the instance is still built and later table access
	 * meets the failure in its own handlers.
	 */
	private void initEncryptedFilesDB() {
		try {
			// create table if needed
			IMplusApp.getMigrationHelper().execute(null, CODE, CURRENT_VERSION);
		} catch (Exception e) {
			Logger.e("Create avatars table error.", e);
		}
	}

	public void readFilesFromDB() {
		// Loads rows for transport 'S' only.
		readFilesFromDB('S');
	}

	/**
	 * Loads rows only for transports where isBeepNew is true; for any other transport nothing
	 * happens. Each row replaces the in-memory entry with the same file name. Errors are logged
	 * and swallowed, and the cursor and database are closed in every case.
	 */
	public void readFilesFromDB(char tr) {
		if (TransportDescriptor.isBeepNew(tr)) {
			IDataBase myDB = null;
			Cursor cursor = null;
			try {
				myDB = DBManager.openReadableDB();
				String[] selectionArgs = {String.valueOf(tr)};
				final String sql = "SELECT * FROM meta_file where tr=?";
				cursor = DBManager.rawQuery(myDB, sql, selectionArgs);

				// moveToFirst returns false on an empty result, so the do-while body never runs
				// for zero rows.
				if (cursor != null && cursor.moveToFirst()) {
					int idIdx = cursor.getColumnIndex("id");
					int filenameIdx = cursor.getColumnIndex("filename");
					int passIdx = cursor.getColumnIndex("pass");
					int pathEncryptedIdx = cursor.getColumnIndex("path_encrypted");
					int pathDecryptedIdx = cursor.getColumnIndex("path_decrypted");
					int weblinkIdx = cursor.getColumnIndex("weblink");
					do {
						String cleID = cursor.getString(idIdx);
						String fileName = cursor.getString(filenameIdx);
						String password = cursor.getString(passIdx);
						String pathToEncryptedFile = cursor.getString(pathEncryptedIdx);
						String pathToDecryptedFile = cursor.getString(pathDecryptedIdx);
						String weblink = cursor.getString(weblinkIdx);

						Logger.d("Loaded key for " + cleID + " value " + fileName);
						// The decrypted path comes before the encrypted one in this constructor,
						// the same order storeFile uses.
						addOrReplaceFile(fileName,new FileMetaData(fileName,password,pathToDecryptedFile, pathToEncryptedFile, weblink));

					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Logger.w("DB access error", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				DBManager.safeClose(myDB);

			}
		}
	}

	private void addOrReplaceFile(String fileName, FileMetaData fileMetaData){
		currentFiles.put(fileName, fileMetaData);
	}

	public FileMetaData getFileMetaData(String fileName){
		// Returns null when no entry exists for the name.
		return currentFiles.get(fileName);
	}

	/**
	 * Returns false at once for transport '?' and leaves both the map and the table untouched.
	 * Otherwise the in-memory entry is replaced first, so it exists even if the database write
	 * fails. The return value is false only when a SQLException is caught.
	 */
	public boolean storeFile(char tr, String cleId, String fileName, String password,
	                         String filePathDecrypted, String filePathEncrypted, String weblink) {
		IDataBase myDB = null;
		Cursor c = null;
		boolean success = true;
		if (tr == '?') {
			return false;
		}
		addOrReplaceFile(fileName,new FileMetaData(fileName, password, filePathDecrypted,filePathEncrypted,weblink));
		Logger.d("Save file: encrypted path:"+filePathEncrypted);
		try {
			myDB = DBManager.openWritableDB();
			final String whereClause = "id=? AND tr=? AND filename=?";
			final String[] selectionArgs = {cleId, String.valueOf(tr), fileName};
			final String sql = "SELECT * FROM meta_file where " + whereClause;

			c = DBManager.rawQuery(myDB, sql, selectionArgs);

			// An existing row matching id, transport and file name gets only its path_encrypted
			// updated. Its password, decrypted path and weblink keep their stored values.
			if(c != null && c.getCount() > 0) {
				ContentValues values = new ContentValues();
				values.put("path_encrypted", filePathEncrypted);
				DBManager.update(myDB, "meta_file",
						values, whereClause, selectionArgs);
			} else {
				// The insert is built as literal SQL. appendValueToSql writes null as NULL and
				// escapes the other values into SQL literals, so quotes in file names or passwords
				// cannot break the statement.
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT INTO meta_file (");
				sb.append("id").append(", ")
						.append("tr").append(", ")
						.append("filename").append(", ")
						.append("pass").append(", ")
						.append("path_decrypted").append(", ")
						.append("path_encrypted").append(", ")
						.append("weblink").append(", ")
						.append("storage");
				sb.append(") VALUES (");
				DatabaseUtils.appendValueToSql(sb, cleId);
				sb.append(", ");
				DatabaseUtils.appendValueToSql(sb, String.valueOf(tr));
				sb.append(", ");
				DatabaseUtils.appendValueToSql(sb, fileName);
				sb.append(", ");
				DatabaseUtils.appendValueToSql(sb, password);
				sb.append(", ");
				DatabaseUtils.appendValueToSql(sb, filePathDecrypted);
				sb.append(", ");
				DatabaseUtils.appendValueToSql(sb, filePathEncrypted);
				sb.append(", ");
				DatabaseUtils.appendValueToSql(sb, weblink);
				sb.append(", ");
				// Records, at insert time, the result of Utils.externalStorageAvailable() in the
				// storage column.
				DatabaseUtils.appendValueToSql(sb, Utils.externalStorageAvailable());
				sb.append(")");
				DBManager.execSQL(myDB, sb.toString());
			}

		} catch (SQLException ex) {
			Logger.w("Store File path Err-36.", ex);
			success = false;

		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}

		return success;
	}

	/**
	 * Creates an entry without paths and does not persist it. Any existing entry for the name is
	 * replaced, so its stored paths are lost from memory.
	 */
	public void addNewFile(String fileName, String pass, String weblink){
		FileMetaData fileData = new FileMetaData(fileName,pass,weblink);
		currentFiles.put(fileName, fileData);
	}

	public void addNewFileFromMessage(Message msg){
		addNewFile(msg.getOriginalFileName(),msg.getPassword(),msg.getUrlFromText());
	}

	/**
	 * Tags the view and fills its fields only when an entry exists. Otherwise the view, including
	 * any earlier tag, is left as it was.
	 */
	public static void setFileInfo(View view, String fileName, String dialogKey) {
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null) {
			view.setTag(fileName);
			FileViewUtils.setFileViewFields(view, fileData, dialogKey);
		}
	}

	public static void updateFileInfo(View view, String fileName, String dialogKey) {
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null) {
			FileViewUtils.updateFileViewFields(view, fileData, dialogKey);
		}
	}

	public void downloadForFileStarted(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setLoading();
		}
		// Listeners are notified even when no entry exists, so they must tolerate file names the
		// manager does not know.
		notifyListenersState(dialogKey,fileName);
	}

	public void downloadForFileSize(String dialogKey,String fileName, long contentLength){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setSize(contentLength);
		}
		// Size arrives as a progress event here, so listeners can redraw the bar from the new
		// total.
		notifyListenersProgress(dialogKey, fileName);
	}

	public void downloadForFileProgress(String dialogKey,String fileName, long transferred){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setProgress(transferred);
		}
		notifyListenersProgress(dialogKey, fileName);
	}

	public void downloadForFileFinished(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setDownloaded();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void downloadForFileFailed(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setFailed();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void downloadForFileCanceled(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setCanceled();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void uploadForFileStarted(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setUploading();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void uploadForFileSize(String dialogKey,String fileName, long contentLength){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setSize(contentLength);
		}
		// Unlike downloadForFileSize, this reports the new size as a state change rather than a
		// progress event.
		notifyListenersState(dialogKey,fileName);
	}

	public void uploadForFileProgress(String dialogKey,String fileName, long transferred){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setProgress(transferred);
		}
		notifyListenersProgress(dialogKey,fileName);
	}

	public void uploadForFileFinished(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setUploaded();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void uploadForFileCanceled(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setCanceled();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void uploadForFileFailed(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setFailed();
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void encryptionForFileStarted(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null) {
			// The encrypting flag brackets the operation: true here, false in
			// encryptionForFileFinished.
			fileData.setEncrypting(true);
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void encryptionForFileProgress(String dialogKey,String fileName,long progress){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setProgress(progress);
		}
		notifyListenersProgress(dialogKey,fileName);
	}

	public void encryptionForFileFinished(String dialogKey,String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setEncrypting(false);
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void encryptionForFileFailed(String dialogKey, String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		// Only listeners are told; the entry is not changed here.
		notifyListenersState(dialogKey,fileName);
	}

	public void decryptionForFileStarted(String dialogKey, String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null) {
			// Set true here and cleared by decryptionForFileFinished or, on failure, by
			// decryptFile's error handler before it calls decryptionForFileFailed.
			fileData.setDecrypting(true);
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void decryptionForFileProgress(String dialogKey, String fileName,long transferred){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setProgress(transferred);
		}
		notifyListenersProgress(dialogKey, fileName);
	}

	public void decryptionForFileFinished(String dialogKey, String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		if (fileData != null){
			fileData.setDecrypting(false);
		}
		notifyListenersState(dialogKey,fileName);
	}

	public void decryptionForFileFailed(String dialogKey, String fileName){
		FileMetaData fileData = currentFiles.get(fileName);
		notifyListenersState(dialogKey,fileName);
	}

	/**
	 * The snapshot is taken under the lock, so callbacks run without holding it and may add or
	 * remove listeners without disturbing the iteration.
	 */
	private ArrayList<FileListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<FileListener>(listeners);
		}
	}

	private void notifyListenersState(String dialogKey,String fileName) {
		for (FileListener listener : copyListeners()) {
			listener.fileStateChanged(dialogKey, fileName);
		}
	}

	private void notifyListenersProgress(String dialogKey,String fileName) {
		for (FileListener listener : copyListeners()) {
			listener.fileProgress(dialogKey, fileName);
		}
	}

	public void addFileListener(FileListener listener) {
		synchronized (listeners) {
			// Duplicates, judged by equals, are ignored, so a listener receives each event once.
			if (!listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}

	public void removeFileListener(FileListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Does nothing when no entry exists for the name. When one exists, dialogKey must resolve to a
	 * dialog, because its transport and owner are read without a null check. The job is queued
	 * with a starting count of 0 and gets the queue itself.
	 */
	public void startFileDownload(String fileName, String dialogKey){
		FileMetaData fileData = currentFiles.get(fileName);
		DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

		if(fileData != null){
			HttpFileDescriptor downloadDesc = new HttpFileDescriptor();
			downloadDesc.targetUri = fileData.getWeblinkToFile();
			downloadDesc.fileName = fileData.getFileName();
			downloadDesc.tr = dialog.getTransport();

			String ownerKey = dialog.getCleOwnerDialog();
			ContactListElement cle = null;
			if (StringUtils.isNotEmpty(ownerKey)) {
				cle = IMplusApp.getContactList().get(ownerKey);
			}
			// A conference uses its dialog ID. Otherwise the owner contact's ID is used, or ""
			// when the owner key is empty or the contact is not in the list.
			downloadDesc.cleId = dialog.isConference() ? dialog.getDialogID() : (cle != null) ? cle.getID() : "";
			downloadDesc.pass = fileData.getFilePassword();

			downloadDesc.dialogKey = dialogKey;
			queue.execute(new EncryptedFileDownloader(queue, downloadDesc, 0));
		}
	}

	/**
	 * Removes the decrypted copy, the encrypted file and the in-memory entry. Every error,
	 * including a Throwable, is logged rather than thrown.
	 */
	public void deleteFile(char tr, String fileName) {
		try {
			// delete decrypted file
			String pathToDecryptedDirectory = SecuredFilesPathHelper.composeDencryptedFilePath(tr);
			String pathToDecryptedFile = pathToDecryptedDirectory + "/" + fileName;
			File decryptedFile = new File(pathToDecryptedFile);
			// The decrypted path is rebuilt from transport and name and is deleted only when it
			// resolves inside its directory, so a name like "../x" deletes nothing.
			if (isInsideDirectory(new File(pathToDecryptedDirectory), decryptedFile) && decryptedFile.exists()) {
				decryptedFile.delete();
			}

			// delete encrypted file
			FileMetaData fileData = EncryptedFilesManager.getInstance().getFileMetaData(fileName);
			// The encrypted file is located only through the stored metadata, so without an entry
			// it stays on disk.
			String pathToEncryptedFile = fileData != null ? fileData.getPathToEncryptedFile() : null;
			File encryptedFile = pathToEncryptedFile != null ? new File(pathToEncryptedFile) : null;
			if (encryptedFile != null && encryptedFile.exists()) {
				encryptedFile.delete();
			}

			currentFiles.remove(fileName);
		} catch (Throwable t) {
			Logger.e("Delete secured file failed", t);
		}
	}

	/**
	 * Only broadcasts a cancellation to listeners; neither the queue nor the entry's state is
	 * changed here.
	 */
	public void stopFileDownload(String fileName, String dialogKey) {
		for (FileListener listener : copyListeners()) {
			listener.fileActionCanceled(dialogKey, fileName);
		}
	}

	public void startFileUpload(HttpFileDescriptor fileDesc, ContactListElement cle, Message msg, DialogContent dialog, int retries) {
		if(fileDesc != null){
			// A null descriptor is ignored. Otherwise the uploader is queued with a starting count
			// of 0.
			queue.execute(new EncryptedFileUploader(queue, fileDesc, cle, msg, dialog, 0));
		}
	}

	public void stopFileUpload(String fileName, String dialogKey) {
		for (FileListener listener : copyListeners()) {
			listener.fileActionCanceled(dialogKey, fileName);
		}
	}

	/**
	 * The started event and the decrypting flag are set on the caller's thread before the worker
	 * starts. An existing decrypted copy is reused; otherwise it is produced from the encrypted
	 * file with the message password and an owner ID. Every failure ends in the outer handler,
	 * which clears the flag and sends the failed event.
	 */
	public void decryptFile(final DialogContent dialog, final Message message, final ContactListElement cle, final String fileName, final Context context, final String action){
		final EncryptedFilesManager em = this;
		decryptionForFileStarted(dialog.getDialogKey(), fileName);
		new Thread("File decryption thread"){
			@Override
			public void run(){
				try {
					String pathToDecryptedDirectory = SecuredFilesPathHelper.composeDencryptedFilePath(message.getTr());
					final String pathToDecryptedFile = pathToDecryptedDirectory + "/" + fileName;
					final File decryptedFile = new File(pathToDecryptedFile);
					// Rejects names that canonicalize outside the decrypted directory before any
					// file is created there.
					if (!isInsideDirectory(new File(pathToDecryptedDirectory), decryptedFile)) {
						throw new IOException("File name resolves outside of the decrypted files directory: " + fileName);
					}
					if (!decryptedFile.exists()) {
						// Creates an empty placeholder for the decryptor to write into. Because
						// later calls treat an existing file as already decrypted, the inner
						// handler removes the placeholder on failure.
						decryptedFile.getParentFile().mkdirs();
						decryptedFile.createNewFile();

						try {
							final String pathToEncryptedFile =
									em.getFileMetaData(fileName).getPathToEncryptedFile();
							// A conference uses its dialog ID. Otherwise cle must be non-null, and
							// its login is used.
							String ownerId = dialog.isConference() ? dialog.getDialogID() : cle.getLgn();
							if (!IMplusApp.getTransport().getBeepSecurity().decryptFile(pathToEncryptedFile, pathToDecryptedFile, message.getPassword(), ownerId)) {
								throw new IOException("Decryption failed: " + fileName);
							}
						} catch (Throwable t) {
							// Removes the partial output so the exists() check does not later open
							// it as a finished file, then rethrows to the outer handler.
							decryptedFile.delete();
							throw t;
						}
						em.decryptionForFileFinished(dialog.getDialogKey(), fileName);
						em.openDecryptedFile(pathToDecryptedDirectory, pathToDecryptedFile, fileName, context, action);
					} else {
						// The existing decrypted copy is opened as is, without decrypting again.
						em.decryptionForFileFinished(dialog.getDialogKey(), fileName);
						em.openDecryptedFile(pathToDecryptedDirectory, pathToDecryptedFile, fileName, context, action);
					}
				}catch (Throwable e){
					Logger.e("Decrypt secured file failed", e);
					FileMetaData fileData = em.getFileMetaData(fileName);
					if (fileData != null) {
						fileData.setDecrypting(false);
					}
					em.decryptionForFileFailed(dialog.getDialogKey(), fileName);
				}
			}
		}.start();
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator
	 * keeps a sibling from matching: with base "/d/dec", the file "/d/dec2/x" fails the "/d/dec/"
	 * prefix.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void openDecryptedFile(String pathToDecryptedDirectory, String pathToDecryptedFile, String fileName, Context context, String action){
		File file = new File(pathToDecryptedFile);
		if(StringUtils.equals(action, Intent.ACTION_VIEW)){
			Intent intent = new Intent();
			intent.setAction(action);
			intent.setDataAndType(Uri.fromFile(file), SecuredFilesPathHelper.getActionParams(fileName, action));
			context.startActivity(intent);
		} else if (StringUtils.equals(action, Intent.ACTION_SEND)){
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.setType(SecuredFilesPathHelper.getActionParams(fileName, action));
			context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.file_view_in_system)));
		}
	}

}
