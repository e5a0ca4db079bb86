package de.evrizo.im.newvisual;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.Vector;

public class StatusWidgetProvider extends AppWidgetProvider {

    private static final String IS_CHANGE_STATUS_INTENT = "de.evrizo.im.is_change_status_intent";

    private RemoteViews views;

    private static int _unreadCount = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Logger.i("IM+ Widget, onReceive");
        if (IMplusApp.getActiveActivity() == null) {
            IMplusApp.cancelTaskReconnect("StatusWidgetProvider->onReceive");
        }
        if (intent.getStringExtra(IS_CHANGE_STATUS_INTENT) != null) {
            if (MasterPasswordActivity.isNeeded()) {
                Toast.makeText(context, context.getString(R.string.status_widget_master_password_toast_message, IMplusApp.APP_NAME), Toast.LENGTH_SHORT).show();
            } else {
                IMplusApp.blockAutostartOnForeground();
                Intent i = new Intent(context, StatusWidgetActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.i("IM+ Widget, onDelete");
    }

    @Override
    public void onDisabled(Context context) {
        Logger.i("IM+ Widget, onDisabled");

        SettingsManager.setWidgetIsEnabled(false);
    }

    @Override
    public void onEnabled(Context context) {
        Logger.i("IM+ Widget, onEnabled");

        SettingsManager.setWidgetIsEnabled(true);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle bundles) {
        try {

            Logger.d("Widget Update bundles: " + bundles);
            if (views == null) {
                views = new RemoteViews("de.evrizo.sicher", R.layout.status_appwidget);
            }

            if (bundles != null) {
                if (bundles.getBoolean("isAppGoInPush")) {
                    // the widget is left unchanged when the app goes into push mode
                    return;
                }

                TransportManager transport = IMplusApp.getTransport();
                if (transport == null) {
                    setNotRunning(context);
                    return;
                }
                Vector<TransportDescriptor> beepTransportDescriptors = transport.getBeepDescriptors();
                if (!transport.isBeepAccountExist() || beepTransportDescriptors.get(0).getState() == TransportDescriptor.STATE_DISCONNECTED) {

                    if (bundles.getBoolean("isAppExit") || bundles.getBoolean("isPushSessionExpired")) {
                        setNotRunning(context);
                        return;
                    }
                }

                if (bundles.getBoolean("forceUpdateUnreadCount")) {
                    _unreadCount = -1;
                }

            }

            onUpdate(context, appWidgetManager, appWidgetIds);

        } catch (Exception e) {
            Logger.e("Try to update StatusWidgetProvider");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (IMplusApp.getActiveActivity() == null) {
            IMplusApp.cancelTaskReconnect("StatusWidgetProvider->onUpdate");
        }
        try {
            Vector<TransportDescriptor> accounts = IMplusApp.getTransport().getConnectedAccounts(false);
            int accountsCount = accounts.size();
            final int N = appWidgetIds.length;
            if (views == null) {
                views = new RemoteViews("de.evrizo.sicher", R.layout.status_appwidget);
            }
            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                Intent intent = new Intent(context, StatusWidgetProvider.class);
                intent.putExtra(IS_CHANGE_STATUS_INTENT, IS_CHANGE_STATUS_INTENT);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                Intent iconIntent = new Intent(Intent.ACTION_MAIN, null);

                iconIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(), MainActivity.class.getName());
                iconIntent.setComponent(cn);

                PendingIntent iconPendingIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), iconIntent, 0);
                Intent unreadIntent = new Intent(Intent.ACTION_MAIN, null);

                unreadIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                unreadIntent.putExtra("open_tab", "chat");
                if (IMplusApp.isTabletUI() && DialogManager.hasDialogWithUnreadMessages()) {
                    unreadIntent.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
                }

                if (IMplusApp.getActiveActivity() == null) {
                    unreadIntent.putExtra("pushIntent", "pushIntent");
                }

                unreadIntent.setComponent(cn);

                PendingIntent unreadPendingIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), unreadIntent, 0);

