/*
 * Gives the app one static place for Flurry analytics calls: string constants name menu choices,
 * events and actions, and static methods take those IDs for session, action and event logging. A
 * single static flag, set by initFlurry, gates the work. The session methods, both logAction
 * overloads and the map-based logEvent each test the flag first and return when it is off. The
 * no-parameter and single-parameter logEvent overloads shape their arguments and then call the
 * map-based logEvent, so every event ends at that one method. All members are static, no instance
 * is ever created here, and no method returns a value.
 */
package de.evrizo.im.util.managers;

import android.content.Context;

import de.evrizo.im.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Static holder for analytics IDs and logging entry points. Callers pass the MENU_ID, EVENT_ID and
 * ACTION_ID constants as the event or action names, so the string values, not the field names, are
 * what a report would carry; changing a value would split one event into two names across app
 * versions.
 */
public class FlurryManager {

    // Flurry reporting is stubbed out: the logging methods below send nothing.

    public static final String MENU_ID_REGISTER = "register";
    /**
     * Menu IDs are passed as identifiers for menu items the user picked. Some constant names and
     * their values differ in spelling or wording, such as MENU_ID_OTR_PACKAGE holding "otr-page",
     * and callers see only the name while the value is what gets logged.
     */
    public static final String MENU_ID_COPY_CHAT = "copy-chat";
    public static final String MENU_ID_COPY_MSG = "copy-msg";
    public static final String MENU_ID_BLOCK_CONTACT = "block-contact";
    public static final String MENU_ID_UNBLOCK_CONTACT = "unblock-contact";
    public static final String MENU_ID_DELETE_CONTACT = "delete-contact";
    public static final String MENU_ID_ADD_TO_CONTACTS = "add-to-contacts";
    public static final String MENU_ID_CLEAR_HISTORY = "clear-history";
    public static final String MENU_ID_HISTORY = "history";
    public static final String MENU_ID_EXPORT_HISTORY = "export-history";
    public static final String MENU_ID_CONTACT_INFO = "contact-info";
    public static final String MENU_ID_CREATE_TEMPLATE = "create-template";
    public static final String MENU_ID_EDIT_TEMPLATE = "edit-template";
    public static final String MENU_ID_DELETE_TEMPLATE = "delete-template";
    public static final String MENU_ID_TEMPLATES = "templates";
    public static final String MENU_ID_SETTINGS = "settings";
    public static final String MENU_ID_ADD_CONTACT = "add-contact";
    public static final String MENU_ID_ABOUT = "about";
    public static final String MENU_ID_EXIT = "exit";
    public static final String MENU_ID_DISABLE_ACCOUNT = "disable-account";
    public static final String MENU_ID_ENABLE_ACCOUNT = "enable-account";
    public static final String MENU_ID_REMOVE_ACCOUNT = "remove-account";
    public static final String MENU_ID_RENAME_CONTACT = "rename-contact";
    public static final String MENU_ID_CLOSE_DIALOG = "close-dialog";
    public static final String MENU_ID_NEW_STATUS = "new-status";
    public static final String MENU_ID_EDIT_STATUS = "edit-status";
    public static final String MENU_ID_DELETE_STATUS = "delete-status";
    public static final String MENU_ID_MANAGE_STATUSES = "manage-statuses";
    public static final String MENU_ID_CLEAR_ALL_STATUSES = "clear-all-statuses";
    public static final String MENU_ID_MY_STATUS = "my-status";
    public static final String MENU_ID_SAVE_USE_CUSTOM_STATUS = "save-use-custom-status";
    public static final String MENU_ID_CONNECT_ALL = "connect-all";
    public static final String MENU_ID_DISCONNECT_ALL = "disconnect-all";
    public static final String MENU_ID_SAVE_CUSTOM_STATUS = "save-custom-status";
    public static final String MENU_ID_SAVE_ACCOUNT = "save-account";
    public static final String MENU_ID_DISCONNECT = "disconnect";
    public static final String MENU_ID_EDIT_ACCOUNT = "edit-account";
    public static final String MENU_ID_SAVE_CONNECT_ACCOUNT = "save-connect-account";
    public static final String MENU_ID_ADD_ACCOUNT = "add-account";
    public static final String MENU_ID_CLOSE_ALLDIALOGS = "close-all-dialogs";
    public static final String MENU_ID_MORE_APPS = "more-apps";
    public static final String MENU_ID_FB_LINK = "facebook-link";
    public static final String MENU_ID_TWITTER_LINK = "twitter-link";
    public static final String MENU_ID_AUTH_ANSWER_NO = "auth-no";
    public static final String MENU_ID_AUTH_ANSWER_YES = "auth-yes";
    public static final String MENU_ID_DISCUSS = "discuss";
    public static final String MENU_ID_TELL_FRIEND = "tell-friend";
    public static final String MENU_ID_MARK_ALL_READ = "mark-all-read";
    public static final String MENU_ID_HIDE_CHAT = "hide-chat";
    public static final String MENU_ID_SEARCH_CONTACTS = "search-contacts";
    public static final String MENU_ID_DEBUG_SCREEN = "debug-screen";
    public static final String MENU_ID_ATTACH = "attach";

