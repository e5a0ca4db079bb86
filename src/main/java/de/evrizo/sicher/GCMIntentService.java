/*
 * Receives GCM push messages and turns them into account state changes, acknowledgements to the
 * gate and notifications, and keeps the device's GCM registration in step with the push setting.
 * onMessage copies the intent extras into a ContentValues, runs any "cmd" control command through
 * processErr or processFail, then handles at most one of an alert, a joined-contact phone, or a
 * chat body. Notifications are built on IMplusApp.mHandler, and chat dialogs pile up in the static
 * dialogHash until clearPushData empties it. Registration state lives in the static isRegistered
 * flag and the stored "gcm_device_token" setting, both changed only through setDevicePushToken and
 * clearDevicePushToken, and onUnregistered calls registerOrUnregisterPush so a dropped token is
 * replaced while push stays enabled.
 */
package de.evrizo.sicher;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.ExtendedInformer;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.URLEncoderDecoder;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The GCM library runs the on* callbacks in this service; the static members are shared with the
 * rest of the app, which calls registerOrUnregisterPush, dropInvalidTokenAndRegisterNew and
 * clearPushData directly.
 */
public class GCMIntentService extends GCMBaseIntentService {

	// GCM registration ID may change, but SenderID will remain the same,
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String ROLE_ACCOUNT_EMAIL = "push-role@mail.example";

	// push fields checked, in this order, for the chat topic
	public static final String[] TOPIC_FIELDS = { "topic", "nick", "display", "contactId" };

	private static final String LOG_PREFIX = "GCM >>> ";

	/**
	 * Maps a dialog id, or a contact key when the push has no dialogId, to its DialogContent; a
	 * later push for the same key replaces the entry. Filled on the handler thread in createNotif,
	 * read there to build the common notification, emptied by clearPushData.
	 */
	private static Hashtable<String, DialogContent> dialogHash = new Hashtable<String, DialogContent>();

	/**
	 * In-process record of whether GCM holds a token for this device; a static field, so it starts
	 * false in every new process until a registration callback or registerInGCMService sets it.
	 */
	private static boolean isRegistered = false;

	/**
	 * Lets onUnregistered hand control back to registerOrUnregisterPush once the old token is
	 * cleared.
	 */
	private static TokenDropCallBack callBack = new TokenDropCallBack();

