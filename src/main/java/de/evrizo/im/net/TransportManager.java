package de.evrizo.im.net;

import android.accounts.Account;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepConference;
import de.evrizo.im.beep.BeepConferenceParser;
import de.evrizo.im.beep.BeepUserListParser;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.beep.secure.XMLMessageStructureParser;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.URLEncoderDecoder;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarDownloader;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The gate session: the accounts and their descriptors, one Poster for all of them, the commands
 * sent to the gate and the NetListener events made of what the gate answers. The wire forms are
 * those of the gate's spec (stubs/README.md, "Gate wire forms").
 */
public class TransportManager implements PosterListener {

	public static final Object DIALOG_SYNC_OBJECT = new Object();

	/** Beep messages are limited in the gate's frame; the text is sent encrypted and encoded. */
	private static final int MAX_MESSAGE_LENGTH = 4096;

	public enum TransportTypingMode { None, WithoutStop, WithStop }

	private static final Hashtable<String, UserInfo> userInfos = new Hashtable<String, UserInfo>();

	private final Hashtable<String, TransportDescriptor> descriptors = new Hashtable<String, TransportDescriptor>();
	private final Vector<NetListener> listeners = new Vector<NetListener>();
	private final SecureEncryptorDecryptor beepSecurity = new SecureEncryptorDecryptor();
	/**
	 * Incoming messages are decrypted on the Poster thread with ciphers of its own: beepSecurity's
	 * are meanwhile used by other threads (sending, files), and a Cipher is not thread-safe.
	 */
	private final SecureEncryptorDecryptor receiveSecurity = new SecureEncryptorDecryptor();
	private volatile Poster poster;
	private ConnectivityReceiver connectivityReceiver;
	private volatile boolean connectivityAvailable = true;
	private boolean startedByPush;
	private byte globalStatus;
	private String globalPsm;

	public TransportManager(boolean isFirstStartAfterInstall) {
		globalStatus = SettingsManager.getLastGlobalStatus((byte) 1);
		globalPsm = SettingsManager.getLastGlobalPsm("");
		if (!isFirstStartAfterInstall) {
			for (Hashtable<String, String> params : TransportSettings.getInstance().loadAllAcounts()) {
				if (StringUtils.isNotEmpty(params.get("tr")) && params.get("login") != null) {
					TransportDescriptor td = new TransportDescriptor(params);
					descriptors.put(getAccountKey(td.getTrID(), td.getLogin()), td);
				}
			}
		}
	}

	// ---------------------------------------------------------------- static helpers

	public static String getTransportName(char tr) {
		return TransportDescriptor.isBeep(tr) ? IMplusApp.APP_NAME : String.valueOf(tr);
	}

	public static String getAccountKey(char tr, String login) {
		return tr + login;
	}

	public static int getMaximumLengthForMessage(char tr) {
		return MAX_MESSAGE_LENGTH;
	}

	public static int getDisplayableTransportNameRes(char tr) {
		return R.string.app_name;
	}

	public static DialogContent findAndUpdateDialogProperties(ContactListElement cle, String dlgId) {
		return findAndUpdateDialogProperties(cle, dlgId, false);
	}

	/**
	 * The open dialog of a conference (dlgId) or of the contact's own chat, opened (from the
	 * conference store, or new) when it is not open; the contact joins a conference dialog.
	 */
	public static DialogContent findAndUpdateDialogProperties(ContactListElement cle, String dlgId, boolean isConference) {
		synchronized (DIALOG_SYNC_OBJECT) {
			String id = isConference && StringUtils.isNotEmpty(dlgId) ? dlgId : cle.getKey();
			DialogContent dialog = DialogManager.getDialogByKey(DialogContent.generateDialogKey(cle, id));
			if (dialog == null && isConference) {
				dialog = ConferenceStore.getInstance().getGroupChatDialog(cle.getTransport(), cle.getLgn(), id);
			}
			if (dialog == null) {
				dialog = new DialogContent(isConference ? null : cle.getKey(), cle.getTransport(), cle.getLgn(), id, "findAndUpdateDialogProperties");
				if (!isConference) {
					dialog.setTopic(cle.getName());
				}
			}
			if (isConference) {
				dialog.setConference(true);
				// the account itself (its own messages in a room's history) is no member, as in an invite
				if (!StringUtils.equalsIgnoreCase(cle.getID(), cle.getLgn())) {
					if (!IMplusApp.getContactList().containsKey(cle.getKey())) {
						IMplusApp.getContactList().addElement(cle, true);
					}
					dialog.addUser(cle.getKey());
				}
			}
			DialogManager.addOrMergeDialog(dialog);
			dialog = DialogManager.getDialogByKey(dialog.getDialogKey());
			cle.addDialogToList(id, dialog);
			return dialog;
		}
	}

	/**
	 * The cached info of a user; with requestFromGate it is asked for again.
	 */
	public static UserInfo getUserInfo(char tr, String id, String lgn, boolean requestFromGate) {
		if (requestFromGate) {
			IMplusApp.getTransport().send("GetInfo tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ")");
		}
		return userInfos.get(ContactListElement.getCLEKey(tr, id, lgn));
	}

	public static void setAllAccountsDisconnected() {
		TransportManager tm = IMplusApp.getTransport();
		if (tm != null) {
			for (TransportDescriptor td : tm.descriptorList()) {
				tm.setDisconnected(td, false);
			}
		}
	}

	public static void setAccountsDisconnetedOnPushExpired() {
		TransportManager tm = IMplusApp.getTransport();
		if (tm != null) {
			for (TransportDescriptor td : tm.descriptorList()) {
				if (td.getIsInPush()) {
					td.storeIsInPush(false, null, true);
					tm.setDisconnected(td, false);
				}
			}
		}
	}

	private static String esc(String s) {
		return s == null ? "" : ProtocolCommand.escape(s);
	}

	private static String str(ProtocolCommand pc, String name) {
		Object v = pc.getParam(name);
		return v == null ? null : v.toString();
	}

	// ---------------------------------------------------------------- session

	public Poster getPoster() {
		return poster;
	}

	public Request generateIDGateCmd() {
		String ver = "";
		try {
			Context ctx = IMplusApp.getInstance();
			ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.w("generateIDGateCmd: no version name", e);
		}
		String inst = SettingsManager.getInstID();
		return new Request(RequestType.STANDARD, "Id ver(" + esc(ver) + ") plt(android) inst(" + esc(inst) + ") "
				+ Branch.getName(SettingsManager.isLicenced()));
	}