    /**
     * Avatar and conference menu IDs follow the same lowercase hyphenated pattern as the rest, so
     * a report can group entries by prefix such as "avatar-".
     */
    public static final String MENU_ID_AVATAR_CAMERA = "avatar-camera";
    public static final String MENU_ID_AVATAR_GALLERY = "avatar-gallery";
    public static final String MENU_ID_AVATAR_REMOVE = "avatar-remove";
    public static final String MENU_ID_SET_TOPIC = "set-topic";
    public static final String MENU_ID_INVITE_CONF = "invite-conf";
    public static final String MENU_ID_LEAVE_CONF = "leave-conf";
    public static final String MENU_ID_PARTICIPANTS = "participants";
    public static final String MENU_ID_CREATE_GROUP = "create-group";

    /**
     * Support and link IDs close the menu group; from the EVENT_ID constants onward the strings
     * name app events rather than menu picks.
     */
    public static final String MENU_ID_SUPPORT = "support";
    public static final String MENU_ID_AD_FREE_LINK = "ad-free-link";
    public static final String MENU_ID_SHAPE_LINK = "shape-link";
    public static final String MENU_ID_NEW_VER_AVAILABLE = "new-ver-avail";
    public static final String MENU_ID_OTR_PACKAGE = "otr-page";
    public static final String MENU_ID_NO_ADS_PACKAGE = "noads-page";
    /**
     * Event IDs are meant for logEvent; several form show and click pairs, for example
     * "pro-version-banner-show" and "pro-version-banner-click", which lets a report compare how
     * often a banner is seen against how often it is tapped.
     */
    public static final String EVENT_ID_SHARED_DATA_WITHOUT_TEXT = "shared-data-whithout-text";
    public static final String EVENT_ID_SHOW_WHATS_NEW_SCREEN = "whats-new-shown";
    public static final String EVENT_ID_PICASA_IMAGE = "picasa-image";
    public static final String EVENT_ID_APP_START_FROM_ADDRESS_BOOK = "start-from-ab";
    public static final String EVENT_ID_APP_START_ON_GOOLGE_TV = "app-start-google-tv";
    public static final String EVENT_ID_APP_START = "app-start";
    public static final String EVENT_ID_APP_EXIT = "app-exit";
    public static final String EVENT_ID_CHANGE_CONTACT_ONLINE_NOTIF = "change-contact-online-notif";
    public static final String EVENT_SHOW_OFFLINE_CONTACTS_AND_SHOW_OFFLINE_GROUP = "change-show-offline-contacts-in-group";
    public static final String EVENT_SHOW_OFFLINE_CONTACTS_AND_HIDE_OFFLINE_GROUP = "change-show-offline-contacts-without-group";
    public static final String EVENT_HIDE_OFFLINE_CONTACTS_AND_HIDE_OFFLINE_GROUP = "change-hide-offline-contacts-and-group";
    public static final String EVENT_ID_CHANGE_FORCE_OTR = "change-contact-force-otr";
    public static final String EVENT_ID_BUY_PRO_VERSION = "buy-pro-version";
    public static final String EVENT_ID_NO_ADS_PACKAGE = "no-ads-package-banner-click";
    public static final String EVENT_ID_PRO_ADS_PACKAGE = "pro-version-banner-click";
    public static final String EVENT_ID_OTR_ADS_PACKAGE = "otr-package-banner-click";
    public static final String EVENT_ID_SKYPE_ADS_PACKAGE = "skype-package-banner-click";
    public static final String EVENT_ID_VIDEO_ADS = "video-ads-banner-click";
    public static final String EVENT_ID_BEEP_ADS_PACKAGE = "buy-beep";
    public static final String EVENT_ID_NO_ADS_PACKAGE_PURCHASED = "noads-package-purchased";
    public static final String EVENT_ID_SKYPE_PACKAGE_PURCHASED = "skype-package-purchased";
    public static final String EVENT_ID_PRO_ADS_PACKAGE_SHOW = "pro-version-banner-show";
    public static final String EVENT_ID_OTR_ADS_PACKAGE_SHOW = "otr-package-banner-show";
    public static final String EVENT_ID_SKYPE_ADS_PACKAGE_SHOW = "skype-package-banner-show";
    public static final String EVENT_ID_NO_ADS_PACKAGE_SHOW = "no-ads-package-banner-show";
    public static final String EVENT_ID_ADD_DIRECT_ACCOUNT = "add-direct-account";
    public static final String EVENT_ID_CONNECT_ACCOUNT = "connect-acc";
    public static final String EVENT_ID_NETWORK_CHANGED = "network-changed";
    public static final String EVENT_ID_GATE_RECONNECT = "gate-reconnect";
    public static final String EVENT_ID_BANNERS_LAYOUT_NOT_AVAILABLE = "banners-layout-missing";
    public static final String EVENT_ID_BEEP_REGISTRATION_FAILED = "beep-registration-failed";
    public static final String EVENT_ID_BEEP_CONNECTION_FAILED = "beep-connection-failed";
    public static final String EVENT_ID_VIDEO_CLICK_WATCH_AD = "watch-video-ads-button-click";
    public static final String EVENT_ID_VIDEO_AD_START = "video-ad-watch-start";
    public static final String EVENT_ID_VIDEO_AD_FINISH = "video-ad-watch-finish";
    public static final String EVENT_ID_IAP_CLICK_GET_ITEM_FOR_FREE = "iap-click-get-for-free";
    public static final String EVENT_ID_IAP_CLICK_BUY_ITEM = "iap-click-buy-product";
    public static final String EVENT_ID_IAP_PRODUCT_PAGE_SHOW = "iap-shown-product-page";
    public static final String EVENT_ID_USER_GOT_IAP_ITEM_FOR_FREE = "iap-item-free-to-user";
    public static final String EVENT_ID_USER_BOUGHT_IAP_ITEM = "iap-item-bought-by-user";
    public static final String EVENT_ID_IAP_SHOWN_BUY_NO_ADS_SCREEN = "iap-shown-noads-screen";
    public static final String EVENT_ID_IAP_SHOWN_BUY_BEEP_SCREEN = "iap-shown-beep-screen";
    public static final String EVENT_ID_IAP_SHOWN_VIDEO_ADS_SCREEN = "iap-shown-videoads-screen";
    public static final String EVENT_ID_IAP_SHOWN_BUY_SKYPE_SCREEN = "iap-shown-skype-screen";
    public static final String EVENT_ID_IAP_SHOWN_BUY_OTR_SCREEN = "iap-shown-otr-screen";

