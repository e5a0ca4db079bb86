/*
 * Stores, loads and routes chat messages. Each account has its own SQLite message table, named by
 * getTableName. A blocked table holds blocked contacts, and a push table holds raw push payloads.
 * The singleton is created lazily by getInstance. Its NetListener adds incoming, join, leave and
 * topic messages to open DialogContent objects and picks which notification to show. Outgoing
 * messages get an id and a sending status, go into OutputMessagesBuffer, and are flushed when the
 * transport is connected. An expiry timer marks overdue messages expired and reschedules itself. A
 * second timer checks background state every two seconds and saves open dialogs when the app
 * enters background.
 */
package de.evrizo.im.util.managers;

import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.database.ISQLiteStatement;
import de.evrizo.im.model.ChatListState;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.sicher.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Instance state is the listener list, the two timers and the cached set of blocked keys.
 * lastInBackgroundState and toastTime are static, so every caller shares them, including the
 * static timer callbacks.
 */
public class MessageManager {

    // time in millis between watching background state
    private static final long WATCH_BACKGROUND_TIME_INTERVAL = 2000;

    /**
     * Column set for inserts in storeMessages. Every column bound there by name must be in this
     * array, because the same list builds the INSERT and is handed to setProjection.
     */
    private static final String[] PROJECTION = new String[] {MessageTable.DLG_ID, MessageTable.LOGIN, MessageTable.MSG_TYPE,
            MessageTable.MSG_TEXT, MessageTable.MSG_ID, MessageTable.CONTACT_KEY, MessageTable.CONTACT_NAME,
            MessageTable.DATE, MessageTable.READ, MessageTable.READ_DATE, MessageTable.CONFERENCE, MessageTable.MSG_STATUS,  MessageTable.SECURITY,
            MessageTable.MSG_UPLOAD_PATH, MessageTable.MSG_TTL, };

    /**
     * List view of PROJECTION, passed to both SQLUtils.createInsert and statement.setProjection so
     * the two see the same column order.
     */
    private static final List<String>      PROJECTION_LIST            = Arrays.asList(PROJECTION);

    /**
     * Page size of getMessagesFromDB. Each call returns at most 30 rows older than the date passed
     * in, so loading 75 older messages takes three calls.
     */
    public static final int    NUMBER_OF_MESSAGES_TO_PRELOAD  = 30;

    /**
     * Cap on the cached blocked keys. Above it, fillIsBlocked drops the cache after use, and
     * isBlocked then runs a query per call.
     */
    private static final int    MAX_BLOCKED_LIST_SIZE_TO_HOLD  = 1000;

    /**
     * Stored msg_type of outgoing text messages. countSendedMessagesInDB counts only rows with
     * this exact value, so file, voice and location rows ("fout", "vout", "lout") are not
     * included.
     */
    private static final String TYPE_OUT                       = "out";

    /**
     * Legacy single history table with key, profile, type, text, name and date columns.
     * initMessagesDB moves its rows into per-account tables and then drops it.
     */
    private static final String OLD_HISTORY_TABLE_NAME         = "history";

    /**
     * Compared with the static toastTime, so the two-second gap applies across all dialogs, not
     * per dialog.
     */
    private static final int DELAY_NEW_TOAST_MILLIS        = 2000;  // Time in milliseconds if new toast is allowed to be displayed

    /**
     * Dropped by initPushMessagesDB whenever it is still present.
     */
    private static final String OLD_PUSH_MESSAGES_TABLE = "push_messages";
    /**
     * Push table with a composite primary key and ON CONFLICT REPLACE. Read, counted and cleared
     * by the static push methods below.
     */
    private static final String PUSH_MESSAGES_TABLE = "push_messages_v2";

    /**
     * Set once by getInstance. The constructor runs the database setup and starts the background
     * timer.
     */
    private static MessageManager       instance                 = null;
    /**
     * Background flag seen at the previous check. It starts false, so if the app is already in
     * background at the first tick, that tick is treated as a move to background.
     */
    private static boolean              lastInBackgroundState    = false;
    /**
     * Receivers of dialogOpened, dialogClosed, noOpenedDialogs and noUnreadMessages. addMsListener
     * adds each listener at most once.
     */
    private              ArrayList<ChatsStateListener> listeners = new ArrayList<ChatsStateListener>();

    /**
     * watch-bg-timer. null means no timer is running, which is how startBackgroundTimer decides
     * whether to create one.
     */
    private Timer timer = null;
    /**
     * Lazily loaded keys of blocked contacts. null means not loaded yet or dropped for size, and
     * then isBlocked queries the table, while blockContact and unblockContact skip the cache.
     */
    private Set<String> blockedList = null;
    /**
     * Time in milliseconds when the last toast was shown, read and written by
     * showToastNotification.
     */
    private static long toastTime = 0;
    /**
     * One-shot expired-timer. Cancelled and replaced by every sheduleExpiredMessagesTimer call,
     * and set to null by stopExpiredMessageTimer.
     */
    private Timer extimer = null;

    /**
     * Column names shared by the table schema in createMsgTable and by every query, insert and
     * update in this class.
     */
    public final static class MessageTable {

        private MessageTable() {
        }

        public static final String DLG_ID        = "dlg_id";
        public static final String LOGIN         = "login";
        public static final String MSG_TYPE      = "msg_type";
        public static final String MSG_TEXT      = "msg_text";
        public static final String MSG_ID        = "msg_id";
        public static final String CONTACT_KEY   = "contact_key";
        public static final String CONTACT_NAME  = "contact_name";
        /**
         * Milliseconds, compared with System.currentTimeMillis-based cutoffs in
         * connectionSuccessful and used for ordering in every query.
         */
        public static final String DATE          = "date";
        /**
         * 1 for read and 0 for unread. getUnreadMsgDialog rebuilds unread state from rows with 0,
         * and createMsgTable defaults it to 1.
         */
        public static final String READ          = "read";
        /**
         * 0 while unread. Otherwise it is the time the row was stored as read or marked read by
         * updateReadState.
         */
        public static final String READ_DATE     = "read_date";
        /**
         * 1 for conference rows. For those rows dlg_id holds the conference dialog id, not a
         * contact key.
         */
        public static final String CONFERENCE    = "is_conference";
        /**
         * Numeric Message status. connectionSuccessful resends rows with value 2 and rewrites them
         * to 1.
         */
        public static final String MSG_STATUS    = "msg_status";
        /**
         * Text from Message.getSecurityAsString, handed back through setSecuredParams when rows
         * are loaded.
         */
        public static final String SECURITY      = "security";
        public static final String MSG_UPLOAD_PATH      = "msg_upload_path";
        public static final String MSG_TTL      = "msg_ttl"; // time to live

    }

    static {
        // Runs once when the class is loaded, before any instance exists. This lets the static
        // push methods use the push table without calling getInstance.
        initPushMessagesDB();
    }

    /**
     * Runs checkMessagesStatus once on the expired-timer thread. The method then reschedules the
     * next run itself.
     */
    private class ExpiredMessagesTask extends TimerTask {
        public void run() {
            checkMessagesStatus();
        }
    }

    /**
     * Runs checkBackgroundState on the watch-bg-timer thread every two seconds.
     */
    private class WatchBackgroungTask extends TimerTask {
        @Override
        public void run() {
            checkBackgroundState();
        }
    }

    /**
     * Here we start a task for track expired messages
     * stored in buffer, if buffer not empty;
     * If messages in buffer already expired - they will be set as UnSend
     */
    public synchronized void sheduleExpiredMessagesTimer() {
        // The previous timer is cancelled first, so at most one expired-timer exists. A call while
        // one is pending only moves its deadline.
        stopExpiredMessageTimer();
        if(OutputMessagesBuffer.isEmpty()) {
            return;
        }
        // Delay in milliseconds to the earliest pending timeout. When it is zero or negative, no
        // timer is created here, so no check follows until something calls this method again.
        long timeToWait = OutputMessagesBuffer.getNextTimeOut();
        if(timeToWait > 0) {
            extimer = new Timer("expired-timer");
            // One-shot schedule. checkMessagesStatus calls this method again at its end, which
            // keeps the checks going until the buffer is empty.
            extimer.schedule(new ExpiredMessagesTask(), timeToWait);
            Logger.d("sheduleExpiredMessagesTimer - set");
        }
    }

    /**
     * Stop timer which track expired messages
     * stored in buffer;
     */
    public synchronized void stopExpiredMessageTimer() {
        // Synchronized like the scheduler on the same instance, so a cancel and a reschedule from
        // different threads run one after the other.
        if(extimer != null) {
            Logger.d("stopExpiredMessageTimer - stop");
            extimer.cancel();
            extimer = null;
        }
    }

