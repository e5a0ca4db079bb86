/*
 * Configures the shared transfer notification for downloads, supplying the system download icons
 * and the "downloading" string that precedes the file name.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.sicher.R;

public class HttpDownloadNotification extends HttpActionNotification {

    public HttpDownloadNotification(Context context, int id, HttpFileDescriptor uploadDesc) {
        super(context, id, uploadDesc);
    }

    @Override
    public int getMethodIcon() {
        return android.R.drawable.stat_sys_download;
    }

    @Override
    public String getMethodText() {
        Resources res = IMplusApp.getInstance().getResources();
        return res.getString(R.string.downloading);
    }

    @Override
    public int getMethodDoneIcon() {
        return android.R.drawable.stat_sys_download_done;
    }

    /**
     * Forwards a new total size to the shared descriptor; later update() calls use it as the bar
     * maximum and the percentage base.
     */
    public void setDownloadFileSize(long fileSize) {
        super.changeFileSixe(fileSize);
    }

}
