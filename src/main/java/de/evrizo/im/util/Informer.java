/*
 * Builds and posts the app's status-bar notifications and toasts. These cover new-message alerts
 * (per dialog or one combined notice), connection errors, update notices and an ongoing "running"
 * icon. Builders gather text and a target Intent, then apply alerts through
 * setNotificationProperties. That step reads vibration, tone and LED settings, honours the sleep
 * window, and rate-limits sound and vibration through shared static timestamps. Posting and
 * cancelling mostly go through Runnables on IMplusApp.mHandler, which track live ids in the static
 * vectors and map so later cancels can find them.
 */
package de.evrizo.im.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.UpdateInfoActivity;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds static helpers plus one singleton instance; the instance methods post notification work
 * onto the app handler, so their effects happen later, in posting order.
 */
public class Informer {

	/**
	 * LED blink timing in milliseconds, applied by setLED whenever a light is shown.
	 */
	public static final int LED_ON_MS = 300;
	public static final int LED_OFF_MS = 500;
	
	public static final int STATUS_BAR_ICON_RES_ID = R.drawable.beep_status_bar_icon;
	
	/**
	 * Intent extra keys used to carry notification data from createNotification into
	 * createNotificationView, which reads them back from the same Intent.
	 */
	public static final String TIKER = "TIKER";
	public static final String SENDER = "SENDER";
	public static final String NOTIFICATION = "NOTIFICATION";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String DATE = "DATE";
	public static final String TRANSPORT = "TRANSPORT";
	/**
	 * Added together with FLAG_ACTIVITY_NEW_TASK on the combined-message Intent built in
	 * showCommonNewMessagesNotification.
	 */
	public static final int FLAG_ACTIVITY_CLEAR_TASK = 0x00008000;
	
    /**
     * Ids currently posted for per-dialog messages; written and read only inside handler
     * Runnables, apart from the loop in clearMessageNotifications.
     */
    public static Vector<Integer> messageNotifications = new Vector<Integer>();
    /**
     * Ids of posted error notifications, each built as a base type plus string hash codes, so
     * cancelErrorNotif must rebuild the same sum.
     */
    public static Vector<Integer> errNotifications = new Vector<Integer>();
    /* 
     * Notification ids (number|id|tag):
     * Common error - 4370
     * Common message - 4384
     * Update msg - 4375
     * IM+ is running - 4376
     * */
    public static Hashtable<Integer, Notification> displayedNotifications = new Hashtable<Integer, Notification>();
    /**
     * Shared source for PendingIntent request codes; see generateRandomRequestCode.
     */
    private static final Random rnd = new Random();
    
	/**
	 * Preference keys whose change makes the constructor's listener refresh the status-bar icon.
	 */
	private static final String[] prefs_keys = new String[] {"showinstatusbar"};
	/**
	 * Times of the last sound and last vibration, in milliseconds. Every builder that can alert
	 * reads and updates them, so a sound or buzz is skipped if one happened within the interval
	 * below, whichever notification caused it.
	 */
	private static long soundTime=0, vibrateTime=0;
	private static final long SOUND_TIME_INTERVAL = 5000;
	private static final long VIBRATE_INTERVAL = 5000;
	/**
	 * Created when the class loads, so the preferences listener is registered as soon as Informer
	 * is first touched.
	 */
	private static Informer informer = new Informer();
	
    /**
     * The constructor is private so only the static instance exists, and only one preferences
     * listener is ever registered through it.
     */
    private Informer() {
    	Preferences.addPreferencesListener(new PreferencesListener() {
			
			@Override
			public void settingsChanged(String key) {
				// Reacts only to "showinstatusbar"; other preference changes are ignored here.
				if (ArrayUtils.contains(prefs_keys, key)) {
					setIconInStatusBar();
				}
				
			}
    	});
    }
    
    
    public static Informer getInformer() {
    	return informer;
    }
    

