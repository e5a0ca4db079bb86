/*
 * Builds the Android status-bar notifications for messages: a per-contact view, a summary of all
 * unread dialogs with inbox lines and actions, a bare default one and a plain system one. Every
 * message builder passes through setNotificationProperties. That method picks preference keys by
 * whether the dialog is active, checks the sleep schedule, and then applies vibration, sound and
 * LED. The static soundTime and vibrateTime are shared by all notifications, so sound and
 * vibration fire at most once per five seconds app-wide. Each PendingIntent gets a random request
 * code from the shared rnd, and the summary's delete intent routes dismissal to
 * ClearNotificationsReceiver.
 */
package de.evrizo.im.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

// positive int as signalled (Light Emitting Diode) activate period in ms
// positive int as LED (Light Emitting Diode) not signalled period in ms

public class ExtendedInformer {
    // extras put to intent for detail notification screen
    public static final String SENDER = "SENDER";
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String DATE = "DATE";
    public static final String TRANSPORT = "TRANSPORT";
    /**
     * ClearNotificationsReceiver reads this key back to learn which id was dismissed.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String TIKER = "TIKER";
    /**
     * Passed to setLights by setLED together with LED_OFF_MS.
     */
    public static final int LED_ON_MS = 300;
    public static final int LED_OFF_MS = 500;
    /**
     * Has the same value as Intent.FLAG_ACTIVITY_CLEAR_TASK; it is added to FLAG_ACTIVITY_NEW_TASK
     * when building the action intents.
     */
    public static final int FLAG_ACTIVITY_CLEAR_TASK = 0x00008000;

    // Keys that are used to observe prefs changes during app work
    private static final String[] prefs_keys = new String[]{
            "showinstatusbar",
    };

    /**
     * Created eagerly at class initialization, so the constructor's preferences listener is
     * registered once per class load.
     */
    private static ExtendedInformer informer = new ExtendedInformer();
    /**
     * Shared source of PendingIntent request codes; see generateRandomRequestCode.
     */
    private static final Random rnd = new Random();

    /**
     * Time of the last notification given a sound; it starts at 0, so the first qualifying message
     * always passes the interval check.
     */
    private static long soundTime = 0;
    /**
     * Time of the last vibration, shared by all notifications rather than kept per contact.
     */
    private static long vibrateTime = 0;
    private static final long VIBRATE_INTERVAL = 5000;
    private static final long SOUND_TIME_INTERVAL = 5000;

    /**
     * Private, so the only instance is the eagerly created informer field.
     */
    private ExtendedInformer() {
        /*
        Adds a PreferencesListener to observe some properties changes
         */
        Preferences.addPreferencesListener(new PreferencesListener() {
            public void settingsChanged(String key) {
                if (ArrayUtils.contains(prefs_keys, key)) {
                }
            }
        });
    }

    public static ExtendedInformer getInformer() {
        return informer;
    }

