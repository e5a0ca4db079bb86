/*
 * Runs one download of an encrypted file. It registers as a file listener, reports the start, and
 * fetches targetUri with a GET using 15 s timeouts. It streams the body through
 * CustomDownloadEntity into a file at the path built by SecuredFilesPathHelper, stores the file
 * record with the manager and reports it finished. A cancel callback matching this descriptor sets
 * the static flag, stops the wrapper stream and aborts the request, so the copy throws and the
 * catch block reports a cancel rather than a failure. After a handled cancel the flag is set back
 * to false.
 */
package de.evrizo.im.beep.secure.files;

import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EncryptedFileDownloader implements Runnable, FileListener {
    
    private HttpFileDescriptor fileDesc;
    /**
     * Null until the response status and header are accepted, which is why the cancel callback and
     * finally check it.
     */
    private CustomDownloadEntity me;
    /**
     * Static, so one flag is shared by every instance of this class.
     */
    public static volatile boolean wasCancelled = false;
    private EncryptedFilesManager manager;
    /**
     * Volatile so a cancel callback on another thread sees the request assigned in run.
     */
    private volatile HttpGet request;

    public EncryptedFileDownloader(ExecutorService queue, HttpFileDescriptor file, int retries) {
        fileDesc = file;
        
    }

    public void run() {
        // The listener is registered at the start of run, so cancel callbacks reach this instance
        // only from here on.
        manager = EncryptedFilesManager.getInstance();
        manager.addFileListener(this);

        manager.downloadForFileStarted(fileDesc.dialogKey, fileDesc.fileName);

        final HttpParams p = new BasicHttpParams();
        // Connect and read timeouts of 15 s each.
        HttpConnectionParams.setConnectionTimeout(p, 15000);
        HttpConnectionParams.setSoTimeout(p, 15000);
        final HttpClient httpClient = new DefaultHttpClient(p);
        Logger.d("downloading file: " + fileDesc.targetUri);

        final HttpGet httpGet = new HttpGet(fileDesc.targetUri);
        // Stored before execute, so a cancel that arrives during connect can already abort it.
        request = httpGet;
        FileOutputStream fos = null;

        try {
            //get response header
            final HttpResponse httpResponse = httpClient.execute(httpGet);
            final StatusLine stL = httpResponse.getStatusLine();
            // Any status other than 200, for example 404, becomes an exception carrying the code
            // and reason, and the catch block reports it as failed.
            if (stL.getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception(stL.getStatusCode() + " "
                        + stL.getReasonPhrase());
            }
            final Header ct = httpResponse.getFirstHeader("content-type");
            // A response with no content-type header is treated as a failed download.
            if (ct == null) {
                throw new IllegalStateException("No content header found");
            }
            ct.getElements();

            // set to manager for Notification dialog
            manager.downloadForFileSize(fileDesc.dialogKey, fileDesc.fileName,
                    httpResponse.getEntity().getContentLength());

            // From here each read reports progress to the manager and can throw on cancel.
            me = new CustomDownloadEntity(manager, fileDesc, httpResponse.getEntity().getContent());

            // File name is the last segment of targetUri, for example "a/b/x.bin" gives "x.bin",
            // placed in the encrypted directory for tr and cleId.
            String pathToEncryptedFile = SecuredFilesPathHelper.composeEncryptedFilePath(fileDesc.tr, fileDesc.cleId) + "/"
                    + fileDesc.targetUri.substring(fileDesc.targetUri.lastIndexOf("/") + 1);

            Logger.d("Save Downloaded file: native path:" + pathToEncryptedFile);

            File encryptedFileNative = new File(pathToEncryptedFile);

            // Parent directories are created only when the file is absent; an existing file is
            // deleted and recreated.
            if (!encryptedFileNative.exists()) {
                encryptedFileNative.getParentFile().mkdirs();
                encryptedFileNative.createNewFile();
            } else {
                encryptedFileNative.delete();
                encryptedFileNative.createNewFile();
            }
           

            fos = getFileOutputStream(pathToEncryptedFile);
            // Copies in 10240-byte chunks; each me.read checks the cancel flags before reading.
            byte[] d = new byte[10240];
            int b;
            while ((b = me.read(d)) != -1) {
                fos.write(d, 0, b);
            }

            // The file record is stored only after the whole body has been written without an
            // exception.
            EncryptedFilesManager.getInstance().storeFile(fileDesc.tr, fileDesc.cleId, fileDesc.fileName, fileDesc.pass, "",
                    pathToEncryptedFile, fileDesc.targetUri);

            // File Transfer finished notification
            manager.downloadForFileFinished(fileDesc.dialogKey,
                    fileDesc.fileName);

            Thread.yield();

            httpResponse.getEntity().consumeContent();
            // A cancel that arrives after the last read still reports canceled, after finished has
            // already been sent.
            if(wasCancelled) {
            	manager.downloadForFileCanceled(fileDesc.dialogKey, fileDesc.fileName);
            }

            // Cleared so the next download does not see a leftover cancel.
            wasCancelled = false;            
        } catch (Throwable e) {
            // Cancellation is recognised by the cancel flag or the message text thrown from
            // CustomDownloadEntity. Any other error reports the download as failed.
            if(wasCancelled || e.toString().contains("wasCancelled")){
                // When only the message matched, for example through
                // HttpFileUploader.wasCancelled, no cancel event is sent, but the flag is still
                // cleared.
                if(wasCancelled) {
                	manager.downloadForFileCanceled(fileDesc.dialogKey, fileDesc.fileName);
                }
                wasCancelled = false;
            }
            else {
                // Every other error, including timeouts, a bad status or a missing header, is
                // logged and reported as failed.
                Logger.e("Load File error ", e);
                manager.downloadForFileFailed(fileDesc.dialogKey, fileDesc.fileName);
            }
        } finally {
            // The file is flushed and closed before the network stream, and any failure is only
            // logged.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }

                if (me != null) {
                    me.close();
                }
            } catch (Exception e) {
                Logger.e("EncryptedFileDownloader, close stream error", e);
            }
            // A separate try, so the client's connections are shut down even if closing the
            // streams throws.
            try {
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Logger.e("EncryptedFileDownloader, close stream error", e);
            }
        }
    }
    
    private static FileOutputStream getFileOutputStream(
            String filepath) throws FileNotFoundException {

        return new FileOutputStream(filepath);
    }

    @Override
    public void fileProgress(String dialogKey, String fileName) {
    }

    @Override
    public void fileStateChanged(String dialogKey, String fileName) {
    }

    /**
     * Only a cancel notification matching this download's dialogKey and fileName sets the shared flag.
     */
    @Override
    public void fileActionCanceled(String dialogKey, String fileName) {
        // StringUtils.equals counts two nulls as equal, so null keys on both sides still match.
        if (!StringUtils.equals(dialogKey, fileDesc.dialogKey) || !StringUtils.equals(fileName, fileDesc.fileName)) {
            return;
        }
        // we have canceled action
    	wasCancelled = true;
    	// the stream does not exist yet while the connection is being set up
    	if (me != null) {
    		me.cancellDownload();
    	}
    	final HttpGet r = request;
    	if (r != null) {
    		// Aborting breaks a connect or read blocked in run, so it throws into the catch block,
    		// where the set flag turns the error into a canceled report.
    		r.abort();
    	}
    }
}
