/*
 * Wraps the upload stream during multipart serialization so each chunk written reports the running
 * byte total to an HttpUploadNotification, and signals finished once that total reaches the
 * entity's content length.
 */
package de.evrizo.im.net;

import de.evrizo.im.newvisual.HttpUploadNotification;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class UploadAvatarMultipartEntity extends MultipartEntity {

    private final HttpUploadNotification listener;

    public UploadAvatarMultipartEntity(final HttpUploadNotification listener) {
        this.listener = listener;
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final HttpUploadNotification notification;
        private int transferred;
        private float length;

        public CountingOutputStream(final OutputStream out, final HttpUploadNotification listener, final float length) {
            super(out);
            this.notification = listener;
            this.transferred = 0;
            this.length = length;
        }

        /**
         * Only array writes are counted; single-byte writes pass through
         * FilterOutputStream.write(int) uncounted. finished fires on exact equality, so an unknown
         * length (-1) never triggers it.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            if (notification != null) {
                notification.update(transferred);
                if (transferred == length) {
                    notification.finished();
                }
            }

        }
    }

    /**
     * A null stream is ignored, so nothing is written.
     */
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream != null) {
            super.writeTo(new CountingOutputStream(outstream, listener, getContentLength()));
        }
    }


}