                views.setOnClickPendingIntent(R.id.unread, unreadPendingIntent);
                views.setOnClickPendingIntent(R.id.statusandtransportlayout, pendingIntent);
                views.setOnClickPendingIntent(R.id.appiconlayout, iconPendingIntent);

                //set status icon visible
                views.setViewVisibility(R.id.statusimage, View.VISIBLE);

                //clear transport items
                views.removeAllViews(R.id.transportlayout);

                //set transport layout visible
                if (accountsCount > 0) {
                    views.setViewVisibility(R.id.transportlayout, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.transportlayout, View.GONE);
                }
                for (int k = 0; k < accountsCount; k++) {
                    TransportDescriptor transportDescriptor = accounts.get(k);
                    if (transportDescriptor != null) {
                        if (k > 9) {
                            RemoteViews transportTiledView = new RemoteViews(context.getPackageName(), R.layout.ver4_transport_item_widget);
                            transportTiledView.setTextViewText(R.id.transporttext, "...");
                            transportTiledView.setViewVisibility(R.id.transporticon, View.GONE);
                            views.addView(R.id.transportlayout, transportTiledView);
                            break;
                        }
                        //transport status
                        RemoteViews transportTiledView = new RemoteViews(context.getPackageName(), R.layout.ver4_transport_item_widget);
                        transportTiledView.setImageViewResource(R.id.transporticon, ResourceManager.getImageResIdByStatus(transportDescriptor.getTrID(), 1));
                        if (accountsCount <= 2) {
                            transportTiledView.setTextViewText(R.id.transporttext, transportDescriptor.getTransportDescriptorName());
                        } else {
                            transportTiledView.setViewVisibility(R.id.transporttext, View.GONE);
                        }
                        views.addView(R.id.transportlayout, transportTiledView);
                    }
                }

                //set status text if we are connected now
                String status = "";
                if (accountsCount > 0) {
                    status = IMplusApp.getTransport().getStatusMessage();
                } else {
                    status = IMplusApp.getInstance().getString(R.string.st_offline);
                }
                views.setTextViewText(R.id.status, status);
                //set status icon according to global status
                views.setImageViewResource(R.id.statusimage, accountsCount > 0 ? ResourceManager.getContactStatusImage(IMplusApp.getTransport().getGlobalStatus()) : ResourceManager.getContactStatusImage(6));

                if (status != null)
                    Logger.d("Widget updated with status='" + status + "', connected accounts: " + accountsCount);

                if (_unreadCount == -1) {
                    //if unread wasn't counted then count unread messages
                    _unreadCount = MessageManager.getUnreadMessagesCount();
                }
                if (_unreadCount > 0) {
                    views.setTextViewText(R.id.unread, String.valueOf(_unreadCount));
                    views.setViewVisibility(R.id.unread, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.unread, View.GONE);
                }

                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

        } catch (Exception e) {
            Logger.e("StatusWidgetProvider.onUpdate() exception");
        }
    }

    private void setNotRunning(Context context) {
        Logger.d("Widget set status - is not running");
        try {
            //set text is not running
            views.setTextViewText(R.id.status, IMplusApp.getInstance().getResources().getString(R.string.im_is_not_running, IMplusApp.APP_NAME));
            //clear transport items
            views.removeAllViews(R.id.transportlayout);
            //hide transport layout
            views.setViewVisibility(R.id.transportlayout, View.GONE);
            //hide status icon
            views.setViewVisibility(R.id.statusimage, View.INVISIBLE);
            //open the app on click
            Intent openAppIntent = new Intent(context, MainActivity.class);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingOpenAppIntent = PendingIntent.getActivity(context, 0, openAppIntent, 0);

            views.setOnClickPendingIntent(R.id.statusandtransportlayout, pendingOpenAppIntent);

            ComponentName componentName = new ComponentName(context, StatusWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(componentName, views);

        } catch (Throwable ignored) {
            Logger.e("Try to catch error when set status : 'is not running'");
        }
    }

}