	/**
	 * Starts the Poster when there is none; its first command is the gate ID.
	 */
	public synchronized void startGateSession() {
		if (poster == null && connectivityAvailable) {
			poster = new Poster(this);
			poster.posterStart();
			poster.sendRequest(generateIDGateCmd().getText());
		}
		// a licence key just entered (LicenceActivity) is checked as on a reconnect (Poster.backOnline)
		if (StringUtils.isNotEmpty(SettingsManager.getLicence())) {
			new Thread("licence") {
				public void run() {
					de.evrizo.inappbilling.LicenseManager.checkLicenseIfNeeded();
				}
			}.start();
		}
	}

	private void send(String cmd) {
		startGateSession();
		Poster p = poster;
		if (p != null) {
			p.sendRequest(cmd);
		}
	}

	private synchronized void stopGateSession() {
		if (poster != null) {
			poster.stopPoster(true);
			poster = null;
		}
	}

	public void setConnectivityStatus(boolean anyAvailable, boolean isInit, int networkType) {
		boolean was = connectivityAvailable;
		connectivityAvailable = anyAvailable;
		for (NetListener l : getListenersCopy()) {
			l.connectivityStateChange(ConnectivityReceiver.isWifiConnection());
		}
		if (anyAvailable && !was) {
			startAutoConnect();
		}
	}

	public boolean isConnectivityAvailable() {
		return connectivityAvailable;
	}

