/*
 * Keeps the CPU and Wi-Fi awake while the service lives: onCreate creates a partial wake lock and
 * a Wi-Fi lock and acquires both in startService, and onDestroy releases them in shutdownService,
 * with an analytics session opened and closed around that span. The static methods serve
 * activities apart from that lifecycle. showWifiSleepPolicyDialog reads the system Wi-Fi sleep
 * policy and, unless it is "never sleep", shows the prompt built by createWifiPolicyDialog. That
 * prompt labels the current setting with getWifiSleepPolicyText and opens settings with
 * getWifiSleepPolicyOpenIntent. The static flag notShowAgain limits the prompt to at most once
 * while the class stays loaded.
 */
package de.evrizo.im.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

/**
 * LockService of applications. We use this service to keep CPU running even
 * when user switches off the screen. This service aquires a partial wake lock
 * and a Wi-Fi lock when <code>onCreate</code> is called,
 * and releases them when <code>onDestroy</code> is called
 */

public class LockService extends Service {

    /**
     * Created in onCreate and held from startService until shutdownService runs in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock wflock;

    /**
     * Static, so it outlives each service and activity instance: once showWifiSleepPolicyDialog
     * sets it, later calls return at once for as long as the class stays loaded.
     */
    private static boolean notShowAgain = false;

    /**
     * Last policy value read from the system. It is also passed as the fallback to the next read,
     * so it stays 101 until a read finds an entry.
     */
    private static int wifiSleepPolicy = LockService.WIFI_SLEEP_POLICY_UNSPECIFIED;

    /**
     * These are the same numbers as the platform's Wi-Fi sleep policy values, so they compare
     * directly with what Settings returns.
     */
    private static final int WIFI_SLEEP_POLICY_DEFAULT = 0;
    private static final int WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED = 1;
    private static final int WIFI_SLEEP_POLICY_NEVER = 2;

    public static final int WIFI_SLEEP_POLICY_UNSPECIFIED = 101;

    @Override
    public void onCreate() {
        Logger.d("+ LockService.onCreate();");
        super.onCreate();
        // A partial wake lock keeps only the CPU running; the screen may still turn off.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IMPLUS");
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wflock = wm.createWifiLock("implus-wifi-lock");
        startService();
    }

    @Override
    public void onDestroy() {
        Logger.d("+ LockService.onDestroy();");
        super.onDestroy();
        shutdownService();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service runs only while started.
        Logger.d("+ LockService.onBind(); ignoring this call");
        return null;
    }

    private void startService() {
        FlurryManager.startOrContinueFlurrySession(this, false);
        Logger.i("starting LockService...");
        // If the wake lock's acquire throws, the Wi-Fi lock is not acquired. The error is only
        // logged, and the service keeps running.
        try {
            mWakeLock.acquire();
            wflock.acquire();
        } catch (Throwable throwable) {
            Logger.e("Error when try to acquire() lock services");
        }
        Logger.i("service started, locks aquired");
    }

    /**
     * Show dialog for disable Wi-Fi sleep policy in phone settings (if we can do this)
     */
    public static void showWifiSleepPolicyDialog(final Activity activity) {

        if (activity == null || notShowAgain) { return; }

        // When the user has turned the alert off, the flag is set so that later calls skip this
        // settings lookup.
        if (!SettingsManager.isShowWifiSleepPolicyAlert()) {
            notShowAgain = true;
            return;
        }

        // Falls back to the previously read value (initially 101) when the setting has no entry.
        wifiSleepPolicy = Settings.System.getInt(
                activity.getContentResolver(), getWifiSleepPolicyConstant(),
                wifiSleepPolicy
        );

        Logger.d("system wifi sleep policy: " + wifiSleepPolicy);

        // From Honeycomb on, an unreadable policy (101) is no reason to prompt; earlier versions
        // prompt for it too. Example: policy 0 alerts on both, policy 2 never alerts, and 101
        // alerts only before Honeycomb.
        boolean customAlert = IMplusApp.isRunningHoneycomb() ?
                              (wifiSleepPolicy != getWifiSleepPolicyNeverConstant() &&
                               wifiSleepPolicy != WIFI_SLEEP_POLICY_UNSPECIFIED) :
                              wifiSleepPolicy != getWifiSleepPolicyNeverConstant();

        if (customAlert) {
            // Set before showing, so the prompt appears only once even if the user just dismisses
            // it.
            notShowAgain = true;
            final SafeDialog d = createWifiPolicyDialog(activity);
            d.show();
        }
    }

    /**
     * Settings.Global.WIFI_SLEEP_POLICY is available only from API level 17
     */
    @SuppressLint("InlinedApi")
    public static String getWifiSleepPolicyConstant(){
        return Utils.isJellyBeanMR1() ? Settings.Global.WIFI_SLEEP_POLICY : Settings.System.WIFI_SLEEP_POLICY;
    }

    /**
     * Value of the "never sleep" Wi-Fi policy; it is the same on every API level
     */
    @SuppressLint("InlinedApi")
    private static int getWifiSleepPolicyNeverConstant(){
        return Utils.isJellyBeanMR1() ? WIFI_SLEEP_POLICY_NEVER : WIFI_SLEEP_POLICY_NEVER;
    }

