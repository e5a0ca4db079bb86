/*
 * Android Application subclass that builds and holds the app's process-wide objects. In onCreate
 * it creates the transport manager, key manager, contact list and the gate and telephony helpers,
 * which the static getters then hand out. Startup compares stored branch and version values with
 * the current build to tell a first launch from an upgrade, adjusts settings to the device,
 * restores stored chats on a background thread and arms a short reconnect timer. One NetListener
 * turns connection results from the transport manager into notifications, wizard or error screens,
 * widget refreshes and lock-service starts, posting UI work through the main-thread handler.
 * Moving to the background and foreground drives a delayed switch to push mode, and widget
 * refreshes are debounced, each through a named Timer whose pending task is kept in a static field
 * so later calls can cancel it.
 */
package de.evrizo.im.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import de.evrizo.im.beep.secure.SecureKeyManager;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.DBMigrationHelper;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.Branch;
import de.evrizo.im.net.ConnectionToGateManager;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.BaseFragmentActivity;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.IMplusListActivity;
import de.evrizo.im.newvisual.LicenceActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.PreferencesTablet;
import de.evrizo.im.newvisual.StatusWidgetProvider;
import de.evrizo.im.newvisual.WizardSicherActivity;
import de.evrizo.im.newvisual.WizardStep1SetPhoneFragment;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.TopExceptionHandler;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageLifeTimeManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.sicher.GCMIntentService;
import de.evrizo.sicher.R;
import de.evrizo.sicher.SuggestionProvider;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class IMplusApp extends Application
{
    /**
     * Handler bound to the main looper. Listener callbacks, timer tasks and the chat-loading
     * thread post through it whenever they touch toasts, notifications, activities or views,
     * because those calls must run on the UI thread. It is static and final, so it exists before
     * onCreate and any static helper can use it.
     */
    public static final Handler              mHandler                = new Handler(Looper.getMainLooper());

    /**
     * Captured when the class is loaded at process start; getUpTimeStr measures elapsed time from
     * this value, and onLowMemory logs that figure.
     */
    private static final long                upTime                  = System.currentTimeMillis();
    /**
     * Filled in by initMainAppVars from the resources' DisplayMetrics; until then DENSITY holds
     * the platform default and the screen sizes are zero. setToCompactMode and
     * setToLargeScreenMode compare DENSITY with the default, so both give correct results only
     * after initMainAppVars has run.
     */
    public static int                        DENSITY                 = DisplayMetrics.DENSITY_DEFAULT,
            SCREEN_WIDTH, SCREEN_HEIGHT;
    public static float                      RESDENSITY              = 0;

    /**
     * Read from a string resource in initMainAppVars and used in log lines and advice toasts; if
     * that method throws, a fixed literal is stored instead.
     */
    public static String                     APP_NAME                = "";
    /**
     * While true, onAppToBackground returns before it schedules the push timer; onAppToForeground
     * clears it again after cancelling any pending push task.
     */
    public static boolean                    intentCall              = false;
    public static String                     device_imei             = null;

    /**
     * Holds the alert built by displayInfoAlert, so a later message can remove the default dialog
     * that is still showing before a new one replaces this reference.
     */
    public static AlertDialog                dialog;

    /**
     * True from onPreExecute to onPostExecute of PostOnFacebookWallTask; isFbTaskFlag exposes it.
     */
    public static boolean                    fbTaskFlag              = false;

    public static boolean                    isKeepSelectedStatus    = false;
    public static boolean                    isSetOfflineFromPush    = false;

    public static boolean                    isNOOKBuild             = false;
    public static boolean                    isPlaybookBuild         = false;
    public static boolean                    isGoogleTV              = false;
    /**
     * Result of the GCM availability check in initMainAppVars, false also when that check throws.
     * adjustImplusSettingsIfNeeded turns push off when it is false, and onCreate registers with
     * GCM only when it is true.
     */
    public static boolean                    isPushApiAccessible     = false;

    /**
     * Stays null until calculateIsTabletUi runs; isTabletUI throws instead of guessing, so a
     * caller that runs too early fails at once.
     */
    private static Boolean                   isDeviceATablet         = null;

    public static boolean                    isScreenSecured         = false;

    public static boolean                    loggingWithPrivateDataEnabled = false;

    /**
     * volatile so the unsynchronized first read in getInstance sees the object the constructor
     * stored, even from another thread.
     */
    private static volatile IMplusApp        instance                = null;
    private static TransportManager          transportManager        = null;
    /**
     * Only one instance for application.
     */
    private static SecureKeyManager          mKeyManager             = null;
    private static ConnectionToGateManager   connectionToGateManager = null;
    private static TelephonyManagerAssistant telephonyManagerAssistant = null;
    private static ContactList               contactList             = null;
    private static Activity                  activeActivity          = null;
    /**
     * Masked screen-layout size written by cacheDeviceScreenSize. Until then it is the normal
     * size, which isSmallScreen counts as small and getSmilesSize maps to 35.
     */
    private static int                       androidScreenSize       = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    /**
     * Import progress dialog, created by displayInfoDBUpdate and cleared by
     * cancelDisplayInfoDBUpdate; getProgressDialog returns it while it is set.
     */
    private static SafeProgressDialog        progressDialog;
    private static String                    buildDateStr            = "";
    /**
     * Each Timer runs its tasks on its own background thread, so the reconnect, push and widget
     * timers never hold each other up. The matching TimerTask field keeps the pending task so it
     * can be cancelled; a cancelled TimerTask cannot be scheduled again, which is why every
     * scheduling call builds a new one.
     */
    private static final Timer               timerReconnect          = new Timer("main-reconnect-timer");
    private static TimerTask                 taskReconnect           = null;
    private static final Timer               timerPushInBackground   = new Timer("activate-push-in-bg");
    private static TimerTask                 taskPushInBackground    = null;
    private static final Timer               timerUpdateWidget       = new Timer("update-widget-timer");
    private static TimerTask                 taskUpdateWidget        = null;
    /**
     * Milliseconds before the startup auto-connect runs and before a widget refresh runs; the
     * short widget delay lets a burst of updateAllWidgets calls collapse into one refresh.
     */
    private static final int                 TIMER_RECONNECT_DELAY   = 2000;
    private static final int                 UPDATE_WIDGET_DELAY     = 100;
    /**
     * False at start. tryGoToPushMode and unblockAutostartOnForeground set it,
     * blockAutostartOnForeground clears it. While it is false, onAppToForeground only cancels the
     * push task and does not reconnect.
     */
    private static boolean                   autostartOnForeground   = false;
    /**
     * Read once in onCreate; disableReconectTimerAndPush clears it, which skips the startup
     * reconnect timer only if that call comes before this point.
     */
    private boolean                          isNeedReconnectTimer    = true;
    /**
     * Set by the reconnect task right before it starts auto-connect and never reset to false in
     * this class, so getIsTaskReconnectComplete stays true once the delay has elapsed.
     */
    private static boolean                   isTaskReconnectComplete;
    /**
     * Starts true, so an onAppToForeground call is ignored until onAppToBackground has run. Both
     * methods flip it first, which makes repeated calls in the same direction do nothing.
     */
    private static volatile boolean          isAppInForeground       = true;
    /**
     * The one listener added to the transport manager in onCreate and removed in onTerminate.
     * connectionFailed and registrationErrorOccured do all their work inside mHandler posts;
     * connectionSuccessful posts only its notification step; the other callbacks update contact
     * state or schedule widget refreshes directly.
     */
    private static NetListener               netListener             = new NetListener() {
                                                                         public void connectionSuccessful(final char trID, final String login,
                                                                                 final byte stat)
                                                                         {
                                                                             Logger.i(
                                                                                     "Connected to tr:" + trID + "; lgn: "
                                                                                             + login);
                                                                             // Looked up first because the ticker check further
                                                                             // down needs this account's descriptor.
                                                                             TransportDescriptor td = getTransport()
                                                                                     .getDescriptor(trID, login);

                                                                             // Taken only for transports where
                                                                             // isServiceSupportSecuredConference holds. The work
                                                                             // runs on its own thread so this callback returns
                                                                             // without waiting while the stored group chats of
                                                                             // the account are read.
                                                                             if(TransportDescriptor
                                                                                     .isServiceSupportSecuredConference(trID))
                                                                             {
                                                                                 new Thread("reload-key-for-contacts-not-in-address-book")
                                                                                 {
                                                                                     public void run()
                                                                                     {
                                                                                         List<DialogContent> dialogs = ConferenceStore
                                                                                                 .getInstance()
                                                                                                 .getAllGroupChatDialogs(trID, login);

                                                                                         if(dialogs.size() > 0)
                                                                                         {
                                                                                             for(DialogContent dialog : dialogs)
                                                                                             {
                                                                                                 Logger.i("Account " + TransportManager.getAccountKey(trID,
                                                                                                         login) + " was connected - process load key for conference " + dialog);

                                                                                                 List<String> cleKeys = dialog.getUsers();

                                                                                                 for(String cleKey : cleKeys)
                                                                                                 {
                                                                                                     ContactListElement cle = getContactList()
                                                                                                             .getElement(cleKey);

                                                                                                     // Members of a stored group chat who are not in this
                                                                                                     // account's contact list have their stored
                                                                                                     // public-key hash sent to the transport for a check;
                                                                                                     // contacts from the list are skipped. This repeats
                                                                                                     // on every successful connect.
                                                                                                     if(!cle.isFromCL())
                                                                                                     {
                                                                                                         getTransport().sendCheckContactPublicKey(
                                                                                                                 cle.getTransport(), cle.getLgn(),
                                                                                                                 cle.getID(), cle.getPublicKeyHash());
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 }.start();
                                                                             }
                                                                             // When this account may show a ticker, the push
                                                                             // system message notification is cancelled and the
                                                                             // status-bar icon recomputed, both posted to the
                                                                             // main thread.
                                                                             if(td.canShowTicker())
                                                                             {
                                                                                 mHandler.post(new Runnable() {
                                                                                     public void run()
                                                                                     {
                                                                                         Informer.getInformer().cancelMessageNotif(NotificationTypes.PUSH_SYSTEM_MESSAGE_NOTIFICATION_ID, "");
                                                                                         Informer.setIconInStatusBar();
                                                                                     }
                                                                                 });
                                                                             }
                                                                             // CONNECTION_FAILED_NOTIFICATION_ID is also the ID
                                                                             // under which connectionFailed shows its error
                                                                             // notification, so a successful connect removes an
                                                                             // error left for this account.
                                                                             Informer.getInformer().cancelErrorNotif(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID, trID + "", login);

                                                                             // Location listeners are switched on only when the
                                                                             // global status equals 7 after a connect; any other
                                                                             // status leaves them untouched.
                                                                             if(getTransport().getGlobalStatus() == 7)
                                                                             {
                                                                                 Logger.i("IMPlusApp::connectionSuccessful GlobalStatus: "
                                                                                         + getTransport().getGlobalStatus()
                                                                                         + ",so we enable location listeners");
                                                                                 Utils.enableLocationListeners();
                                                                             }
                                                                             // updateAllWidgets only schedules a timer task, so
                                                                             // calling it from this callback is fine on any
                                                                             // thread; the lock service and MainActivity are then
                                                                             // told about the connect.
                                                                             getInstance().updateAllWidgets(null);
                                                                             // wake and Wi-Fi locks are held while connected (released in push mode)
                                                                             startLockService();

                                                                             // update CL if MainAct is running
                                                                             MainActivity mainActivity = MainActivity.getInstance();
                                                                             if(mainActivity != null)
                                                                             {
                                                                                 mainActivity.transportConnected();
                                                                             }
                                                                         }

                                                                         @Override
                                                                         public void transportStateChanged(final TransportDescriptor trDesc)
                                                                         {
                                                                             Informer.setIconInStatusBar();
                                                                         }

                                                                         public void connectionFailed(final char trID, final String login,
                                                                                 final String reason, final boolean allowUserToReconnect,
                                                                                 final int code, final String url)
                                                                         {
                                                                             Logger.i("connectionFailed to tr = " + trID + "; reason: " + reason);
                                                                             // All remaining work runs on the main thread, since
                                                                             // it reads resources, writes settings, builds
                                                                             // intents and posts a notification.
                                                                             mHandler.post(new Runnable() {
                                                                                 public void run()
                                                                                 {
                                                                                     // Get screen name
                                                                                     String nickName = login;
                                                                                     // If the descriptor lookup throws, the login itself
                                                                                     // is used as the screen name in the message text.
                                                                                     try
                                                                                     {
                                                                                         TransportDescriptor td = getTransport().getDescriptor(trID,
                                                                                                 login);
                                                                                         nickName = td.getTransportDescriptorName();
                                                                                     }
                                                                                     catch(Exception e)
                                                                                     {
                                                                                     }

                                                                                     // Set to false only for code 11 on isBeep
                                                                                     // transports; then no notification is posted at all,
                                                                                     // while the icon and widgets are still refreshed
                                                                                     // below.
                                                                                     boolean needShowInStatusBar = true;

                                                                                     String msgText = TransportManager
                                                                                             .getTransportName(trID)
                                                                                             + " ("
                                                                                             + nickName
                                                                                             + ")";
                                                                                     String connectionErrorStr = getInstance().getResources()
                                                                                             .getString(
                                                                                                     R.string.connecting_to_tr_failed,
                                                                                                     msgText);
                                                                                     String tickerText = connectionErrorStr;

                                                                                     // From Honeycomb on, the ticker stays the plain
                                                                                     // connection error, or for code 3 the
                                                                                     // authorization-failed text with the login in
                                                                                     // brackets; on older systems the reason is appended,
                                                                                     // so reason "timeout" gives the error string
                                                                                     // followed by ": timeout". Branches below may
                                                                                     // replace it again.
                                                                                     if(isRunningHoneycomb())
                                                                                     {
                                                                                         if(code == 3)
                                                                                         {
                                                                                             tickerText = getInstance()
                                                                                                     .getResources()
                                                                                                     .getString(
                                                                                                             R.string.autorization_failed)
                                                                                                     + " ( "
                                                                                                     + login
                                                                                                     + " )";
                                                                                         }
                                                                                     }
                                                                                     else
                                                                                     {
                                                                                         tickerText = connectionErrorStr + ": "
                                                                                                 + (reason != null ? reason : "");
                                                                                     }

                                                                                     Intent iErrorActivity = null;

                                                                                     // Code 3 on any transport rewinds the stored wizard
                                                                                     // to the phone step and marks it incomplete, so the
                                                                                     // notification opens WizardSicherActivity instead of
                                                                                     // the generic error screen.
                                                                                     if(code == 3)
                                                                                     {
                                                                                         // Store next wizard step and
                                                                                         // redirect to wizard activity
                                                                                         SettingsManager
                                                                                                 .setStringProperty("beepwizardstate",
                                                                                                         WizardStep1SetPhoneFragment.class
                                                                                                                 .getName());
                                                                                         SettingsManager.setStringProperty(
                                                                                                 "beepwizardtag", "wizard_phone");
                                                                                         SettingsManager.setBooleanProperty(
                                                                                                 "beepwizardcompleted", false);
                                                                                         iErrorActivity = new Intent(getInstance(),
                                                                                                 WizardSicherActivity.class);
                                                                                     }
                                                                                     else
                                                                                     {
                                                                                         // Codes 8 and 43 on isBeepOld transports show a
                                                                                         // registration-failed text with login and reason and
                                                                                         // open the wizard, but unlike codes 3 and 2 they
                                                                                         // leave the stored wizard step as it is.
                                                                                         if((code == 8 || code == 43)
                                                                                                 && TransportDescriptor.isBeepOld(trID))
                                                                                         {
                                                                                             tickerText = getInstance()
                                                                                                     .getResources()
                                                                                                     .getString(
                                                                                                             R.string.beep_registration_failed,
                                                                                                             login)
                                                                                                     + " "
                                                                                                     + (reason != null ? reason : "");
                                                                                             iErrorActivity = new Intent(getInstance(),
                                                                                                     WizardSicherActivity.class);
                                                                                         }
                                                                                         else if(code == 2
                                                                                                 && TransportDescriptor.isBeep(trID))
                                                                                         {
                                                                                             // Code 2 on isBeep transports gets its own text
                                                                                             // naming the login and, like code 3, rewinds the
                                                                                             // stored wizard to the phone step before targeting
                                                                                             // WizardSicherActivity.
                                                                                             tickerText = getInstance()
                                                                                                     .getResources()
                                                                                                     .getString(
                                                                                                             R.string.beep_used_onanotherdevice,
                                                                                                             login);
                                                                                             // Store next wizard step and
                                                                                             // redirect to wizard activity
                                                                                             SettingsManager
                                                                                                     .setStringProperty(
                                                                                                             "beepwizardstate",
                                                                                                             WizardStep1SetPhoneFragment.class
                                                                                                                     .getName());
                                                                                             SettingsManager.setStringProperty(
                                                                                                     "beepwizardtag",
                                                                                                     "wizard_phone");
                                                                                             SettingsManager.setBooleanProperty(
                                                                                                     "beepwizardcompleted", false);
                                                                                             iErrorActivity = new Intent(
                                                                                                     getInstance(),
                                                                                                     WizardSicherActivity.class);
                                                                                         }
                                                                                         else if(code == 11
                                                                                                 && TransportDescriptor.isBeep(trID))
                                                                                         {
                                                                                             //just ignore this code.
                                                                                             needShowInStatusBar = false;
                                                                                         }
                                                                                         else if(code == 14
                                                                                                 && TransportDescriptor
                                                                                                         .isBeepOld(trID))
                                                                                         {
                                                                                             // Code 14 on isBeepOld transports sets the account's
                                                                                             // Beep state to STATE_SMSLIMIT, then falls through
                                                                                             // to the generic ConnErrorActivity notification.
                                                                                             TransportDescriptor td = transportManager
                                                                                                     .getDescriptor(trID, login);
                                                                                             // changeBeepAccountState looks the descriptor up
                                                                                             // again and also ignores a missing one, so a null
                                                                                             // result here just leaves the state unchanged.
                                                                                             if(td != null)
                                                                                             {
                                                                                                 changeBeepAccountState(trID, login,
                                                                                                         TransportDescriptor.STATE_SMSLIMIT);
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                     // Every case not routed to the wizard and not
                                                                                     // silenced gets ConnErrorActivity with extras: the
                                                                                     // full error text with reason, whether the user may
                                                                                     // reconnect, the transport ID as a string and the
                                                                                     // login, plus fbLogin for transport 'F' and
                                                                                     // showBuyButton true only for code 41.
                                                                                     if(iErrorActivity == null && needShowInStatusBar)
                                                                                     {
                                                                                         iErrorActivity = new Intent(getInstance(),
                                                                                                 ConnErrorActivity.class);
                                                                                         Bundle b = new Bundle();
                                                                                         String retTxt = connectionErrorStr
                                                                                                 + ": "
                                                                                                 + (reason != null ? reason : "");
                                                                                         b.putString("errtext", retTxt);
                                                                                         b.putBoolean("reconnect",
                                                                                                 allowUserToReconnect);
                                                                                         b.putString("trtoconfigure", trID + "");
                                                                                         b.putString("login", login);
                                                                                         if(trID == 'F')
                                                                                         {
                                                                                             b.putString("fbLogin", login);
                                                                                         }
                                                                                         b.putBoolean("showBuyButton",
                                                                                                 code == 41);
                                                                                         iErrorActivity.putExtras(b);
                                                                                     }
                                                                                     // The notification is posted under
                                                                                     // CONNECTION_FAILED_NOTIFICATION_ID, the same ID
                                                                                     // connectionSuccessful cancels for this account, so
                                                                                     // a later successful connect clears it.
                                                                                     if(needShowInStatusBar)
                                                                                     {
                                                                                         Informer.displayConnErrorNotification(
                                                                                                 tickerText, iErrorActivity,
                                                                                                 Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID);
                                                                                     }

                                                                                     if(getTransport() != null)
                                                                                     {
                                                                                         TransportDescriptor td = getTransport()
                                                                                                 .getDescriptor(trID, login);
                                                                                         // An account that is in push mode gets the push
                                                                                         // variant of the status-bar icon through the true
                                                                                         // argument; otherwise the icon is recomputed
                                                                                         // normally.
                                                                                         if(td != null && td.getIsInPush())
                                                                                         {
                                                                                             Informer.setIconInStatusBar(true);
                                                                                         }
                                                                                         else
                                                                                         {
                                                                                             Informer.setIconInStatusBar();
                                                                                         }
                                                                                     }
                                                                                     else if(getTransport().getPoster() != null
                                                                                             && getTransport().getPoster()
                                                                                                     .isSessionEstablished()
                                                                                             || !SettingsManager.isPushActive())
                                                                                     {
                                                                                         Informer.setIconInStatusBar();
                                                                                     }
                                                                                     else
                                                                                     {
                                                                                         Informer.setIconInStatusBar(true);
                                                                                     }
                                                                                     getInstance().updateAllWidgets(null);
                                                                                 }//end run()
                                                                             });
                                                                         }

                                                                         // A missing descriptor is ignored, so a state change
                                                                         // for an account that no longer exists does nothing.
                                                                         private void changeBeepAccountState(final char trID,
                                                                                 final String login, final byte state)
                                                                         {
                                                                             Logger.d("Change state tr: " + trID + " lgn: " + login + " state:"
                                                                                     + state);
                                                                             TransportDescriptor trDesc = getTransport().getDescriptor(trID,
                                                                                     login);
                                                                             if(trDesc != null)
                                                                             {
                                                                                 trDesc.setBeepState(state);
                                                                             }
                                                                         }

                                                                         public void registrationErrorOccured(final String errMes)
                                                                         {
                                                                             // Only whether a licence is stored is logged, never
                                                                             // the licence value itself.
                                                                             Logger.i("Registration Error Occured :: msg = " + errMes
                                                                                     + "\n licence: "
                                                                                     + (StringUtils.isEmpty(SettingsManager.getLicence()) ? "none" : "<hidden>"));
                                                                             // On the main thread the stored licence key is
                                                                             // cleared and LicenceActivity opens with the error
                                                                             // under errMsg. The application context is not an
                                                                             // activity, so starting one from it requires
                                                                             // FLAG_ACTIVITY_NEW_TASK.
                                                                             mHandler.post(new Runnable() {
                                                                                 public void run()
                                                                                 {
                                                                                     SettingsManager.setStringProperty("LICENCE_KEY",
                                                                                             "");
                                                                                     Intent in = new Intent(getInstance(),
                                                                                             LicenceActivity.class);
                                                                                     Bundle extras = new Bundle();
                                                                                     extras.putString("errMsg", errMes);
                                                                                     in.putExtras(extras);
                                                                                     in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                     getInstance().startActivity(in);
                                                                                 }
                                                                             });
                                                                         }

                                                                         @Override
                                                                         public void transportDisconnected(char trID, String login)
                                                                         {
                                                                             // Contacts of the disconnected account are set
                                                                             // offline right away on the calling thread; only the
                                                                             // widget refresh is posted to the main thread.
                                                                             contactList.sendContactsToOffline(trID, login);
                                                                             mHandler.post(new Runnable() {
                                                                                 public void run()
                                                                                 {
                                                                                     getInstance().updateAllWidgets(null);
                                                                                 }
                                                                             });
                                                                         }

                                                                         // Called directly because updateAllWidgets is
                                                                         // synchronized and only schedules a timer task.
                                                                         @Override
                                                                         public void globalStatusChanged(byte newStatus, String psm)
                                                                         {
                                                                             getInstance().updateAllWidgets(null);
                                                                         }
                                                                     };
    /**
     * Set in onCreate when an existing install finds a stored APP_VER different from the current
     * one; later in onCreate it triggers dropLikeForFBAccounts.
     */
    private boolean                          installedNewVersion;
    BroadcastReceiver                        mScreenReceiver;
    /**
     * Whether a version newer than the installed one is known; computed in onCreate from the
     * stored updateversion and can be forced on through needUpdate().
     */
    private boolean                          needUpdate;
    /**
     * currVersion comes from the package and prevVersion from the APP_VER setting as the last
     * launch left it. initMainAppVars reads both before onCreate overwrites APP_VER, which is what
     * lets onCreate detect an upgrade.
     */
    private String                           currVersion             = "";
    private String                           prevVersion             = "";
    /**
     * Registered with Preferences in onCreate right after the first smiley refresh.
     */
    private final PreferencesListener        prefListener            = new PreferencesListener() {
        private final String[] keys = new String[] {
                    "chat_text_size" };

                                                                         @Override
                                                                         public void settingsChanged(String key)
                                                                         {
                                                                             // Smiley images are rebuilt only when the chat text
                                                                             // size changes; every other key is ignored.
                                                                             if(ArrayUtils.contains(keys, key))
                                                                             {
                                                                                 SmileysManager.updateSmylesImagesSync();
                                                                             }
                                                                         }
                                                                     };

    /**
     * Double-checked lazy access. The constructor stores itself in instance, so once Android has
     * created the Application this returns that object; the synchronized branch creates one only
     * when nothing has been stored yet.
     */
    public static IMplusApp getInstance()
    {
        if(instance == null)
        {
            synchronized(IMplusApp.class)
            {
                if(instance == null)
                {
                    instance = new IMplusApp();
                }
            }
        }
        return instance;
    }

    /**
     * Android creates this object before onCreate; storing it here makes getInstance return it
     * from then on, for static helpers and field initialisers alike.
     */
    public IMplusApp()
    {
        super();
        instance = this;
    }

    /**
     * Runs once per process in a fixed order: crash handler and logger first so later failures are
     * recorded; display, version and push values before the settings that read them; managers and
     * the existing-install check; then transport manager, key manager and contact list before the
     * listeners, timers and chat loading that use them.
     */
    public void onCreate()
    {
        super.onCreate();

        // Installed before any other step, so an uncaught exception later in startup or on any
        // thread reaches TopExceptionHandler.
        initCrashHandlers();
        Logger.initLogger(this, SettingsManager.isEnableVerboseLog());
        Logger.i("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Logger.d("+++ IMplusApp.onCreate();  processors: "
                + Runtime.getRuntime().availableProcessors() + ", currentDate: "
                + Utils.getCurrentDateStr());
        Logger.dumpMainLooper("Start", this);

        // Must come before adjustImplusSettingsIfNeeded, which reads isPushApiAccessible and
        // DENSITY, and before the version checks below, which use currVersion and prevVersion.
        initMainAppVars();
        adjustSystemProperties();
        adjustImplusSettingsIfNeeded();
        Utils.loadGateDiffFromSettings();

        // currBranch depends on the licence state, which adjustImplusSettingsIfNeeded may just
        // have cleared; prevBranch is what the previous launch stored.
        String currBranch = Branch.getName(SettingsManager.isLicenced());
        String prevBranch = SettingsManager.getStringProperty("APP_BRNCH", "");

        boolean isFirstStartAfterInstall = false;
        initManagers();

        // An install counts as existing when both a previous branch and version are stored, or
        // when the TRANSPORT_SETTINGS table already exists. Data with that table but no APP_VER
        // takes this path and is treated as an upgrade, because the empty prevVersion differs from
        // currVersion.
        if((!StringUtils.isEmpty(prevBranch) && !StringUtils.isEmpty(prevVersion))
                || SQLUtils.existsTable("TRANSPORT_SETTINGS"))
        {
            ThemeUtils.init();
            AvatarManager.prepareAvatarManagerAsync();

            // A readable database is opened and always closed around the setting changes below;
            // any exception inside is logged and startup continues, with installedNewVersion
            // possibly left false.
            IDataBase db = null;
            try
            {
                db = DBManager.openReadableDB();

                SettingsManager.invertAvatars();
                SettingsManager.setCompactMode();

                // A changed branch is only logged and stored; nothing else depends on it in this
                // method.
                if(!StringUtils.equals(currBranch, prevBranch))
                {
                    Logger.i("New branch was installed: " + currBranch
                            + ",  above previous: " + prevBranch);
                    SettingsManager.setStringProperty("APP_BRNCH", currBranch);
                }

                // Handle new version installation
                if(!StringUtils.equals(currVersion, prevVersion))
                {
                    Logger.i("New version installed above previous ver: " + prevVersion);
                    SettingsManager.setStringProperty("APP_VER", currVersion);

                    // reset rate app and reminder timer if not cancelled earlier
                    if(!SettingsManager.getBooleanProperty("cancelratedialog", false))
                    {
                        SettingsManager.setBooleanProperty("ratedialog", false);
                        SettingsManager.setLongProperty("remindtime", System
                                .currentTimeMillis() / 1000);

                        // Cleanup 'last rate the app dialog' timestamp
                        SettingsManager.setLongProperty("last_app_srash_time", 0);
                    }

                    // Set only after APP_VER has been rewritten, so the next launch sees equal
                    // versions and does not repeat the upgrade steps.
                    installedNewVersion = true;
                }
            }
            catch(Exception e)
            {
                Logger.e("Error while starting init DB procedure", e);
            }
            finally
            {
                DBManager.safeClose(db);
            }
        }
        else
        {
            // First launch: branch, version, rate-dialog state, reminder time in seconds and
            // install time in milliseconds are seeded, theme 2 is stored before ThemeUtils.init
            // reads it, and compact mode is adjusted to the screen.
            Logger.i("First launch of application, no saved branch and/or version");
            isFirstStartAfterInstall = true;
            SettingsManager.setStringProperty("APP_BRNCH", currBranch);
            SettingsManager.setStringProperty("APP_VER", currVersion);
            SettingsManager.setBooleanProperty("ratedialog", false);
            SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
            SettingsManager.setLongProperty("first-install-time", System.currentTimeMillis());
            SettingsManager
                    .setIntProperty("activity_theme", 2);
            ThemeUtils.init();
            setToCompactMode();
        }

        // updateversion holds the newest version seen earlier. Once the installed version has
        // caught up it is cleared; otherwise it stays and needUpdate remains true.
        String newestVersion = SettingsManager.getStringProperty("updateversion", "");
        needUpdate = isImplusUpdateAvailable(currVersion, newestVersion);

        if(StringUtils.isNotEmpty(newestVersion))
        {
            if(!needUpdate)
            {
                Logger.i("Version updated to " + currVersion);
                SettingsManager.setStringProperty("updateversion", "");
            }
            else
            {
                Logger.i("Need version update from " + currVersion + " to "
                        + newestVersion);
            }
        }

        // Registration happens only when the GCM check passed and push is enabled in settings;
        // Throwable is caught so a failing push service does not abort startup.
        if(isPushApiAccessible && SettingsManager.isPushEnabled())
        {
            try
            {
                GCMIntentService.registerInGCMService(this);
            }
            catch(Throwable e)
            {
                Logger.e("Can't register in GCM Push service", e);
            }
        }
        else
        {
            Logger.i("GCM >> Push not active. apiAccessible: " + isPushApiAccessible
                    + ", isPushEnabled: " + SettingsManager.isPushEnabled());
        }

        initTrackingServices();

        Logger.d("creating TM");
        // Built before the contact import, listener registration and reconnect timer, all of which
        // call it; the flag tells it whether this is the first launch after install.
        transportManager = new TransportManager(isFirstStartAfterInstall);

        Logger.d("creating RSA key manager");
        mKeyManager = new SecureKeyManager();

        Logger.d("creating CList");
        // Must exist before netListener is attached, because transportDisconnected calls
        // contactList directly.
        contactList = new ContactList();
        // Each account's stored contacts are listed at once, before a login brings the list again.
        for(TransportDescriptor td : transportManager.getDescriptors().values())
        {
            contactList.importContacts(td.getTrID(), td.getLogin(),
                    ContactListStore.getInstance().getContactListElementsFromDB(td.getTrID(), td.getLogin()));
        }
        transportManager.addNetListener(netListener);
        transportManager.startConnectivityReceiver();
        MessageManager.getInstance().registerNetListener();
        MessageLifeTimeManager.getInstance().registerNetListener();

        // Encrypted file records are read from the database once, here at startup.
        EncryptedFilesManager.getInstance().readFilesFromDB();

        connectionToGateManager = new ConnectionToGateManager();
        telephonyManagerAssistant = new TelephonyManagerAssistant();

        // Runs only on existing installs: after an upgrade the like flags of 'F' accounts are
        // reset, then the configured accounts are logged.
        if(!isFirstStartAfterInstall)
        {
            if(installedNewVersion)
            {
                dropLikeForFBAccounts();
            }

            logAccountsList(transportManager.getDescriptors().elements());
        }
        // Smiley refresh and listener registration share one catch, so a failing image update does
        // not stop startup, but then the preferences listener is not registered either.
        try
        {
            SmileysManager.updateSmylesImagesSync();
            Preferences.addPreferencesListener(prefListener);
        }
        catch(Throwable e)
        {
            Logger.e("Error while updating smileys at start-up", e);
        }

        // Skipped when disableReconectTimerAndPush ran earlier; scheduleReconnectTimer itself also
        // does nothing while push is active.
        if(isNeedReconnectTimer)
            scheduleReconnectTimer();

        // Chat loading runs on its own thread, so onCreate returns before stored dialogs are
        // restored.
        startLoadingChats();

        // The device contacts manager is registered only when a Beep account exists
        // (isBeepAccountExist).
        if(transportManager.isBeepAccountExist())
        {
            DeviceContactsManager.getInstance().register();
        }

        Utils.createNoMediaFiles();
        startScreenReceiver();
        logAppStartingInfo();
        Logger.d("End of the IMplusApp onCreate()");
    }

    /**
     * The managers are touched in order inside one try, so if one throws, those after it are not
     * initialised here and the error is only logged.
     */
    private void initManagers()
    {
        try
        {
            DBManager.getInstance();
            StatusManager.getInstance().addDefaultStatus();
            TemplateManager.addDefaultTemplatesEx();
            ConferenceStore.getInstance();
            DialogStore.getInstance();
            SuggestionProvider.initDataStorage();
        }
        catch(Exception e)
        {
            Logger.e("Error while init members", e);
        }
    }

    /**
     * Logs one line per account: "-" when disabled, "+" otherwise, then transport ID, login, "
     * (auto)" when autoconn is set, and the state after "st:". A null or empty enumeration logs
     * that no accounts exist.
     */
    private void logAccountsList(Enumeration<TransportDescriptor> accounts)
    {
        Logger.i("Configured accounts:");

        if(accounts != null && accounts
                .hasMoreElements())
        {
            while(accounts.hasMoreElements())
            {
                final TransportDescriptor tr_desc = accounts
                        .nextElement();
                final boolean autoConn = tr_desc.getBool("autoconn");
                final boolean disabled = tr_desc.isDisable();
                Logger.i("  " + (disabled ? "-" : "+") + String.valueOf(tr_desc.getTrID()) + ": " + tr_desc.getLogin()
                        + (autoConn ? " (auto)" : "") + " st: " + tr_desc.getState());
            }
        }
        else
        {
            Logger.i("  no accounts configured.");
        }
    }

    /**
     * Logs build, screen, memory and Wi-Fi sleep policy details once per start; getMemoryClass
     * reports the heap limit in megabytes.
     */
    private void logAppStartingInfo()
    {
        Logger.i("Application (re)started: " + APP_NAME);
        Logger.i("Version: " + currVersion + ",  " + buildDateStr);
        Logger.i("Screen size: " + getScreenSizeAsString() + ", DPI: " + getDPIAsString()
                + ",  OS ver: "
                + Build.VERSION.RELEASE + ", API lvl: " + Build.VERSION.SDK_INT);

        double diagonal = getDeviceScreenSizeInInches();
        Logger.i("Is Tablet UI: " + isTabletUI() + ", device screen diagonal: " + diagonal + " inch(es)");
        ActivityManager actMgr = (ActivityManager) getInstance().getSystemService(ACTIVITY_SERVICE);

        // Large memory class comes from API11.
        String largeMemClassStr = "";
        // getLargeMemoryClass exists only from API 11, so it sits in a separate annotated method
        // that is called only after the version check.
        if(isRunningHoneycomb())
            largeMemClassStr = getLargeMemoryClassAPI11(actMgr);

        Logger.i("Widget enabled: " + SettingsManager.isWidgetEnabled() + ",  memoryClass: " + actMgr.getMemoryClass() + largeMemClassStr);

        if(IMplusApp.isBelowMinimalBeepVersion())
            Logger.i("Current version of the IM+ were reduced below Beep minimal");

        try
        {
            // Settings.System.getInt returns the given 101 when the setting is missing; a failing
            // lookup is only warned about.
            int wifiSleepPolicy = Settings.System.getInt(getContentResolver(), LockService
                    .getWifiSleepPolicyConstant(), 101);
            Logger.d("system wifi sleep policy: " + wifiSleepPolicy);
        }
        catch(Exception e)
        {
            Logger.w("Can't get system wifi policy");
        }

        Logger.v("Device imID: " + device_imei);
    }

    @TargetApi(11)
    private static String getLargeMemoryClassAPI11(ActivityManager actMgr)
    {
        return ",  largeMemoryClass: " + actMgr.getLargeMemoryClass();
    }

    /**
     * Aligns stored settings with the device: push is forced off on API 7 or older, for
     * isNOOKBuild or isPlaybookBuild builds, or when the GCM check failed; empty tones get the
     * system default; an unlicensed state clears LICENCE_KEY; hidekeyboard is seeded once; then
     * the screen-size flags are set.
     */
    private void adjustImplusSettingsIfNeeded()
    {
        if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
        {
            SettingsManager.setPushEnabled(false);
        }

        if(isNOOKBuild || isPlaybookBuild || !isPushApiAccessible)
        {
            // disable push if needed
            SettingsManager.setPushEnabled(false);
        }

        // Fix for tone. At first launch it will not be set.

        if(SettingsManager.isToneEmpty())
        {
            // The same default notification URI goes to all four tone settings, so every tone has
            // a value after the first launch.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            SettingsManager.setStringProperty("tone", uri.toString());
            SettingsManager.setStringProperty("activechattone", uri.toString());
            SettingsManager.setStringProperty("systemnotificationstone", uri.toString());
            SettingsManager.setStringProperty("onlinenotificationstone", uri.toString());
        }

        // Clean up invalid licence
        if(!SettingsManager.isLicenced())
        {
            SettingsManager.setStringProperty("LICENCE_KEY", "");
        }

        // Add setting for hiding soft keyboard for older versions of Android
        if(!SettingsManager.isExistProperty("hidekeyboard"))
        {
            // Written only when absent, so a later user choice is kept: false from Honeycomb on,
            // true on older systems.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                SettingsManager.setBooleanProperty("hidekeyboard", false);
            }
            else
            {
                SettingsManager.setBooleanProperty("hidekeyboard", true);
            }
        }
        // Must run after initMainAppVars because it compares DENSITY with the default density.
        setToLargeScreenMode();
    }

    /**
     * Before Froyo, HTTP keep-alive is switched off for the whole process through the
     * http.keepAlive system property.
     */
    private static void adjustSystemProperties()
    {
        if(Utils.isBeforeFroyo())
        {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private void initCrashHandlers()
    {
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
    }

    public boolean isImplusUpdateAvailable(String currentVersion, String newestVersion)
    {
        try
        {
            if(StringUtils.isEmpty(currentVersion))
            {
                return true;
            }

            String sold = "";
            String snew = "";

            if(StringUtils.isNotEmpty(newestVersion))
            {
                boolean stopCheck = false;

                StringTokenizer stcurrent = new StringTokenizer(currentVersion, ".");
                StringTokenizer stnew = new StringTokenizer(newestVersion, ".");

                while(stcurrent.hasMoreTokens())
                {
                    sold = stcurrent.nextToken();
                    snew = "";

                    if(stnew.hasMoreElements())
                    {
                        snew = stnew.nextToken();
                    }

                    // Once a differing part is not larger, stopCheck ends further comparisons,
                    // while newest's parts are still consumed in step with the current ones.
                    if(!snew.equals(sold) && !stopCheck)
                    {
                        // Components made only of digits are compared by numeric value, other
                        // components by character.
                        if(StringUtils.isNumeric(snew) && StringUtils.isNumeric(sold) && snew.length() > 0 && sold.length() > 0
                                ? Long.parseLong(snew) > Long.parseLong(sold) : snew.compareTo(sold) > 0)
                        {
                            return true;
                        }

                        stopCheck = true;
                    }
                }
                // Reached only when no part was larger: a newest version with more parts than the
                // current one counts as newer.
                if(stnew.hasMoreTokens())
                {
                    return true;
                }
            }
        }
        catch(Exception e)
        {
            Logger.w("Errors while detecting is IM+ update available", e);
        }

        return false;
    }

    /**
     * Fills display, device and version values. Any Throwable is logged and only APP_NAME gets a
     * fallback; steps after the failing one keep their defaults, and if calculateIsTabletUi was
     * not reached, later isTabletUI calls throw.
     */
    private void initMainAppVars()
    {
        try
        {
            final Resources res = getResources();
            // Set global vars
            APP_NAME = res.getString(R.string.app_name_beep_mono);

            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            DENSITY = displayMetrics.densityDpi;
            RESDENSITY = displayMetrics.density;
            SCREEN_WIDTH = displayMetrics.widthPixels;
            SCREEN_HEIGHT = displayMetrics.heightPixels;

            PackageManager packageManager = getPackageManager();
            // A null package manager counts as not a TV device.
            isGoogleTV = packageManager != null && packageManager.hasSystemFeature("com.google.android.tv");

            try
            {
                isPushApiAccessible = GCMIntentService.checkIsGCMServiceAvailable(this);
            }
            catch(Throwable e)
            {
                isPushApiAccessible = false;
            }

            buildDateStr = Utils.readBuildDate();

            // Sets isDeviceATablet, which isTabletUI requires; cacheDeviceScreenSize then fills
            // androidScreenSize for the size helpers.
            calculateIsTabletUi();

            cacheDeviceScreenSize();
            currVersion = Utils.getApplicationVersion();
            prevVersion = SettingsManager.getStringProperty("APP_VER", "");

            device_imei = Utils.composeIMEI();
        }
        catch(Throwable e)
        {
            Logger.e("Fatal error while initing main app variables!", e);
            APP_NAME = "+IM+";
        }
    }

    /**
     * Flurry is initialised with the stats setting either way. Only with stats on does a session
     * start and one start event go out, named app-start-google-tv on TV devices and app-start
     * otherwise, carrying branch, tablet flag, rounded diagonal and DPI.
     */
    private void initTrackingServices()
    {
        boolean stats = SettingsManager.isClientStatsEnabled();

        //init flurry
        FlurryManager.initFlurry(stats);
        if(stats)
        {
            FlurryManager.startOrContinueFlurrySession(this, false);
            Map<String, String> params = new HashMap<String, String>();
            params.put("branch", getBranchModif());
            params.put("isTableUI", String.valueOf(isTabletUI()));
            params.put("screen_size_inch", getDeviceScreenSizeAsRoundedStr());
            params.put("screen_dpi", getDPIAsString());
            Logger.i("logging flurry start event: " + params);
            FlurryManager.logEvent(isGoogleTV ? "app-start-google-tv" : "app-start", params);
        }
    }

    /**
     * Background thread named restore-dlgs: stored dialogs, then group chats, then unread dialogs,
     * with yields in between so other threads get a turn. When done it forces a widget update of
     * the unread count and asks MainActivity on the main thread to redraw its chats.
     */
    private void startLoadingChats()
    {
        // Load stored dialogs and messages in a background thread
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Logger.i("Start loading stored dialogs and messages...");
                loadStoredDialogs();
                Thread.yield();
                loadGroupChats();
                Thread.yield();
                loadUnreadMessagesDialogs();
                Thread.yield();
                if(isTabletUI())
                {
                    restoreLastDialog();
                }
                Logger.i("... finish loading all stored dialogs and messsages, total unread counter: "
                        + MainActivity.getNewMessageCounter());
                Bundle bundle = new Bundle();
                bundle.putBoolean("forceUpdateUnreadCount", true);
                getInstance().updateAllWidgets(bundle);
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(MainActivity.getInstance() != null)
                        {
                            MainActivity.getInstance().invalidateChats();
                        }
                    }
                });
            }
        }, "restore-dlgs").start();
    }

    /**
     * When MainActivity exists it is asked on the main thread to select the last active chat;
     * otherwise the last dialog's key is handed to MainActivity in a bundle under DIALOG_ID.
     * Called only when isTabletUI is true.
     */
    private void restoreLastDialog()
    {
        MainActivity mainActivity = MainActivity.getInstance();

        if(mainActivity != null)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    mainActivity.findAndSetLastActiveChat();
                }
            });
        }
        else
        {
            DialogContent dlg = DialogManager.getLastDialog();
            if(dlg != null)
            {
                Logger.i("Restoring last dialog for tabletUI, dlgKey: "
                        + dlg.getDialogKey());
                Bundle bundle = new Bundle();
                bundle.putString("DIALOG_ID", dlg.getDialogKey());
                MainActivity.setBundle(bundle);
            }
        }
    }

    /**
     * For each account, dialogs with unread messages go through addOrMergeDialog, the same call
     * loadStoredDialogs uses, so they meet the dialogs already loaded.
     */
    private void loadUnreadMessagesDialogs()
    {
        Enumeration<TransportDescriptor> t = transportManager
                .getDescriptors().elements();

        while(t.hasMoreElements())
        {
            TransportDescriptor transportDescriptor = t.nextElement();

            char trID = transportDescriptor.getTrID();
            String login = transportDescriptor.getLogin();

            List<DialogContent> list = MessageManager.getInstance().getUnreadMsgDialog(trID,
                    login);
            if(list.size() > 0)
            {
                Logger.i("Unread messages: account "
                        + TransportManager.getAccountKey(trID, login)
                        + " has: "
                        + list.size());
                for(DialogContent dialog : list)
                {
                    DialogManager.addOrMergeDialog(dialog);
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Per account, stored dialogs are first checked pairwise for two dialogs owned by the same
     * contact element and merged in the database; the rest then get their last messages restored
     * and are added to the dialog manager.
     */
    private void loadStoredDialogs()
    {
        Enumeration<TransportDescriptor> t = transportManager
                .getDescriptors().elements();

        while(t.hasMoreElements())
        {
            TransportDescriptor trDesc = t.nextElement();
            if(trDesc != null)
            {
                char trID = trDesc.getTrID();
                String login = trDesc.getLogin();

                List<DialogContent> list = DialogStore.getDialogs(login, trID);

                // merge duplicate dialogs of the same contact
                boolean[] duplicates = new boolean[list.size()];
                for(int i = 0; i < list.size(); i++)
                {
                    duplicates[i] = false;
                }
                // Pairwise scan: each unmarked i is compared with every later unmarked j. An entry
                // marked in duplicates was merged away and is skipped both here and when
                // restoring.
                for(int i = 0; i < list.size() - 1; i++)
                {
                    if(!duplicates[i])
                    {
                        for(int j = i + 1; j < list.size(); j++)
                        {
                            if(!duplicates[j])
                            {
                                DialogContent d1 = list.get(i);
                                DialogContent d2 = list.get(j);

                                // Equal dialog keys are only logged and both entries stay.
                                // Different keys with the same owner element count as duplicates;
                                // b1 and b2 tell whether each dialog's ID equals that owner key.
                                if(d1.getDialogKey().equals(d2.getDialogKey()))
                                {
                                    Logger.d("Two dialogs in DB with the same dlgKey " + d1.getDialogKey());
                                }
                                else if(StringUtils.equals(d1.getCleOwnerDialog(), d2.getCleOwnerDialog()))
                                {
                                    boolean b1 = StringUtils.equals(d1.getDialogID(), d1.getCleOwnerDialog());
                                    boolean b2 = StringUtils.equals(d2.getDialogID(), d2.getCleOwnerDialog());
                                    Logger.d("duplicate found. b1 = " + b1 + " b2 = "
                                            + b2);
                                    Logger.d("duplicate found. d1.dlgId: " + d1.getDialogID() + " d2.dlgId: "
                                            + d2.getDialogID());

                                    // Only d1 uses the owner key: its messages move into d2 and d1
                                    // is dropped. Because d1 is gone, the inner loop breaks and
                                    // the scan moves to the next i.
                                    if(b1 && !b2)
                                    {
                                        Logger.d("transfer messages d1 -> d2, remove d1");
                                        replaceDialogInCLE(d1, d2.getDialogID());
                                        DialogStore.getInstance().transferMessages(d1, d2);
                                        DialogStore.getInstance().dropDialog(d1);

                                        duplicates[i] = true;
                                        break;
                                    }
                                    else if(!b1 && b2)
                                    {
                                        // Only d2 uses the owner key: the mirror case, d2's
                                        // messages move into d1, d2 is dropped, and the scan
                                        // continues comparing d1 with later entries.
                                        Logger.d("transfer messages d2 -> d1, remove d2");
                                        replaceDialogInCLE(d2, d1.getDialogID());
                                        DialogStore.getInstance().transferMessages(d2, d1);
                                        DialogStore.getInstance().dropDialog(d2);

                                        duplicates[j] = true;
                                    }
                                    else if(!b1 && !b2) // classic skype duplicate
                                    {
                                        // Neither uses the owner key: messages of both move to a
                                        // dialog whose ID is the owner key, d1 is renamed to it
                                        // and d2 dropped. IDs "a" and "b" with owner "c" end as
                                        // one dialog "c".
                                        Logger.d("classic skype duplicate");
                                        // transfer messages from both to cleOwnerDialog, drop d2 and reuse d1
                                        String newDlgId = d1.getCleOwnerDialog();
                                        replaceDialogInCLE(d1, newDlgId);
                                        MessageManager.getInstance().transferMessagesToDialog(
                                                trID, login, d1.getDialogID(), newDlgId);
                                        MessageManager.getInstance().transferMessagesToDialog(
                                                trID, login, d2.getDialogID(), newDlgId);
                                        DialogStore.getInstance().replaceDialogIdInDB(d1,
                                                d1.getDialogID(), newDlgId);
                                        DialogStore.getInstance().dropDialog(d2);
                                        d1.setDialogID(d1.getCleOwnerDialog());

                                        duplicates[j] = true;
                                    }
                                    else
                                    {
                                        // Both use the owner key: only the element's reference to
                                        // d2 is pointed at d1's ID and d2 is skipped on restore;
                                        // no messages move and d2 stays in the database.
                                        replaceDialogInCLE(d2, d1.getDialogID());
                                        duplicates[j] = true;
                                    }
                                }
                            }
                        }
                    }
                }

                if(list.size() > 0)
                {
                    Logger.i("Stored dialogs: account "
                            + TransportManager.getAccountKey(trID, login)
                            + " has: "
                            + list.size());
                    // Sums the time spent in Thread.yield between dialogs, logged to show how long
                    // the loop gave way to other threads.
                    long yieldTime = 0;
                    for(int i = 0; i < list.size(); i++)
                    {
                        DialogContent dlg = list.get(i);
                        if(dlg != null && !duplicates[i])
                        {
                            dlg.restoreLastMessagesFromDB();
                            DialogManager.addOrMergeDialog(dlg);
                            long yieldStart = System.currentTimeMillis();
                            Thread.yield();
                            yieldTime += System.currentTimeMillis() - yieldStart;
                        }
                    }
                    Logger.i("Done restoring chat messages for "
                            + TransportManager.getAccountKey(trID, login)
                            + ".  Yield-time: " + yieldTime + " ms.");
                    // The chat list is refreshed once per account, after all its dialogs are
                    // added.
                    ChatsFragment.refreshIfActive();
                }
            }
        }
    }

    /**
     * Points the owning contact element from the old dialog ID to the new one; a null owner key
     * does nothing and a missing element is only logged.
     */
    private void replaceDialogInCLE(DialogContent oldDialog, String newDialogId)
    {
        String cle1 = oldDialog.getCleOwnerDialog();
        Logger.d("cle1 = " + cle1);
        if(cle1 != null)
        {
            ContactListElement user = getContactList().getElement(cle1);
            if(user == null)
                Logger.d("user not found for cle = " + cle1);
            else
                user.replaceDialog(oldDialog.getDialogID(), newDialogId);
        }
    }

    /**
     * Per account, only group chats not marked hidden are restored with their last messages; the
     * chat list is refreshed once per account that had any.
     */
    private void loadGroupChats()
    {
        Enumeration<TransportDescriptor> t = transportManager
                .getDescriptors().elements();

        while(t.hasMoreElements())
        {
            TransportDescriptor transportDescriptor = t.nextElement();
            if(transportDescriptor != null)
            {
                char trID = transportDescriptor.getTrID();
                String login = transportDescriptor.getLogin();

                List<DialogContent> dialogs = ConferenceStore.getInstance()
                        .getNotHiddenGroupChats(login, trID);
                if(dialogs.size() > 0)
                {
                    Logger.i("Stored groupchats: account "
                            + TransportManager.getAccountKey(trID, login)
                            + " has: "
                            + dialogs.size());
                    for(DialogContent dialog : dialogs)
                    {
                        dialog.restoreLastMessagesFromDB();
                        DialogManager.addOrMergeDialog(dialog);
                        Thread.yield();
                    }
                    ChatsFragment.refreshIfActive();
                }
            }
        }
    }

    /**
     * One decimal place: a 4.589-inch diagonal gives Math.round(45.89) = 46, then 4.6.
     */
    private String getDeviceScreenSizeAsRoundedStr()
    {
        return String.valueOf(Math.round(getDeviceScreenSizeInInches() * 10d) / 10d);
    }

    /**
     * For every account on transport 'F' the stored like flag is set to false; onCreate calls this
     * after a version upgrade.
     */
    private void dropLikeForFBAccounts()
    {
        Enumeration<TransportDescriptor> en = getTransport().getDescriptors().elements();
        TransportDescriptor desc;
        while(en.hasMoreElements())
        {
            desc = en.nextElement();
            if(desc.getTrID() == 'F')
            {
                SettingsManager.setBooleanLikeKey(desc.getTrID(), desc.getLogin(), false);
            }
        }
    }

    /**
     * Shows progressView while running and hides it afterwards; INVISIBLE keeps its layout space.
     * doInBackground only calls likeApp, which logs, and always returns 1.
     */
    public static class PostOnFacebookWallTask extends AsyncTask<String, Integer, Integer> {
        private View progressView;

        public PostOnFacebookWallTask(View progressView)
        {
            this.progressView = progressView;
        }

        @Override
        protected Integer doInBackground(String... arg0)
        {
            likeApp();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(progressView != null)
            {
                progressView.setVisibility(View.INVISIBLE);
            }
            fbTaskFlag = false;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            if(progressView != null)
            {
                progressView.setVisibility(View.VISIBLE);
            }
            fbTaskFlag = true;
            super.onPreExecute();
        }
    }

    /**
     * Does nothing without a transport manager, or when a Beep account exists and exactly one
     * account is connected. If the global status is none of 5, 2 or 3 and auto-away is on, status
     * 2 is set with the push auto-away text or the away string; otherwise the current status and
     * text are stored as the previous ones.
     */
    public static void setAutowayStatus()
    {
        TransportManager transportManager = getTransport();
        if(transportManager == null)
            return;
        if(transportManager.isBeepAccountExist() && transportManager.getConnectedAccounts(false).size() == 1)
            return;
        if(transportManager.getGlobalStatus() != 5 &&
                transportManager.getGlobalStatus() != 2 &&
                transportManager.getGlobalStatus() != 3)
        {
            if(SettingsManager.isAutoAwayEnabled())
            {
                String status = SettingsManager.getPushAutoawayText();
                if(!StringUtils.isNotEmpty(status))
                    status = getInstance().getString(R.string.st_away);
                transportManager.setGlobalStatus((byte) 2, status, false);
            }
        }
        else
        {
            SettingsManager.setPrevGlobalPsm(transportManager.getGlobalStatusPsm());
            SettingsManager.setPrevGlobalStatus(transportManager.getGlobalStatus());
        }
    }

    /**
     * Reads the stored previous status (1 when none) and text, and reapplies them only when the
     * status is none of 5, 2 or 3 and auto-away is on; the same single-account guard as
     * setAutowayStatus applies.
     */
    public static void restorePrevGlobalStatus()
    {
        TransportManager transportManager = getTransport();
        if(transportManager == null)
            return;
        if(transportManager.isBeepAccountExist() && transportManager.getConnectedAccounts(false).size() == 1)
            return;
        byte st = SettingsManager.getPrevGlobalStatus((byte) 1);
        if(st != 5 && st != 2 && st != 3)
        {
            if(SettingsManager.isAutoAwayEnabled())
            {
                String psm = SettingsManager.getPrevGlobalPsm("On Android with IM+");
                transportManager.setGlobalStatus(st, psm, false);
            }
        }
    }

    /**
     * Always returns false.
     */
    public static boolean isNotForShowRateAndLike()
    {
        return false;
    }

    public String getCurVersion()
    {
        return currVersion;
    }

    public String getPrevVersion()
    {
        return prevVersion;
    }

    /**
     * Throws NullPointerException when called before calculateIsTabletUi; afterwards it returns
     * the cached value.
     */
    public static boolean isTabletUI()
    {
        if(isDeviceATablet == null)
        {
            throw new NullPointerException("calculateIsTabletUi should be invoked on on start of application before method isTabletUI");
        }

        return isDeviceATablet;
    }

    /**
     * Always stores false, so isTabletUI returns false once startup has set it.
     */
    private static void calculateIsTabletUi()
    {
        isDeviceATablet = false;
    }

    /**
     * @return the value indicating the device's screen size, diagonal. In inches.
     */
    private static double getDeviceScreenSizeInInches()
    {
        double result;

        try
        {
            DisplayMetrics dm = getInstance().getResources().getDisplayMetrics();

            // Inches per side are pixels divided by that axis's dpi: 1080x1920 at 480 dpi gives
            // 2.25 and 4.0, a diagonal of about 4.59. Any failure returns 0.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

            result = size;
        }
        catch(Throwable exception)
        {
            Logger.e("Failed to compute screen size", exception);

            result = 0;
        }

        return result;
    }

    /**
     * Runs only while push is not active: cancels a pending task, then schedules one that after
     * 2000 ms marks the delay complete and starts auto-connect. Scheduling errors are only warned
     * about.
     */
    private void scheduleReconnectTimer()
    {
        if(!SettingsManager.isPushActive())
        {
            try
            {
                cancelTaskReconnect("IMplusApp->scheduleReconnectTimer");
                taskReconnect = new TimerTask() {
                    public void run()
                    {
                        Logger.d("Reconnect delay timer complete.");
                        isTaskReconnectComplete = true;
                        getTransport().startAutoConnect(true);
                    }
                };
                timerReconnect.schedule(taskReconnect, TIMER_RECONNECT_DELAY);
                Logger.d("Reconnect delay timer scheduled.");
            }
            catch(Throwable e)
            {
                Logger.w("Error scheduling reconnect delay timer, probably it's already scheduled.");
            }
        }
    }

    /**
     * Synchronized on the class so cancelling and clearing the field happen together; a task that
     * already ran is simply cleared.
     */
    public static synchronized void cancelTaskReconnect(String source)
    {
        if(taskReconnect != null)
        {
            taskReconnect.cancel();
            taskReconnect = null;
            Logger.i("Reconnect delay task was canceled: " + source);
        }
    }

    public boolean getIsTaskReconnectComplete()
    {
        return isTaskReconnectComplete;
    }

    /**
     * Any pending push task is cancelled first. The delay comes from the push_bg_timer string
     * setting, 60000 ms when absent; a value that is not an integer throws, which is caught, so no
     * task is scheduled.
     */
    private static synchronized void schedulePushTimer()
    {
        if(taskPushInBackground != null)
        {
            taskPushInBackground.cancel();
            taskPushInBackground = null;
        }

        try
        {
            int delay = Integer.parseInt(SettingsManager.getStringProperty("push_bg_timer", String.valueOf(60000)));
            timerPushInBackground.schedule(taskPushInBackground = new TimerTask() {
                public void run()
                {
                    tryGoToPushMode();
                }
            }, delay);
            Logger.d("Push in bg timer scheduled with delay " + delay);
        }
        catch(Throwable e)
        {
            Logger.w("Error scheduling push in bg timer, probably it's already scheduled.");
        }
    }

    /**
     * Runs on the timer thread. With push active it disconnects transports into push, stops the
     * connectivity receiver, shows the push icon, stops the lock service, stops the screen
     * receiver while in background, applies auto-away and stores dialog and conference state.
     * Either way it clears the task field and sets autostartOnForeground, so the next foreground
     * call reconnects.
     */
    private static void tryGoToPushMode()
    {
        Logger.i("Going to Push mode...");

        if(SettingsManager.isPushActive())
        {
            Logger.i("Stoping transports...");
            transportManager.goToPushAndDisconnect();
            transportManager.stopConnectivityReceiver();
            Informer.setIconInStatusBar(true);
            stopLockService();

            // The screen receiver stays registered if the app is already back in the foreground
            // when the timer fires.
            if(Utils.isApplicationInBackground())
            {
                getInstance().stopScreenReceiver();
            }

            setAutowayStatus();
            DialogManager.storeDialogsWithUnreadInfo();
            DialogManager.storeConferencesBeforeGoinToPush();
        }
        else if(SettingsManager.isPushEnabled())
        {
            Logger.w("No push token when push enabled, Push mode is NOT possible at the moment");
        }

        // Cleared under the class lock that schedulePushTimer and cancellPushInBackground also
        // use.
        synchronized(IMplusApp.class)
        {
            taskPushInBackground = null;
        }

        autostartOnForeground = true;
    }

    /**
     * Detaches netListener and the message manager's listener, then hands exit to
     * ExitApplicationProcessor; if that throws, all notifications are cancelled and the lock
     * service stopped.
     */
    public void onTerminate()
    {
        Logger.d("+++ IMplusApp.onTerminate();");
        super.onTerminate();

        transportManager.removeNetListener(netListener);
        if(MessageManager.getInstance() != null)
        {
            MessageManager.getInstance().unregisterNetListener();
        }
        MessageManager.getInstance().unregisterNetListener();

        try
        {
            ExitApplicationProcessor.getInstance().exit("ImplusApp->onTerminate");
        }
        catch(Throwable t)
        {
            Logger.e("Error while exiting application in onTernimate()!", t);
            Informer.cancelAll();
            stopLockService();
        }
    }

    /**
     * Both use the application object as context and address LockService by class, so every start
     * and stop targets the same service.
     */
    public static void startLockService()
    {
        Context context = IMplusApp.getInstance();
        Intent intent = new Intent(context, LockService.class);
        context.startService(intent);
    }

    public static void stopLockService()
    {
        Context context = IMplusApp.getInstance();
        Intent intent = new Intent(context, LockService.class);
        context.stopService(intent);
    }

    /**
     * Frees the avatar and smiley caches and SQLite's spare memory, then logs memory state with
     * uptime, compact mode, the smiley setting and the contact count, null when no list exists.
     */
    public void onLowMemory()
    {
        super.onLowMemory();
        Logger.d("+++ IMplusApp.onLowMemory();");

        // clear avatar cache
        AvatarManager.clearAvatarCache();

        // clear smiley cache
        SmileysManager.clearCache();

        // cleanup DB reader and wtiter cached result set
        SQLiteDatabase.releaseMemory();
        Logger.logMemoryState(getUpTimeStr(),
                !SettingsManager.isCompactModeDisabled(),
                SettingsManager.needShowSmiles(),
                getContactList() != null ? getContactList().size() : null);
    }

    /**
     * Without a usable activity the message becomes a long toast. Otherwise, on the main thread, a
     * showing default dialog is removed, a new alert with an OK button replaces dialog, and the
     * activity is asked to show DEFAULT_DIALOG_ID. Failures are logged together with the message.
     */
    public void displayInfoAlert(final String message, final DialogInterface.OnClickListener onClickListener)
    {
        if(activeActivity == null || activeActivity.isFinishing())
        {
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(IMplusApp.getInstance(), message, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if(dialog != null && dialog.isShowing() && activeActivity != null
                            && !activeActivity.isFinishing())
                        activeActivity.removeDialog(IMplusActivity.DEFAULT_DIALOG_ID);

                    dialog = new AlertDialog.Builder(activeActivity).setMessage(message)
                            .setPositiveButton(getInstance().getResources()
                                    .getString(R.string.ok), getClickListener())
                            .create();
                    if(activeActivity != null && !activeActivity.isFinishing())
                        activeActivity.showDialog(IMplusActivity.DEFAULT_DIALOG_ID);
                }
                catch(Exception e)
                {
                    Logger.e("Can't show DEFAULT_DIALOG_ID with message: " + message);
                }
            }

            // Uses the caller's listener when given; otherwise OK only removes the default dialog
            // from the active activity.
            private DialogInterface.OnClickListener getClickListener()
            {
                return onClickListener == null ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UIUtils.removeDefaultDialog(activeActivity);
                    }
                } : onClickListener;
            }
        });
    }

    /**
     * Needs a live activity. Builds a non-cancelable progress dialog with the import message and
     * asks the activity to show dialog 26; failures only log a warning.
     */
    public void displayInfoDBUpdate()
    {
        if(activeActivity == null)
        {
            return;
        }
        else if(activeActivity.isFinishing())
        {
            return;
        }

        try
        {
            progressDialog = new SafeProgressDialog(activeActivity);
            progressDialog.setMessage(getString(R.string.import_message_history));
            progressDialog.setCancelable(false);
            if(!activeActivity.isFinishing())
            {
                activeActivity.showDialog(26);
            }
        }
        catch(Exception e)
        {
            Logger.w("Can't show DB update dialog message");
        }
    }

    /**
     * Cancels the DB update progress dialog if it is shown.
     */
    public void cancelDisplayInfoDBUpdate()
    {
        if(progressDialog != null)
        {
            UIUtils.safeDialogCancel(progressDialog);
            progressDialog = null;
        }
    }

    public static void setActiveActivity(Activity value)
    {
        activeActivity = value;
    }

    public static Activity getActiveActivity()
    {
        return activeActivity;
    }

    public static boolean isBelowMinimalBeepVersion()
    {
        return false;
    }

    /**
     * Asks the active activity whether it is active, testing its type in order; no activity, an
     * unsupported type or an exception all give false.
     */
    public boolean isApplicationActive()
    {
        if(activeActivity != null)
        {
            try
            {
                if(activeActivity instanceof IMplusActivity)
                {
                    return IMplusActivity.isActive();
                }
                else if(activeActivity instanceof IMplusListActivity)
                {
                    return ((IMplusListActivity) activeActivity).isActive();
                }
                else if(activeActivity instanceof Preferences)
                {
                    return ((Preferences) activeActivity).isActive();
                }
                else if(activeActivity instanceof PreferencesTablet)
                {
                    return ((PreferencesTablet) activeActivity).isActive();
                }
                else if(activeActivity instanceof BaseFragmentActivity)
                {
                    return ((BaseFragmentActivity) activeActivity).isActive();
                }
                else
                {
                    Logger.w("method isActive() called for unsupported type of activity: "
                            + activeActivity.getClass().getName());
                }
            }
            catch(Exception err)
            {
                Logger.w("isApplicationActive Err: ", err);
            }
        }

        return false;
    }

    /**
     * These static getters return null until onCreate has built the objects.
     */
    public static TransportManager getTransport()
    {
        return transportManager;
    }

    public static ConnectionToGateManager getConnectionToGateManager()
    {
        return connectionToGateManager;
    }

    public static TelephonyManagerAssistant getTelephonyManagerAssistant()
    {
        return telephonyManagerAssistant;
    }

    public static ContactList getContactList()
    {
        return contactList;
    }

    public static String appBuildDate()
    {
        return buildDateStr;
    }

    /**
     * Small and normal layouts both count as small.
     */
    public static boolean isSmallScreen()
    {
        return androidScreenSize == Configuration.SCREENLAYOUT_SIZE_SMALL
                || androidScreenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Returns the import progress dialog while it exists; otherwise, on API 7 or older with an
     * active activity, a one-button alert about the updated database; otherwise null.
     */
    public static Dialog getProgressDialog()
    {
        Dialog dialog = null;
        if(progressDialog != null)
        {
            dialog = progressDialog;
        }
        else if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1
                && activeActivity != null
                && activeActivity.getResources() != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activeActivity);
            builder.setMessage(activeActivity.getResources().getString(R.string.sdk7_db_updated))
                    .setPositiveButton(activeActivity.getResources().getString(R.string.ok), null);
            dialog = builder.create();
        }
        return dialog;
    }

    private static void cacheDeviceScreenSize()
    {
        // The mask keeps only the size bits of screenLayout and drops the other layout flags.
        androidScreenSize = getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Only writes a log line.
     */
    public static void likeApp()
    {
        Logger.i("Post comment to FB feed");
    }

    /**
     * Only ever turns compact mode off: for small screens, and for normal screens at or below the
     * default density of 160 dpi. Other sizes keep the stored value.
     */
    public void setToCompactMode()
    {
        int mode = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(mode == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            SettingsManager.setBooleanProperty("compactmode", false);
        }
        else if(mode == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            if(DENSITY <= DisplayMetrics.DENSITY_DEFAULT)
            {
                SettingsManager.setBooleanProperty("compactmode", false);
            }
        }
    }

    /**
     * Logs the branch on every call before returning it.
     */
    public static String getBranchModif()
    {
        String trueBranch = Branch.getName(SettingsManager.isLicenced());
        Logger.i("App branch: " + trueBranch);
        return trueBranch;
    }

    /**
     * Each flag is written once, only when absent and only as true: largescreen for normal screens
     * above the default density and for large or xlarge ones, xlargescreen for xlarge. The screen
     * size settings are then re-read.
     */
    private void setToLargeScreenMode()
    {
        if(!SettingsManager.isExistProperty("largescreen"))
        {
            int mode = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if(mode == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            {
                if(DENSITY > DisplayMetrics.DENSITY_DEFAULT)
                {
                    SettingsManager.setBooleanProperty("largescreen", true);
                }
            }
            else if(mode == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || mode == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            {
                SettingsManager.setBooleanProperty("largescreen", true);
            }
        }
        if(!SettingsManager.isExistProperty("xlargescreen"))
        {
            int mode = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if(mode == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            {
                SettingsManager.setBooleanProperty("xlargescreen", true);
            }
        }
        SettingsManager.readScreenSize();
    }

    public static boolean isRunningHoneycomb()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isRunningIceCreamSandwich()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isRunningJellyBean()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public boolean isExistUpdate()
    {
        return needUpdate;
    }

    public void needUpdate()
    {
        needUpdate = true;
    }

    public static boolean isFbTaskFlag()
    {
        return fbTaskFlag;
    }

    /**
     * Formats time since class load: under a minute in seconds, under an hour in whole minutes,
     * under a day in hours, otherwise days. Integer division truncates to tenths first: 4000 s
     * gives 40000 / 3600 = 11, shown as 1.1 h.
     */
    public static String getUpTimeStr()
    {
        String s;
        long deltaSec = (System.currentTimeMillis() - upTime) / 1000;
        if(deltaSec < 60)
        {
            s = deltaSec + " s";
        }
        else if(deltaSec < 3600)
        {
            s = (deltaSec / 60) + " m";
        }
        else if(deltaSec < 86400)
        {
            double hours = (10 * deltaSec / 3600);
            hours = Math.round(hours) / 10d;
            s = hours + " h";
        }
        else
        {
            double days = (10 * deltaSec / 86400);
            days = Math.round(days) / 10d;
            s = days + " days";
        }

        return s;
    }

    /**
     * Smiley size by layout: 35 for small and normal, 50 for large, 40 for anything else, xlarge
     * included.
     */
    public static int getSmilesSize()
    {
        int i;
        switch(androidScreenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                i = 35;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                i = 50;
                break;
            default:
                i = 40;
        }
        return i;
    }

    public static String getScreenSizeAsString()
    {
        String s;
        switch(androidScreenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                s = "small_screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                s = "normal_screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                s = "large_screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                s = "xlarge_screen";
                break;
            default:
                s = "unknown";
        }
        return s;
    }

    /**
     * Densities 120, 160, 240 and 320 get their bucket names; any other value, such as 480, gives
     * "unknown dpi: 480".
     */
    public static String getDPIAsString()
    {
        return DENSITY == DisplayMetrics.DENSITY_LOW
                ? "ldpi" : DENSITY == DisplayMetrics.DENSITY_MEDIUM
                ? "mdpi" : DENSITY == DisplayMetrics.DENSITY_HIGH
                ? "hdpi" : DENSITY == DisplayMetrics.DENSITY_XHIGH
                ? "xhdpi" : "unknown dpi: " + DENSITY;
    }

    /**
     * Does nothing while the widget setting is off. Each call cancels the pending refresh and
     * schedules a new one 100 ms later, so a burst of calls yields one refresh carrying the last
     * call's bundle. Synchronized so two callers cannot both replace taskUpdateWidget.
     */
    synchronized public void updateAllWidgets(final Bundle bundles)
    {
        if(!SettingsManager.isWidgetEnabled())
            return;

        try
        {
            if(taskUpdateWidget != null)
            {
                taskUpdateWidget.cancel();
                taskUpdateWidget = null;
            }

            taskUpdateWidget = new TimerTask() {
                public void run()
                {
                    try
                    {
                        Context context = getInstance();
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        List<AppWidgetProviderInfo> installedProviders = appWidgetManager.getInstalledProviders();
                        for(int i = 0; i < installedProviders.size(); i++)
                        {
                            AppWidgetProviderInfo appWidgetProviderInfo = installedProviders.get(i);
                            if(appWidgetProviderInfo != null)
                            {
                                // Only providers from this package are refreshed; each one's
                                // widget IDs go to a new StatusWidgetProvider together with the
                                // bundle.
                                if(StringUtils.equals(appWidgetProviderInfo.provider.getPackageName(), context.getPackageName()))
                                {
                                    int[] widgetIds = appWidgetManager.getAppWidgetIds(appWidgetProviderInfo.provider);
                                    new StatusWidgetProvider().onUpdate(context, appWidgetManager, widgetIds, bundles);
                                }
                            }
                        }
                    }
                    catch(Throwable throwable)
                    {
                        Logger.e("Error while update all widgets", throwable);
                    }

                    Logger.d("Task Update-Widget completed");
                }
            };

            timerUpdateWidget.schedule(taskUpdateWidget, UPDATE_WIDGET_DELAY);
        }
        catch(Throwable throwable)
        {
            Logger.w("Error scheduling Update Widget", throwable);
        }
    }

    /**
     * Shown only once MainActivity's UI is initialised, with at least one account, and fewer than
     * five times in all; the text depends on whether push is enabled. The counter is raised even
     * if the toast throws.
     */
    private static void tryShowBackgroungAdvise()
    {
        // MainActivity should be initialized
        if(MainActivity.isUIinit)
        {
            int advCount = SettingsManager.getAdviceToastTurnPushInBGShownCnt();
            Logger.d("BG advice toast, advCount = " + advCount);
            final TransportManager transportManager = getTransport();
            if(transportManager.getDescriptors().size() > 0 && advCount < 5)
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        String adviceText;
                        if(SettingsManager.isPushEnabled())
                        {
                            adviceText = getInstance().getString(R.string.notification_autopush_in_background,
                                    APP_NAME);
                        }
                        else
                        {
                            adviceText = getInstance().getString(R.string.advise_enable_push_in_background,
                                    APP_NAME);
                        }
                        Logger.d("Showing BG advice Toast: " + adviceText);
                        try
                        {
                            Toast.makeText(getInstance(), adviceText, Toast.LENGTH_LONG).show();
                        }
                        catch(Throwable e)
                        {
                            Logger.w("Error while try to show Toast at IMplusApp -> onAppToBackground()");
                        }
                        SettingsManager.setAdviceToastTurnPushInBGShownCnt(advCount + 1);
                    }
                });
            }
        }
    }

    /**
     * Returns the result of TimerTask.cancel, true when a pending run was prevented; false when no
     * task was pending.
     */
    public static synchronized boolean cancellPushInBackground()
    {
        boolean cancel = false;
        if(taskPushInBackground != null)
        {
            cancel = taskPushInBackground.cancel();
            taskPushInBackground = null;
            Logger.d("Cancel Push in BG task " + cancel);
        }
        return cancel;
    }

    public static void blockAutostartOnForeground()
    {
        autostartOnForeground = false;
    }

    public static void unblockAutostartOnForeground()
    {
        autostartOnForeground = true;
    }

    /**
     * Ignored when already in background. Otherwise stores the master-password timestamp if that
     * option is on, then returns early in exit state or while intentCall is set; else it shows the
     * advice and schedules the push switch if any transport is connected or connecting.
     */
    public static void onAppToBackground()
    {

        if(!isAppInForeground())
        {
            Logger.d("onAppToBackground() called while we are already in BG, ignoring");
            return;
        }
        setAppInForeground(false);

        if(SettingsManager.getBooleanProperty("use_master_password", false))
            SettingsManager.masterPasswordBackgroundTimestamp = new Date();

        if(ExitApplicationProcessor.getInstance().isExitState())
        {
            return;
        }
        if(intentCall)
        {
            return;
        }
        else
        {
            Logger.d("Application onBackground");
            intentCall = false;

            tryShowBackgroungAdvise();
            if(getTransport().hasConnectedOrInProgress())
                schedulePushTimer();
        }
    }

    /**
     * Ignored when already in foreground. The exit processor may end the call while showing
     * progress. In exit state, with intentCall set, or while autostart is blocked, only the push
     * task is cancelled and intentCall cleared.
     */
    public static void onAppToForeground()
    {
        if(isAppInForeground())
        {
            Logger.d("onAppToForeground() called while we are already in foreground, ignoring");
            return;
        }
        setAppInForeground(true);
        if(ExitApplicationProcessor.getInstance().checkExitStateAndShowProgress())
        {
            return;
        }
        Logger.d("Application onForeground");

        if(ExitApplicationProcessor.getInstance().isExitState() || IMplusApp.intentCall || !autostartOnForeground)
        {
            cancellPushInBackground();
            intentCall = false;
            return;
        }
        Logger.d("Check transport state and cancel push task");

        cancellPushInBackground();

        // Without an established session, push mode may have disconnected: if push is active, the
        // connectivity receiver, auto-connect and previous status are restored. The screen
        // receiver is started either way; an established session is left alone.
        if(getTransport() == null || getTransport().getPoster() == null
                || !getTransport().getPoster().isSessionEstablished())
        {
            Logger.d("Going to Push was canceled, poster is null or session is not established");
            if(SettingsManager.isPushActive())
            {
                Logger.d("Start receiver and auto connect");
                getTransport().startConnectivityReceiver();
                getTransport().setStartedByPush(false);
                getTransport().startAutoConnect();
                // Restore global status before going to push
                restorePrevGlobalStatus();
            }
            // Start screen receiver for screen off/on events listening when we in active state
            getInstance().startScreenReceiver();
        }
        intentCall = false;
    }

    public static boolean isAppInForeground()
    {
        return isAppInForeground;
    }

    public static void setAppInForeground(boolean isAppInForeground)
    {
        IMplusApp.isAppInForeground = isAppInForeground;
    }

    /**
     * Registers for screen on and off once; later calls while it is registered do nothing.
     */
    private void startScreenReceiver()
    {
        if(mScreenReceiver == null)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenReceiver = new ScreenReceiver();
            registerReceiver(mScreenReceiver, filter);
        }
    }

    public void stopScreenReceiver()
    {
        if(mScreenReceiver != null)
        {
            try
            {
                getInstance().unregisterReceiver(mScreenReceiver);
                mScreenReceiver = null;
            }
            catch(Exception e)
            {
                // Unregistering a receiver that is not registered throws; this catch logs it and
                // leaves mScreenReceiver set.
                Logger.d("receiver is not registered. Not error", e);
            }
        }
    }

    public static DBMigrationHelper getMigrationHelper()
    {
        return DBMigrationHelper.getInstance();
    }

    // Context.getExternalFilesDir() is available since API 8.
    public File getExternalFilesDirAPI8(String type)
    {
        return super.getExternalFilesDir(type);
    }

    /**
     * Clears isNeedReconnectTimer and cancels any pending push-in-background task.
     */
    public void disableReconectTimerAndPush()
    {
        isNeedReconnectTimer = false;
        cancellPushInBackground();
    }

    /**
     * Returns the key manager built in onCreate; null before that.
     */
    public static SecureKeyManager getBeepKeyManager()
    {
        return mKeyManager;
    }
}
