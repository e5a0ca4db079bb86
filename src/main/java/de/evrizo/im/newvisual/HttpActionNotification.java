package de.evrizo.im.newvisual;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

/**
 * Status bar notification for one file transfer. Progress is counted in bytes, and the bar's
 * maximum is the file size. Subclasses supply the icons and the label.
 */
public abstract class HttpActionNotification extends Notification {

    //current number of received bytes
    private int progress = 0;
    //current percent of recive bytes
    private int currPercent = 0;
    // our notification manager
    private NotificationManager manager;
    // id of our upload action
    private int id;

    private HttpFileDescriptor uploadDesc;

    public HttpActionNotification(Context context, int id, HttpFileDescriptor uploadDesc) {
        super();

        Logger.d("New upload notification");
        // setup all parameters for ProgressBar view in status bar
        currPercent = 0;
        this.id = id;
        this.uploadDesc = uploadDesc;        

        // Any failure while building or posting is swallowed, so construction never throws.
        // manager can then stay null, and later calls end in their own catch blocks.
        try {
            final String ns = Context.NOTIFICATION_SERVICE;
            manager = (NotificationManager) context.getSystemService(ns);

            this.icon = getMethodIcon();
            this.tickerText = getMethodText() + " " + uploadDesc.fileName;
            // The ongoing flag keeps the entry from being dismissed until finished() or failed()
            // clears it.
            this.flags |= Notification.FLAG_ONGOING_EVENT;

            contentView = new RemoteViews(context.getPackageName(), R.layout.uploadfile);

            Intent notificationIntent = new Intent(context, UploadDetailsActivity.class);
            // A random request code gives each transfer its own PendingIntent. FLAG_CANCEL_CURRENT
            // replaces any earlier intent that has the same code.
            this.contentIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            contentView.setImageViewResource(R.id.uploadImage, getMethodIcon());
            contentView.setTextViewText(R.id.notificationUploadText, getMethodText() + " " + uploadDesc.fileName);
            // The bar maximum is the file size cast to int, so sizes above Integer.MAX_VALUE wrap
            // in the cast.
            contentView.setProgressBar(R.id.notificationUploadBar, (int) uploadDesc.fileSize, progress, false);
            manager.notify(id, this);
        } catch (Exception ex) {
            // ignore it
        }
    }    

    protected abstract int getMethodIcon();
    protected abstract String getMethodText();
    /**
     * The same warning icon is used for every subclass.
     */
    private int getMethodFailIcon() {
        return android.R.drawable.stat_sys_warning;
    }
    protected abstract int getMethodDoneIcon();

    // set the number of received bytes and update the progress bar
    public void update(int progress) {
        this.progress = progress;
        // Clamp so the bar never goes past its maximum.
        if (this.progress > uploadDesc.fileSize)
            this.progress = (int) uploadDesc.fileSize;
        // For example, 512 of 2048 bytes gives 25.
        int percent = Math.round((this.progress / (float) uploadDesc.fileSize) * 100.0f);
        // currPercent rises by 5 per redraw whatever percent is. A jump from 0 to 40 therefore
        // redraws on this call and on later ones until the counter catches up.
        if (percent > currPercent) {
            // incriment the percent counter by 5, to reduce the
            // status bar flashing effect
            currPercent += 5;
            
            // set progress in media view
            UploadDetailsActivity.updateProgress(percent);

            try {
                this.icon = getMethodIcon();               
                Resources res = IMplusApp.getInstance().getResources();
                String messageStart = res.getString(R.string.uploading);
                // here update progress is not in percents 
                contentView.setTextViewText(R.id.notificationUploadText, messageStart + " " + uploadDesc.fileName);

                contentView.setProgressBar(R.id.notificationUploadBar, (int) uploadDesc.fileSize, this.progress, false);
                manager.notify(id, this);
            } catch (Exception ex) {
                // ignore it
            }
        }
    }

    public void finished() {
        try {
            Logger.d("Finish upload notification");

            // A cancelled transfer skips the final redraw, but it is still removed below.
            if (!HttpFileUploader.wasCancelled) { // we do not need to update UI if upload was cancelled

            // reset the bar
            this.flags &= ~Notification.FLAG_ONGOING_EVENT;
            this.flags |= Notification.FLAG_AUTO_CANCEL;
            this.icon = getMethodDoneIcon();

            // reset the finished statement
            UploadDetailsActivity.updateProgress(100);            
            
            contentView.setImageViewResource(R.id.uploadImage, getMethodDoneIcon());
            Resources res = IMplusApp.getInstance().getResources();
            String messageFinish = res.getString(R.string.uploaded);
            contentView.setTextViewText(R.id.notificationUploadText, messageFinish + uploadDesc.fileName);
            contentView.setProgressBar(R.id.notificationUploadBar, (int) uploadDesc.fileSize, (int) uploadDesc.fileSize, false);
            //send the update
            manager.notify(id, this);
            return;
            }
        } catch (Exception ex) {
            // ignore it
        }
        // This runs only when the done notification was not posted, so a posted one stays until
        // it is tapped.
        remove();
    }

    public void failed() {
        try {
            Logger.d("Fail upload notification");

            // reset the bar
            this.flags &= ~Notification.FLAG_ONGOING_EVENT;
            this.flags |= Notification.FLAG_AUTO_CANCEL;
            this.icon = getMethodFailIcon();

            // set new specific failed icon
            contentView.setImageViewResource(R.id.uploadImage, getMethodFailIcon());

            Resources res = IMplusApp.getInstance().getResources();
            String messageFailed = res.getString(R.string.upload_failed);
            contentView.setTextViewText(R.id.notificationUploadText, messageFailed + " " + uploadDesc.fileName);
            // A failed transfer shows an empty bar and stays in the status bar until tapped, since
            // it auto-cancels. remove() is not called here.
            contentView.setProgressBar(R.id.notificationUploadBar, (int) uploadDesc.fileSize, 0, false);
            manager.notify(id, this);

        } catch (Exception ex) {
            // ignore it
        }
    }    

    public void canceled() {
    	Logger.d("Cancel upload notification");

        remove();
    }

    private void remove() {
        try {
            Logger.d("Remove upload notification");

            manager.cancel(id);
        } catch (Exception ex) {
            // ignore it
        }
    }

    /**
     * This changes only the stored size, on the descriptor shared with the caller. The bar picks
     * it up on the next update().
     */
    public void changeFileSixe(long fileSize) {
        // setting file size
        this.uploadDesc.fileSize = fileSize;        
    }
}