	public GCMIntentService() {
		// The sender id passed to the base class must match the one used in GCMRegistrar.register
		// below, or incoming pushes are not matched to this registration.
		super(GCM_SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	public void onRegistered(Context context, String registrationId) {
		Logger.i(LOG_PREFIX, "Registered with GCM service, key: " + registrationId);
		// Marks the device registered and stores the token, firing a settings change only when the
		// token differs from the stored one.
		setDevicePushToken(registrationId);
	}

	/**
	 * Method called on device unregister
	 **/
	@Override
	public void onUnregistered(Context context, String registrationId) {
		Logger.i(LOG_PREFIX, "Unregistered with GCM service! " + registrationId);
		// Clearing first sets isRegistered to false, so the callback on the next line sees an
		// unregistered device and, with push still enabled, registers again.
		clearDevicePushToken();
		callBack.unregistered();
	}

	/**
	 * Method called on Error
	 **/
	@Override
	public void onError(Context context, String errorId) {
		// Any GCM error drops the stored token, so the next registerOrUnregisterPush call with
		// push enabled tries a fresh registration.
		Logger.e(LOG_PREFIX, "Service error: " + errorId);
		clearDevicePushToken();
	}

	/**
	 * Method called on receiving a new message
	 **/
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Runs in four stages: background bookkeeping, copying and logging the extras, handling a
		// control command, then one of three content branches chosen by key priority alert, phone,
		// body.
		Logger.i(LOG_PREFIX, "GCM service onMessage called");

		// May be null; the command and body branches check it before use.
		TransportManager tran = IMplusApp.getTransport();

		try {
			// When no activity is active the push is what wakes the app, so the pending reconnect
			// task and the background watch timer are stopped and the transport is flagged as
			// started by push; failures here are only logged so the message is still processed.
			if (IMplusApp.getActiveActivity() == null) {
				// canceling task in onMessage() to be sure that task canceled only when message received from push-gate
				IMplusApp.cancelTaskReconnect("GCMReceiver->onMessage");
				if (MessageManager.getInstance() != null) {
					MessageManager.getInstance().stopWatchBackgroundTimer("GCM.onMessage()");
				}
				if ((tran != null) && (!tran.isStartedByPush())) {
					tran.setStartedByPush(true);
				}
			}
		} catch (Throwable tt) {
			Logger.e("Error canceling reconnect delay timer at GCMReceiver", tt);
		}

		Bundle extras = intent.getExtras();
		if (extras == null) {
			Logger.w(LOG_PREFIX, "received push message with empty extras in intent, skipping");
			return;
		}

		ContentValues taskCV = new ContentValues();

		StringBuilder sb = new StringBuilder(512);
		sb.append(LOG_PREFIX);

		// Every key is copied, including those whose value is null or is not a String, since
		// Bundle.getString returns null for non-String values.
		Iterator<String> iter = extras.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = extras.getString(key);

			// always store keys & values
			if (value != null) {
				taskCV.put(key, value);
			} else {
				taskCV.putNull(key);
			}
			// Builds a redacted log line only when private-data logging is off; when it is on, the
			// whole ContentValues is logged instead.
			if (!IMplusApp.loggingWithPrivateDataEnabled) {
				sb.append(key);
				// Logs a hash of the interned body so two log lines can be checked for the same
				// text; a null body logs as 0.
				if (StringUtils.equals("body", key)) {
					// NEVER print message content in the log
					sb.append(":*hidden:" + (value == null ? 0 : value.toString().intern().hashCode()) + "*");
				} else {
					sb.append(": ").append(value);
				}
				sb.append(", ");
			}
		}

		if (IMplusApp.loggingWithPrivateDataEnabled) {
			Logger.i(LOG_PREFIX, taskCV.toString());
		} else {
			Logger.i(sb.toString());
		}

		// Firs we need to process control commands
		ProtocolCommand pc = null;
		// The command string is parsed from the extras; taskCV only serves to test for the key.
		if (taskCV.containsKey("cmd")) {
			pc = new ProtocolCommand(extras.getString("cmd"));
		}

		if (pc != null) {
			String cmdName = pc.getName();
			// Only Err, Fail, UpdAvail and Nop are acted on; any other command name is ignored and
			// content handling continues.
			if (StringUtils.equals("Err", cmdName)) {
				processErr(pc);
			} else if (StringUtils.equals("Fail", cmdName)) {
				processFail(pc);
			} else if (StringUtils.equals("UpdAvail", cmdName)) {
				if (tran != null) {
					tran.processUpdateAvailable(pc, true);
				}
			} else if (StringUtils.equals("Nop", cmdName)) {
				// A Nop only triggers a reply when its back parameter is the exact string "true";
				// msgId is optional and left out of the reply when absent.
				boolean isBack = pc.hasParam("back") && StringUtils.equals(pc.getStringParam("back"), "true");
				if (isBack) {
					String nopMsgId = null;
					if (pc.hasParam("msgId")) {
						nopMsgId = pc.getStringParam("msgId");
					}
					sendPushNopBackToGate(SettingsManager.getInstID(), nopMsgId);
				}
			}
		}

		// The three branches are exclusive: a push carrying both alert and body only raises the
		// system notification, and a push with none of the keys produces no notification.
		if (taskCV.containsKey("alert")) {
			String message = taskCV.getAsString("alert");
			createSystemNotif(message, pc);
		} else if (taskCV.containsKey("phone")) {
			String phone = taskCV.getAsString("phone");
			// A joined-contact notice appears only when the phone number matches a contact on the
			// device; otherwise the push is dropped silently.
			if (DeviceContactsManager.isContactExist(phone)) {
				String message = IMplusApp.getInstance().getString(R.string.beep_contact_joined_service, phone);
				createSystemNotif(message, null);
			}
		} else if (taskCV.containsKey("body")) {
			// These may be null; a missing login or tr also bypasses the unknown-account check
			// below.
			String tr = taskCV.getAsString("tr");
			String login = taskCV.getAsString("login");
			String msgId = taskCV.getAsString("msgId");

			// if unknown account, just skip it
			if (StringUtils.isNotEmpty(tr) && StringUtils.isNotEmpty(login)
					&& tran != null && !tran.hasAccount(tr.charAt(0), login)) {
				Logger.w("A message received for a nonexistent account tr:" + tr + ", lgn: " + login + ", msgID: " + msgId);
				return;
			}

			// The first character of tr is the transport id, the same convention used for
			// hasAccount above and in createNotif.
			ContactListElement cle = new ContactListElement(tr.charAt(0), taskCV.getAsString("contactId"), login, false);
			if (cle.isBlocked()) {
				Logger.d("Skipping PUSH Message from blocked contact " + cle.getKey());
				return;
			}
			// Key used for the Message; createNotif builds its own dialog key from the raw push
			// fields.
			String cleKey = cle.getKey();
			String dialogID = taskCV.getAsString("dialogId");
			// Only the exact string "1" marks a conference; a missing key or any other value
			// yields false.
			Boolean isConference = "1".equals(taskCV.get("conference"));
			// Result may be null, in which case no chat notification is created but the widgets
			// are still refreshed.
			DialogContent dialog = TransportManager.findAndUpdateDialogProperties(cle, dialogID, isConference);

			// first, send msg received ack to gate
			sendMsgAckToGate(cle.getTransport(), cle.getLgn(), cle.getID(), msgId, "received", null);

			// The "received" ack above went out before the body is read; the "delivered" ack sent
			// after this point produces no request, since the status wrapper forwards only
			// "received".
			String messageText = taskCV.getAsString("body");

			byte msgType = Message.INCOMING;

			// Message is delivered to the device here
			sendMsgAckToGate(cle.getTransport(), cle.getLgn(), cle.getID(), msgId, "delivered", null);

			// The sender name comes from extractContactPushName, so nick wins over display, and
			// display over contactId.
			Message m = new Message("", msgType, cleKey, login, cle.getTransport(), extractContactPushName(taskCV), messageText, System.currentTimeMillis(), false, false);
			m.setMsgId(msgId);
			// Both a matching dialog and the inactive-chat setting are needed for a chat
			// notification.
			if (dialog != null && SettingsManager.isInactiveChatNotificationsEnabled()) {
				createNotif(taskCV, dialog, m);
			}
			// The flag makes every widget recount unread messages after the new push.
			Bundle backupData = new Bundle();
			backupData.putBoolean("forceUpdateUnreadCount", true);
			IMplusApp.getInstance().updateAllWidgets(backupData);
		}
	}

