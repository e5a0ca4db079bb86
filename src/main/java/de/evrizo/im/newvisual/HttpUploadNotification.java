/*
 * Configures the shared transfer notification for uploads, supplying the system upload icons and
 * the "uploading" string that precedes the file name in the ticker and the first notification
 * text.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.sicher.R;

public class HttpUploadNotification extends HttpActionNotification {

    public HttpUploadNotification(Context context, int id, HttpFileDescriptor uploadDesc) {
        super(context, id, uploadDesc);
    }

    @Override
    public int getMethodIcon() {
        return android.R.drawable.stat_sys_upload;
    }

    @Override
    public String getMethodText() {
        Resources res = IMplusApp.getInstance().getResources();
        return res.getString(R.string.uploading);
    }

    @Override
    public int getMethodDoneIcon() {
        return android.R.drawable.stat_sys_upload_done;
    }

}