    /**
     * The "iap-click-" strings record a paid purchase tap, while the "getjar-click-" strings
     * further down record the matching free-offer tap for the same package.
     */
    public static final String EVENT_ID_IAP_CLICK_BUY_NO_ADS_PACKAGE = "iap-click-noads-package";

    public static final String EVENT_ID_IAP_CLICK_BUY_BEEP_PACKAGE = "iap-click-beep-package";
    public static final String EVENT_ID_IAP_CLICK_BUY_SUBSCRIPTION = "iap-click-buy-subscription";
    public static final String EVENT_ID_IAP_CLICK_BUY_SKYPE_PACKAGE = "iap-click-skype-package";
    public static final String EVENT_ID_IAP_CLICK_BUY_OTR_PACKAGE = "iap-click-otr-package";
    public static final String EVENT_ID_IAP_CLICK_FREE_NO_ADS_PACKAGE = "getjar-click-noads-package";
    public static final String EVENT_ID_IAP_CLICK_FREE_OTR_PACKAGE = "getjar-click-otr-package";
    public static final String EVENT_ID_IAP_CLICK_FREE_SKYPE_PACKAGE = "getjar-click-skype-package";
    public static final String EVENT_ID_IAP_CLICK_FREE_BEEP_PACKAGE = "getjar-click-beep-package";
    /**
     * Action IDs are meant as the first argument of logAction, with the second naming where the
     * action came from.
     */
    public static final String ACTION_ID_LIKE_APP = "like-app-fb";
    public static final String ACTION_ID_RATE_APP = "rate-app-market";
    public static final String ACTION_ID_ATTACH_MEDIA = "attach-media";
    public static final String ACTION_ID_SWIPE_TAB = "swipe-tab";
    public static final String ACTION_ID_SWIPE_DIALOG = "swipe-dialog";
    public static final String ACTION_ID_SETTINGS_ANOMALY = "settings-anomaly";
    public static final String ACTION_ID_SETTINGS_CHANGED = "settings-changed";
    public static final String ACTION_ID_CLEAR_MESSAGES = "clear-messages";
    public static final String ACTION_ID_CLEAR_LOGS = "clear-logs";
    public static final String ACTION_ID_CLEAR_AVATARS = "clear-avatars";
    public static final String ACTION_ID_SEND_MSG = "send-msg";
    public static final String ACTION_ID_OPEN_CHAT = "open-chat";
    public static final String ACTION_ID_IMPORT_FROM_DEVICE = "import-from-device";
    public static final String ACTION_ID_IMPORT_FROM_LITE = "import-from-lite";
    public static final String ACTION_ID_CHANGE_WIFI_SLEPP_POLICY = "change-wifi-sleep-policy";
    public static final String ACTION_ID_INSERT_SMILE = "insert-smile";
    public static final String ACTION_ID_INSERT_RAGE_FACE = "insert-rage-face";
    public static final String ACTION_ID_UPDATE_LINK = "update-link";
    public static final String ACTION_ID_IGNORE_UPDATE = "ignore-update";
    public static final String ACTION_ID_LAUNCH_IAP_SHOP = "show-iap-shop";
    public static final String ACTION_ID_SELECT_PSM = "select-psm";
    public static final String ACTION_CONTACT_LIST_MODE_BUTTON_CLICK = "contacts-mode-button-click";
    public static final String ACTION_ID_USE_TEMPLATE = "use-template";
    public static final String ACTION_ID_TRY_FREE = "try-free";
    public static final String ACTION_ID_BUY_ONLINE = "buy-online";
    public static final String ACTION_ID_USE_LICENCE = "use-licence";
    public static final String ACTION_ID_PROXY_DISABLED = "proxy-disabled";
    public static final String ACTION_ID_PROXY_SET = "proxy-set";
    public static final String ACTION_ID_MASTER_PASSWORD_SET = "master-password-set";
    public static final String ACTION_ID_MASTER_PASSWORD_CLEARED = "master-password-cleared";
    public static final String ACTION_ID_IM_HERE_STATUS = "im-here-status";