	/**
	 * Codes fall into three groups: ones that disconnect the named account through onProcessErr,
	 * ones that mark every account disconnected, and 32/117, which mark accounts disconnected for
	 * push expiry and exit the app.
	 */
	private void processErr(ProtocolCommand pc) {
		try {
			byte errorCode = pc.getCode();
			Logger.w(LOG_PREFIX, "Gate ERROR received. Code " + errorCode + " Description: " + pc.getDesc());
			// Unlisted codes are only logged by the line above; any exception, such as a missing
			// code parameter, is caught and logged.
			switch (errorCode) {
			case 1: {
				// General error occured. Will process it
				// Client should reconnect.
				onProcessErr(pc);
				break;
			}
			case 12: {
				// account does not exist
				onProcessErr(pc);
				break;
			}
			case 23:
			case 28: {
				// incorrect login/pass
				onProcessErr(pc);
				break;
			}
			case 30: {
				// Client should reconnect.
				onProcessErr(pc);
				break;
			}
			case 31: {
				// Contact not found (for setVisible, setInvisible & history)
				onProcessErr(pc);
				break;
			}
			case 32:
			case 117: {
				// Switch to push is forbidden
				TransportManager.setAccountsDisconnetedOnPushExpired();
				ExitApplicationProcessor.getInstance().exit("push_session_expired", false);
				break;
			}
			case 33:
			case 34: {
				// limit exceeded
				// Gate is reconnecting to network...
				TransportManager.setAllAccountsDisconnected();
				break;
			}
			case 37: {
				// gate timeout while waiting response from network
				// Client should reconnect.
				TransportManager.setAllAccountsDisconnected();
				break;
			}
			case 41: {
				// connection erros
				TransportManager.setAllAccountsDisconnected();
				break;
			}
			case 48: {
				// gsmTimeout
				TransportManager.setAllAccountsDisconnected();
				break;
			}
			case 102: {
				// account locked
				onProcessErr(pc);
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			Logger.e("Process Err command: ", ex);
		}
	}

	/**
	 * Account-level failures go to onProcessFail, which also informs the listeners, while the
	 * timeout and conflict codes only mark all accounts disconnected.
	 */
	private void processFail(ProtocolCommand pc) {
		try {
			byte errorCode = pc.getCode();
			Logger.w(LOG_PREFIX, "Gate FAIL received. Code " + errorCode + " Description: " + pc.getRsn());

			// With no default branch, any code not listed is just logged.
			switch (errorCode) {

			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 17:
			case 18:
			case 19:
			case 41: {
				// connect to account fail
				onProcessFail(pc);
				break;
			}
			case 5:
			case 6: {
				// timeout
				TransportManager.setAllAccountsDisconnected();
				break;
			}
			case 7: {
				// state Conflict
				TransportManager.setAllAccountsDisconnected();
				break;
			}
			case 42: {
				// unknown error
				onProcessFail(pc);
				break;
			}
			}
		} catch (Exception ex) {
			Logger.e("Process Err command: ", ex);
		}
	}

	/**
	 * Disconnects the account named in an Err command
	 */
	private void onProcessErr(ProtocolCommand pc) {
		try {
			// An empty or null login means no account is named, so nothing is disconnected.
			char trId = pc.getTr();
			String lgn = pc.getLgn();

			// will do necessary actions for gate errors
			if (StringUtils.isNotEmpty(lgn)) {
				// Passes false as the last argument, the same value used for the Fail path.
				IMplusApp.getTransport().disconnect(trId, lgn, false);
			}
		} catch (Exception ex) {
			Logger.e("Error processing connection error cmd in push", ex);
		}
	}

	/**
	 * Disconnects the account named in a Fail command and notifies the network listeners
	 */
	private void onProcessFail(ProtocolCommand pc) {
		// Does nothing unless the command names a login; the reason defaults to an empty string,
		// the extra info to null and the code to 0 when their parameters are absent.
		try {
			char trId = pc.getTr();
			String lgn = pc.getLgn();

			String reason = "";
			if (pc.hasParam("rsn")) {
				reason = pc.getStringParam("rsn");
			}

			String addInfo = null;
			if (pc.hasParam("url")) {
				addInfo = pc.getStringParam("url");
			}

			byte code = 0;
			// getCode is read only when a code parameter exists, so a Fail without one reports 0
			// to listeners.
			if (pc.hasParam("code")) {
				code = pc.getCode();
			}
			// will do necessary actions for gate errors
			if (StringUtils.isNotEmpty(lgn)) {
				// The disconnect, dialog cleanup and contact-list change are wrapped together: if
				// one throws, the rest are skipped but listeners are still notified.
				try {
					IMplusApp.getTransport().disconnect(trId, lgn, false);
					DialogManager.removeDialogExceptUnread(trId, lgn);
					IMplusApp.getContactList().setVisible(trId, lgn, false, true, false, true);
				} catch (Throwable tt) {
					Logger.d("Can't perform actions for account" + lgn, tt);
				}
				// Listeners are called in list order, each with the same trId, login, reason, code
				// and URL info.
				Vector<NetListener> listeners = IMplusApp.getTransport().getListeners();
				for (int i = 0; i < listeners.size(); i++) {
					NetListener listener = listeners.elementAt(i);
					listener.connectionFailed(trId, lgn, reason, false, code, addInfo);
				}
			}
		} catch (Exception ex) {
			Logger.e("Error processing connection failed cmd in push", ex);
		}
	}

	/**
	 * Create and show system message notification
	 */
	public void createSystemNotif(final String message, final ProtocolCommand pc) {
		// create the notification on the UI thread using the Handler
		IMplusApp.mHandler.post(new Runnable() {
			// Runs on the handler's thread; message must not be null because indexOf is called on
			// it.
			@Override
			public void run() {
				// Tapping the notification opens MainActivity as a launcher entry in a new task.
				Intent i = new Intent(IMplusApp.getInstance(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_LAUNCHER);

				long when = System.currentTimeMillis();

				// A random request code keeps this PendingIntent from being merged with earlier
				// ones for the same intent.
				PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), i, 0);

				Notification notification = ExtendedInformer.createSystemNotification(message, when, contentIntent);
				// Requires the phrase after position 0: "Bob is online" gives 4 and takes the
				// online branch, while "is online now" gives 0 and is treated as a system message.
				if (message.indexOf("is online") > 0) {
					if (!SettingsManager.isOnlineNotificationsStatusBarEnabled()) {
						// With status-bar online notifications off, a blank Notification replaces
						// the built one, but it is still posted under
						// COMMON_NEW_MESSAGE_NOTIFICATION_ID.
						notification = new Notification();
					}
					Informer.setOnlineNotificationProperties(notification);
					Informer.notify(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID, notification);
					// The toast is independent of the status-bar setting and shows whenever the
					// online-toast property is set.
					if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
						Toast toast = Informer.buildIMPLUSToastNotif(null, message, null);
						toast.show();
					}
				} else {
					Informer.setSystemNotificationProperties(notification);
					// Code 117 posts under 4385 with empty text and only when push-expiry
					// notifications are enabled; every other system message, including ones with
					// no command, posts under 4384 with its text.
					if (pc != null && 117 == pc.getCode()) {
						if (SettingsManager.isPushExpiryEnabled())
							Informer.getInformer().setMessageNotif(4385, "", notification);
					} else {
						Informer.getInformer().setMessageNotif(4384, message, notification);
					}
				}
			}
		});
	}

