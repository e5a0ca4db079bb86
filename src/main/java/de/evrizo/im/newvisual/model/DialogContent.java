package de.evrizo.im.newvisual.model;

import android.annotation.SuppressLint;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class DialogContent {

	private static final int MAX_MESSAGES_BUFFER_SIZE=5;
	// number of latest messages checked for duplicates
	private static int MESSAGES_TO_COMPARE = 20;
	
	private char transport = '?';
	private String login;
	
	private String dialogKey;
	private String dialogID;
	private boolean isConference;
	private Vector<String> users;
	private Vector<Message> messages;
	private boolean isContinueable;
	private boolean isPersistent;
	private volatile int newMessageCount = 0;
	private long lastModified;
	private long lastSendTyping;
	private String lastUnreadMessage = null;
	private boolean isOTREnabled;
	
	private boolean isFromSearch;
	
	private boolean modifided;
	/**
	 * Created on first buffered message. It stays null while nothing needs saving.
	 */
	private LinkedBlockingQueue<Message> bufferMessages = null;
	private String conferenceTopic = null;
	private boolean isHidden = false;
	
	private String lastTypingUserCleKey = "";
	private long lastTypingUserTime =0L;
	
	// for debug purpose - to possible trace of error
	private int countRecordsInDB=0;
	private String whereCreated="";
	
	private boolean checked;
	private boolean isInvited;
	
	public DialogContent(String cleKey, char tr, String lgn, String dialgoID, String where) {
		whereCreated = where;
		
		users = new Vector<String>(1, 2);
		messages = new Vector<Message>(30, 30);
		
		if (!StringUtils.isEmpty(cleKey))
			addUser(cleKey);
		dialogID = dialgoID;
		isContinueable = true;
		lastModified = System.currentTimeMillis();
		lastSendTyping = 0L;
		transport = tr;
		login = lgn;
		dialogKey = generateDialogKey(tr, lgn, dialgoID);
		
		Logger.d("ctor DlgCntnt: dlgId=" + dialgoID + ", src: " + where);
		setModifided(true);
		setChecked(true);
	}
	
	public DialogContent(char tr, String lgn, String dialgoID, String where) {
		whereCreated = where;
				
		users = new Vector<String>(1, 2);
		messages = new Vector<Message>(30, 30);
		dialogID = dialgoID;
		isContinueable = true;
		lastModified = System.currentTimeMillis();
		lastSendTyping = 0L;
		transport = tr;
		login = lgn;
		dialogKey = generateDialogKey(tr, lgn, dialgoID);
		Logger.d("ctor DlgCntnt: dlgId=" + dialgoID + ", src: " + where);
		
		setModifided(true);
		setChecked(true);
	}
	 

	public boolean isOTREnabled() {
		return isOTREnabled;
	}

	public void setOTREnabled(boolean isOTREnabled) {
		this.isOTREnabled = isOTREnabled;
	}

	public boolean isModifided() {
		return modifided;
	}

	public void setModifided(boolean modifided) {
		this.modifided = modifided;
	}

	public String getDialogID() {
		return dialogID;
	}
	
	
	public static String generateDialogKey(char transport, String login, String dialogID){
		// The login length is written before the login so that keys stay distinct even when a
		// login contains "-". For example, 'J', "a-b", "c" gives "***J3-a-b-c", while 'J', "a",
		// "b-c" gives "***J1-a-b-c".
		return "***" + transport + login.length() + "-" + login + "-" + dialogID;
	}
	
	public static String generateDialogKey(ContactListElement cle, String dialogID) {
		return generateDialogKey(cle.getTransport(), cle.getLgn(), dialogID);
	}
		
	
	
	public boolean isFromSearch() {
		return isFromSearch;
	}
	
	public void setFromSearch(boolean isFromSearch) {
		this.isFromSearch = isFromSearch;
	}
	
	public String getDialogKey() {
		return dialogKey;
	}

	public void setDialogID(String dialogID) {
		// Only a real change marks the dialog modified. The key is rebuilt from the current
		// transport and login.
		if (!StringUtils.equals(this.dialogID, dialogID)) setModifided(true);
		
		this.dialogID = dialogID;		
		if (transport == '?' || StringUtils.isEmpty(dialogID))
			Logger.d("Set dialogId for dialog with tr: " + transport + " ID: " + dialogID);
		
		
			this.dialogKey = DialogContent.generateDialogKey(transport, login, dialogID);	
			
		
	}

	public void addUser(String cleKey) {
		if (IMplusApp.getContactList().containsKey(cleKey)) {
			synchronized (users) {
				if (!users.contains(cleKey)) {
					// The first user added fixes the dialog's login and transport. Keys not in the
					// contact list, and keys already present, are ignored.
					if (users.isEmpty()) {
						ContactListElement cle = IMplusApp.getContactList().get(cleKey);
						login = cle.getLgn();
						transport = cle.getTransport();
					}
					users.add(cleKey);
					setModifided(true);
				}
			}
			
		}
	}
	
	public boolean hasUser(ContactListElement cle) {
		return users.contains(cle.getKey());
	}

	public boolean isConference() {
		// A dialog counts as a conference only if the transport supports conferences, even when it
		// has several users.
		return (isConference || users.size()>1) && TransportDescriptor.isServiceSupportConference(transport);
	}

	public Vector<String> getUsers(){
		return users;
	}
	
	public void setConference(boolean isConference) {
		if (this.isConference != isConference) setModifided(true);
		this.isConference = isConference;
	}

	public boolean isContinueable() {
		return isContinueable;
	}
	
	public boolean isPersistent() {
		return isPersistent;
	}

	public void setContinuable(boolean isContinueable) {
		if (this.isContinueable != isContinueable) setModifided(true);
		this.isContinueable = isContinueable;
	}

	public boolean addMessage(Message message) {
		boolean rez = false;
		setModifided(true);
		synchronized (messages) {
			// A message from the user currently shown as typing ends the typing state. After the
			// 60 s window the typing key is "", so only a non-expired typing user matches.
			if (message.getKey().equals(getCleKeyOfLastTypingUser())) 
				stopAllTyping();
			
			//check if received message (TextMessage) has received duplicated.
			String strMsgId = message.getMsgId();
			//if field MsgId is not empty in TextMessage search for message with same MsgId but 
			//don't compare for each message but only for <messages_to_compare> latest
			if(StringUtils.isNotEmpty(strMsgId)){
				int messlen;
				if (messages.size() < MESSAGES_TO_COMPARE){
					messlen = 0;
				}else {
					messlen = messages.size() - MESSAGES_TO_COMPARE;
				}
				// Only the newest MESSAGES_TO_COMPARE entries are scanned. With 50 messages that
				// is indices 49 down to 30.
				for(int i = messages.size()-1; i >= messlen; i--){
					Message m = messages.get(i);
					String strExistingMsgId = m.getMsgId();
					// A repeat needs the same non-empty msgId and the same type. A longer text
					// completes the stored message in place. Either way the call returns false,
					// and the incoming message is neither inserted nor buffered.
					if (StringUtils.isNotEmpty(strExistingMsgId) && strExistingMsgId.equals(strMsgId) && m.getType()==message.getType()){					
						// if text of received message has more length than in dialog - message is partial and should be replaced with previous
						// #1 we just replacing existing message text by new text.
						if (message.getText().length() > m.getText().length()) {
							Logger.d("Message text expanded, msgID: " + strMsgId);
							m.setText(message.getText());
						} else {
							Logger.w("Duplicate message detected and skipped with msgID:" +strMsgId +" from " + message.getKey());							
						}
						return rez;
						}				
				}
			}			
			
			long date = message.getDate();
			int i;
			// Walks back to the last message dated at or before the new one and inserts right
			// after it, so the list stays ordered by date and equal dates keep arrival order. For
			// example, dates [10,20,30] plus a new 20 stops at index 1, inserts at 2 and gives
			// [10,20,20,30].
			for(i=messages.size()-1;i>=0;--i)
				if(messages.get(i).getDate()<=date)
					break;
			
			// After the loop i is at least -1, so ++i is at least 0. 0 means "older than
			// everything". messages.size() means "newest", which falls through to add().
			if(++i>=0 && i<messages.size())
				messages.insertElementAt(message, i);
			else
				messages.add(message);
			
			// Only unsaved messages bump lastModified. Messages restored from the DB therefore do
			// not move the dialog in time-sorted lists.
			if(!message.isSaved())
				updateLastModified();	
			
			addMsgToBuffer(message);
			
			rez = true;
			return rez;
		}	
	}
	
	public void addSystemMessage(Message systemMsg) {
		
		synchronized (messages) {
			Message msg = null;
			if (!messages.isEmpty()) msg = messages.lastElement(); 
			// A SYSTEM message without a msgId is not followed by another one. Any other last
			// message, or an empty list, lets it be added.
			if (msg == null || msg.getType() != Message.SYSTEM ||
					StringUtils.isNotEmpty(msg.getMsgId())) {
				addMessage(systemMsg);
				}
		}
	}
	
	public void removeSystemMessage(String msgId) {
		if (msgId == null) return;

		
		synchronized (messages) {
			Message msg = null;
			if (!messages.isEmpty()) msg = messages.lastElement(); 
			// Only the last message is removed, and only if it has type SYSTEM and the given id.
			// Earlier matches stay.
			if (msg != null && msg.getType() == Message.SYSTEM) {
                String msgIdx = msg.getMsgId();
				if (msgIdx != null && msgId.equals( msgIdx)) 
				    messages.remove(msg); 
			}
		}
	}

	public Vector<Message> getMessages() {
		return messages;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}
	public void incDlgNewMessageCount(int cnt) {
		// The flag is true only when this dialog goes from no unread messages to some. It must be
		// computed before the count is increased.
		MainActivity.incTotalNewMessageCount(cnt, newMessageCount == 0 && cnt > 0);
		newMessageCount += cnt;
	}
	public void decDlgNewMessageCount(int cnt) {
		newMessageCount -= cnt;
		// Computed after subtracting, so the flag is true once this dialog's count reaches zero or
		// below.
		MainActivity.decTotalNewMessageCount(cnt, newMessageCount <= 0);
	}
	
	private int getMessageDeleteCount() {
		// This function must return value >0 if message list was modified by deleting some messages 
		return 0;
	}

	public void resetNewMessagesCount() {
		// The total is reduced before the local count is zeroed. The flag is true only if there
		// were unread messages.
		MainActivity.decTotalNewMessageCount(newMessageCount, newMessageCount > 0);
		newMessageCount = 0;
		boolean update = false;
		Enumeration<Message> msgs =  messages.elements();
		while(msgs.hasMoreElements()) {
			Message message = msgs.nextElement();
			if (!message.isRead()) update = true;			
			message.setRead(true);
		}
		// The DB read state is updated, on a separate thread, only if at least one message was
		// actually unread.
		if (update) {
			setModifided(true);
			new Thread(new Runnable() {
				public void run() {
					MessageManager.getInstance().updateReadState(getDialogID(), transport, login, true);
				}
			},"reset-new-msg-count").start();
		}
	}
	
	public String getCleOwnerDialog() {
		String cleKey = null;
		
		synchronized (users) {
			if(users.size() > 0){				
				// The owner is always users[0]. Returns null when there are no users.
				cleKey = users.get(0);
			}
		}
			return cleKey;
	}
	
	public void setCleOwnerDialog(ContactListElement newOwner) {
		if (IMplusApp.getContactList().containsKey(newOwner.getKey())){
			synchronized (users) {
				if(users.size() > 0) {
					//if new owner is already in the list it is moved to the first position
					if (hasUser(newOwner)) {
						// An existing owner is moved to the front rather than added twice.
						// Transport and login then follow the new owner.
						int index = users.indexOf(newOwner.getKey());
						users.remove(index);
						users.add(0, newOwner.getKey());				
					} else {
						users.add(0, newOwner.getKey());
					}					
				} else {
					users.add(newOwner.getKey());
				}
				transport = newOwner.getTransport();
				login = newOwner.getLgn();
				
				// Only a non-conference dialog takes the owner's name as its topic.
				if (!isConference()) setTopic(newOwner.getName());
				setModifided(true);
			}
		}
	}	
	
	public String getLastUnreadMessage() {
		return lastUnreadMessage;
	}

	public void setLastUnreadMessage(String lastUnreadMessage) {
		this.lastUnreadMessage = lastUnreadMessage;
	}
	
	public String getDialogUser() {
		// Returns null unless the dialog has exactly one user.
		return users.size() == 1 ? getCleOwnerDialog():null;
	}
	
	private String createTitleText() {
		String strElement=null;
		
		// Iterates a copy so the users vector is not locked while names are looked up.
		Vector<String> cloneUsers = (Vector<String>)users.clone();
		Enumeration<String> enumeration = cloneUsers.elements();
		int userCnt = cloneUsers.size();
		StringBuilder buf = new StringBuilder(userCnt * 20);
		ContactListElement cle;
		boolean firstElement = true;
		
		while (enumeration.hasMoreElements()) {			
			strElement = enumeration.nextElement();
			cle = IMplusApp.getContactList().getElement(strElement);			
			if (cle != null) {
				// With several users the first resolved name gets a "{n} " prefix and the rest " /
				// ". Three users A, B, C give "{3} A / B / C". n counts all keys, including ones
				// not found in the contact list.
				if (userCnt > 1) {
					if (firstElement)
						buf.append("{").append(userCnt).append("} ");
					else 
						buf.append(" / ");
				}
				
				buf.append(cle.getName());
				firstElement = false;
			}			
		}
		
		//if there are no users we have to get information from another way
		return userCnt == 0 && isConference() ? this.dialogID : buf.toString();
	}
	
	public void setTopic(String topic) {		
		if (!StringUtils.equals(conferenceTopic, topic)) setModifided(true);
		// A topic equal to the dialog ID is not stored, so the title falls back to the generated
		// user list.
		if (!StringUtils.equals(topic, this.dialogID))
			conferenceTopic = topic;
	}
	
	public String getTopic() {
		return StringUtils.isEmpty(conferenceTopic) ? createTitleText(): conferenceTopic;
	}
	
	private void addMsgToBuffer(Message message) { 
		
		if (message == null) return;
		
		if (message.isSaved()) return;
		
		if (!SettingsManager.isSaveHistoryEnabled()) {
			Logger.i("Message will NOT be saved, because saving of history is disabled in Settings, msg: " + message);
			return;
		}
		
		if (bufferMessages == null) {
			bufferMessages = new LinkedBlockingQueue<Message>();
		}
		
		// A message already queued is not queued twice.
		if (!bufferMessages.contains(message)) {
			bufferMessages.add(message);
		}
		
		// Buffered messages are flushed to the DB once 5 are pending, or at once while the app is
		// in the background.
		if (bufferMessages.size() >= MAX_MESSAGES_BUFFER_SIZE || Utils.isApplicationInBackground()) 
			saveMessages();
	}
	
	/**
	 * Save all messages which are unsaved to history in DB
	 */
	public void saveMessages() {
		// Saving needs at least one user. Without one the buffer is left as is, to be flushed by a
		// later call.
		if (users.size() == 0) {
			//Do nothing because there are no users exception
			Logger.w("can't save buffered messages in DB because users size == 0, dialog: " + this.toString());
			return;
		}
		
		if(bufferMessages == null || bufferMessages.size() <= 0) {
			return;
		}
		
		final ArrayList<Message> msgs2save = new ArrayList<Message>(MAX_MESSAGES_BUFFER_SIZE);
		long currentTimeMillis = System.currentTimeMillis(); 
		Message msg; 
		while(bufferMessages.size() > 0) {
			msg = bufferMessages.poll();
			// The buffer is drained fully. Already-saved messages and those whose TTL has passed
			// are dropped. A TTL of 0 means no expiry.
			if (msg != null && !msg.isSaved() && (msg.getTTLExpirationTime() == 0 || msg.getTTLExpirationTime() > currentTimeMillis)) {
				msgs2save.add(msg);
			}
		}
		if (msgs2save.size() > 0) {		
			// Storing runs off the calling thread. msgs2save is not touched again here after the
			// thread starts.
			new Thread("save-msgs-in-dlg"){
				public void run() {
					Logger.d("saveMessages in dlg: " + dialogID + ", msgCnt:  " + msgs2save.size());
					MessageManager.getInstance().storeMessages(DialogContent.this, msgs2save);
				}
			}.start();
		}
	}
	
	/**
	 * Saves conference or dialog to DB
	 * 
	 * @param doSaveInDB
	 *            - control is DB action will be performed a not. Call it with true from UI component and with false for dialogs other
	 *            than active dialogs
	 * @return Thread which make a saving to storage otherwise null
	 */
	public Thread onPauseDialog(final boolean doSaveInDB) {
		Thread thread = null;
		if (isModifided()) {
			// Buffered messages are flushed whatever doSaveInDB is. A conference is saved either
			// way, and a single chat only with messages and doSaveInDB. The modified flag is left
			// set. Returns null when nothing was started.
			saveMessages();
			if (isConference()) {
				thread = new Thread("on-pause-conf-dialog") {
					public void run() {
						Logger.d("Saving conf: " + dialogID);
						ConferenceStore.getInstance().saveDialog(DialogContent.this);				
					}
				};
				
				thread.start();
			} else if (messages.size() > 0 && doSaveInDB) {
				thread = new Thread("on-pause-dialog") {
					public void run() {
						Logger.d("Saving single-chat: " + dialogID);
						DialogStore.getInstance().saveDialog(DialogContent.this);				
					}
				};
				thread.start();
			}
		}
		return thread;
	}


	/**
	 * Saves conference or dialog to DB
	 * 
	 * @param doSaveInDB
	 *            - control is DB action will be performed a not. Call it with true from UI component and with false for dialogs other
	 *            than active dialogs
	 * @return Thread which make a saving to storage otherwise null
	 */
	public Thread onCloseDialog(final boolean doSaveInDB) {
		Thread thread = null;
		if (isModifided()) {
			// Same rules as onPauseDialog. The caller can join the returned thread.
			saveMessages();			
			if (isConference()) {
				thread = new Thread("on-close-conf-dialog") {
					public void run() {
						Logger.d("Saving conf: " + dialogID);
						
						if (TransportDescriptor.isServiceSupportXMPPConference(transport) && !isPersistent()) {
						}
						ConferenceStore.getInstance().saveDialog(DialogContent.this);				
					}
				};
				thread.start();
			} else if (messages.size() > 0 && doSaveInDB) {
				thread = new Thread("on-close-dialog") {
					public void run() {
						Logger.d("Saving single-chat: " + dialogID);
						DialogStore.getInstance().saveDialog(DialogContent.this);				
					}
				};
				thread.start();
			}
		}
		return thread;
	}
	
	public void userLeftConversation(ContactListElement cle) {	
		synchronized (users) {
		
			if (users.indexOf(cle.getKey()) != -1){
				users.remove(cle.getKey());				
				// When the last user leaves, an XMPP room stays continuable. Other transports are
				// closed for continuation.
				if (users.size() == 0) {				
					if (TransportDescriptor.isServiceSupportXMPPConference(transport)) {
						Logger.d("XMPP room is empty now");
						isContinueable = true;
					} else {
						isContinueable = false;
					}
				}
				// The leaving contact loses this dialog and its unread count for it.
				cle.removeDialogByID(dialogID);
				cle.decNewMessages(dialogID);
				setModifided(true);
			}			
		}
	}
	
	public String getLogin() {
		return login;
	}	
	
	public char getTransport() {
		return transport;
	}

	/**
	 * Depends on service and dialog type this function leaves current conversation if it is needed
	 */
	public boolean needToLeaveConference() {
		// Leave only a continuable conference whose transport cannot keep it open, or which is not
		// persistent.
		return (isConference() && isContinueable && (!TransportDescriptor.isServiceSupportContinousConference(transport) || !isPersistent()));
	}
	
	public void leaveConference() {
		Logger.d("Leave Conf, id: " + getDialogID() + ", lgn: " + getLogin() + ", tr: " + getTransport() + ", topic: " + getTopic());
		
		if (getMessages() != null) 
			Logger.d(" - conf msg's: " + getMessages().size() + ", conf new msg's: " + getNewMessageCount());
		
		if (transport == 'S')
			IMplusApp.getTransport().leaveBeepConference(transport, login, dialogID);
		else		
			IMplusApp.getTransport().leaveConference(transport, login, dialogID);
		// Marked non-continuable before the dialog is removed from DialogManager.
		setContinuable(false);
		
		DialogManager.removeDialog(this, true);
	}
	
	public void destroyRoom() {
		Logger.d("Destroy room, id: " + getDialogID() + ", lgn: " + getLogin() + ", tr: " + getTransport() + ", topic: " + getTopic());
		
		if (getMessages() != null) 
			Logger.d(" - conf msg's: " + getMessages().size() + ", conf new msg's: " + getNewMessageCount());
		
		IMplusApp.getTransport().destroyXMPPConferenceRoom(transport, login, dialogID);	
		setContinuable(false);
	
		DialogManager.removeDialog(this, true);
	}
	
	public Message getLastMessage() {
		return !messages.isEmpty() ? messages.lastElement():null;		
	}
	
	public long getLastMessageTimeStamp() {
		return !messages.isEmpty() ? messages.lastElement().getDate() : 0;
	}
	
	public void setHidden(boolean isHidden) {
		if (this.isHidden != isHidden) setModifided(true);
		
		this.isHidden = isHidden;
	}
	
	public boolean isHidden(){
		return this.isHidden;
	}
	
	public void clearBufferedMessages(){
		if (bufferMessages != null) bufferMessages.clear();
	}
	
	public static Comparator<? super DialogContent> getComparator() {
	    // Default order is newest first, then title A to Z.
	    return getComparator(DialogContent.SortParameter.TIME_DESCENDING,
	            DialogContent.SortParameter.NAME_ASCENDING);
	}

	private static Comparator<DialogContent> getComparator(final DialogContent.SortParameter... sortParameters) {
		return new DialogRowComparator(sortParameters);
	}
	
	public enum SortParameter {
		TIME_ASCENDING, TIME_DESCENDING,
		NAME_ASCENDING, NAME_DESCENDING
	}
	
	private static class DialogRowComparator implements Comparator<DialogContent>{
		
		private final SortParameter[] parameters;
		
		public DialogRowComparator(final SortParameter[] parameters) {
			
			if (parameters.length < 1) {
				throw new IllegalArgumentException("Can't create DialogRowComparator without parameters");
			}
			
			this.parameters = parameters;
		}
		
		@Override
		public int compare(DialogContent dlg1, DialogContent dlg2) {
			int result = 0;
			
			if (dlg1 != null && dlg2 != null) {
				// Parameters are tried in order, and the first non-zero result decides.
				for (final DialogContent.SortParameter parameter : parameters) {
					switch (parameter) {
					case TIME_DESCENDING:
						// Arguments are swapped, so the most recently modified dialog comes first.
						result = Utils.compareLong(dlg2.getLastModified(), dlg1.getLastModified());
						break;
					case TIME_ASCENDING:
						result = Utils.compareLong(dlg1.getLastModified(), dlg2.getLastModified());
						break;
					case NAME_ASCENDING:
						result = getTitleSafe(dlg1).compareTo(getTitleSafe(dlg2));
						break;
					case NAME_DESCENDING:
					default:
						result = getTitleSafe(dlg2).compareTo(getTitleSafe(dlg1));
						break;
					}
					
					if (result != 0) {
						return result;
					}
				}
			} else {
				// null sorts before any dialog. Two nulls compare equal.
				if (dlg1 == null && dlg2 != null) {
					result = -1;
				} else if (dlg1 != null && dlg2 == null) {
					result = 1;
				}
			}
			
			return result;
		}
		
		@SuppressLint("DefaultLocale")
		private static String getTitleSafe(final DialogContent dialog) {
			// Titles are compared case-insensitively using the default locale. An empty topic
			// sorts as "".
			return StringUtils.isEmpty(dialog.getTopic()) ? "" : dialog.getTopic().toLowerCase();
		}
	};
	
	public long getLastModified() {
		return lastModified;
	}
	
	public void updateLastModified(){
		setModifided(true);
		lastModified = System.currentTimeMillis();		
	}

	public long getLastSendTyping() {
		return lastSendTyping;
	}
	
	public void updateLastSendTyping(){
		lastSendTyping = System.currentTimeMillis();
	}
	
	public void resetLastSendTyping(){
		lastSendTyping = 0L;
	}
	
	public void restoreLastMessagesFromDB(){
		//1. save messages to DB
		saveMessages();
		
		boolean hasMessages = false;
		
		long lastMessageDate = 0;
		int lastMessagePullSize = 0;
		
		if(messages.size() > 0){
			hasMessages = true;
			// Before clearing, remember the date of the oldest in-memory message and how many
			// there were. If the DB then holds fewer, a notice dated at that oldest date is added.
			lastMessageDate = messages.firstElement().getDate();
			lastMessagePullSize = messages.size();
		}
		
		messages.clear();			

		String ownerKey = getCleOwnerDialog();
		
		ContactListElement cle = null;
		if (ownerKey != null && IMplusApp.getContactList().containsKey(ownerKey))
			cle = IMplusApp.getContactList().get(ownerKey);

		
		countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, this);
		
		if(countRecordsInDB > 0){			
			if (countRecordsInDB < lastMessagePullSize) {
				String text = IMplusApp.getInstance().getResources().getString(R.string.messages_self_destructed_in_chat);
				Message msg = new Message(String.valueOf(lastMessageDate), Message.SYSTEM, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, lastMessageDate, true, true);
				addMessage(msg);
			}
			
			LinkedList<Message> messagesFromHistory = MessageManager.getInstance().getMessagesFromDB(cle, this, Long.MAX_VALUE);
			 
			
			if (messagesFromHistory != null) {
			    try {
			        int size = messagesFromHistory.size();
    				// History is walked from its end. addMessage puts each entry in date order
    				// regardless of this order.
    				for (int i = size - 1; i >= 0; i--) {
    					Message message = messagesFromHistory.get(i);
    					if (message != null) addMessage(message);
    				}
			    }
			    catch (Exception e) {
			        Logger.e("Restoring messages error", e);
			    }
			}
		} else {
			if(hasMessages && cle != null){
				String text = IMplusApp.getInstance().getResources().getString(R.string.messages_self_destructed_in_chat);
				Message msg = new Message(String.valueOf(lastMessageDate), Message.SYSTEM, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, lastMessageDate, true, true);
				addMessage(msg);
			}
		}
		
		// addMessage marks the dialog modified. A freshly restored dialog is reset to unmodified.
		setModifided(false);
	}	
	
	public void userStartTyping(String userCleKey){
		lastTypingUserCleKey = userCleKey;
		lastTypingUserTime = System.currentTimeMillis();
	}
	
	public void userStopTyping(String userCleKey){
		if(StringUtils.equals(userCleKey, lastTypingUserCleKey))
			stopAllTyping();
	}
	
	public void stopAllTyping(){
		lastTypingUserTime = 0L;
		lastTypingUserCleKey = "";
	}
	
	public String getCleKeyOfLastTypingUser(){
		return isPeerTyping() ? lastTypingUserCleKey : "";
	}
	
	public boolean isPeerTyping(){
		boolean typing = false;
		if(lastTypingUserTime != 0L){
			long currTime = System.currentTimeMillis();
			
			// Typing expires 60 s after the last start. Started at t, it is still typing at
			// t+60000 and not at t+60001.
			if((lastTypingUserTime + 60000L) >= currTime)
				typing = true;
		}
		return typing;
	}
	
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ID:").append(dialogID);
		sb.append(", from ").append(whereCreated);
		sb.append(", tr: ").append(transport);
		sb.append(", lgn: ").append(login);
		sb.append(", Conf: ").append(isConference);
		sb.append(", msgCount:").append(messages.size());
		return sb.toString();		
	}
	
	public void setLastModified(long value){
		this.lastModified = value;
	}	
	
	public Message findMessageById(String mesId) {
		Message msg;
		for(int i = messages.size()-1; i >= 0; i --) {
			msg = messages.get(i);
			if (msg != null && StringUtils.equals(msg.getMsgId(), mesId)) return msg; 
		}	
		
		return null;
	}
	
	
	public Message findOutgoingMessageById(String mesId) {
		Message msg;
		for(int i = messages.size()-1; i >= 0; i --) {
			msg = messages.get(i);
			if (msg != null && StringUtils.equals(msg.getMsgId(), mesId)) {
                if (msg.isOutgoing()){
                    return msg;
                }
			}
		}


		return null;
	}
	
	public boolean hasDialogMessageWithMsgId(String mesId) {
		Message msg = findMessageById(mesId);
		return msg != null;
	}
	
	public void setMessageStatus(String mesId, int newStatus) {
	    // Only outgoing messages receive status updates.
	    Message msg = findOutgoingMessageById(mesId);
	    
	    if (msg != null) {
	        int oldStatus = msg.getMessageStatus();
	        msg.setMessageStatus(newStatus);
	        
	        if (msg.getMessageStatus() !=oldStatus ) {
	        	// On a status change the message is flagged unsaved unless OTR is enabled, then
	        	// the new status is passed on.
	        	if (!isOTREnabled) msg.setSaved(false);
	        		 
	        	MessageManager.getInstance().setMessageStatus(msg);
	        }
	    } else{
            Logger.d("Message with msgId " + mesId + " not found");
        }
	}
	
	public void mergeData(DialogContent dialog){
		Vector<Message> messages = dialog.getMessages();
		Message m;
		int mSize = messages.size();
		// Merged messages go through addMessage, so msgId duplicates are skipped and date order is
		// kept.
		for(int i=0; i < mSize; i++){
			m = messages.get(i);
			addMessage(m);
		}
		
		// Called with both counts before they are combined. The other dialog's count is then
		// zeroed so unread messages are counted once.
		MainActivity.mergeCounter(dialog.getNewMessageCount(), getNewMessageCount());
		newMessageCount += dialog.getNewMessageCount();
		dialog.newMessageCount = 0;
		
		// Conference state, topic and last unread text are taken from the other dialog,
		// overwriting this one's.
		this.isConference = dialog.isConference;
		this.isContinueable = dialog.isContinueable;
		this.conferenceTopic = dialog.conferenceTopic;
		this.lastUnreadMessage = dialog.lastUnreadMessage;
		
		dialog.setModifided(true);
		setModifided(true);
		
		whereCreated += " && " + dialog.whereCreated;
	}
	
	public boolean isTodayDialog(Calendar todayCalendar) {
		Calendar lastModifiedCalendar = Calendar.getInstance();
		lastModifiedCalendar.setTimeInMillis(lastModified);		
		// Same day means the same year and day of year, each read in its own calendar's time zone.
		return (todayCalendar.get(Calendar.YEAR) == lastModifiedCalendar.get(Calendar.YEAR)) && 
				(todayCalendar.get(Calendar.DAY_OF_YEAR) == lastModifiedCalendar.get(Calendar.DAY_OF_YEAR));
	}

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DialogContent content = (DialogContent) o;

        // Dialogs are equal exactly when their dialog keys are equal, both possibly null.
        return !(dialogKey != null ? !dialogKey.equals(content.dialogKey) : content.dialogKey != null);

    }

	public void setPersistent(boolean isPersistent) {
		this.isPersistent = isPersistent;
	}

	public boolean wasInviteScreenShown() {
		return isInvited;
	}

	public void inviteScreenWasShown() {
		this.isInvited = true;
	}

	/**
	 * Function which returns true if dialog has at least one message and false otherwise 
	 */
	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	public boolean messageListWasModified() {		
		return getNewMessageCount() != 0 || getMessageDeleteCount() != 0;
	}
}
