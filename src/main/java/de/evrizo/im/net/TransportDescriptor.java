/*
 * Holds one messaging account's settings as a string-keyed Hashtable. The transport id is the
 * first character of the "tr" entry, and the constructor uses it once to derive per-transport
 * capability flags. Runtime connection state, reconnect backoff, roster and auth flags and a
 * cached avatar live only in fields. Setters such as setAccountStatus, setBeepState and
 * storeIsInPush write into the Hashtable and then push every entry through updateAccount to
 * TransportSettings. Static predicates answer transport-id questions, such as conferencing, email
 * notifications and the 'S'/'B' family, without an instance. The constructor calls getTrID, so the
 * table must carry a non-empty "tr" value before it runs.
 */
package de.evrizo.im.net;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * This class store credential of the user (transportID, login, password, status, etc.).
 */
public class TransportDescriptor {

    // State of connection
    public final static byte STATE_DISCONNECTED = 0;
    public final static byte STATE_CONNECTED = 1;

    public final static byte STATE_PROGRESS = 2;

    // Status of account
    public final static byte ACCOUNT_ENABLED = 4;
    /**
     * ACCOUNT_ENABLED and ACCOUNT_DISABLED are compared against the persisted "status" param, not
     * against the connection state field; isDisable checks for 5.
     */
    public final static byte ACCOUNT_DISABLED = 5;

    public static final byte STATE_UNREGISTERED = 7;

    public static final byte STATE_PHONESENDED = 8;
    public static final byte STATE_REGISTERED = 9;
    public static final byte STATE_USEDONANOTHERPHONE = 10;
    public static final byte STATE_SMSLIMIT = 11;

    private static final String ICQ_GROUP_NAME_NOT_IN_LIST = "not in list";

    /**
     * Two minutes in milliseconds (120000); canShowTicker compares the time since the last
     * disconnect against it.
     */
    private static final int SHOW_TICKER_INTERVAL = 1000 * 60 * 2;

    // state of connection (online, offline, progress)
    private byte state = STATE_DISCONNECTED;

    /**
     * Step of the linear reconnect backoff: each countReconnectDelay call sets the delay to the
     * current count times 5000 ms.
     */
    private final static int RECONNECT_BASE_DELAY = 1000 * 5;

    public final static int reconnectMAXCount = 3;

    /**
     * Incremented only by countReconnectDelay and zeroed by resetReconnectCount; reconnectDelay is
     * recomputed from it and stays 0 until the first count.
     */
    private int reconnectCount;
    private int reconnectDelay;


    // params from setting activity
    private String mambaLastMsgId;
    /**
     * Backing map for every persisted setting; getParams hands out this same reference, so puts
     * made by callers show up in every getter and are sent by the next updateAccount.
     */
    private Hashtable<String, String> params;
    // list of groups
    private final ArrayList<String> groups = new ArrayList<String>();

    private String cleHash;
    /**
     * Set by the constructor when the saved state was connected or in progress, and cleared by
     * connectionRestored.
     */
    private boolean restoreConnection;

    /**
     * Empty until getAvatar composes a path from the transport id and login, or
     * setAvatarPathAndCacheAvatar sets one.
     */
    private String avatarPath = "";
    private BitmapDrawable avatarBitmap = null;

    private boolean rosterReceived;
    private boolean endStatusReceived;

    // indicate OfflineMessages support
    private boolean supportOfflineMessages;

    private boolean supportContactDelete;
    private boolean supportContactAdd;
    private boolean supportContactRename;

    private boolean supportDNDStatus;
    private boolean supportInvisibleStatus;
    private boolean supportAvatarManage;
    private boolean supportAvatarRemove;

    // indicate ignoring lists support
    private boolean supportContactBlocking;

    // indicate that this protocol contains status 'away', so we have to provide away status setting
    private boolean supportAwayStatus;

    // time of the last disconnect
    private long lastDisconnectTime = 0;

    /**
     * Cleared by setState on disconnect or progress and set by setAuthWasReceived, so it only
     * reflects the current session.
     */
    private boolean authWasReceived;
    private boolean isInPush = false;
    /**
     * Holds the computed result of getOutgoingMsgAuthorName; setParams resets it to null.
     */
    private String cachedOutgoingMsgAuthorName = null;