    /**
     * Here we check send status of messages stored in buffer.
     * Messages in buffer which already expired are marked as expired,
     * then the next check is scheduled
     */
    public static void checkMessagesStatus() {
        Logger.d("checkMessagesStatus - start checking");
        // An empty buffer ends the check loop: the timer is stopped and the reschedule at the end
        // is not reached.
        if(OutputMessagesBuffer.isEmpty()) {
            MessageManager.getInstance().stopExpiredMessageTimer();
            return;
        }
        // Keys are message ids and values are dialog keys, as read in the loop. null skips
        // straight to the reschedule at the end.
        Hashtable<String, String> expMessages = OutputMessagesBuffer.getExpiredMessage();
        if(expMessages != null) {
            boolean updateCurrentDialog = false;
            Logger.d("checkMessagesStatus - size "+expMessages.size());
            Map.Entry<String, String> item;
            String dialogKey;
            for(Iterator<Map.Entry<String, String>> it=expMessages.entrySet().iterator(); it.hasNext();) {
                item = it.next();
                dialogKey = item.getValue();
                Logger.d("checkMessagesStatus set for dlgKey "+dialogKey);
                // Only dialogs currently held by DialogManager are updated.
                DialogContent dc = DialogManager.getDialogByKey(dialogKey);
                if(dc != null) {
                    // Every expired message gets MESSAGE_STATUS_EXPIRED here. Entries whose dialog is
                    // no longer open are skipped and keep their stored status.
                    dc.setMessageStatus(item.getKey(), Message.MESSAGE_STATUS_EXPIRED);
                    Logger.d("checkMessagesStatus set for msgId"+item.getKey());
                    // Only an expired entry in the dialog shown by ChatFragment leads to the
                    // adapter refresh below.
                    if(ChatFragment.isCurrentDialog(dialogKey))
                        updateCurrentDialog = true;
                }
            }
            // The refresh is posted to IMplusApp.mHandler instead of running on the timer thread.
            // Fragment and adapter are null-checked inside, because either may be gone by the time
            // the post runs.
            if(updateCurrentDialog)
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatFragment cf = ChatFragment.getInstance();
                        if(cf != null) {
                            ChatMessageAdapter ma = cf.getMessageAdapter();
                            if(ma != null)
                                ma.notifyDataSetChanged();
                        }
                    }
                });
        }
        // Goes through getInstance, so the singleton is created here if it did not exist yet,
        // which also starts its background timer.
        MessageManager.getInstance().sheduleExpiredMessagesTimer();
    }

    /**
     * Display a toast about a new message while the application
     * is not active, at most once per DELAY_NEW_TOAST_MILLIS
     */
    private void showToastNotification(Message message, DialogContent dialog, ContactListElement sender) {
        // Only while the application is not active. The toast has a fixed resource title, empty
        // text and the avatar returned for a null contact, so its content does not depend on the
        // message.
        if (!IMplusApp.getInstance().isApplicationActive()) {
            String msgTitle, msgText;
            Drawable icon;
            long toastCheckTime = System.currentTimeMillis();
            // Rate limit on the shared toastTime. With toastTime at 10000, a call at 11500 is
            // skipped (a gap of 1500 is not over 2000). A call at 12100 shows the toast and sets
            // toastTime to 12100.
            if (toastCheckTime - toastTime > DELAY_NEW_TOAST_MILLIS) {
                toastTime = toastCheckTime;
                msgTitle = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
                msgText = "";
                icon = AvatarManager.getAvatarForContact(null);
                Toast t = Informer.buildIMPLUSToastNotif(msgTitle, msgText, icon);
                t.show();
            }
        }
    }

    /**
     * Object initializer
     */
    private MessageManager() {
        // Order: migrate legacy history, make sure the blocked table exists, then start background
        // polling. Both database steps catch and log their own Exception, so construction goes on
        // to the timer.
        initMessagesDB();
        initBlockedDB();
        startBackgroundTimer();
    }

    /**
     * Object getter
     *
     * @return - Return MessageManager instance;
     */
    public static synchronized MessageManager getInstance() {
        // Synchronized on the class, so concurrent first calls build only one instance.
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Start timer for determine and store 'In background' and 'Out of background'
     * application states
     */
    public void startBackgroundTimer() {
        // Does nothing while a timer exists. After stopWatchBackgroundTimer sets it to null, the
        // next call starts a new timer.
        if (timer == null) {
            Logger.d("Start watch-bg-timer");
            timer = new Timer("watch-bg-timer");
            timer.schedule(new WatchBackgroungTask(), WATCH_BACKGROUND_TIME_INTERVAL, WATCH_BACKGROUND_TIME_INTERVAL);
        }
    }

    /**
     * Does nothing without the legacy history table. Otherwise it makes sure the table has an id
     * column filled from key, then copies rows into per-account tables and drops it on a separate
     * thread.
     */
    private void initMessagesDB() {
        IDataBase myDB = null;
        Cursor c1 = null, c2 = null;
        try {
            if (SQLUtils.existsTable(OLD_HISTORY_TABLE_NAME)) {
                myDB = DBManager.openWritableDB();

                // LIMIT 1 is enough because only the column names are read from this cursor.
                c1 = DBManager.rawQuery(myDB, "SELECT * FROM " + OLD_HISTORY_TABLE_NAME + " LIMIT 1", null);
                if (null != c1) {
                    boolean exist = false;
                    String[] cols = c1.getColumnNames();
                    int size = cols.length;
                    for (int i = 0; i < size; i++) {
                        if (cols[i].equals("id")) {
                            exist = true;
                            break;
                        }
                    }

                    // The new id column gets each row's key as its value. separateHistory later
                    // copies id into dlg_id, so each legacy row keeps its contact key as dialog
                    // id.
                    if (!exist) {
                        // add id
                        DBManager.execSQL(myDB, "ALTER TABLE " + OLD_HISTORY_TABLE_NAME + " ADD id");

                        // copy id
                        c2 = DBManager.rawQuery(myDB, "SELECT key FROM " + OLD_HISTORY_TABLE_NAME, null);
                        if (null != c2) {
                            int keyIndex = c2.getColumnIndex("key");

                            // The TreeSet drops duplicate keys, so each UPDATE runs once per
                            // distinct key, and the keys are visited in sorted order.
                            TreeSet<String> ids = new TreeSet<String>();
                            while (c2.moveToNext()) {
                                ids.add(c2.getString(keyIndex));
                            }
                            Iterator<String> iterator = ids.iterator();
                            while (iterator.hasNext()) {
                                String id = iterator.next();
                                // sqlEscapeString returns a quoted literal, so the same value
                                // serves both the SET and the WHERE part of the statement.
                                String escapedId = DatabaseUtils.sqlEscapeString(id);
                                DBManager.execSQL(myDB, "UPDATE " + OLD_HISTORY_TABLE_NAME + " SET id = " + escapedId + " WHERE key = " + escapedId);
                            }
                        }
                    }
                }
                // The handler post shows the update notice, then starts split-history-table. That
                // thread drops the legacy table only after separateHistory returns, even if it
                // logged an error, and cancels the notice last. The thread opens its own database
                // handle, because the one here is closed in the finally below.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        IMplusApp.getInstance().displayInfoDBUpdate();
                        new Thread("split-history-table") {
                            @Override
                            public void run() {
                                separateHistory();

                                IDataBase myDB = null;
                                try {
                                    myDB = DBManager.openWritableDB();
                                    SQLUtils.dropTable(OLD_HISTORY_TABLE_NAME, myDB);
                                }
                                catch (Exception e) {
                                    Logger.e("Error in dropTable initHistoryDB()", e);
                                }
                                finally {
                                    DBManager.safeClose(myDB);
                                }
                                IMplusApp.getInstance().cancelDisplayInfoDBUpdate();
                            }
                        }.start();
                    }
                });
            }
        }
        catch (Exception e) {
            Logger.e("Error in initHistoryDB()", e);

        }
        finally {
            if (null != c1) {
                c1.close();
            }
            if (null != c2) {
                c2.close();
            }
            DBManager.safeClose(myDB);
        }
    }

    private void initBlockedDB() {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // key and profile are text and date holds milliseconds from storeBlockedContact. Rows
            // are not unique, so blocking the same contact twice stores two rows, and
            // unblockContact deletes both.
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS blocked (key VARCHAR, profile VARCHAR, date INTEGER);");
        }
        catch (Exception e) {
            Logger.e("Error in initBlockedDB()", e);

        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    public void registerNetListener() {
        Logger.i("registerNetListener() for MessageManager");
        // Must be called for any transport event to reach netListener; the constructor does not
        // register it.
        IMplusApp.getTransport().addNetListener(netListener);
    }

    /**
     * Removes the same netListener instance added by registerNetListener.
     */
    public void unregisterNetListener() {
        IMplusApp.getTransport().removeNetListener(netListener);
    }

    /**
     * One listener object per manager, shared by registerNetListener and unregisterNetListener. It
     * reaches the manager through MessageManager.this and the class's private helpers.
     */
    private NetListener netListener = new NetListener() {

        // Builds the dialog key, finds the sender, adds the message, raises unread counters and
        // posts the notification choice to the handler. When no dialog is open under the key, only
        // an error is logged.
        @Override
        public void messageReceived(Message message, char tr, String login, String dialogID, boolean isPushMessage) {
            // Built from transport, account login and dialog id. It must match the key the dialog
            // was registered under in DialogManager.
            final String dialogKey = DialogContent.generateDialogKey(tr, login, dialogID);
            final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

            final ContactListElement sender;
            ContactListElement tmp;
            // An echo of this account's own message gets an element built from the message login,
            // used as both id and name. Any other message is looked up by its contact key.
            if (message.isItMyEchoMessage()) {
                tmp = new ContactListElement(tr, message.getLogin(), message.getLogin(), false);
            } else {
                tmp = IMplusApp.getContactList().get(message.getKey());
            }
            // When the lookup gives null, an element is built from the contact key's id part, so
            // sender is never null in the code below or in the posted runnable.
            sender = (tmp != null) ? tmp : new ContactListElement(tr, ContactListElement.getIdFromContactKey(message.getKey()), login, false);

            if (null == dialog) {
                Logger.e("dialog is null. Cannot process message "+message);
            } else {
                // Messages for a dialog not shown in ChatFragment are forced unread before being
                // added, so they count as new.
                if (!ChatFragment.isCurrentDialog(dialog.getDialogKey())) {
                    message.setRead(false);
                }

                // When addMessage returns false, only an error is logged: no counter changes, no
                // list-state reset and no notification.
                if (!dialog.addMessage(message)) {
                    Logger.e("Message was not added to dialog "+message);
                } else {
                    // Counters grow only for dialogs that are not on screen, and only for incoming
                    // messages or BUY_OTR.
                    if (!ChatFragment.isCurrentDialog(dialog.getDialogKey()) && (message.isIncoming() || message.getType() == Message.BUY_OTR)) {

                        // Per-contact counters grow only in one-to-one dialogs. For conferences
                        // only the dialog's own counter grows.
                        if (!dialog.isConference()) {
                            sender.incNewMessages(dialogID);
                        }
                        dialog.incDlgNewMessageCount(1);
                        // Preview text for the chat list, taken from the message's adapter text.
                        dialog.setLastUnreadMessage(message.getAdapterText());
                        if(null!=MainActivity.getInstance()) {
                            MainActivity.getInstance().updateCounterView();
                        }
                    }
                    // While the chat screen is not active, a saved ChatListState belonging to this
                    // same dialog is cleared. States of other dialogs are kept.
                    if(!ChatFragment.isActive()) {
                        ChatListState mListState = ChatListState.getInstance();
                        if(null!=mListState &&  mListState.isNotEmpty()){
                            if(StringUtils.equals(mListState.getDialogKey(), dialog.getDialogKey())){
                                mListState.clear();
                            }
                        }
                    }

                    // No notification of any kind is posted until the creation wizard is
                    // completed.
                    if (SettingsManager.isCreationWizardCompleted()) {
                        IMplusApp.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Examine the base condition if specialized notification could be shown if yes then do it, if no let it be shown after notifyUser() call
                                boolean isActiveDialog = ChatFragment.isActiveDialog(dialog.getDialogKey());

                                // Obtain an instance of the Informer to show notification
                                Informer informer = Informer.getInformer();

                                // Push message with inactive-chat notifications on. With
                                // notifications enabled, a per-dialog notification is stored under
                                // the inactive id, its cancellation is scheduled and the common
                                // summary is shown. Otherwise a plain notifyUser notification
                                // replaces the common one.
                                if (isPushMessage && SettingsManager.isInactiveChatNotificationsEnabled()) {
                                    if (SettingsManager.isNotificationsEnabled()) {
                                        // Show specialized notification
                                        Notification sbnotif = Informer.createNotification(dialog, message, sender, true, false);
                                        informer.setMessageNotif(NotificationTypes.INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID, dialogKey, sbnotif);
                                        informer.cancelMessageNotifDelayed(dialogKey, NotificationTypes.INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID);
                                        informer.showCommonNewMessagesNotification(sender.getName(), message.getDate(), message.getNotificationText(), message.getType(), true, false);
                                    } else {
                                        Notification sbnotif = informer.notifyUser(false);
                                        informer.cancelCommonNotification();
                                        informer.showCommonNotification(sbnotif);
                                    }
                                } else if ((isActiveDialog && IMplusApp.isAppInForeground()) || !SettingsManager.isInactiveChatNotificationsEnabled()) {
                                    // Reached when this dialog is active and the app is in
                                    // foreground, or when inactive-chat notifications are off.
                                    // Only an incoming message to the active dialog with
                                    // active-chat notifications on produces a notification. So
                                    // with inactive-chat notifications off, a message to another
                                    // dialog shows nothing.
                                    if (isActiveDialog && SettingsManager.isActiveChatNotificationsEnabled() && message.isIncoming()) {
                                        // Show specialized notification
                                        Notification sbnotif;
                                        // A full notification when notifications in the current
                                        // chat are enabled, otherwise a generic notifyUser(true)
                                        // notification.
                                        if(SettingsManager.isNotificationsInCurrentEnabled()){
                                            sbnotif = Informer.createNotification(dialog, message, sender, true, true);
                                        } else {
                                            sbnotif = informer.notifyUser(true);
                                        }
                                        informer.setMessageNotif(NotificationTypes.ACTIVE_CHAT_MESSAGE_NOTIFICATION_ID, dialogKey, sbnotif);
                                        informer.cancelMessageNotifDelayed(dialogKey, NotificationTypes.ACTIVE_CHAT_MESSAGE_NOTIFICATION_ID);
                                    }
                                } else if (message.isIncoming() || (message.getType() == Message.BUY_OTR)) {
                                    // Remaining case: inactive-chat notifications on, not a push
                                    // message, and the dialog not both active and in foreground.
                                    // Only incoming or BUY_OTR messages reach this branch.
                                    if (SettingsManager.isNotificationsEnabled()) {
                                        // The per-dialog notification is created only while the
                                        // screen is on and unlocked. The delayed cancel and the
                                        // common summary run either way.
                                        if (Utils.isScreenOn() && !Utils.isScreenBlocked()) {
                                            Notification sbnotif = Informer.createNotification(dialog, message, sender, true, false);
                                            informer.setMessageNotif(NotificationTypes.INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID, dialogKey, sbnotif);
                                        }
                                        informer.cancelMessageNotifDelayed(dialogKey, NotificationTypes.INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID);
                                        informer.showCommonNewMessagesNotification(sender.getName(), message.getDate(), message.getNotificationText(), message.getType(), true, false);
                                    } else {
                                        Notification sbnotif = informer.notifyUser(false);
                                        informer.cancelCommonNotification();
                                        informer.showCommonNotification(sbnotif);
                                    }
                                    // Show if needed toast notification alongside
                                    if (SettingsManager.getBooleanProperty("MSG_TOAST_NOTIF")) {
                                        // Also subject to showToastNotification's own checks:
                                        // nothing shows while the app is active or within two
                                        // seconds of the last toast.
                                        showToastNotification(message, dialog, sender);
                                    }
                                }
                            }
                        });

                    }
                }
            }
        }

        @Override
        public void elementJoined(ContactListElement cle, String dialogKey, boolean wasBefore, long joinTime) {
            // A join notice is added only for a newcomer (wasBefore false) to a dialog that
            // already has messages. The join time, as text, becomes the message id. SYSTEM is
            // stored as "unk" by getDBMessageType.
            DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (dialog != null && !wasBefore && dialog.hasMessages()) {
                String text = IMplusApp.getInstance().getString(R.string.user_join_conference, cle.getName());
                Message msg = new Message(String.valueOf(joinTime), Message.SYSTEM, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, joinTime, true, true);
                // Added straight to the dialog; it is neither buffered nor sent.
                addFormedMessageToDialog(msg, dialog);
            }
        }

        // A leave notice needs a non-null element and a dialog that already has messages; it has
        // no wasBefore check. The kicked flag picks the text. The leave time as text becomes the
        // message id.
        @Override
        public void elementLeft(ContactListElement cle, String dialogKey, boolean kikedFromConf, long leftTime) {
            DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (dialog != null && cle != null && dialog.hasMessages()) {
                String text = IMplusApp.getInstance().getString(kikedFromConf ? R.string.user_kick_from_conference : R.string.user_left_conference, cle.getName());
                Message msg = new Message(String.valueOf(leftTime), Message.SYSTEM, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, leftTime, true, true);
                addFormedMessageToDialog(msg, dialog);
            }
        }

        // The topic's hashCode, as text, becomes the message id, so the same topic set twice gives
        // the same id. The dialog's owner key is passed as the contact key, the name is empty and
        // the time is now.
        @Override
        public void chatTopicChanged(String topic, String dialogKey) {
            DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (null != dialog && dialog.hasMessages()) {
                String text = IMplusApp.getInstance().getString(R.string.conference_topic_change, topic);
                Message msg = new Message(topic.hashCode() + "", Message.SYSTEM, dialog.getCleOwnerDialog(), dialog.getLogin(), dialog.getTransport(), "", text, System.currentTimeMillis(), true, true);
                addFormedMessageToDialog(msg, dialog);
            }
        }

        // Status reports for dialogs that DialogManager does not hold are ignored here.
        @Override
        public void messageStatusReceived(String msgId, String dialogKey, int msgStatus) {
            DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (dialog != null) {
                dialog.setMessageStatus(msgId, msgStatus);
            }
        }

        // Work runs on load-undelivered-message, so the transport callback returns at once.
        @Override
        public void connectionSuccessful(final char tr, final String lgn, byte stat) {
            // load all undelivered message by dialog key and
            // schedule an expired timer for checking status of sending them
            new Thread("load-undelivered-message") {
                @Override
                public void run() {
                    // Only rows newer than now minus 900000 ms (15 minutes) are resent. With now
                    // at 1,000,000 the cutoff is 100,000: a row dated 150,000 is requeued, one
                    // dated 90,000 is not.
                    long timeToExpired = System.currentTimeMillis() - 900000L;
                    String tableName = getTableName(tr, lgn);
                    IDataBase myDB = null;
                    Cursor c = null;
                    try {
                        myDB = DBManager.openWritableDB();
                        // Without a table nothing is loaded, but the timer and the buffer flush
                        // after the finally still run.
                        if (SQLUtils.existsTable(tableName)) {

                            StringBuilder sql = new StringBuilder();
                            sql.append("SELECT * FROM ").append(tableName);
                            // Status 2 selects the rows to resend. Ordering by date requeues them
                            // oldest first.
                            sql.append(" WHERE ").append(MessageTable.MSG_STATUS).append("=").append(2);
                            sql.append(" AND ").append(MessageTable.DATE).append(" > ").append(timeToExpired);
                            sql.append(" ORDER BY ").append(MessageTable.DATE);
                            c = DBManager.rawQuery(myDB, sql.toString(), null);

                            if (null != c && c.getCount() > 0) {
                                int dlgIdx = c.getColumnIndex(MessageTable.DLG_ID);
                                int loginIdx = c.getColumnIndex(MessageTable.LOGIN);
                                int msgTypeIdx = c.getColumnIndex(MessageTable.MSG_TYPE);
                                int msgTextIdx = c.getColumnIndex(MessageTable.MSG_TEXT);
                                int msgIdIdx = c.getColumnIndex(MessageTable.MSG_ID);
                                int contactKeyIdx = c.getColumnIndex(MessageTable.CONTACT_KEY);
                                int contactNameIdx = c.getColumnIndex(MessageTable.CONTACT_NAME);
                                int dateIdx = c.getColumnIndex(MessageTable.DATE);
                                int readIdx = c.getColumnIndex(MessageTable.READ);
                                int statusIdx = c.getColumnIndex(MessageTable.MSG_STATUS);
                                // Stays -1 if the lookup throws, and then upload paths are left
                                // null for every row.
                                int uploadPathIdx = -1;
                                try {
                                    uploadPathIdx = c.getColumnIndex(MessageTable.MSG_UPLOAD_PATH);
                                } catch (IllegalArgumentException e) {
                                    // exception for upgraded db without field
                                }
                                int securityIdx = c.getColumnIndex(MessageTable.SECURITY);

                                String dlg_id, login, msgType;
								String msgText, msgId, contactKey, contactName, uploadPath = null, security = null;
                                long date;
								boolean isRead;
                                int msgStatus;
                                Message m;

                                while (c.moveToNext()) {
                                    dlg_id = c.getString(dlgIdx);
                                    login = c.getString(loginIdx);
                                    msgType = c.getString(msgTypeIdx);
                                    msgText = c.getString(msgTextIdx);
                                    msgId = c.getString(msgIdIdx);
                                    contactKey = c.getString(contactKeyIdx);
                                    contactName = c.getString(contactNameIdx);
                                    date = c.getLong(dateIdx);
                                    isRead = c.getInt(readIdx) == 1;
                                    msgStatus = c.getInt(statusIdx);
                                    if (uploadPathIdx != -1) {
                                        uploadPath = c.getString(uploadPathIdx);
                                    }
                                    if (securityIdx != -1) {
                                        security = c.getString(securityIdx);
                                    }

                                    // Rebuilt with the transport from the callback. The id goes to
                                    // the constructor and is also set explicitly.
                                    m = new Message(msgId, getMessageTypeFromDB(msgType), contactKey, login, tr, contactName, msgText, date, true, isRead);
                                    m.setMsgId(msgId);
	                                m.setMessageStatus(msgStatus);
	                                m.setUploadSourcePath(uploadPath);
                                    m.setSecuredParams(security);

                                    // in this case this is message which is leave in state of 'not send';
                                    // send it to output buffer and add it to scheduled timer
                                    if (!"in".equalsIgnoreCase(msgType)) {
                                        // Every type other than "in" is resent, including file,
                                        // voice, location and "unk" rows.
                                        Logger.d("Unsend message " + m);
                                        Logger.d("Unsend message dlg_id: " + dlg_id + ", id: " + m.getMsgId());

                                        ContactListElement cle = IMplusApp.getContactList().get(m.getKey());
                                        // Requeued under the dlg_id stored in the row, with the
                                        // contact found by the message key.
                                        OutputMessagesBuffer.addToSendBuffer(cle, m, dlg_id);
                                        // change state
                                        StringBuilder updateSQL = new StringBuilder();
                                        updateSQL.append("UPDATE ").append(tableName).append(" SET ");
                                        // Rewritten to status 1, so a second connection before
                                        // expiry does not select and queue the same row again.
                                        updateSQL.append(MessageTable.MSG_STATUS).append("=").append(1);
                                        updateSQL.append(" WHERE ").append(MessageTable.MSG_ID).append("=");
                                        DatabaseUtils.appendValueToSql(updateSQL, msgId);
                                        DBManager.execSQL(myDB, updateSQL.toString());

                                    } else {    // incoming messages with status not send - so may be it's lost message
                                        Logger.w("Loading undelivered message - message incoming undelivered message??? msg: " + m);
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.w("msgCount for table - Failed count records in table " + tableName, ex);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                        DBManager.safeClose(myDB);
                    }
                    // Runs after the finally even when loading failed, so every successful
                    // connection reschedules the expiry timer and flushes the send buffer.
                    MessageManager.this.sheduleExpiredMessagesTimer();
                    IMplusApp.getTransport().sendBuffer(tr, lgn);
                };
            }.start();
        };
    };

    /**
     * Prepare a file message: set its id and status
     * and add it to the dialog without sending
     * @param user - who is recipient
     * @param msg - message
     * @param dialog
     */
    public void preSendFileMessage(ContactListElement user, Message msg, DialogContent dialog) {
        // Gives the message its id and sending status and adds it to the dialog. Nothing is queued
        // until postSendFileMessage is called.
        setMessageIdAndStatus(user, msg);
        addFormedMessageToDialog(msg, dialog);
    }

    /**
     * Send a prepared file message to the gate
     * @param user - who is recipient
     * @param msg - message
     * @param dialog
     */
    public void postSendFileMessage(ContactListElement user, Message msg, DialogContent dialog) {
        // The message should already have passed through preSendFileMessage, otherwise it is
        // queued without the id and status set there.
        sendMessageToGate(user, msg, dialog);
    }

    /**
     * Add message entered in text field to the dialog
     * and send it
     * @param user - who is recipient
     * @param msg - message
     * @param dialog
     */
    public void sendMessage(ContactListElement user, Message msg, DialogContent dialog) {
        // The id and status are set before the dialog sees the message. The message is added
        // before it is queued, so the dialog holds it even while the transport is offline.
        setMessageIdAndStatus(user, msg);
        // OTR dialogs get the saved flag before adding, the same flag storeMessages sets after a
        // successful insert. The add itself is the same in both branches.
        if(dialog.isOTREnabled()) {
            msg.setSaved(true);
            addFormedMessageToDialog(msg, dialog);
        } else {
            addFormedMessageToDialog(msg, dialog);
        }
        sendMessageToGate(user, msg, dialog);
    }

    /**
     * Here we look for msg id and set them
     * @param user
     * @param msg
     */
    private void setMessageIdAndStatus(ContactListElement user, Message msg) {
        // The id comes from the send buffer for this user. MESSAGE_STATUS_SENDING_TO_GATE is the
        // value connectionSuccessful looks for when it resends.
        msg.setMsgId(OutputMessagesBuffer.getMsgID(user));
        msg.setMessageStatus(Message.MESSAGE_STATUS_SENDING_TO_GATE);
    }

    /**
     * Add a prepared message to the dialog
     * @param msg
     */
    private void addFormedMessageToDialog(Message msg, DialogContent dialog) {
        // The boolean result of addMessage is ignored here, unlike in messageReceived, which logs
        // a false result.
        dialog.addMessage(msg);
    }

    /**
     * send message to transport level - put they to buffer
     * and send
     * @param user
     * @param msg
     * @param dialog
     */
    private void sendMessageToGate(ContactListElement user, Message msg, DialogContent dialog) {
        // The message is always buffered first. When the account is offline, connectionSuccessful
        // flushes the buffer later.
        OutputMessagesBuffer.addToSendBuffer(user, msg, dialog.getDialogID());
        if(IMplusApp.getTransport().isConnected(user.getTransport(), user.getLgn())) {
            IMplusApp.getTransport().sendBuffer(user.getTransport(), user.getLgn());
        }
    }

    public void setMessageStatus(Message msg) {
        // Transport comes from the contact key and login from the message. Both must match the
        // pair the rows were stored under, because getTableName hashes the two together.
        char tr = ContactListElement.getTrFromContactKey(msg.getKey());
        String lgn = msg.getLogin();

        int msgStatus = msg.getMessageStatus();
        String msgID = msg.getMsgId();

        setMessageStatus(tr, lgn, msgStatus, msgID);
    }

    /**
     * update Status in database
     */
    public void setMessageStatus(char tr, String lgn, int msgStatus, String msgID) {
        // Nothing happens when the account table is missing. Otherwise every row with this msg_id
        // gets the new status.
        String tableName = getTableName(tr, lgn);

        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            if (SQLUtils.existsTable(tableName)) {
                ContentValues values = new ContentValues();
                values.put(MessageTable.MSG_STATUS, msgStatus);
                DBManager.update(myDB, tableName, values, MessageTable.MSG_ID+"=?", new String[] {msgID});
                Logger.d("message status updated in DB, msgID: " + msgID + ", newStatus: " + msgStatus);
            }
        } catch (Exception ex) {
            Logger.e("(direct) Failed to update msg in table " + tableName + ", msgID: " + msgID, ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Writes all messages to one account table in one transaction. The table comes from the first
     * message, so the list must belong to a single account.
     */
    @SuppressWarnings("deprecation")
    public void storeMessages(DialogContent dialog, ArrayList<Message> msgs2save) {
        // A null or empty list returns before any database is opened.
        if (msgs2save == null || msgs2save.size() == 0)
            return;

        IDataBase myDB = null;
        ISQLiteStatement statement = null;
        try {
            myDB = DBManager.openWritableDB();

            boolean isConf = (dialog != null && dialog.isConference()) ? true : false;

            String dlg_id;
            // Conference rows use the dialog id. All other rows take the first message's full
            // contact key as dlg_id, for every message in the batch.
            if ((dialog != null) && isConf) {
                dlg_id = dialog.getDialogID();
            } else {
                dlg_id = msgs2save.get(0).getKey();
            }

            // No table is created here. If it is missing, compiling fails, the exception is logged
            // and nothing is stored.
            statement = myDB.compileStatement(SQLUtils.createInsert(getTableName(ContactListElement.getTrFromContactKey(msgs2save.get(0).getKey()), msgs2save.get(0).getLogin()), PROJECTION_LIST));
            statement.setProjection(PROJECTION_LIST);
            // setTransactionSuccessful is reached only if the loop finishes without an exception.
            // An insert that returns -1 does not throw, so the other rows are still committed.
            myDB.beginTransaction();
            for (Message m : msgs2save) {
                // Bindings are cleared on every row, so no value from the previous message
                // remains.
                statement.clearBindings();
                statement.bindString(MessageTable.DLG_ID, dlg_id);
                statement.bindString(MessageTable.LOGIN, m.getLogin());
                statement.bindString(MessageTable.MSG_TYPE, getDBMessageType(m));
                statement.bindString(MessageTable.MSG_TEXT, m.getText());
                statement.bindString(MessageTable.MSG_ID, m.getMsgId());
                statement.bindString(MessageTable.CONTACT_KEY, m.getKey());
                statement.bindString(MessageTable.CONTACT_NAME, m.getName());
                // Numbers are bound as strings. SQLite type affinity stores them as integers in
                // the INTEGER columns, so comparisons like date > n still work numerically.
                statement.bindString(MessageTable.DATE, String.valueOf(m.getDate()));
                statement.bindString(MessageTable.READ, m.isRead() ? "1" : "0");
                // Read messages get the insert time as read_date, unread ones get 0.
                statement.bindString(MessageTable.READ_DATE, String.valueOf(m.isRead() ? System.currentTimeMillis() : 0));
                statement.bindString(MessageTable.CONFERENCE, isConf ? "1" : "0");
                statement.bindString(MessageTable.MSG_STATUS, String.valueOf(m.getMessageStatus()));
                statement.bindString(MessageTable.SECURITY, m.getSecurityAsString());
                statement.bindString(MessageTable.MSG_TTL, String.valueOf(m.getTTL()));
                // A null or empty upload path is stored as an empty string.
                statement.bindString(MessageTable.MSG_UPLOAD_PATH, StringUtils.isEmpty(m.getUploadSourcePath()) ? "" : m.getUploadSourcePath());

                // -1 is the failed-insert result, and only then does the message stay unsaved.
                if (statement.executeInsert() != -1) {
                    m.setSaved(true);
                }
                else {
                    Logger.w("Error occurred while saving message with id: " + m.getMsgId() + "; login: " + m.getLogin() + "; msgKey: " + m.getKey());
                }
            }
            myDB.setTransactionSuccessful();
        }
        catch (Exception e) {
            Logger.w("error in storeMessages()", e);
        }
        finally {
            // Closed in this order: statement, then transaction end, then database.
            DBManager.safeCloseStatment(statement);
            DBManager.safeEndTransaction(myDB);
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Adds up rows with msg_type "out" over the table of each transport descriptor. A missing
     * table adds nothing, and a failing table is logged and skipped.
     */
    public static int countSendedMessagesInDB() {
        int msgCount = 0;
        TransportDescriptor desc;
        String tableName;

        Enumeration<TransportDescriptor> e = IMplusApp.getTransport().getDescriptors().elements();
        while (e.hasMoreElements()) {
            desc = e.nextElement();
            tableName = getTableName(desc.getTrID(), desc.getLogin());
            IDataBase myDB = null;
            ISQLiteStatement countQuery = null;
            try {
                // A database handle is opened and closed for each descriptor within the loop.
                myDB = DBManager.openReadableDB();
                if (SQLUtils.existsTable(tableName)) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("SELECT COUNT(*) FROM ").append(tableName);
                    sql.append(" WHERE ").append(MessageTable.MSG_TYPE).append("=");
                    DatabaseUtils.appendValueToSql(sql, TYPE_OUT);
                    countQuery = DBManager.compileStatement(myDB, sql.toString());
                    if (countQuery != null) {
                        msgCount += countQuery.simpleQueryForLong();
                    }
                }
            } catch (Exception ex) {
                Logger.w("Failed count records in table " + tableName, ex);
            } finally {
                if (countQuery != null) {
                    countQuery.close();
                }
                DBManager.safeClose(myDB);
            }
        }
        return msgCount;
    }

    /**
     * Counts the rows of one dialog: conferences by dialog id, one-to-one dialogs by the contact's
     * short key. Returns 0 for a null element or login, a missing table or any error.
     */
    public int countMessagesInDB(ContactListElement cle, DialogContent dialog) {
        if (cle == null || cle.getLgn() == null)
            return 0;

        IDataBase myDB = null;
        ISQLiteStatement countQuery = null;
        int msgCount = 0;
        String tableName = getTableName(cle.getTransport(), cle.getLgn());
        try {
            myDB = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                String s = (dialog != null && dialog.isConference()) ? dialog.getDialogID() : cle.getShortKey();


                StringBuilder sql = new StringBuilder();
                sql.append("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE ").append(MessageTable.LOGIN).append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(" AND ").append(MessageTable.DLG_ID).append("=");
                DatabaseUtils.appendValueToSql(sql, s);

                countQuery = DBManager.compileStatement(myDB, sql.toString());
                // The long count is cast to int.
                if (countQuery != null) msgCount = (int)countQuery.simpleQueryForLong();
            }
        }
        catch (Exception ex) {
            Logger.w("Failed count records in table " + tableName, ex);
        }
        finally {
            if (countQuery != null) {
                countQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        return msgCount;
    }

    /**
     * Counts all rows of the account table. Returns 0 for a missing table or an error.
     */
    public int countMessagesInDB(char trId, String login) {
        IDataBase myDB = null;
        ISQLiteStatement countQuery = null;
        int msgCount = 0;

        String tableName = getTableName(trId, login);
        try {
            myDB = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                countQuery = DBManager.compileStatement(myDB, "SELECT COUNT(*) FROM " + tableName);
                if (countQuery != null) {
                    msgCount = (int)countQuery.simpleQueryForLong();
                }
            }
        }
        catch (Exception ex) {
            Logger.w("Failed count records in table " + tableName, ex);
        }
        finally {
            if (countQuery != null) {
                countQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        return msgCount;
    }

    /**
     * Returns null for a null element or login, but an empty list for a missing table, no rows or
     * an error. The rows come newest first because of the DESC order.
     */
    public LinkedList<Message> getMessagesFromDB(ContactListElement cle, DialogContent dialog, long dateFrom) {
        if (cle == null || cle.getLgn() == null)
            return null;

        LinkedList<Message> ret = new LinkedList<Message>();
        IDataBase myDB = null;
        Cursor c = null;
        try {
            myDB = DBManager.openReadableDB();
            // Same dialog-id choice as countMessagesInDB: dialog id for conferences, short contact
            // key otherwise.
            String dlgId = (dialog != null && dialog.isConference()) ? dialog.getDialogID() : cle.getShortKey();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT * FROM ").append(getTableName(cle.getTransport(), cle.getLgn())).append(" WHERE ").append(MessageTable.LOGIN).append("=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND ")
                    .append(MessageTable.DLG_ID).append("=");
            DatabaseUtils.appendValueToSql(sql, dlgId);
            sql.append(" AND ")
                    .append(MessageTable.DATE).append("<");
            // The comparison is strict, so a row dated exactly dateFrom is not returned. Passing
            // the oldest loaded date gives the next page without repeating that message, but any
            // other row with the same date is skipped too.
            DatabaseUtils.appendValueToSql(sql, dateFrom);
            // load only the latest messages before dateFrom
            sql.append(" ORDER BY date DESC LIMIT "+NUMBER_OF_MESSAGES_TO_PRELOAD);

            c = DBManager.rawQuery(myDB, sql.toString(), null);

            if (null != c && c.getCount() > 0) {
                int loginIdx = c.getColumnIndex(MessageTable.LOGIN);
                int msgTypeIdx = c.getColumnIndex(MessageTable.MSG_TYPE);
                int msgTextIdx = c.getColumnIndex(MessageTable.MSG_TEXT);
                int msgIdIdx = c.getColumnIndex(MessageTable.MSG_ID);
                int contactKeyIdx = c.getColumnIndex(MessageTable.CONTACT_KEY);
                int contactNameIdx = c.getColumnIndex(MessageTable.CONTACT_NAME);
                int dateIdx = c.getColumnIndex(MessageTable.DATE);
                int readIdx = c.getColumnIndex(MessageTable.READ);
                int statusIdx = c.getColumnIndex(MessageTable.MSG_STATUS);
                // Stays -1 if the lookup throws, and upload paths stay null for every row.
                int uploadPathIdx = -1;
                try {
                    uploadPathIdx = c.getColumnIndex(MessageTable.MSG_UPLOAD_PATH);
                } catch (IllegalArgumentException e) {
                    // exception for upgraded db without field
                }
                int securityIdx = c.getColumnIndex(MessageTable.SECURITY);

                String login;
                String msgType;
				String msgText, msgId, contactKey, contactName, uploadPath = null, security = null;
                long date;
				boolean isRead;
                int msgStatus;
                boolean hasMsgStatus;
                Message m;

                while (c.moveToNext()) {
                    login = c.getString(loginIdx);
                    msgType = c.getString(msgTypeIdx);
                    msgText = c.getString(msgTextIdx);
                    msgId = c.getString(msgIdIdx);
                    contactKey = c.getString(contactKeyIdx);
                    contactName = c.getString(contactNameIdx);
                    date = c.getLong(dateIdx);
                    isRead = c.getInt(readIdx) == 1;
                    // Without a status column the status is MESSAGE_STATUS_UNKNOWN.
                    msgStatus = Message.MESSAGE_STATUS_UNKNOWN;
                    hasMsgStatus = statusIdx != -1;
                    if (hasMsgStatus) {
                        msgStatus = c.getInt(statusIdx);
                    }
                    if (uploadPathIdx != -1) {
                        uploadPath = c.getString(uploadPathIdx);
                    }
                    if (securityIdx != -1) {
                        security = c.getString(securityIdx);
                    }

                    // Rebuilt with the element's transport. Status, upload path and security are
                    // then set from the row.
                    m = new Message(msgId, getMessageTypeFromDB(msgType), contactKey, login, cle.getTransport(), contactName, msgText, date, true, isRead);
                    m.setMsgId(msgId);
	                m.setMessageStatus(msgStatus);
	                m.setUploadSourcePath(uploadPath);
                    m.setSecuredParams(security);
                    ret.add(m);
                }
            }
        }
        catch (Exception e) {
            Logger.e("Error in getMessagesFromDB()", e);
        }
        finally {
            if (null != c) {
                c.close();
            }
            DBManager.safeClose(myDB);
        }
        return ret;
    }

    /**
     * Builds a text export: a localized header, a blank line, then every stored message of the
     * dialog oldest first. The topic is the dialog topic, or the contact name when the dialog is
     * null. For a one-to-one dialog, the contact id in angle brackets is added to it.
     */
    public String exportAllMessagesFromDB(ContactListElement cle, DialogContent dialog) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long creationTime = System.currentTimeMillis();
        String topic = null;
        if (null != dialog) {
            topic = dialog.getTopic();
        }
        else {
            topic = cle.getName();
        }

        TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
        // Author name for outgoing lines: the descriptor's outgoing name when a descriptor exists,
        // else the login.
        String authorNick = (td != null) ? td.getOutgoingMsgAuthorName() : cle.getLgn();

        try {
            String msg = IMplusApp
                    .getInstance()
                    .getString(
                            R.string.history_export_header,
                            topic
                                    + ((null != dialog && !dialog.isConference()) ? "<" + cle.getID() + ">" : ""),
                            authorNick,
                            TransportManager.getTransportName(cle.getTransport()),
                            DateFormat.getDateTimeInstance().format(new Date(creationTime)),
                            creationTime);
            // getBytes uses the platform default charset, and new String at the end decodes with
            // the same default.
            baos.write(msg.getBytes());
            baos.write("\n\n".getBytes());
        }
        catch (Throwable e) {
            Logger.e("Exception while exporting histore", e);
        }

        // minorDate 0 exports all rows. The callee flushes and closes the PrintWriter, which also
        // closes baos. Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
        // the content.
        exportAllMessagesFromDB(new PrintWriter(baos), cle, dialog, 0);
        return new String(baos.toByteArray());
    }

    /**
     * Prints one line per row as date, space, author, colon, text. Returns without touching pw
     * when the element or login is null.
     */
    public void exportAllMessagesFromDB(PrintWriter pw, ContactListElement cle, DialogContent dialog, long minorDate) {
        if (cle == null || cle.getLgn() == null)
            return;

        if (pw == null)
            return;

        IDataBase myDB = null;
        Cursor c = null;
        try {
            myDB = DBManager.openReadableDB();
            String dlgId = (dialog != null && dialog.isConference()) ? dialog.getDialogID() : cle.getShortKey();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT * FROM ").append(getTableName(cle.getTransport(), cle.getLgn())).append(" WHERE ").append(MessageTable.LOGIN).append("=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND ")
                    .append(MessageTable.DLG_ID).append("=");
            DatabaseUtils.appendValueToSql(sql, dlgId);
            // A minorDate of 0 or less exports every row. A positive value keeps only rows
            // strictly newer.
            if (minorDate > 0) {
                sql.append(" AND ")
                        .append(MessageTable.DATE).append(">");
                DatabaseUtils.appendValueToSql(sql, minorDate);
            }
            sql.append(" ORDER BY ");
            sql.append(MessageTable.DATE);

            c = DBManager.rawQuery(myDB, sql.toString(), null);

            if (null != c && c.getCount() > 0) {
                int loginIdx = c.getColumnIndex(MessageTable.LOGIN);
                int msgTypeIdx = c.getColumnIndex(MessageTable.MSG_TYPE);
                int msgTextIdx = c.getColumnIndex(MessageTable.MSG_TEXT);
                int contactNameIdx = c.getColumnIndex(MessageTable.CONTACT_NAME);
                int dateIdx = c.getColumnIndex(MessageTable.DATE);

                String login = null;
                String msgType;
				String msgText, contactName;
                long date;

                // Without a descriptor, login is read from the first row and then kept for all
                // rows, because it is only read while null.
                TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
                if (td != null) {
                    login = td.getOutgoingMsgAuthorName();
                }

                while (c.moveToNext()) {
                    if (login == null)
                        login = c.getString(loginIdx);
                    msgType = c.getString(msgTypeIdx);
                    msgText = c.getString(msgTextIdx);
                    contactName = c.getString(contactNameIdx);
                    date = c.getLong(dateIdx);
                    pw.print(Utils.formatStringDateTimeForHistoryExport(date));
                    pw.print(" ");
                    // Only "in" rows show the stored contact name. Every other type, including
                    // file, voice, location and "unk", shows the account author.
                    if (msgType.equals("in"))
                    {
                        pw.print(contactName);
                    }
                    else
                    {
                        pw.print(login);
                    }
                    pw.print(": ");
                    pw.print(msgText);
                    pw.print("\n");
                }
            }
        }
        catch (Exception e) {
            Logger.e("Error in exportAllMessagesFromDB()", e);
        }
        finally {
            if (null != c) {
                c.close();
            }
            // pw is flushed and closed here, so the caller cannot write to it after this call.
            if (null != pw) {
                pw.flush();
                pw.close();

            }
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Deletes the rows of one dialog: conferences by dialog id, others by the contact's full key.
     * Errors are logged and swallowed.
     */
    public void clearMessagesSync(final ContactListElement cle, final DialogContent dialog) {
        if (cle == null || cle.getLgn() == null)
            return;

        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            String s = (dialog != null && dialog.isConference()) ? dialog.getDialogID() : cle.getKey();

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append(getTableName(cle.getTransport(), cle.getLgn())).append(" WHERE ").append(MessageTable.LOGIN).append("=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND ")
                    .append(MessageTable.DLG_ID).append("=");
            DatabaseUtils.appendValueToSql(sql, s);
            DBManager.execSQL(myDB, sql.toString());
            Logger.d("clearMessages(): profile=" + cle.getLgn() + " key=" + cle.getShortKey());
        }
        catch (Exception e) {
            Logger.w("Clear Messages", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    public void clearMessagesASync(final ContactListElement cle, final DialogContent dialog) {
        // Same delete on a clear-msgs-async thread. The call returns at once and there is no
        // completion callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageManager.this.clearMessagesSync(cle, dialog);

            }
        }, "clear-msgs-async").start();
    }

    /**
     * looking for all conversation and looking is any of them have messages
     * unread
     *
     * @return - true if have unread message else false
     */
    public boolean hasAnyUnreadMessages() {
        // Stops at the first dialog in DialogManager with a positive count. Returns false when no
        // dialogs exist.
        DialogContent dlg;
        Enumeration<DialogContent> en = DialogManager.getDialogs().elements();
        while (en.hasMoreElements()) {
            dlg = en.nextElement();
            if (dlg.getNewMessageCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * looking last message received
     *
     * @return - message
     */
    public Message getLastUnreadMessage() {
        // Picks the open unread dialog with the largest getLastModified. For values 5 and 9, the
        // dialog with 9 wins. Starting at 0 means a dialog whose value is 0 or less is never
        // picked, and null is returned if all are like that.
        Message lastMessage = null;
        long minModified = 0;
        for (String str : DialogManager.getOpenedDialogsIdsWithUnread()) {
            DialogContent dlg = DialogManager.getDialogByKey(str);
            if (dlg.getLastModified() > minModified) {
                lastMessage = dlg.getLastMessage();
                minModified = dlg.getLastModified();
            }
        }
        return lastMessage;
    }

    /**
     * Reset unread counters of an opened conversation
     * and notify listeners about it
     *
     * @param dlg - Dialog which user open
     */
    public void notifyDialogOpened(final DialogContent dlg) {
        // A null dialog returns before any thread is started.
        if (dlg == null) {
            return;
        }

        // Runs on dialog-opened-notify under TransportManager.DIALOG_SYNC_OBJECT, the same lock
        // the reset threads of closeDialog and closeConference take, so these resets run one at a
        // time.
        new Thread("dialog-opened-notify") {
            @Override
            public void run() {
                synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                    final String dialogID = dlg.getDialogID();
                    final Vector<String> dlgUsers = dlg.getUsers();

                    if (null != dlgUsers) {
                        int size = dlgUsers.size();
                        String user;
                        for (int i = 0; i < size; i++) {
                            user = dlgUsers.get(i);
                            if (IMplusApp.getContactList().containsKey(user)) {
                                 IMplusApp.getContactList().get(user).resetNewMessagesCount(dialogID);
                                 // When the dialog id differs from the owner dialog key, the
                                 // contact's count under the owner key is reset too.
                                 if(!StringUtils.equals(dialogID, dlg.getCleOwnerDialog())){
                                     IMplusApp.getContactList().get(user).resetNewMessagesCount(dlg.getCleOwnerDialog());
                                 }
                            }
                        }
                    }

                    // The dialog counter and preview are cleared before the counter view is
                    // refreshed, so the view shows the reduced total.
                    dlg.resetNewMessagesCount();
                    dlg.setLastUnreadMessage(null);
                    if (null != MainActivity.getInstance()) {
                        MainActivity.getInstance().updateCounterView();
                    }

                    ChatsStateListener msListener;
                    // Listeners are called on this background thread, not on the handler.
                    for (int i = 0; i < listeners.size(); i++) {
                        msListener = listeners.get(i);
                        if (msListener != null) {
                            msListener.dialogOpened(dlg);
                        }
                    }

                    // With no unread messages left, the common notification is removed. Otherwise
                    // it is refreshed only if an entry under COMMON_NEW_MESSAGE_NOTIFICATION_ID is
                    // displayed.
                    if (getInstance().hasAnyUnreadMessages() == false) {
                        Informer.getInformer().cancelCommonNotification();
                    } else {
                        if (Informer.displayedNotifications.containsKey(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID)) {
                            Message m = getInstance().getLastUnreadMessage();
                            if (m != null && SettingsManager.isNotificationsEnabled()) {
                                Informer.getInformer().showCommonNewMessagesNotification(m.getName(), m.getDate(), m.getNotificationText(), m.getType(), false, false);
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Close opened conversation and store its messages
     *
     * @param dialog - Dialog for close
     */
    public synchronized void closeDialog(DialogContent dialog) {
        // Same as closeDialog(dialog, true): the messages are saved.
        closeDialog(dialog, true);
    }

    /**
     * Close opened conversation and determine from
     * parameter 'saveMessages' if need or not store messages
     *
     * @param dialog - Dialog for close
     * @param saveMessages - Flag if need store messages or not
     */
    public synchronized void closeDialog(final DialogContent dialog, boolean saveMessages) {
        // Counter resets run on a separate thread, and only when the dialog has unread messages.
        // Removal, the activity callback and the listener notice run at once on the caller's
        // thread. So the reset may finish after the dialog is already removed.
        if (dialog != null) {
            final boolean sm = saveMessages;
            if (dialog.getNewMessageCount() > 0) {
                new Thread("close-dialog") {
                    @Override
                    public void run() {
                        synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                            String dialogID = dialog.getDialogID();
                            Vector<String> dlgUsers = dialog.getUsers();
                            for (String user : dlgUsers) {
                                if (IMplusApp.getContactList().containsKey(user)) {
                                    IMplusApp.getContactList().get(user).resetNewMessagesCount(dialogID);
                                }
                            }
                            dialog.resetNewMessagesCount();
                            dialog.setLastUnreadMessage(null);
                            if (null != MainActivity.getInstance()) {
                                MainActivity.getInstance().updateCounterView();
                            }
                        }
                    }
                }.start();
            }
            // saveMessages is passed on to DialogManager.removeDialog.
            DialogManager.removeDialog(dialog, sm);
            if (null != MainActivity.getInstance()) {
                MainActivity.getInstance().onChatClosed(dialog.getDialogKey());
            }
            // Listeners receive the dialog key, not the dialog id.
            callDialogClosed(dialog.getDialogKey());
        }
    }

    /**
     * Close opened conference and determine from
     * parameter 'saveMessages' if need or not store messages
     *
     * @param dialog - Dialog for close
     */
    private synchronized void closeConference(final DialogContent dialog, boolean saveMessages) {
        // Same steps as closeDialog, but the conference is hidden through
        // ChatsFragment.doHideConference instead of being removed through DialogManager.
        if (dialog != null) {
            final boolean sm = saveMessages;
            if (dialog.getNewMessageCount() > 0) {
                new Thread("close-dialog") {
                    @Override
                    public void run() {
                        synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                            String dialogID = dialog.getDialogID();
                            Vector<String> dlgUsers = dialog.getUsers();
                            for (String user : dlgUsers) {
                                if (IMplusApp.getContactList().containsKey(user)) {
                                    IMplusApp.getContactList().get(user).resetNewMessagesCount(dialogID);
                                }
                            }
                            dialog.resetNewMessagesCount();
                            dialog.setLastUnreadMessage(null);
                            if (null != MainActivity.getInstance()) {
                                MainActivity.getInstance().updateCounterView();
                            }
                        }
                    }
                }.start();
            }
            // saveMessages is passed on to doHideConference.
            ChatsFragment.doHideConference(dialog, sm);
            if (null != MainActivity.getInstance()) {
                MainActivity.getInstance().onChatClosed(dialog.getDialogKey());
            }
            callDialogClosed(dialog.getDialogKey());
        }
    }

    /**
     * Remove all dialogs on application exit and
     * notify listeners that no dialogs are opened
     */
    public synchronized void closeAllDialogsByExitApp() {
        // Dialogs are removed first, then every non-null listener is told that no dialogs are
        // open.
        DialogManager.removeAllDialogsByExitApp();
        ChatsStateListener msListener;
        for (int i = 0; i < listeners.size(); i++) {
            msListener = listeners.get(i);
            if (msListener != null) {
                msListener.noOpenedDialogs();
            }
        }
    }

    /**
     * Close all opened conversations without unread
     * messages and store their messages
     */
    public synchronized void closeAllDialogsInChats() {
        // Same as closeAllDialogs(true): dialogs with unread messages stay open, the others are
        // closed and saved.
        closeAllDialogs(true);
    }

    /**
     * Close all opened conversations
     *
     * @param notCloseUnread - true if dialogs with unread messages
     *                       must stay opened and messages of closed
     *                       dialogs are stored, false if all dialogs
     *                       are closed without storing messages
     */
    public synchronized void closeAllDialogs(boolean notCloseUnread) {
        // Walks the keys of DialogManager's dialog table and closes matching dialogs.
        // notCloseUnread is also used as the save flag. With true, a dialog with 3 unread stays
        // open and one with 0 is closed and saved. With false, all are closed and none are saved.
        Enumeration<String> e = DialogManager.getDialogs().keys();
        String dialogKey;
        DialogContent dlg;
        while (e.hasMoreElements()) {
            dialogKey = e.nextElement();
            if (dialogKey != null) {
                dlg = DialogManager.getDialogByKey(dialogKey);
                if (dlg != null) {
                    // Conferences go through closeConference and all other dialogs through
                    // closeDialog.
                    if (dlg.getNewMessageCount() > 0 && notCloseUnread) {
                        continue;
                    } else if (dlg.isConference()) {
                        closeConference(dlg, notCloseUnread);
                    } else {
                        closeDialog(dlg, notCloseUnread);
                    }
                }
            }
        }
    }

    /**
     * Saves dialogs to the log first. It then resets per-contact and per-dialog counters of every
     * open dialog with unread messages, then the global chat counters, and finally tells listeners
     * there is nothing unread.
     */
    public void markAsReadForAllDialogs() {
        DialogManager.saveDialogsToLog();

        for (String dialogKey : DialogManager.getOpenedDialogsIdsWithUnread()) {
            DialogContent dlg = DialogManager.getDialogByKey(dialogKey);
            if (dlg != null) {
                Vector<String> dlgUsers = dlg.getUsers();
                ContactList cList = IMplusApp.getContactList();
                Enumeration<String> userEnum = dlgUsers.elements();
                String user, dialogID = dlg.getDialogID();
                while (userEnum.hasMoreElements()) {
                    user = userEnum.nextElement();
                    if (cList.containsKey(user)) {
                        cList.get(user).resetNewMessagesCount(dialogID);
                    }
                }
                dlg.resetNewMessagesCount();
                dlg.setLastUnreadMessage(null);
            }
        }

        // Static counters are reset even when no MainActivity instance exists; only the view
        // refresh needs one.
        MainActivity.resetChatCounters();
        if (null != MainActivity.getInstance()) {
            MainActivity.getInstance().updateCounterView();
        }

        ChatsStateListener msListener;
        for (int i = 0; i < listeners.size(); i++) {
            msListener = listeners.get(i);
            if (msListener != null) {
                msListener.noUnreadMessages();
            }
        }
    }

    /**
     * Getter method for keys of opened dialogs
     *
     * @return - Return list of keys of opened dialogs
     */

    public synchronized ArrayList<String> getOpenedDialogsKeys() {
        // Synchronized on the manager; the list comes straight from DialogManager.
        return DialogManager.getOpenedDialogKeys();
    }

    /**
     * Return list of dialogs for Today
     * @return - list of today dialog keys
     */
    public synchronized ArrayList<String> getTodayDialogsKeys() {
        // Ordered list used by getNextOpenedDialogKey for cycling.
        return DialogManager.getTodayDialogs();
    }

    /**
     * Return next opened dialog for current one, define also
     * how much dialogs are open
     *
     * @param currentKey - Key of current dialog
     * @param next - if true - get next dialog, false - get previous
     * @return - keys of dialog to show or null of only one created
     */
    public String getNextOpenedDialogKey(String currentKey, boolean next) {
        // Moves through today's dialogs and wraps around. For keys [a, b, c], next from c gives a
        // and previous from a gives c. Returns null when the current key is not in the list or the
        // list has fewer than two keys.
        String retKey = null;
        ArrayList<String> keys = getTodayDialogsKeys();
        int kSize = keys.size();
        // Covers an empty list, a single key and an unknown key.
        if (!keys.contains(currentKey) || (kSize <= 1)) {
            return retKey;
        }
        int curIdx = keys.indexOf(currentKey);
        // With two keys [a, b], moving from a in either direction gives b.
        if (curIdx == 0) {
            if(next) {
                retKey = keys.get(curIdx+1);
            } else {
                retKey = keys.get(kSize-1);
            }
        } else if (curIdx == (kSize - 1)) {
            if(next) {
                retKey = keys.get(0);
            } else {
                retKey = keys.get(curIdx-1);
            }
        } else {
            if(next) {
                retKey = keys.get(curIdx+1);
            } else {
                retKey = keys.get(curIdx-1);
            }
        }
        return retKey;
    }

    /**
     * Writes the table row first, then sets the flag. The cache is updated only when it is loaded;
     * otherwise the next fillIsBlocked reads the new row from the table.
     */
    public void blockContact(ContactListElement cle) {
        storeBlockedContact(cle);
        cle.setIsBlocked((byte) 1);
        if (blockedList != null) {
            blockedList.add(cle.getKey());
        }
    }

    /**
     * Deletes every blocked row with this key and profile. Only SQLException is caught. The flag
     * and cache are updated after the finally, whether or not the delete succeeded.
     */
    public void unblockContact(ContactListElement cle) {
        if (cle == null || cle.getLgn() == null)
            return;

        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM blocked WHERE key=");
            DatabaseUtils.appendValueToSql(sql, cle.getKey());
            sql.append(" AND ")
                    .append("profile=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());

            DBManager.execSQL(myDB, sql.toString());
        }
        catch (SQLException e) {
            Logger.w("unblock Contact Err-3", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
        cle.setIsBlocked((byte) 0);
        if (blockedList != null && blockedList.contains(cle.getKey())) {
            blockedList.remove(cle.getKey());
        }
    }

    /**
     * Returns without writing for a null element or login. Each call inserts a new row with the
     * current time.
     */
    private void storeBlockedContact(ContactListElement cle) {
        if (cle == null || cle.getLgn() == null)
            return;

        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO blocked (key, profile, date) VALUES (");
            DatabaseUtils.appendValueToSql(sql, cle.getKey());
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, System.currentTimeMillis());
            sql.append(")");

            DBManager.execSQL(myDB, sql.toString());
        }
        catch (Exception e) {
            Logger.w("store Block contact Err-5", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Loads the cached key set once if needed, then sets each element's blocked flag from it.
     * Returns at once for a null or empty collection.
     */
    public void fillIsBlocked(Collection<ContactListElement> cleCollection) {
        if (cleCollection == null || cleCollection.size() == 0)
            return;

        IDataBase myDB = null;
        Cursor c = null;

        // If loading fails, the cache stays null, every element below is marked unblocked, and the
        // next call tries the load again.
        if (blockedList == null) {
            try {
                Logger.d("Loading blocked contacts from DB");
                myDB = DBManager.openReadableDB();
                c = DBManager.rawQuery(myDB, "SELECT * FROM blocked", null);
                if (null != c) {
                    // The set is synchronized because blockContact and unblockContact change it
                    // from their own callers.
                    blockedList = Collections.synchronizedSet(new HashSet<String>());
                    int keyIdx = c.getColumnIndex("key");
                    while(c.moveToNext()){
                        String cleKey = c.getString(keyIdx);
                        if(cleKey!=null){
                            blockedList.add(cleKey);
                        }
                    }
                }
            }
            catch (Exception e) {
                Logger.w("DB access error", e);
            }
            finally {
                if (null != c) {
                    c.close();
                }
                DBManager.safeClose(myDB);
            }
        }
        ContactListElement cle;
        byte blocked;
        Iterator<ContactListElement> it = cleCollection.iterator();
        while(it.hasNext()){
            cle = it.next();
            // Elements with no login or id keep their current flag.
            if (cle == null || cle.getLgn() == null || cle.getID() == null )
                continue;

            // To check if contact have been added or not
            blocked = 0;
            // Matches on the contact key only, for all profiles.
            if(blockedList != null && blockedList.contains(cle.getKey())){
                blocked = 1;
            }
            cle.setIsBlocked(blocked);
        }

        // If Block list too long, can free up it and it can be
        // reopen when needed
        if (null != blockedList && blockedList.size() > MAX_BLOCKED_LIST_SIZE_TO_HOLD) {
            // The large cache is dropped only after this call has used it. The next fillIsBlocked
            // reloads it, and isBlocked queries per call until then.
            blockedList = null;
        }
    }

    /**
     * Returns false for a null element.
     */
    public boolean isBlocked(ContactListElement cle) {
        if (cle == null)
            return false;

        // The cache check matches the key only, while the query below also requires the profile to
        // match.
        if (blockedList != null)
            return blockedList.contains(cle.getKey());

        IDataBase myDB = null;
        Cursor c = null;
        boolean ret = false;
        try {
            myDB = DBManager.openReadableDB();

            // Filters by profile and key; LIMIT 1 is enough because only existence matters.
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM blocked WHERE profile=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND key=");
            DatabaseUtils.appendValueToSql(sql, cle.getKey());
            sql.append(" LIMIT 1");

            c = DBManager.rawQuery(myDB, sql.toString(), null);

            if (null != c && c.moveToNext()) {
                ret = true;
            }
        }
        catch (Exception e) {
            Logger.w("is blocked Err-6", e);
            ret = false;
        }
        finally {
            if (null != c)
                c.close();

            DBManager.safeClose(myDB);
        }
        return ret;
    }

    /**
     * Each listener is added at most once; a second add is ignored.
     */
    public void addMsListener(ChatsStateListener msListener) {
        if (!listeners.contains(msListener)) {
            listeners.add(msListener);
        }
    }

    /**
     * Removes the listener if present; nothing happens otherwise.
     */
    public void removeMsListener(ChatsStateListener msListener) {
        listeners.remove(msListener);
    }

    /**
     * Stop timer determined to store 'In background' and 'Out of background'
     * application states
     *
     * @param source - name of calling class for debug and log purposes
     */
    public void stopWatchBackgroundTimer(String source) {
        // Sets the field to null so startBackgroundTimer can create a new timer later.
        if (null != timer) {
            timer.cancel();
            timer = null;
            Logger.i("watchBackgroundTimer was stoped from: " + source);
        }
    }

    /**
     * Create table for Messages if it absence
     * @param tableName
     */
    public static void createMsgTable(String tableName) {
        // Checks for the table first, then uses CREATE TABLE IF NOT EXISTS. read defaults to 1 and
        // status to 0, so rows copied by separateHistory without these columns count as read with
        // status 0.
        IDataBase myDB = null;
        if (!SQLUtils.existsTable(tableName)) {
            try {
                myDB = DBManager.openWritableDB();
                DBManager.execSQL(myDB,
                        "CREATE TABLE IF NOT EXISTS "+tableName+" ("
                                + MessageTable.DLG_ID        + " VARCHAR, "
                                + MessageTable.LOGIN         + " VARCHAR, "
                                + MessageTable.MSG_TYPE      + " VARCHAR, "
                                + MessageTable.MSG_TEXT      + " VARCHAR DEFAULT '', "
                                + MessageTable.MSG_ID        + " VARCHAR, "
                                + MessageTable.CONTACT_KEY   + " VARCHAR, "
                                + MessageTable.CONTACT_NAME  + " VARCHAR, "
                                + MessageTable.DATE          + " INTEGER, "
                                + MessageTable.READ_DATE     + " INTEGER DEFAULT 0, "
                                + MessageTable.READ          + " INTEGER DEFAULT 1, "
                                + MessageTable.CONFERENCE    + " INTEGER DEFAULT 0, "
                                + MessageTable.MSG_STATUS    + " INTEGER DEFAULT 0, "
                                + MessageTable.MSG_TTL       + " INTEGER DEFAULT 0, "
                                + MessageTable.SECURITY      + " VARCHAR, "
                                + MessageTable.MSG_UPLOAD_PATH + " VARCHAR"
                                + ");");

            }
            catch (Exception e) {
                Logger.w("Can't create table "+tableName+", error: "+e.toString());
            }
            finally {
                DBManager.safeClose(myDB);
            }
        }
    }

    /**
     * Create table for Messages if it absence
     * @param transport
     * @param login
     */
    public static void createMsgTable(char transport, String login) {
        // The table name is derived from the pair through getTableName, so it matches every other
        // method's lookups.
        String tableName = getTableName(transport, login);
        createMsgTable(tableName);
    }

    /**
     * Transfers the messages in old history table (key + profile) into
     * one table per account, see getTableName()
     */
    @SuppressWarnings("deprecation")
    private void separateHistory() {
        // Copies the legacy rows, one distinct key at a time, into the table of the account parsed
        // from that key. Errors stop the copy and are logged; initMessagesDB's thread drops the
        // legacy table afterwards regardless.
        IDataBase db = null;
        // The first %s is the target table and the second the quoted key. The copy maps id to
        // dlg_id, profile to login, type to msg_type, text, key, name and date to their columns.
        String sqlInsert = "INSERT INTO %s (" + MessageTable.DLG_ID + ", " + MessageTable.LOGIN + ", " + MessageTable.MSG_TYPE + ", " + MessageTable.MSG_TEXT + ", " + MessageTable.CONTACT_KEY + ", " + MessageTable.CONTACT_NAME + ", " + MessageTable.DATE + ") SELECT id, profile, type, text, key, name, date FROM " + OLD_HISTORY_TABLE_NAME + " WHERE key=%s";

        Cursor cursor = null;
        try {
            db = DBManager.openWritableDB();
            cursor = db.rawQuery("SELECT DISTINCT key FROM " + OLD_HISTORY_TABLE_NAME, null);

            if (cursor != null && cursor.getCount() > 0) {

                String key, sql;
                int keyIdx = cursor.getColumnIndex("key");
                char tr;
                String login;
                while (cursor.moveToNext()) {
                    key = cursor.getString(keyIdx);

                    // Transport and login parsed from the contact key pick the target table, which
                    // is created if missing before the insert.
                    tr = ContactListElement.getTrFromContactKey(key);
                    login = ContactListElement.getLoginFromContactKey(key);

                    createMsgTable(tr, login);
                    sql = String.format(sqlInsert, getTableName(tr, login), DatabaseUtils.sqlEscapeString(key));
                    Logger.d("INSERT QUERY: " + sql);
                    db.execSQL(sql);
                }
            }
        }
        catch (Exception e) {
            Logger.e("Can't update table to new version; " + "Error: " + e.toString());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(db);
        }
    }

    /**
     * Returns 0 on error. The count passes through an int before being returned as long.
     */
    public long tableRowCount(String tableName) {
        IDataBase myDB = null;
        String sql = null;
        ISQLiteStatement countQuery = null;
        int rowCount = 0;
        try {
            myDB = DBManager.openReadableDB();
            sql = "SELECT COUNT(*) FROM " + tableName;
            countQuery = DBManager.compileStatement(myDB, sql.toString());
            if (countQuery != null) {
                rowCount = (int)countQuery.simpleQueryForLong();
                countQuery.close();
            }
        }
        catch (Exception e) {
            Logger.w("table count error.", e);
            rowCount = 0;
        }
        finally {
            DBManager.safeClose(myDB);
        }
        return rowCount;
    }

    /**
     * Generate table name based on veriables of cle
     *
     * @param transport
     *            transport index
     * @param login
     *            name of account
     * @return converted table name
     */
    public static String getTableName(char transport, String login) {
        // The name is MSG_ plus the hashCode of transport, ";" and login. Hash 12345 gives
        // MSG_12345. A negative hash is negated and prefixed with an underscore, so -12345 gives
        // MSG__12345.
        String concat = transport + ";" + login;
        int hash = concat.hashCode();

        String suffix = String.valueOf(hash);
        if (hash < 0) {
            hash *= -1;
            suffix = "_" + hash;
        }
        return "MSG_" + suffix;
    }

    /**
     * Rebuilds unread state from stored rows. For each dialog id that has rows with read = 0,
     * those rows are added in ascending date order to the open dialog, to a conference dialog
     * from ConferenceStore, or to a new one-to-one dialog (its sender joins it below), and counters
     * are raised. Conference ids that ConferenceStore does not hold are skipped.
     * Returns an empty list when the table is missing.
     */
    public List<DialogContent> getUnreadMsgDialog(char tr, String login) {
        String tableName = getTableName(tr, login);
        List<DialogContent> dialogs = new ArrayList<DialogContent>();

        boolean needUpdateCounter = false;
        Cursor c = null;
        Cursor c2 = null;
        IDataBase myDB = null;
        if (SQLUtils.existsTable(tableName)) {
            try {
                myDB = DBManager.openReadableDB();
                // Distinct dlg_id values among unread rows; each value is handled once in the loop
                // below.
                c = myDB.query(true, tableName, new String[] {
                    MessageTable.DLG_ID
                }, MessageTable.READ + "=?", new String[] {
                    "0"
                }, null, null, null, null);
                if (c != null && c.getCount() > 0) {
                    int dlgIdIdx = c.getColumnIndex(MessageTable.DLG_ID);

                    String dlgId;
                    Message m;
                    int msgTypeIdx;
                    int msgTextIdx;
                    int msgIdIdx;
                    int contactKeyIdx;
                    int contactNameIdx;
                    int dateIdx;
                    int readIdx;
                    int confIdx;
                    int securityIdx;

                    while (c.moveToNext()) {
                        // cursor2 - messages from one dialog
                        dlgId = c.getString(dlgIdIdx);
                        // The previous dialog's cursor is closed before reuse; the finally closes
                        // the last one.
                        if (c2 != null) {
                            c2.close();
                        }
                        // All unread rows of this dialog, oldest first, so the last row read
                        // becomes the preview.
                        c2 = myDB.query(tableName, null, MessageTable.READ + "=? AND " + MessageTable.DLG_ID + "=?", new String[] {
                                "0", dlgId
                        }, null, null, MessageTable.DATE + " ASC");
                        if (c2 != null && c2.getCount() > 0) {

                            DialogContent dialog = null;

                            msgTypeIdx = c2.getColumnIndex(MessageTable.MSG_TYPE);
                            msgTextIdx = c2.getColumnIndex(MessageTable.MSG_TEXT);
                            msgIdIdx = c2.getColumnIndex(MessageTable.MSG_ID);
                            contactKeyIdx = c2.getColumnIndex(MessageTable.CONTACT_KEY);
                            contactNameIdx = c2.getColumnIndex(MessageTable.CONTACT_NAME);
                            dateIdx = c2.getColumnIndex(MessageTable.DATE);
                            readIdx = c2.getColumnIndex(MessageTable.READ);
                            confIdx = c2.getColumnIndex(MessageTable.CONFERENCE);
                            securityIdx = c2.getColumnIndex(MessageTable.SECURITY);

                            // The first row is read once here and again by the do-while, so it
                            // serves both for choosing the dialog and as the first message.
                            if (c2.moveToNext()) {
                                String dialogKey = DialogContent.generateDialogKey(tr, login, dlgId);
                                if (DialogManager.isOpen(dialogKey)) {
                                    dialog = DialogManager.getDialogByKey(dialogKey);
                                }
                                else {
                                    boolean conference = false;
                                    // dialog for processed message is not exists yet
                                    try {
                                        // The conference flag is taken from the first row only.
                                        conference = c2.getInt(confIdx) == 1 ? true : false;
                                    }
                                    catch (Exception e) {
                                        // exception for upgraded db without field
                                    }
                                    if (conference) {
                                        dialog = ConferenceStore.getInstance().getGroupChatDialog(tr, login, dlgId);
                                        if (dialog != null) {
                                            dialog.setHidden(false);
                                        }
                                    } else {
                                        dialog = new DialogContent(tr, login, dlgId, "getUnreadMsgDialog");
                                    }
                                }
                                // When no conference dialog is available, the rest of this
                                // dialog's rows are skipped.
                                if (dialog != null) {
                                    dialogs.add(dialog);
                                } else {
                                    Logger.e("dialog is null");
                                    continue;
                                }

                                do {
                                    String msgType = c2.getString(msgTypeIdx);
                                    String msgText = c2.getString(msgTextIdx);
                                    String msgId = c2.getString(msgIdIdx);
                                    String contactKey = c2.getString(contactKeyIdx);
                                    String contactName = c2.getString(contactNameIdx);
                                    long date = c2.getLong(dateIdx);
                                    boolean isRead = c2.getInt(readIdx) == 1;
                                    String security = c2.getString(securityIdx);

                                    ContactListElement cle;
                                    // The contact list is locked during the get-or-create and
                                    // counter change, so a concurrent lookup cannot create the
                                    // same element twice.
                                    synchronized (IMplusApp.getContactList()) {
                                        cle = IMplusApp.getContactList().getElement(contactKey);
                                        if (cle == null) {
                                            // Contacts missing from the list are built from the
                                            // contact key, marked as not from the list, and added.
                                            cle = new ContactListElement(tr, ContactListElement.getIdFromContactKey(contactKey), login, false);

                                            cle.setFromCL(false);
                                            IMplusApp.getContactList().addElement(cle, true);
                                        }
                                        if (!dialog.isConference()) {
                                            cle.incNewMessages(dialog.getDialogID());
                                        }
                                    }
                                    // The user is added to the dialog once. When addDialogToList
                                    // returns an id different from dlgId, the counts are handed to
                                    // replaceMessageCount with the dialog's id and that returned
                                    // id.
                                    if (!dialog.hasUser(cle)) {
                                        dialog.addUser(cle.getKey());
                                        String addDlgId = cle.addDialogToList(dlgId, dialog);
                                        if (!StringUtils.equals(addDlgId, dlgId)) {
                                            synchronized (IMplusApp.getContactList()) {
                                                cle.replaceMessageCount(dialog.getDialogID(), addDlgId);
                                            }
                                        }
                                    }

                                    // Status and upload path are not restored here, unlike in
                                    // getMessagesFromDB.
                                    m = new Message(msgId, getMessageTypeFromDB(msgType), contactKey, login, tr, contactName, msgText, date, true, isRead);
                                    m.setMsgId(msgId);
                                    m.setSecuredParams(security);

                                    addFormedMessageToDialog(m, dialog);
                                    // Each unread row raises the dialog counter by one. Three
                                    // unread rows give a count of 3, and the preview is the newest
                                    // row's text.
                                    dialog.incDlgNewMessageCount(1);
                                    dialog.setLastUnreadMessage(m.getAdapterText());
                                    needUpdateCounter = true;

                                }
                                while (c2.moveToNext());
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Logger.w("Error getUnreadMsgDialog(). ", ex);
            }
            finally {
                if(c != null) {
                    c.close();
                }
                if (c2 != null) {
                    c2.close();
                }
                DBManager.safeClose(myDB);
            }

            // Update incoming chat fragment
            ChatsFragment.refreshIfActive();
            // The counter view is refreshed only when at least one unread row was added.
            if (needUpdateCounter) {
                if(null != MainActivity.getInstance()) {
                    MainActivity.getInstance().updateCounterView();
                }
            }
        }
        // Empty when the table is missing or nothing unread was found.
        return dialogs;
    }

    /**
     * Returns the dlg_id of a row with this msg_id. Returns "" when the table is missing, no row
     * matches, or an error occurs.
     */
    public static String getDialogId(char tr, String login, String msgId) {
        String tableName = getTableName(tr, login);
        IDataBase myDB = null;
        ISQLiteStatement dialogIdQuery = null;
        String dialogId = "";

        try {
            myDB = DBManager.openReadableDB();
            if(SQLUtils.existsTable(tableName)) {

                StringBuilder sql = new StringBuilder();
                sql.append("SELECT ").append(MessageTable.DLG_ID);
                sql.append(" FROM ").append(tableName);
                sql.append(" WHERE ").append(MessageTable.MSG_ID).append("=");
                DatabaseUtils.appendValueToSql(sql, msgId);

                dialogIdQuery = DBManager.compileStatement(myDB, sql.toString());
                if(dialogIdQuery != null) {
                    try {
                        // SQLiteDoneException means the query returned no row; dialogId then stays
                        // "".
                        dialogId = dialogIdQuery.simpleQueryForString();
                    } catch(SQLiteDoneException e) {
                        Logger.d("MM.getDialogId - msgId "+msgId+" not found");
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.w("MM.getDialogId - Failed find dialogId in table " + tableName + " for msgId " + msgId, ex);
        } finally {
            if(dialogIdQuery != null) {
                dialogIdQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        return dialogId;
    }

    /**
     * Sets read state for every row of the dialog id in the account table, whatever their login or
     * current state. read_date becomes now, or 0 when marking unread.
     */
    public void updateReadState(String dlgId, char tr, String login, boolean isRead) {
        IDataBase db = null;
        String tableName = MessageManager.getTableName(tr, login);
        ContentValues values = new ContentValues();
        try {
            values.put(MessageManager.MessageTable.READ, isRead ? "1" : "0");
            values.put(MessageManager.MessageTable.READ_DATE, isRead ? System.currentTimeMillis() : 0);
            db = DBManager.openWritableDB();

            // There is no table check; a missing table causes an exception that is logged.
            db.update(tableName, values, MessageTable.DLG_ID + "=?", new String[] { dlgId });
        }
        catch (Exception ex) {
            Logger.w("updateReadState(), try update rows with dlgId: " + dlgId, ex);
        }
        finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Create the push messages table, dropping the old one
     */
    private static void initPushMessagesDB() {
        // Runs from the static initializer, so it must not depend on an instance.
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            if (SQLUtils.existsTable(OLD_PUSH_MESSAGES_TABLE)) {
                SQLUtils.dropTable(OLD_PUSH_MESSAGES_TABLE);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append(PUSH_MESSAGES_TABLE);
            sql.append(" (");
            sql.append("contactId").append(" VARCHAR, ");
            sql.append("badge").append(" VARCHAR, ");
            sql.append("body").append(" VARCHAR, ");
            sql.append("conference").append(" VARCHAR, ");
            sql.append("alert").append(" VARCHAR, ");
            sql.append("dialogId").append(" VARCHAR, ");
            sql.append("login").append(" VARCHAR, ");
            sql.append("nick").append(" VARCHAR, ");
            sql.append("topic").append(" VARCHAR, ");
            sql.append("tr").append(" VARCHAR, ");
            sql.append("msgId").append(" VARCHAR, ");
            sql.append("time").append(" VARCHAR, ");
            sql.append("security").append(" VARCHAR, ");
            // Primary key on tr, login, contactId and msgId with ON CONFLICT REPLACE. Storing the
            // same push twice keeps one row, so getUnreadMessagesCount counts it once.
            sql.append(" PRIMARY KEY(");
            sql.append("tr").append(", ");
            sql.append("login").append(", ");
            sql.append("contactId").append(", ");
            sql.append("msgId");
            sql.append(") ON CONFLICT REPLACE);");
            DBManager.execSQL(myDB, sql.toString());
        }
        catch (Exception e) {
            Logger.w("Can't create table "+PUSH_MESSAGES_TABLE+", error: "+e.toString());
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Removes every push row, then asks all widgets to recount unread messages.
     */
    public static void clearPushMessagesDB() {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            Logger.d("clearing push messages table in DB");
            DBManager.delete(myDB, PUSH_MESSAGES_TABLE, null, null);

            // forceUpdateUnreadCount tells the widget update that the count changed even though no
            // message arrived.
            Bundle bundle = new Bundle();
            bundle.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().updateAllWidgets(bundle);
        }
        catch (Exception e) {
            Logger.w("clearPushMessagesDB() error", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Method for read saved push messages
     * @return Collection of push messages body
     */
    public static Collection<ContentValues> readPushMessagesFromDB() {
        // Returns null, not an empty collection, when the table is empty or reading fails.
        IDataBase myDB = null;
        Cursor c = null;
        Collection<ContentValues> maps = null;

        try {
            myDB = DBManager.openReadableDB();
            // ROWID order follows insertion. A replaced duplicate gets a new row, so it moves to
            // the end.
            c = DBManager.rawQuery(myDB, "SELECT * FROM " + PUSH_MESSAGES_TABLE + " ORDER BY ROWID", null);
            if (null != c && c.getCount() > 0) {
                maps = new ArrayList<ContentValues>();

                int contact_idIdx   = c.getColumnIndex("contactId");
                int badgeIdx        = c.getColumnIndex("badge");
                int bodyIdx         = c.getColumnIndex("body");
                int conferenceIdx   = c.getColumnIndex("conference");
                int dataalertIdx    = c.getColumnIndex("alert");
                int dialogidIdx     = c.getColumnIndex("dialogId");
                int loginIdx        = c.getColumnIndex("login");
                int nickIdx         = c.getColumnIndex("nick");
                int topicIdx        = c.getColumnIndex("topic");
                int trIdx           = c.getColumnIndex("tr");
                int msgidIdx        = c.getColumnIndex("msgId");
                int timeIdx         = c.getColumnIndex("time");
                int securityIdx     = c.getColumnIndex("security");

                ContentValues values;
                while(c.moveToNext()) {
                    values = new ContentValues();
                    values.put("contactId", c.getString(contact_idIdx));
                    values.put("badge", c.getString(badgeIdx));
                    values.put("body", c.getString(bodyIdx));
                    values.put("conference", c.getString(conferenceIdx));
                    values.put("alert", c.getString(dataalertIdx));
                    values.put("dialogId", c.getString(dialogidIdx));
                    values.put("login", c.getString(loginIdx));
                    values.put("nick", c.getString(nickIdx));
                    values.put("topic", c.getString(topicIdx));
                    values.put("tr", c.getString(trIdx));
                    values.put("msgId", c.getString(msgidIdx));
                    values.put("time", c.getString(timeIdx));
                    // A table without a security column gives "" for every row.
                    values.put("security", (securityIdx == -1) ? "" : c.getString(securityIdx));
                    // add to collection
                    maps.add(values);
                }
            }
        }
        catch (Exception e) {
            Logger.w("readPushMessagesFromDB; ", e);
        }
        finally {
            if (null != c) {
                c.close();
            }
            DBManager.safeClose(myDB);
        }
        return maps;
    }

    /**
     * Method for store push message body
     * @param data - ContentValues map of push message body
     */
    public static void storePushMessageToDB(ContentValues data) {
        // Returns for null data. Conflicting keys replace the older row through the table's ON
        // CONFLICT REPLACE.
        if(null == data) {
            return;
        }
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            // Column order differs from the table definition (security before time), which works
            // because the values below follow this same list.
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append(PUSH_MESSAGES_TABLE);
            sql.append(" (");
            sql.append("contactId").append(", ");
            sql.append("badge").append(", ");
            sql.append("body").append(", ");
            sql.append("conference").append(", ");
            sql.append("alert").append(", ");
            sql.append("dialogId").append(", ");
            sql.append("login").append(", ");
            sql.append("nick").append(", ");
            sql.append("topic").append(", ");
            sql.append("tr").append(", ");
            sql.append("msgId").append(", ");
            sql.append("security").append(", ");
            sql.append("time");
            sql.append(") VALUES (");

            // appendValueToSql writes null as NULL and other values as quoted, escaped literals,
            // so missing keys in data become NULL columns.
            DatabaseUtils.appendValueToSql(sql, data.get("contactId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("badge"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("body"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("conference"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("alert"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("dialogId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("login"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("nick"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("topic"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("tr"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("msgId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("security"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("time"));
            sql.append(")");

            DBManager.execSQL(myDB, sql.toString());
        }
        catch (Exception e) {
            Logger.w("storeMessages; ", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Here we check if application Go to or Out from
     * background, and assign appropriate variable,
     * also call 'onAppToBackground' or 'onAppToForeground' in
     * main application;
     * For determine 'onAppToBackground' also call save
     * all opening dialogs to logs
     */
    public static void checkBackgroundState() {
        // Runs on the watch-bg-timer thread every two seconds.
        boolean newInBackgroundState = Utils.isApplicationInBackground();
        // Acts only on a change since the last check; the stored state is updated on every call.
        if(isLastInBackgroundState() != newInBackgroundState) {
            Logger.d("New APP Background state: " + newInBackgroundState);
            if (newInBackgroundState) {
                IMplusApp.onAppToBackground();
                // Application went to background:
                // Save all opened dialogs to SQLite logs
                ArrayList<String> openedDialogKeys = DialogManager.getOpenedDialogKeys();
                DialogContent dialog;
                for (String dialogKey : openedDialogKeys) {
                    dialog = DialogManager.getDialogByKey(dialogKey);
                    if (dialog != null) {
                        // The two service checks are independent, so a conference meeting both is
                        // passed to saveDialog twice.
                        if( dialog.isConference() ) {
                            if(TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()) &&
                               dialog.isContinueable()) {
                                ConferenceStore.getInstance().saveDialog(dialog);
                            }

                            if(TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport()) &&
                                    dialog.isPersistent()) {
                                ConferenceStore.getInstance().saveDialog(dialog);
                            }
                        }
                        // Every open dialog's messages are saved, conference or not.
                        dialog.saveMessages();
                    }
                }
            } else {
                // Fired once per change from background to foreground.
                IMplusApp.onAppToForeground();
            }
        }
        setLastInBackgroundState(newInBackgroundState);
    }

    public static boolean isLastInBackgroundState() {
        return lastInBackgroundState;
    }

    /**
     * Static, so every manager instance and the static check share the same flag.
     */
    public static void setLastInBackgroundState(boolean lastInBackgroundState) {
        MessageManager.lastInBackgroundState = lastInBackgroundState;
    }

    /**
     * Every registered listener receives the key, iterated in registration order, without the null
     * check used by other loops.
     */
    public void callDialogClosed(String dialogID) {
        ChatsStateListener msListener;
        for ( Iterator<ChatsStateListener> listIter = listeners.iterator(); listIter.hasNext(); ) {
            msListener = listIter.next();
            msListener.dialogClosed(dialogID);
        }
    }

    /**
     * Closes dialogs of one account. When saving, dialogs with unread messages stay open. Each
     * closed dialog triggers noOpenedDialogs for every listener, even when other dialogs remain
     * open.
     */
    public void closeDialog(char tr, String login, boolean saveToDB) {
        DialogContent dlg;
        Enumeration<DialogContent> it = DialogManager.getDialogs().elements();
        while (it.hasMoreElements()) {
            dlg = it.nextElement();
            if (dlg != null && dlg.getTransport() == tr && StringUtils.equals(dlg.getLogin(), login)) {
                // saveToDB acts both as the keep-unread filter and as the save flag passed on.
                if (saveToDB && (dlg.getNewMessageCount() != 0)) {
                    continue;
                }
                else {
                    if (dlg.isConference()) {
                        closeConference(dlg, saveToDB);
                    }
                    else {
                        closeDialog(dlg, saveToDB);
                    }
                    for (ChatsStateListener msListener : listeners) {
                        msListener.noOpenedDialogs();
                    }
                }
            }
        }
    }

    /**
     * Moves the stored messages of one dialog id to another dialog id.
     *
     * @param trId
     * @param login
     * @param fromDialogID
     * @param toDialogId
     */
    public void transferMessagesToDialog(char trId, String login, String fromDialogID, String toDialogId) {
        // The database is opened before the try, so an open failure reaches the caller instead of
        // being logged.
        IDataBase myDB = DBManager.openWritableDB();

        try {
            Logger.d("Transfering messages from-to " + fromDialogID + toDialogId);
            ContentValues values = new ContentValues();
            values.put(MessageTable.DLG_ID, toDialogId);
            // Every row with the old dialog id gets the new one. A missing table causes an
            // exception that is logged.
            DBManager.update(myDB, getTableName(trId, login), values, MessageTable.DLG_ID + "=?", new String[] {fromDialogID});
        }
        catch (Exception e) {
            Logger.w("merge dialogs error: ", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Method for retrive count of unread push messages and
     * read messages in MainActivity Alerts counter
     * @return count of unread messages
     */
    public static int getUnreadMessagesCount() {
        // Adds the push table row count to MainActivity's counter. For 3 push rows and a counter
        // of 2 it returns 5; the push part is 0 on error.
        IDataBase myDB = null;
        ISQLiteStatement countQuery = null;
        int pushCount = 0;
        int mainActCounter = 0;
        try {
            myDB = DBManager.openReadableDB();
            countQuery = DBManager.compileStatement(myDB, "SELECT COUNT(*) FROM " + PUSH_MESSAGES_TABLE);
            if (countQuery != null) {
                pushCount = (int)countQuery.simpleQueryForLong();
            }
        }
        catch (Exception e) {
            Logger.e("getUnreadMessagesCount error", e);
        }
        finally {
            if(countQuery != null) {
                countQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        // Read after the database is closed; it comes from MainActivity's static counter.
        mainActCounter = MainActivity.getNewMessageCounter();
        Logger.d("MainActivity counter: " + mainActCounter + ", pushCounter: " + pushCount);
        return mainActCounter + pushCount;
    }

    /**
     * Deletes every row of the named table through the handle from openReadableDB; errors are
     * logged.
     */
    public void clearTable(String table) {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openReadableDB();
            DBManager.delete(myDB, table, null, null);
        }
        catch (Exception e) {
            Logger.w("clearMessages error: ", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Request last message ID in table
     * @param tr -  transport
     * @param login - current account
     * @return last message ID or "0" if failed
     */
    public static String getLastMessageId(char tr, String login) {
        // Returns the msg_id of the newest row by date. Returns "0" when the table is empty,
        // missing (the error is logged) or reading fails.
        String tableName = MessageManager.getTableName(tr, login);
        IDataBase database = null;
        Cursor cursor = null;
        String lastMsgId = "0";
        try {
            database = DBManager.openReadableDB();

            // Only the first row of the descending order is read.
            cursor = DBManager.rawQuery(database, "SELECT * FROM " + tableName + " ORDER BY date DESC limit 1", null);
            if (null != cursor && cursor.moveToFirst()) {
                int msgIdx = cursor.getColumnIndex(MessageTable.MSG_ID);
                lastMsgId = cursor.getString(msgIdx);
            }
        }
        catch (Exception e) {
            Logger.e("Error in getLastMessageId()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(database);
        }
        return lastMsgId;
    }

    /**
     * Request last message date in table
     * @param tr -  transport
     * @param login - current account
     * @return last message time or "" if failed
     */
    public static String getLastMessageTime(char tr, String login) {
        // Same query as getLastMessageId, but returns the date column as text, or "" when there is
        // no row or an error.
        String tableName = MessageManager.getTableName(tr, login);
        IDataBase database = null;
        Cursor cursor = null;
        String time = "";
        try {
            database = DBManager.openReadableDB();

            cursor = DBManager.rawQuery(database, "SELECT * FROM " + tableName + " ORDER BY date DESC limit 1", null);
            if (null != cursor && cursor.moveToFirst()) {
                int msgIdx = cursor.getColumnIndex(MessageTable.DATE);
                time = cursor.getString(msgIdx);
            }
        }
        catch (Exception e) {
            Logger.e("Error in getLastMessageId()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(database);
        }
        return time;
    }

    /**
     * Inverse of getDBMessageType. Unknown or null text, "unk" included, reads back as SYSTEM, so
     * a BUY_OTR message stored as "unk" comes back as SYSTEM.
     */
    private byte getMessageTypeFromDB(String msgType) {
        return StringUtils.equals(msgType, "in") ? Message.INCOMING :
                StringUtils.equals(msgType, "out")  ? Message.OUTGOING  :
                StringUtils.equals(msgType, "fin")  ? Message.FILE_INCOMING :
                StringUtils.equals(msgType, "fout") ? Message.FILE_OUTGOING :
                StringUtils.equals(msgType, "vin")  ? Message.VOICE_INCOMING :
                StringUtils.equals(msgType, "vout") ? Message.VOICE_OUTGOING :
                StringUtils.equals(msgType, "lin")  ? Message.LOCATION_INCOMING :
                StringUtils.equals(msgType, "lout") ? Message.LOCATION_OUTGOING :
                Message.SYSTEM;
    }

    /**
     * Any type without a case here, such as BUY_OTR, is stored as "unk".
     */
    private String getDBMessageType(Message m) {
        // Starts as "unk", so types without a case keep it; the SYSTEM case sets the same value
        // explicitly.
        String type = "unk";
        switch (m.getType()) {
            case Message.INCOMING:
                type = "in";
                break;
            case Message.OUTGOING:
                type = "out";
                break;
            case Message.SYSTEM:
                type = "unk";
                break;
            case Message.FILE_INCOMING:
                type = "fin";
                break;
            case Message.FILE_OUTGOING:
                type = "fout";
                break;
            case Message.VOICE_INCOMING:
                type = "vin";
                break;
            case Message.VOICE_OUTGOING:
                type = "vout";
                break;
            case Message.LOCATION_INCOMING:
                type = "lin";
                break;
            case Message.LOCATION_OUTGOING:
                type = "lout";
                break;
        }
        return type;
    }
}