    /**
     * Builds a single-dialog message notification. Display data goes into the MainActivity Intent
     * as extras, and a builder then turns that Intent into the notification. On Jelly Bean and
     * later ExtendedInformer builds it and also gets the sender; otherwise createNotificationView
     * does. needUserInform and activeDialog pass through unchanged to the alert settings.
     */
    public static Notification createNotification(final DialogContent dialog, final Message message, final ContactListElement sender, 
    									   boolean needUserInform, boolean activeDialog) {
    	Intent contentIntent = new Intent(IMplusApp.getInstance(), MainActivity.class);
    	
        // Both layouts start a new task; the tablet layout also clears activities above an
        // existing MainActivity.
        if(!IMplusApp.isTabletUI()) {
        	contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
        	contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        char trID = dialog.getTransport();
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        String senderName;
        
		// A conference shows its topic instead of a person, so sender is read only for
		// non-conference dialogs.
		if(dialog.isConference()) {
    		senderName = dialog.getTopic();
    	} else {
    		senderName = sender.getName();
    	}
    	// The privacy setting replaces the author with a fixed resource string before any
    	// abbreviation, so the hidden text is never shortened.
    	if(SettingsManager.getBooleanProperty("hide_push_message_author")) {
    		senderName = IMplusApp.getInstance().getResources().getString(R.string.message_author_hidden);
    	}
    	else {
    		// StringUtils.abbreviate caps the name at 30 characters including the trailing "...",
    		// so a 40-character name becomes 27 characters plus "...".
    		senderName = StringUtils.abbreviate(senderName, 30);
    	}
    	
    	// Message text is capped the same way at 50 characters; strings at or below the limit pass
    	// through unchanged.
    	String notifText = StringUtils.abbreviate(message.getNotificationText(), 50);

    	String tickerText = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
    	
        contentIntent.putExtra(TIKER, tickerText);
        contentIntent.putExtra(SENDER, senderName);
        contentIntent.putExtra(NOTIFICATION, notifText);
        contentIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
        contentIntent.putExtra("open_tab", "chat");
        contentIntent.putExtra(TRANSPORT, trID);
        contentIntent.putExtra(DATE, message.getDate());
        
        // The Intent is both the launch target and the data carrier for the builder that renders
        // it.
        return (IMplusApp.isRunningJellyBean() ?
        							ExtendedInformer.createNotificationView(contentIntent, sender, message.getType(), needUserInform, activeDialog)
        							:
        							createNotificationView(contentIntent, message.getType(), needUserInform, activeDialog));
        
    } 
    
    /**
     * Pre-Jelly Bean builder: it reads ticker, sender, text and date back out of the extras set by
     * createNotification. A missing DATE extra gives a timestamp of 0.
     */
    public static Notification createNotificationView(Intent contentIntent, int messageType, boolean needUserInform, boolean activeDialog) {
        Notification sbnotif = new Notification(R.drawable.beep_status_bar_new_msg, contentIntent.getStringExtra(TIKER), contentIntent.getLongExtra(DATE, 0));
        // A fresh random request code keeps this PendingIntent from matching an earlier one.
        // PendingIntent matching ignores extras, so a reused code could launch with old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
        sbnotif.setLatestEventInfo(IMplusApp.getInstance(), contentIntent.getStringExtra(SENDER), contentIntent.getStringExtra(NOTIFICATION), pendingIntent);
    	setNotificationProperties(messageType, needUserInform, sbnotif, activeDialog);

    	return sbnotif;
    }
    
    /**
     * Builds the single combined notice for several dialogs. The ticker starts with the count and
     * a singular or plural caption, e.g. "2 " plus the unread_chats string. If author names are
     * allowed, it appends the names: two dialogs, a conference "Team" and a chat whose last
     * message is from "Ann", give ": Team, Ann".
     */
    public static Notification createCommonNotification(Intent contentIntent, List<DialogContent> dialogs, String lastMessage, String lastsender, long date, int messageType, boolean needUserInform, boolean activeDialog) {
    	int dialogCount = dialogs.size();
    	PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
    	StringBuffer tickerBuffer = new StringBuffer();
    	tickerBuffer.append(dialogCount).append(" ");
    	tickerBuffer.append(IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));
    	
    	// Names are skipped entirely when authors are hidden, leaving only the count and caption.
    	if(!SettingsManager.getBooleanProperty("hide_push_message_author")) {
    		tickerBuffer.append(": ");
    		for (int i = 0; i < dialogs.size(); i++) {
    			DialogContent dialog = dialogs.get(i);
    			// Dialogs without a last message contribute no name.
    			if(dialog != null && dialog.getLastMessage() != null) {
    				tickerBuffer.append(dialog.isConference() ? dialog.getTopic() : dialog.getLastMessage().getName());
    				if(i != (dialogs.size() - 1)) {
    					tickerBuffer.append(", ");
    				}
    			}
    		}
    	}

    	String tickerText = tickerBuffer.toString();
    	Notification sbnotif = new Notification(R.drawable.beep_status_bar_new_msg, tickerText, date);
    	// Dismissing this notice fires a broadcast to ClearNotificationsReceiver; see
    	// getDeleteIntent.
    	sbnotif.deleteIntent = getDeleteIntent();
    	
    	// While the master password is required, the body is blanked so message text is not shown
    	// before unlocking.
    	if(!MasterPasswordActivity.isNeeded()) {
    		sbnotif.setLatestEventInfo(IMplusApp.getInstance(), tickerText, lastMessage, pendingIntent);
    	} else {
    		sbnotif.setLatestEventInfo(IMplusApp.getInstance(), tickerText, "", pendingIntent);
    	}
    	// The notice is reposted on each update; only-alert-once keeps an already shown notice
    	// from re-alerting, and number shows the dialog count.
    	sbnotif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    	sbnotif.number = dialogCount;
    	setNotificationProperties(messageType, needUserInform, sbnotif, activeDialog);
    	
    	return sbnotif;
    }


