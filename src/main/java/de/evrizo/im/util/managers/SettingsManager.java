/*
 * Stores every application setting in an SQLite-backed key/value dictionary and reads it back
 * through static typed getters and setters. The static initializer first runs the settings
 * migration, then opens the dictionary and fills a few static caches (compact mode, add-account
 * panel, beep panel, forced ads, contacts and chats sorting). The specific accessors below build
 * on the generic getString/Int/Long/Boolean wrappers and add defaults, parsing, clamping or keys
 * composed from a login. The cached flags are refreshed only by their own setters or read methods,
 * so writing their keys another way leaves the cache stale until the matching read method runs.
 * The text-size helpers turn one stored size code into style resources, with tablets shifted one
 * step up.
 */
package de.evrizo.im.util.managers;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.newvisual.SmilesTabsFragmentActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.sicher.R;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/** Utility for reading and writing application settings */
public class SettingsManager {
    /**
     * Public keys under which values are stored in the settings dictionary. Changing a string
     * value orphans data already saved under the old name, because lookups go by these strings
     * exactly.
     */
    public static final String KEY_USER_COUNTRY = "usercountry";
    public static final String KEY_BLOCKMESSAGES = "blockmessages";
    public static final String KEY_ONLINE_NOTIFICATIONS = "onlinenotificationsstatusbar";
    public static final String KEY_TR_BUTTONS_LAYOUT_VISIBLE = "trbuttonsvisibility";
    public static final String KEY_SHOW_WELCOME = "showwelcomescreen";
    public static final String KEY_LARGE_SCREEN = "largescreen";
    public static final String KEY_XLARGE_SCREEN = "xlargescreen";
    public static final String KEY_SLEEP_TIMEOUT = "sleeptimeout";
    public static final String KEY_SSL_CONNECTION = "connectbyssl";
    public static final String KEY_LAST_GATE_SERVER = "last_gate_server";
    public static final String KEY_LAST_GATE_PORT = "last_gate_port";
    public static final String KEY_ENABLE_PROXY = "proxy_enable";
    public static final String KEY_PROXY_URL = "proxy_url";
    public static final String KEY_PROXY_PORT = "proxy_port";
    public static final String KEY_CHAT_STYLE = "chat_text_size";
    public static final String KEY_WEB_HISTORY_DIALOG = "web_histroy_dialog";
    public static final String KEY_SHOWOFFLINEGROUP = "showofflinegroup";
    public static final String KEY_HIDEOFFLINE = "hideoffline";
    public static final String KEY_COMPACT_MODE = "compactmode";
    public static final String KEY_DISABLEAVATAR = "disableavatars";
    public static final String KEY_ENABLEAVATAR = "enableavatars";
    public static final String KEY_SENDENTER = "sendonenter";
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_CONFIRM_ACCESS_ADRBOOK = "accesstoadrphonebook";
    public static final String KEY_COLLAPSED_GROUPS = "collapsed_groups";
    public static final String KEY_SAVEHISTORY = "savehistory";
    public static final String KEY_SHOW_SMILES = "showsmiles";
    public static final String KEY_ACTIVE_CHAT_ENABLE = "activechatenable";
    public static final String KEY_ACTIVE_CHAT_TONE = "activechattone";
    public static final String KEY_ACTIVE_CHAT_VIBRATION = "activechatvibrate";
    public static final String KEY_ACTIVE_CHAT_LED = "activechatled";
    public static final String KEY_ACTIVE_CHAT_NOTIFICATIONS = "activechatnotifications";
    public static final String KEY_THEME = "activity_theme";
    public static final String KEY_SHOW_MESSAGE_ID = "show_message_id";
    public static final String KEY_ENABLE_RAGE_FACES = "enable_rage_faces";
    public static final String KEY_STATUSBAR = "showinstatusbar";
    public static final String KEY_PUSH_AUTOAWAY = "push_autoaway";
    public static final String KEY_PUSH_AUTOAWAY_TEXT = "push_autoaway_text";
    public static final String KEY_PUSH_BG_TIMER = "push_bg_timer";
    public static final String KEY_INACTIVE_CHAT_ENABLE = "inactivechatenable";
    public static final String KEY_INACTIVE_CHAT_TONE = "tone";
    public static final String KEY_VIBRATION = "vibrate";
    public static final String KEY_CLIENT_STATS = "clientStatsKey";
    public static final String KEY_CLIENT_STATS_ENABLED = "clientStatsEnabled";
    public static final String KEY_SLEEP_MODE_TURN_ON = "notifications_sleep_mode_key";
    public static final String KEY_START_SLEEP_MODE_HOURS = "sleepstarthours";
    public static final String KEY_START_SLEEP_MODE_MINUTES = "sleepstartminutes";
    public static final String KEY_END_SLEEP_MODE_HOURS = "sleependhours";
    public static final String KEY_END_SLEEP_MODE_MINUTES = "sleependtminutes";
    public static final String KEY_LED = "led";
    public static final String KEY_HIDE_PUSH_MESSAGE_AUTHOR = "hide_push_message_author";
    public static final String KEY_DEVICE_CL_UPDATE_DELAYED = "deviceclupdatedelayed";
    public static final String DONNOT_SHOW_AWAY_STATUS_NOTIF = "awaystatusnotif";
    public static final String DONNOT_SHOW_DND_STATUS_NOTIF = "DONNOT_SHOW_DND_STATUS_NOTIF";
    public static final String DONNOT_SHOW_INV_STATUS_NOTIF = "DONNOT_SHOW_INV_STATUS_NOTIF";
    public static final String KEY_IMPLUS_TOAST_LIKE_NOTIF = "MSG_TOAST_NOTIF";
    public static final String LASTGLOBALSTATUS = "lastglobalstatus";
    public static final String LASTGLOBALPSM = "lastglobalpsm";
    public static final String CLIENT_SECRET = "oauth2_clientSecret";
    public static final String CLIENT_ID = "oauth2_clientId";
    public static final String SCOPE = "oauth2_scope";
    public static final String KEY_SHOW_SKYPE_CALL_ALERT = "showskypecallalert";
    public static final String FB_APPLICATION_LIKE_KEY = "FB_APPLICATION_LIKE_KEY";
    public static final String KEY_PASS_CHECK_INTERVAL = "pass_check_interval";
    public static final String KEY_PASS_CHECK_TIME = "pass_check_last_time";
    public static final String TRIAL_EXPIRED = "TRIAL_EXPIRED";
    public static final String KEY_PUSH_ENABLED = "push_enabled";
    public static final String SELECTED_SMILE_TAB_TAG = "selected_smile_tab_tag";
    public static final String SELECTED_COUNTRY = "SELECTED_COUNTRY";
    /**
     * Keys kept private, so the dialog-with-unread and previous-status values can only be reached
     * through the accessor pairs further down.
     */
    private static final String PREVIOUS_GLOBAL_STATUS = "previous_global_status";
    private static final String PREVIOUS_GLOBAL_PSM = "previous_global_psm";
    private static final String DIALOG_WITH_UNREAD = "dialog_with_unread";
    private static final String DIALOG_LOGIN_WITH_UNREAD = "dialog_login_with_unread";
    private static final String DIALOG_TRANSPORT_WITH_UNREAD = "dialog_transport_with_unread";
    public static final String SILENT_TONE = "Silent";
    // Признак что диалог выхода был показан пользователю
    public static final String EXIT_ALERT_SHOWN = "exit_alert_shown";
    // версия настроек
    public static final int CURRENT_VERSION = 1;
    // отметка о завершении импорта настроек
    public static final String IMPORT_FROM_LITE_DONE = "importfromlitedone";

    public static final String TYPING_NOTIFICATIONS = "typingnotifs";
    public static final String KEY_AUTO_START = "autostart";
    public static final String KEY_BEEP_WIZARD_STATE = "beepwizardstate";
    public static final String KEY_BEEP_WIZARD_COMPLETED = "beepwizardcompleted";

    /* ADS settings keys */
    public static final String ADS_IMPRO_PROMOTION_URL_KEY = "ads-impro-promotion-url";
    public static final String ADS_IMPRO_PROMOTION_FILE_KEY = "ads-impro-promotion-file";
    public static final String ADS_OTR_PROMOTION_URL_KEY = "ads-otr-promotion-url";
    public static final String ADS_OTR_PROMOTION_FILE_KEY = "ads-otr-promotion-file";
    public static final String ADS_BEEP_PROMOTION_URL_KEY = "ads-beep-promotion-url";
    public static final String ADS_BEEP_PROMOTION_FILE_KEY = "ads-beep-promotion-file";
    public static final String ADS_SKYPE_PROMOTION_URL_KEY = "ads-skype-promotion-url";
    public static final String ADS_SKYPE_PROMOTION_FILE_KEY = "ads-skype-promotion-file";

    public static final String ADS_NO_ADS_PROMOTION_URL_KEY = "ads-no-ads-promotion-url";
    public static final String ADS_NO_ADS_PROMOTION_FILE_KEY = "ads-no-ads-promotion-file";

    public static final String ADS_VIDEO_ADS_PROMOTION_URL_KEY = "ads-video-promotion-url";
    public static final String ADS_VIDEO_ADS_PROMOTION_FILE_KEY = "ads-video-promotion-file";

    public static final String ADS_FB_GENDER_KEY = "ads-fb-gender";
    public static final String ADS_FB_BIRTHDAY_KEY = "ads-fb-birthday";
    public static final String ADS_CONFIG_KEY = "ads-config";
    public static final String ADS_LOCATION_CONFIG_KEY = "ads-location-config";
    public static final String ADS_LAST_CONFIG_UPDATE_KEY = "ads-last-config-update";
    public static final String ADS_LAST_LOCATION_UPDATE_KEY = "ads-location-update";