    /**
     * Starts true for every descriptor; only setNeedJoinToConference changes it.
     */
    private boolean mJoinConference = true;

    /**
     * Reads the saved values first, then sets every capability flag to true and clears the ones
     * the transport id lacks. It throws NumberFormatException when "isinpush" or "state" hold
     * non-numeric text, and fails inside getTrID when "tr" is missing or empty.
     */
    public TransportDescriptor(Hashtable<String, String> params) {
        this.params = params;

        // A stored id here wins over the MessageManager lookup in getMambaLastMsgId; without the
        // key the field stays null.
        if (params.containsKey("mambalastmsgid")) {
            mambaLastMsgId = params.get("mambalastmsgid");
        }

        // Only the integer 1 enables push; "0" or any other number leaves it false.
        if (params.containsKey("isinpush")) {
            int inPushValue = Integer.parseInt(params.get("isinpush"));
            setIsInPush(inPushValue == 1);
        } else {
            setIsInPush(false);
        }

        // The saved state drives two steps: restoreConnection marks accounts that were connected
        // or connecting, and the live state is then forced to disconnected unless the account is
        // in push or is an 'S'/'B' transport. Example: saved state 1 on a non-push 'J' account
        // gives restoreConnection true and state 0.
        if (params.containsKey("state")) {
            state = Byte.parseByte(params.get("state"));

            if ((state == STATE_CONNECTED) || (state == STATE_PROGRESS)) {
                restoreConnection = true;
                Logger.d("Do restore connection to: " + params.get("login") + " state: " + state);
            }

            // Relies on setIsInPush having run above; a push or 'S'/'B' account keeps its saved
            // state, so a stored 2 stays 2.
            if (state != STATE_DISCONNECTED && !getIsInPush() && !isBeep()) {
                state = STATE_DISCONNECTED;
            }
        }

        // Every capability starts enabled; the switch below only clears or re-asserts flags, so
        // ids without a case, such as 'I', keep all of them.
        supportContactDelete = true;
        supportContactAdd = true;
        supportContactRename = true;
        supportOfflineMessages = true;
        supportDNDStatus = true;
        supportInvisibleStatus = true;
        supportAvatarManage = true;
        supportAvatarRemove = true;
        supportContactBlocking = true;
        authWasReceived = false;
        supportAwayStatus = true;

        // Example: 'D' keeps delete, offline messages, DND, blocking and away, and loses rename,
        // add, invisible, avatar manage and avatar remove.
        switch (getTrID()) {
            case 'F':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportInvisibleStatus = false;
                supportDNDStatus = false;
                supportAvatarManage = false;
                supportAwayStatus = false;
                break;
            case 'D':
                supportContactRename = false;
                supportContactAdd = false;
                supportInvisibleStatus = false;
                supportAvatarManage = false;
                supportAvatarRemove = false;
                break;
            case 'O':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportInvisibleStatus = false;
                supportDNDStatus = false;
                supportAvatarManage = false;
                supportAwayStatus = false;
                break;
            case 'H':
                supportContactDelete = true;
                supportContactRename = false;
                supportContactAdd = true;
                supportInvisibleStatus = true;
                supportDNDStatus = true;
                supportAvatarManage = false;
                supportAvatarRemove = false;
                break;
            case 'K':
                supportContactDelete = true;
                supportContactRename = true;
                supportContactAdd = true;
                supportInvisibleStatus = true;
                supportDNDStatus = true;
                supportAvatarManage = false;
                break;
            case '8':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportInvisibleStatus = false;
                supportDNDStatus = false;
                supportAvatarManage = false;
                supportAwayStatus = false;
                supportContactBlocking = false;
                supportAvatarRemove = false;
                break;
            case 'B':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportInvisibleStatus = false;
                supportDNDStatus = false;
                supportAvatarManage = false;
                supportAwayStatus = false;
                supportContactBlocking = false;
                supportAvatarRemove = false;
                break;
            case 'U':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportAvatarManage = false;
                supportAvatarRemove = false;
                supportContactBlocking = false;
                break;
            case 'R':
                supportOfflineMessages = true;
                supportAvatarManage = false;
                supportContactBlocking = true;
                supportAvatarRemove = true;
                break;
            case 'P':
                supportOfflineMessages = true;
                supportAvatarManage = false;
                break;
            case '3':
                supportOfflineMessages = false;
                supportAvatarManage = false;
                supportAvatarRemove = false;
                break;
            case 'Y':
                supportOfflineMessages = true;
                break;
            case '4':
            case 'V':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportInvisibleStatus = false;
                supportDNDStatus = false;
                supportAvatarManage = false;
                supportAwayStatus = false;
                break;
            case 'J':
                supportInvisibleStatus = false;
                break;
            case 'X':
                supportInvisibleStatus = false;
                supportAvatarRemove = false;
                break;
            case 'A':
                supportDNDStatus = false;
                break;
            case 'G':
                supportOfflineMessages = true;
                break;
            case 'M':
                supportOfflineMessages = true;
                break;
            case '1':
                supportOfflineMessages = true;
                supportContactDelete = true;
                supportContactRename = false;
                supportContactAdd = true;
                supportDNDStatus = true;
                supportInvisibleStatus = true;
                supportContactBlocking = true;
                supportAvatarManage = false;
                supportAvatarRemove = false;
                break;
            case '9':
                supportOfflineMessages = true;
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportDNDStatus = false;
                supportInvisibleStatus = false;
                supportContactBlocking = false;
                supportAvatarManage = false;
                supportAvatarRemove = false;
                break;
            // 'S' keeps offline messages and avatar manage and remove, and turns off contact
            // editing, DND, invisible, blocking and away; it runs on into default, which only
            // breaks.
            case 'S':
                supportContactDelete = false;
                supportContactRename = false;
                supportContactAdd = false;
                supportDNDStatus = false;
                supportInvisibleStatus = false;
                supportContactBlocking = false;
                supportAvatarManage = true;
                supportAvatarRemove = true;
                supportAwayStatus = false;
            default:
                break;
        }

    }