	/**
	 * Called from onMessage with a non-null dialog; nothing is shown until the creation wizard is
	 * completed.
	 */
	private void createNotif(final ContentValues taskCV, final DialogContent dialog, final Message m) {
		if (!SettingsManager.isCreationWizardCompleted()) {
			return;
		}

		// create the notification on the UI thread using the Handler
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_MAIN, null);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName c = new ComponentName(IMplusApp.getInstance().getPackageName(), MainActivity.class.getName());
				i.setComponent(c);
				i.putExtra("pushIntent", "pushIntent");

				// login and tr are read again from the push here, so tr must be non-empty for
				// charAt(0).
				String login = taskCV.getAsString("login");
				char trID = taskCV.getAsString("tr").charAt(0);
				String dialogID;
				// With a dialogId the intent carries a DIALOG_ID extra and dialogHash is keyed by
				// dialogId; without one, the contact key is used for both the hash and the dialog
				// key below.
				if (taskCV.containsKey("dialogId")) {
					dialogID = taskCV.getAsString("dialogId");
					i.putExtra("DIALOG_ID", DialogContent.generateDialogKey(trID, login, dialogID));
				} else {
					dialogID = ContactListElement.getCLEKey(trID, taskCV.getAsString("contactId"), login);
				}
				// Replacing an entry keeps one DialogContent per conversation, so the common
				// notification lists each chat once.
				dialogHash.put(dialogID, dialog);

