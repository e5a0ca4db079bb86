/*
 * Drives the chat screen: a ViewPager with one page per open dialog, plus the message box, the
 * header panel and the typing indicator below the list. The dialog field holds the conversation
 * being shown and cle holds its owner contact. Listeners for network, message-manager, media,
 * encrypted-file and preference events first check that an event belongs to that dialog, then post
 * their view work to IMplusApp.mHandler. Typed text goes through the checks in sendMessageText
 * before MessageManager sends it. Attachments go from the sendMediaFile chooser, through
 * onActivityResult, into httpUploadEncryptedFile. Unsent drafts live in the static msgMessage
 * table: they are saved on swipe, pause or edit and put back into the box by reinitChatView.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.beep.secure.files.FileListener;
import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaListener;
import de.evrizo.im.model.ChatListState;
import de.evrizo.im.model.ChatViewPage;
import de.evrizo.im.model.ChatViewPagerAdapter;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatPageListener;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.ads.AdsFragment;
import de.evrizo.im.newvisual.components.LinearLayoutFixed;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SkypeCallHelper;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.RateDialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * On phones the fragment also acts as the soft-keyboard listener of the LinearLayoutFixed root.
 * onSoftKeyboardShown records the keyboard state and recomputes the header, because the header
 * height depends on orientation and compact mode.
 */
@SuppressWarnings("deprecation")
public class ChatFragment extends AdsFragment implements LinearLayoutFixed.ISoftKeyboardListener {

	public enum OTRSystemMessageType {
		OTRStarting, OTRStarted, OTRFinished, SMPStarting, SMPSucceded, SMPFailed, ContactSMPSucceded, FingerprintAuthenticated, FingerprintDeauthenticated, UnreadableMessage, UnencryptedMessage
	}
	
	/**
	 * Gap in pixels between neighbouring chat pages, applied once by onCreateView through
	 * ViewPager.setPageMargin.
	 */
	private static final int PAGE_DIVIDER_WIDTH = 30;
	private final static String OTR_LISTENER_SOURCE = "CHAT_SOURCE"; 

	/**
	 * Milliseconds used as the delay of both the typing timer and the stop-typing timer. For
	 * transports in WithoutStop mode it is also the minimum gap between two start-typing notices
	 * sent from onTextChanged.
	 */
	public static final int TYPING_DELAY = 5000;

	/**
	 * True from the point where onResume has loaded a dialog from the bundle until the next
	 * onPause. isCurrentDialog requires it, so events aimed at the open dialog are ignored while
	 * the fragment is paused.
	 */
	private static boolean isActive = false;

	/**
	 * Set in onActivityCreated to the most recent fragment. The static helpers isActiveDialog and
	 * getInstance read it, so they see only that fragment's dialog.
	 */
	private static ChatFragment instance;

	/**
	 * Unsent drafts keyed by dialog key. The table is static, so drafts outlive any single
	 * fragment. saveMessage stores only non-blank text, while saveMessageIncludeBlank also stores
	 * blank text, so an emptied box overwrites an older draft. An entry is removed when its
	 * message is sent, when the dialog closes, or through onCloseChatFragment.
	 */
	private static final Hashtable<String, String> msgMessage = new Hashtable<String, String>();
	/**
	 * Keys shared by intent extras, MainActivity's bundle and the saved instance state: the dialog
	 * key, whether the chat was opened from contacts, and a template text to prefill.
	 */
	public static final String DIALOG_ID = "DIALOG_ID";
	public static final String START_FROM_CONTACTS = "START_FROM_CONTACTS";
	public static final String TEMPLATE_TEXT = "TEMPLATE_TEXT";
	/**
	 * Both timers are static and shared, so each one runs all its tasks on a single background
	 * thread for every instance. taskTyping and taskStopTyping hold the pending task so a later
	 * event can cancel it. A null field means nothing is pending.
	 */
	public static final Timer timerTyping = new Timer("typing-notif-timer");
	public static TimerTask taskTyping = null;
	public static final Timer timerStopTyping = new Timer("stop-typing-notif-timer");
	public static TimerTask taskStopTyping = null;

	//set when a page swipe has already called startOTRIfEnable(), so onResume() skips it
	private static boolean isCallFromOnPageSelected = false;
	private static boolean isOrientationChanged = false;
	public static final int MESSAGES_TO_COMPARE = 40;


	private ViewPager chatPager;
	private ChatViewPagerAdapter chatPagerAdapter;
	/**
	 * Set while the user types into a dialog that has OTR enabled. If OTR is off by the time of
	 * sending, sendMessageText asks for confirmation first. The flag is cleared once a message
	 * actually goes out.
	 */
	private boolean isTypingOTRMessage;

	/**
	 * Appended once to the box by reinitChatView and then reset to empty. It is filled from
	 * TEMPLATE_TEXT in onResume or by updateSendField.
	 */
	private String templateText = "";
	private String quoteText = "";
	private View topPanel;
	private LinearLayout shadowTop;
	private RelativeLayout backToChats;
	private RelativeLayout backToContacts;
	private TextView textTitle;
	private TextView textLastSeen;
	private ImageView statusIcon;
	private ImageView transportIcon;
	private EditText message_box;
	/**
	 * Single-thread executor, so uploads queued by httpUploadFile run one at a time in the order
	 * they were submitted. Each uploader also receives the queue itself.
	 */
	private ExecutorService queue = Executors.newSingleThreadExecutor();
	private DialogListPosition dialogListPosition;
	/**
	 * Contact that owns the current dialog, found in the contact list by setCLEToChat or replaced
	 * by actualizeCle. It may be null for a conference with no owner contact, or when the owner
	 * key is missing from the list.
	 */
	private ContactListElement cle;
	/**
	 * Conversation currently shown, or null when no chat is open. Listeners compare incoming keys
	 * with its key. It is replaced on page swipe and in onResume, and cleared by dialogClosed,
	 * doCloseChat and onDestroy.
	 */
	private DialogContent dialog;
	private boolean isCalledFromContacts = false;
	private LinearLayout panelBottom;
	private ImageView smileButton;
	/**
	 * Last keyboard state passed to onSoftKeyboardShown while a dialog was open. onResume hides
	 * the keyboard unless this says it was showing.
	 */
	private static boolean isKeyboardShown;
	private String currentTabTag;
	private TextWatcher textWatcher;
	/**
	 * Box text seen at the previous onTextChanged call. Typing notices depend on an actual change
	 * of text. While the field is still null, the first call only records the text.
	 */
	private String prevTypedString = null;
	private boolean isOnActivityCreated = false;
	/**
	 * Set by the close button through handleActionUserClosedChat. The next onPause then skips
	 * saving the list scroll position and clears the flag.
	 */
	private boolean closeManuallyByUser;
	/**
	 * Context-menu item ids for encrypted file messages, dispatched in onContextItemSelected.
	 * FILE_VIEW_ID and FILE_LISTEN_ID both open the file with ACTION_VIEW, and
	 * FILE_VIEW_IN_SYSTEM_ID shares it with ACTION_SEND.
	 */
	protected static final int FILE_DOWNLOAD_ID = 5;
	protected static final int FILE_VIEW_ID = 6;
	protected static final int FILE_VIEW_IN_SYSTEM_ID = 7;
	protected static final int FILE_DELETE_ID = 8;
	protected static final int FILE_VIEW_DIRTY_ID = 9;
	protected static final int FILE_LISTEN_ID = 10;
	
	
	/**
	 * Target file for the camera. It is set before the capture intent starts and consumed once in
	 * onActivityResult. Because it is static, it survives the fragment instance being recreated
	 * while the camera activity is in front.
	 */
	private static Uri uploadPictureFileUri;
	/**
	 * Dialog key captured in sendMediaFile when the chooser opens. httpUploadFile uploads into
	 * that dialog even if the user has swiped to another one since.
	 */
	private static String uploadFromDialog;

	/**
	 * Formatted last-seen line shown under the title for one-to-one chats. dialogOpened empties
	 * it, and setLastSeen fills it from received user info.
	 */
	private String lastSeen = "";
	/**
	 * Passed into every Informer.showNormalToast call and replaced with that call's result.
	 */
	private Toast shownToast;
	/**
	 * Shares the value 4 with INFO_AVATARS_DIALOG. One is a context-menu item id and the other a
	 * dialog id, so they are never compared.
	 */
	private static final int CONTACT_INFO_LIST_ID = 4;
	private static final int INFO_AVATARS_DIALOG = 4;
	private static final int INFO_FILES_DIALOG = 5;
	/**
	 * When true, the next statusChanged for the chat's contact clears it and calls
	 * startOTRIfEnable. onPause always clears it.
	 */
	private boolean needStartOTRAfterConnection = false;

	/**
	 * Timer created per opened Beep dialog to run the delayed user-info and public-key requests.
	 * It is assigned and cancelled under the fragment's monitor, the same lock
	 * cancelUserInfoUpdateTimer takes.
	 */
	private Timer userInfoTimer;
	private ImageView typingIcon;
	private TextView typingText;
	private static final String FLURRY_STATISTIC_SOURCE_ID = "ChatFragment";
	/**
	 * Both delays count from the moment dialogOpened schedules the tasks. The public-key task, at
	 * 100 ms, therefore runs before the user-info task, at 400 ms, on the same timer thread.
	 */
	private final static int USER_INFO_TIMER_DELAY = 400;
	private final static int PUBLICK_KEY_TIMER_DELAY = 100;
	/**
	 * Animation running on the typing icon. It is null when stopped, so showTypingNotification
	 * starts it only once per display.
	 */
	private AnimationDrawable typingAnimation;
	/**
	 * Message count a small-screen chat must exceed before showAvatarNote shows its one-time hint.
	 * With 5, the hint can appear once there are six messages.
	 */
	private final static int COUNT = 5;

	/**
	 * Schedules stopSendTyping to run TYPING_DELAY after the last change and stores the task in
	 * taskTyping. onTextChanged cancels it on the next change, so the 5-second wait restarts with
	 * every keystroke. Anything Timer.schedule throws is only logged.
	 */
	public synchronized void scheduleTypingTimer() {
		try {
			timerTyping.schedule(taskTyping = new TimerTask() {
				@Override
				public void run() {
					stopSendTyping();
					// Clearing the field marks that no start notice is pending. The next text
					// change then sends a fresh start notice instead of only cancelling a task.
					taskTyping = null;
				}
			}, TYPING_DELAY);
		} catch (Throwable e) {
			Logger.w("Error scheduling typing delay timer, probably it's already scheduled.");
		}
	}