    public void resetReconnectCount() {
        reconnectCount = 0;
    }

    public int getReconnectCount() {
        return reconnectCount;

    }

    public int getReconnectDelay() {
        return reconnectDelay;
    }

    /**
     * Linear backoff: the first call gives 5000 ms, the third 15000 ms; nothing here caps the
     * count, so callers compare getReconnectCount themselves.
     */
    public void countReconnectDelay() {
        reconnectCount++;
        reconnectDelay = reconnectCount * RECONNECT_BASE_DELAY;
    }

    public boolean doRestoreConnection() {
        return restoreConnection;
    }

    public int getGroupsCount() {
        return groups == null ? 0 : groups.size();
    }

    public boolean isRosterReceived() {
        return rosterReceived;
    }

    public void setRosterReceived(boolean rosterReceived) {
        this.rosterReceived = rosterReceived;
    }

    public boolean isEndStatusReceived() {
        return endStatusReceived;
    }

    public void setEndStatusReceived(boolean endStatusReceived) {
        this.endStatusReceived = endStatusReceived;
    }

    /**
     * Throws StringIndexOutOfBoundsException when "tr" is absent or empty, since getString then
     * returns "".
     */
    public char getTrID() {
        return getString("tr").charAt(0);
    }

    public String getLogin() {
        return getString("login");
    }

    public String getScreen() {
        return getString("screen");
    }

    /**
     * method that returns transport descriptor description
     *
     * @return
     */
    public String getTransportDescriptorName() {
        String trName = getString("name");

        // Falls back from "name" to "screen" to "login"; the result is "" only when all three are
        // missing or empty.
        if (!StringUtils.isNotEmpty(trName)) {
            if (StringUtils.isNotEmpty(getScreen())) {
                trName = getScreen();
            } else {
                trName = getLogin();
            }
        }

        return trName;
    }

    /**
     * method that returns transport descriptor name
     *
     * @return
     */
    public String getTDNameExcludeScreenName() {
        String trName = getString("name");

        // Same fallback as getTransportDescriptorName but skips "screen", going straight from
        // "name" to "login".
        if (!StringUtils.isNotEmpty(trName)) {
            trName = getLogin();
        }

        return trName;
    }