    // BEEP-related actions
    public static final String ACTION_ID_BEEP_REGISTERED = "beep-registered";
    public static final String ACTION_ID_BEEP_DEACTIVATE = "beep-deactivate";
    public static final String ACTION_ID_BEEP_CL_UPDATE = "beep-cl-update";
    public static final String ACTION_ID_BEEP_FULL_CL_REFRESH = "beep-full-cl-refresh";
    public static final String ACTION_ID_BEEP_RESEND_SMS_REQUESTED = "beep-resend-sms-requested";
    public static final String ACTION_ID_BEEP_SMS_PARSED = "beep-sms-parsed";
    public static final String ACTION_ID_BEEP_COUNTRY_MANUAL_CHOOSED = "beep-country-manual-choosed";
    public static final String ACTION_ID_BEEP_SEND_MSG = "beep-send-msg";
    public static final String ACTION_ID_BEEP_INVITE_CLICKED = "beep-invite_clicked";
    public static final String ACTION_ID_BEEP_INVITE_PROMO_CLICKED = "beep-invite-tip_clicked";
    public static final String ACTION_ID_BEEP_INVITE_SMS_SELECTED = "beep-invite-sms-selected";
    public static final String ACTION_ID_BEEP_INVITE_SMS_OPTIONS_LOADED = "beep-invite-sms-options-loaded";
    public static final String ACTION_ID_BEEP_INVITE_SHARE_SELECTED = "beep-invite-share-selected";
    public static final String ACTION_ID_BEEP_INVITE_SMS_SEND = "beep-invite-sms-send";
    public static final String ACTION_ID_BEEP_INVITE_EMAIL_SELECTED = "beep-invite-email-selected";
    public static final String ACTION_ID_BEEP_OPEN_CONF_DIALOG = "beep-open-conf-dialog";
    public static final String ACTION_ID_BEEP_INVITE_EMAIL_SEND = "beep-invite-email-send";
    public static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";
    /**
     * Starts false, so until initFlurry(true) is called, every method that checks this flag
     * returns at once. It is static, so one call affects all callers in the process.
     */
    private static boolean isFlurryLogCollecting = false;


