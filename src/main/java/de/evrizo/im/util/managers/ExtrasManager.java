/*
 * String keys shared by code that stores and reads values such as login, transport, accounts to
 * configure, update details, smile tab tags and app state flags, so that writers and readers use
 * one spelling.
 */
package de.evrizo.im.util.managers;

public class ExtrasManager {

    /**
     * LOGIN_KEY and TRANSPORT_KEY have the same text as DialogStore's LOGIN and TRANSPORT columns,
     * but they are separate constants, so changing one leaves the other as it is.
     */
    public static final String LOGIN_KEY = "login";
    public static final String LOGIN_TO_CONFIGURE = "lgntoconfigure";
    public static final String FB_LOGIN_KEY = "fbLogin";
    public static final String REAL_LOGIN_KEY = "reallogin";
    public static final String TRANSPORT_KEY = "tr";
    public static final String TR_TO_CONFIGURE_KEY = "trtoconfigure";
    public static final String ID_KEY = "id";
    public static final String ACCOUNT_NAME_TO_CONFIGURE_KEY = "accnametoconfigure";
    public static final String TR_NAME_TO_CONFIGURE = "trnametoconfigure";
    public static final String SHOW_TRANSPORTS_LIST = "show_transports_list";
    public static final String APP_UPDATE_VERSION = "appUpdateVersion";
    public static final String APP_UPDATE_TEXT = "appUpdateText";
    public static final String APP_UPDATE_URL = "appUpdateURL";
    public static final String BUNDLE_IS_PUSH_SESSION_EXPIRED = "isPushSessionExpired";
    public static final String BUNDLE_FORCE_UPDATE_UNREAD_COUNT = "forceUpdateUnreadCount";
    public static final String CURRENT_SMILE_TAB_TAG = "currentSmileTabTag";
    public static final String SELECTED_SMILE_TAB_TAG = "selectedSmileTabTag";
    public static final String SMILES_DEFAULT_TRANSPORT = "default_transport_for_smiles";
    public static final String IS_FROM_SEARCH = "isFromSearch";
    public static final String CLE_KEY_TO_SHOW_OTR_ENABLE_INFO = "cleKeyToShowOTREnableInfo";
    public static final String PUSH_INTENT = "pushIntent";
    public static final String GLOBAL_STATUS_SAVE_AND_USE = "globalstatus.set";
    public static final String IS_TR_CONNECTED = "istrconnected";
    public static final String BUNDLE_IS_APP_NOT_CREATED = "isAppNotCreated";
    public static final String BUNDLE_IS_APP_GO_IN_PUSH = "isAppGoInPush";
    public static final String BUNDLE_IS_APP_EXIT = "isAppExit";
}