    /**
     * The result is cached once it is non-empty and is cleared only by setParams. Puts into params
     * made through other setters or through getParams leave the old name in place. When the
     * description differs from the login, it is used as is, except for 'B' accounts, which get the
     * localized "you" string plus the description. Otherwise the result is the localized
     * "you" string plus the login, e.g. "<you> (alice)".
     */
    public String getOutgoingMsgAuthorName() {
        String authorName;
        // Every computed value is non-empty, since each branch either keeps a non-empty
        // description or includes the "you" string, so the cache is used from the second call on.
        if (StringUtils.isNotEmpty(cachedOutgoingMsgAuthorName)) {
            authorName = cachedOutgoingMsgAuthorName;
        } else {
            String authorName1 = IMplusApp.getInstance().getString(R.string.you_l);
            String tdDesc = getTransportDescriptorName();

            if (StringUtils.isNotEmpty(tdDesc) && !StringUtils.equals(tdDesc, getLogin())) {
                if (isBeepNew()) {
                    authorName = tdDesc;
                } else if (isBeepOld()) {
                    authorName = authorName1 + " (" + tdDesc + ")";
                } else {
                    authorName = tdDesc;
                }
            } else {
                authorName = authorName1 + " (" + getLogin() + ")";
            }

            cachedOutgoingMsgAuthorName = authorName;
        }

        return authorName;
    }

    public boolean getBool(String key) {
        // Only the exact lowercase "true" counts; a missing key, "TRUE" or "1" gives false.
        // Hashtable holds no null values, so get after containsKey returns a string.
        return params.containsKey(key) && params.get(key).equals("true");
    }

    public String getString(String key) {
        // Missing keys map to "" rather than null, so callers can compare or test emptiness
        // without null checks.
        return params.containsKey(key) ? params.get(key) : "";
    }