				i.putExtra("open_tab", "chat");
				i.putExtra("data", taskCV);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				String notifText = taskCV.getAsString("body");
				// Resolved once and used for both the SENDER extra and the common notification
				// title.
				String topicForChat = getTopicForChat(taskCV);
				String stickyTicker = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
				i.putExtra("TIKER", stickyTicker);
				i.putExtra("SENDER", topicForChat);
				i.putExtra("TRANSPORT", trID);
				i.putExtra("NOTIFICATION", stickyTicker);
				i.putExtra("DATE", m.getDate());
				
				// Names the per-dialog status-bar notification so later pushes for the same chat
				// target it.
				String dialogKey = DialogContent.generateDialogKey(trID, login, dialogID);
				Informer informer = Informer.getInformer();
				if (informer != null) {
					if (SettingsManager.isNotificationsEnabled()) {
						// The per-chat status-bar notification appears only with the screen on and
						// not locked; the delayed cancel and the common notification run either
						// way.
						boolean showSbNotif = Utils.isScreenOn() && !Utils.isScreenBlocked();
						if (showSbNotif) {
							Notification sbnotif = Informer.createNotificationView(i, m.getType(), true, false);
							informer.setMessageNotif(NotificationTypes.INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID, dialogKey, sbnotif);
						}
						informer.cancelMessageNotifDelayed(dialogKey, NotificationTypes.INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID);
						// A snapshot of every dialog received since the last clearPushData, sorted
						// before being shown together.
						ArrayList<DialogContent> dialogs = new ArrayList<DialogContent>(dialogHash.values());
						DialogManager.safeDialogsSort(dialogs);
						informer.showCommonNewMessagesNotification(i, dialogs, notifText, topicForChat, m.getDate(), m.getType(), true, false);
					} else {
						// With notifications disabled, notifyUser(false) builds one notification
						// that is posted under the common id and then shown as the common
						// notification after the old one is cancelled.
						Notification sbnotif = informer.notifyUser(false);
						informer.setMessageNotif(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID, dialogKey, sbnotif);
						informer.cancelCommonNotification();
						informer.showCommonNotification(sbnotif);						
					}
				}
			}

			private String getTopicForChat(ContentValues cv) {
				String topic;
				// The hide setting replaces every sender field with a fixed resource string.
				if (SettingsManager.getBooleanProperty("hide_push_message_author")) {
					topic = IMplusApp.getInstance().getResources().getString(R.string.message_author_hidden);
				} else {
					topic = "Author"; // just in case
					// The first field in TOPIC_FIELDS with a non-empty value wins: topic "" and
					// nick "Ann" gives "Ann"; if none match, "Author" stays.
					for (int i = 0; i < TOPIC_FIELDS.length; i++) {
						if (cv.containsKey(TOPIC_FIELDS[i])) {
							String value = cv.getAsString(TOPIC_FIELDS[i]);
							if (StringUtils.isNotEmpty(value)) {
								topic = value;
								break;
							}
						}
					}
				}
				return topic;
			}
		});
	}

	/**
	 * Starts registration in GCM. Caller must check if push is enabled and check account is present
	 */
	public static void registerInGCMService(Context ctx) {
		// Only logs when GCM is unavailable, so isRegistered and the stored token stay as they
		// are.
		if (!checkIsGCMServiceAvailable(ctx)) {
			Logger.w("GCM service is not available on this device");
		} else {
			final String registrationId = GCMRegistrar.getRegistrationId(ctx);
			// An empty registration id from GCMRegistrar means there is no stored registration, so
			// a request is sent and the token arrives later in onRegistered.
			if (registrationId.equals("")) {
				Logger.i(LOG_PREFIX, "No existing registrationId. Registering...");
				try {
					GCMRegistrar.register(ctx, GCM_SENDER_ID);
				} catch (Exception e) {
					Logger.e("Error while registering in GCM service: ", e);
					clearDevicePushToken();
				}
			} else {
				Logger.i(LOG_PREFIX, "Already registered. registrationId is " + registrationId);
				// An existing id is saved at once, with no round trip to GCM.
				setDevicePushToken(registrationId);
			}
		}
	}

	/**
	 * Checks whether the GCM service is available on the device, using the GCM device and manifest checks.
	 * 
	 * @return - true is GCM service is available on this device
	 */
	public static boolean checkIsGCMServiceAvailable(Context ctx) {
		// checkDevice and checkManifest throw when the device or manifest cannot support GCM;
		// catching Throwable turns any such failure into false.
		boolean result = false;
		try {
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);
			result = true;
		} catch (Throwable thr) {
			// just ignore, we already have default value
		}
		return result;
	}

	private static void setDevicePushToken(final String newDeviceToken) {

		// Set before the comparison, so even an unchanged token marks the device registered.
		isRegistered = true;

		final String oldDeviceToken = SettingsManager.getDevicePushToken();
		// The stored setting is written, and push_enabled listeners fired, only on a real change:
		// receiving the same token twice fires nothing.
		if (!StringUtils.equals(oldDeviceToken, newDeviceToken)) {
			SettingsManager.setStringProperty("gcm_device_token", newDeviceToken);
			Preferences.fireSettingsChanged("push_enabled");
		}
	}

	private static void clearDevicePushToken() {
		// Always marks unregistered; listeners are told only when a non-empty token was actually
		// stored.
		isRegistered = false;

		final String curDeviceToken = SettingsManager.getDevicePushToken();
		if (StringUtils.isNotEmpty(curDeviceToken)) {
			SettingsManager.setStringProperty("gcm_device_token", StringUtils.EMPTY);
			Preferences.fireSettingsChanged("push_enabled");
		}

	}

	/**
	 * It will select the display Name of the contact, but will not lookup device contacts for alias
	 */
	public static String extractContactPushName(ContentValues cv) {
		// Returns null for a null or empty ContentValues.
		String result = null;

		if (cv == null || cv.size() == 0) {
			return result;
		}

		// The nick overrides display, and display overrides contactId: {display "D", nick "N"}
		// gives "N". A nick key whose value is null still wins and returns null.
		result = cv.containsKey("display") ? cv.getAsString("display") : cv.getAsString("contactId");
		if (cv.containsKey("nick"))
			result = cv.getAsString("nick");
		return result;
	}

	public static void clearPushData() {
		// Empties the dialogs gathered for the common notification, so the next chat push starts a
		// new list.
		dialogHash.clear();
	}

	private static void sendMsgAckToGate(char tr, String lgn, String contactID, String msgID) {
		// Returns at once for any transport that isBeep rejects, so other transports send no ack.
		if (!TransportDescriptor.isBeep(tr)) {
			// only BEEP transport uses push-gate delivery infrastructure
			return;
		}

		// send GET request to the gate: /gate/msgAck?tr=u&lgn=...&id=...&msgId=...
		// 1) determine gate server name
		// 2) make URL
		// 3) send ACK
		String lastGateURL = SettingsManager.getLastGateConnected();
		// The last connected gate is preferred; the computed default address is used only when
		// that setting is empty.
		if (StringUtils.isEmpty(lastGateURL)) {
			// compute default gate URL
			lastGateURL = URLProvider.getConnectAddress(false);
		}
		if (StringUtils.isEmpty(lastGateURL)) {
			Logger.w(LOG_PREFIX, "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgID);
			return;
		}
		// 1st strip port number
		int portIndex = lastGateURL.indexOf(":");
		// Expects host or host:port: "gate.host:8080" has its colon at 9 and becomes "gate.host";
		// with no colon the value is used as is.
		if (portIndex > 0) {
			lastGateURL = lastGateURL.substring(0, portIndex);
		}

		// 2) make URL
		StringBuilder url = new StringBuilder(150);
		// Login, contact id and message id are URL-encoded; tr is a single character appended raw.
		url.append("http://").append(lastGateURL).append("/gate/msgAck");
		url.append("?tr=").append(tr);
		url.append("&lgn=").append(URLEncoderDecoder.encode(lgn));
		url.append("&id=").append(URLEncoderDecoder.encode(contactID));
		url.append("&msgId=").append(URLEncoderDecoder.encode(msgID));

		// 3) Send the ACK
		HttpURLConnection urlConnection = null;

		try {
			URL link = new URL(url.toString());
			urlConnection = (HttpURLConnection) link.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// just read the stream to ensure transfer completes
			in.read();
			// A non-200 response is logged but not retried, and a failed request is only logged,
			// so the push is processed either way.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				Logger.d(LOG_PREFIX, "MsgAck sent for msgID: " + msgID + " to gate: " + lastGateURL);
			} else {
				Logger.w(LOG_PREFIX, "strange msgAck response code: " + responseCode + ", url: " + url.toString());
			}
		} catch (Exception e) {
			Logger.w(LOG_PREFIX, "Can't post msgAck, URL: " + url.toString());
		} finally {
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception ex) {
					Logger.e(LOG_PREFIX + "Can't close HTTP connection for msgAck", ex);
				}
			}
		}
	}

	/**
	 * Substitution method - just standardize message status reporting
	 */
	private static void sendMsgAckToGate(char tr, String lgn, String contactID, String msgID, String status, String description) {
		// for now, we only interested in "received" status
		if (StringUtils.equals(status, "received")) {
			// Only "received" leads to a request; "delivered" and any other status return without
			// one, and the description is not used.
			sendMsgAckToGate(tr, lgn, contactID, msgID);
		}
	}

	/**
	 * Reports a Nop with back=true using the installation id and, when present, the Nop message
	 * id.
	 */
	private static void sendPushNopBackToGate(String instID, String nopMsgId) {
		// make URL
		StringBuilder url = new StringBuilder(100);
		url.append("http://feedback.example/feedback/android/");
		url.append("?instId=").append(URLEncoderDecoder.encode(instID));
		// An empty or null msgId is left out of the query entirely.
		if (StringUtils.isNotEmpty(nopMsgId)) {
			url.append("&msgId=").append(URLEncoderDecoder.encode(nopMsgId));
		}

		// Send the ACK
		HttpURLConnection urlConnection = null;

		// Same request pattern as the msgAck sender: one read, a response code check, and
		// disconnect in finally; failures are logged, including the exception.
		try {
			URL link = new URL(url.toString());
			urlConnection = (HttpURLConnection) link.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// just read the stream to ensure transfer completes
			in.read();
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				Logger.d(LOG_PREFIX, "push-nop-back are sent for msgID: " + nopMsgId);
			} else {
				Logger.w(LOG_PREFIX, "strange push-nop-back response code: " + responseCode + ", url: " + url.toString());
			}
		} catch (Exception e) {
			Logger.w(LOG_PREFIX, "Can't post push-nop-back, URL: " + url.toString());
			Logger.w(LOG_PREFIX, e);
		} finally {
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception ex) {
					Logger.e(LOG_PREFIX + "Can't close HTTP connection for push-nop-back", ex);
				}
			}
		}
	}

	/**
	 * Does nothing when isRegistered is false, so no new registration follows from this call in
	 * that case.
	 */
	public static void dropInvalidTokenAndRegisterNew() {
		try {
			if (isRegistered) {
				// droping token; onUnregistered() then registers again
				GCMRegistrar.unregister(IMplusApp.getInstance());
			}
		} catch (Exception ex) {
			Logger.e("Exception occured while droping GCM token", ex);
		}
	}

	/**
	 * Registers or unregisters depending on account state of current settings
	 */
	public static void registerOrUnregisterPush() {
		// Read once so the log lines and the branch choice use the same value.
		boolean pushEnabled = SettingsManager.isPushEnabled();
		try {
			// Covers only the two mismatched states: unregistered with push on registers,
			// registered with push off unregisters; when flag and setting agree nothing happens.
			if (!isRegistered && pushEnabled) {
				registerInGCMService(IMplusApp.getInstance());
			} else if (isRegistered && !pushEnabled) {
				// Unregistering completes in onUnregistered, which clears the token and calls back
				// here; with push now off that call finds both false and only logs.
				GCMRegistrar.unregister(IMplusApp.getInstance());
			} else {
				// here we neither Register nor Unregister
				Logger.d(LOG_PREFIX, "Ignoring call of registerOrUnregisterPush(), isRegistered: " + isRegistered + ",  isPushEnabled: " + pushEnabled);
			}
		} catch (Throwable e) {
			Logger.e("Can't register/unregister in GCM Push service, pushEnabled: " + pushEnabled + ", isRegistered: " + isRegistered, e);
		}
	}

	/**
	 * Holds no state; it only forwards the unregistered event.
	 */
	static class TokenDropCallBack {

		public void unregistered() {
			// Runs after clearDevicePushToken set isRegistered to false, so with push enabled this
			// registers again.
			GCMIntentService.registerOrUnregisterPush();
		}
	}

}