    /**
     * Only stores the flag and can be called again at any time to switch collection on or off;
     * nothing else is reset.
     */
    public static void initFlurry(boolean isFlurryCollect) {
        isFlurryLogCollecting = isFlurryCollect;
    }

    /**
     * Meant to be paired with endFlurrySession around a screen's visible period, with incPageView
     * asking for a page view to be counted.
     */
    public static void startOrContinueFlurrySession(Context context, boolean incPageView) {
        // When collection is off this returns early; when it is on, the method also ends after the
        // check, so neither argument changes anything.
        if (!isFlurryLogCollecting)
            return;
    }

    /**
     * Counterpart of startOrContinueFlurrySession, taking the same Context so a start and an end
     * can be matched.
     */
    public static void endFlurrySession(Context context) {
        // Same gate as the session start; with the flag on or off the method ends without further
        // work.
        if (!isFlurryLogCollecting)
            return;
    }

    /**
     * Stub for the Flurry logAction call; nothing is sent.
     */
    public static void logAction(String actionId, String sourceId) {
        // Gate shared with every other logging method; both branches end the call without sending
        // anything.
        if (!isFlurryLogCollecting)
            return;
    }

    /**
     * Stub for the Flurry logAction call with parameters; nothing is sent.
     */
    public static void logAction(String actionId, String sourceId, Map<String, String> parameters) {
        // The parameters map is taken as given and never copied or read here, so a caller may pass
        // null without a failure.
        if (!isFlurryLogCollecting)
            return;
    }

    /**
     * Logs an event without parameters.
     */
    public static void logEvent(String eventName) {
        // Passes a null map to the two-argument overload; that overload only tests the flag, so a
        // null map causes no error.
        logEvent(eventName, null);
    }

    /**
     * Wrapper for logEvent with a single parameter; a null value is logged as "null".
     */
    public static void logEvent(String eventName, String parameterName, String parameterValue) {
        // StringUtils.isEmpty is true for null and "" but false for whitespace, so a key of " "
        // passes this check and is logged as is.
        if (StringUtils.isEmpty(parameterName)) {
            // The warning is written whether collection is on or off, because this check runs
            // before the flag is tested in the overload called below.
            Logger.w("FLURRY>> logEvent() called with empty key for eventID:" + eventName);
            // Returning here means an event with a missing key is dropped entirely instead of
            // being logged without parameters.
            return;
        }
        if (parameterValue == null) {
            // Keeps null values out of the map; for example logEvent("app-start", "mode", null)
            // becomes the map {"mode": "null"} before delegation.
            parameterValue = "null";
        }
        // A fresh map per call holds the single pair, so callers never share or see the map that
        // is passed on.
        Map<String, String> params = new HashMap<String, String>(1);
        params.put(parameterName, parameterValue);
        // Delegating to the map overload puts this call behind the same collection flag as every
        // other event.
        logEvent(eventName, params);
    }

    /**
     * Stub for the Flurry logEvent call; nothing is sent.
     */
    public static void logEvent(String eventName, Map<String, String> parametersMap) {
        // End point for all three logEvent overloads; when the flag is on, the method also ends
        // here, so the map is never read.
        if (!isFlurryLogCollecting)
            return;
    }

}