    private byte getByte(String key) {
        // A missing key gives 0; a non-numeric value or one outside -128..127 throws
        // NumberFormatException.
        return params.containsKey(key) ? Byte.parseByte(params.get(key)) : 0;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        // Only updates the field, unlike storeState, which also writes the param; leaving the
        // connected state via disconnect or progress drops authWasReceived so the next session
        // must receive auth again.
        this.state = state;
        if ((state == STATE_DISCONNECTED) || (state == STATE_PROGRESS)) {
            authWasReceived = false;
        }
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnectedORInProgress() {
        return state == STATE_CONNECTED || state == STATE_PROGRESS;
    }

    public boolean isConnectedExtended() {
        // Also counts push-mode accounts as connected even while the state field is 0.
        return state == STATE_CONNECTED || state == STATE_PROGRESS || getIsInPush();
    }

    public boolean isInProgress() {
        return state == STATE_PROGRESS;
    }

    public boolean isDisable() {
        // Reads the persisted "status" param, not the connection state; a missing status gives 0
        // and therefore counts as enabled.
        return getByte("status") == ACCOUNT_DISABLED;
    }

    public ArrayList<String> getGroups() {
        // Builds a fresh filtered copy each call: 'Y' hides the group equal to the localized
        // address book name, and 'I' hides "not in list" ignoring case, so "Not In List" is
        // dropped. The internal list is untouched, so getGroupsCount can exceed the size returned
        // here.
        String addressBookStr = IMplusApp.getInstance().getString(R.string.address_book);

        char tr = getTrID();
        ArrayList<String> grps = new ArrayList<String>();
        for (String grp : groups) {
            if (tr == 'Y' && addressBookStr.equals(grp)) {
                continue;
            }

            if (tr == 'I' && StringUtils.equals(grp.toLowerCase(), ICQ_GROUP_NAME_NOT_IN_LIST)) {
                continue;
            }

            grps.add(grp);
        }
        return grps;
    }

    public void addGroup(String group) {
        // Keeps insertion order and skips duplicates by equals through a linear indexOf scan.
        if (groups != null && groups.indexOf(group) < 0) groups.add(group);
    }

    public String getCleHash() {
        return cleHash;
    }

    public void setCleHash(String cleHash) {
        this.cleHash = cleHash;
    }

    public Hashtable<String, String> getParams() {
        return params;
    }

    public void setParams(Hashtable<String, String> params) {
        // Replacing the map drops the cached author name so it is rebuilt from the new "name",
        // "screen" and "login"; the connection state and capability flags set in the constructor
        // are not recomputed, even if "tr" changes.
        cachedOutgoingMsgAuthorName = null;
        this.params = params;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[ trID=").append(getTrID());
        buf.append("[ login=").append(getLogin());
        buf.append("[ trName=").append(getTransportDescriptorName());
        buf.append("[ state=").append(state);
        buf.append("[ encodind=").append(getString("encoding"));
        buf.append("[ ssl=").append(getBool("ssl"));
        buf.append("[ host=").append(getString("host"));
        buf.append("[ port=").append(getString("port"));
        buf.append(" ]");
        return buf.toString();
    }

    public void setAccountStatus(byte status) {
        // Writes the status and then persists every param asynchronously with no widget bundle;
        // isDisable sees the new value at once.
        params.put("status", String.valueOf(status));
        updateAccount(null, true);
    }

    public void storeState(byte state) {
        // Writes the state into params without persisting it and without clearing authWasReceived;
        // it reaches storage with the next updateAccount call, and a descriptor later built from
        // it sets restoreConnection for 1 or 2.
        this.state = state;
        params.put("state", String.valueOf(state));
    }

    public void storeIsInPush(boolean isInPush, Bundle widgetBundles, boolean isUpdateAsync) {
        // Stores the flag as "1" or "0", the form the constructor parses back, then persists with
        // the caller's widget bundle and sync or async choice.
        setIsInPush(isInPush);
        params.put("isinpush", String.valueOf(isInPush ? 1 : 0));
        updateAccount(widgetBundles, isUpdateAsync);
    }

    /**
     * @return avatar or null
     */
    public BitmapDrawable getAvatar() {
        // Lazily loads the avatar under the instance lock: the path is composed once, an empty
        // path returns the default avatar without caching so the next call retries, and otherwise
        // the medium avatar is loaded and kept until setAvatarPathAndCacheAvatar replaces it. The
        // nested synchronized in that method re-enters the same lock.
        synchronized (this) {
            if (avatarBitmap == null) {
                if (StringUtils.isEmpty(avatarPath)) {
                    avatarPath = AvatarPathHelper.composeAvatarPath(getTrID(), getLogin());
                }

                if (!StringUtils.isNotEmpty(avatarPath)) {
                    return AvatarManager.AVATAR_DEF;
                }
                setAvatarPathAndCacheAvatar(avatarPath);
            }

            return avatarBitmap;
        }
    }

    public void setAvatarPathAndCacheAvatar(String avatarPath) {
        this.avatarPath = avatarPath;
        synchronized (this) {
            // Replaces the cached bitmap with whatever getAvatarMedium returns for the new path,
            // so later getAvatar calls skip loading.
            avatarBitmap = AvatarManager.getAvatarMedium(avatarPath);
        }
    }

    /**
     * check if enough time is elapsed between current state of connection and disconnect state
     *
     * @return
     */
    public boolean canShowTicker() {
        // While lastDisconnectTime is still 0 this is true; after setLastDisconnectTime(now) it is
        // false at 119999 ms and true at 120001 ms.
        return System.currentTimeMillis() - lastDisconnectTime > SHOW_TICKER_INTERVAL;
    }

    /**
     * @param lastDisonnectTime the time when this transport descriptor was disconnected
     */
    public void setLastDisconnectTime(long lastDisonnectTime) {
        this.lastDisconnectTime = lastDisonnectTime;
    }

    /**
     * Flag that indicates whether current protocol support Offline Messages or not
     *
     * @return
     */
    public boolean isSupportOfflineMessages() {
        return supportOfflineMessages;
    }

    /**
     * Flag that indicates whether current protocol support Contact delete operation or not
     *
     * @return
     */
    public boolean isSupportContactDelete() {
        return supportContactDelete;
    }

    /**
     * Flag that indicates whether current protocol support Contact rename operation or not
     *
     * @return
     */
    public boolean isSupportContactRename() {
        return supportContactRename;
    }

    /**
     * Flag that indicates whether current protocol support Contact add operation or not
     *
     * @return
     */
    public boolean isSupportContactAdd() {
        return supportContactAdd;
    }

    /**
     * Flag that indicates whether current protocol support DND status or not
     *
     * @return
     */
    public boolean isSupportDNDStatus() {
        return supportDNDStatus;
    }

    /**
     * Flag that indicates whether current protocol support Invisible status support or not
     *
     * @return
     */
    public boolean isSupportInvisibleStatus() {
        return supportInvisibleStatus;
    }


    /**
     * Flag that indicates whether current protocol support avatar managing or not
     *
     * @return
     */
    public boolean isSupportAvatarManage() {
        return supportAvatarManage;
    }

    /**
     * Flag that indicates whether current protocol support avatar remove or not
     *
     * @return
     */
    public boolean isSupportAvatarRemove() {
        return supportAvatarRemove;
    }


    /**
     * Flag that indicates whether current protocol support contact blocking or not
     *
     * @return
     */
    public boolean isSupportContactBlocking() {
        return supportContactBlocking;
    }


    /**
     * Flag indicates whether current TRID supports Away status, that User can set up
     *
     * @return
     */
    public boolean isSupportAwayStatus() {
        return supportAwayStatus;
    }


    /**
     * Flag that indicates whether the service supported by IM is
     *
     * @param tr
     * @return
     */
    public static boolean isSupportedIMService(char tr) {
        // 'I' is accepted here but has no case in the constructor's switch, so such descriptors
        // keep every default capability.
        return tr == 'M' || tr == 'I' || tr == 'A' || tr == 'J' || tr == 'Y'
                || tr == 'G' || tr == 'P' || tr == 'K' || tr == 'F' || tr == '4'
                || tr == 'V' || tr == 'X' || tr == 'R' || tr == 'S' || tr == 'B'
                || tr == 'O' || tr == 'D' || tr == '3' || tr == '8' || tr == 'U'
                || tr == 'H' || tr == '9' || tr == '1';
    }

    /**
     * Flag that indicate whether Service supports Continous IM conferencing
     *
     * @param trID
     * @return
     */
    public static boolean isServiceSupportContinousConference(char trID) {
        return trID == 'K' || trID == 'S';
    }

    /**
     * Flag that indicate whether Service supports Non Continous IM conferencing
     *
     * @param trID
     * @return
     */
    public static boolean isServiceSupportNonContinousConference(char trID) {
        return trID == 'M' || trID == 'I' || trID == 'A';
    }

    /**
     * Flag that indicates whether the service supports XMPP conferences
     *
     * @param trID
     * @return
     */
    public static boolean isServiceSupportXMPPConference(char trID) {
        return trID == 'G' || trID == 'J' || trID == 'X';
    }

    /**
     * Flag that indicates whether the service supports Secured conferences
     *
     * @param trID
     * @return
     */
    public static boolean isServiceSupportSecuredConference(char trID) {
        return trID == 'S';
    }

    /**
     * Flag that indicates whether the service supports conferences
     *
     * @param trID
     * @return
     */
    public static boolean isServiceSupportConference(char trID) {
        // Union of the four kinds; 'S' is both continuous and secured, 'K' continuous, 'M', 'I',
        // 'A' non-continuous and 'G', 'J', 'X' XMPP.
        return isServiceSupportNonContinousConference(trID)
                || isServiceSupportContinousConference(trID)
                || isServiceSupportXMPPConference(trID)
                || isServiceSupportSecuredConference(trID);
    }

    /**
     * Flag that indicates whether the service supports adding contacts to the same conference
     *
     * @param dialog
     * @param trID
     * @return
     */
    public static boolean isServiceSupportAddContactsToConference(DialogContent dialog, char trID) {
        // The dialog is only dereferenced for the XMPP ids 'G', 'J' and 'X', so other ids accept a
        // null dialog; for those three the answer depends on dialog.isConference.
        if (isServiceSupportNonContinousConference(trID)
                || isServiceSupportContinousConference(trID)
                || isServiceSupportSecuredConference(trID)) {
            return true;
        } else if (isServiceSupportXMPPConference(trID)
                && dialog.isConference()) {
            return true;
        } else {
            return false;
        }
    }

    public String getBeepPhone() {
        // The phone number is kept under "reallogin", separate from the "login" used elsewhere.
        return getString("reallogin");
    }

    public byte getBeepState() {
        return getByte("beepstate");
    }

    public String getBeepCountryCode() {
        return getString("countrycode");
    }

    public void setBeepState(byte state) {
        // Persists asynchronously like setAccountStatus; the value round-trips through
        // String.valueOf and getByte's Byte.parseByte.
        params.put("beepstate", String.valueOf(state));
        updateAccount(null, true);
    }

    public static boolean isSupportEmailNotifications(char tr) {
        return tr == 'M' || tr == 'G' || tr == 'Y' || tr == 'A' || tr == 'R';
    }

    public void setAuthWasReceived() {
        authWasReceived = true;
    }

    public boolean isAuthWasReceived() {
        return authWasReceived;
    }

    private void setIsInPush(boolean value) {
        // Called only by the constructor and storeIsInPush; the constructor path sets the field
        // without writing the param.
        isInPush = value;
    }

    public boolean getIsInPush() {
        return isInPush;
    }

    public void updateAccount(Bundle widgetBundles, boolean isUpdateAsync) {
        // Copies every entry into ContentValues with the same keys and hands it to
        // TransportSettings, blocking or async, passing the widget bundle through unchanged.
        // Because the whole map is sent, earlier unpersisted puts such as those from storeState go
        // along too.
        ContentValues contentValues = new ContentValues();
        Enumeration<String> enumeration = params.keys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            String value = params.get(key);
            contentValues.put(key, value);
        }
        if (isUpdateAsync) {
            TransportSettings.getInstance().addOrUpdateAccountAsync(contentValues, widgetBundles);
        } else {
            TransportSettings.getInstance().addOrUpdateAccount(contentValues, widgetBundles);
        }
    }

    /**
     * Method that returns last message id for given MambaTD
     *
     * @return
     */
    public String getMambaLastMsgId() {
        // The id read by the constructor takes precedence for the descriptor's lifetime; otherwise
        // MessageManager is queried on each call and the result is not cached.
        return mambaLastMsgId != null ? mambaLastMsgId : MessageManager.getLastMessageId(getTrID(), getLogin());
    }


    public void setHistoryToken(String token) {
        // Persisted asynchronously; getHistoryToken returns "" until a token is set.
        params.put("historytoken", token);
        updateAccount(null, true);
    }

    public void setSaveHistory(boolean flag) {
        // Stored as "true" or "false", so getBool("savehistory") reads it back correctly.
        params.put("savehistory", String.valueOf(flag));
        updateAccount(null, true);
    }

    public String getHistoryToken() {
        return getString("historytoken");
    }

    public boolean isOauthAccount() {
        return getBool("isoauth");
    }

    /**
     * Set flag that indicates whether user should be joined to conference after reconnection
     *
     * @param restoreFlag
     */
    public void setNeedJoinToConference(boolean restoreFlag) {
        // Only stored here; the flag starts true.
        mJoinConference = restoreFlag;
    }

    /**
     * Returns flag that indicates whether user should be joined to conference after reconnection
     *
     * @return
     */
    public boolean isNeedJoinToConference() {
        return mJoinConference;
    }

    /**
     * Method that invoked when connection to current account is restored
     */
    public void connectionRestored() {
        // One-shot: after the first restore doRestoreConnection stays false until a new descriptor
        // is built from a saved connected or in-progress state.
        if (doRestoreConnection()) {
            restoreConnection = false;
        }
    }

    public String getVKLastMsgTime() {
        // Queried from MessageManager on every call; nothing is cached here.
        return MessageManager.getLastMessageTime(getTrID(), getLogin());
    }

    /**
     * @param trID
     * @return flag that indicate whether current transport supports conference topic setting
     */
    public static boolean isServiceSupportSetTopic(char trID) {
        // Same ids as continuous conferencing, 'K' and 'S'.
        return trID == 'K' || trID == 'S';
    }

    /**
     * Flag that indicates whether current descriptor is BEEP or not
     *
     * @return
     */
    public boolean isBeep() {
        // The constructor uses this to let 'S' and 'B' accounts keep their saved connection state.
        return getTrID() == 'S' || getTrID() == 'B';
    }

    public boolean isBeepOld() {
        return getTrID() == 'B';
    }

    public boolean isBeepNew() {
        return getTrID() == 'S';
    }

    public static boolean isBeep(char trID) {
        // Static counterparts of the instance checks, for callers holding only a transport id.
        return trID == 'S' || trID == 'B';
    }

    public static boolean isBeepOld(char trID) {
        return trID == 'B';
    }

    public static boolean isBeepNew(char trID) {
        return trID == 'S';
    }

}