    public static final String ADS_ON_TIME = "ads-on-time-after-video-ad";

    public static final String KEY_SHOW_WIFI_SLEEP_POLICY_ALERT = "showwifisleeppolicyalert";

    // настройки сортировки в контактном листе
    public static final String CONTACTS_SORT_STYLE = "contacts_sort_style";
    public static final String CHATS_SORT_STYLE = "chats_sort_style";

    /**
     * Values that can be stored under CONTACTS_SORT_STYLE. readContactsListSort folds the two
     * *_NAMES variants into SORT_BY_GROUPS or SORT_BY_ACCOUNTS for the main sort and uses them to
     * pick sorting by name inside a group.
     */
    public static final int NO_SORTING = 0;
    public static final int SORT_BY_GROUPS = 1;
    public static final int SORT_BY_ACCOUNTS = 2;
    public static final int SORT_BY_GROUPS_NAMES = 3;
    public static final int SORT_BY_ACCOUNTS_NAMES = 4;
    /**
     * Secondary sort results that readContactsListSort derives. They are not stored directly.
     */
    public static final int SORT_IN_GROUP_BY_STATUS = 0;
    public static final int SORT_IN_GROUP_BY_NAME = 1;

    /**
     * Values stored under CHATS_SORT_STYLE and cached unchanged in chatsSort.
     */
    public static final int CHATS_SORT_BY_DATE = 0;
    public static final int CHATS_SORT_BY_ACCOUNT = 1;

    public static final String KEY_RESIZE_IMAGES = "resize_images";
    public static final int RESIZE_IMAGES_DEFAULT = 0;

    public static final String LAST_GATE_DIFF = "last_gate_diff";

    // ключ используемый для записи информации о необходимости показа рейт диалога
    public static final String RATEDIALOGWASSHOWN = "ratedialog";
    public static final String REMINDTIME = "remindtime";

    public static final String KEY_PUSH_TIMEOUT = "push_timeout";
    /**
     * Upper bound applied by getPushTimeout. A larger stored value is reported as an anomaly and
     * replaced by this maximum.
     */
    public static final int PUSH_DEFAULT_TIMEOUT = 86400;
    public static final int PUSH_MAX_TIMEOUT = 604800;
    public static final String IS_SET_NEW_DEFAULT_PUSH_TIMEOUT = "is_set_new_default_push_timeout";
    public static final String KEY_PUSH_AUTOREPLY = "push_autoreply";

    // Ключ по которому сохраняется текст сообщения по умолчанию, при опции - уходу в "away" в settings
    public static final String KEY_PUSH_AUTOREPLY_TEXT = "push_autoreply_text";
    public static final String FETION_ADD_BUDDY_URL = "fetion_add_buddy_url";

    public static final String CLOSE_MSN_CONFERENCE_CONFIRM = "CLOSE_MSN_CONFERENCE_CONFIRM";
    public static final String CLOSE_CONFERENCE_ALERT = "closeconferencealert";

    public static final String SKYPE_REDIRECT_URL = "skype_oauth2_redirect_url";
    public static final String SKYPE_OAUTH = "skype_oauth2";
    public static final String SKYPE_CLIENT_ID = "skype_oauth2_clientId";
    public static final String SKYPE_SCOPES = "skype_oauth2_scope";
    public static final String VK_SCOPES = "vk_scopes";
    public static final String VK_CLIENT_ID = "vk_oauth2_clientId";
    public static final String GTALK_ACCESTOKEN = "gtalk_accestoken";
    public static final String SKYPE_ACCESTOKEN = "skype_accestoken";
    public static final String VK_ACCESTOKEN = "vk_accestoken";
    public static final String GTALK_REFRESHTOKEN = "gtalk_refreshtoken";
    public static final String SKYPE_REFRESHTOKEN = "skype_refreshtoken";

    public static final String FB_APP_ID = "FB_APP_ID";
    public static final String FB_SECRET_KEY = "FB_SECRET_KEY";
    public static final String FB_APPLICATION_KEY = "FB_APPLICATION_KEY";

    public static final String NO_ADS_PACKAGE = "noads";
    public static final String OTR_PACKAGE = "buyotr";
    public static final String IGNORE_UPDATE_TO = "ignoreupdatetoversion";
    public static final String STARTS_COUNT = "starts_count";
    public static final String ICQBLOCKAUTHMESSAGES = "ICQBLOCKAUTHMESSAGE";

    public static final String CUSTOM_GATE_URL = "customgateurl";
    public static final String CUSTOM_GATE_PORT = "customgateport";
    public static final String CUSTOM_AVATAR_PORT = "customavatarport";
    public static final String CUSTOM_UPLOAD_URL = "customuploadurl";
    public static final String CUSTOM_HISTORY_HOST = "customhistoryhost";
    public static final String KEY_LAST_APP_CRASH_TIME = "last_app_srash_time";
    public static final String AVATAR_TMP_FILE = "avatar_tmp_file";
    public static final String IS_ENABLE_VERBOSE_LOG = "is_enable_verbose_debug";
    public static final String ENFORCED_UI_STYLE = "enforced_ui_style";
    public static final String KEY_ACTION_KEY_TYPE = "action_key_type";

    public static final String GCM_DEVICE_TOKEN = "gcm_device_token";
    public static final String KEY_PUSH_FIRST = "push_first";
    public static final String KEY_PUSH_EXPIRY = "push_expiry";
    public static final String KEY_PUSH_OTHER_LOCATIONS = "push_other_locations";

    public static final String SHOW_HIDDEN_DEVICE_CL_GROUPS = "show_hidden_device_cl_groups";

    public static final String APP_BRNCH = "APP_BRNCH";

    public static final String HIDEBEEPACCOUNT = "beepaccounthided";
    public static final String USERCANCELRATEDIALOG = "cancelratedialog";

    public static final String SHOWBEEPPROMO = "beeppromodialog";
    public static final String SHOWFILEINFO = "file_encryption_dialog_shown";
    public static final String SHOWAVATARINFO = "SHOWAVATARINFO";
    public static final String SHOWBOOTUPINFO = "bootupusernote";
    public static final String CLEAR_LOGS = "clear_logs";
    public static final String VERSIONUPDATE = "updateversion";

    public static final String MASTER_PASSWORD_HINT = "master_password_hint";
    public static final String KEY_MESSAGE_TTL = "message_ttl";
    public static final String USE_MASTER_PASSWORD = "use_master_password";
    
    public static final String OTR_PURCHASED_DEBUG = "otr_purchased_debug";
    
    public static final String KEY_FORCE_ADS = "forceshowads";
    public static final String KEY_DISABLELIKE = "cansellikedialog";

    public static final String WIDGET_ENABLED = "widget_enabled";
    public static final String KEY_ADVICE_TURN_PUSH_IN_BG_COUNT = "new_advice_turn_push_in_bg_cnt";

    public static final String CONNECT_VIA = "CONNECT_VIA";
    public static final String CLEAR_IMAGE_CACHE = "clear_image_cache";
    public static final String CLEAR_DECRYPTED_FILES = "clear_decrypted_files_cache";
    public static final String CLEAR_CHAT_MESSAGES = "clear_chat_messages";

    // Dialog for encrypt chats with OTR if user active before
    private static final String IS_SHOWN_CLE_OTR_ENABLE_DIALOG = "is_shown_cle_otr_enable_dialog";
    public static final String KEY_LOAD_HISTORY_WITHOUT_CONFIRM = "history_load_conditions_accepted";

    public static final String ROUNDED_AVATARS = "roundavatars";
    public static final String AGREED_LOCATION_SHARE = "AGREED_LOCATION_SHARE";
    public static final String ADDDEFAULTSTATUS = "ADDDEFAULTSTATUS";
    public static final String ADDDEFAULTTEMPLATES = "ADDDEFAULTTEMPLATES";

    /**
     * Code name passed to the migration helper in the static initializer, together with migration
     * version 1.
     */
    public static final String CODE = "Preferences";
    /**
     * Name of the table behind settingsDictionary. The second constructor argument is true.
     */
    public static final String SETTINGS_TABLE = "settings_tbl";
    public static final String KEY_CHATS_SORT_STYLE = "chats_sorting_types_list";
    public static final String KEY_CONTACTS_SORT_STYLE = "contacts_sorting_types_list";
    public static final String KEY_LEAVE_CONFERENCE_CONFIRM = "leaveconferencedialogshow";
    public static final String KEY_CLOSE_CONFERENCE_CONFIRM = "closeconferencedialogshow";
    public static final String KEY_CLOSE_DIALOG_ALERT = "closealldialogsdialogshow";
    public static final String KEY_BEEP_LAST_SYNC_CL_HASH = "beeplastsynchash";
    public static final String KEY_BEEP_LAST_SYNC_CL_CONTACTS_COUNT = "beeplast_synccl_count";
    public static final String KEY_BEEP_JOIN_PROMO = "beepjoinpromo";
    public static final String KEY_BEEP_INVITE_PROMO = "beepinvitepromo";
    public static final String KEY_BEEP_WIZARD_TAG = "beepwizardtag";
    public static final String KEY_LAST_BEEP_CL_UPDATE = "beeplastsynccl_long";
    public static final String KEY_LAST_BEEP_FULL_REFRESH_CL = "beeplastfullrefreshcl_long";
    public static final String KEY_LAST_UPDATE_SHOW_TIME = "lastUpdShowTime";
    public static final String KEY_ONLINE_NOTIF_LED = "onlinenotificationsled";
    public static final String KEY_ONLINE_NOTIF_TONE = "onlinenotificationstone";
    public static final String KEY_ONLINE_NOTIF_VIBRATION = "onlinenotificationsvibrate";
    public static final String KEY_ONLINE_NOTIF_TOAST = "onlinenotificationstoast";
    public static final String MARKET_BILLING_SUPPORTED = "billingsupported";
    public static final String MARKET_DB_INITIALIZED = "marketbdinit";
    public static final String KEY_SYSTEM_NOTIF_LED = "systemnotificationsled";
    public static final String KEY_SYSTEM_NOTIF_TONE = "systemnotificationstone";
    public static final String KEY_SYSTEM_NOTIF_VIBRATION = "systemnotificationsvibrate";
    public static final String MESSAGETEXT_STYLE = "messagetextstyle";