    /**
     * Title, text, ticker and time come from the SENDER, NOTIFICATION, TIKER and DATE extras of
     * the same intent that is wrapped as the tap action. Unlike the summary notification, it is
     * not auto-cancelled and gets no delete intent.
     */
    public static Notification createNotificationView(final Intent contentIntent, ContactListElement cle, final int messageType, final boolean needUserInform, final boolean activeDialog) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IMplusApp.getInstance())
                .setLargeIcon(AvatarManager.getAvatarForContact(cle).getBitmap())
                .setSmallIcon(R.drawable.beep_status_bar_new_msg)
                .setContentTitle(contentIntent.getStringExtra(SENDER))
                .setContentText(contentIntent.getStringExtra(NOTIFICATION))
                .setTicker(contentIntent.getStringExtra(TIKER))
                .setWhen(contentIntent.getLongExtra(DATE, 0));
        // PendingIntents with equal intents and equal request codes resolve to one existing
        // instance that keeps its old extras. A random code in 0..999999 keeps distinct
        // notifications apart with high likelihood.
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(),
                contentIntent, 0);
        mBuilder.setContentIntent(pendingIntent);

        // Set sound, vibration and led if needed
        setNotificationProperties(messageType, needUserInform, mBuilder, activeDialog, false);

        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }

    public static Notification createCommonNotification(final Intent contentIntent, List<DialogContent> dialogs, String lastMessage,
                                                        String lastsender, final long date, final int messageType, final boolean needUserInform, final boolean activeDialog) {
        // An empty list gives a count of 0 with the singular caption, and the single-dialog branch
        // below then hits get(0) inside its try.
        int dialogCount = dialogs.size();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IMplusApp.getInstance())
                .setSmallIcon(R.drawable.beep_status_bar_new_msg)
                .setContentTitle(dialogCount + " " + IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));

        StringBuffer tickerBuffer = new StringBuffer();
        tickerBuffer.append(dialogCount).append(" ");
        tickerBuffer.append(IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));
        // Unless authors are hidden, the ticker appends each conference topic or the last sender's
        // name, separated by commas. For two dialogs it becomes "2 " + caption + ": " + topic + ",
        // " + name.
        if(!SettingsManager.getBooleanProperty("hide_push_message_author")) {
            tickerBuffer.append(": ");
            for (int i = 0; i < dialogs.size(); i++) {
                DialogContent dialog = dialogs.get(i);
                tickerBuffer.append(dialog.isConference() ? dialog.getTopic() : dialog.getLastMessage().getName());
                if (i != dialogs.size() - 1)
                    tickerBuffer.append(", ");
            }
        }

        String tickerText = tickerBuffer.toString();

        mBuilder.setTicker(tickerText);
        // The same text serves as ticker and collapsed body, so a hidden author also hides names
        // from the body.
        mBuilder.setContentText(tickerText);

        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(),
                contentIntent, 0);
        mBuilder.setContentIntent(pendingIntent);

        // Swiping this notification away fires ClearNotificationsReceiver with the common
        // notification id.
        mBuilder.setDeleteIntent(getDeleteIntent());

        // When re-posted under the same id while still shown, it alerts only the first time.
        mBuilder.setOnlyAlertOnce(true);

        if(!SettingsManager.getBooleanProperty("hide_push_message_author")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(dialogCount + " " + IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));
            // The else below pairs with this if. Several dialogs get one line each with the
            // dialog's last message plus actions, while a single dialog shows its recent messages
            // instead.
            if (dialogCount > 1)
                try {
                    for (int i = 0; i < dialogs.size(); i++) {
                        DialogContent dialog = dialogs.get(i);
                        Message message = dialog.getLastMessage();
                        inboxStyle.addLine(message.getName() + ": " + message.getNotificationText());
                    }
                    // The summary line is a literal, not a resource string.
                    inboxStyle.setSummaryText("Last from: " + lastsender);
                    mBuilder.addAction(R.drawable.mark_as_read_sys, IMplusApp.getInstance().getResources().getString(R.string.mark_all_as_read_action), getMarkAsReadIntent());
                    // The open-last-chat action is only offered outside the tablet UI.
                    if (!IMplusApp.isTabletUI()) {
                        mBuilder.addAction(R.drawable.open_chat_sys, IMplusApp.getInstance().getResources().getString(R.string.open_last_chat_action), getOpenLastChatIntent());
                    }
                } catch (Exception e) {
                }
            else {
                try {
                    DialogContent dialog = dialogs.get(0);
                    Vector<Message> messages = dialog.getMessages();
                    // Shows at most the last three messages. With 5 messages, start is 2, so lines
                    // come from indices 2 to 4. With 2 messages, 2 - 3 = -1, so start stays 0.
                    int dialogStart = 0;
                    if (messages.size() - 3 > 0)
                        dialogStart = messages.size() - 3;
                    for (int i = dialogStart; i < messages.size(); i++) {
                        Message message = messages.get(i);
                        // Outgoing messages are labelled with the localized you_l string instead
                        // of a sender name.
                        if (message.isIncoming())
                            inboxStyle.addLine(message.getName() + ": " + message.getNotificationText());
                        else
                            inboxStyle.addLine(IMplusApp.getInstance().getResources().getString(R.string.you_l) + ": " + message.getNotificationText());
                    }
                } catch (Exception e) {
                }
            }

            // The expanded style is attached only when authors are shown; otherwise just the count
            // line is visible.
            mBuilder.setStyle(inboxStyle);
        }
        // Set sound, vibration and led if needed
        setNotificationProperties(messageType, needUserInform, mBuilder, activeDialog, true);

        // Built with autoCancel true, so tapping removes it.
        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }

    /**
     * Opens MainActivity in a fresh task with the mark_as_read action extra, and on the phone UI
     * also with the chat-list tab.
     */
    private static PendingIntent getMarkAsReadIntent() {
        Intent contentIntent = new Intent(IMplusApp.getInstance(), MainActivity.class);
        // The two flags are distinct single bits, so their sum equals their bitwise OR.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + FLAG_ACTIVITY_CLEAR_TASK);
        if(!IMplusApp.isTabletUI())
            contentIntent.putExtra("open_tab", MainActivity.CHAT_LIST_ID);
        contentIntent.putExtra("perfom_action", "mark_as_read");

        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(),
                contentIntent, 0);
        return pendingIntent;
    }

    private static PendingIntent getOpenLastChatIntent() {
        Intent contentIntent = new Intent(IMplusApp.getInstance(), MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + FLAG_ACTIVITY_CLEAR_TASK);
        // The dialog id is captured when the notification is built, not when the action is tapped.
        contentIntent.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
        contentIntent.putExtra("open_tab", "chat");
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(),
                contentIntent, 0);
        return pendingIntent;
    }

    /**
     * An active dialog reads the activechat* keys and defaults vibration to off. Otherwise the
     * plain keys apply and vibration defaults to on; for example, activeDialog false with no saved
     * value reads "vibrate" as true.
     */
    public static void setNotificationProperties(final int messageType, final boolean needUserInform, NotificationCompat.Builder mBuilder, final boolean activeDialog,
                                                 final boolean autoCancel) {
        String keyVibration;
        String keyTone;
        String keyLED;
        boolean keyVibrationDefault;

        keyVibration = activeDialog ? "activechatvibrate" : "vibrate";
        keyTone = activeDialog ? "activechattone" : "tone";
        keyLED = activeDialog ? "activechatled" : "led";
        keyVibrationDefault = activeDialog ? false: true;

        // Either sleep mode or a false needUserInform suppresses vibration, sound and LED
        // together.
        boolean informUser = !isNotificationsSlept() && needUserInform;

        setVibration(messageType, informUser, mBuilder, keyVibration, keyVibrationDefault);
        setSound(messageType, informUser, mBuilder, keyTone);
        setLED(informUser, mBuilder, keyLED);

        mBuilder.setAutoCancel(autoCancel);
    }

    /**
     * Vibration and LED follow the usual rules, but sound is always the system default
     * notification tone. That sound ignores informUser, the tone preference, the throttle and the
     * message type.
     */
    public static void setBlackberryNotificationProperties(final int messageType, final boolean needUserInform, NotificationCompat.Builder mBuilder, final boolean activeDialog,
                                                           final boolean autoCancel) {
        String keyVibration;
        String keyLED;
        boolean keyVibrationDefault;

        keyVibration = activeDialog ? "activechatvibrate" : "vibrate";
        keyLED = activeDialog ? "activechatled" : "led";
        keyVibrationDefault = activeDialog ? false: true;

        boolean informUser = !isNotificationsSlept() && needUserInform;

        setVibration(messageType, informUser, mBuilder, keyVibration, keyVibrationDefault);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        setLED(informUser, mBuilder, keyLED);

        mBuilder.setAutoCancel(autoCancel);
    }

    /**
     * Returns a value in 0 to 999999 inclusive.
     */
    public static int generateRandomRequestCode() {
        return rnd.nextInt(1000000);
    }

    /**
     * Always tags the broadcast with the common new-message id, with a random request code.
     */
    public static PendingIntent getDeleteIntent() {
        Intent intent = new Intent(IMplusApp.getInstance(), ClearNotificationsReceiver.class);
        intent.putExtra(ExtendedInformer.NOTIFICATION_ID, NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID);

        return PendingIntent.getBroadcast(IMplusApp.getInstance(), generateRandomRequestCode(), intent, 0);
    }


    /**
     * Sleep applies only when the sleep-mode switch is on. It then holds if a timeout stored in
     * epoch milliseconds lies in the future, or if the current hour and minute fall inside the
     * daily start-to-end window.
     */
    public static boolean isNotificationsSlept() {
        if (SettingsManager.getBooleanProperty("notifications_sleep_mode_key", false)) {
            // If SleepTimeOut is larger than current time, then it is sleeping...
            long sleepTimeout = SettingsManager.getLongProperty("sleeptimeout", 0L);
            if (sleepTimeout > System.currentTimeMillis()) {
                return true;
            }

            Calendar calendar = Calendar.getInstance();
            if (calendar!=null) {
                int currHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currMinute = calendar.get(Calendar.MINUTE);

                // All four default to 0, giving 00:00 to 00:00. That takes the same-day branch and
                // matches only during minute 00:00.
                int sstartH = SettingsManager.getIntProperty("sleepstarthours", 0);
                int sstartM = SettingsManager.getIntProperty("sleepstartminutes", 0);
                int sendH = SettingsManager.getIntProperty("sleependhours", 0);
                int sendM = SettingsManager.getIntProperty("sleependtminutes", 0);

                // Range within one day
                if (isHoursAndMinutesEarlier(sstartH, sstartM, sendH, sendM)) {
                    // e.g. 00:30 to 08:40
                    if (isHoursAndMinutesEarlier(sstartH, sstartM, currHour, currMinute) && isHoursAndMinutesEarlier(currHour, currMinute, sendH, sendM)) {
                        // Both bounds are inclusive. For 00:30 to 08:40, 08:40 sleeps and 08:41
                        // does not.
                        return true;
                    }
                } else {
                    // Range across midnight, e.g. 22:00 to 08:40
                    if (isHoursAndMinutesEarlier(sstartH, sstartM, currHour, currMinute) || isHoursAndMinutesEarlier(currHour, currMinute, sendH, sendM)) {
                        // For 22:00 to 08:40, 23:15 matches the start test and 07:00 matches the
                        // end test, while 12:00 matches neither.
                        return true;
                    }
                }

            }
        }
        // The switch is off, the timeout has passed, or the current time lies outside the window.
        return false;
    }

    /**
     * @param h1 first hour
     * @param m1 first minute
     * @param h2 second hour
     * @param m2 second minute
     * @return true if h1:m1 is earlier than or equal to h2:m2 else false, works with 00-23 time format
     */
    private static boolean isHoursAndMinutesEarlier(int h1, int m1, int h2, int m2) {
        // Hours decide first and minutes only break ties. For example, 9:00 against 8:59 gives
        // false, and 8:40 against 8:40 gives true.
        if (h1 == h2) {
            if (m1 <= m2) {
                return true;
            }
        } else {
            if (h1 < h2) {
                return true;
            }
        }
        return false;
    }

    public static void setLED(final boolean needUserInform, NotificationCompat.Builder mBuilder, String keyLED) {
        // A color of -1 is taken as "no LED" and skips setLights.
        int lightColor = SettingsManager.getLEDColor(keyLED);
        if (needUserInform && lightColor != -1) {
            mBuilder.setLights(lightColor, LED_ON_MS, LED_OFF_MS);
        }
    }

    public static void setSound(int messageType,final  boolean needUserInform, NotificationCompat.Builder mBuilder, String keyTone) {
        String soundProperty = SettingsManager.getStringProperty(keyTone, "");

        // Sound requires a non-empty tone other than "Silent", an incoming message type and more
        // than five seconds since the last sound. Two incoming messages 3 s apart therefore give
        // sound only to the first.
        if (needUserInform
                && StringUtils.isNotEmpty(soundProperty)
                && !StringUtils.equals("Silent", soundProperty)
                && System.currentTimeMillis() - soundTime > SOUND_TIME_INTERVAL
                && Message.isIncoming(messageType)) {

            mBuilder.setSound(Uri.parse(soundProperty));
            // The timestamp moves only when a sound was actually set, so suppressed messages do
            // not extend the quiet period.
            soundTime = System.currentTimeMillis();
        }
    }

    public static void setVibration(int messageType, final boolean needUserInform, NotificationCompat.Builder mBuilder, String keyVibration, boolean keyVibrationDefault) {
        if (needUserInform
                && SettingsManager.getBooleanProperty(keyVibration, keyVibrationDefault)
                && System.currentTimeMillis() - vibrateTime > VIBRATE_INTERVAL
                && Message.isIncoming(messageType)) {
            // Android reads the pattern as off then on: wait 100 ms, then vibrate for 500 ms.
            mBuilder.setVibrate(new long[] { 100, 500 });
            vibrateTime = System.currentTimeMillis();
        }
    }

    private static int getChatCaption(int dialogCount) {
        // Only counts above 1 take the plural caption; 0 and 1 use the singular one.
        return dialogCount > 1 ? R.string.unread_chats : R.string.unread_chat;
    }

    /**
     * Has no icon or text of its own. It is useful for alert properties, which here depend only on
     * sleep mode, preferences, throttles and whether type 0 counts as incoming.
     */
    public static Notification createDefaultNotification(final boolean activeDialog) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IMplusApp.getInstance());

        setNotificationProperties(0, true, mBuilder, activeDialog, false);

        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }

    /**
     * Uses the app name as title and sets no sound, vibration, LED or auto-cancel.
     */
    public static Notification createSystemNotification(final String message, final long time, PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IMplusApp.getInstance())
                .setSmallIcon(R.drawable.beep_status_bar_icon)
                .setContentTitle(IMplusApp.APP_NAME)
                .setContentText(message);
        mBuilder.setWhen(time);
        mBuilder.setContentIntent(pendingIntent);

        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }
}
