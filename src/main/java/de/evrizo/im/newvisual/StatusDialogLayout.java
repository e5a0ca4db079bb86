package de.evrizo.im.newvisual;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.StatusAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.sicher.R;

import java.util.Vector;

public class StatusDialogLayout extends LinearLayout {

    private static boolean isWidget;

    private static StatusDialogLayout instance;

    private StatusAdapter statusAdapter;

    private Activity currentActivity;

    public StatusDialogLayout(final Activity context, final boolean showInWidget) {
        super(context);
        if (context != null) {
            instance = this;
            currentActivity = context;
            isWidget = showInWidget;
            statusAdapter = new StatusAdapter();
            ThemeUtils.getInflater(context).inflate(R.layout.ver4_statusdialog, this);
            ListView listView = (ListView)findViewById(R.id.statuseslist);
            listView.setAdapter(statusAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String psm = statusAdapter.get(i).getText();
                    // built-in statuses carry no personal status message
                    if (i >= StatusManager.startposBuiltInStatusesParam && i < StatusManager.startposBuiltInStatusesParam + StatusManager.countBuiltInStatusesParam) {
                        psm = "";
                    }
                    byte newStatus = statusAdapter.get(i).getStatus();

                    FlurryManager.logAction("select-psm", currentActivity.getClass().getSimpleName());

                    Logger.d("Previous status: " + IMplusApp.getTransport().getGlobalStatus());
                    Logger.d("New selected status: " + newStatus);

                    // 7: "here" status with location sharing, 6: offline
                    if (newStatus == 7) {
                        boolean isAgreedLocationHere = SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false);

                        if (!isAgreedLocationHere) {
                            if (!currentActivity.isFinishing()) {
                                currentActivity.showDialog(5);
                            }
                        } else {

                            boolean isProviderEnabled = false;

                            try {
                                isProviderEnabled = Utils.isLocationEnabled();
                            } catch (Exception e) {
                                Logger.w("LocationManager.isProviderEnabled(); ", e);
                            }

                            if (isProviderEnabled) {
                                FlurryManager.logEvent("im-here-status");
                                Utils.enableLocationListeners();
                            } else {
                                IMplusApp.mHandler.post(new Runnable() {
                                    public void run() {
                                        Activity activity = IMplusApp.getActiveActivity();
                                        if (activity != null && !activity.isFinishing()) {
                                            activity.showDialog(6);
                                        }
                                    }
                                });
                            }
                            if (!isWidget) {
                                currentActivity.removeDialog(1);
                            } else {
                                currentActivity.finish();
                            }
                        }
                    } else if (newStatus == 6) {
                        Utils.disableLocationListeners();
                        TransportManager transportManager = IMplusApp.getTransport();
                        if (!isWidget) {
                            transportManager.disconnectAllFromUI();
                            currentActivity.removeDialog(1);
                        } else {
                            currentActivity.finish();
                            if (transportManager.getPoster() != null) {
                                transportManager.disconnectAllFromUI();
                            } else {
                                IMplusApp.isSetOfflineFromPush = true;
                                transportManager.startAutoConnect();
                            }
                        }
                    } else {
                        Utils.disableLocationListeners();
                        TransportManager transportManager = IMplusApp.getTransport();
                        if (transportManager != null && newStatus != 6) {
                            Vector<String> connectedDescriptors = IMplusApp.getTransport().getConnectedDescriptors();
                            if (connectedDescriptors.isEmpty() || (connectedDescriptors.size() == 1 && TransportDescriptor.isBeepOld(connectedDescriptors.get(0).charAt(0)) && IMplusApp.getTransport().enabledAccounts(false) > 0)) {
                                // no regular account is connected yet
                                if (!isWidget) {
                                    if (transportManager.enabledAccounts(false) == 1) {
                                        transportManager.setGlobalStatus(newStatus, psm, false);
                                        transportManager.connectAll();
                                    } else {
                                        if (MainActivity.getInstance() != null)
                                            MainActivity.getInstance().showConnectAllDialog(newStatus, psm);
                                    }
                                } else {
                                    transportManager.setGlobalStatus(newStatus, psm, false);
                                    transportManager.connectAll();
                                }
                            } else {
                                if (transportManager.isAnyInPush()) {
                                    IMplusApp.isKeepSelectedStatus = true;
                                }
                                transportManager.setGlobalStatus(newStatus, psm, transportManager.hasConnectedTransports());
                                if (isWidget) {
                                    if (!transportManager.hasConnectedTransports()) {
                                        transportManager.startAutoConnect();
                                    }
                                }
                            }
                        }
                        if (!isWidget) {
                            currentActivity.removeDialog(1);
                        } else {
                            currentActivity.finish();
                        }
                    }

                    // warn about accounts that do not support the chosen status (5: invisible, 3: dnd, 2: away)
                    if (newStatus == 5 && !SettingsManager.getBooleanProperty("DONNOT_SHOW_INV_STATUS_NOTIF", false) && IMplusApp.getTransport().hasAccountWithUnsupportedStatus((byte) 5)) {
                        if (!currentActivity.isFinishing()) {
                            currentActivity.showDialog(7);
                        }
                    } else if (newStatus == 3 && !SettingsManager.getBooleanProperty("DONNOT_SHOW_DND_STATUS_NOTIF", false) && IMplusApp.getTransport().hasAccountWithUnsupportedStatus((byte) 3)) {
                        if (!currentActivity.isFinishing()) {
                            currentActivity.showDialog(9);
                        }
                    } else if (newStatus == 2 && !SettingsManager.getBooleanProperty("awaystatusnotif", false) && IMplusApp.getTransport().hasAccountWithUnsupportedStatus((byte) 2)) {
                        if (!currentActivity.isFinishing()) {
                            currentActivity.showDialog(37);
                        }
                    }

                    statusAdapter.notifyDataSetChanged();
                    statusAdapter.updateStatus();
                }
            });
            if (IMplusApp.getActiveActivity() != null && IMplusApp.isTabletUI()) {
                IMplusApp.getActiveActivity().registerForContextMenu(listView);
                listView.setOnCreateContextMenuListener(IMplusApp.getActiveActivity());
            }
            final MainActivity activity = MainActivity.getInstance();
            Button button = (Button)findViewById(R.id.create_new_statuses);
            if (!isWidget) {
                button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (activity != null) {
                            activity.removeDialog(1);
                            Bundle bundle = new Bundle();
                            bundle.putByte("globalstatus", (byte) 1);
                            bundle.putString("globalstatuspsm", "");
                            EditGlobalStatusActivity.show(activity, bundle);
                        }
                    }
                });
            } else {
                button.setVisibility(GONE);
            }
            Button statusesButton = (Button)findViewById(R.id.manage_all_statuses);
            if (!isWidget) {
                if (IMplusApp.isTabletUI()) {
                    statusesButton.setVisibility(GONE);
                } else {
                    statusesButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (activity != null) {
                                CustomStatusesActivity.show(activity);
                                activity.removeDialog(1);
                            }
                        }
                    });
                }
            } else {
                statusesButton.setVisibility(GONE);
            }

        }
    }

    public static StatusDialogLayout getInstance() {
        return instance;
    }

    public void removeStatus(int position) {
        if (statusAdapter != null) {
            statusAdapter.remove(position);
            statusAdapter.notifyDataSetChanged();
        }
    }

    public StatusAdapter getStatusAdapter() {
        return statusAdapter != null ? statusAdapter : new StatusAdapter();
    }
}