    public static final String KEY_HIDEKEYBOARD = "hidekeyboard";

    public static final String LICENCE_KEY = "LICENCE_KEY";

    public static final String IS_OTR_PROMO_SHOWN = "is_otr_promo_shown";
    private static final String IS_OTR_BRIEF_INFO_DIALOG_SHOWN = "is_otr_brief_info_dialog_shown";
    public static final String CURRENT_COUNTRY_CODE = "CURRENT_COUNTRY_CODE";
    public static final String CURRENT_COUNTRY_CODE_POS = "CURRENT_COUNTRY_CODE_POS";
    public static final String APPREVIEW_COUNTRY_CODE = "APPREVIEW_COUNTRY_CODE";
    public static final String FIRST_INSTALL_TIMESTAMP = "first-install-time";
    public static final String APP_VER = "APP_VER";

    private static final String COUNT_DIALOGS_WITH_UNREAD = "count_dialogs_with_unread";

    public static Bundle showDialogExtras = new Bundle();
    public static Date masterPasswordBackgroundTimestamp;

    private static boolean isCompactModeDisabled;
    /**
     * Screen-size flags are not loaded by the static initializer. They stay false until
     * readScreenSize is called.
     */
    private static boolean isLargeScreen;
    private static boolean isXLargeScreen;
    private static boolean isAdsForced;
    private static boolean isAddAccountPanelShown;
    private static boolean isBeepPanelHided;

    /**
     * Cached results of readContactsListSort and readChatsListSort. They are recomputed when
     * setContactsSortType or setChatsSortType writes a new value.
     */
    private static int secondarySort;
    private static int mainSort;
    private static int chatsSort;

    /**
     * Size codes stored under MESSAGETEXT_STYLE. The style getters add one on tablets, so a stored
     * HUGE_SIZE on a tablet maps to the TABLET_HUGE_SIZE resources.
     */
    private static final int TINY_SIZE = 0;
    private static final int SMALL_SIZE = 1;
    private static final int NORMAL_SIZE = 2;
    private static final int LARGE_SIZE = 3;
    private static final int HUGE_SIZE = 4;
    private static final int TABLET_HUGE_SIZE = 5;

    /**
     * Default for getPasswordCheckTime, 2 * 60 * 1000 = 120000.
     */
    public static final long CHECK_DEFAULT = 2 * 60 * 1000L;
    /**
     * Default for getTTL, 3 * 60 * 1000 = 180000.
     */
    public static final long TTL_DEFAULT = 3 * 60 * 1000L;
    
    /**
     * Key strings for private values. They are not final but are used as fixed key names
     * throughout.
     */
    private static String AVATARSINVERT = "avatarsInvert";
    private static String LICENSE_RESPONCE = "licenseResponse";
    private static String LICENSE_RESPONCE_SIGNATURE = "licenseResponseSignature";
    private static String PARAM_CURRENT_DATE = "paramCurrentDate";

    public static final boolean DEFAULT_PUSH_ENABLED_VALUE = true;

    /**
     * Single backing store for every accessor in this class. It is assigned once in the static
     * initializer after the migration has run.
     */
    private static final SqlLitePersistentDictionary settingsDictionary;

    /**
     * Keys copied in by initFromCursor and returned by getVisualSettingsKeys. The set starts empty
     * and is filled lazily by initializeSettingsToImport on first use.
     */
    private static HashSet<String> settingsToImport = new HashSet<String>();

