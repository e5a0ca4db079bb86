/*
 * Handles the broadcast sent when a message notification is dismissed. When no activity is in the
 * foreground, it cancels the pending reconnect task and stops the message manager's background
 * watch timer. It then removes the notification's id from Informer.displayedNotifications.
 */
package de.evrizo.im.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.util.managers.MessageManager;

/*
Cleaning up icon in notification area
 */
public class ClearNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("ClearNotificationsReceiver->onReceive: " + IMplusApp.getActiveActivity());

        try {
            // The background reconnect and watch work is stopped only while no activity is
            // showing; with a visible activity it is left running.
            if (IMplusApp.getActiveActivity() == null) {
                IMplusApp.cancelTaskReconnect("ClearNotificationsReceiver->onReceive");

                if(MessageManager.getInstance()!=null)
                    MessageManager.getInstance().stopWatchBackgroundTimer("ClearNotificationsReceiver.onReceive()");
            }
        } catch (Throwable ex) {
            // Any throwable is logged and swallowed, so the displayed-notification bookkeeping
            // below still runs.
            Logger.e("Error canceling reconnect delay timer at ClearNotificationsReceiver", ex);
        }

        if(intent != null) {
            // Falls back to COMMON_NEW_MESSAGE_NOTIFICATION_ID when the extra is missing, which is
            // the same id getDeleteIntent puts in.
            final int notifId = intent.getIntExtra(ExtendedInformer.NOTIFICATION_ID, NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID);
            // The boxed Integer selects the remove(Object) overload, so the id is removed by
            // value.
            Informer.displayedNotifications.remove(Integer.valueOf(notifId));
        }
    }
}