    public static Intent getWifiSleepPolicyOpenIntent(){
        // Tablet UI on a version before Ice Cream Sandwich opens the general Wi-Fi settings; every
        // other case opens the advanced (IP) Wi-Fi settings. The new-task flag lets the intent
        // start outside an activity task.
        Intent intent = IMplusApp.isTabletUI() && !IMplusApp.isRunningIceCreamSandwich() ?
                new Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) :
                new Intent(Settings.ACTION_WIFI_IP_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static SafeDialog createWifiPolicyDialog(final Activity activity){
        // Reads the policy again with 101 as the fallback, independent of the static cache, so the
        // dialog names the setting as it is now.
        int wifiSleepPolicy = Settings.System.getInt(activity.getContentResolver(), getWifiSleepPolicyConstant(), WIFI_SLEEP_POLICY_UNSPECIFIED);
        // The message is the current-policy label, then " - ", then a version-specific
        // confirmation text formatted with the app name.
        String messageText = getWifiSleepPolicyText(activity.getResources(), wifiSleepPolicy) + " - " +
                (IMplusApp.isRunningIceCreamSandwich() ?
                 activity.getResources().getString(R.string.wifi_sleep_policy_alert_confirm_v14, IMplusApp.APP_NAME) :
                 activity.getResources().getString(R.string.wifi_sleep_policy_alert_confirm, IMplusApp.APP_NAME));

        final LinearLayout layout =
                (LinearLayout) ThemeUtils.getInflater(activity).
                        inflate(R.layout.ver4_dialog_with_2buttons_checkbox, null);
        final SafeDialog dialog =
                new SafeDialog(
                        activity,
                        ThemeUtils.getDialogStyle(),
                        "wifi-policy-dialog"
                );
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView textMessage = (TextView) layout.findViewById(R.id.alerttext);
        textMessage.setText(messageText);

        TextView title = (TextView) layout.findViewById(R.id.titleofdialog);

        title.setText(IMplusApp.isRunningIceCreamSandwich() ?
                      R.string.wifi_sleep_policy_alert_title_v14 :
                      R.string.wifi_sleep_policy_alert_title);

        title.setGravity(Gravity.CENTER_HORIZONTAL);

        final CheckBox checkDontShowAgain =
                (CheckBox) layout.findViewById(R.id.checkboxdontshow);
        // Here-let's reorganize the button layout to vertical
        final LinearLayout layoutButtons =
                (LinearLayout) layout.findViewById(R.id.dialogWith2ButtonsCheckBox_ButtonsLayout);
        layoutButtons.setOrientation(LinearLayout.VERTICAL);

        final Button buttonGoToSettings = (Button) layout.findViewById(R.id.button1);

        buttonGoToSettings.setText(IMplusApp.isRunningIceCreamSandwich() ?
                                   R.string.wifi_sleep_policy_button_title_v14 :
                                   R.string.wifi_sleep_policy_button_title);


        buttonGoToSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // A failed start, for example when no activity handles the intent, is only
                    // logged; the dialog is cancelled either way.
                    activity.startActivity(getWifiSleepPolicyOpenIntent());
                } catch (Exception ex) {
                    Logger.e("Exception when Wi-Fi sleep policy system preference opened");
                }

                UIUtils.safeDialogCancel(dialog);
            }
        });

        Button buttonCancel = (Button) layout.findViewById(R.id.button3);
        buttonCancel.setText(R.string.cancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                UIUtils.safeDialogCancel(dialog);
            }
        });

        checkDontShowAgain.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stores the inverse of the box, so checking it writes false under
                // "showwifisleeppolicyalert" and unchecking writes true. Each toggle is saved at
                // once, not when the dialog closes.
                SettingsManager.setBooleanProperty("showwifisleeppolicyalert", !isChecked);
            }
        });

        dialog.setContentView(layout);

        return dialog;
    }

    public static String getWifiSleepPolicyText(Resources resources, int wifiSleepPolicyType){

        Logger.d("current wifi sleep policy: " + wifiSleepPolicyType);

        // Stays null for any value other than 0, 1, 2 and 101. For example, 0 is labelled "never"
        // from Ice Cream Sandwich on and "screen off" before it, while 101 gets the Ice Cream
        // Sandwich "always" label, "never" on Honeycomb, and "screen off" earlier.
        String text = null;
        switch (wifiSleepPolicyType) {
            case WIFI_SLEEP_POLICY_DEFAULT:
                text = IMplusApp.isRunningIceCreamSandwich() ?
                       resources.getString(R.string.wifi_sleep_policy_never) :
                       resources.getString(R.string.wifi_sleep_policy_screen_off);
                break;
            case WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                text = IMplusApp.isRunningIceCreamSandwich() ?
                       resources.getString(R.string.wifi_sleep_policy_only_when_plugged_v_14) :
                       resources.getString(R.string.wifi_sleep_policy_never_when_plugged);
                break;
            case WIFI_SLEEP_POLICY_NEVER:
                text = IMplusApp.isRunningIceCreamSandwich() ?
                       resources.getString(R.string.wifi_sleep_policy_always_v14) :
                       resources.getString(R.string.wifi_sleep_policy_never);
                break;
            case WIFI_SLEEP_POLICY_UNSPECIFIED:
                text = IMplusApp.isRunningIceCreamSandwich() ?
                       resources.getString(R.string.wifi_sleep_policy_always_v14) :
                       IMplusApp.isRunningHoneycomb() ?
                       resources.getString(R.string.wifi_sleep_policy_never) :
                       resources.getString(R.string.wifi_sleep_policy_screen_off);
                break;
        }

        return text;
    }

    private void shutdownService() {
        Logger.i("stopping LockService...");
        // As with acquiring, if releasing the wake lock throws, the Wi-Fi lock stays held and the
        // error is only logged.
        try {
            mWakeLock.release();
            wflock.release();
        } catch (Throwable e) {
            Logger.e("Error when try to release() lock services");
        }
        Logger.i("locks released, service stopped");
        FlurryManager.endFlurrySession(this);
    }

}
