package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

public class StatusWidgetActivity extends Activity {

    private boolean startedInPush = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onCreate();");
        if (MainActivity.getInstance() == null) {
            startedInPush = true;
        }
        IMplusApp.cancelTaskReconnect("StatusWidgetActivity-onCreate");
        StatusDialogLayout layout = new StatusDialogLayout(StatusWidgetActivity.this, true);
        setContentView(layout);

        MessageManager.getInstance().stopWatchBackgroundTimer("widget");
        IMplusApp.onAppToForeground();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        switch (id) {
            // location sharing agreement
            case 5:
                final ScrollView scrollView = new ScrollView(this);
                TextView tosText = new TextView(this);
                tosText.setVerticalScrollBarEnabled(true);
                scrollView.addView(tosText);
                tosText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        return true;
                    }
                });

                tosText.setText(R.string.google_map_agree);
                return new AlertDialog.Builder(this).setView(scrollView).
                        setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
                            }
                        }).
                        setNegativeButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", true);

                                boolean isProviderEnabled = false;

                                try {
                                    isProviderEnabled = Utils.isLocationEnabled();
                                } catch (Exception e) {
                                    Logger.w("LocationManager.isProviderEnabled(); ", e);
                                }

                                if (isProviderEnabled) {

                                    Utils.enableLocationListeners();

                                    StatusWidgetActivity.this.finish();
                                } else {
                                    IMplusApp.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) showDialog(6);
                                        }
                                    });

                                }
                            }
                        }).
                        create();

            // location provider disabled
            case 6:
                return new AlertDialog.Builder(this).
                        setMessage(R.string.gps_is_disable).
                        setPositiveButton(R.string.gps_settings_l, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    StatusWidgetActivity.this.startActivity(gpsOptionsIntent);
                                } catch (ActivityNotFoundException e) {
                                    Logger.d("Activity not found: GPS settings");
                                }
                                finish();
                            }
                        }).
                        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
            case 7:
                return IMplusActivity.createInformDialogForUser(this, R.string.invisible_status_notif, getString(R.string.st_invisible), IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 5), "DONNOT_SHOW_INV_STATUS_NOTIF");
            case 9:
                return IMplusActivity.createInformDialogForUser(this, R.string.invisible_status_notif, getString(R.string.st_dnd), IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 3), "DONNOT_SHOW_DND_STATUS_NOTIF");
            case 37:
                return IMplusActivity.createInformDialogForUser(this, R.string.invisible_status_notif, getString(R.string.st_away), IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 2), "awaystatusnotif");
            default:

                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onPause; hCode: " + this.hashCode());
        IMplusApp.unblockAutostartOnForeground();
        IMplusApp.onAppToBackground();
        if (!startedInPush)
            IMplusApp.getInstance().updateAllWidgets(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onDestroy; hCode: " + this.hashCode());
        moveTaskToBack(true);
        MessageManager.getInstance().startBackgroundTimer();
    }
}