	/**
	 * Hides the peer's typing indicator after TYPING_DELAY unless hideTypingNotification cancels
	 * it first. showTypingNotification uses it for transports that send no stop notice.
	 */
	public synchronized void scheduleStopSendTypingTimer() {
		try {
			timerStopTyping.schedule(taskStopTyping = new TimerTask() {
				@Override
				public void run() {
					// The task runs on the timer thread, so the hide is posted to the main
					// handler, where views may be touched.
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							hideTypingNotification();
						}
					});
				}
			}, TYPING_DELAY);
		} catch (Throwable e) {
			Logger.w("Error scheduling stoptyping delay timer, probably it's already scheduled.");
		}
	}

	private static final int COPY_FROM_MESSAGE_LIST_ID = 0;
	private static final int COPYBLOCK_FROM_MESSAGE_LIST_ID = 1;
	private static final int COPYCHAT_FROM_MESSAGE_LIST_ID = 2;
	private static final int QUOTE_FROM_MESSAGE_LIST_ID = 3;

	/**
	 * Refreshes the row showing a downloaded media url, but only when the download belongs to the
	 * open dialog. The refresh is posted to the main handler.
	 */
	private MediaListener mediaListener = new MediaListener() {

		@Override
		public void mediaDownloaded(String dialogKey, final String url) {
			if (dialog != null && StringUtils.equals(dialog.getDialogKey(), dialogKey))
				IMplusApp.mHandler.post(new Runnable() {

					public void run() {
						ChatViewPage list = getMessageList();
						if (list != null)
							list.invalidate(url);
					}
				});

		}
	};

	/**
	 * Maps encrypted-file events for the open dialog onto the current page. Progress and cancel
	 * events only invalidate the file's row, while a state change calls updateFileView to rebuild
	 * it. Events for other dialogs are dropped.
	 */
	private FileListener fileListener = new FileListener() {

		private void invalidateFileInformationInChat(String dialogKey, final String fileName) {
			if (dialog != null && StringUtils.equals(dialog.getDialogKey(), dialogKey)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ChatViewPage list = getMessageList();
						if (list != null)
							list.invalidateFileView(fileName);
					}
				});
			}
		}

		@Override
		public void fileProgress(String dialogKey, String fileName) {
			invalidateFileInformationInChat(dialogKey, fileName);
		}

		@Override
		public void fileStateChanged(String dialogKey, final String fileName) {
			if (dialog != null && StringUtils.equals(dialog.getDialogKey(), dialogKey)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ChatViewPage list = getMessageList();
						if (list != null)
							list.updateFileView(fileName);
					}
				});
			}
		}

		@Override
		public void fileActionCanceled(String dialogKey, String fileName) {
			invalidateFileInformationInChat(dialogKey, fileName);
		}
	};

	public ChatFragment() {
		super("ChatFragment");
	}

	/**
	 * Runs when the user swipes to another page. The draft is saved and any pending typing notice
	 * is stopped while dialog and cle still point at the page being left, so the stop notice
	 * reaches the old peer. Only then is dialog switched to the dialog of the new page.
	 */
	private final ChatPageListener chatPageListener = new ChatPageListener() {
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			if (chatPagerAdapter != null) {
				saveMessage();

				String dialogKey = chatPagerAdapter.getDialogKeyForPosition(position);

				if (dialogKey != null) {
					stopSendTypeNotificationAndSendStop();
					FlurryManager.logAction("swipe-dialog", "chat-to-right");
					Logger.d("Swipe to dialog: " + dialogKey);
					dialog = DialogManager.getDialogByKey(dialogKey);

					// A dialog whose messages changed while its page was off-screen has its list
					// rebuilt before the pager redraws.
					if (dialog != null && dialog.messageListWasModified()) {
						chatPagerAdapter.getItem(position).reinitList();
						chatPagerAdapter.notifyDataSetChanged();
					}

					MessageManager.getInstance().notifyDialogOpened(dialog);
					// Tells the following onResume that startOTRIfEnable has already run for this
					// selection.
					isCallFromOnPageSelected = true;
					startOTRIfEnable();
				}
			}
		}
	};

	private final ChatsStateListener chatsStateListener = new ChatsStateListener() {

		public void noUnreadMessages() {
		}

		public void noOpenedDialogs() {
		}

		// The parameter shadows the dialog field: only the transport check reads it, while
		// reinitChatView works from the field. For Beep dialogs, any earlier user-info timer is
		// cancelled before a fresh one is created, so requests queued for a previous dialog never
		// run.
		public void dialogOpened(final DialogContent dialog) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					lastSeen = "";
					if (TransportDescriptor.isBeep(dialog.getTransport())) {
						cancelUserInfoUpdateTimer();
						synchronized (ChatFragment.this) {
							userInfoTimer = new Timer("user-info-update-timer");
						}
						userInfoTimer.schedule(new RequestUserInfoTask(), USER_INFO_TIMER_DELAY);
						// The contact's public key is asked for on the same timer, 100 ms later.
						userInfoTimer.schedule(new RequestPublicKeyTask(), PUBLICK_KEY_TIMER_DELAY);
					}
					reinitChatView();
				}
			});
		}

		public void dialogClosed(final String dialogKey) {
			// If the closed dialog is the open one, it is cleared at once on the calling thread,
			// so listeners arriving before the posted runnable no longer match the closed dialog.
			final boolean wasCurrentDialog = ChatFragment.isCurrentDialog(dialogKey);
			DialogContent openDialog = ChatFragment.this.dialog;
			if (openDialog != null && StringUtils.equals(openDialog.getDialogKey(), dialogKey)) {
				ChatFragment.this.dialog = null;
			}
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// Drops the closed dialog's draft and refreshes the bottom panel. It switches
					// to the chat list only when the closed dialog was the one on screen, then
					// removes its page and stops the user-info timer.
					msgMessage.remove(dialogKey);
					updateBottomPanel();
					if (MainActivity.getInstance() != null && wasCurrentDialog) {
						MainActivity.getInstance().setTab(MainActivity.CHAT_LIST_ID, null);
					}
					removeDialogFromPager(dialogKey);

					cancelUserInfoUpdateTimer();
				}
			});
		}
	};

	/**
	 * Posts to the main thread: makes sure the pager has a page for the key, adding one if
	 * missing, then refreshes the pager and the page indicator. messageReceived uses it for
	 * messages that are not added to the visible list.
	 */
	private void updateDialogInChatPager(final String dialogKey) {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				chatPagerAdapter.findOrAddDialog(dialogKey);
				chatPagerAdapter.notifyDataSetChanged();
				updateBottomPanel();
			}
		});
	}

	/**
	 * Registered in onResume and removed in onPause, so network events reach the chat only while
	 * the fragment is resumed.
	 */
	private final NetListener netListener = new NetListener() {

		// An echo of the user's own message has no contact-list entry, so a temporary element is
		// built from the message's login. Any other message's sender is looked up by the message
		// key, and a sender missing from the list also ends in the refresh-only branch.
		public void messageReceived(final Message message, char transport, String login, String dialogID, boolean isPushMessage) {
			if (message != null) {
				ContactListElement cleAux;
				if (message.isItMyEchoMessage()) {
					cleAux = new ContactListElement(transport, message.getLogin(), message.getLogin(), false);
				} else {
					cleAux = IMplusApp.getContactList().get(message.getKey());
				}

				// Key built from transport, account login and dialog id, in the same form as the
				// open dialog's key compared below.
				String dialogKey = DialogContent.generateDialogKey(transport, login, dialogID);

				// Because && binds tighter than ||, the middle term reads (type != OUTGOING && sender
				// not in dialog). An OUTGOING message passes this test even when its sender is not
				// a member of the dialog. If any term holds, the message only refreshes the panels
				// and the pager and is never added to the visible list.
				if (cleAux == null || dialog == null || message.getType() != Message.OUTGOING && !dialog.hasUser(cleAux)
						|| !StringUtils.equals(dialog.getDialogKey(), dialogKey)) {
					IMplusApp.mHandler.post(new Runnable() {
						public void run() {
							updateTopPanel();
							updateCounterView();
						}
					});
					updateDialogInChatPager(dialogKey);
					return;
				}

				final ContactListElement element = cleAux;

				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						if (chatPagerAdapter != null) {
							boolean skipMessage = false;

							if (!skipMessage && getMessageAdapter() != null) {
								getMessageAdapter().addMessageSafe(message);
							}

							// The finally block redraws the list even if the typing check throws,
							// so the newly added message still appears.
							try {
								if (dialog != null) {
									final TransportManager.TransportTypingMode trTypingSupport = IMplusApp.getTransport().getTrTypingSupport(dialog.getTransport());
									String lastCle = dialog.getCleKeyOfLastTypingUser();
									//clear the typing indicator only if the message came from the user shown as typing,
									// or if that user is unknown
									if (lastCle != null && (StringUtils.isEmpty(lastCle) || StringUtils.equals(element.getKey(), lastCle))) {
										if (trTypingSupport != TransportManager.TransportTypingMode.None) {
											hideTypingNotification();
											stopSendTypeNotificationAndSendStop();
										}
									}
								}
							} finally {
								if (getMessageAdapter() != null) {
									getMessageAdapter().notifyDataSetChanged();
								}
							}
						}
					}
				});
			}
		}

		// Reacts only to the chat's own contact. For a Beep dialog whose contact went offline,
		// user info is requested again so the last-seen line can be filled. The fresh contact
		// element then becomes both cle and the dialog owner before the header is redrawn.
		public void statusChanged(TransportDescriptor td, String cleKey, byte status, final String psm, String displayName, final boolean connected) {
			if (cle != null && StringUtils.equals(cle.getKey(), cleKey)) {
				if (dialog != null && TransportDescriptor.isBeep(dialog.getTransport())) {
					if (!connected) {
						requestUserInfo();
					}
				}
				ContactListElement cleAux = IMplusApp.getContactList().get(cleKey);
				actualizeCle(cleAux);
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						updateTopPanel();
					}
				});
				if (needStartOTRAfterConnection) {
					needStartOTRAfterConnection = false;
					startOTRIfEnable();
				}
			}
		}

		// Ignored with no chat contact. For failure codes 2 and 3 the wizard activity is started
		// and the host activity is finished. Any other code only redraws the header.
		public void connectionFailed(char trID, String login, String reason, boolean allowUserToReconnect, final int code, String url) {
			if (cle == null) {
				return;
			}
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					updateTopPanel();
					if (code == 3 || code == 2) {
						Intent needStartWiz = new Intent(getActivity(), WizardSicherActivity.class);
						startActivity(needStartWiz);
						getActivity().finish();
					}
				}
			});
		}

		// Only an avatar change for the chat's own contact is taken in: it replaces cle and the
		// dialog owner, then redraws the header.
		public void avatarUpdated(ContactListElement element, String avatarPath) {
			if (cle == null || element == null) {
				return;
			}
			if (cle != null) {
				if (StringUtils.equals(cle.getKey(), element.getKey())) {
					actualizeCle(element);
					IMplusApp.mHandler.post(new Runnable() {
						public void run() {
							updateTopPanel();
						}
					});
				}
			}
		}

		@SuppressWarnings("unchecked")
		public void elementJoined( final ContactListElement cle, String cleKey, final boolean wasBefore, final long joinTime) {
			if (ChatFragment.this.dialog != null && StringUtils.equals(cleKey, ChatFragment.this.dialog.getDialogKey())) {
				IMplusApp.mHandler.post(new Runnable() {
					String text;

					public void run() {
						if (getMessageAdapter() != null && !wasBefore) {
							updateTopPanel();
							text = getString(R.string.user_join_conference, cle.getName());

							final Message msg = new Message(String.valueOf(joinTime), Message.SYSTEM, cle.getKey(), cle.getLgn(), cle
									.getTransport(), cle.getName(), text, joinTime, true, true);

							synchronized (getMessageAdapter()) {
								getMessageAdapter().addSystemMsgSafe(msg);
							}
							getMessageAdapter().notifyDataSetChanged();
							setCLEToChat();
						}
					}
				});
			}
		}

		@SuppressWarnings("unchecked")
		public void elementLeft( final ContactListElement cle, String cleKey, final boolean kikedFromConf, final long leftTime) {
			if (!StringUtils.isEmpty(cleKey)
					&& ChatFragment.this.dialog != null && StringUtils.equals(cleKey, ChatFragment.this.dialog.getDialogKey())) {
				IMplusApp.mHandler.post(new Runnable() {

					String text;

					public void run() {
						if (getMessageAdapter() != null) {
							updateTopPanel();

							if (cle != null) {
								text = getString(kikedFromConf ? R.string.user_kick_from_conference : R.string.user_left_conference, cle.getName());
								final Message msg = new Message(String.valueOf(leftTime), Message.SYSTEM, cle.getKey(), cle.getLgn(), cle
										.getTransport(), cle.getName(), text, leftTime, true, true);

								synchronized (getMessageAdapter()) {
									getMessageAdapter().addSystemMsgSafe(msg);
								}
							}
							getMessageAdapter().notifyDataSetChanged();
						}
					}
				});
			}
		}

		// Redraws every row of the current page, whatever transport or login changed.
		public void transportAvatarUpdated(char transport, String login) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					ChatMessageAdapter messageAdapter = getMessageAdapter();
					if (messageAdapter != null) {
						messageAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		// On phones the header belongs to ChatFragmentActivity, so the redraw goes there, while
		// tablets redraw this fragment's panel. The system line's id is the topic's hash code, so
		// two changes to the same topic produce equal ids.
		public void chatTopicChanged( final String topic, final String dlgKey) {
			if (isCurrentDialog(dlgKey)) {
				IMplusApp.mHandler.post(new Runnable() {

					String text;

					public void run() {

						if (IMplusApp.isTabletUI()) {
							updateTopPanel();
						} else {
							ChatFragmentActivity.getInstance().updateTopPanel();
						}

						text = IMplusApp.getInstance().getString(R.string.conference_topic_change, topic);
						Message msg = new Message(topic.hashCode() + "", Message.SYSTEM, ChatFragment.this.dialog.getCleOwnerDialog(),
								ChatFragment.this.dialog.getLogin(), ChatFragment.this.dialog.getTransport(), "", text, System.currentTimeMillis(), true, true);

						synchronized (getMessageAdapter()) {
							getMessageAdapter().addSystemMsgSafe(msg);
						}

						getMessageAdapter().notifyDataSetChanged();
					}
				});
			}
		}

		@SuppressWarnings("unchecked")
		public void connectionSuccessful(char trID, String login, byte stat) {
			RateDialogManager.processRateDialog(getActivity());
			if (cle != null && dialog != null && cle.getTransport() == trID && StringUtils.equals(login, cle.getLgn())) {
				dialog.removeSystemMessage("");
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ChatViewPage item = chatPagerAdapter.getItem(chatPager.getCurrentItem());
						if (item != null) {
							item.reinitList();
						}
						chatPagerAdapter.notifyDataSetChanged();
						updateTopPanel();
					}
				});
			}
		}

		// True when the event names the chat contact by transport, login and id, or when it
		// carries the open dialog's id, which covers conferences. Both dialog and cle must be set.
		private boolean isTypingForCurrentChat(char trID, String login, String id, String dlgID) {
			boolean result = dialog != null && cle != null && ((trID == cle.getTransport() && StringUtils.equals(login, cle.getLgn()) && StringUtils.equals(id,
					cle.getID())) || StringUtils.equals(dlgID, dialog.getDialogID()));
			return result;
		}

		public void typingStarted(char trID, String login, String id, String dlgID) {
			//ignore typing events whose id equals the login
			if (!StringUtils.equals(login, id) && isTypingForCurrentChat(trID, login, id, dlgID))
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						showTypingNotification();
					}
				});
		}

		// Hiding also clears the dialog's typing state and cancels the stop-typing timer.
		public void typingFinished(char trID, String login, String id, String dlgID) {
			if (isTypingForCurrentChat(trID, login, id, dlgID)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						hideTypingNotification();
					}
				});
			}
		}

		@Override
		public void messageStatusReceived(final String msgId, String cleID, int status) {

			if (isCurrentDialog(cleID)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ChatMessageAdapter messageAdapter = getMessageAdapter();
						if (messageAdapter != null) {
							messageAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}

		@Override
		public void userInfoReceived(UserInfo userInfo) {
			if (dialog != null) {
				if (userInfo != null && userInfo.getHashtable().containsKey("lastSeen")) {
					setLastSeen(userInfo);
				}
			}
		}

		@Override
		public void clearMessagesReceived(String dialogKey, final String cleanerName) {

			if (isCurrentDialog(dialogKey)) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ChatMessageAdapter messageAdapter = getMessageAdapter();
						if (messageAdapter != null) {
							messageAdapter.clear();

							long cleanTime = System.currentTimeMillis();

							String text;

							if (StringUtils.isEmpty(cleanerName)) {
								text = getString(R.string.messages_cleared_in_chat);
							} else {
								text = getString(R.string.messages_cleared_in_chat_by, cleanerName);
							}

							final Message msg = new Message(String.valueOf(cleanTime), Message.SYSTEM, cle.getKey(), cle.getLgn(),
									cle.getTransport(), cle.getName(), text, cleanTime, true, true);

							synchronized (getMessageAdapter()) {
								getMessageAdapter().addSystemMsgSafe(msg);
							}

							messageAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	/**
	 * True only while resumed and when the latest instance shows the given key. isActiveDialog
	 * alone ignores whether the fragment is paused.
	 */
	public static boolean isCurrentDialog(String dialogKey) {
		return isActive && isActiveDialog(dialogKey);
	}

	public static boolean isActiveDialog(String dialogKey) {
		return (instance != null && instance.dialog != null && StringUtils.equals(instance.dialog.getDialogKey(), dialogKey));
	}

	public ChatViewPagerAdapter getChatPagerAdapter() {
		return chatPagerAdapter;
	}

	/**
	 * Page at the pager's current position. Unlike getMessageAdapter, it does not check for an
	 * empty pager first.
	 */
	private ChatViewPage getMessageList() {
		return chatPagerAdapter.getItem(chatPager.getCurrentItem());
	}

	/**
	 * Any of the three keys reapplies the input style and the row styles. chat_text_size also
	 * recomputes the smile button visibility, and enable_rage_faces its image; showsmiles only
	 * takes the shared path.
	 */
	private final PreferencesListener prefListener = new PreferencesListener() {

		private final String[] keys = new String[] { "chat_text_size",
				"showsmiles",
				"enable_rage_faces" };

		@Override
		public void settingsChanged(String key) {
			if (ArrayUtils.contains(keys, key)) {
				if (StringUtils.equals(key, "chat_text_size")) {
					hideSmilesButton();
				}

				if (StringUtils.equals(key, "enable_rage_faces")) {
					updateSmileButtonImage();
				}

				updateMessageBoxStyle();

				ChatMessageAdapter messageAdapter = getMessageAdapter();
				if (messageAdapter != null) {
					messageAdapter.updateStyles();
					messageAdapter.notifyDataSetChanged();

				}
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		if (IMplusApp.isTabletUI()) {
			view = inflater.inflate(R.layout.beep_ver1_chat_activity_tablet, container, false);
		} else {
			view = inflater.inflate(R.layout.ver6_chat_activity_phone, container, false);
		}

		ViewPager chatpager = view != null ? (ViewPager) view.findViewById(R.id.chatpager) : null;
		if (chatpager != null) {
			chatpager.setPageMargin(PAGE_DIVIDER_WIDTH);
		}

		return view;
	}

	/**
	 * Runs on the user-info timer thread. requestUserInfo posts any view work to the main handler
	 * itself.
	 */
	private class RequestUserInfoTask extends TimerTask {

		@Override
		public void run() {
			requestUserInfo();
		}

	}

	/**
	 * Cancelling a Timer discards its pending tasks, so the requests scheduled for the previous
	 * dialog do not run. Null checks make a repeated call harmless.
	 */
	private synchronized void cancelUserInfoUpdateTimer() {
		if (userInfoTimer != null) {
			userInfoTimer.cancel();
			userInfoTimer = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.d("+ " + this.getClass().getSimpleName() + ".onActivityCreated();");

		isOnActivityCreated = true;

		if (savedInstanceState != null) {
			// Only restored when dialog is still null, so a dialog already set on this instance is
			// not overwritten.
			if (dialog == null) {
				String dialogKey = savedInstanceState.getString(DIALOG_ID);
				if (StringUtils.isNotEmpty(dialogKey)) {
					dialog = DialogManager.getDialogByKey(dialogKey);
				}
			}

			isCalledFromContacts = savedInstanceState.containsKey(START_FROM_CONTACTS) && savedInstanceState.getBoolean(START_FROM_CONTACTS);
		}

		Activity parent = getActivity();
		Intent intent = parent.getIntent();
		if (intent != null) {
			Bundle extras;
			if ((extras = intent.getExtras()) != null) {
				if (extras.containsKey(START_FROM_CONTACTS)) {
					isCalledFromContacts = extras.getBoolean(START_FROM_CONTACTS);
				}
			}
		}

		instance = this;
		MessageManager.getInstance().addMsListener(chatsStateListener);
		MediaCache.getInstance().addMediaListener(mediaListener);
		EncryptedFilesManager.getInstance().addFileListener(fileListener);
		Preferences.addPreferencesListener(prefListener);

		// The keyboard listener is attached only on phones. Tablets work out the keyboard state
		// themselves in checkKeyboardShown.
		if (!IMplusApp.isTabletUI()) {
			View chatLayout = parent.findViewById(R.id.chatLinearLayout);
			if (chatLayout instanceof LinearLayoutFixed) {
				((LinearLayoutFixed) chatLayout).setListener(this);
			}
		}

		statusIcon = (ImageView) parent.findViewById(R.id.statusIcon);
		textTitle = (TextView) parent.findViewById(R.id.txtTitle);
		textLastSeen = (TextView) parent.findViewById(R.id.txtLastSeen);
		transportIcon = (ImageView) parent.findViewById(R.id.transportIcon);

		// The status and transport icons start hidden and the title lines centred. updateTopPanel
		// fills them in once a dialog is known.
		statusIcon.setVisibility(View.GONE);
		setGravityToCenter(textTitle);
		setGravityToCenter(textLastSeen);
		transportIcon.setVisibility(View.GONE);

		backToChats = (RelativeLayout) parent.findViewById(R.id.backToChats);
		backToContacts = (RelativeLayout) parent.findViewById(R.id.backToContacts);
		topPanel = parent.findViewById(R.id.panelTop);

		shadowTop = (LinearLayout) parent.findViewById(R.id.shadowTop);

		initChatView();

		message_box = (EditText) parent.findViewById(R.id.message_box);

		// Adds the short-message variation to the box's existing input type when the smile-key
		// setting is on.
		if (SettingsManager.isSmileKeyEnabled()) {
			int inputType = message_box.getInputType();
			message_box.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		}
		if (message_box != null) {
			message_box.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter sends on key-down when send-on-enter is enabled, and returning true
					// consumes the key. On tablets, Shift or Ctrl with Enter falls through to
					// false, leaving the key to the box's default handling. A failed send is
					// logged and also falls through.
					boolean isShiftPressed = false;
					if (IMplusApp.isTabletUI()) {
						isShiftPressed = event.isShiftPressed() || safeCheckIsCtrlPressedAPI11(event);
					}
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && !isShiftPressed && SettingsManager.shouldSendOnEnter()) {
						try {
							sendMessageFromTextField(true);
							return true;
						} catch (Exception e) {
							Logger.w("Some exception in ChatActivity.message_box.onKey()", e);
						}
					}
					return false;
				}

				@TargetApi(11)
				private boolean safeCheckIsCtrlPressedAPI11(KeyEvent event) {
					boolean result = false;
					try {
						result = event.isCtrlPressed();
					} catch (Exception e) {
						// just absorb
					}
					return result;
				}
			});

			try {
				message_box.requestFocus();
			} catch (Exception e) {
				Logger.e("Error while requesting focus in ChatFragment.onActivityCreated()", e);
			}
		}

		updateMessageBoxStyle();

		dialogListPosition = (DialogListPosition) parent.findViewById(R.id.dialogListPosition);

		typingIcon = (ImageView) parent.findViewById(R.id.imageViewTyping);

		if (typingIcon != null) {
			try {
				typingIcon.setBackgroundResource(ThemeUtils.getTypingAnimation());
			} catch (Throwable t) {
				Logger.e("Set BG for the Typing image", t);
			}
		}

		typingText = (TextView) parent.findViewById(R.id.typingTextView);
		panelBottom = (LinearLayout) parent.findViewById(R.id.panelBottom);

		smileButton = (ImageView) parent.findViewById(R.id.message_smile_btn);
		if (smileButton != null) {
			UIUtils.touchDelegate(smileButton, (View) smileButton.getParent(), 70);
		}
		currentTabTag = SettingsManager.getSelectedSmileTabTag();

		updateSmileButtonImage();

		View clickView = parent.findViewById(R.id.message_send_btn);
		if (clickView != null) {
			UIUtils.touchDelegate(clickView, (View) clickView.getParent(), 70);
		}

		// Runs last, after the box has requested focus, so the chat opens without the keyboard.
		hideKeyboard();
	}

	private void setGravityToRightForArabic(TextView tv) {
		LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) tv.getLayoutParams();
		lllp.gravity = Gravity.RIGHT;
		tv.setLayoutParams(lllp);
	}

	/**
	 * Assumes the view sits in a LinearLayout, since the layout params are cast to
	 * LinearLayout.LayoutParams.
	 */
	private void setGravityToCenter(TextView tv) {
		LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) tv.getLayoutParams();
		lllp.gravity = Gravity.CENTER_HORIZONTAL;
		tv.setLayoutParams(lllp);
	}

	/**
	 * Attaches the typing watcher once. textWatcher doubles as the attached flag, which
	 * reinitChatView resets after removing the old watcher. Nothing is attached until both the box
	 * and the chat contact exist.
	 */
	public void initMessageBoxHandler() {
		if (message_box == null || cle == null) {
			return;
		}
		if (textWatcher == null) {
			message_box.addTextChangedListener(textWatcher = new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Two paths send typing notices. In WithoutStop mode a start notice is repeated
				// when the last one is older than TYPING_DELAY: a keystroke 6000 ms after it sends
				// again, one after 3000 ms does not. For any transport with typing support, a
				// changed text either cancels the pending stop task or, if none is pending, sends
				// a start notice. Non-empty text then re-arms the 5-second stop timer, while an
				// empty box sends stop at once.
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (cle != null) {
						char trID = cle.getTransport();
						String newStr = String.valueOf(s);

						if (dialog != null && StringUtils.isNotEmpty(newStr)) {
							if (IMplusApp.getTransport().getTrTypingSupport(trID) == TransportManager.TransportTypingMode.WithoutStop) {
								if (System.currentTimeMillis() - dialog.getLastSendTyping() > TYPING_DELAY) {
									startSendTyping();
								}
							}
							// Any non-empty edit marks the dialog as modified, whatever the typing
							// mode.
							dialog.updateLastModified();

							if (dialog.isOTREnabled()) {
								isTypingOTRMessage = true;
							}
						}

						if (IMplusApp.getTransport().getTrTypingSupport(trID) != TransportManager.TransportTypingMode.None) {

							if (prevTypedString == null) {
								prevTypedString = newStr;
							} else if (!StringUtils.equals(prevTypedString, newStr)) {

								if (taskTyping != null) {
									taskTyping.cancel();
									taskTyping = null;
								} else if (StringUtils.isNotEmpty(newStr)) {
									startSendTyping();
								}

								if (StringUtils.isNotEmpty(newStr)) {
									scheduleTypingTimer();
								} else {
									stopSendTyping();
								}
								prevTypedString = newStr;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Uses the text appearance style chosen in SettingsManager. It needs both the box and an
	 * attached activity.
	 */
	private void updateMessageBoxStyle() {
		Activity a = getActivity();
		if (message_box != null && a != null) {
			message_box.setTextAppearance(a, SettingsManager.getInputStyle());
		}
	}

	/**
	 * updateTopPanel shows the back-to-contacts button only while this returns true.
	 */
	public boolean needShowContacts() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle parentActivityBundle = null;
		Activity a = getActivity();
		if (a != null) {
			Intent intent = a.getIntent();
			if (intent != null) {
				parentActivityBundle = intent.getExtras();
				if (parentActivityBundle != null) {
					isCalledFromContacts = parentActivityBundle.containsKey(START_FROM_CONTACTS) && parentActivityBundle.getBoolean(START_FROM_CONTACTS);
				}
			}
		}

		// Without onActivityCreated the views are not set up, so resuming is skipped apart from
		// the log line.
		if (!isOnActivityCreated) {
			Logger.e("Can not Resume ChatFragment - onActivityCreated was not call");
		} else {
			MainActivity mainActivity = MainActivity.getInstance();
			Bundle bundle = (mainActivity != null ? mainActivity.getBundle() : null);
			if (bundle == null) {
				bundle = parentActivityBundle;
			}

			if (bundle == null || StringUtils.isEmpty(bundle.getString(DIALOG_ID))) {
				if (!IMplusApp.isTabletUI()) {
					Logger.d("ChatFragment.onResume() bundle is null -> finish");
					if (a != null) {
						a.finish();
					}
					return;
				} else {
					if (dialog == null) {
						Logger.d("ChatFragment.onResume() no active dialog");
						setEmptyChatView_TabletUI();
						return;
					} else {
						setNotEmptyChatView_TabletUI();
					}

				}
			} else {
				if (IMplusApp.isTabletUI()) {
					setNotEmptyChatView_TabletUI();
				}
			}

			if (bundle != null && !StringUtils.isEmpty(bundle.getString(DIALOG_ID))) {
				if (bundle.containsKey(START_FROM_CONTACTS)) {
					isCalledFromContacts = bundle.getBoolean(START_FROM_CONTACTS);
				}

				String bundleDlgId = bundle.getString(DIALOG_ID);
				Logger.d("Searching dialog obj by DLG_ID from bundle: " + bundleDlgId);
				DialogContent dialogInPager = DialogManager.getDialogByKey(bundleDlgId);
				// If the found position differs from the current one, setCurrentItem triggers
				// onPageSelected, which saves the old draft. dialog is still assigned explicitly
				// below, because the page may already be current or may be absent.
				if (chatPagerAdapter != null && dialogInPager != null && StringUtils.isNotEmpty(dialogInPager.getDialogKey())) {
					int position = chatPagerAdapter.getPositionForDialogKey(dialogInPager.getDialogKey());
					if (position >= 0) {
						chatPagerAdapter.getItem(position).reinitList();
						chatPagerAdapter.notifyDataSetChanged();
						if (chatPager != null) {
							chatPager.setCurrentItem(position);
						}
					}
				}

				dialog = dialogInPager;

				// A missing dialog, or a one-to-one dialog without an owner contact, cannot be
				// shown. Tablets then show the placeholder and report the chat closed, while
				// phones let MainActivity pick a tab and finish.
				if (mainActivity != null && (dialog == null || (dialog.getCleOwnerDialog() == null && !dialog.isConference()))) {
					Logger.d("ChatFragment.onResume() dialog or cleOwner is null, set empty view");

					if (IMplusApp.isTabletUI()) {
						setEmptyChatView_TabletUI();
						mainActivity.onChatClosed(null);
						return;
					} else {
						mainActivity.setBestTab();
						getActivity().finish();
						return;
					}

				}
				// Reached when there is no MainActivity and the key did not resolve yet, so the
				// user is sent back to the main screen.
				if (mainActivity == null && dialog == null) {
					Logger.d("Dialog with bundleID " + bundleDlgId + " still not loaded, so returning to main activity");
					backToChatsButtonClick();
					return;
				}

				if (bundle.containsKey(TEMPLATE_TEXT)) {
					templateText = bundle.getString(TEMPLATE_TEXT);
				}
				isActive = true;
				MessageManager.getInstance().notifyDialogOpened(dialog);
				updateSecureIndicator();
			}

			String dialogKey = "";
			if (dialog != null) {
				dialogKey = dialog.getDialogKey();
			}
			Logger.d("+ " + this.getClass().getSimpleName() + ".onResume(); dlgKey: " + dialogKey);

			if (IMplusApp.isTabletUI()) {
				checkKeyboardShown();
			}

			try {
				message_box.requestFocus();
			} catch (Exception e) {
				Logger.w("Error requesting focus", e);
			}
			if (!isKeyboardShown) {
				hideKeyboard();
			}

			hideSmilesButton();

			IMplusApp.getTransport().addNetListener(netListener);
			// Skips startOTRIfEnable when a page swipe already ran it. Both flags are reset so the
			// next resume starts clean.
			if (!isCallFromOnPageSelected) {
				startOTRIfEnable();
			}
			isCallFromOnPageSelected = false;
			isOrientationChanged = false;

			MainActivity.finishIfNeeded = false;

			// A new conference on a transport supporting this conference type, with no members
			// yet, opens the invite screen once. inviteScreenWasShown is marked before the screen
			// starts, so a later resume does not open it again.
			if (dialog != null && dialog.isConference() && TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())
					&& dialog.getUsers().size() == 0 && !dialog.wasInviteScreenShown()) {

				dialog.inviteScreenWasShown();
				Intent intent = new Intent(getActivity(), InviteUserActivity.class);
				intent.putExtra(DIALOG_ID, dialog.getDialogKey());
				startActivity(intent);
			}
		}
	}

	public void startOTRIfEnable() {
		if (isOrientationChanged) {
		}
	}

	/**
	 * Swaps the placeholder for the chat view and restarts ads inside the chat's own container. It
	 * returns quietly when either view is absent, and a failure while switching is only logged.
	 */
	private void setNotEmptyChatView_TabletUI() {
		Activity a = getActivity();
		if (a == null || a.findViewById(R.id.chatviewinchatfragment) == null || a.findViewById(R.id.emptychatviewinchatfragment) == null) {
			return;
		}
		try {
			a.findViewById(R.id.emptychatviewinchatfragment).setVisibility(View.INVISIBLE);
			a.findViewById(R.id.chatviewinchatfragment).setVisibility(View.VISIBLE);
			restartAds((LinearLayout) a.findViewById(R.id.nestedview));
		} catch (Throwable e) {
			Logger.e("Error when try to set to 'chatviewinchatfragment' visibility to VISIBLE at ChatFragment -> onResume", new Exception(e));
		}
	}

	/**
	 * Mirror of setNotEmptyChatView_TabletUI: hides the chat and shows the placeholder with its
	 * own ad container.
	 */
	private void setEmptyChatView_TabletUI() {
		Activity a = getActivity();
		if (a == null || a.findViewById(R.id.chatviewinchatfragment) == null || a.findViewById(R.id.emptychatviewinchatfragment) == null) {
			return;
		}
		try {
			a.findViewById(R.id.chatviewinchatfragment).setVisibility(View.INVISIBLE);
			a.findViewById(R.id.emptychatviewinchatfragment).setVisibility(View.VISIBLE);
			restartAds((LinearLayout) a.findViewById(R.id.nestedview2));
		} catch (Throwable e) {
			Logger.e("Error when try to set to 'emptychatviewinchatfragment' visibility to VISIBLE at ChatFragment -> onResume", new Exception(e));
		}
	}

	/**
	 * Phone-only badge showing the unread chat count on the conversations tab. A count of zero
	 * hides it. The header is redrawn afterwards either way.
	 */
	private void updateCounterView() {
		if (!IMplusApp.isTabletUI())
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					Activity activity = getActivity();
					if (activity != null) {
						int unreadChatCounter = MainActivity.getUnreadChatCounter();

						TextView viewCounter = (TextView) activity.findViewById(R.id.tab_counter);
						View viewConversation = activity.findViewById(R.id.conversations);

						if (viewCounter != null && viewConversation != null) {

							if (unreadChatCounter > 0) {
								viewCounter.setVisibility(View.VISIBLE);

								viewCounter.setText(Integer.toString(unreadChatCounter));
							} else {
								viewCounter.setVisibility(View.GONE);
							}

						}
						updateTopPanel();
					}
				}
			});
	}

	@Override
	public void onPause() {
		super.onPause();

		String dlgID = null;
		if (dialog != null) {
			dlgID = dialog.getDialogID();
		}
		Logger.d("+ " + this.getClass().getSimpleName() + ".onPause(); dlgID: " + dlgID);

		isActive = false;
		needStartOTRAfterConnection = false;
		updateTopPanel();

		if (dialog != null) {
			ListView listView = getListView();
			if (listView != null && !closeManuallyByUser) {
				ChatListState.getInstance().setFirstElement(listView.getFirstVisiblePosition());
				ChatListState.getInstance().setTop(listView.getTop());
				ChatListState.getInstance().setDialogKey(dialog.getDialogKey());
			}

			closeManuallyByUser = false;
			saveMessageIncludeBlank();
			dialog.onPauseDialog(true);
		}
		hideKeyboard();
		cancelUserInfoUpdateTimer();

		if (IMplusApp.isTabletUI()) {
			checkKeyboardShown();
		}

		IMplusApp.getTransport().removeNetListener(netListener);
	}

	/**
	 * Estimates the keyboard state from heights: screen height minus status bar top minus the chat
	 * view's measured height. A gap over 128 pixels counts as shown: 1280 - 50 - 700 = 530 gives
	 * true, and 1280 - 50 - 1200 = 30 gives false. It reads the tablet chat view, so only tablet
	 * code calls it.
	 */
	private void checkKeyboardShown() {
		Activity a = getActivity();
		if (a != null) {
			int heightDiff = View.MeasureSpec.getSize(a.findViewById(R.id.chatviewinchatfragment).getMeasuredHeight());
			Rect r = new android.graphics.Rect();
			a.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int statusBarHeight = r.top;

			int screenHeight = UIUtils.getScreenHeigth(a);
			onSoftKeyboardShown(screenHeight - statusBarHeight - heightDiff > 128);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isOnActivityCreated = false;

		dialog = null;
		Preferences.removePreferencesListener(prefListener);

		MessageManager msgMan = MessageManager.getInstance();
		if (msgMan != null) {
			msgMan.removeMsListener(chatsStateListener);
		}
		MediaCache.getInstance().removeMediaListener(mediaListener);
		EncryptedFilesManager.getInstance().removeFileListener(fileListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Bundle bundle;
		if (outState == null) {
			bundle = new Bundle();
		} else {
			bundle = outState;
		}

		if (dialog != null) {
			bundle.putString(DIALOG_ID, dialog.getDialogKey());
			bundle.putBoolean(START_FROM_CONTACTS, isCalledFromContacts);
			MainActivity.setBundle(bundle);
		}
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Surrounds the transport's smiley text with spaces before inserting it at the cursor, so it
	 * never merges with neighbouring words. The insertion also saves the draft.
	 */
	public void setSmile(SmileExtendedItem si) {
		if (cle == null || si == null || si.getSmileItem() == null) {
			return;
		}

		String smileName = si.getSmileItem().getName();
		if (smileName != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("smileKey", smileName);
			params.put("tr", String.valueOf(cle.getTransport()));
			FlurryManager.logEvent("insert-smile", params);
		}

		final String textToInsert = new StringBuilder().append(' ').append(SmileysManager.getString(cle.getTransport(), si.getSmileItem())).append(' ').toString();
		insertTextIntoMessageBox(textToInsert);
	}

	/**
	 * Dispatches the chat buttons by view id. Anything a handler throws is logged and swallowed.
	 */
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		try {
			switch (v.getId()) {
			case R.id.message_smile_btn:
				Activity act = getActivity();
				if (act != null) {
					Bundle bundle = new Bundle();
					if (cle != null) {
						bundle.putChar("tr", cle.getTransport());
					}
					bundle.putString("currentSmileTabTag", currentTabTag);
					SmilesTabsFragmentActivity.show(act, bundle);
				}
				break;
			case R.id.message_send_btn:
				sendMessageFromTextField(false);
				break;
			case R.id.chatButtonClose:
				// The manual-close flag is set before closing, so the following onPause does not
				// save a scroll position. The keyboard is hidden only when this is the last open
				// dialog.
				handleActionUserClosedChat();
				Activity activity = getActivity();
				if (activity != null && DialogManager.isOnlyOneDialogOpenedNow())
					KeyboardManager.hideKeyboardForView(activity, message_box);

				closeChat();
				break;
			case R.id.chatButtonInfo:
				showChatInfo();
				break;
			case R.id.chatButtonInvite:
				FlurryManager.logAction("invite-conf", FLURRY_STATISTIC_SOURCE_ID);
				FragmentActivity fragmentActivity = getActivity();
				if (!fragmentActivity.isFinishing()) {
					InviteUserActivity.show(fragmentActivity, dialog);
				}
				break;
			case R.id.chatButtonMore:
				if (IMplusApp.isTabletUI()) {
					showMoreCommands();
				} else {
					Logger.w("Strange! chatButtonMore called not from TabletUI, ignoring.");
				}
				break;
			}
		} catch (Throwable t) {
			Logger.e("Can't perform click in chat", t);
		}
	}

	public void handleActionUserClosedChat() {
		closeManuallyByUser = true;
	}

	private void removeDialogFromPager(String dialogKey) {
		if (chatPagerAdapter != null) {
			chatPagerAdapter.removeDialog(dialogKey);
			chatPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the low 16 bits identify the request. The support library keeps the upper 16 bits
		// of fragment request codes for itself, so masking keeps the ResultsManager codes
		// comparable whatever sits above them. For example, 0x1000C & 0xFFFF gives 12.
		int requestType = requestCode & 0x0000ffff;

		// Any of the five attach codes with RESULT_OK leads to an encrypted upload. The camera
		// path reads the file prepared before capture and clears the stored URI. The other paths
		// resolve the returned URI to a file path, falling back to the URI's own path when that
		// resolution gives null.
		if (resultCode == Activity.RESULT_OK && (requestType == ResultsManager.RESULT_ATTACH_GALLERY || requestType == ResultsManager.RESULT_ATTACH_CAMERA
				|| requestType == ResultsManager.RESULT_SELECT_AUDIO || requestType == ResultsManager.RESULT_RECORD_AUDIO || requestType == ResultsManager.RESULT_SELECT_FILE)) {

			Logger.d("Selected file for upload, code " + requestType);
			String mediaFilePath = null;
			if (requestType == ResultsManager.RESULT_ATTACH_CAMERA) {
				// It was back from the camera
				if (uploadPictureFileUri != null) {
					mediaFilePath = uploadPictureFileUri.getPath();
					uploadPictureFileUri = null;
				}
			} else {
				if (data == null) {
					Logger.e("Attached data is NULL");
					return;
				}

				// It was back from a file manager
				Uri selectedImageUri = data.getData();

				if (selectedImageUri == null) {
					Logger.e("Impossible to continue further, selectedImageUri is NULL");
					return;
				}

				String filemanagerstring = selectedImageUri.getPath();
				String selectedImagePath = Utils.getPathFromURI(getActivity(), selectedImageUri);
				if (selectedImagePath != null) {
					mediaFilePath = selectedImagePath;
				} else {
					mediaFilePath = filemanagerstring;
				}
			}
			if (!StringUtils.isEmpty(mediaFilePath)) {
				httpUploadEncryptedFile(mediaFilePath, requestType);
			} else {
				Logger.e("Can't call httpUploadFile, mediaFilePath is empty");
			}
		} else if (requestType == ResultsManager.RESULT_SELECT_SMILE_TAB) {
			if (data == null) {
				return;
			}
			currentTabTag = data.getStringExtra("selectedSmileTabTag");
			SettingsManager.setSelectedSmileTabTag(currentTabTag);
			updateSmileButtonImage();
		}
	}

	/**
	 * Builds an upload descriptor for the dialog captured by sendMediaFile and queues an
	 * HttpFileUploader on the single-thread queue, with a progress listener from
	 * UploadDetailsActivity.
	 */
	private void httpUploadFile(String mediaFilePath, int requestType) {

		//uploadFromDialog is set in sendMediaFile()
		if (uploadFromDialog == null) {
			Logger.d("Can't start upload without dialogId");
			return;
		}

		HttpFileDescriptor desc = new HttpFileDescriptor();

		desc.filePath = mediaFilePath;
		// The file name is the last segment of a file URI built from the path, so
		// /sdcard/files/a.jpg gives a.jpg. A path with no segment falls back to unknown.
		Uri mediaFileURI = new Uri.Builder().scheme("file").encodedPath(mediaFilePath).build();
		desc.fileName = mediaFileURI.getLastPathSegment();

		if (desc.fileName == null) {
			desc.fileName = "unknown";
		}
		desc.fileSize = new File(mediaFilePath).length();

		// A zero-length gallery pick is refused with a toast, but only while some activity is in
		// front. Otherwise the upload continues.
		if (desc.fileSize == 0 && requestType == ResultsManager.RESULT_ATTACH_GALLERY) {
			if (desc.filePath.startsWith("/picasa/")) {
				FlurryManager.logEvent("picasa-image");
			}

			if (IMplusApp.getActiveActivity() != null) {
				Logger.d("Stop attach image with 0 size: " + mediaFilePath);
				shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.unsupported_media_file), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, 0, 0);
				return;
			}
		}

		desc.dialogKey = uploadFromDialog;

		// Resizing applies only to picked pictures (RESULT_ATTACH_GALLERY) and camera photos
		// (RESULT_ATTACH_CAMERA), never to audio or generic files.
		if (requestType == ResultsManager.RESULT_ATTACH_CAMERA || requestType == ResultsManager.RESULT_ATTACH_GALLERY) {
			desc.convertion = SettingsManager.getResizeImages();
		}

		Logger.d("Starting upload file: " + mediaFilePath + ", size: " + desc.fileSize);
		queue.execute(new HttpFileUploader(queue, desc, UploadDetailsActivity.getListener(queue), 0));
	}

	/**
	 * Encrypted upload path used by onActivityResult. It creates an outgoing file message,
	 * registers it with EncryptedFilesManager and MessageManager, and shows it in the list at
	 * once. The upload is then started with that same message object.
	 */
	private void httpUploadEncryptedFile(String mediaFilePath, int requestType) {

		if (dialog == null) {
			Logger.e("Can't start secure upload without dialog");
			return;
		}

		HttpFileDescriptor desc = new HttpFileDescriptor();

		desc.filePath = mediaFilePath;
		Uri mediaFileURI = new Uri.Builder().scheme("file").encodedPath(mediaFilePath).build();
		desc.fileName = mediaFileURI.getLastPathSegment();

		if (desc.fileName == null) {
			desc.fileName = "unknown";
		}
		desc.fileSize = new File(mediaFilePath).length();

		if (desc.fileSize == 0 && requestType == ResultsManager.RESULT_ATTACH_GALLERY) {
			if (desc.filePath.startsWith("/picasa/")) {
				FlurryManager.logEvent("picasa-image");
			}

			if (IMplusApp.getActiveActivity() != null) {
				Logger.d("Stop attach image with 0 size: " + mediaFilePath);
				shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.unsupported_media_file), Toast.LENGTH_LONG, Gravity.NO_GRAVITY, 0, 0);
				return;
			}
		}

		desc.dialogKey = dialog.getDialogKey();

		desc.tr = dialog.getTransport();
		desc.lgn = dialog.getLogin();
		// Conferences address the upload by dialog id, one-to-one chats by the contact id. cle
		// must be set in both cases, because the message below is built from its fields.
		desc.cleId = dialog.isConference() ? dialog.getDialogID() : cle.getID();

		if (requestType == ResultsManager.RESULT_ATTACH_CAMERA || requestType == ResultsManager.RESULT_ATTACH_GALLERY) {
			desc.convertion = SettingsManager.getResizeImages();
		}

		// The file type, derived from path and name, becomes the message type of the new file
		// message.
		byte fileType = SecuredFilesPathHelper.getFileType(desc.filePath, desc.fileName);
		final Message message = new Message("", fileType, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), "", System.currentTimeMillis(), false, true);

		message.setOriginalPathToSecuredParams(desc.filePath);
		message.setOriginalFileNameToSecuredParams(desc.fileName);
		
		EncryptedFilesManager.getInstance().addNewFileFromMessage(message);
		MessageManager.getInstance().preSendFileMessage(cle, message, dialog);
		
		Message msg = message;
					
		addMessage(msg, false);
		Logger.d("Starting upload file: " + mediaFilePath + ", size: " + desc.fileSize);
			
		EncryptedFilesManager.getInstance().startFileUpload(desc, cle, msg, dialog, 0);
		
	}
	
	/**
	 * Starts the download by the message's original file name inside the open dialog. Positions
	 * outside the adapter are ignored.
	 */
	private void httpDownloadEncryptedFileToDevice(int position, ChatMessageAdapter adapter, FragmentActivity activity) {
		if (adapter != null && position >= 0 && position < adapter.getCount()) {
			Message m = adapter.getItem(position);
			EncryptedFilesManager.getInstance().startFileDownload(m.getOriginalFileName(), dialog.getDialogKey());
		}
	}
	
	/**
	 * Incoming files go through EncryptedFilesManager.decryptFile with the requested action.
	 * Outgoing files are opened straight from the path they were sent from. For ACTION_SEND the
	 * file goes into EXTRA_STREAM with a type; other actions set it as data and type. A missing
	 * handler app shows an alert.
	 */
	private void httpViewEncryptedFile(int position, ChatMessageAdapter adapter, FragmentActivity activity, String action) {
		if (adapter == null || position < 0 || position >= adapter.getCount())
			return ;
		
			Message message = adapter.getItem(position);
			
			if (!message.isOutgoing()) {
				String fileName = message.getOriginalFileName();
				EncryptedFilesManager manager = EncryptedFilesManager.getInstance();
				manager.decryptFile(dialog, message, cle, fileName, getActivity(), action);						
			} else {
				String pathToDecryptedFile = message.getOriginalFilePath();
				String fileName = message.getOriginalFileName(); 				
			
				Intent intent = new Intent();
				intent.setAction(action);
				File file = new File(pathToDecryptedFile);
				if (Intent.ACTION_SEND.equals(action)) {
					intent.setType(SecuredFilesPathHelper.getActionParams(fileName, action));
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				} else {
					intent.setDataAndType(Uri.fromFile(file), SecuredFilesPathHelper.getActionParams(fileName, action));
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
					Logger.d("Activity not found: " + action);
				}
			}
	}
	
	/**
	 * Deletes by the message's transport and original file name. Positions outside the adapter are
	 * ignored.
	 */
	private void httpDeleteEncryptedFile(int position, ChatMessageAdapter adapter, FragmentActivity activity) {
		if (adapter != null && position >= 0 && position < adapter.getCount()) {
			Message m = adapter.getItem(position);
			EncryptedFilesManager.getInstance().deleteFile(m.getTr(), m.getOriginalFileName());
		}
	}

	/**
	 * The first call may only show the one-time encryption note. The OK button of the
	 * INFO_FILES_DIALOG note built in onCreateDialog calls sendMediaFile again, and because the
	 * flag is already stored, the chooser then opens.
	 */
	private void sendMediaFile() {
		hideKeyboard();

		if (showFileNote()) {
			return;
		}

		Activity activity = getActivity();
		if (dialog != null && activity != null) {

			// I'm storing dialogKey here, to be sure user won't change it by the time of uploading finish.
			uploadFromDialog = dialog.getDialogKey();

			Resources res = IMplusApp.getInstance().getResources();

			// The item order must match the switch below. Indexes 0 to 4 map to request codes
			// RESULT_ATTACH_GALLERY, RESULT_ATTACH_CAMERA, RESULT_SELECT_AUDIO, RESULT_RECORD_AUDIO
			// and RESULT_SELECT_FILE, which onActivityResult checks.
			final CharSequence[] items = { res.getString(R.string.upload_select_picture),
					res.getString(R.string.upload_select_photo),
					res.getString(R.string.upload_select_audio),
					res.getString(R.string.upload_select_record),
					res.getString(R.string.upload_select_file),
			};

			final Activity act = activity;

			new SafeAlertDialog.Builder(activity, "Select upload media").setTitle(res.getString(R.string.upload_select_media))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0: // upload picture
								try {
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									IMplusApp.intentCall = true;
									startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_select_picture)), ResultsManager.RESULT_ATTACH_GALLERY);
								} catch (ActivityNotFoundException e) {
									IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
									Logger.d("Activity not found: get image content");
								}
								break;
							// Runs only while MainActivity exists. With external storage mounted,
							// an empty file named after the current time is created under files/.
							// Its URI is kept in the static field and passed as EXTRA_OUTPUT, so
							// the camera writes into it and onActivityResult can find it.
							case 1: // take photo
								if (MainActivity.getInstance() != null) {
									try {
										Intent intentPhotoGallary = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										String extStorage = Environment.getExternalStorageState();//Detect sd card presence first
										if (StringUtils.equals(extStorage, Environment.MEDIA_MOUNTED)) {
											Time curTime = new Time();
											curTime.setToNow();

											String path = Utils.combinePath(Utils.getExternalStorageDir(), "files", curTime.format2445() + ".jpg");
											File photoFile = new File(path);
											try {
												if (!photoFile.exists()) {
													photoFile.getParentFile().mkdirs();
													photoFile.createNewFile();
												}
											} catch (IOException e) {
												Logger.e("Take picture file creation error", e);
											}

											uploadPictureFileUri = Uri.fromFile(photoFile);

											intentPhotoGallary.putExtra(MediaStore.EXTRA_OUTPUT, uploadPictureFileUri);
											IMplusApp.intentCall = true;
											startActivityForResult(intentPhotoGallary, ResultsManager.RESULT_ATTACH_CAMERA);
										} else {
											if (!act.isFinishing())
												new SafeAlertDialog.Builder(act, "SD card required").setNeutralButton(getString(R.string.ok),
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																UIUtils.safeDialogCancel(dialog);
															}
														}).setMessage(R.string.sdcard_required).setCancelable(true).show();
										}
									} catch (ActivityNotFoundException e) {
										IMplusApp.intentCall = false;
										IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
										Logger.d("Activity not found: take photo");
									}
								}
								break;
							case 2: // upload audio
								try {
									Intent intent = new Intent();
									intent.setType("audio/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									IMplusApp.intentCall = true;
									startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_select_audio)), ResultsManager.RESULT_SELECT_AUDIO);
								} catch (ActivityNotFoundException e) {
									IMplusApp.intentCall = false;
									IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
									Logger.d("Activity not found: get audio content");
								}
								break;
							case 3: // record audio
								try {
									Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
									IMplusApp.intentCall = true;
									startActivityForResult(intent, ResultsManager.RESULT_RECORD_AUDIO);
								} catch (ActivityNotFoundException e) {
									IMplusApp.intentCall = false;
									IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
									Logger.d("Activity not found: android.provider.MediaStore.RECORD_SOUND");
								}
								break;
							case 4: // upload file
								try {
									Intent intent = new Intent();
									intent.setType("*/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									IMplusApp.intentCall = true;
									startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_select_file)), ResultsManager.RESULT_SELECT_FILE);
								} catch (ActivityNotFoundException e) {
									IMplusApp.intentCall = false;
									IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
									Logger.d("Activity not found: get audio content");
								}
								break;
							}
						}
					}).show();
		} else {
			Logger.e("Can't start upload without dialog");
		}
	}

	private class RequestPublicKeyTask extends TimerTask {

		@Override
		public void run() {
			requestUserKey();
		}

	}

	/**
	 * Builds dialogs by id: the small-screen avatar hint, the file-encryption note whose OK
	 * continues to the media chooser, the topic editor for id 10, and the alert from
	 * UIUtils.createOTREnableDescAlert for id 46. It returns null for any other id or without an
	 * activity.
	 */
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());

		Activity activity = getActivity();

		Dialog result;

		if (activity == null) {
			return null;
		}
		switch (id) {
		case INFO_AVATARS_DIALOG:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
			builder1.setMessage(R.string.small_screens_more_space_note).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UIUtils.safeDialogCancel(dialog);
						}
					}).setNegativeButton(R.string.suggest_enable_compact_mode_alert_btn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent in = new Intent(activity, Preferences.class);
							in.putExtra("SHOW_PREFERENCES_SCREEN", "ui_screen");
							startActivity(in);
						}
					});
			result = builder1.create();
			result.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return result;
		case INFO_FILES_DIALOG:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
			builder2.setMessage(R.string.all_files_are_encrypted_and_destructive).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UIUtils.safeDialogCancel(dialog);
							sendMediaFile();
						}
					});
			result = builder2.create();
			result.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return result;
		// Set sends the topic to the transport, stores it on the dialog, redraws the header and
		// removes the dialog, so the next showDialog(10) rebuilds it with the current topic.
		// Cancel only removes it.
		case 10:

			if (dialog == null) {
				return null;
			}
			final EditText newTopic = new EditText(activity);
			newTopic.setMaxLines(2);
			newTopic.setMinLines(1);
			newTopic.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			newTopic.setText(dialog.getTopic());
			newTopic.setSelection(newTopic.length());
			Button setButton = new Button(activity);
			setButton.setText(R.string.set_topic_button);
			setButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (cle != null && dialog != null) {
						String chatTopic = newTopic.getText().toString();
						IMplusApp.getTransport().setCurrentTopicForConference(cle.getTransport(), cle.getLgn(), dialog.getDialogID(), chatTopic);
						dialog.setTopic(chatTopic);
						updateTopPanel();
						activity.removeDialog(10);
					}
				}
			});
			Button closeButton = new Button(activity);
			closeButton.setText(R.string.cancel);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					activity.removeDialog(10);
				}
			});
			LinearLayout topicLayout = new LinearLayout(activity);
			topicLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams topiclp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topicLayout.addView(newTopic, topiclp);
			LinearLayout topicButtonsLayout = new LinearLayout(activity);
			LinearLayout.LayoutParams topicButtonsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			topicButtonsLp.weight = 0.5f;
			topicButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			topicButtonsLayout.addView(setButton, topicButtonsLp);
			topicButtonsLayout.addView(closeButton, topicButtonsLp);
			topicLayout.addView(topicButtonsLayout, topiclp);
			AlertDialog topicDialog = new AlertDialog.Builder(activity).setMessage(R.string.set_topic_for_skype).setView(topicLayout).create();
			topicDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			return topicDialog;
		case 46:
			return UIUtils.createOTREnableDescAlert(activity);
		}
		return null;
	}

	/**
	 * Drops the draft and asks MessageManager to close the dialog. The fragment's dialog field
	 * stays set until the close event arrives.
	 */
	public void onCloseChatFragment() {
		if (dialog != null) {
			msgMessage.remove(dialog.getDialogKey());
			MessageManager.getInstance().closeDialog(dialog);
		}
	}

	/**
	 * The text is appended once to the box by the rebuild and then cleared.
	 */
	public void updateSendField(String text) {
		templateText = text;
		reinitChatView();
	}

	/**
	 * Rebuilds the input area for the current dialog. With no dialog, or with no owner contact
	 * outside a conference, it switches to the chat list. The text watcher is detached before the
	 * box text is replaced, so loading a draft does not count as typing, and it is reattached
	 * afterwards. The box receives the stored draft, then the template, then any shared data.
	 */
	public void reinitChatView() {
		try {
			if (dialog == null) {
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().setTab(MainActivity.CHAT_LIST_ID, null);
				}
				return;
			}
			setCLEToChat();
			if (cle == null && !dialog.isConference()) {
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().setTab(MainActivity.CHAT_LIST_ID, null);
				}
				return;
			}
			updateTopPanel();
			message_box.removeTextChangedListener(textWatcher);
			textWatcher = null;

			String msg;
			if ((msgMessage.get(dialog.getDialogKey())) != null) {
				msg = msgMessage.get(dialog.getDialogKey());
				if (StringUtils.isNotEmpty(msg))
					message_box.setText(msg);
				else
					message_box.setText("");
			} else {
				message_box.setText("");
			}
			message_box.append(templateText);

			MainActivity mainActivity = MainActivity.getInstance();

			//append data shared through MainActivity, if any
			if (mainActivity != null) {
				// Shared data is skipped when it equals the trimmed box text, so a draft already
				// holding it is not doubled. Once appended, the shared data is cleared and saved
				// as this dialog's draft.
				if (!StringUtils.equals(message_box.getText().toString().trim(), mainActivity.getSharedData())) {
					String dataToAppend = mainActivity.getSharedData();
					if (StringUtils.isNotEmpty(dataToAppend)) {
						message_box.append(mainActivity.getSharedData());
						mainActivity.clearSharedData();
						saveMessage();
					}
				}
			}

			// Cursor to the end, then template and quote are reset so each is used only once.
			message_box.setSelection(message_box.length());
			templateText = "";
			quoteText = "";
			initMessageBoxHandler();
			updateBottomPanel();
			updateCounterView();

			if (IMplusApp.isTabletUI()) {
				Activity a = getActivity();
				if (a != null) {
					View clickView = a.findViewById(R.id.chatButtonInvite);
					if (clickView != null) {
						// On tablets the invite button shows only when the transport can add
						// people to this dialog and OTR is off.
						clickView.setVisibility(TransportDescriptor.isServiceSupportAddContactsToConference(dialog, dialog.getTransport())
								&& !dialog.isOTREnabled() ? View.VISIBLE : View.GONE);
					}
				}
			}

		} catch (NullPointerException npe) {
			Logger.w("npe in reinit list", npe);
		}
	}

	/**
	 * Looks up the owner key in the contact list. A key missing from the list leaves cle null,
	 * which reinitChatView treats as unshowable for a one-to-one chat.
	 */
	private void setCLEToChat() {
		if (dialog.getCleOwnerDialog() != null && IMplusApp.getContactList().containsKey(dialog.getCleOwnerDialog())) {
			cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
		} else {
			cle = null;
		}
	}

	/**
	 * Leaves the stored draft alone when the box is blank, so blank text never erases a draft.
	 */
	public void saveMessage() {
		if (dialog == null || message_box == null) {
			return;
		}
		String textToSave = message_box.getText().toString();
		if (StringUtils.isNotBlank(textToSave))
			msgMessage.put(dialog.getDialogKey(), textToSave);
	}

	public void saveMessageIncludeBlank() {
		if (dialog == null || message_box == null) {
			return;
		}
		String textToSave = message_box.getText().toString();
		msgMessage.put(dialog.getDialogKey(), textToSave);
	}

	/**
	 * Sizes the header from getTopPanelHeight in dp, converting with the density and adding 0.5 to
	 * round: 39 dp at density 1.5 gives (int)(58.5 + 0.5) = 59 px. On phones the shadow below
	 * moves down by the same height, plus 14 dp while the gate connection animation runs.
	 */
	public void updateTopPanel() {

		int height = (int) (getTopPanelHeight() * IMplusApp.RESDENSITY + 0.5f);
		Activity a = getActivity();
		if (!IMplusApp.isTabletUI()) {
			int heightMargin = 0;
			if (IMplusApp.getConnectionToGateManager().isAnimation()) {
				heightMargin = (int) (14 * IMplusApp.RESDENSITY);
			}
			UIUtils.setTopMarginToView(shadowTop, height + heightMargin);
			if (a != null) {
				a.findViewById(R.id.topPanelLayout).setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			}
		}

		if (backToChats != null) {
			backToChats.setVisibility(View.VISIBLE);
			if (!IMplusApp.isTabletUI()) {
				backToChats.setBackgroundResource(ThemeUtils.getThirdTabSelector());
			}
			backToChats.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					backToChatsButtonClick();
				}
			});
		}
		if (!IMplusApp.isTabletUI()) {
			topPanel.setBackgroundResource(ThemeUtils.getTabSelector());
		}

		if (topPanel != null) {
			topPanel.setPadding(5, 0, 5, 0);
			topPanel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showChatInfo();
				}
			});
		}

		if (backToContacts != null && needShowContacts()) {
			backToContacts.setVisibility(View.VISIBLE);
			if (!IMplusApp.isTabletUI()) {
				backToContacts.setBackgroundResource(ThemeUtils.getFirstTabSelector());
			}
			backToContacts.setOnClickListener(new View.OnClickListener() {
				// An untouched one-to-one dialog, with no messages and an empty box, is closed
				// when leaving for contacts, so it does not linger in the chat list.
				public void onClick(View v) {
					ChatMessageAdapter messageAdapter = getMessageAdapter();
					if (dialog != null && !dialog.isConference() && messageAdapter != null && messageAdapter.isEmpty()
							&& StringUtils.equals(message_box.getText().toString().trim(), "")) {
						MessageManager.getInstance().closeDialog(dialog);
					}
					setMainActivityTab(MainActivity.CONTACTS_ID);
				}
			});
		}

		// A contact connected to Beep shows the online text. Otherwise a one-to-one chat shows the
		// last-seen text when known, and conferences hide the line.
		if (transportIcon != null && dialog != null) {

			if (cle != null && cle.isConnectedToBeep()) {

				textLastSeen.setText(getString(R.string.beep_user_online));
				textLastSeen.setVisibility(View.VISIBLE);

			} else if (textLastSeen != null) {
				if (!dialog.isConference() && StringUtils.isNotEmpty(lastSeen)) {
					textLastSeen.setText(lastSeen);
					textLastSeen.setVisibility(View.VISIBLE);
				} else {
					textLastSeen.setVisibility(View.GONE);
				}
			}

			// Conferences get the conference icons and a 40 by 40 pixel avatar slot on phones.
			// One-to-one chats get the status-based transport icon and a 12 by 12 slot with the
			// status icon hidden.
			if (dialog.isConference()) {
				statusIcon.destroyDrawingCache();
				textLastSeen.setVisibility(View.GONE);
				transportIcon.setBackgroundResource(ResourceManager.getConferenceIconByTransport(dialog.getTransport()));
				textTitle.setText(dialog.getTopic());
				statusIcon.setBackgroundResource(AvatarManager.getConferenceAvatarByTransport(dialog.getTransport()));
				if (!IMplusApp.isTabletUI()) {
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(40, 40);
					relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
					relativeParams.rightMargin = 10;
					relativeParams.leftMargin = 10;
					statusIcon.setLayoutParams(relativeParams);
				}
			} else if (cle != null) {
				transportIcon.destroyDrawingCache();
				transportIcon.setBackgroundResource(ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
				textTitle.setText(dialog.getTopic());
				statusIcon.setVisibility(View.GONE);
				if (!IMplusApp.isTabletUI()) {
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(12, 12);
					relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
					relativeParams.rightMargin = 10;
					relativeParams.leftMargin = 10;
					statusIcon.setLayoutParams(relativeParams);
				}
			}
		}
	}

	/**
	 * With exactly one open dialog that has unread messages, the main screen opens straight into
	 * that chat. Otherwise the current chat is closed if untouched and the chat list tab is
	 * forced.
	 */
	private void backToChatsButtonClick() {
		Context packageContext = getActivity();
		if (packageContext == null)
			packageContext = IMplusApp.getInstance();
		Intent intent = new Intent(packageContext, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ArrayList<String> list = DialogManager.getOpenedDialogsIdsWithUnread();
		if (list.size() == 1) {
			intent.putExtra("open_tab", "chat");
			intent.putExtra(ChatFragment.DIALOG_ID, list.get(0));
			setMainActivityTab("chat", intent);
		} else {
			ChatMessageAdapter messageAdapter = getMessageAdapter();
			if (dialog != null && !dialog.isConference() && messageAdapter != null && messageAdapter.isEmpty()
					&& StringUtils.equals(message_box.getText().toString().trim(), "")) {
				MessageManager.getInstance().closeDialog(dialog);
			}
			setMainActivityTab(MainActivity.CHAT_LIST_ID);
		}
	}

	private void setMainActivityTab(String tabName) {
		setMainActivityTab(tabName, null);
	}

	/**
	 * Finishes the host activity and records the tab and extras through MainActivity.setForcedTab
	 * for MainActivity to pick up. A missing activity is only logged, and the tab is still
	 * recorded.
	 */
	private void setMainActivityTab(String tabName, Intent intent) {
		Activity a = getActivity();
		if (a != null) {
			a.finish();
		}
		else {
			Logger.w("ChatFragment setMainActivityTab MainActivity null");
		}
		MainActivity.setForcedTab(tabName, intent == null ? null : intent.getExtras());
	}

	/**
	 * 50 dp on tablets, in landscape or with compact mode disabled; 39 dp otherwise.
	 */
	private int getTopPanelHeight() {
		return IMplusApp.isTabletUI() || getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE || SettingsManager.isCompactModeDisabled() ? 50 : 39;
	}

	@SuppressWarnings("unchecked")
	public void updateBottomPanel() {
		if (dialog != null) {
			boolean peerTyping = dialog.isPeerTyping();
			int countTodayDialogs = chatPagerAdapter.getCount();
			if (chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey()) >= 0) {
				int activePosition = chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey()) + 1;
				if ((countTodayDialogs != 1) && !peerTyping) {
					dialogListPosition.setNumberOfDialogs(countTodayDialogs, activePosition);
					dialogListPosition.setVisibility(View.VISIBLE);
				} else {
					dialogListPosition.setVisibility(View.GONE);
				}
			} else {
				dialogListPosition.setVisibility(View.GONE);
			}
			if (peerTyping) {
				showTypingNotification();
			} else {
				hideTypingNotification(countTodayDialogs);
			}
		}
	}

	/**
	 * Creates a fresh adapter and binds it with the swipe listener. Views are found through the
	 * activity, so the activity's layout must already be set.
	 */
	private void initChatView() {
		Activity a = getActivity();
		if (a != null) {
			chatPagerAdapter = new ChatViewPagerAdapter(a);
			chatPager = (ViewPager) a.findViewById(R.id.chatpager);
			chatPager.setAdapter(chatPagerAdapter);
			chatPager.setOnPageChangeListener(chatPageListener);
			chatPagerAdapter.notifyDataSetChanged();
		}
	}

	private void sendMessageFromTextField( boolean clickFromUIBtn) {
		String text = message_box.getText().toString();
		sendMessageText(text, clickFromUIBtn, false);
	}

	private void sendMessageText(String text, boolean clickFromUIBtn, boolean isAutoGeneratedMsg) {
		// A conference may have no owner contact, so cle may be null only when the dialog is a
		// conference. Such a conference is refused as one with no users, since sending needs the
		// owner's contact.
		if (dialog == null || (cle == null && !dialog.isConference())) {
			Logger.d("Strange situation dialog or cle is null");
			return;
		}
		if (dialog != null && dialog.isConference() && (dialog.getUsers().size() == 0 || cle == null)) {
			shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_message_conference_has_no_users),
					Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
		} else {
			Logger.d("Start send message in dialog " + dialog.getDialogKey());
			// Checks run in order, and the first failing one shows a toast. For the length,
			// disabled-transport and offline cases the draft is saved first, so nothing typed is
			// lost. Length is measured in bytes of the default charset, so a 10-character Cyrillic
			// text counts as 20 bytes in UTF-8.
			if (StringUtils.isNotEmpty(text.trim())) {
				stopSendTypeNotificationAndSendStop();
				if (dialog.isConference() && !dialog.isContinueable()) {
					shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0,
							0);
				} else if (text.getBytes().length > TransportManager.getMaximumLengthForMessage(cle.getTransport())) {
					saveMessage();
					shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.long_message_for_sending), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
				} else if (IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isDisable()) {
					saveMessage();
					shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.transport_is_disabled, cle.getLgn()), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
				} else if (!IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isSupportOfflineMessages()
						&& cle.getStatus() == 6) {
					saveMessage();
					shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_message, getString(TransportManager.getDisplayableTransportNameRes(cle.getTransport()))), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
				} else if (IMplusApp.getContactList().getElement(cle.getKey()) == null) {
					Logger.e("Somehow ContactList class doesn't contain this cle, anymore");
					shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.contactlist_not_contain_cle), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
				} else if (isTypingOTRMessage && !dialog.isOTREnabled()) {
					new SafeAlertDialog.Builder(getActivity(), "Confirm OTR message sending")
							.setMessage(R.string.confirm_otr_message_sending)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											isTypingOTRMessage = false;
											sendMessageText(text, clickFromUIBtn, isAutoGeneratedMsg);
										}
									}
							).setNegativeButton(R.string.no, null).show();
				} else {
					isTypingOTRMessage = false;

					if (!isAutoGeneratedMsg) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("msg-len", Utils.getGraduatedLength(text.length()));
						params.put("cl-len", Utils.getGraduatedLength(IMplusApp.getContactList().getCount(cle.getTransport())));
						FlurryManager.logAction(!TransportDescriptor.isBeep(cle.getTransport()) ? "send-msg"
								: "beep-send-msg", clickFromUIBtn ? "ui-btn-send" : "keyboard-btn-send", params);
					}

					final Message msg = new Message("", Message.OUTGOING, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, System
							.currentTimeMillis(), false, true);
					// With the transport neither connected nor connecting, the message waits for
					// the connect confirmation. The draft entry is dropped in both branches, and
					// the box is cleared only once the message is actually added.
					if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()) && !IMplusApp.getTransport().isConnecting(cle.getTransport(), cle.getLgn())) {
						askForStartConnection(cle.getTransport(), cle.getLgn(), msg, isAutoGeneratedMsg);
					} else {
						MessageManager.getInstance().sendMessage(cle, msg, dialog);
						addMessage(msg, isAutoGeneratedMsg);
					}
					if (SettingsManager.isHideKeyboardEnabled() && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
						hideKeyboard();
					}
					if (dialog.getDialogKey() != null) {
						msgMessage.remove(dialog.getDialogKey());
					}
				}
			}
		}
	}

	private void addMessage(Message msg, boolean isAutoGeneratedMsg) {
		if (getMessageAdapter() != null) {
			synchronized (getMessageAdapter()) {
				getMessageAdapter().addMessageSafe(msg);
			}
			getMessageAdapter().notifyDataSetChanged();
		}
		if (!isAutoGeneratedMsg) {
			message_box.setText("");
		}
	}

	/**
	 * Built on the currently active activity. Yes starts connecting and sends immediately, so the
	 * message goes to MessageManager while the connection is still being set up.
	 */
	public void askForStartConnection(final char trID, final String login, final Message msg, final boolean isAutoGeneratedMsg) {
		SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
		builder.setMessage(IMplusApp.getActiveActivity().getString(R.string.ask_connect_to_disconnected_transport)).setPositiveButton(
				IMplusApp.getActiveActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						UIUtils.safeDialogCancel(dialogInterface);
						IMplusApp.getTransport().startConnecting(trID, login);
						Logger.i("The user has confirmed connection to the transport");
						MessageManager.getInstance().sendMessage(cle, msg, dialog);
						addMessage(msg, isAutoGeneratedMsg);
					}
				}).setNegativeButton(IMplusApp.getActiveActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				UIUtils.safeDialogCancel(dialog);
			}
		}).show();
	}

	/**
	 * Attachment variant: after yes starts the connection, a running, uncancelled upload opens its
	 * details screen; otherwise the media chooser opens.
	 */
	public void askForStartConnection(final char trID, final String login) {
		SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
		builder.setMessage(IMplusApp.getActiveActivity().getString(R.string.ask_connect_to_disconnected_transport)).setPositiveButton(
				IMplusApp.getActiveActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						UIUtils.safeDialogCancel(dialogInterface);
						IMplusApp.getTransport().startConnecting(trID, login);
						Logger.i("The user has confirmed connection to the transport");

						if (HttpFileUploader.isUploading() && !HttpFileUploader.isCancelled()) {
							Intent intent = new Intent(getActivity(), UploadDetailsActivity.class);
							intent.putExtra(ChatFragment.DIALOG_ID, dialog.getDialogKey());
							startActivity(intent);
						} else {
							sendMediaFile();
						}
					}
				}).setNegativeButton(IMplusApp.getActiveActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				UIUtils.safeDialogCancel(dialog);
			}
		}).show();
	}

	/**
	 * Sends a stop notice only when a typing task is pending, and cancels that task first so it
	 * cannot send a second stop later.
	 */
	private void stopSendTypeNotificationAndSendStop() {
		if (taskTyping != null) {
			taskTyping.cancel();
			taskTyping = null;
			stopSendTyping();
		}
	}

	/**
	 * Reads the orientation from the application's resources, not from the fragment's own.
	 */
	private int getScreenOrientation() {
		return IMplusApp.getInstance().getResources().getConfiguration().orientation;
	}

	/**
	 * Focus and the show request run 100 ms later on the main handler, after the current layout
	 * work has been handled.
	 */
	public void showKeyboard() {
		IMplusApp.mHandler.postDelayed(new Runnable() {
			public void run() {
				Activity a = getActivity();
				if (a != null) {
					message_box.requestFocus();
					InputMethodManager mgr = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mgr != null) {
						mgr.showSoftInput(message_box, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
		}, 100);
	}

	/**
	 * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly in place. Failures are only
	 * logged.
	 */
	public void hideKeyboard() {

		Activity a = getActivity();

		if (message_box == null || a == null) {
			Logger.w("Trying to hideKeyboard while message_box is null");
			return;
		}
		try {
			InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(message_box.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Throwable e) {
			Logger.w("Can't hide keyboard, ignoring");
		}
	}

	public void notifyInvalidateDataForMessageAdapter() {
		ChatMessageAdapter messageAdapter = getMessageAdapter();
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Only items with adapter menu info are handled, and their position indexes the current page's
	 * adapter. It returns true for the listed ids and false otherwise, leaving other items to
	 * other handlers.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;
		AdapterView.AdapterContextMenuInfo adMenuInfo;

		if ((adMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo()) != null) {
			switch (item.getItemId()) {
			case COPY_FROM_MESSAGE_LIST_ID:
				FlurryManager.logAction("copy-msg", FLURRY_STATISTIC_SOURCE_ID);
				UIUtils.copyMessageFromChatToClipboard(adMenuInfo.position, getMessageAdapter(), getActivity());
				isHandled = true;
				break;
			case COPYBLOCK_FROM_MESSAGE_LIST_ID:
				UIUtils.copyBlockFromChatToClipboard(adMenuInfo.position, getMessageAdapter(), getActivity());
				isHandled = true;
				break;
			case COPYCHAT_FROM_MESSAGE_LIST_ID:
				FlurryManager.logAction("copy-chat", FLURRY_STATISTIC_SOURCE_ID);
				UIUtils.copyAllChatToClipboard(getMessageAdapter(), getActivity());
				isHandled = true;
				break;
			case QUOTE_FROM_MESSAGE_LIST_ID:
				// The quote is appended at the end of the box, not at the cursor, and the cursor
				// then moves to the end.
				quoteText = UIUtils.quoteMessageFromChat(adMenuInfo.position, getMessageAdapter());
				message_box.append(quoteText);
				message_box.setSelection(message_box.length());
				isHandled = true;
				break;
			case CONTACT_INFO_LIST_ID:
				ChatMessageAdapter messageAdapter = getMessageAdapter();
				if (messageAdapter != null) {
					if (adMenuInfo.position >= 0 && adMenuInfo.position < messageAdapter.getCount()) {
						Message message = messageAdapter.getItem(adMenuInfo.position);
						ContactListElement cleAux = IMplusApp.getContactList().get(message.getKey());
						FlurryManager.logAction("contact-info", FLURRY_STATISTIC_SOURCE_ID);
						IMplusActivity.showContactInfo(getActivity(), cleAux);
					}
				}
				isHandled = true;
				break;
			case FILE_DOWNLOAD_ID:
				httpDownloadEncryptedFileToDevice(adMenuInfo.position, getMessageAdapter(), getActivity());
				isHandled = true;
				break;
			case FILE_VIEW_ID:
			case FILE_LISTEN_ID:
				httpViewEncryptedFile(adMenuInfo.position, getMessageAdapter(), getActivity(), Intent.ACTION_VIEW);
				isHandled = true;
				break;
			case FILE_VIEW_IN_SYSTEM_ID:
				httpViewEncryptedFile(adMenuInfo.position, getMessageAdapter(), getActivity(), Intent.ACTION_SEND);
				isHandled = true;
				break;
			case FILE_DELETE_ID:
				httpDeleteEncryptedFile(adMenuInfo.position, getMessageAdapter(), getActivity());
				isHandled = true;
				break;
			}
		}
		return isHandled;
	}

	/**
	 * Also makes the element the dialog's owner, so a later setCLEToChat finds the same contact.
	 */
	private void actualizeCle(final ContactListElement cleAux) {
		cle = cleAux;
		if (dialog != null) {
			dialog.setCleOwnerDialog(cleAux);
		}
	}

	/**
	 * Shown once per install on small screens once the list holds more than COUNT messages. The
	 * flag is stored only when the dialog could be shown.
	 */
	private void showAvatarNote() {
		if (IMplusApp.isSmallScreen()) {
			ChatMessageAdapter messageAdapter = getMessageAdapter();
			if (!SettingsManager.getBooleanProperty("SHOWAVATARINFO", false) && messageAdapter != null && messageAdapter.getCount() > COUNT) {
				Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.showDialog(INFO_AVATARS_DIALOG);
					SettingsManager.setBooleanProperty("SHOWAVATARINFO", true);
				}
			}
		}
	}

	/**
	 * Returns true only when the note was shown by this call. The flag is stored as soon as it is
	 * shown, so later calls return false.
	 */
	private boolean showFileNote() {
		boolean shown = false;
		if (!SettingsManager.getBooleanProperty("file_encryption_dialog_shown", false)) {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.showDialog(INFO_FILES_DIALOG);
				SettingsManager.setBooleanProperty("file_encryption_dialog_shown", true);
				shown = true;
			}

		}
		return shown;
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		Logger.v("ChatFragment: isShowing: " + isShowing);
		if (dialog != null) {
			isKeyboardShown = isShowing;
			super.onSoftKeyboardShown(isShowing);
			updateTopPanel();
		}
	}

	/**
	 * Sets the smile button visibility from needShowSmiles in both directions, then invalidates
	 * the message panel.
	 */
	public void hideSmilesButton() {
		if (!SettingsManager.needShowSmiles()) {
			smileButton.setVisibility(View.GONE);
		} else {
			smileButton.setVisibility(View.VISIBLE);
		}

		Activity a = getActivity();
		if (a != null) {
			a.findViewById(R.id.panelMsg).invalidate();
		}
	}

	public DialogContent getDialogContent() {
		return dialog;
	}

	public EditText getMessageBox() {
		return this.message_box;
	}

	/**
	 * Null when the pager or adapter is missing or has no pages; otherwise the adapter of the
	 * current page.
	 */
	public ChatMessageAdapter getMessageAdapter() {
		if (chatPagerAdapter == null || chatPager == null || chatPagerAdapter.getCount() == 0) {
			return null;
		} else {
			ChatViewPage item = chatPagerAdapter.getItem(chatPager.getCurrentItem());
			return item == null ? null : item.getAdapter();
		}
	}

	private ListView getListView() {
		if (chatPagerAdapter == null || chatPager == null || chatPagerAdapter.getCount() == 0) {
			return null;
		} else {
			ChatViewPage item = chatPagerAdapter.getItem(chatPager.getCurrentItem());
			return item == null ? null : item.getListView();
		}
	}

	/**
	 * Returns the shared static table itself, so changes made through it affect the drafts of
	 * every dialog.
	 */
	public Hashtable<String, String> getMessageBuffer() {
		return msgMessage;
	}

	public ContactListElement getContactOfChat() {
		return cle;
	}

	/**
	 * Conferences open the participants view, as a dialog on tablets and an activity on phones.
	 * Everything else opens the contact info of cle.
	 */
	private void showChatInfo() {
		if (dialog != null && dialog.isConference()) {
			if (IMplusApp.isTabletUI()) {
				ConferenceUsersActivity.showDialog(getActivity(), dialog);
			} else {
				Intent intent = new Intent(getActivity(), ConferenceUsersActivity.class);
				intent.putExtra(DIALOG_ID, dialog.getDialogKey());
				intent.putExtra("startfromvcl", false);
				startActivity(intent);
			}
		} else {
			FlurryManager.logAction("contact-info", "chat-top-panel");
			IMplusActivity.showContactInfo(getActivity(), cle);
		}
	}

	/**
	 * With unread messages a confirmation comes first; otherwise the chat closes at once.
	 */
	private void closeChat() {
		FlurryManager.logAction("close-dialog", FLURRY_STATISTIC_SOURCE_ID);

		final Activity activity = getActivity();

		if (dialog != null && activity != null && dialog.getNewMessageCount() > 0) {
			new SafeAlertDialog.Builder(activity, "Dialog not read").setMessage(R.string.warning_close_dialog_not_read).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							doCloseChat();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					UIUtils.safeDialogCancel(dialog);
				}
			}).show();
		} else {
			doCloseChat();
		}
	}

	/**
	 * A conference that must be left either shows leave confirmation dialog 13, with the key
	 * passed through SettingsManager.showDialogExtras, and stops here, or leaves directly when
	 * that confirmation is turned off. Continuable conferences are then hidden and reported
	 * closed; everything else is closed through MessageManager. dialog is cleared at the end.
	 */
	private void doCloseChat() {
		if (dialog != null) {
			String dialogKey = dialog.getDialogKey();

			if (dialog.needToLeaveConference()) {
				if (SettingsManager.getBooleanProperty("closeconferencedialogshow", true)) {
					SettingsManager.showDialogExtras = new Bundle();
					SettingsManager.showDialogExtras.putString(ChatFragment.DIALOG_ID, dialogKey);

					Activity activity = getActivity();
					if (activity != null && !activity.isFinishing())
						activity.showDialog(13);
					return;
				} else if (dialog != null) {
					dialog.leaveConference();
				}
			}

			if (dialog != null) {
				Logger.d("Close Chat, id: " + dialog.getDialogID() + " lgn: " + dialog.getLogin() + ", tr: " + dialog.getTransport() + "- topic: " + dialog.getTopic());
				if (dialog != null && dialog.getMessages() != null) {
					Logger.d(" - chat msg's: " + dialog.getMessages().size() + ", chat new msg's: " + dialog.getNewMessageCount());
				}
			}

			if (StringUtils.isNotEmpty(dialogKey) && msgMessage != null) {
				msgMessage.remove(dialogKey);
			}

			if (dialog != null && dialog.isConference() && dialog.isContinueable()) {
				ChatsFragment.doHideConference(dialog);
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().onChatClosed(dialogKey);
				}
				MessageManager.getInstance().callDialogClosed(dialogKey);
				ChatsFragment.refreshIfActive();
			} else {
				MessageManager.getInstance().closeDialog(dialog);
			}
			dialog = null;
		} else {
			Logger.e("NULL Dialog at ChatFragment -> doCloseChat");
		}
	}

	@TargetApi(11)
	private void showMoreCommands() {

		boolean isAddContactSupported;
		boolean isConferenceCanClearMessagas;
		boolean isConferenceContinueous;

		Activity a = getActivity();
		if (a != null) {
			View clickView = a.findViewById(R.id.chatButtonMore);

			PopupMenu popup = new PopupMenu(a, clickView);
			Menu menu = popup.getMenu();

			if (menu != null) { //Preparing the menu items (disable/enable)

				popup.getMenuInflater().inflate(R.menu.chat_tablet, menu);

				if (dialog != null && dialog.isConference()) {
					// The topic item is shown only for transport code 'K'.
					if (menu.findItem(R.id.menuSetTopic) != null && dialog.getTransport() == 'K') {
						menu.findItem(R.id.menuSetTopic).setVisible(true);
					}

					if (menu.findItem(R.id.menuParticipants) != null) {
						menu.findItem(R.id.menuParticipants).setVisible(true);
					}

					if (dialog.isContinueable() && menu.findItem(R.id.menuLeaveConference) != null) {
						menu.findItem(R.id.menuLeaveConference).setVisible(true);
					} else {
						menu.findItem(R.id.menuLeaveConference).setVisible(false);
					}

					if (menu.findItem(R.id.menuDestroyRoom) != null) {
						TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
						boolean isTrDestroyable = (dialog != null) && dialog.isPersistent() && trDesc != null && trDesc.isConnected()
								&& TransportDescriptor.isServiceSupportXMPPConference(trDesc.getTrID()) && StringUtils.equalsIgnoreCase(dialog.getLogin(), trDesc.getLogin());
						if (isTrDestroyable) {
							menu.findItem(R.id.menuDestroyRoom).setVisible(true);
						} else {
							menu.findItem(R.id.menuDestroyRoom).setVisible(false);
						}
					}

					isConferenceContinueous = dialog != null
							&& (TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()) || dialog.isPersistent());

					if (isConferenceContinueous) {
						if (menu.findItem(R.id.menuContextHide) != null) {
							menu.findItem(R.id.menuContextHide).setVisible(true);
						}

					}

					if (menu.findItem(R.id.menuSkypeCall) != null) {
						menu.findItem(R.id.menuSkypeCall).setVisible(false);
					}

					if (menu.findItem(R.id.chatMenuCreateShortcut) != null) {
						menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);
					}
				} else {

					if (menu.findItem(R.id.menuContextHide) != null) {
						menu.findItem(R.id.menuContextHide).setVisible(false);
					}

					if (cle != null && cle.getTransport() == 'K' && menu.findItem(R.id.menuSkypeCall) != null) {
						menu.findItem(R.id.menuSkypeCall).setVisible(true);
					} else {
						menu.findItem(R.id.menuSkypeCall).setVisible(false);
					}

					if (menu.findItem(R.id.chatMenuCreateShortcut) != null) {
						menu.findItem(R.id.chatMenuCreateShortcut).setVisible(true);
					}
				}

				if (menu.findItem(R.id.menuClearMessages) != null) {
					TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
					isConferenceCanClearMessagas = trDesc != null && trDesc.isConnected()
							&& TransportDescriptor.isServiceSupportSecuredConference(trDesc.getTrID()) && StringUtils.equalsIgnoreCase(dialog.getLogin(), trDesc.getLogin());

					if (isConferenceCanClearMessagas) {
						menu.findItem(R.id.menuClearMessages).setVisible(true);
					} else {
						menu.findItem(R.id.menuClearMessages).setVisible(false);
					}
				}

				isAddContactSupported = true;
				boolean isAccountConnected = true;

				// These four items start hidden before the transport checks run.
				menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
				menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
				menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
				menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);

				if (IMplusApp.getTransport() != null && dialog != null) {
					TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
					if (trDesc != null && !trDesc.isConnected()) {
						//not connected
						if (menu.findItem(R.id.menuAttach) != null) {
							isAccountConnected = false;
							menu.findItem(R.id.menuAttach).setVisible(false);
						}
					}

					if (trDesc != null && trDesc.isBeepNew()) {
						menu.findItem(R.id.menuHistory).setVisible(false);
					}

					// Adding contacts counts as supported when the descriptor is unknown, is Beep,
					// or reports contact-add support.
					isAddContactSupported = trDesc == null || trDesc.isBeep() || trDesc.isSupportContactAdd();

					if (isAccountConnected && isAddContactSupported && cle != null && !cle.isFromCL() && !dialog.isConference()
							&& menu.findItem(R.id.menuAddToContacts) != null) {
						menu.findItem(R.id.menuAddToContacts).setVisible(true);
					} else {
						menu.findItem(R.id.menuAddToContacts).setVisible(false);
					}

					if (trDesc != null && trDesc.isConnected() && dialog != null && !dialog.isConference()) {
						menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
						menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
					}
				}
			}

			BaseFragmentActivity.setBuyOTRMenuItemVisibility(menu);

			boolean isContactBlockingSupported = true;
			if (IMplusApp.getTransport() != null && dialog != null) {
				TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
				if (trDesc != null && !trDesc.isConnected()) {
					//not connected
					menu.findItem(R.id.menuAttach).setVisible(false);
				}

				if (cle != null && !cle.isFromCL() && !dialog.isConference()) {
					if (isContactBlockingSupported && menu.findItem(R.id.chatMenuBlockContact) != null && menu.findItem(R.id.chatMenuUnblockContact) != null) {
						if (cle.isBlocked()) {
							menu.findItem(R.id.chatMenuBlockContact).setVisible(false);
							menu.findItem(R.id.chatMenuUnblockContact).setVisible(true);
						} else {
							menu.findItem(R.id.chatMenuBlockContact).setVisible(true);
							menu.findItem(R.id.chatMenuUnblockContact).setVisible(false);
						}
					}
				}

				// Every popup item goes through handleOptionsItemSelected and is reported as
				// handled.
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						handleOptionsItemSelected(item);
						return true;
					}
				});

				if (menu.findItem(R.id.menuAttach) != null) {
					menu.findItem(R.id.menuAttach).setVisible((trDesc == null || trDesc.isConnected()) && !IMplusApp.isGoogleTV);
				}

				popup.show();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void handleOptionsItemSelected(MenuItem item) {
		if (item == null || Integer.valueOf(item.getItemId()) == null) {
			return;
		}

		switch (item.getItemId()) {
		case R.id.menuSkypeCall:
			if (cle != null) {
				SkypeCallHelper.callOnSkypeAccount(getActivity(), cle.getID());
			}
			break;
		// Attach repeats the checks used for text: a left conference, then a disabled transport,
		// then a transport that is offline, which asks to connect before the chooser opens.
		case R.id.menuAttach:

			if (dialog != null) {

				FlurryManager.logAction("attach", FLURRY_STATISTIC_SOURCE_ID);

				if (dialog.isConference() && !dialog.isContinueable()) {
					shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
				} else if (cle != null) {
					if (IMplusApp.getTransport().isDisabled(cle.getTransport(), cle.getLgn())) {
						saveMessage();
						shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.transport_is_disabled, cle.getLgn()), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0, 0);
					} else if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()) && !IMplusApp.getTransport().isConnecting(cle.getTransport(), cle.getLgn())) {
						askForStartConnection(cle.getTransport(), cle.getLgn());
					} else {
						sendMediaFile();
					}
				}

			}
			break;
		case R.id.menuTemplates:
			if (dialog != null) {

				FlurryManager.logAction("templates", FLURRY_STATISTIC_SOURCE_ID);

				TemplatesActivity.show(getActivity(), dialog.getDialogKey());
			}
			break;
		case R.id.menuSetTopic:
			if (dialog != null) {
				if (IMplusApp.getTransport().isDisabled(dialog.getTransport(), dialog.getLogin())) {
					saveMessage();
					shownToast = Informer.showNormalToast(getActivity(), shownToast,
							getString(R.string.cant_perfom_action_ransport_is_disabled, getString(R.string.set_topic_for_skype), dialog.getLogin()), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY,
							0, 0);
				} else if (!IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin())
						&& !IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin())) {
					MainActivity.askForStartConnection(dialog.getTransport(), dialog.getLogin());
				} else {
					Activity a = getActivity();
					if (a != null) {

						FlurryManager.logAction("set-topic", FLURRY_STATISTIC_SOURCE_ID);

						if (!a.isFinishing())
							a.showDialog(10);
					}
				}
			}
			break;
		case R.id.menuAddToContacts:
			if (cle != null) {

				FlurryManager.logAction("add-to-contacts", FLURRY_STATISTIC_SOURCE_ID);

				// Only Beep contacts are added, through the device address book with the contact
				// id as the phone number.
				if (TransportDescriptor.isBeep(cle.getTransport())) {
					//using Android AddressBook
					try {
						Intent insertIntent = new Intent(Intent.ACTION_INSERT);
						insertIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
						insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cle.getID());
						final int PICK_CONTACT = 100;
						startActivityForResult(insertIntent, PICK_CONTACT);
					} catch (ActivityNotFoundException ex) {
						Logger.i("can't add contact to device CL. ignore");
					}
				}
			}
			break;

		case R.id.menuHistory:
			if (dialog != null) {

				FlurryManager.logAction("history", FLURRY_STATISTIC_SOURCE_ID);

				dialog.saveMessages();
				Intent i = new Intent(getActivity(), HistoryActivity.class);
				i.putExtra(ChatFragment.DIALOG_ID, dialog.getDialogKey());
				i.putExtra("startfromvcl", false);
				startActivity(i);
			}
			break;
		case R.id.menuClearMessages:

			showClearMessagesDialog();

			break;

		case R.id.menuParticipants:
			FlurryManager.logAction("participants", FLURRY_STATISTIC_SOURCE_ID);
			showChatInfo();
			break;
		case R.id.menuLeaveConference:
			if (dialog != null) {
				if (IMplusApp.getTransport().isDisabled(dialog.getTransport(), dialog.getLogin())) {
					saveMessage();
					shownToast = Informer.showNormalToast(getActivity(), shownToast,
							getString(R.string.cant_perfom_action_ransport_is_disabled, getString(R.string.leave_conference), dialog.getLogin()), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY, 0,
							0);
				} else if (!IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin()) && !IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin())) {
					MainActivity.askForStartConnection(dialog.getTransport(), dialog.getLogin());
				} else {
					closeConference();
				}
			}
			break;
		case R.id.menuDestroyRoom:
			destroyRoom();
			break;
		// Hides a conference and reports the dialog closed without closing it through
		// MessageManager. The chat list refreshes even with no dialog.
		case R.id.menuContextHide:
			if (dialog != null) {
				String dialogKey = dialog.getDialogKey();
				if (dialog.isConference()) {
					ChatsFragment.doHideConference(dialog);
				}
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().onChatClosed(dialogKey);
				}
				MessageManager.getInstance().callDialogClosed(dialogKey);
			}
			ChatsFragment.refreshIfActive();
			break;

		case R.id.chatMenuBlockContact:
			if (cle != null) {

				// Blocking happens only after the confirmation from ContactsFragment. On tablets
				// the contact and chat lists are invalidated too.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MessageManager.getInstance().blockContact(cle);
						notifyInvalidateDataForMessageAdapter();
						if (IMplusApp.isTabletUI()) {
							ContactsFragment.notifyInvalidateDataForContactsAdapter();
							ChatsFragment.notifyInvalidateDataForChatsAdapter();
						}
					}
				};
				ContactsFragment.showBlockContactDialog(cle, getActivity(), positiveListener);
			}
			break;

		case R.id.chatMenuUnblockContact:
			if (cle != null) {

				ContactsFragment.unBlockContact(cle);
				notifyInvalidateDataForMessageAdapter();
				if (IMplusApp.isTabletUI()) {
					ContactsFragment.notifyInvalidateDataForContactsAdapter();
					ChatsFragment.notifyInvalidateDataForChatsAdapter();
				}
			}
			break;

		case R.id.chatMenuCreateShortcut:
			addShortcutForDialog();
			break;
		}
	}

	public static ChatFragment getInstance() {
		return instance;
	}

	/**
	 * Shows the leave confirmation unless it is turned off, in which case the conference is left
	 * at once.
	 */
	public void closeConference() {

		FlurryManager.logAction("leave-conf", FLURRY_STATISTIC_SOURCE_ID);

		if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
			Activity activity = getActivity();
			if (activity != null) {
				Dialog d = IMplusActivity.createLeaveConferenceDialog(activity, dialog);

				if (!activity.isFinishing())
					d.show();
			}
		} else
			dialog.leaveConference();
	}

	/**
	 * Uses the same confirmation setting as leaving a conference.
	 */
	public void destroyRoom() {
		if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
			Activity activity = getActivity();
			if (activity != null) {
				Dialog d = IMplusActivity.createDestroyRoomDialog(activity, dialog);
				if (!activity.isFinishing())
					d.show();
			}
		} else
			dialog.destroyRoom();
	}

	public boolean isCalledFromContacts() {
		return isCalledFromContacts;
	}

	private void hideTypingNotification() {
		hideTypingNotification(chatPagerAdapter.getCount());
	}

	/**
	 * Clears the dialog's typing state and the stop timer and stops the animation. The page
	 * indicator comes back when more than one page is open.
	 */
	private void hideTypingNotification(int todayDialogsCount) {
		if (dialog != null) {
			dialog.stopAllTyping();
		}
		stopTimerForHideTypingNotification();
		if (typingIcon != null) {
			typingIcon.setVisibility(View.GONE);
		}
		if (typingAnimation != null) {
			typingAnimation.stop();
			typingAnimation = null;
		}
		typingText.setVisibility(View.GONE);
		typingText.setText("");
		if (todayDialogsCount > 1) {
			dialogListPosition.setVisibility(View.VISIBLE);
		}
		panelBottom.invalidate();
	}

	private void stopTimerForHideTypingNotification() {

		if (taskStopTyping != null) {
			taskStopTyping.cancel();
			taskStopTyping = null;
		}
	}

	/**
	 * Names the typing user only when the last typing user key belongs to a dialog member;
	 * otherwise the name stays empty. For WithoutStop transports the auto-hide timer is armed,
	 * since no stop notice will arrive.
	 */
	private void showTypingNotification() {

		if (dialog != null && SettingsManager.isTypingNotificationsEnabled()) {
			if (typingIcon != null) {
				typingIcon.setVisibility(View.VISIBLE);
				if (typingAnimation == null) {
					// The icon background set from ThemeUtils.getTypingAnimation in
					// onActivityCreated is cast to AnimationDrawable.
					typingAnimation = (AnimationDrawable) typingIcon.getBackground();
					typingAnimation.start();
				}
			}
			typingText.setVisibility(View.VISIBLE);
			Vector<String> users = dialog.getUsers();
			String typingUser = "";
			String typingUserKey = dialog.getCleKeyOfLastTypingUser();
			if (users.contains(typingUserKey)) {
				ContactListElement typingUserCle = IMplusApp.getContactList().get(typingUserKey);
				if (typingUserCle != null) {
					typingUser = typingUserCle.getName();
				}
			}
			typingText.setText(" " + IMplusApp.getInstance().getResources().getString(R.string.peer_is_typing, typingUser));
			dialogListPosition.setVisibility(View.GONE);
			panelBottom.invalidate();
			if (IMplusApp.getTransport().getTrTypingSupport(dialog.getTransport()) == TransportManager.TransportTypingMode.WithoutStop) {
				scheduleStopSendTypingTimer();
			}
		}
	}

	/**
	 * Called from the typing timer thread as well. dialog and cle are copied first, so a
	 * concurrent reset on the main thread cannot turn them null halfway through. Conferences send
	 * the dialog id, one-to-one chats null.
	 */
	private void stopSendTyping() {
		DialogContent dlgCopy = this.dialog;
		ContactListElement cleCopy = this.cle;
		if (cleCopy != null && dlgCopy != null && SettingsManager.isTypingNotificationsEnabled() && IMplusApp.getTransport().isConnected(cleCopy.getTransport(), cleCopy.getLgn())) {
			IMplusApp.getTransport().sendTyping(cleCopy.getTransport(), cleCopy.getLgn(), cleCopy.getID(), dlgCopy.isConference() ? dlgCopy.getDialogID() : null, true);
			dlgCopy.resetLastSendTyping();
		}
	}

	/**
	 * Sends a start notice only with typing notifications enabled and the transport connected,
	 * then records the send time that onTextChanged compares against.
	 */
	private void startSendTyping() {
		if (cle != null && dialog != null && SettingsManager.isTypingNotificationsEnabled() && IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
			DialogContent dlgCopy = dialog;
			ContactListElement cleCopy = cle;
			IMplusApp.getTransport().sendTyping(cleCopy.getTransport(), cleCopy.getLgn(), cleCopy.getID(), dlgCopy.isConference() ? dlgCopy.getDialogID() : null, false);
			dlgCopy.updateLastSendTyping();
		}
	}

	/**
	 * Looks at the first member of a Beep dialog. Only a member not connected to Beep triggers a
	 * user-info request; a connected one just redraws the header, which then shows the online
	 * text.
	 */
	private void requestUserInfo() {
		if (dialog != null && TransportDescriptor.isBeep(dialog.getTransport())) {
			Vector<String> users = dialog.getUsers();
			if (users != null && users.size() > 0) {
				ContactListElement cle = IMplusApp.getContactList().getElement(users.get(0));
				if (cle != null && !cle.isConnectedToBeep()) {
					TransportManager.getUserInfo(dialog.getTransport(), cle.getID(), cle.getLgn(), true);
				} else {
					IMplusApp.mHandler.post(new Runnable() {
						public void run() {
							updateTopPanel();
						}
					});
				}
			}
		}
	}

	/**
	 * Formats the lastSeen entry and redraws the header on the main thread.
	 */
	private void setLastSeen(UserInfo userInfo) {
		if (userInfo != null && userInfo.getHashtable().containsKey("lastSeen")) {
			lastSeen = parseLastSeen(userInfo.getHashtable().get("lastSeen"));
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					updateTopPanel();
				}
			});
		}
	}

	/**
	 * Shifts the server time by Utils.getGateDiff, then formats the label, the long date and the
	 * time. A value of 1000 with a diff of 200 formats instant 800 ms. Text that is not a number
	 * is returned unchanged.
	 */
	private String parseLastSeen(String val) {
		try {
			long lastSeen = Long.parseLong(val) - Utils.getGateDiff();
			DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(IMplusApp.getInstance().getApplicationContext());
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(IMplusApp.getInstance().getApplicationContext());
			StringBuffer buffer = new StringBuffer();
			buffer.append(getString(R.string.beep_user_last_seen));
			buffer.append(" ");
			buffer.append(dateFormat.format(lastSeen));
			buffer.append(", ");
			buffer.append(timeFormat.format(lastSeen));
			val = buffer.toString();
		} catch (NumberFormatException e) {
			Logger.d("lastSeen parse error", e);
		}
		return val;
	}

	/**
	 * Replaces the current selection, or inserts at the cursor when start equals end. min and max
	 * handle a backwards selection, so 7..3 replaces characters 3 to 7. With no known cursor (-1)
	 * the text is appended at the end. The draft is saved afterwards.
	 */
	public void insertTextIntoMessageBox(String textToInsert) {
		if (message_box != null) {
			int start = message_box.getSelectionStart();
			int end = message_box.getSelectionEnd();

			if (start == -1 || end == -1) {

				// if focus not into chat view, insert text into the end
				message_box.append(textToInsert);
				message_box.setSelection(message_box.length());
			} else {
				message_box.getText().replace(Math.min(start, end), Math.max(start, end), textToInsert, 0, textToInsert.length());
			}
			saveMessage();
			message_box.requestFocus();
		}
	}

	public void setCurrentTabTag(String tag) {
		currentTabTag = tag;
	}

	/**
	 * Shows the rage-face button only when that tab is selected and the feature is enabled.
	 */
	public void updateSmileButtonImage() {
		if (smileButton != null) {
			if (currentTabTag.equals(SmilesTabsFragmentActivity.RAGE_FACES_TAB_TAG) && SettingsManager.isRageFacesEnabled()) {
				smileButton.setBackgroundResource(ThemeUtils.getRageButton());
			} else {
				smileButton.setBackgroundResource(ThemeUtils.getSmileButton());
			}
		}
	}

	public static boolean isActive() {
		return isActive;
	}

	/**
	 * Sends the launcher install broadcast for a shortcut that opens MainActivity on this chat.
	 * The duplicate extra is false, and the name and icon come from the dialog.
	 */
	private void addShortcutForDialog() {
		new SafeAlertDialog.Builder(getActivity(), "Create shortcut dialog")
				.setMessage(getString(R.string.shure_add_shortcut_dialog, dialog.isConference() ? getString(R.string.conference) : getString(R.string.dialog)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						Intent shortcutIntent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						shortcutIntent.putExtra(ChatFragment.DIALOG_ID, dialog.getDialogKey());
						shortcutIntent.putExtra("CLE_ID", dialog.getCleOwnerDialog());
						shortcutIntent.putExtra("open_tab", "chat");

						Intent addIntent = new Intent();
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, dialog.getTopic());
						addIntent.putExtra("duplicate", false);
						addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, AvatarManager.getAvatarWithTransportIconForShortcut(dialog));
						addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						getActivity().getApplicationContext().sendBroadcast(addIntent);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * After confirmation, clears messages on the server for the conference or the contact, then
	 * the stored messages, the message buffers and the visible list.
	 */
	private void showClearMessagesDialog() {
		new SafeAlertDialog.Builder(getActivity(), "Clear messages")
				.setMessage(getString(R.string.shure_clear_messages, dialog.isConference() ? getString(R.string.conference) : getString(R.string.dialog)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						DialogContent dlg = dialog;
						if (dlg != null) {
							if (dlg.isConference()) {
								IMplusApp.getTransport().clearMessagesInBeepConference(dialog.getTransport(), dialog.getLogin(), dialog.getDialogID());
							} else {
								IMplusApp.getTransport().clearMessagesInBeepDialog(dialog.getTransport(), dialog.getLogin(), cle.getID());
							}
							MessageManager.getInstance().clearMessagesASync(cle, dlg);
							dlg.getMessages().clear();
							dlg.clearBufferedMessages();
							getMessageAdapter().clear();
						}

					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Asks the transport for the public key of the first member of a new-style Beep dialog.
	 */
	private void requestUserKey() {
		if (dialog != null && TransportDescriptor.isBeepNew(dialog.getTransport())) {
			Vector<String> users = dialog.getUsers();
			if (users != null && users.size() > 0) {
				ContactListElement cle = IMplusApp.getContactList().getElement(users.get(0));
				if (cle != null) {
					IMplusApp.getTransport().sendGetContactPublicKey(dialog.getTransport(), cle.getLgn(), cle.getID());
				}
			}
		}
	}

	/**
	 * Shows the secure indicator icon at the right end of the box whenever a dialog is open, and
	 * removes every drawable otherwise.
	 */
	public void updateSecureIndicator() {
		if (dialog != null) {
			message_box.setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeUtils.getOTRTextfieldIndicatorIcon(), 0);
		} else {
			message_box.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
}