	/**
	 * One dialog gives the singular caption; zero or more than one give the plural.
	 */
	private static int getChatCaption(int dialogCount) {
		return dialogCount > 1 ? R.string.unread_chats : R.string.unread_chat;
	}


	/**
	 * Each call makes a new broadcast PendingIntent with its own random request code.
	 */
	public static PendingIntent getDeleteIntent() {
		Intent intent = new Intent(IMplusApp.getInstance(), ClearNotificationsReceiver.class);
    	// This is the common message notification id, so dismissing it tells the receiver which
    	// entry was cleared.
    	intent.putExtra(NOTIFICATION_ID, NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID);
    	return PendingIntent.getBroadcast(IMplusApp.getInstance(), generateRandomRequestCode(), intent, 0);
	}
    
	/**
	 * Applies vibration, sound and LED for chat messages. An open (active) dialog uses the
	 * "activechat*" keys and vibration defaults off; otherwise the plain keys are used and
	 * vibration defaults on. The alert still needs needUserInform, an incoming message type, and,
	 * for sound and vibration, the rate limit.
	 */
	public static void setNotificationProperties(int messageType, boolean needUserInform, Notification sbnotif, boolean activeDialog) {
    	String keyVibration = (activeDialog ? "activechatvibrate" : "vibrate");
    	String keyTone = (activeDialog ? "activechattone" : "tone");
    	String keyLED = (activeDialog ? "activechatled" : "led");
    	boolean keyVibrationDefault = (!activeDialog);
    		
    	// Sleep mode overrides the caller: inside the sleep window no vibration, sound or LED is
    	// applied.
    	needUserInform = isNotificationsSlept() == false && needUserInform;
    	
    	setVibration(messageType, needUserInform, sbnotif, keyVibration, keyVibrationDefault);
    	setSound(messageType, needUserInform, sbnotif, keyTone);
    	setLED(needUserInform, sbnotif, keyLED);
    	
    	// Auto-cancel removes the notification when the user taps it.
    	sbnotif.flags |= Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * Same alert steps as setNotificationProperties, but always with the system-notification keys.
	 * Vibration defaults off, and type 0 is passed for sound and vibration, so those two follow
	 * Message.isIncoming(0).
	 */
	public static void setSystemNotificationProperties(Notification sbNotif) {
		boolean needUserInform = isNotificationsSlept() == false;
		String keyVibration = "systemnotificationsvibrate";
		String keyTone = "systemnotificationstone";
		String keyLED = "systemnotificationsled";
		boolean keyVibrationDefault = false;
		
		setVibration(0, needUserInform, sbNotif, keyVibration, keyVibrationDefault);
		setSound(0, needUserInform, sbNotif, keyTone);
    	setLED(needUserInform, sbNotif, keyLED);
    	
    	sbNotif.flags |= Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * Identical to setSystemNotificationProperties except that it reads the "onlinenotifications*"
	 * keys.
	 */
	public static void setOnlineNotificationProperties(Notification sbNotif) {
		
		boolean needUserInform = isNotificationsSlept() == false;
		String keyVibration = "onlinenotificationsvibrate";
		String keyTone = "onlinenotificationstone";
		String keyLED = "onlinenotificationsled";
		boolean keyVibrationDefault = false;
		
		setVibration(0, needUserInform, sbNotif, keyVibration, keyVibrationDefault);
		setSound(0, needUserInform, sbNotif, keyTone);
    	setLED(needUserInform, sbNotif, keyLED);
    	
    	sbNotif.flags |= Notification.FLAG_AUTO_CANCEL;
	}


	/**
	 * Returns true only when sleep mode is enabled and either of two cases holds. The first is
	 * that "sleeptimeout", read as an absolute time in milliseconds, lies in the future. The
	 * second is that the current clock time falls inside the daily start–end window, with both
	 * ends inclusive.
	 */
	public static boolean isNotificationsSlept() {
		
		if(SettingsManager.getBooleanProperty("notifications_sleep_mode_key", false)) {
			long currentTime = System.currentTimeMillis();
			// A timeout of 0, the default, is always in the past, so only the daily window can
			// apply.
			long sleeptimeout = SettingsManager.getLongProperty("sleeptimeout", 0);
			if(sleeptimeout > currentTime) {
				return true;
			}
			
			Calendar calendar = Calendar.getInstance();
			if(calendar != null) {
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				int currentMinute = calendar.get(Calendar.MINUTE);
				// Missing start and end settings default to 00:00. Then start is not after end, so
				// the plain branch is taken and only the exact minute 00:00 counts as asleep.
				int startHour = SettingsManager.getIntProperty("sleepstarthours", 0);
				int startMinute = SettingsManager.getIntProperty("sleepstartminutes", 0);
				int endHour = SettingsManager.getIntProperty("sleependhours", 0);
				int endMinute = SettingsManager.getIntProperty("sleependtminutes", 0);
				
				
				// If start is at or before end the window lies within one day and both bounds must
				// hold. For example, start 01:00 and end 05:00 mean 03:10 is asleep and 06:00 is
				// not.
				if(isHoursAndMinutesEarlier(startHour, startMinute, endHour, endMinute)) {
					if(isHoursAndMinutesEarlier(startHour, startMinute, currentHour, currentMinute) &&
							isHoursAndMinutesEarlier(currentHour, currentMinute, endHour, endMinute)) {
						return true;
					} else {
						return false;
					}
				} else {
					// sleep period wraps around midnight
					if(isHoursAndMinutesEarlier(startHour, startMinute, currentHour, currentMinute) ||
							isHoursAndMinutesEarlier(currentHour, currentMinute, endHour, endMinute)) {
						return true;
					} else {
						return false;
					}
				}
			}
			
		}
				
		return false;
	}
	
	/**
	 * Returns true when the first time is at or before the second, so equal times count as
	 * earlier. 10:05 against 10:05 gives true, 10:06 against 10:05 gives false, and 09:59 against
	 * 10:05 gives true.
	 */
	private static boolean isHoursAndMinutesEarlier(int firstHour, int firstMinute, int secondHour, int secondMinute) {
		
		if(firstHour == secondHour) {
			if(firstMinute > secondMinute) return false;
		} else if(firstHour < secondHour) {
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * A stored LED colour of -1 means no light; any other value sets the ARGB colour and the blink
	 * timing.
	 */
	public static void setLED(boolean needUserInform, Notification sbnotif, String keyLED) {
		int lightColor = SettingsManager.getLEDColor(keyLED);
    	if(needUserInform && lightColor != -1) {
    		sbnotif.flags |= Notification.FLAG_SHOW_LIGHTS;
    		sbnotif.ledARGB = lightColor;
    		sbnotif.ledOnMS = LED_ON_MS;
    		sbnotif.ledOffMS = LED_OFF_MS;
    	}
	}

	/**
	 * The tone setting is a URI string. An empty value or the literal "Silent" means no sound. A
	 * sound also needs an incoming message, and more than 5000 ms since the last one: with the
	 * last sound at t=10000, a message at t=14000 is silent and one at t=15001 plays.
	 */
	public static void setSound(int messageType, boolean needUserInform, Notification sbnotif, String keyTone) {
		String soundProperty = SettingsManager.getStringProperty(keyTone, "");
    	if(needUserInform && 
    			StringUtils.isNotEmpty(soundProperty) && 
    			!StringUtils.equals("Silent", soundProperty) && 
    			System.currentTimeMillis() - soundTime > SOUND_TIME_INTERVAL && 
    			Message.isIncoming(messageType)) {
			
    		sbnotif.sound = Uri.parse(soundProperty);
    		soundTime = System.currentTimeMillis();
    	}
	}

	/**
	 * Vibrates in a single pattern, a 100 ms pause then 500 ms. It requires the setting (with the
	 * caller's default), an incoming message and more than 5000 ms since the last vibration from
	 * any builder.
	 */
	public static void setVibration(int messageType, boolean needUserInform, Notification sbnotif, String keyVibration, boolean keyVibrationDefault) {
		if(needUserInform && SettingsManager.getBooleanProperty(keyVibration, keyVibrationDefault) 
				&& System.currentTimeMillis() - vibrateTime > VIBRATE_INTERVAL && Message.isIncoming(messageType)) {
			sbnotif.vibrate = new long[] { 100, 500 };
			vibrateTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Posts the combined notice under the common id on the handler thread. Callers post
	 * cancelCommonNotification first, so the map entry is gone when this Runnable runs.
	 */
	public void showCommonNotification( final Notification notif ) {
		IMplusApp.mHandler.post(new Runnable() {
			
			public void run() {
				Informer.notify(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID, notif);
				// The first notification stored under COMMON_NEW_MESSAGE_NOTIFICATION_ID stays in the
				// map; later posts only go to the system. cancelCommonNotification uses the map entry
				// to decide whether to cancel.
				if(!displayedNotifications.containsKey(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID)) {
					 displayedNotifications.put(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID, notif);	
		          }
			}
			
		});
	}
	
	/**
	 * Cancels only if the map still holds the common entry, so a second cancel with nothing posted
	 * in between does nothing.
	 */
	public void cancelCommonNotification() {
		IMplusApp.mHandler.post(new Runnable() {
	         public void run() {
	        	 if( displayedNotifications.containsKey(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID) ) {
	        		 Informer.cancel(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID);
	        		 displayedNotifications.remove(NotificationTypes.COMMON_NEW_MESSAGE_NOTIFICATION_ID);
	        	 }	         
	         }
		});
	}
	
	/**
	 * Posts a per-dialog notification. Its id is the given id plus the dialog key's hash code, so
	 * each dialog gets its own slot; for id 10 and key "abc" (hash 96354) the id is 96364. An
	 * empty or null key leaves the id unchanged.
	 */
	public void setMessageNotif(final int id, final String dialogKey, final Notification notif) {
		IMplusApp.mHandler.post(new Runnable() {
	         public void run() {
	        	int msgid = id;
	        	if(StringUtils.isNotEmpty(dialogKey)) {
					msgid += dialogKey.hashCode();
				} 
	        	// An id already posted is cancelled first, so the new notification replaces it
	        	// rather than updating it in place.
	        	if (messageNotifications.contains(msgid)){
	        		Informer.cancel(msgid);
	        	}
				Informer.notify(msgid, notif);
				messageNotifications.add(msgid);
	         }
	      });
	}
	
	/**
	 * Rebuilds the same id as setMessageNotif from id and dialogKey; both must match the values
	 * used when posting.
	 */
	public void cancelMessageNotif(final int id, final String dialogKey) {
		IMplusApp.mHandler.post(new Runnable() {
	         public void run() {
				int msgid = id;
				if(StringUtils.isNotEmpty(dialogKey)) {
					msgid += dialogKey.hashCode();
				}
				if (messageNotifications.contains(msgid)){
					Informer.cancel(msgid);
				}   	
				// removeElement drops only the first matching entry from the vector.
				messageNotifications.removeElement(msgid);
	         }
	      });
	}

	/**
	 * Waits 2 s on a new thread, then posts the cancel; the notifType argument is the base id
	 * passed to cancelMessageNotif.
	 */
	public void cancelMessageNotifDelayed(final String dialogKey, final int notifType) {
		new Thread("Cancel notification") {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					cancelMessageNotif(notifType, dialogKey);
				} catch(Exception e) {
					Logger.w("Can't cancel message notification for dlgKey: " + dialogKey, e);
				}
			}
		}.start();
	}
	
	/**
	 * Cancels every tracked message id immediately on the calling thread, logging but skipping any
	 * failure, and then posts the combined-notice cancel.
	 */
	public void clearMessageNotifications() {
		
		for(int id : messageNotifications) {
			try { 
				Informer.cancel(id);
			} catch (Exception e) {
				Logger.e("Clear Notification error, id: " + id, e);
			}
		}
		cancelCommonNotification();
	}
	
	/**
	 * Plain toast: no icon, 40 px above the bottom and the white-on-bubble style used for
	 * non-incoming events.
	 */
	public static Toast buildToast(String msgTitle, String msgText, int duration) {
		return buildToast(msgTitle, msgText, null, duration, 40, false);
	}
	
	/**
	 * Incoming-event toast, always long, with the offset lowered to 20 px in landscape.
	 */
	public static Toast buildIMPLUSToastNotif(String msgTitle, String msgText, Drawable icon) {
		int yOfset = 40;
		if(IMplusApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			yOfset = 20;
		}
		
		return buildToast(msgTitle, msgText, icon, Toast.LENGTH_LONG, yOfset, true);
	}
	
	/**
	 * Inflates the shared toast layout. If an icon is given, it sizes the round image to the
	 * avatar size and applies the configured corner radius. Incoming events use the chat-bubble
	 * background with the layout's text colours, and others use the notification bubble with white
	 * text.
	 */
	private static Toast buildToast(String msgTitle, String msgText, Drawable icon, int duration, int yOfset, boolean isIncomingEvent) {
		View view = Utils.inflateView(R.layout.notification_toast);
		TextView title = (TextView)view.findViewById(R.id.toast_notification_title);
		TextView text = (TextView)view.findViewById(R.id.toast_notification_text);

		if(icon != null) {
			CircleImageView image = (CircleImageView)view.findViewById(R.id.toast_notification_icon);
			image.getLayoutParams().width = AvatarManager.AVATAR_W_H;
			image.getLayoutParams().height = AvatarManager.AVATAR_W_H;
			image.setCornerRadius(SettingsManager.gerAvatarRadius());
			image.setImageDrawable(icon);
		}
		
		if(isIncomingEvent) {
			view.setBackgroundResource(R.drawable.incoming_chat_bubble);
		} else {
			view.setBackgroundResource(R.drawable.notification_bubble);
			title.setTextColor(Color.WHITE);
			text.setTextColor(Color.WHITE);
		}
		
		title.setText(msgTitle);
		text.setText(msgText);
		Toast toast = new Toast(IMplusApp.getInstance());
		toast.setView(view);
		// Any duration other than the two Toast constants falls back to short; a value of 5000,
		// for example, gives a short toast.
		toast.setDuration(duration == Toast.LENGTH_LONG || duration == Toast.LENGTH_SHORT ? duration : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, yOfset);
		return toast;
	}
	
	/**
	 * Default connection-error notice opening ConnErrorActivity with the message in "errtext",
	 * using the base connection-failed id and no extra notification flags.
	 */
	public static void displayConnErrorNotification(String msg) {
		Intent contentIntent = new Intent(IMplusApp.getInstance(), ConnErrorActivity.class);
		contentIntent.putExtra("errtext", msg);
		displayConnErrorNotification(msg, contentIntent, Intent.FLAG_ACTIVITY_NEW_TASK, 0, NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID);
	}
	
	/**
	 * Builds the error notification on the calling thread, then posts it on the handler.
	 * notifFlags are OR-ed onto the flags already set by setSystemNotificationProperties.
	 */
	public static void displayConnErrorNotification(final String msg, final Intent intent, final int intentFlags, final int notifFlags, final int notifType) {
		final Notification notif = new Notification(R.drawable.status_bar_error, msg, System.currentTimeMillis());
		setSystemNotificationProperties(notif);
				
		notif.contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), intent, intentFlags);
		notif.setLatestEventInfo(IMplusApp.getInstance(), IMplusApp.APP_NAME, msg, notif.contentIntent);
		notif.flags |= notifFlags;
		
		IMplusApp.mHandler.post(new Runnable() {
	         public void run() {
	        	// The id is the base type plus the hash of "trtoconfigure" if present, plus the
	        	// hash of "login", or failing that of "accnametoconfigure". Errors for different
	        	// accounts therefore get separate slots, and cancelErrorNotif must pass the same
	        	// transport and login strings to reach one.
	        	int errid = notifType;
	        	if(intent != null && intent.getExtras() != null) {
		  			if(StringUtils.isNotEmpty(intent.getExtras().getString("trtoconfigure"))) {
		  				errid += intent.getExtras().getString("trtoconfigure").hashCode();
		  			}
			  		if(StringUtils.isNotEmpty(intent.getExtras().getString("login"))) {
			  			String login = intent.getExtras().getString("login"); 
		  				errid += login.hashCode();
		  			} else if (StringUtils.isNotEmpty(intent.getExtras().getString("accnametoconfigure"))) {
		  				errid += intent.getExtras().getString("accnametoconfigure").hashCode();
		  			}
	        	}
				// A repeat for the same id replaces the old notification instead of stacking a
				// second one.
				if (errNotifications.contains(errid)){
	        		Informer.cancel(errid);
				}
				Informer.notify(errid, notif);
				errNotifications.add(errid);
	         }
		});
	  }
	
	/**
	 * Returns a value from 0 to 999999; distinct codes keep PendingIntents apart even when their
	 * Intents otherwise match.
	 */
	public static int generateRandomRequestCode() {
		return rnd.nextInt(1000000);
	}
	
	/**
	 * Rebuilds an error id from id, transport and login hashes, the same way
	 * displayConnErrorNotification does when "login" is the key used, then cancels and untracks
	 * it.
	 */
	public void cancelErrorNotif(final int id, final String tr, final String login) {
		IMplusApp.mHandler.post(new Runnable() {
	         public void run() {
				int errid = id;
				if(StringUtils.isNotEmpty(tr)) {
	  			 	errid += tr.hashCode();
	  			}
				if(StringUtils.isNotEmpty(login)) {
		  			errid += login.hashCode();
	            }
	           
				if (errNotifications.contains(errid)){
					Informer.cancel(errid);
				}   	
				errNotifications.removeElement(errid);
	         }
	      });
	}
	
	private static NotificationManager getNotificationManager() {
		return (NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Builds the update notice on the handler thread. The ticker is the "update available" string
	 * plus the note when one is given. The title is formatted from the app name and version, and
	 * tapping opens UpdateInfoActivity with the note, version and optional URL as extras.
	 */
	public static void displayUpdateNotification(int ulevel, String unote, String uurl, String uversion, final boolean isUpdateFromPush ) {
		final String unotf = unote;
		final String uurlf = uurl;
		final String uversionf = uversion;
		
		IMplusApp.mHandler.post( new Runnable() {
			public void run() {
		        Intent contentIntent = new Intent(IMplusApp.getInstance(), UpdateInfoActivity.class);
		        
		        String tickerText = IMplusApp.getInstance().getResources().getString(R.string.update_available);
		        if( StringUtils.isNotEmpty(unotf) ) {
		        	tickerText += " "+unotf;
		    	}
		        
		        contentIntent.putExtra("appUpdateText", unotf);
		        contentIntent.putExtra("appUpdateVersion", uversionf);
		        
		        if( uurlf != null ) {
		        	contentIntent.putExtra("appUpdateURL", uurlf);
		        }
		        
		        Notification sbnotif = new Notification(R.drawable.status_bar_update_avail, tickerText, System.currentTimeMillis());
		        setSystemNotificationProperties(sbnotif);
		    	
		    	//specify content for pending intent
		        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
		    	String title = String.format(IMplusApp.getInstance().getResources().getString(R.string.notif_update_title), IMplusApp.APP_NAME, uversionf);
		        sbnotif.setLatestEventInfo(IMplusApp.getInstance(), title, unotf, pendingIntent);
		        
		        // in case of update notification from a push message DO NOT USE vibration or sound
		        if( isUpdateFromPush == true ) {
		        	// Clearing defaults posts a push-triggered update notice silently. Otherwise
		        	// vibration follows the "vibrate" setting, which defaults to true, outside sleep
		        	// mode and subject to the shared vibration interval.
		        	sbnotif.defaults = 0;
		        } else if(isNotificationsSlept() == false && SettingsManager.getBooleanProperty("vibrate", true)
		        		&& System.currentTimeMillis() - vibrateTime > VIBRATE_INTERVAL) {
		        	sbnotif.vibrate = new long[] { 100, 500 };
		        	vibrateTime = System.currentTimeMillis();
		        }
		        
		        Logger.i("IM+ Update available notification, note: " + unotf);
		        Informer.notify(NotificationTypes.UPDATE_AVAILABLE_NOTIFICATION_ID, sbnotif);
		        // Records when the notice was last shown, in milliseconds.
		        SettingsManager.setLongProperty("lastUpdShowTime", System.currentTimeMillis());
			}
		});		
	}
	
	
	/**
	 * Returns false instead of throwing if the system service call fails, logging the error.
	 */
	public static boolean notify(int id, Notification notification) {
		boolean result = true;
		try {
			getNotificationManager().notify(id, notification);
		} catch (Throwable e) {
			Logger.w("Informer.notify() Throwable: " + e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Like notify, any failure is logged and swallowed.
	 */
	public static void cancel(int id) {
		try {
			getNotificationManager().cancel(id);
		} catch (Throwable e) {
			Logger.w("Informer.cancel(), id: " + id + ", err: " + e);
		}
	}
	
	public static void cancelAll() {
		try {
			getNotificationManager().cancelAll();
		} catch (Throwable e) {
			Logger.w("Informer.cancelAll(), err: " + e);
		}
	}
	
	
	/**
	 * Refreshes the icon with the normal, non-push title.
	 */
	public static void setIconInStatusBar() {
		setIconInStatusBar(false);
	}
	
	/**
	 * Shows or hides the ongoing "running" notification according to the status-bar setting; the
	 * preferences listener calls this on change.
	 */
	public static void setIconInStatusBar(boolean inPush) {
        if(SettingsManager.isShowInStatusBarEnabled()) {
        	showIconInStatusBar(inPush);
        } else {
        	hideIconFromStatusBar();
        }
    }

	
	
	/**
	 * Cancels the ongoing notice and drops it from the map, so the next show builds a fresh one.
	 */
	public static void hideIconFromStatusBar() {
		IMplusApp.mHandler.post(new Runnable() {

			public void run() {
				Logger.d("Canceling 'IM+ is running' icon in Ongoing section");
				cancel(NotificationTypes.STATUSBAR_RUNNING_NOTIFICATION_ID);
				displayedNotifications.remove(NotificationTypes.STATUSBAR_RUNNING_NOTIFICATION_ID);
			}
		});
	}
	
	
	/**
	 * The title depends on push mode. The details name the one connected account, or give the
	 * count when several are connected (e.g. 3 accounts produce the accounts_signedon string with
	 * "3"), and are empty when none are. Tapping launches MainActivity as a launcher entry.
	 */
	private static void showIconInStatusBar(boolean inPush) {
		Resources res = IMplusApp.getInstance().getResources();
		String titleText = inPush ? res.getString(R.string.im_is_running_in_push, IMplusApp.APP_NAME) : res.getString(R.string.im_is_running, IMplusApp.APP_NAME);
		String detailsText  = "";
		Vector<String> descriptors = IMplusApp.getTransport().getConnectedDescriptors();
		if( descriptors.size() > 0 ) {
			detailsText = descriptors.size() > 1 ? res.getString(R.string.accounts_signedon, String.valueOf(descriptors.size())) : res.getString(R.string.account_signedon, descriptors.firstElement());
		}
		
		   // The PendingIntent to launch our activity if the user selects this notification
	    Intent contentIntent = new Intent(Intent.ACTION_MAIN, null);
	    if(IMplusApp.isTabletUI()) {
		    contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    }
	    contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(), MainActivity.class.getName());
	    contentIntent.setComponent(cn);
		
		final String finalDetailsText = detailsText; 
	    
		// An existing notice is reused and only its content is updated, so refreshes replace the
		// visible entry rather than creating a new notification object.
		final Notification notif = displayedNotifications.get(NotificationTypes.STATUSBAR_RUNNING_NOTIFICATION_ID);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
		
		// Read before posting, so two quick calls can both see null and both build a new notice;
		// the later put wins in the map.
		if( notif == null ) {
			final Notification runNotif = new Notification(STATUS_BAR_ICON_RES_ID, titleText, System.currentTimeMillis());
	        runNotif.setLatestEventInfo(IMplusApp.getInstance(), titleText, detailsText, pendingIntent);
	        // The running notice cannot be cleared by the user, alerts only once and sits in the
	        // ongoing section; these flags replace any set by the constructor.
	        runNotif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
	        
	        IMplusApp.mHandler.post(new Runnable() {
				public void run() {
		        	Logger.d("Setting new 'IM+ is running' icon in Ongoing section, detailsText: " + finalDetailsText);
					Informer.notify(NotificationTypes.STATUSBAR_RUNNING_NOTIFICATION_ID, runNotif);
					displayedNotifications.put(NotificationTypes.STATUSBAR_RUNNING_NOTIFICATION_ID, runNotif);
				}
			});
        } else {
        	notif.setLatestEventInfo(IMplusApp.getInstance(), titleText, detailsText, pendingIntent);
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
		        	Logger.d("Updating Ongoing icon, details: " + finalDetailsText);
					Informer.notify(NotificationTypes.STATUSBAR_RUNNING_NOTIFICATION_ID, notif);
				}
			});
        } 
    }
	
	/**
	 * Returns a notification carrying only alert settings. If ExtendedInformer throws for any
	 * reason, it falls back to an empty Notification with alerts forced on, still subject to sleep
	 * mode, type 0 and the rate limits.
	 */
	public Notification notifyUser(boolean activeDialog) {
		Notification notif = null;
		try {
			notif = ExtendedInformer.createDefaultNotification(activeDialog);
    	} catch (Throwable e) {
    		notif = new Notification();
    		setNotificationProperties(0, true, notif, activeDialog);
		}
		return notif;
	}

	/**
	 * The caller supplies the target Intent and dialog list; the common notice is cancelled first
	 * and then rebuilt by the builder for this platform level.
	 */
	public void showCommonNewMessagesNotification(Intent contentIntent, ArrayList<DialogContent> dialogs, String message, String sender, long date, int messageType, boolean needUserInform, boolean activeDialog) {
		cancelCommonNotification();
		
		if(IMplusApp.isRunningJellyBean()) {
			showCommonNotification(ExtendedInformer.createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
		} else {
			showCommonNotification(createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
		}
		
		
		
	}


	/**
	 * Builds the combined notice from the current sorted dialogs with unread messages and chooses
	 * where a tap leads. With more than one dialog, the tablet layout opens the latest unread
	 * dialog and the phone layout opens the chat list. Exactly one opens that dialog, and none
	 * opens the chat list.
	 */
	public void showCommonNewMessagesNotification(String sender, long date, String message, int messageType, boolean needUserInform, boolean activeDialog) {
		cancelCommonNotification();
	
		List<DialogContent> dialogs = DialogManager.getSortedDialogsWithUnread();
		Intent contentIntent = new Intent(IMplusApp.getInstance(), MainActivity.class);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
		
		int dialogCount = dialogs.size();
		
		if(dialogCount > 1) {
			if(IMplusApp.isTabletUI()) {
				contentIntent.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
				contentIntent.putExtra("open_tab", "chat");
			} else {
				contentIntent.putExtra("open_tab", MainActivity.CHAT_LIST_ID);
		    } 	
		} else if(dialogCount == 1) {
			contentIntent.putExtra("DIALOG_ID", dialogs.get(0).getDialogKey()); 
		   	contentIntent.putExtra("open_tab", "chat");
		} else {
			contentIntent.putExtra("open_tab", MainActivity.CHAT_LIST_ID);
		}
		
		if(IMplusApp.isRunningJellyBean()) {
			showCommonNotification(ExtendedInformer.createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
		} else {
			showCommonNotification(createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
		}
 	}


	/**
	 * Shows a new toast only when canShowToast allows; otherwise nothing is shown and the toast
	 * passed in is returned, so callers can keep passing back the result.
	 */
	public static Toast showNormalToast(Context context, Toast shownToast, String msg,
			int toastLength, int gravity, int x, int y) {
		Toast toast = shownToast;
		if (canShowToast(shownToast, context) ) {
			toast = Toast.makeText(context, msg, toastLength);
			toast.setGravity(gravity, x, y);
			toast.show();
		}
		return toast;
	}


	/**
	 * True when a context exists and either no earlier toast is given or the earlier toast has a
	 * view that is not currently shown. An earlier toast with a null view blocks a new one.
	 */
	public static boolean canShowToast(Toast shownToast, Context context) {
		boolean canShowToast= context != null && ( shownToast == null || (shownToast.getView() != null && ! shownToast.getView().isShown() ) );
		return canShowToast;
	}
	
    /**
     * Returns system notification
     * @param text of the notification
     * @param date of the notification
     * @param pendingIntent intent launched when the notification is selected
     * @return the created notification
     */
    public static Notification createSystemNotification(String text, long date, PendingIntent pendingIntent) {
    	// On Jelly Bean and later ExtendedInformer builds it. Otherwise the title is the date
    	// formatted as day.month.year hours:minutes in US locale, with the text as both ticker and
    	// body.
    	Notification sbNotif = null;
    	if(IMplusApp.isRunningJellyBean()) {
    		sbNotif = ExtendedInformer.createSystemNotification(text, date, pendingIntent);
    	} else {
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            
	    	sbNotif = new Notification(R.drawable.beep_status_bar_icon, text, date);
	    	sbNotif.setLatestEventInfo(IMplusApp.getInstance(), df.format(new Date(date)), text, pendingIntent); 
    	}
    	return sbNotif;
    }
}