    static {
        // The database handle is opened only for the migration step and is closed in finally,
        // whether or not the migration throws.
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // Runs the migration registered under CODE at version 1 before the dictionary reads
            // the table, so the caches below see migrated values.
            IMplusApp.getMigrationHelper().execute(myDB, CODE, 1);
        }
        catch (Exception e) {
            // A failed migration is only logged. Initialization continues and the dictionary opens
            // whatever the table holds.
            Logger.e("Error migrating settings from old version", e);
        }
        finally {
            DBManager.safeClose(myDB);
        }
        // The dictionary must be created and init() called before the read* calls below, because
        // each of them reads through settingsDictionary.
        settingsDictionary = new SqlLitePersistentDictionary(SETTINGS_TABLE, true);
        settingsDictionary.init();
        // Fills the cached flags and sort modes once at class load. Later changes reach them only
        // through their own setters or by calling these read methods again.
        readCompactMode();
        readTrButtonsState();
        readBeepAccountState();
        readAdsState();
        readContactsListSort();
        readChatsListSort();
    }

    /**
     * Lists the keys that initFromCursor takes over from an external cursor. It is called only
     * while the set is empty.
     */
    private static void initializeSettingsToImport() {
        settingsToImport.add(ICQBLOCKAUTHMESSAGES);
        settingsToImport.add(KEY_IMPLUS_TOAST_LIKE_NOTIF);
        settingsToImport.add(KEY_STATUSBAR);
        settingsToImport.add(KEY_VIBRATION);
        settingsToImport.add(KEY_HIDEOFFLINE);
        settingsToImport.add(KEY_SHOWOFFLINEGROUP);
        settingsToImport.add(KEY_SAVEHISTORY);
        settingsToImport.add(KEY_BLOCKMESSAGES);
        settingsToImport.add(KEY_SENDENTER);
        settingsToImport.add(KEY_LED);
        settingsToImport.add(KEY_INACTIVE_CHAT_TONE);
        settingsToImport.add(KEY_PUSH_ENABLED);
        settingsToImport.add(KEY_PUSH_EXPIRY);
        settingsToImport.add(KEY_PUSH_OTHER_LOCATIONS);
        settingsToImport.add(KEY_PUSH_AUTOREPLY);
        settingsToImport.add(KEY_PUSH_AUTOREPLY_TEXT);
        settingsToImport.add(KEY_AUTO_START);
        settingsToImport.add(KEY_NOTIFICATIONS);
        settingsToImport.add(KEY_RESIZE_IMAGES);
        settingsToImport.add(KEY_COMPACT_MODE);
        settingsToImport.add(KEY_CHAT_STYLE);
        settingsToImport.add(KEY_SHOW_SMILES);
        settingsToImport.add(MESSAGETEXT_STYLE);
        settingsToImport.add(KEY_PUSH_AUTOAWAY);
        settingsToImport.add(KEY_PUSH_AUTOAWAY_TEXT);
        settingsToImport.add(KEY_INACTIVE_CHAT_ENABLE);
        settingsToImport.add(KEY_ACTIVE_CHAT_ENABLE);
        settingsToImport.add(KEY_ACTIVE_CHAT_TONE);
        settingsToImport.add(KEY_ACTIVE_CHAT_VIBRATION);
        settingsToImport.add(KEY_ACTIVE_CHAT_LED);
        settingsToImport.add(KEY_ACTIVE_CHAT_NOTIFICATIONS);
        settingsToImport.add(ENFORCED_UI_STYLE);
        settingsToImport.add(TYPING_NOTIFICATIONS);
        settingsToImport.add(KEY_SYSTEM_NOTIF_TONE);
        settingsToImport.add(KEY_SYSTEM_NOTIF_VIBRATION);
        settingsToImport.add(KEY_SYSTEM_NOTIF_LED);
        settingsToImport.add(KEY_CONTACTS_SORT_STYLE);
        settingsToImport.add(KEY_CHATS_SORT_STYLE);
        settingsToImport.add(CONTACTS_SORT_STYLE);
        settingsToImport.add(KEY_ENABLE_PROXY);
        settingsToImport.add(KEY_PROXY_URL);
        settingsToImport.add(KEY_PROXY_PORT);
        settingsToImport.add(KEY_THEME);
        settingsToImport.add(KEY_HIDEKEYBOARD);
        settingsToImport.add(KEY_ONLINE_NOTIF_TONE);
        settingsToImport.add(KEY_ONLINE_NOTIF_VIBRATION);
        settingsToImport.add(KEY_ONLINE_NOTIF_LED);
        settingsToImport.add(KEY_ONLINE_NOTIFICATIONS);
        settingsToImport.add(KEY_ONLINE_NOTIF_TOAST);
        settingsToImport.add(LASTGLOBALSTATUS);
        settingsToImport.add(LASTGLOBALPSM);
        // KEY_PUSH_BG_TIMER is added here and again below. Being a HashSet, the second add leaves
        // the set unchanged.
        settingsToImport.add(KEY_PUSH_BG_TIMER);

        settingsToImport.add(KEY_START_SLEEP_MODE_HOURS);
        settingsToImport.add(KEY_START_SLEEP_MODE_MINUTES);
        settingsToImport.add(KEY_END_SLEEP_MODE_HOURS);
        settingsToImport.add(KEY_END_SLEEP_MODE_MINUTES);
        settingsToImport.add(KEY_PUSH_BG_TIMER);
        settingsToImport.add(KEY_SLEEP_MODE_TURN_ON);
        settingsToImport.add(KEY_ENABLE_RAGE_FACES);
    }

    /**
     * Reloads the dictionary caches from the given cursor, limited to the keys in
     * settingsToImport. The set is built first if nothing has been added to it yet.
     */
    public static void initFromCursor(Cursor cursor) {
        if (settingsToImport.isEmpty()) {
            initializeSettingsToImport();
        }
        settingsDictionary.reInitCaches(cursor, settingsToImport);
    }

    /**
     * Maps the stored contacts sort code, default 1, to mainSort and secondarySort. For example, 3
     * gives SORT_BY_GROUPS sorted by name, 2 gives SORT_BY_ACCOUNTS sorted by status, and 0 gives
     * NO_SORTING by status. An unknown code such as 7 gives NO_SORTING sorted by name, since only
     * 0, 1 and 2 select status.
     */
    private static void readContactsListSort() {
        int property = getIntProperty(SettingsManager.CONTACTS_SORT_STYLE, 1);
        mainSort = NO_SORTING;
        // mainSort starts as NO_SORTING, so a code outside these four values keeps no main
        // sorting.
        if (property == SORT_BY_ACCOUNTS || property == SORT_BY_ACCOUNTS_NAMES) {
            mainSort = SORT_BY_ACCOUNTS;
        }
        if (property == SORT_BY_GROUPS || property == SORT_BY_GROUPS_NAMES) {
            mainSort = SORT_BY_GROUPS;
        }
        // Status sorting inside a group is chosen for the plain codes 0, 1 and 2. Every other
        // code, including unknown ones, sorts by name.
        if (property == SORT_BY_ACCOUNTS || property == SORT_BY_GROUPS || property == NO_SORTING) {
            secondarySort = SORT_IN_GROUP_BY_STATUS;
        }
        else {
            secondarySort = SORT_IN_GROUP_BY_NAME;
        }
    }

    /**
     * Any stored integer is cached as-is. CHATS_SORT_BY_DATE is used only when the key is absent.
     */
    private static void readChatsListSort() {
        chatsSort = getIntProperty(SettingsManager.CHATS_SORT_STYLE, CHATS_SORT_BY_DATE);
    }

    public static void printAllSettingsToLog() {
        settingsDictionary.printAllDataToLog();
    }

    /**
     * The generic typed accessors below delegate straight to settingsDictionary with the caller's
     * default. Every more specific method in this class goes through them.
     */
    public static String getStringProperty(String pname, String def) {
        return settingsDictionary.getString(pname, def);
    }

    public static void setStringProperty(String pname, String property) {
        settingsDictionary.putString(pname, property);
    }

    public static int getIntProperty(String pname, int def) {
        return settingsDictionary.getInt(pname, def);
    }

    public static void setIntProperty(String pname, int property) {
        settingsDictionary.putInt(pname, property);
    }

    public static long getLongProperty(String pname, long def) {
        return settingsDictionary.getLong(pname, def);
    }

    public static void setLongProperty(String pname, long property) {
        settingsDictionary.putLong(pname, property);
    }

    public static boolean getBooleanProperty(String pname, boolean def) {
        return settingsDictionary.getBoolean(pname, def);
    }

    /**
     * Variant without a default. The fallback comes from getDefaultBoolValueByKey, which returns
     * false for keys it does not list.
     */
    public static boolean getBooleanProperty(String pname) {
        return settingsDictionary.getBoolean(pname, getDefaultBoolValueByKey(pname));
    }

    /**
     * Writing KEY_COMPACT_MODE through here also refreshes the isCompactModeDisabled cache. The
     * other cached flags (ads, beep panel, add-account panel, screen size) are not refreshed here
     * and need their own setters or read methods.
     */
    public static void setBooleanProperty(String pname, boolean property) {
        settingsDictionary.putBoolean(pname, property);
        if (pname.equals(KEY_COMPACT_MODE)) {
            isCompactModeDisabled = !property;
        }
    }

    /**
     * The typed isExist* variants below ask the dictionary whether a value of that particular type
     * is stored under the key.
     */
    public static boolean isExistProperty(String key) {
        return settingsDictionary.containsKey(key);
    }

    public static boolean isExistStringProperty(String key) {
        return settingsDictionary.containsStringKey(key);
    }

    public static boolean isExistBooleanProperty(String key) {
        return settingsDictionary.containsBooleanKey(key);
    }

    public static boolean isExistIntProperty(String key) {
        return settingsDictionary.containsIntKey(key);
    }

    public static boolean isExistLongProperty(String key) {
        return settingsDictionary.containsLongKey(key);
    }

    /**
     * @return Returns the stored device installation id, or null if none is stored.
     */
    public static String getInstID() {
        // Both sides are string literals, so the condition is fixed. With these literals it is
        // false, and the id is read from "marketinstid". setInstID, isLicenced and setLicenced use
        // the same test, so reads and writes always use the same key.
        if ("market".equals("licenced") || "market".equals("lite")) {
            return getStringProperty("instid", null);
        }
        else {
            return getStringProperty("marketinstid", null);
        }
    }

    public static void setInstID(String instid) {
        if ("market".equals("licenced") || "market".equals("lite")) {
            setStringProperty("instid", instid);
        }
        else {
            setStringProperty("marketinstid", instid);
        }
    }

    public static String getIMEI() {
        return getStringProperty("imei", null);
    }

    public static void setIMEI(String imei) {
        setStringProperty("imei", imei);
    }

    public static String getWhatsNewVersion() {
        return getStringProperty("whatsnew_ver", null);
    }

    public static void setWhatsNewVersion(String value) {
        setStringProperty("whatsnew_ver", value);
    }

    /**
     * Returns false when nothing is stored, so isShownWelcomeScreen then depends on the welcome
     * flag alone.
     */
    public static boolean isLicenced() {
        return "market".equals("licenced") || "market".equals("lite")
                ? getBooleanProperty("islicenced", false) : getBooleanProperty("ismarketlicenced", false);
    }
    
    public static String getLicence() {
        return getStringProperty(LICENCE_KEY, "");
    }

    public static void setLicenced(boolean islicenced) {
        if ("market".equals("licenced") || "market".equals("lite")) {
            setBooleanProperty("islicenced", islicenced);
        }
        else {
            setBooleanProperty("ismarketlicenced", islicenced);
        }
    }

    /**
     * The stored int is narrowed to byte. A value within byte range comes back unchanged, while
     * for example 300 would come back as 44.
     */
    public static byte getLastGlobalStatus(byte defaultStatus) {
        return (byte) getIntProperty(SettingsManager.LASTGLOBALSTATUS, defaultStatus);
    }

    public static void setLastGlobalStatus(byte status) {
        setIntProperty(SettingsManager.LASTGLOBALSTATUS, status);
    }

    public static String getLastGlobalPsm(String defaultPsm) {
        return getStringProperty(SettingsManager.LASTGLOBALPSM, defaultPsm);
    }

    public static void setLastGlobalPsm(String psm) {
        setStringProperty(SettingsManager.LASTGLOBALPSM, psm);
    }
    
    /**
     * The key is FB_APPLICATION_KEY plus ":" plus the login, so each login gets its own entry. A
     * missing entry reads as "".
     */
    public static void setSessionTokenId(String login, String key) {
        setStringProperty(SettingsManager.FB_APPLICATION_KEY + ":" + login, key);
    }
    
    public static String getSessionTokenId(String login) {
        return getStringProperty(SettingsManager.FB_APPLICATION_KEY + ":" + login, "");
    }

    /**
     * The key combines FB_APPLICATION_LIKE_KEY, the transport character and the login, separated
     * by ":", so each transport and login pair has its own flag.
     */
    public static void setBooleanLikeKey(char trID, String login, boolean value) {
        setBooleanProperty(SettingsManager.FB_APPLICATION_LIKE_KEY + ":" + trID + ":" + login, value);
    }

    public static boolean getBooleanLikeKey(char trID, String login) {
        return getBooleanProperty(SettingsManager.FB_APPLICATION_LIKE_KEY + ":" + trID + ":" + login, false);
    }

    /**
     * Stored per transport under transportKey + "_cle_hash". getCleHash returns null when no hash
     * has been stored for that transport.
     */
    public static void setCleHash(String transportKey, String cleHash) {
        String key = transportKey + "_cle_hash";
        SettingsManager.setStringProperty(key, cleHash);
    }

    public static String getCleHash(String transportKey) {
        return SettingsManager.getStringProperty(transportKey + "_cle_hash", null);
    }

    /**
     * Asks the running transport for its global status and maps it through ThemeUtils. This is not
     * a stored setting.
     */
    public static final int getGlobalStatusImg() {
        return ThemeUtils.getStatusImage(IMplusApp.getTransport().getGlobalStatus());
    }

    /**
     * A licensed install never shows the welcome screen. Otherwise the flag defaults to true until
     * it is stored as false.
     */
    public static boolean isShownWelcomeScreen() {
        return !isLicenced() && getBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, true);
    }

    public static boolean isTrialExpired() {
        return getBooleanProperty(SettingsManager.TRIAL_EXPIRED, false);
    }

    public static boolean isHideOfflineEnabled() {
        return getBooleanProperty(SettingsManager.KEY_HIDEOFFLINE);
    }

    public static boolean shouldSendOnEnter() {
        return getBooleanProperty(SettingsManager.KEY_SENDENTER);
    }

    public static boolean isShowOfflineGroupEnable() {
        return getBooleanProperty(SettingsManager.KEY_SHOWOFFLINEGROUP);
    }

    public static boolean isBlockOutsideCLMessagesEnabled() {
        return getBooleanProperty(SettingsManager.KEY_BLOCKMESSAGES);
    }

    public static String getDevicePushToken() {
        return getStringProperty(SettingsManager.GCM_DEVICE_TOKEN, "");
    }

    /**
     * Push counts as active only when it is enabled, with true explicitly passed as the default,
     * and a non-empty device token is stored. setPushEnabled clears the token, so this stays false
     * until a new token is saved.
     */
    public static boolean isPushActive() {
        return getBooleanProperty(KEY_PUSH_ENABLED, DEFAULT_PUSH_ENABLED_VALUE) && StringUtils.isNotEmpty(getDevicePushToken());
    }

    public static boolean isPushEnabled() {
        // Unlike isPushActive, the default here comes from getDefaultBoolValueByKey, which is
        // false on Google TV and true elsewhere.
        return getBooleanProperty(KEY_PUSH_ENABLED);
    }

    public static void setPushEnabled(boolean enabled) {
        setBooleanProperty(KEY_PUSH_ENABLED, enabled);
        // Every toggle, on or off, wipes the stored device token.
        setStringProperty(GCM_DEVICE_TOKEN, "");
    }

    public static void setWidgetIsEnabled(boolean enabled) {
        setBooleanProperty(WIDGET_ENABLED, enabled);
    }

    public static boolean isWidgetEnabled() {
        return getBooleanProperty(WIDGET_ENABLED, false);
    }

    public static int getAdviceToastTurnPushInBGShownCnt() {
        return getIntProperty(KEY_ADVICE_TURN_PUSH_IN_BG_COUNT, 0);
    }

    public static void setAdviceToastTurnPushInBGShownCnt(int cnt) {
        setIntProperty(KEY_ADVICE_TURN_PUSH_IN_BG_COUNT, cnt);
    }

    /**
     * The timeout is stored as a string. It is empty or absent → PUSH_DEFAULT_TIMEOUT, above
     * PUSH_MAX_TIMEOUT → an analytics event and the maximum, unparsable → a warning and the
     * default. Only the upper bound is enforced, so a stored "0" or a negative number is returned
     * unchanged.
     */
    public static int getPushTimeout() {
        int timeout = PUSH_DEFAULT_TIMEOUT;
        String timeoutStr = null;
        try {
            timeoutStr = getStringProperty(KEY_PUSH_TIMEOUT, null);
            if (StringUtils.isNotEmpty(timeoutStr)) {
                // If parseInt throws, timeout still holds the default and the catch below only
                // logs.
                timeout = Integer.parseInt(timeoutStr);
            }
            if (timeout > PUSH_MAX_TIMEOUT) {
                // The event records the key and the app branch before the value is clamped.
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", "push-max-overridden");
                params.put("branch", IMplusApp.getBranchModif());
                FlurryManager.logEvent("settings-anomaly", params);
                timeout = PUSH_MAX_TIMEOUT;
            }
        }
        catch (Exception ex) {
            Logger.w("Can't parse KEY_PUSH_TIMEOUT value: " + timeoutStr, ex);
        }
        return timeout;
    }

    /**
     * Same string-to-int pattern as getPushTimeout but with no bounds. Anything unparsable gives
     * RESIZE_IMAGES_DEFAULT (0).
     */
    public static int getResizeImages() {
        int resize = RESIZE_IMAGES_DEFAULT;
        String resizeStr = null;
        try {
            resizeStr = getStringProperty(KEY_RESIZE_IMAGES, null);
            if (StringUtils.isNotEmpty(resizeStr)) {
                resize = Integer.parseInt(resizeStr);
            }
        }
        catch (Exception ex) {
            Logger.w("Can't parse KEY_RESIZE_IMAGES value: " + resizeStr, ex);
        }
        return resize;
    }

    public static boolean isPushExpiryEnabled() {
        return getBooleanProperty(KEY_PUSH_EXPIRY);
    }

    public static boolean isPushOtherLocationsEnabled() {
        return getBooleanProperty(KEY_PUSH_OTHER_LOCATIONS);
    }

    
    public static boolean isPushAutoreplyEnabled() {
        return getBooleanProperty(KEY_PUSH_AUTOREPLY, false);
    }

    /**
     * The default text is built from a string resource formatted with the app name. It is used
     * only while no text is stored.
     */
    public static String getPushAutoreplyText() {
        String defStr = IMplusApp.getInstance().getApplicationContext()
                .getString(R.string.preferences_autoreplymessage_default_msg, IMplusApp.APP_NAME);
        return getStringProperty(KEY_PUSH_AUTOREPLY_TEXT, defStr);
    }

    public static boolean isShowGroupsEnabled() {
        return false;
    }

    public static boolean isSaveHistoryEnabled() {
        return getBooleanProperty(SettingsManager.KEY_SAVEHISTORY);
    }

    public static boolean isShowInStatusBarEnabled() {
        return getBooleanProperty(SettingsManager.KEY_STATUSBAR);
    }

    public static boolean isCompactModeDisabled() {
        return isCompactModeDisabled;
    }

    /**
     * The color is stored as a string in the format Color.parseColor accepts. The placeholder
     * "None" or an absent key gives Color.WHITE, and a string that parseColor rejects is logged
     * and also gives white.
     */
    public static int getLEDColor(String keyLED) {
        int ledColor = Color.WHITE;
        try {
            String color = getStringProperty(keyLED, "None");
            if (!color.equals("None")) {
                ledColor = Color.parseColor(color);
            }
        }
        catch (Exception e) {
            Logger.e("Color property for LED is not well formated");
        }
        return ledColor;
    }

    public static String getCollapsedGroups() {
        return getStringProperty(SettingsManager.KEY_COLLAPSED_GROUPS, null);
    }

    public static void setCollapsedGroups(String groups) {
        SettingsManager.setStringProperty(SettingsManager.KEY_COLLAPSED_GROUPS, groups);
    }

    /**
     * Compact mode is off unless explicitly stored as true, so the disabled flag defaults to true.
     */
    public static void readCompactMode() {
        isCompactModeDisabled = !getBooleanProperty(KEY_COMPACT_MODE, false);
    }

    public static void readTrButtonsState() {
        isAddAccountPanelShown = getBooleanProperty(KEY_TR_BUTTONS_LAYOUT_VISIBLE, true);
    }

    /**
     * Not called by the static initializer. Until it runs, isLargeScreen and isXLargeScreen report
     * false.
     */
    public static void readScreenSize() {
        isLargeScreen = getBooleanProperty(KEY_LARGE_SCREEN, false);
        isXLargeScreen = getBooleanProperty(KEY_XLARGE_SCREEN, false);
    }

    /**
     * The rate dialog is offered only while the user has neither cancelled it nor already seen it.
     * Either flag set to true suppresses it.
     */
    public static boolean showRateDialog() {
        return !getBooleanProperty(USERCANCELRATEDIALOG, false) && !getBooleanProperty(RATEDIALOGWASSHOWN, false);
    }

    public static int getContactsSortingStyle() {
        return mainSort;
    }

    public static int getContactsInGroupSortingStyle() {
        return secondarySort;
    }

    /**
     * Tablets read one size step larger than the stored code. For example, a stored 1 (SMALL) on a
     * tablet gives time_size_normal, and a stored 4 gives time_size_tablet_huge. Codes outside
     * 0..5, such as a stored 5 on a tablet, fall back to time_size_normal.
     */
    public static int getTimeStyle() {
        int style = R.style.time_size_normal;
        int stylecode = getMessegeTextSizeCode();
        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }
        switch (stylecode) {
        case TINY_SIZE:
            style = R.style.time_size_tiny;
            break;
        case SMALL_SIZE:
            style = R.style.time_size_small;
            break;
        case NORMAL_SIZE:
            break;
        case LARGE_SIZE:
            style = R.style.time_size_large;
            break;
        case HUGE_SIZE:
            style = R.style.time_size_huge;
            break;
        case TABLET_HUGE_SIZE:
            style = R.style.time_size_tablet_huge;
            break;
        default:
            break;
        }
        return style;
    }

    /**
     * Gluing is never enabled for the Arabic locale. Elsewhere, both branches come down to a
     * stored size code of 0 or 1: on a tablet the code is raised by one and must stay below
     * LARGE_SIZE (3), and on a phone it must stay below NORMAL_SIZE (2). For example, a stored 1
     * gives true on both, and a stored 2 gives false on both.
     */
    public static boolean isGluingEnabled() {
        boolean result = false;
        int stylecode = getMessegeTextSizeCode();
        if (!StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
            if (IMplusApp.isTabletUI()) {
                stylecode++;
                if (stylecode < LARGE_SIZE) {
                    result = true;
                }
            }
            else {
                if (stylecode < NORMAL_SIZE) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same tablet shift and fallback as getTimeStyle, choosing among the text_size_* styles. For
     * example, a stored 3 on a phone gives text_size_large.
     */
    public static int getMessageStyle() {
        int style = R.style.text_size_normal;
        int stylecode = getMessegeTextSizeCode();
        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }
        switch (stylecode) {
        case TINY_SIZE:
            style = R.style.text_size_tiny;
            break;
        case SMALL_SIZE:
            style = R.style.text_size_small;
            break;
        case NORMAL_SIZE:
            break;
        case LARGE_SIZE:
            style = R.style.text_size_large;
            break;
        case HUGE_SIZE:
            style = R.style.text_size_huge;
            break;
        case TABLET_HUGE_SIZE:
            style = R.style.text_size_tablet_huge;
            break;
        default:
            break;
        }
        return style;
    }

    /**
     * The raw size code shared by all style getters. It defaults to NORMAL_SIZE when nothing is
     * stored.
     */
    public static int getMessegeTextSizeCode() {
        return getIntProperty(SettingsManager.MESSAGETEXT_STYLE, NORMAL_SIZE);
    }

    /**
     * Same mapping as getMessageStyle, but for the input field styles.
     */
    public static int getInputStyle() {
        int style = R.style.input_size_normal;
        int stylecode = getMessegeTextSizeCode();
        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }
        switch (stylecode) {
        case TINY_SIZE:
            style = R.style.input_size_tiny;
            break;
        case SMALL_SIZE:
            style = R.style.input_size_small;
            break;
        case NORMAL_SIZE:
            break;
        case LARGE_SIZE:
            style = R.style.input_size_large;
            break;
        case HUGE_SIZE:
            style = R.style.input_size_huge;
            break;
        case TABLET_HUGE_SIZE:
            style = R.style.input_size_tablet_huge;
            break;
        default:
            break;
        }
        return style;
    }

    /**
     * Same mapping for the author-name styles.
     */
    public static int getNickStyle() {
        int style = R.style.author_size_normal;
        int stylecode = getMessegeTextSizeCode();
        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }
        switch (stylecode) {
        case TINY_SIZE:
            style = R.style.author_size_tiny;
            break;
        case SMALL_SIZE:
            style = R.style.author_size_small;
            break;
        case NORMAL_SIZE:
            break;
        case LARGE_SIZE:
            style = R.style.author_size_large;
            break;
        case HUGE_SIZE:
            style = R.style.author_size_huge;
            break;
        case TABLET_HUGE_SIZE:
            style = R.style.author_size_tablet_huge;
            break;
        default:
            break;
        }
        return style;
    }

    /**
     * Stored codes 0 to 4 give 5 and any other code gives 2, before the tablet step. For example,
     * a stored 5 on a tablet gives 2 + 1 = 3, and a stored 2 on a phone gives 5.
     */
    public static int getPaddingMessageStyle() {
        int str;
        int stylecode = getMessegeTextSizeCode();
        switch (stylecode) {
        case TINY_SIZE:
        case SMALL_SIZE:
        case NORMAL_SIZE:
        case LARGE_SIZE:
        case HUGE_SIZE:
            str = 5;
            break;
        default:
            str = 2;
            break;
        }
        if (str < 2) {
            if (!isCompactModeDisabled) {
                str++;
            }
        }
        // Unlike the style getters, the tablet step here is applied to the result rather than to
        // the size code.
        if (IMplusApp.isTabletUI()) {
            str++;
        }
        return str;
    }

    /**
     * parseInt throws NumberFormatException on non-numeric input, and then nothing is stored.
     * setTheme catches this case, but this method does not.
     */
    public static void setStyle(String value) {
        setIntProperty(SettingsManager.MESSAGETEXT_STYLE, Integer.parseInt(value));
    }

    /**
     * Stores the new code and immediately recomputes mainSort and secondarySort, so the cached
     * getters reflect the change at once. A non-numeric value throws before anything is written.
     */
    public static void setContactsSortType(String value) {
        setIntProperty(SettingsManager.CONTACTS_SORT_STYLE, Integer.parseInt(value));
        readContactsListSort();
    }

    /**
     * Stores the code and refreshes chatsSort. As with setContactsSortType, non-numeric input
     * throws before the write.
     */
    public static void setChatsSortType(String value) {
        setIntProperty(SettingsManager.CHATS_SORT_STYLE, Integer.parseInt(value));
        readChatsListSort();
    }

    public static boolean needShowSmiles() {
        return getBooleanProperty(SettingsManager.KEY_SHOW_SMILES, false);
    }

    /**
     * Scale factor for smileys taken from the raw size code, without the tablet step. HUGE_SIZE
     * and any unknown code keep 1.0, and smaller codes shrink down to 0.7 for TINY_SIZE.
     */
    public static float getSmyleStyle() {
        float style = 1f;
        int stylecode = getMessegeTextSizeCode();
        switch (stylecode) {
        case TINY_SIZE:
            style = 0.7f;
            break;
        case SMALL_SIZE:
            style = 0.8f;
            break;
        case NORMAL_SIZE:
            style = 0.9f;
            break;
        case LARGE_SIZE:
            style = 0.95f;
            break;
        case HUGE_SIZE:
            break;
        default:
            break;
        }
        return style;
    }

    /**
     * Runs at most once, guarded by the AVATARSINVERT flag. It stores KEY_ENABLEAVATAR as the
     * negation of KEY_DISABLEAVATAR (false when unset, so avatars become enabled), then marks the
     * change as done.
     */
    public static void invertAvatars() {
        if (!getBooleanProperty(AVATARSINVERT, false)) {
            setBooleanProperty(KEY_ENABLEAVATAR, getBooleanProperty(KEY_DISABLEAVATAR, false) ? false : true);
            readCompactMode();
            setBooleanProperty(AVATARSINVERT, true);
        }
    }

    /**
     * Sets compact mode only if it was never stored. It becomes the opposite of KEY_ENABLEAVATAR,
     * which defaults to true, so a fresh install gets compact mode off.
     */
    public static void setCompactMode() {
        if (!isExistProperty(SettingsManager.KEY_COMPACT_MODE)) {
            setBooleanProperty(KEY_COMPACT_MODE, getBooleanProperty(KEY_ENABLEAVATAR, true) ? false : true);
            readCompactMode();
        }
    }

    /**
     * The stored int overrides the boolean: 0 forces true and 1 forces false. Any other value,
     * including the absent default 2, falls back to KEY_CLIENT_STATS_ENABLED, which defaults to
     * true.
     */
    public static boolean isClientStatsEnabled() {
        boolean result = true;
        switch (getIntProperty(KEY_CLIENT_STATS, 2)) {
        case 0:
            result = true;
            break;
        case 1:
            result = false;
            break;
        default:
            result = getBooleanProperty(KEY_CLIENT_STATS_ENABLED, true);
            break;
        }
        return result;
    }

    public static void setLastGateConnected(String gate, int port) {
        setStringProperty(SettingsManager.KEY_LAST_GATE_SERVER, gate);
        setIntProperty(SettingsManager.KEY_LAST_GATE_PORT, port);
    }

    /**
     * The port is appended only when it is greater than 0. For example, server "s" with port 5222
     * gives "s:5222", while port 0 or no stored port gives just "s". An absent server with port
     * 5222 gives ":5222".
     */
    public static String getLastGateConnected() {
        String stringProperty = getStringProperty(SettingsManager.KEY_LAST_GATE_SERVER, "");
        int intProperty = getIntProperty(SettingsManager.KEY_LAST_GATE_PORT, 0);
        if (intProperty > 0) {
            stringProperty += ":" + intProperty;
        }
        return stringProperty;
    }

    public static String getLastGateConnectedWithoutPort() {
        return getStringProperty(SettingsManager.KEY_LAST_GATE_SERVER, "");
    }

    public static String getLastHostConnected() {
        return getStringProperty(SettingsManager.KEY_LAST_GATE_SERVER, "");
    }

    public static boolean isNotificationsEnabled() {
        return getBooleanProperty(SettingsManager.KEY_NOTIFICATIONS);
    }
    
    public static boolean isOnlineNotificationsStatusBarEnabled() {
        return getBooleanProperty(SettingsManager.KEY_ONLINE_NOTIFICATIONS);
    }

    /**
     * True when any one of the four tone keys is missing, of any stored type, not only when all
     * four are missing.
     */
    public static boolean isToneEmpty() {
        return !isExistProperty(SettingsManager.KEY_INACTIVE_CHAT_TONE)
                || !isExistProperty(SettingsManager.KEY_ACTIVE_CHAT_TONE)
                || !isExistProperty(SettingsManager.KEY_SYSTEM_NOTIF_TONE)
                || !isExistProperty(SettingsManager.KEY_ONLINE_NOTIF_TONE);
    }

    public static boolean isAutoAwayEnabled() {
        return getBooleanProperty(KEY_PUSH_AUTOAWAY);
    }

    /**
     * The default text comes from a string resource and is used only while no text is stored.
     */
    public static String getPushAutoawayText() {
        String defStr = IMplusApp.getInstance().getApplicationContext()
                .getString(R.string.preferences_autoawaymessage_default_msg);
        return getStringProperty(KEY_PUSH_AUTOAWAY_TEXT, defStr);
    }

    public static boolean isHideKeyboardEnabled() {
        return getBooleanProperty(KEY_HIDEKEYBOARD);
    }

    public static boolean isLargeScreen() {
        return isLargeScreen;
    }

    public static boolean isXLargeScreen() {
        return isXLargeScreen;
    }

    /**
     * SSL is on unless it has been stored as false.
     */
    public static boolean connectWithSSL() {
        return getBooleanProperty(KEY_SSL_CONNECTION, true);
    }

    public static boolean isActiveChatNotificationsEnabled() {
        return getBooleanProperty(SettingsManager.KEY_ACTIVE_CHAT_ENABLE);
    }

    public static boolean isNotificationsInCurrentEnabled() {
        return getBooleanProperty(SettingsManager.KEY_ACTIVE_CHAT_NOTIFICATIONS, false);
    }

    public static boolean isInactiveChatNotificationsEnabled() {
        return getBooleanProperty(SettingsManager.KEY_INACTIVE_CHAT_ENABLE);
    }

    public static boolean isAddAccountPanelShown() {
        return isAddAccountPanelShown;
    }

    /**
     * Persists the flag and updates the cache together, so isAddAccountPanelShown is correct
     * without rereading.
     */
    public static void setAddAccountPanelVisibility(boolean flag) {
        setBooleanProperty(KEY_TR_BUTTONS_LAYOUT_VISIBLE, flag);
        isAddAccountPanelShown = flag;
    }

    public static long getLastBeepSyncCL() {
        return getLongProperty(KEY_LAST_BEEP_CL_UPDATE, 0);
    }

    /**
     * Stores the Date as epoch milliseconds from getTime(). A null Date throws before anything is
     * written.
     */
    public static void setLastBeepSyncCL(Date lastUpdateDate) {
        setLongProperty(KEY_LAST_BEEP_CL_UPDATE, lastUpdateDate.getTime());
    }

    /**
     * 0 means no full refresh has been recorded.
     */
    public static long getLastBeepFullRefreshCLDate() {
        return getLongProperty(KEY_LAST_BEEP_FULL_REFRESH_CL, 0L);
    }

    public static void setLastBeepFullRefreshCLDate(Date lastRefreshDate) {
        setLongProperty(KEY_LAST_BEEP_FULL_REFRESH_CL, lastRefreshDate.getTime());
    }

    public static String getBeepLastSyncHash() {
        return getStringProperty(KEY_BEEP_LAST_SYNC_CL_HASH, "");
    }

    public static void setBeepLastSyncHash(String hash) {
        setStringProperty(KEY_BEEP_LAST_SYNC_CL_HASH, hash);
    }

    /**
     * -1 means no sync count has been stored, so it can be told apart from a real count of 0.
     */
    public static int getBeepLastSyncContactsCount() {
        return getIntProperty(KEY_BEEP_LAST_SYNC_CL_CONTACTS_COUNT, -1);
    }

    public static void setBeepLastSyncContactsCount(int value) {
        setIntProperty(KEY_BEEP_LAST_SYNC_CL_CONTACTS_COUNT, value);
    }

    /**
     * Keeps the stored flag and the isBeepPanelHided cache in step.
     */
    public static void setHideBeepPanel(boolean b) {
        setBooleanProperty(SettingsManager.HIDEBEEPACCOUNT, b);
        isBeepPanelHided = b;
    }

    public static boolean isBeepPanelHided() {
        return isBeepPanelHided;
    }

    private static void readBeepAccountState() {
        isBeepPanelHided = getBooleanProperty(SettingsManager.HIDEBEEPACCOUNT, false);
    }

    public static int getIMPlusStartsCount() {
        return getIntProperty(STARTS_COUNT, 0);
    }

    public static void setIMPlusStartsCount(int count) {
        setIntProperty(STARTS_COUNT, count);
    }

    public static boolean getShowHiddenDeviceCLGroups() {
        return getBooleanProperty(SHOW_HIDDEN_DEVICE_CL_GROUPS);
    }

    public static void setShowHiddenDeviceCLGroups(boolean value) {
        setBooleanProperty(SHOW_HIDDEN_DEVICE_CL_GROUPS, value);
    }

    public static boolean isBillingSupported() {
        return getBooleanProperty(MARKET_BILLING_SUPPORTED);
    }

    /**
     * A non-numeric value is logged and ignored, so the previously stored theme stays in place.
     */
    public static void setTheme(String value) {
        try {
            setIntProperty(KEY_THEME, Integer.parseInt(value));
        }
        catch (NumberFormatException e) {
            Logger.e("Can't parse theme value " + value);
        }
    }

    public static boolean isTypingNotificationsEnabled() {
        return getBooleanProperty(TYPING_NOTIFICATIONS);
    }
    
    public static boolean isRoundedAvatarsEnabled() {
        return getBooleanProperty(ROUNDED_AVATARS);
    }

    public static boolean isShowWifiSleepPolicyAlert() {
        return getBooleanProperty(SettingsManager.KEY_SHOW_WIFI_SLEEP_POLICY_ALERT, true);
    }

    /**
     * Response and signature are stored under separate keys. getLicenseServerResponce returns them
     * in that order, with "" for a missing part.
     */
    public static void setLicenseServerResponce(String response, String signature) {
        setStringProperty(LICENSE_RESPONCE, response);
        setStringProperty(LICENSE_RESPONCE_SIGNATURE, signature);
    }

    /**
     * @return String array where first is response vrom server, seacond -
     *         signature from service.
     */
    public static String[] getLicenseServerResponce() {
        final String[] array = { getStringProperty(LICENSE_RESPONCE, ""), getStringProperty(LICENSE_RESPONCE_SIGNATURE, "") };
        return array;
    }

    public static long getNopParamTime() {
        return getLongProperty(PARAM_CURRENT_DATE, 0L);
    }

    public static void setNopParamTime(long time) {
        setLongProperty(PARAM_CURRENT_DATE, time);
    }

    public static boolean isShowSkypeAlert() {
        return getBooleanProperty(SettingsManager.KEY_SHOW_SKYPE_CALL_ALERT, true);
    }

    private static void readAdsState() {
        isAdsForced = getBooleanProperty(SettingsManager.KEY_FORCE_ADS);
    }

    public static boolean isAdsForced() {
        return isAdsForced;
    }

    /**
     * Flips the cached flag first and then persists the new value, so the cache and the store
     * agree afterwards.
     */
    public static void changeAdsMode() {
        isAdsForced = isAdsForced() ? false : true;
        setBooleanProperty(SettingsManager.KEY_FORCE_ADS, isAdsForced);
    }

    public static boolean connectWithProxy() {
        return getBooleanProperty(SettingsManager.KEY_ENABLE_PROXY);
    }

    public static String getProxyUrl() {
        return getStringProperty(SettingsManager.KEY_PROXY_URL, "");
    }

    /**
     * The port is stored as a string. An empty, absent or non-numeric value makes parseInt throw,
     * which is swallowed, giving 0.
     */
    public static int getProxyPort() {
        int port = 0;
        try {
            port = Integer.parseInt(getStringProperty(SettingsManager.KEY_PROXY_PORT, ""));
        }
        catch (Exception e) {
        }
        return port;
    }

    public static void setFetionAddBuddyUrl(String url) {
        setStringProperty(SettingsManager.FETION_ADD_BUDDY_URL, url);
    }

    public static String getFetionAddBuddyUrl() {
        return getStringProperty(SettingsManager.FETION_ADD_BUDDY_URL, "");
    }

    /**
     * The file upload URL (put.php) set for this device, e.g. a local server; unset, the
     * uploader's own URL is used.
     */
    public static String getUploadUrl(String defaultUrl) {
        return getStringProperty(SettingsManager.CUSTOM_UPLOAD_URL, defaultUrl);
    }

    /**
     * The history server ("scheme://host[:port]") set for this device; unset, the given host.
     */
    public static String getHistoryHost(String defaultHost) {
        return getStringProperty(SettingsManager.CUSTOM_HISTORY_HOST, defaultHost);
    }

    /**
     * Reads the setting straight from the underlying table rather than from the dictionary caches.
     * The caller receives the Cursor.
     */
    public static Cursor getCheckSettingValueCursor(String settingName) {
        return settingsDictionary.getValueFromBaseCursor(settingName);
    }

    public static boolean isSetNewDefaultPushTimeout() {
        return getBooleanProperty(IS_SET_NEW_DEFAULT_PUSH_TIMEOUT, false);
    }

    public static void setChangedDefaultPushTimeout(boolean value) {
        setBooleanProperty(IS_SET_NEW_DEFAULT_PUSH_TIMEOUT, value);
    }

    public static boolean isEnableVerboseLog() {
        return SettingsManager.getBooleanProperty(SettingsManager.IS_ENABLE_VERBOSE_LOG, false);
    }

    public static void setEnableVerboseLog(boolean checked) {
        setBooleanProperty(SettingsManager.IS_ENABLE_VERBOSE_LOG, checked);
    }

    public static void setSelectedSmileTabTag(String value) {
        setStringProperty(SettingsManager.SELECTED_SMILE_TAB_TAG, value);
    }

    public static String getSelectedSmileTabTag() {
        // Defaults to the transport smiles tab of SmilesTabsFragmentActivity when no tag is
        // stored.
        return getStringProperty(SettingsManager.SELECTED_SMILE_TAB_TAG, SmilesTabsFragmentActivity.TRANSPORT_SMILES_TAB_TAG);
    }

    /**
     * Default for boolean keys read without an explicit default. Listed keys give true or false as
     * coded, and on Google TV the toast-like notification and push-enabled keys give false. Any
     * unlisted key gives false, except KEY_ENABLE_RAGE_FACES and KEY_HIDE_PUSH_MESSAGE_AUTHOR,
     * which pass through the final test and keep the initial true.
     */
    public static boolean getDefaultBoolValueByKey(String key) {
        boolean result = true;
        if (key.equals(KEY_STATUSBAR) || key.equals(KEY_VIBRATION)) {
            result = true;
        }
        else if (key.equals(KEY_IMPLUS_TOAST_LIKE_NOTIF)) {
            if (IMplusApp.isGoogleTV) {
                result = false;
            }
            else {
                result = true;
            }
        }
        else if (key.equals(KEY_HIDEOFFLINE)) {
            return false;
        }
        else if (key.equals(KEY_SHOWOFFLINEGROUP)) {
            result = true;
        }
        else if (key.equals(KEY_COMPACT_MODE)) {
            return false;
        }
        else if (key.equals(KEY_SAVEHISTORY)) {
            result = true;
        }
        else if (key.equals(KEY_BLOCKMESSAGES)) {
            return false;
        }
        else if (key.equals(KEY_SENDENTER) || key.equals(KEY_AUTO_START) || key.equals(KEY_SHOW_SMILES)
                || key.equals(KEY_NOTIFICATIONS)) {
            result = true;
        }
        else if (key.equals(KEY_PUSH_AUTOAWAY)) {
            return false;
        }
        else if (key.equals(KEY_ACTIVE_CHAT_ENABLE)) {
            return false;
        }
        else if (key.equals(KEY_INACTIVE_CHAT_ENABLE) || key.equals(KEY_ONLINE_NOTIFICATIONS) || key.equals(KEY_ONLINE_NOTIF_TOAST)) {
            result = true;
        }
        else if (key.equals(KEY_PUSH_ENABLED)) {
            if (IMplusApp.isGoogleTV) {
                result = false;
            }
            else {
                result = true;
            }
        }
        else if (key.equals(KEY_HIDEKEYBOARD) || key.equals(KEY_PUSH_OTHER_LOCATIONS) || key.equals(TYPING_NOTIFICATIONS)
                || key.equals(ROUNDED_AVATARS)) {
            result = true;
        }
        else if (key.equals(KEY_ENABLE_PROXY)) {
            return false;
        }
        else if (key.equals(KEY_PUSH_EXPIRY)) {
            result = true;
        }
        else if (key.equals(IS_OTR_PROMO_SHOWN)) {
            return false;
        }
        else if (key.equals(IS_OTR_BRIEF_INFO_DIALOG_SHOWN)) {
            return false;
        }
        else if (key.equals(IS_SHOWN_CLE_OTR_ENABLE_DIALOG)) {
            return false;
        }
        else if (!key.equals(SettingsManager.KEY_ENABLE_RAGE_FACES)
                && !key.equals(SettingsManager.KEY_HIDE_PUSH_MESSAGE_AUTHOR)) {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Returns the live set itself, not a copy, so changes made by the caller also affect what
     * initFromCursor imports.
     */
    public static HashSet<String> getVisualSettingsKeys() {
        if (settingsToImport.isEmpty()) {
            initializeSettingsToImport();
        }
        return settingsToImport;
    }

    public static void setOTRBriefInfoDialogShown(boolean value) {
        setBooleanProperty(IS_OTR_BRIEF_INFO_DIALOG_SHOWN, value);
    }

    public static boolean isOTRBriefInfoDialogShown() {
        return getBooleanProperty(IS_OTR_BRIEF_INFO_DIALOG_SHOWN);
    }

    public static void setCountDialogsWithUnread(int count) {
        setIntProperty(COUNT_DIALOGS_WITH_UNREAD, count);
    }
    
    /**
     * The three dialog-with-unread values are stored under separate keys and read back by the
     * matching getters below.
     */
    public static void setDialogKeyWithUnread(String dialogKey) {
        setStringProperty(DIALOG_WITH_UNREAD, dialogKey);
    }
    
    /**
     * Writes under DIALOG_TRANSPORT_WITH_UNREAD. getDialogLoginWithUnread reads that same key, so
     * the value round-trips through the login pair.
     */
    public static void setDialogLoginWithUnread(String value) {
        setStringProperty(DIALOG_TRANSPORT_WITH_UNREAD, value);
    }
    
    /**
     * Writes under DIALOG_LOGIN_WITH_UNREAD, which getDialogTransportWithUnread reads back.
     */
    public static void setDialogTransportWithUnread(String value) {
        setStringProperty(DIALOG_LOGIN_WITH_UNREAD, value);
    }

    public static int getCountDialogsWithUnread() {
        return getIntProperty(COUNT_DIALOGS_WITH_UNREAD, 0);
    }
    
    public static String getDialogKeyWithUnread() {
        return SettingsManager.getStringProperty(DIALOG_WITH_UNREAD, null);
    }
    
    public static String getDialogLoginWithUnread() {
        return SettingsManager.getStringProperty(DIALOG_TRANSPORT_WITH_UNREAD, null);
    }
    
    public static String getDialogTransportWithUnread() {
        return SettingsManager.getStringProperty(DIALOG_LOGIN_WITH_UNREAD, null);
    }

    public static void setShownCleOTREnableDialog(boolean value) {
        setBooleanProperty(IS_SHOWN_CLE_OTR_ENABLE_DIALOG, value);
    }

    public static boolean isShownCleOTREnableDialog() {
        return getBooleanProperty(IS_SHOWN_CLE_OTR_ENABLE_DIALOG);
    }
    
    public static void setPrevGlobalStatus(byte value) {
        setIntProperty(PREVIOUS_GLOBAL_STATUS, value);
    }
    
    public static void setPrevGlobalPsm(String value) {
        setStringProperty(PREVIOUS_GLOBAL_PSM, value);
    }
   
    /**
     * Narrowed to byte like getLastGlobalStatus, so only values within byte range come back
     * unchanged.
     */
    public static byte getPrevGlobalStatus(byte defValue) {
        return (byte) getIntProperty(PREVIOUS_GLOBAL_STATUS, defValue);
    }
    
    public static String getPrevGlobalPsm(String defValue) {
        return getStringProperty(PREVIOUS_GLOBAL_PSM, defValue);
    }
    
    public static boolean isRageFacesEnabled() {
        return false;
    }
    
    /**
     * The key is transport + ":" + login. setRefreshToken builds exactly the same key, so
     * whichever of the two writes last is what both getAccesToken and getRefreshToken return.
     */
    public static void setAccesToken(String transport, String login, String accesToken) {
        setStringProperty(transport + ":" + login, accesToken);
    }
    
    /**
     * "" when no token is stored for this transport and login.
     */
    public static String getAccesToken(String transport, String login) {
        return getStringProperty(transport + ":" + login, "");
    }
    
    public static void setRefreshToken(String transport, String login, String token) {
        setStringProperty(transport + ":" + login, token);
    }
    
    public static String getRefreshToken(String transport, String login) {
        return getStringProperty(transport + ":" + login, "");
    }
    
    public static int getChatsSortingStyle() {
        return chatsSort;
    }
    
    public static boolean isSmileKeyEnabled() {
        return getBooleanProperty(KEY_ACTION_KEY_TYPE, false);
    }
    
    /**
     * Only the exact string "1" turns the smile key on. Any other value, including null
     * (StringUtils.equals handles null), stores false.
     */
    public static void setActionKeyMode(String value) {
        setBooleanProperty(KEY_ACTION_KEY_TYPE, StringUtils.equals(value, "1"));
    }
    
    /**
     * Defaults to true. webHistoryDialogWasShown stores false, after which this returns false.
     */
    public static boolean isWebHistoryDialogWasNotShown() {
        return getBooleanProperty(SettingsManager.KEY_WEB_HISTORY_DIALOG, true);
    }
    
    public static void webHistoryDialogWasShown() {
        setBooleanProperty(SettingsManager.KEY_WEB_HISTORY_DIALOG, false);
    }
    
    /**
     * Per-login key with the fixed prefix "FL:". "" means no token is stored.
     */
    public static String getFBLongLiveToken(String login) {
        return getStringProperty("FL:" + login, "");
    }
    
    public static void setFBLongLiveToken(String login, String token) {
        setStringProperty("FL:" + login, token);
    }
    
    /**
     * Falls back to TTL_DEFAULT (180000) until a value is stored.
     */
    public static long getTTL() {
        return getLongProperty(KEY_MESSAGE_TTL, TTL_DEFAULT);
    }
    
    public static void setTTL(long messageLifeTime) {
        setLongProperty(KEY_MESSAGE_TTL, messageLifeTime);
    }

    /**
     * Stored under KEY_PASS_CHECK_INTERVAL, the same key getPasswordCheckTime reads, with
     * CHECK_DEFAULT as its fallback.
     */
    public static void setPasswordCheckTime(long passCheckTime) {
        setLongProperty(KEY_PASS_CHECK_INTERVAL, passCheckTime);
    }
    
    public static long getPasswordCheckTime() {
        return getLongProperty(KEY_PASS_CHECK_INTERVAL, CHECK_DEFAULT);
    }
    
    /**
     * Half of AvatarManager.AVATAR_W_H when rounded avatars are on, otherwise 0. ROUNDED_AVATARS
     * defaults to true through getDefaultBoolValueByKey.
     */
    public static float gerAvatarRadius() {
        float radius = 0;
        if (isRoundedAvatarsEnabled()) {
            radius = AvatarManager.AVATAR_W_H / 2.0F;
        }
        return radius;
    }

    /**
     * Same rule, using the big avatar size AvatarManager.AVATAR_W_H_BIG.
     */
    public static float gerAvatarRadiusBig() {
        float radius = 0;
        if (isRoundedAvatarsEnabled()) {
            radius = AvatarManager.AVATAR_W_H_BIG / 2.0F;
        }
        return radius;
    }
    
    /**
     * KEY_BEEP_WIZARD_COMPLETED is not listed in getDefaultBoolValueByKey, so this reads false
     * until the key is stored.
     */
    public static boolean isCreationWizardCompleted() {
        return getBooleanProperty(KEY_BEEP_WIZARD_COMPLETED);
    }
    
}
