/*
 * Wraps a download input stream so that each read first checks two cancel flags, then passes the
 * running byte total to whichever listener the constructor was given. The first constructor
 * reports to a notification as an int. The second reports to the files manager, keyed by the
 * descriptor's dialogKey and fileName. A cancel shows up as an IOException with the message
 * "wasCancelled", and EncryptedFileDownloader looks for that text to tell a cancel apart from a
 * failure.
 */
package de.evrizo.im.beep.secure.files;

import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.HttpDownloadNotification;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomDownloadEntity extends FilterInputStream {
    private HttpDownloadNotification mNotification;
    private EncryptedFilesManager mManager;
    private HttpFileDescriptor mFileDesc;

    /**
     * Running count of bytes handed to the caller; it grows only on positive reads, so the -1
     * returned at end of stream never lowers it.
     */
    private long transferred;
    
    /**
     * Set only by cancellDownload and checked before each read, so a cancel takes effect at the
     * next read call, not inside one already blocked on the stream.
     */
    private boolean wasCancelled;
    

    /**
     * Leaves the manager null, so the reads skip the manager callback.
     */
    public CustomDownloadEntity(HttpDownloadNotification notification, InputStream in) {
        super(in);
        this.mNotification = notification;
        this.transferred = 0;
    }

    /**
     * Leaves the notification null, so only the manager gets progress.
     */
    public CustomDownloadEntity(EncryptedFilesManager manager, HttpFileDescriptor fileDesc, InputStream in) {
        super(in);
        this.mManager = manager;
        this.mFileDesc = fileDesc;
        this.transferred = 0;

    }
    
    public int read(byte[] b) throws IOException {
        if(HttpFileUploader.wasCancelled || wasCancelled)
            throw new IOException("wasCancelled");
        int read = in.read(b);
        if (read > 0)
            transferred += read;
        // Progress is reported even when read returns -1 or 0, with the total unchanged.
        if(mNotification != null)
            mNotification.update((int) transferred);
        if(mManager != null) {
            //notify File manager for update listeners
            mManager.downloadForFileProgress(mFileDesc.dialogKey, mFileDesc.fileName, transferred);
        }
        return read;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if(HttpFileUploader.wasCancelled || wasCancelled)
            throw new IOException("wasCancelled");
        int read = in.read(b, off, len);
        if (read > 0)
            transferred += read;
        if(mNotification != null) {
            mNotification.update((int) transferred);
        }
        if(mManager != null) {
            //notify File manager for update listeners
            mManager.downloadForFileProgress(mFileDesc.dialogKey, mFileDesc.fileName, transferred);
        }
        return read;
    }

    public int read() throws IOException {
        if(HttpFileUploader.wasCancelled || wasCancelled)
            throw new IOException("wasCancelled");
        int read = in.read();
        // The single-byte read gives a byte value from 0 to 255 or -1 at end, so any result other
        // than -1, including 0, counts one byte.
        if (read != -1)
            transferred++;
        if(mNotification != null) {
            mNotification.update((int) transferred);
        }
        if(mManager != null) {
            //notify File manager for update listeners
            mManager.downloadForFileProgress(mFileDesc.dialogKey, mFileDesc.fileName, transferred);
        }
        return read;
    }
    
    /**
     * Has no effect until the next read call.
     */
    public void cancellDownload() {
    	wasCancelled = true;
    }
}
