/*
 * Multipart HTTP entity that wraps the output stream in a counting filter, so each write reports
 * the running byte total. That total goes either to an upload notification or to an
 * EncryptedFilesManager for one file. Every write is refused with IOException "wasCancelled" once
 * either HttpFileUploader.wasCancelled or this entity's own flag is set, and the flags are checked
 * again after the whole body is written.
 */
package de.evrizo.im.net;

import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.HttpActionNotification;
import de.evrizo.im.newvisual.HttpUploadNotification;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {

    /**
     * Rebuilt on each writeTo call, so the byte count starts at zero for every body write.
     */
    private CountingOutputStream mStream;
    private boolean wasCancelled;
    private HttpActionNotification mNotification;
    
    private EncryptedFilesManager mManager;
    private HttpFileDescriptor mFileDesc;

    /**
     * The first three constructors set only mNotification; the last sets only the manager and file
     * descriptor.
     */
    public CustomMultiPartEntity(final HttpUploadNotification notification) {
        super();
        this.mNotification = notification;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode, final HttpUploadNotification notification) {
        super(mode);
        this.mNotification = notification;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode, final String boundary,
                                 final Charset charset, final HttpUploadNotification notification) {
        super(mode, boundary, charset);
        this.mNotification = notification;
    }
    
    public CustomMultiPartEntity(EncryptedFilesManager manager, HttpFileDescriptor fileDesc) {
        super();
        mManager = manager;
        mFileDesc = fileDesc;
    }


    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
    	
    	if (mNotification != null)
    		mStream = new CountingOutputStream(outstream, mNotification);
    	
    	// If both were set, this stream would replace the notification one built just above.
    	if (mManager != null)
    		mStream = new CountingOutputStream(outstream, mManager, mFileDesc);
    	
        super.writeTo(mStream);

        // Catches a cancellation that arrives after the last chunk was written, so the upload
        // still fails.
        if (HttpFileUploader.wasCancelled || wasCancelled) {
            throw new IOException("wasCancelled");
        }
    }

    /**
     * Only sets the flag; it takes effect at the next write or at the end of writeTo.
     */
    public void cancellUpload() {
        wasCancelled = true;
    }

    /**
     * Declared as an inner class so its writes can read the enclosing entity's wasCancelled flag.
     */
    public class CountingOutputStream extends FilterOutputStream {

        private long transferred;
        private HttpActionNotification mNotification;
        private EncryptedFilesManager mManager;
        private HttpFileDescriptor mFileDesc;

        public CountingOutputStream(final OutputStream out, final HttpActionNotification notification) {
            super(out);
            this.mNotification = notification;
            this.transferred = 0;
        }

        public CountingOutputStream(final OutputStream out, final EncryptedFilesManager manager, final HttpFileDescriptor fileDesc) {
        	super(out);
        	mManager = manager;
        	mFileDesc = fileDesc;
        	this.transferred = 0;
        }
        
        /**
         * Overrides FilterOutputStream's byte-by-byte default, so each chunk goes to the wrapped
         * stream in one call and progress is reported once per chunk.
         */
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Checked before writing, so no bytes are sent after cancellation.
            if (HttpFileUploader.wasCancelled || wasCancelled) throw new IOException("wasCancelled");
            out.write(b, off, len);
            this.transferred += len;
            
            // The long count is cast to int here; past 2,147,483,647 bytes the reported value
            // wraps to negative.
            if (mNotification != null)
            	mNotification.update((int) transferred);
            
            // The manager receives the full long count together with the file's dialog key and
            // name.
            if (mManager != null)
            	mManager.uploadForFileProgress(mFileDesc.dialogKey, mFileDesc.fileName, this.transferred);
        }

        @Override
        public void write(final int b) throws IOException {
            if (HttpFileUploader.wasCancelled || wasCancelled) throw new IOException("wasCancelled");
            out.write(b);
            // The single-byte path adds one to the count and reports progress just like the chunk
            // path.
            this.transferred++;
            
            if (mNotification != null)
            	mNotification.update((int) transferred);
            
            if (mManager != null) 
            	mManager.uploadForFileProgress(mFileDesc.dialogKey, mFileDesc.fileName, this.transferred);
        }

    }

}