	public synchronized void startConnectivityReceiver() {
		if (connectivityReceiver == null) {
			connectivityReceiver = new ConnectivityReceiver(this);
			IMplusApp.getInstance().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void stopConnectivityReceiver() {
		if (connectivityReceiver != null) {
			try {
				IMplusApp.getInstance().unregisterReceiver(connectivityReceiver);
			} catch (Exception e) {
				Logger.w("stopConnectivityReceiver", e);
			}
			connectivityReceiver = null;
		}
	}

	// ---------------------------------------------------------------- listeners

	public void addNetListener(NetListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeNetListener(NetListener l) {
		listeners.remove(l);
	}

	public Vector<NetListener> getListeners() {
		return listeners;
	}

	public Vector<NetListener> getListenersCopy() {
		return new Vector<NetListener>(listeners);
	}

	// ---------------------------------------------------------------- accounts

	private List<TransportDescriptor> descriptorList() {
		return new ArrayList<TransportDescriptor>(descriptors.values());
	}

	/** Some callers pass the login URL-encoded (%2B49...); a plain +49... is taken as it is. */
	public TransportDescriptor getDescriptor(char tr, String login) {
		return login == null ? null : descriptors.get(getAccountKey(tr, login.indexOf('%') < 0 ? login : URLEncoderDecoder.decode(login)));
	}

	public Hashtable<String, TransportDescriptor> getDescriptors() {
		return descriptors;
	}

	public Vector<TransportDescriptor> getBeepDescriptors() {
		Vector<TransportDescriptor> v = new Vector<TransportDescriptor>();
		for (TransportDescriptor td : descriptorList()) {
			if (td.isBeep()) {
				v.add(td);
			}
		}
		return v;
	}

	public Vector<String> getConnectedDescriptors() {
		Vector<String> v = new Vector<String>();
		for (TransportDescriptor td : descriptorList()) {
			if (td.isConnected()) {
				v.add(getAccountKey(td.getTrID(), td.getLogin()));
			}
		}
		return v;
	}

	public Vector<TransportDescriptor> getConnectedAccounts(boolean withInProgress) {
		Vector<TransportDescriptor> v = new Vector<TransportDescriptor>();
		for (TransportDescriptor td : descriptorList()) {
			if (withInProgress ? td.isConnectedORInProgress() : td.isConnected()) {
				v.add(td);
			}
		}
		return v;
	}

	public int enabledAccounts(boolean withBeep) {
		int n = 0;
		for (TransportDescriptor td : descriptorList()) {
			if (!td.isDisable() && (withBeep || !td.isBeep())) {
				n++;
			}
		}
		return n;
	}

	public ArrayList<Account> getConfiguredAccounts() {
		ArrayList<Account> list = new ArrayList<Account>();
		for (TransportDescriptor td : descriptorList()) {
			list.add(new Account(td.getLogin(), String.valueOf(td.getTrID())));
		}
		return list;
	}

	public void addNewTransport(Hashtable<String, String> params) {
		// a copy: the wizard's BeepAccountCreator passes its own map and clears it later
		TransportDescriptor td = new TransportDescriptor(new Hashtable<String, String>(params));
		TransportDescriptor old = descriptors.put(getAccountKey(td.getTrID(), td.getLogin()), td);
		if (old != null) {
			td.setState(old.getState());
		}
	}

	public boolean hasAccount(char tr, String login) {
		return getDescriptor(tr, login) != null;
	}

	public boolean isConnected(char tr, String login) {
		TransportDescriptor td = getDescriptor(tr, login);
		return td != null && td.isConnected();
	}

	public boolean isConnecting(char tr, String login) {
		TransportDescriptor td = getDescriptor(tr, login);
		return td != null && td.isInProgress();
	}

	public boolean isDisabled(char tr, String login) {
		TransportDescriptor td = getDescriptor(tr, login);
		return td != null && td.isDisable();
	}

	public boolean hasConnectedTransports() {
		return !getConnectedAccounts(false).isEmpty();
	}

	public boolean hasDisconnectedTransports() {
		for (TransportDescriptor td : descriptorList()) {
			if (!td.isConnectedORInProgress() && !td.isDisable()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasConnectedOrInProgress() {
		return !getConnectedAccounts(true).isEmpty();
	}

	public boolean isAnyInPush() {
		for (TransportDescriptor td : descriptorList()) {
			if (td.getIsInPush()) {
				return true;
			}
		}
		return false;
	}

	public boolean isBeepAccountExist() {
		return !getBeepDescriptors().isEmpty();
	}

	public boolean isNewBeepAccountCreated() {
		for (TransportDescriptor td : getBeepDescriptors()) {
			if (td.isBeepNew()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A registered new (Beep 'S') account whose setup was completed: the wizard then starts
	 * afresh, while an account still in the wizard (also when its screen is made anew, e.g. on
	 * rotation) is loaded to go on with it.
	 */
	public boolean isNewBeepAccountExist() {
		for (TransportDescriptor td : getBeepDescriptors()) {
			if (td.isBeepNew() && td.getBeepState() == TransportDescriptor.STATE_REGISTERED && SettingsManager.isCreationWizardCompleted()) {
				return true;
			}
		}
		return false;
	}

	public boolean isBeepAccountRegistered() {
		for (TransportDescriptor td : getBeepDescriptors()) {
			if (td.getBeepState() == TransportDescriptor.STATE_REGISTERED) {
				return true;
			}
		}
		return false;
	}

	public boolean isBeepConnected() {
		for (TransportDescriptor td : getBeepDescriptors()) {
			if (td.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public boolean isStartedByPush() {
		return startedByPush;
	}

	public void setStartedByPush(boolean startedByPush) {
		this.startedByPush = startedByPush;
	}

	// ---------------------------------------------------------------- statuses

	public byte getGlobalStatus() {
		return globalStatus;
	}

	public String getGlobalStatusPsm() {
		return globalPsm;
	}

	public String getGlobalStatusPsm(int status) {
		return status == -1 || status == globalStatus ? globalPsm : "";
	}

	public String getStatusMessage() {
		return globalPsm;
	}

	/** With the location status (7) the status message carries the position. */
	public String getPositionOnMap() {
		return globalStatus == 7 ? globalPsm : "";
	}

	/**
	 * Sets the status of every account and tells the gate for the connected ones. Offline (6)
	 * disconnects them; with connect, accounts not yet connected are connected.
	 */
	public void setGlobalStatus(byte status, String psm, boolean connect) {
		globalStatus = status;
		globalPsm = psm == null ? "" : psm;
		SettingsManager.setLastGlobalStatus(status);
		SettingsManager.setLastGlobalPsm(globalPsm);
		if (status == 6) {
			disconnectAllFromUI();
		} else {
			for (TransportDescriptor td : descriptorList()) {
				if (td.isConnected()) {
					send("St tr(" + td.getTrID() + ") lgn(" + esc(td.getLogin()) + ") st(" + status + ") psm(" + esc(globalPsm) + ")");
				} else if (connect && !td.isInProgress() && !td.isDisable()) {
					startConnecting(td.getTrID(), td.getLogin());
				}
			}
		}
		for (NetListener l : getListenersCopy()) {
			l.globalStatusChanged(status, globalPsm);
		}
	}

	public byte getCurrentStatus(char tr, String login) {
		return isConnected(tr, login) ? globalStatus : 6;
	}

	private static boolean supportsStatus(TransportDescriptor td, byte status) {
		switch (status) {
			case 2: return td.isSupportAwayStatus();
			case 3: return td.isSupportDNDStatus();
			case 5: return td.isSupportInvisibleStatus();
			default: return true;
		}
	}

	public boolean hasAccountWithUnsupportedStatus(byte status) {
		return StringUtils.isNotEmpty(getTransportsWithoutStatusSupport(status));
	}

	public String getTransportsWithoutStatusSupport(byte status) {
		StringBuilder sb = new StringBuilder();
		for (TransportDescriptor td : descriptorList()) {
			if (!td.isDisable() && !supportsStatus(td, status)) {
				sb.append(sb.length() > 0 ? ", " : "").append(td.getTransportDescriptorName());
			}
		}
		return sb.toString();
	}

	public TransportTypingMode getTrTypingSupport(char tr) {
		return TransportDescriptor.isBeep(tr) ? TransportTypingMode.WithStop : TransportTypingMode.None;
	}

	// ---------------------------------------------------------------- connecting

	/** Logs the account in (a disconnected Beep account still waiting for its confirmation code is left alone). */
	public void startConnecting(char tr, String login) {
		TransportDescriptor td = getDescriptor(tr, login);
		if (td == null || td.isConnected()) {
			return;
		}
		if (td.isBeep() && !td.isInProgress() && td.getBeepState() == TransportDescriptor.STATE_PHONESENDED) {
			return;
		}
		td.setState(TransportDescriptor.STATE_PROGRESS);
		notifyStateChanged(td);
		Poster p = poster;
		// Without a session the login goes out once the gate has answered the ID (sidReceived).
		if (p != null && p.isSessionEstablished()) {
			sendLogin(td);
		} else {
			startGateSession();
		}
	}

	private void sendLogin(TransportDescriptor td) {
		byte st = globalStatus == 6 ? 1 : globalStatus;
		send("Login tr(" + td.getTrID() + ") lgn(" + esc(td.getLogin()) + ") pwd(" + esc(td.getString("password")) + ") st(" + st
				+ ") psm(" + esc(globalPsm) + ")");
	}

	public void startAutoConnect() {
		startAutoConnect(false);
	}

	/** Connects the enabled accounts that connect automatically or were connected before. */
	public void startAutoConnect(boolean afterStart) {
		if (globalStatus == 6) {
			return;
		}
		for (TransportDescriptor td : descriptorList()) {
			if (!td.isDisable() && (td.getBool("autoconn") || td.doRestoreConnection())) {
				startConnecting(td.getTrID(), td.getLogin());
			}
		}
	}

	public void connectAll() {
		for (TransportDescriptor td : descriptorList()) {
			if (!td.isDisable()) {
				startConnecting(td.getTrID(), td.getLogin());
			}
		}
	}

	public void disconnect(char tr, String login, boolean fromUI) {
		TransportDescriptor td = getDescriptor(tr, login);
		if (td == null) {
			return;
		}
		if (td.isConnectedORInProgress()) {
			send("Logout tr(" + tr + ") lgn(" + esc(login) + ")");
		}
		setDisconnected(td, true);
		if (!hasConnectedOrInProgress()) {
			stopGateSession();
		}
	}

	public void disconnectAllFromUI() {
		for (TransportDescriptor td : descriptorList()) {
			disconnect(td.getTrID(), td.getLogin(), true);
		}
		stopGateSession();
	}

	/** Leaves the gate session; with push the gate keeps the accounts (they count as in push). */
	public void goToPushAndDisconnect() {
		send("Mode push(true)");
		for (TransportDescriptor td : descriptorList()) {
			if (td.isConnected()) {
				td.storeIsInPush(true, null, true);
				setDisconnected(td, false);
			}
		}
		stopGateSession();
	}

	/** A fresh gate session, logging in every account that was connected or connecting. */
	public void relogon() {
		List<TransportDescriptor> again = getConnectedAccounts(true);
		stopGateSession();
		for (TransportDescriptor td : again) {
			td.setState(TransportDescriptor.STATE_DISCONNECTED);
			startConnecting(td.getTrID(), td.getLogin());
		}
		if (again.isEmpty()) {
			startAutoConnect();
		}
	}

	private void setDisconnected(TransportDescriptor td, boolean notify) {
		boolean was = td.isConnectedORInProgress();
		td.setState(TransportDescriptor.STATE_DISCONNECTED);
		td.setLastDisconnectTime(System.currentTimeMillis());
		if (was && notify) {
			for (NetListener l : getListenersCopy()) {
				l.transportDisconnected(td.getTrID(), td.getLogin());
			}
		}
		notifyStateChanged(td);
	}

	private void notifyStateChanged(TransportDescriptor td) {
		for (NetListener l : getListenersCopy()) {
			l.transportStateChanged(td);
		}
	}

	// ---------------------------------------------------------------- sending

	/**
	 * Sends the buffered messages of the account, each encrypted for its recipient (plain text on
	 * other services than Beep); a conference message goes once to every other member, under the
	 * same msgId.
	 */
	public void sendBuffer(char tr, String lgn) {
		if (!isConnected(tr, lgn)) {
			return;
		}
		for (OutputMessage om : OutputMessagesBuffer.getMessageForSend(tr, lgn)) {
			ContactListElement user = om.getUser();
			DialogContent dialog = DialogManager.getDialogByKey(om.getDialogKey());
			boolean conf = dialog != null && dialog.isConference();
			String password = om.getPassword() != null ? om.getPassword() : beepSecurity.generarePassword();
			List<ContactListElement> to = new ArrayList<ContactListElement>();
			if (conf) {
				for (String key : new ArrayList<String>(dialog.getUsers())) {
					ContactListElement c = IMplusApp.getContactList().get(key);
					if (c != null && !StringUtils.equals(c.getID(), lgn)) {
						to.add(c);
					}
				}
			} else {
				to.add(user);
			}
			// A recipient without a key would get an empty message: it waits for the key (SetKey sends the buffer again).
			boolean keyMissing = false;
			for (ContactListElement c : to) {
				if (TransportDescriptor.isBeep(tr) && !IMplusApp.getBeepKeyManager().hasKeyForUser(c.getKey())) {
					sendGetContactPublicKey(tr, lgn, c.getID());
					keyMissing = true;
				}
			}
			if (keyMissing) {
				OutputMessagesBuffer.returnToSendBuffer(om);
				continue;
			}
			for (ContactListElement c : to) {
				String text = !TransportDescriptor.isBeep(tr) ? om.getMessage() : beepSecurity.encryptMessageForUser(c, om.getDialogID(), om.getMessage(), password, conf, om.getType(),
						om.getAdditionalParams());
				// A message that could not be encrypted is not sent; unanswered, it expires as failed.
				if (text == null) {
					continue;
				}
				send("Msg tr(" + tr + ") id(" + esc(c.getID()) + ") msgId(" + esc(om.getMsgID()) + ")"
						+ (conf ? " dlgid(" + esc(om.getDialogID()) + ")" : "") + " text(" + esc(text) + ") lgn(" + esc(lgn) + ")");
			}
			OutputMessagesBuffer.addMessageToBuffer(user, om.getMessage(), om.getDialogID(), om.getMsgID(), om.getType());
		}
	}

	public void sendTyping(char tr, String lgn, String id, String dlgId, boolean stop) {
		send("Typing tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ")" + (dlgId != null ? " dlgid(" + esc(dlgId) + ")" : "")
				+ " stop(" + stop + ")");
	}

	// Contact changes: Beep keeps the contact list on the gate, made from the phone book.
	public void sendDelContact(ContactListElement cle, boolean fromServerBook) {
		send("ContactDel tr(" + cle.getTransport() + ") lgn(" + esc(cle.getLgn()) + ") id(" + esc(cle.getID()) + ") book(" + fromServerBook + ")");
	}

	public void sendRenameContact(ContactListElement cle, String name) {
		send("ContactRename tr(" + cle.getTransport() + ") lgn(" + esc(cle.getLgn()) + ") id(" + esc(cle.getID()) + ") nick(" + esc(name) + ")");
	}

	public void sendFeaturesForContact(boolean onlineNotif, char tr, String lgn, String id) {
		send("ContactNotif tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ") notif(" + onlineNotif + ")");
	}

	public void sendBeepRegisterRequest(char tr, String phone, String country, boolean reassign) {
		send("Reg tr(" + tr + ") lgn(" + esc(phone) + ") loc(" + esc(country) + ") reassign(" + reassign + ")");
	}

	public void confirmBeepRegistration(char tr, String login, String code) {
		TransportDescriptor td = getDescriptor(tr, login);
		if (td != null) {
			td.setState(TransportDescriptor.STATE_PROGRESS);
			notifyStateChanged(td);
		}
		send("Confirm tr(" + tr + ") lgn(" + esc(login) + ") pin(" + esc(code) + ")");
	}

	public void unregBeepAccount(char tr, String login) {
		send("Unreg tr(" + tr + ") lgn(" + esc(login) + ")");
	}

	public void sendBeepClientCurrentPublicKey(char tr, String lgn, String keyXml) {
		send("PutKey tr(" + tr + ") lgn(" + esc(lgn) + ") data(" + esc(keyXml) + ")");
	}

	public void sendGetContactPublicKey(char tr, String lgn, String id) {
		send("GetKey tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ")");
	}

	public void sendCheckContactPublicKey(char tr, String lgn, String id, String hash) {
		send("CheckKey tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ") hash(" + esc(hash) + ")");
	}

	/**
	 * Uploads the phone book (numbers and names of the device contacts), compressed.
	 */
	public void sendBeepContactList(char tr, String lgn, boolean partial, String statSource) {
		StringBuilder data = new StringBuilder();
		for (DeviceContact c : DeviceContactsManager.getInstance().getAllContacts()) {
			if (StringUtils.isEmpty(c.getPhoneNumber())) {
				continue;
			}
			if (data.length() > 0) {
				data.append('&');
			}
			data.append(URLEncoderDecoder.encode(c.getPhoneNumber() + "|" + StringUtils.defaultString(c.getName())));
		}
		startGateSession();
		Poster p = poster;
		if (p != null) {
			p.sendCompressedRequest("SyncCL tr(" + tr + ") lgn(" + esc(lgn) + ") partial(" + partial + ") src(" + esc(statSource) + ") data("
					+ esc(data.toString()) + ")");
			// the "last sync" fields (side menu, account info) show this time
			SettingsManager.setLastBeepSyncCL(new java.util.Date());
		}
	}

	public void sendBeepUserInfo(char tr, String lgn, String info) {
		send("SetInfo tr(" + tr + ") lgn(" + esc(lgn) + ") data(" + esc(info) + ")");
	}

	private static String records(List<ContactListElement> users) {
		StringBuilder sb = new StringBuilder();
		for (ContactListElement c : users) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoderDecoder.encode(c.getID()));
		}
		return sb.toString();
	}

	public void inviteUserAndCreateBeepConference(char tr, String lgn, String ownerCleKey, List<ContactListElement> users) {
		send("ConfCreate tr(" + tr + ") lgn(" + esc(lgn) + ") data(" + esc(records(users)) + ")");
	}

	public void inviteUsersToBeepConference(char tr, String lgn, String dlgId, List<ContactListElement> users) {
		send("ConfInvite tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ") data(" + esc(records(users)) + ")");
	}

	public void leaveBeepConference(char tr, String lgn, String dlgId) {
		send("ConfLeave tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ")");
	}

	public void kickFromBeepConference(char tr, String lgn, String dlgId, String id) {
		send("ConfKick tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ") id(" + esc(id) + ")");
	}

	public void setCurrentTopicForConference(char tr, String lgn, String dlgId, String topic) {
		send("ConfTopic tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ") text(" + esc(topic) + ")");
	}

	public void clearMessagesInBeepConference(char tr, String lgn, String dlgId) {
		send("ConfClear tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ")");
	}

	public void clearMessagesInBeepDialog(char tr, String lgn, String id) {
		send("DlgClear tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ")");
	}

	// Conferences of other services; XMPP rooms (the gate stands in for the XMPP server).
	public void inviteUserToConference(char tr, String lgn, String id, String dlgId) {
		send("ConfInvite tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ") data(" + esc(URLEncoderDecoder.encode(id)) + ")");
	}

	public void leaveConference(char tr, String lgn, String dlgId) {
		send("ConfLeave tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ")");
	}

	public void createXMPPConferenceRoom(char tr, String lgn, String name, String room, boolean persistent, boolean isPublic) {
		send("RoomCreate tr(" + tr + ") lgn(" + esc(lgn) + ") text(" + esc(room) + ") persistent(" + persistent + ") public(" + isPublic + ")");
	}

	public void joinXMPPConferenceRoom(char tr, String lgn, String name, String room, String pwd, int historyCount) {
		send("RoomJoin tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(room) + ")");
	}

	public void discoverXMPPConferenceRooms(char tr, String lgn, String host, String room, int offset) {
		send("RoomList tr(" + tr + ") lgn(" + esc(lgn) + ") host(" + esc(host) + ") room(" + esc(room) + ") offset(" + offset + ")");
	}

	public void destroyXMPPConferenceRoom(char tr, String lgn, String dlgId) {
		send("RoomDestroy tr(" + tr + ") lgn(" + esc(lgn) + ") dlgid(" + esc(dlgId) + ")");
	}

	public void kickXMPPConferenceRoom(char tr, String lgn, String id, String dlgId) {
		kickFromBeepConference(tr, lgn, dlgId, id);
	}

	public void requestAvatar(char tr, String id, String lgn) {
		send("AvatarReq tr(" + tr + ") lgn(" + esc(lgn) + ") id(" + esc(id) + ")");
	}

	public void enableHistoryForAccount(char tr, String lgn) {
		TransportDescriptor td = getDescriptor(tr, lgn);
		if (td != null) {
			td.setSaveHistory(true);
		}
		send("Hist tr(" + tr + ") lgn(" + esc(lgn) + ")");
	}

	public void sendModeOpts(boolean push) {
		send("Mode push(" + push + ")");
	}

	public void sendProxy(char tr, String lgn, String ip, String port, String data, String id) {
		send("Proxy tr(" + tr + ") lgn(" + esc(lgn) + ") ip(" + esc(ip) + ") port(" + esc(port) + ") id(" + esc(id) + ") data(" + esc(data) + ")");
	}

	/**
	 * Keeps the offered version (IMplusApp and the about screen read it as a bare version) and
	 * posts the update notice, which opens UpdateInfoActivity; a version the user ignored, or one
	 * not newer than the installed one, is skipped.
	 */
	public void processUpdateAvailable(ProtocolCommand pc, boolean fromPush) {
		String ver = str(pc, "uversion");
		IMplusApp app = IMplusApp.getInstance();
		if (ver != null && !ver.equals(SettingsManager.getStringProperty(SettingsManager.IGNORE_UPDATE_TO, "")) && app.isImplusUpdateAvailable(app.getCurVersion(), ver)) {
			SettingsManager.setStringProperty(SettingsManager.VERSIONUPDATE, ver);
			app.needUpdate();
			Informer.displayUpdateNotification(pc.hasParam("ulevel") ? pc.getIntParam("ulevel") : 0, str(pc, "unote"), str(pc, "uurl"), ver, fromPush);
		}
	}

	public SecureEncryptorDecryptor getBeepSecurity() {
		return beepSecurity;
	}

	// ---------------------------------------------------------------- PosterListener

	public void gateConnected() {
		Logger.i("Gate connected");
	}

	/**
	 * The connection is lost. After a read error (22 from the Poster thread, with network) the
	 * Poster reconnects by itself and the accounts log in again once the gate answers its ID; a
	 * failed send (22 from the PosterQueue thread) has stopped the Poster, so a new session
	 * starts. Without network or after too many attempts (23) the accounts are disconnected.
	 */
	public void gateConnectionFailed(byte reason) {
		Logger.w("Gate connection failed: " + reason);
		List<TransportDescriptor> again = getConnectedAccounts(true);
		boolean queueFailed = "PosterQ".equals(Thread.currentThread().getName());
		boolean giveUp = reason == 23 || !connectivityAvailable;
		if (queueFailed || giveUp) {
			synchronized (this) {
				if (poster != null) {
					poster.abort();
					poster = null;
				}
			}
		}
		for (TransportDescriptor td : again) {
			if (giveUp) {
				setDisconnected(td, true);
			} else {
				td.setState(TransportDescriptor.STATE_PROGRESS);
				notifyStateChanged(td);
			}
		}
		if (queueFailed && !giveUp) {
			startGateSession();
		}
		if (reason == 23) {
			// the gate stays unreachable: the critical error screen (notification) offers Reconnect
			Informer.displayConnErrorNotification(IMplusApp.getInstance().getString(R.string._cant_connect_to_server),
					new android.content.Intent(IMplusApp.getInstance(), de.evrizo.im.newvisual.GateConnectErrorAlert.class).putExtra("errtype",
							de.evrizo.im.newvisual.GateConnectErrorAlert.CONNECTION_ERROR_DIALOG),
					android.content.Intent.FLAG_ACTIVITY_NEW_TASK, android.app.Notification.FLAG_AUTO_CANCEL, NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID);
		}
	}

	/** The gate gave the session: the accounts waiting for it log in. */
	public void sidReceived() {
		for (TransportDescriptor td : descriptorList()) {
			if (td.isInProgress()) {
				sendLogin(td);
			}
		}
	}

	public boolean handleError(String cmdString) {
		return false;
	}

	public void receiveResponse(String cmdString) {
		ProtocolCommand pc;
		try {
			pc = new ProtocolCommand(cmdString);
		} catch (RuntimeException e) {
			Logger.w("Bad gate command: " + e);
			return;
		}
		String name = pc.getName();
		if (name == null) {
			Logger.w("Unknown gate command: " + cmdString);
			return;
		}
		try {
			dispatch(name, pc);
		} catch (RuntimeException e) {
			Logger.e("Error processing " + name, e);
		}
	}

	private void dispatch(String name, ProtocolCommand pc) {
		if ("Id".equals(name)) {
			if (pc.hasParam("inst")) {
				SettingsManager.setInstID(pc.getInstId());
			}
			if (pc.hasParam("timeUTC")) {
				Utils.updateGateDiff(Long.parseLong(pc.getTimeUTC()));
			}
			Poster p = poster;
			if (p != null) {
				p.setSessionID(str(pc, "sid"));
			}
			return;
		}
		if ("SrvInfo".equals(name)) {
			Utils.updateGateDiff(Long.parseLong(pc.getTimeUTC()));
			return;
		}
		if ("Nop".equals(name)) {
			return;
		}
		if ("UpdAvail".equals(name)) {
			processUpdateAvailable(pc, false);
			return;
		}
		char tr = pc.getTr();
		String lgn = pc.getLgn();
		TransportDescriptor td = getDescriptor(tr, lgn);
		List<NetListener> ls = getListenersCopy();

		if ("RegAck".equals(name)) {
			for (NetListener l : ls) {
				l.setRealLogin(lgn, Boolean.TRUE.equals(pc.getParam("auth")));
			}
		} else if ("Auth".equals(name) || "Transp".equals(name)) {
			if (td == null) {
				return;
			}
			td.setState(TransportDescriptor.STATE_CONNECTED);
			td.setAuthWasReceived();
			td.resetReconnectCount();
			td.connectionRestored();
			if (td.getIsInPush()) {
				td.storeIsInPush(false, null, true);
			}
			byte st = pc.hasParam("st") ? Byte.parseByte(pc.getStStr()) : globalStatus;
			for (NetListener l : ls) {
				l.connectionSuccessful(tr, lgn, st);
			}
			notifyStateChanged(td);
			sendBuffer(tr, lgn);
		} else if ("Fail".equals(name)) {
			int code = pc.getCode();
			if (td != null) {
				setDisconnected(td, false);
			}
			for (NetListener l : ls) {
				l.connectionFailed(tr, lgn, str(pc, "rsn"), code != 2 && code != 3, code, str(pc, "url"));
			}
		} else if ("Err".equals(name)) {
			Logger.w("Gate error " + pc.getCode() + " for " + lgn + ": " + str(pc, "desc"));
		} else if ("Params".equals(name)) {
			if (td != null && pc.hasParam("htoken")) {
				td.setHistoryToken(str(pc, "htoken"));
			}
		} else if ("Cle".equals(name)) {
			if (Boolean.TRUE.equals(pc.getParam("end"))) {
				if (td != null) {
					td.setRosterReceived(true);
				}
				for (NetListener l : ls) {
					l.contactListElementEndReceived(td);
				}
			} else {
				ContactListElement cle = new ContactListElement(tr, pc.getId(), lgn, str(pc, "nick"), (byte) 6, null, true, false);
				ContactListElement old = IMplusApp.getContactList().get(cle.getKey());
				if (old != null) {
					cle.setStatus(old.getStatus(), false);
				}
				for (NetListener l : ls) {
					l.contactListElementReceived(cle);
				}
			}
		} else if ("CleHash".equals(name)) {
			if (td != null) {
				td.setCleHash(str(pc, "clehash"));
				for (NetListener l : ls) {
					l.cleHashReceived(td);
				}
			}
		} else if ("St".equals(name)) {
			if (Boolean.TRUE.equals(pc.getParam("end"))) {
				if (td != null) {
					td.setEndStatusReceived(true);
				}
				for (NetListener l : ls) {
					l.endStatusListReceived(tr, lgn);
				}
			} else if (td != null) {
				String key = ContactListElement.getCLEKey(tr, pc.getId(), lgn);
				byte st = pc.hasParam("st") ? Byte.parseByte(pc.getStStr()) : -1;
				boolean conn = "true".equals(str(pc, "conn"));
				for (NetListener l : ls) {
					l.statusChanged(td, key, st, str(pc, "psm"), str(pc, "displayName"), conn);
				}
			}
		} else if ("Msg".equals(name)) {
			messageFromGate(tr, lgn, pc, ls);
		} else if ("MsgStatus".equals(name) || "MsgAck".equals(name)) {
			String msgId = pc.getMsgId();
			int st = Message.messageStatusFromString(str(pc, "st"));
			String dlgId = pc.hasParam("dlgid") ? pc.getDlgID() : ContactListElement.getCLEKey(tr, pc.getId(), lgn);
			OutputMessagesBuffer.processMessageState(msgId, st);
			String dialogKey = DialogContent.generateDialogKey(tr, lgn, dlgId);
			for (NetListener l : ls) {
				l.messageStatusReceived(msgId, dialogKey, st);
			}
		} else if ("Typing".equals(name)) {
			String dlgId = pc.hasParam("dlgid") ? pc.getDlgID() : null;
			boolean stop = Boolean.TRUE.equals(pc.getParam("stop"));
			// The dialog keeps who is typing; the chat shows that name.
			String cleKey = ContactListElement.getCLEKey(tr, pc.getId(), lgn);
			DialogContent typingIn = DialogManager.getDialogByKey(DialogContent.generateDialogKey(tr, lgn, dlgId != null ? dlgId : cleKey));
			if (typingIn != null) {
				if (stop) {
					typingIn.userStopTyping(cleKey);
				} else {
					typingIn.userStartTyping(cleKey);
				}
			}
			for (NetListener l : ls) {
				if (stop) {
					l.typingFinished(tr, lgn, pc.getId(), dlgId);
				} else {
					l.typingStarted(tr, lgn, pc.getId(), dlgId);
				}
			}
		} else if ("SetKeyAck".equals(name)) {
			for (NetListener l : ls) {
				l.securedKeyAckReceived(tr, lgn, str(pc, "hash"));
			}
		} else if ("KeyHash".equals(name)) {
			String id = pc.getId();
			String hash = str(pc, "hash");
			if (StringUtils.equals(id, lgn)) {
				for (NetListener l : ls) {
					l.securedCurrentKeyHashOnGateReceived(tr, lgn, hash);
				}
			} else {
				ContactListElement cle = IMplusApp.getContactList().get(ContactListElement.getCLEKey(tr, id, lgn));
				if (StringUtils.isNotEmpty(hash) && (cle == null || !hash.equals(cle.getPublicKeyHash()))) {
					sendGetContactPublicKey(tr, lgn, id);
				}
			}
		} else if ("SetKey".equals(name)) {
			String key = ContactListElement.getCLEKey(tr, pc.getId(), lgn);
			ContactListElement cle = IMplusApp.getContactList().get(key);
			if (cle == null) {
				cle = new ContactListElement(tr, pc.getId(), lgn, false);
			}
			IMplusApp.getBeepKeyManager().addOrReplacePublicKeyForContact(cle, pc.getData(), str(pc, "hash"));
			cle.setPublicKeyHash(str(pc, "hash"));
			sendBuffer(tr, lgn);
		} else if ("UserInfo".equals(name)) {
			UserInfo info = new UserInfo(ContactListElement.getCLEKey(tr, pc.getId(), lgn));
			String map = str(pc, "infoMap");
			if (StringUtils.isNotEmpty(map)) {
				for (String pair : map.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						info.putData(URLEncoderDecoder.decode(pair.substring(0, eq)), URLEncoderDecoder.decode(pair.substring(eq + 1)));
					}
				}
			}
			userInfos.put(info.getKey(), info);
			boolean ack = "true".equals(str(pc, "ack"));
			for (NetListener l : ls) {
				if (ack) {
					l.userInfoWasSet();
				} else {
					l.userInfoReceived(info);
				}
			}
		} else if ("Rem".equals(name)) {
			for (NetListener l : ls) {
				l.contactDeleted(tr, pc.getId(), lgn);
			}
		} else if ("UnregAck".equals(name)) {
			if (td != null) {
				setDisconnected(td, true);
				descriptors.remove(getAccountKey(tr, lgn));
				TransportSettings.deleteAccount(tr, lgn);
			}
			// the account screen that asked for it resets the wizard and opens it
			final de.evrizo.im.newvisual.BeepInfoActivity info = de.evrizo.im.newvisual.BeepInfoActivity.getLastVisualInstance();
			if (info != null) {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						info.unregisterBeepAccount();
					}
				});
			}
		} else if ("Invite".equals(name)) {
			conferenceInvite(tr, lgn, pc, ls);
		} else if ("Join".equals(name)) {
			String dlgId = pc.getDlgID();
			ContactListElement cle = IMplusApp.getContactList().get(ContactListElement.getCLEKey(tr, pc.getId(), lgn));
			if (cle == null) {
				cle = new ContactListElement(tr, pc.getId(), lgn, false);
				cle.setName(StringUtils.defaultIfEmpty(str(pc, "nick"), pc.getId()));
			}
			DialogContent dialog = DialogManager.getDialogByKey(DialogContent.generateDialogKey(tr, lgn, dlgId));
			boolean wasBefore = dialog != null && dialog.hasUser(cle);
			dialog = findAndUpdateDialogProperties(cle, dlgId, true);
			ConferenceStore.getInstance().saveDialog(dialog);
			for (NetListener l : ls) {
				l.elementJoined(cle, dialog.getDialogKey(), wasBefore, pc.getTime());
			}
		} else if ("Bye".equals(name)) {
			String dlgKey = DialogContent.generateDialogKey(tr, lgn, pc.getDlgID());
			String cleKey = ContactListElement.getCLEKey(tr, pc.getId(), lgn);
			ContactListElement cle = IMplusApp.getContactList().get(cleKey);
			DialogContent dialog = DialogManager.getDialogByKey(dlgKey);
			if (dialog != null) {
				dialog.getUsers().remove(cleKey);
				dialog.setModifided(true);
				if (StringUtils.equals(pc.getId(), lgn)) {
					dialog.setContinuable(false);
				}
				ConferenceStore.getInstance().saveDialog(dialog);
			}
			boolean kicked = "true".equals(str(pc, "kick"));
			for (NetListener l : ls) {
				l.elementLeft(cle, dlgKey, kicked, pc.getTime());
			}
		} else if ("Chat".equals(name)) {
			String topic = StringUtils.defaultString(str(pc, "desc"));
			String dlgKey = DialogContent.generateDialogKey(tr, lgn, pc.getDlgID());
			DialogContent dialog = DialogManager.getDialogByKey(dlgKey);
			if (dialog != null) {
				dialog.setTopic(topic);
				ConferenceStore.getInstance().saveDialog(dialog);
			}
			for (NetListener l : ls) {
				l.chatTopicChanged(topic, dlgKey);
			}
		} else if ("DlgSync".equals(name)) {
			if (pc.hasParam("clear")) {
				String dlgId = pc.hasParam("dlgid") ? pc.getDlgID() : ContactListElement.getCLEKey(tr, pc.getId(), lgn);
				String dlgKey = DialogContent.generateDialogKey(tr, lgn, dlgId);
				// who cleared: the contact's name, "" for the account itself
				String actor = str(pc, "actorId");
				ContactListElement by = IMplusApp.getContactList().get(ContactListElement.getCLEKey(tr, actor, lgn));
				String cleaner = StringUtils.equals(actor, lgn) ? "" : by != null ? by.getName() : actor;
				for (NetListener l : ls) {
					l.clearMessagesReceived(dlgKey, cleaner);
				}
			} else if (TransportDescriptor.isServiceSupportXMPPConference(tr)) {
				// an XMPP account's DlgSync is a page of the room list (records room|name)
				List<XMPPRoom> rooms = new ArrayList<XMPPRoom>();
				for (BeepConference c : new BeepConferenceParser(tr, lgn).parse(StringUtils.defaultString(pc.getData()))) {
					rooms.add(new XMPPRoom(tr, lgn, c.getGateDlgId(), c.getTopic()));
				}
				for (NetListener l : ls) {
					l.roomListReceived(tr, lgn, rooms);
				}
			} else {
				List<BeepConference> list = new BeepConferenceParser(tr, lgn).parse(StringUtils.defaultString(pc.getData()));
				// Conferences joined while offline are kept; their members show with their messages.
				for (BeepConference c : list) {
					String id = c.getGateDlgId();
					if (StringUtils.isNotEmpty(id) && DialogManager.getDialogByKey(DialogContent.generateDialogKey(tr, lgn, id)) == null
							&& ConferenceStore.getInstance().getGroupChatDialog(tr, lgn, id) == null) {
						DialogContent d = new DialogContent(null, tr, lgn, id, "DlgSync");
						d.setConference(true);
						d.setTopic(c.getTopic());
						ConferenceStore.getInstance().saveDialog(d);
					}
				}
				for (NetListener l : ls) {
					l.securedConferenceListReceived(tr, lgn, list);
				}
			}
		} else if ("ReqSyncCL".equals(name)) {
			if (td != null) {
				sendBeepContactList(tr, lgn, false, "gate");
			}
		} else if ("AvatarHash".equals(name) && StringUtils.isEmpty(str(pc, "hash"))) {
			// the contact removed its avatar
			AvatarManager.removeAvatar(lgn, pc.getId(), tr);
		} else if ("AvatarReady".equals(name) || "AvatarHash".equals(name)) {
			Poster p = poster;
			if (p != null) {
				AvatarDownloader.loadAvatar(SettingsManager.getLastHostConnected(), p.getSessionID(), pc, getListenersCopy());
			}
		} else {
			Logger.d("Gate command not handled: " + name);
		}
	}

	/**
	 * An invitation: the conference dialog is opened with its members (they come as login|name
	 * records) and its topic.
	 */
	private void conferenceInvite(char tr, String lgn, ProtocolCommand pc, List<NetListener> ls) {
		String dlgId = pc.getDlgID();
		List<ContactListElement> members = new BeepUserListParser(tr, lgn).parse(StringUtils.defaultString(pc.getData()));
		DialogContent dialog = null;
		for (ContactListElement cle : members) {
			dialog = findAndUpdateDialogProperties(cle, dlgId, true);
		}
		if (dialog == null && TransportDescriptor.isServiceSupportXMPPConference(tr)) {
			// a room with no one else in it yet (the own record is skipped)
			dialog = new DialogContent(null, tr, lgn, dlgId, "Invite");
			dialog.setConference(true);
			DialogManager.addOrMergeDialog(dialog);
		}
		if (dialog == null) {
			return;
		}
		dialog.setTopic(StringUtils.defaultString(str(pc, "desc")));
		ConferenceStore.getInstance().saveDialog(dialog);
		boolean mine = StringUtils.equals(str(pc, "actorId"), lgn);
		TransportDescriptor td = getDescriptor(tr, lgn);
		String screen = td != null ? td.getScreen() : lgn;
		for (NetListener l : ls) {
			if (mine) {
				l.securedConferenceCreated(tr, lgn, screen);
			} else {
				l.securedConferenceAdded(tr, lgn, screen);
			}
		}
	}

	/**
	 * An incoming message: decrypted with this device's key (salted with the dialog id in a
	 * conference, with the own login in a chat) and put into its dialog.
	 */
	private void messageFromGate(char tr, String lgn, ProtocolCommand pc, List<NetListener> ls) {
		String dlgId = pc.hasParam("dlgid") ? pc.getDlgID() : null;
		boolean conf = dlgId != null;
		String key = ContactListElement.getCLEKey(tr, pc.getId(), lgn);
		ContactListElement cle = IMplusApp.getContactList().get(key);
		if (cle == null) {
			cle = new ContactListElement(tr, pc.getId(), lgn, false);
			cle.setName(StringUtils.defaultIfEmpty(str(pc, "nick"), pc.getId()));
			// An unknown sender joins the contact list (not from CL) so its chat can show and answer.
			IMplusApp.getContactList().addElement(cle, true);
			beepSecurity.checkKeyForContactNotFromCL(cle);
		}
		DialogContent dialog = findAndUpdateDialogProperties(cle, dlgId, conf);
		// read at once in the chat on screen (its lifetime starts)
		boolean read = de.evrizo.im.newvisual.ChatFragment.isCurrentDialog(dialog.getDialogKey());
		if (!TransportDescriptor.isBeep(tr)) {
			// other services: plain text
			Message plain = new Message(pc.getMsgId(), Message.INCOMING, cle.getKey(), lgn, tr, cle.getName(), pc.getText(),
					pc.getTime() > 0 ? pc.getTime() - Utils.getGateDiff() : System.currentTimeMillis(), false, read);
			for (NetListener l : ls) {
				l.messageReceived(plain, tr, lgn, dialog.getDialogID(), false);
			}
			return;
		}
		String salt = conf ? dlgId : lgn;
		XMLMessageStructureParser.MessageEntry entry = beepSecurity.getMessageEntryFromData(pc.getText());
		if (entry == null) {
			Logger.w("Message " + pc.getMsgId() + " is not a secured message");
			return;
		}
		String text;
		try {
			text = receiveSecurity.decryptMessageFromGate(entry, salt);
		} catch (Exception e) {
			Logger.w("Message " + pc.getMsgId() + " cannot be decrypted", e);
			return;
		}
		byte type = beepSecurity.getSecuredMessageType(entry, true);
		if (entry.additional != null) {
			receiveSecurity.decryptAdditionalFromGate(entry, salt);
		}
		long time = pc.getTime() > 0 ? pc.getTime() - Utils.getGateDiff() : System.currentTimeMillis();
		Message msg = new Message(pc.getMsgId(), type, cle.getKey(), lgn, tr, cle.getName(), text, time, false, read);
		msg.setSecuredParams(entry);
		// a received file is known to the files manager, so the chat can download it
		if (msg.isFileTypeMessage()) {
			EncryptedFilesManager.getInstance().addNewFileFromMessage(msg);
		}
		for (NetListener l : ls) {
			l.messageReceived(msg, tr, lgn, dialog.getDialogID(), false);
		}
	}
}
