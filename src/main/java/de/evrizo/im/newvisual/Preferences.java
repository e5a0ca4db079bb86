/*
 * Builds and runs the app's settings screen. onCreate inflates the preference XML and adds
 * notification, sleep-mode, clear-data, Wi-Fi and proxy entries through static builders. It then
 * removes entries that are not offered and walks the remaining tree to load each summary and value
 * from SettingsManager. While the screen is resumed it listens for SharedPreferences edits and
 * sends each key through changePreferenceValue, which copies the value into SettingsManager,
 * refreshes the summary, and then either updates push registration or notifies the static
 * PreferencesListener list. Clear-data actions ask for confirmation, run the deletion on a worker
 * thread behind one shared progress dialog, and report the result through that dialog's cancel
 * listener.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TimePicker;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.base.LockService;
import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaPathHelper;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploaderHelper;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.GCMIntentService;
import de.evrizo.sicher.R;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Settings activity that registers itself as the SharedPreferences change listener only between
 * onResume and onPause, so edits made in the preference UI are copied into SettingsManager only
 * while the screen is in the foreground.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Source tag sent with the FlurryManager actions of the clear-data and Wi-Fi handlers; the
	 * proxy handler and clickHandler pass their own literal tags instead.
	 */
	private static final String FLURRY_STATISTIC_SOURCE_ID = "Preferences";

	public static final String WIFI_SLEEP_POLICY = "wifi_sleep_policy";

	/**
	 * Key of the sleep-mode sub-screen, and also the PREFS_STARTING_PAGE value that makes onCreate
	 * open that sub-screen directly.
	 */
	public static final String NOTIFICATIONS_SLEEP_MODE = "notifications_sleep_mode";
	/**
	 * Keys of the start and end time entries that createSleepModePrefs adds; updatePrefSummary
	 * matches these keys to show the stored hour and minute.
	 */
	public static final String NOTIFICATIONS_SLEEP_MODE_START = "notifications_sleep_mode_start";
	public static final String NOTIFICATIONS_SLEEP_MODE_END = "notifications_sleep_mode_end";

	public static final String UI_SCREEN = "ui_screen";

	public static final String WIFI_SLEEP_POLICY_CATEGORY = "wifi_sleep_policy_category";
	/**
	 * Intent extra checked in onResume: when its value equals UI_SCREEN, the UI sub-screen becomes
	 * the shown root.
	 */
	public static final String SHOW_PREFERENCES_SCREEN = "SHOW_PREFERENCES_SCREEN";
	/**
	 * Intent extra read in onCreate; any non-empty value hides the rate/like row, and the value
	 * NOTIFICATIONS_SLEEP_MODE opens the sleep-mode sub-screen.
	 */
	public static final String PREFS_STARTING_PAGE = "prefs_starting_page";

	/**
	 * Static, so the background-data dialog in onSharedPreferenceChanged is shown at most once per
	 * process; nothing in this class resets it.
	 */
	private static boolean backgroundDataNotificationShown = false;

	// listeners notified about settings changes
	private static Vector<PreferencesListener> listeners = new Vector<PreferencesListener>();

	/**
	 * One shared instance that updatePrefSummary attaches to every RingtonePreference it visits.
	 */
	private static Preference.OnPreferenceChangeListener ringtoneUpdateListener = new RingtoneListener();

	/**
	 * The Wi-Fi sleep policy observer of the settings screen that is open, released when it is
	 * destroyed.
	 */
	private static ContentObserver wifiSleepPolicyObserver;

	/**
	 * True between onResume and onPause; read through isActive().
	 */
	private boolean isActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d("+ " + getClass().getSimpleName() + ".onCreate();");

		setContentView(R.layout.ver4_preferences);
		if (!IMplusApp.isScreenSecured) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		// Read before the XML is inflated because it controls both whether the rate/like row
		// appears and which screen is shown at the end of onCreate.
		final String startingPage = getIntent().getStringExtra(PREFS_STARTING_PAGE);
		// The rate/like row appears only when no starting page was requested and both option
		// checks pass.
		if (SettingsManager.showRateDialog() && IMplusActivity.checkOptionsForShowingRateAndLikeButtons() && StringUtils.isEmpty(startingPage)) {
			View rateandlike = findViewById(R.id.rateandlike);
			rateandlike.setVisibility(View.VISIBLE);
			ImageView rate = (ImageView) findViewById(R.id.ratebutton);
		}

		// Every lookup below searches this inflated tree. A key the XML lacks returns null, and
		// the unguarded casts and calls that follow would then throw.
		this.addPreferencesFromResource(R.xml.preferences);

		// One progress dialog is shared by all four clear actions (images, logs, messages,
		// decrypted files). Each handler therefore cancels it first if an earlier run left it
		// showing.
		final SafeProgressDialog deleteProgressDialog = new SafeProgressDialog(this);
		deleteProgressDialog.setMessage(getString(R.string.processing));

		final Context context = this;

		// The builders below add their entries to containers that the XML defines. Each container
		// must exist, because none of the builders checks for null.
		PreferenceCategory informationPrefs = (PreferenceCategory) getPreferenceScreen().findPreference("information_screen");
		createInformationPrefs(context, informationPrefs);

		PreferenceScreen sleepModeScreen = (PreferenceScreen) getPreferenceScreen().findPreference(NOTIFICATIONS_SLEEP_MODE);
		createSleepModePrefs(this, sleepModeScreen);

		PreferenceScreen inactiveNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_inactive");
		createInactiveChatPrefs(this, inactiveNotifications);

		final PreferenceScreen activeNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_active");
		createActiveChatPrefs(this, activeNotifications);

		PreferenceScreen systemNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_system");
		createSystemNotifPrefs(this, systemNotifications);

		// remove the online notifications preference
		Preference online_notifications_pref = (PreferenceScreen) getPreferenceManager().findPreference("notifications_screen_online");
		// Removed only when the XML defines it; the parent category is looked up only inside this
		// guard.
		if (online_notifications_pref != null) {
			PreferenceCategory notifications = (PreferenceCategory) getPreferenceManager().findPreference("preferences_notifications_system_category");
			notifications.removePreference(online_notifications_pref);
		}

		PreferenceCategory clearCachePrefs = (PreferenceCategory) getPreferenceScreen().findPreference("clear_cache_category");
		createClearCachePrefs(this, deleteProgressDialog, clearCachePrefs);
		createClearDecryptedPrefs(this, deleteProgressDialog, clearCachePrefs);

		PreferenceCategory wifiSleepPolicyPrefs = (PreferenceCategory) getPreferenceScreen().findPreference(WIFI_SLEEP_POLICY_CATEGORY);
		createWifiPolicyPrefs(this, wifiSleepPolicyPrefs);

		Preference proxyPrefs = getPreferenceScreen().findPreference("proxy_enable");
		createProxyPrefs(this, proxyPrefs);

		// These run after the create methods because the keys they look up, such as vibrate and
		// notifications_sleep_mode_start, are added by those methods.
		setDepencysActiveChat(getPreferenceScreen());
		setDepencysInactiveChat(getPreferenceScreen());
		setDependenciesSleepMode(getPreferenceScreen());

		// In each removal block below, the parent screen is looked up only when the child exists,
		// so a missing parent matters only if the child is present.
		Preference theme = getPreferenceManager().findPreference("activity_theme");
		if (theme != null) {
			PreferenceScreen uiPrefs = (PreferenceScreen) getPreferenceScreen().findPreference(UI_SCREEN);
			uiPrefs.removePreference(theme);
		}

		Preference rageFaces = getPreferenceManager().findPreference("enable_rage_faces");
		if (rageFaces != null) {
			PreferenceScreen uiPrefs = (PreferenceScreen) getPreferenceScreen().findPreference(UI_SCREEN);
			uiPrefs.removePreference(rageFaces);
		}

		PreferenceScreen uiPrefs = (PreferenceScreen) getPreferenceScreen().findPreference(UI_SCREEN);
		CheckBoxPreference showSmilesPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("showsmiles");
		if (showSmilesPreference != null) {
			uiPrefs.removePreference(showSmilesPreference);
		}
		CheckBoxPreference hideOfflinePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("hideoffline");
		if (hideOfflinePreference != null) {
			uiPrefs.removePreference(hideOfflinePreference);
		}
		CheckBoxPreference showOfflineGroupPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("showofflinegroup");
		if (showOfflineGroupPreference != null) {
			uiPrefs.removePreference(showOfflineGroupPreference);
		}

		ListPreference contactsSortPreference = (ListPreference) getPreferenceScreen().findPreference("contacts_sorting_types_list");
		if (contactsSortPreference != null) {
			uiPrefs.removePreference(contactsSortPreference);
		}

		Preference resizeImages = getPreferenceManager().findPreference("resize_images");
		if (resizeImages != null) {
			PreferenceScreen generalPrefs = (PreferenceScreen) getPreferenceScreen().findPreference("general_screen");
			generalPrefs.removePreference(resizeImages);
		}

		Preference history = getPreferenceManager().findPreference("savehistory");
		if (history != null) {
			PreferenceScreen generalPrefs = (PreferenceScreen) getPreferenceScreen().findPreference("general_screen");
			generalPrefs.removePreference(history);
		}

		Preference antispam = getPreferenceManager().findPreference("blockmessages");
		if (antispam != null) {
			PreferenceScreen generalPrefs = (PreferenceScreen) getPreferenceScreen().findPreference("general_screen");
			generalPrefs.removePreference(antispam);
		}

		PreferenceCategory masterPasswordPreferences = (PreferenceCategory) getPreferenceManager().findPreference("master_password_category");
		if (masterPasswordPreferences != null) {
			PreferenceScreen generalPrefs = (PreferenceScreen) getPreferenceScreen().findPreference("advanced_screen");
			generalPrefs.removePreference(masterPasswordPreferences);
		}

		Preference auto_start = getPreferenceManager().findPreference("autostart");
		if (auto_start != null) {
			PreferenceScreen generalPrefs = (PreferenceScreen) getPreferenceScreen().findPreference("general_screen");
			generalPrefs.removePreference(auto_start);
		}

		// The use_master_password entry must exist here, because createMasterPasswordPrefs calls a
		// method on it without a null check.
		createMasterPasswordPrefs(this, getMasterPasswordPreference());
		// sets all summaries
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {

			// Runs after all removals, so only the remaining entries get their summaries and
			// values loaded. It also runs before onResume registers the change listener, so the
			// setChecked and setValue writes made here do not come back through
			// changePreferenceValue.
			initSummary(this, getPreferenceScreen().getPreference(i));
		}
		// handle GCM button click
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && !IMplusApp.isNOOKBuild && !IMplusApp.isPlaybookBuild) {
			// if GCM API is not accessible then intercept the push option click
			if (!IMplusApp.isPushApiAccessible) {
				// When the push API cannot be reached, the push screen stays, but its first
				// checkbox is forced off and each click opens dialog 44 instead.
				PreferenceScreen push_screen = (PreferenceScreen) getPreferenceManager().findPreference("push_screen");
				setActionOnClickGCMPref(this, push_screen);
			}
		} else {
			// otherwise PUSH not be supported
			final Preference push_pref = getPreferenceManager().findPreference("push_screen");
			// On SDK versions up to ECLAIR_MR1 and on NOOK or Playbook builds, the whole push
			// screen is removed.
			if (push_pref != null) {
				getPreferenceScreen().removePreference(push_pref);
			}
		}
		// remove enforcement screen
		final PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference("enforcement_ui_screen");
		// Removed only when present, like the other optional entries above.
		if (preferenceScreen != null) {
			getPreferenceScreen().removePreference(preferenceScreen);
		}

		if (StringUtils.equals(startingPage, NOTIFICATIONS_SLEEP_MODE)) {
			// The extra is removed once used, then the sleep-mode sub-screen replaces the root
			// screen.
			getIntent().removeExtra(PREFS_STARTING_PAGE);
			setPreferenceScreen((PreferenceScreen) findPreference(NOTIFICATIONS_SLEEP_MODE));
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState();");

		// remove the default dialog before the state is saved
		UIUtils.removeDefaultDialog(this);
	}

	/**
	 * Adds the enable checkbox, the start and end time entries and the timeout list to the given
	 * screen. Their dependency on the checkbox is set separately by setDependenciesSleepMode,
	 * which must be called after this method.
	 */
	public static void createSleepModePrefs(final Activity preferences, PreferenceScreen sleepModeScreen) {
		Preference turnOnSleepMode = createCheckBoxPreference(preferences, "notifications_sleep_mode_key", R.string.preferences_sleep_mode_checkbox);
		turnOnSleepMode.setSummary(R.string.preferences_turnon_sleep_mode_summary);
		sleepModeScreen.addPreference(turnOnSleepMode);

		// A plain Preference with no stored value of its own. The time lives in SettingsManager
		// under the hour and minute keys, and the summary is written by saveTimePreference or
		// updatePrefSummary.
		final Preference startPref = new Preference(preferences);
		startPref.setKey(NOTIFICATIONS_SLEEP_MODE_START);
		startPref.setTitle(R.string.preferences_sleep_mode_start_title);
		startPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final SafeAlertDialog.Builder alert = new SafeAlertDialog.Builder(preferences, "Set start sleep mode time");
				final TimePicker alarmTimePicker = new TimePicker(preferences);
				alarmTimePicker.setIs24HourView(true);
				// The picker starts from the stored hour and minute, each 0 when unset, so the
				// first open shows 00:00.
				alarmTimePicker.setCurrentHour(SettingsManager.getIntProperty("sleepstarthours", 0));
				alarmTimePicker.setCurrentMinute(SettingsManager.getIntProperty("sleepstartminutes", 0));
				alert.setTitle(preferences.getString(R.string.preferences_sleep_mode_start_title));
				alert.setView(alarmTimePicker);
				alert.setPositiveButton(preferences.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Values are saved only from the OK button. The dialog has no negative
						// button, and dismissing it leaves the stored time unchanged.
						saveTimePreference(alarmTimePicker, "sleepstarthours", "sleepstartminutes", startPref);
						UIUtils.safeDialogCancel(dialog);
					}

				});
				alert.show();

				return false;
			}
		});
		sleepModeScreen.addPreference(startPref);

		final Preference endPref = new Preference(preferences);
		endPref.setKey(NOTIFICATIONS_SLEEP_MODE_END);
		endPref.setTitle(R.string.preferences_sleep_mode_end_title);
		endPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final SafeAlertDialog.Builder alert = new SafeAlertDialog.Builder(preferences, "Set end sleep mode time");
				final TimePicker alarmTimePicker = new TimePicker(preferences);
				alarmTimePicker.setIs24HourView(true);
				// The minutes key is spelled sleependtminutes. updatePrefSummary reads the same
				// spelling, so both places must change together.
				alarmTimePicker.setCurrentHour(SettingsManager.getIntProperty("sleependhours", 0));
				alarmTimePicker.setCurrentMinute(SettingsManager.getIntProperty("sleependtminutes", 0));
				alert.setTitle(preferences.getString(R.string.preferences_sleep_mode_end_title));
				alert.setView(alarmTimePicker);
				alert.setPositiveButton(preferences.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						saveTimePreference(alarmTimePicker, "sleependhours", "sleependtminutes", endPref);
						UIUtils.safeDialogCancel(dialog);
					}
				});
				alert.show();

				return false;
			}
		});

		sleepModeScreen.addPreference(endPref);

		// This list's key is special-cased in changePreferenceValue, which stores an absolute
		// deadline rather than the chosen value.
		sleepModeScreen.addPreference(createListPreference(preferences, "sleeptimeout",
				R.string.preferences_sleep_timeout_title, R.array.sleep_timeout_titles, R.array.sleep_timeout_values));

	}

	/**
	 * Pads to two digits and is used for minutes as well as hours: 7 becomes "07" and 45 stays
	 * "45".
	 */
	private static String getFullHourString(int hour) {
		return hour < 10 ? "0" + hour : hour + "";
	}

	/**
	 * Stores hour and minute under separate keys, then shows them as HH:MM. For example, a picker
	 * at 9 and 5 gives the summary "09:05". It is used for both the start and the end entry
	 * despite the parameter name.
	 */
	private static void saveTimePreference(final TimePicker alarmTimePicker, String keyHours, String keyMins, final Preference startPref) {
		SettingsManager.setIntProperty(keyHours, alarmTimePicker.getCurrentHour());
		SettingsManager.setIntProperty(keyMins, alarmTimePicker.getCurrentMinute());
		startPref.setSummary(getFullHourString(alarmTimePicker.getCurrentHour()) + ":" + getFullHourString(alarmTimePicker.getCurrentMinute()));
	}

	/**
	 * Creates wifi policy option if the corresponding activity exists in the system options.
	 *
	 * @param context {@link Context}
	 * @param wifiSleepPolicyPrefs {@link PreferenceCategory} containing the option
	 */
	public static void createWifiPolicyPrefs(final Context context, final PreferenceCategory wifiSleepPolicyPrefs) {
		// The wifi_sleep_policy entry must exist in the category, because both branches below call
		// methods on it.
		final Preference wifiSleepPolicyPref = wifiSleepPolicyPrefs.findPreference(WIFI_SLEEP_POLICY);
		final Intent wifiSleepPolicyOpenIntent = LockService.getWifiSleepPolicyOpenIntent();
		// When no activity handles the intent, the entry is only disabled and no observer is
		// registered, so releaseWifiPolicyPrefs then has nothing to do.
		if (Utils.isIntentAvailable(context, wifiSleepPolicyOpenIntent)) {
			if (IMplusApp.isRunningIceCreamSandwich()) { // alter the text according to Android 4.0 changes in Settings: name of the item of Wi-Fi section
				wifiSleepPolicyPref.setTitle(context.getString(R.string.preferences_wifi_sleep_policy_title_v14));
				wifiSleepPolicyPrefs.setTitle(context.getString(R.string.preferences_wifi_sleep_policy_category_title_v14));
			}
			// Starting the system screen can fail; the failure is only logged, and the click
			// returns false either way.
			wifiSleepPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					try {
						context.startActivity(wifiSleepPolicyOpenIntent);
					} catch (Exception ex) {
						Logger.e("Exception when Wi-Fi sleep policy system preference opened");
					}
					return false;
				}
			});
			// Sets the summary once now; afterwards it is refreshed only by the observer
			// registered below.
			setWifiSleepPolicySummary(context, wifiSleepPolicyPref);
			// The observer updates the summary whenever the system Wi-Fi sleep setting changes
			// while this screen exists; releaseWifiPolicyPrefs removes it at destroy. It runs on
			// IMplusApp.mHandler.
			context.getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(Settings.System.WIFI_SLEEP_POLICY),
					false, wifiSleepPolicyObserver = new ContentObserver(IMplusApp.mHandler) {
						// onChange fires for any change to the system setting, including ones made
						// outside this app. It rebuilds the summary from the current value and
						// logs the change.
						@Override
						public void onChange(boolean selfChange) {
							setWifiSleepPolicySummary(context, wifiSleepPolicyPref);
							FlurryManager.logAction("change-wifi-sleep-policy", FLURRY_STATISTIC_SOURCE_ID);
						}
					}
					);
		} else {
			wifiSleepPolicyPref.setEnabled(false);
		}
	}

	/**
	 * Unregisters the observer of createWifiPolicyPrefs when the screen that showed it is destroyed.
	 */
	public static void releaseWifiPolicyPrefs(Context context) {
		// The static field holds only the most recently registered observer. Clearing it after
		// unregistering makes repeated calls do nothing.
		if (wifiSleepPolicyObserver != null) {
			context.getContentResolver().unregisterContentObserver(wifiSleepPolicyObserver);
			wifiSleepPolicyObserver = null;
		}
	}

	/**
	 * Sets summary to the specially specified wifiSleepPolicyPref
	 *
	 * @param context {@link Context} to get resources for sleep policy name
	 * @param wifiSleepPolicyPref {@link Preference} to set summary to
	 */
	public static void setWifiSleepPolicySummary(final Context context, final Preference wifiSleepPolicyPref) {
		String sleepPolicySummary;

		// get currentWifiSleepPolicy, 101 when the setting is absent
		int currentWifiSleepPolicy = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
				101);

		// The policy counts as cut unless it is WIFI_SLEEP_POLICY_NEVER, or it is the 101 default
		// on Honeycomb or later. For example, the 101 default on a pre-Honeycomb device yields
		// true and the not-recommended text, while the same default on Honeycomb yields the never
		// text.
		final boolean isCuttedPolicy = currentWifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER &&
				(!IMplusApp.isRunningHoneycomb() || currentWifiSleepPolicy != 101);
		if (isCuttedPolicy) {
			// On Ice Cream Sandwich and later, a variant string is used; both variants take the
			// app name as their argument.
			sleepPolicySummary = (IMplusApp.isRunningIceCreamSandwich()) ? context.getString(R.string.wifi_sleep_policy_not_recommended_summary_v14, IMplusApp.APP_NAME) :
					context.getString(R.string.wifi_sleep_policy_not_recommended_summary, IMplusApp.APP_NAME);
		} else {
			sleepPolicySummary = context.getString(R.string.wifi_sleep_policy_never_summary, IMplusApp.APP_NAME);
		}
		// The summary is the LockService text for the raw value, then " - ", then the explanation
		// chosen above.
		wifiSleepPolicyPref.setSummary(LockService.getWifiSleepPolicyText(context.getResources(), currentWifiSleepPolicy) + " - " + sleepPolicySummary);
	}

	/**
	 * Creates clear cache option
	 *
	 * @param context {@link Context}
	 * @param progressDialog {@link SafeProgressDialog} to show during cache clearing
	 * @param clearCachePrefs {@link PreferenceCategory} containing the options
	 */
	public static void createClearCachePrefs(final Context context, final SafeProgressDialog progressDialog, PreferenceCategory clearCachePrefs) {
		// for avatars
		final DialogInterface.OnClickListener clearImagesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// The finally block closes the confirmation dialog even if showing the progress
				// dialog or starting the thread throws.
				try {
					// Any progress dialog still showing from another clear action is cancelled
					// before this run reuses it.
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					FlurryManager.logAction("clear-avatars", FLURRY_STATISTIC_SOURCE_ID);
					progressDialog.show();

					( new Thread("clear-avatars") {
						@Override
						public void run() {
							// Only the filesystem removals add to dataSize; clearing the in-memory
							// avatar and media caches and the avatar DB rows adds nothing. If a
							// later step throws, the finally block still reports the bytes counted
							// so far.
							long dataSize = 0;
							try {
								AvatarManager.clearAvatarCache();
								AvatarManager.removeAllAvatarsFromDB();
								MediaCache.getInstance().clearCache();
								dataSize = AvatarManager.removeAllAvatarsFromFilesystem();
								dataSize += MediaPathHelper.removeFiles();
								dataSize += HttpFileUploaderHelper.removeFiles();
								Logger.i("All images removed, size cleared: " + Utils.roundMemorySize(dataSize));
							} finally {
								// The result listener is attached before the cancel because the
								// result dialog is shown from onCancel. When there is no active
								// activity the listener is null, and the progress dialog just
								// closes with no report.
								progressDialog.setOnCancelListener(getProcessingCancelListener(Utils.roundMemorySize(dataSize), context, "All Images Removed", R.string.clear_images_result));
								UIUtils.safeDialogCancel(progressDialog);
							}
						}
					} ).start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}
			}
		};
		clearCachePrefs.findPreference("clear_image_cache").setOnPreferenceClickListener(getClearPrefClickListener(clearImagesListener, context));

		// for logs
		final DialogInterface.OnClickListener clearLogsListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				try {
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					FlurryManager.logAction("clear-logs", FLURRY_STATISTIC_SOURCE_ID);
					progressDialog.show();

					( new Thread("clear-logs") {
						@Override
						public void run() {
							long dataSize = 0;
							try {
								// Each file's length is added before deletion and subtracted again
								// if deletion fails. For example, files of 100 and 50 bytes where
								// the second cannot be deleted report 100 bytes.
								File[] logFiles = Logger.getAllLogs();
								for (int i = 0; i < logFiles.length; i++) {
									File logFile = logFiles[i];
									dataSize += logFile.length();
									if (!logFile.delete()) {
										Logger.w("Unable to remove log file: " + logFile.getAbsolutePath());
										dataSize -= logFile.length();
									} else {
										Logger.d("Log file removed: " + logFile.getAbsolutePath());
									}
								}

								// reinit the logger after its files were removed
								Logger.initLogger(IMplusApp.getInstance(), SettingsManager.isEnableVerboseLog());
								Logger.i("All log files removed and logger reinited");
							} finally {
								// Runs after the logger has been re-initialized, so the log lines
								// written here go to the new logger.
								progressDialog.setOnCancelListener(getProcessingCancelListener(Utils.roundMemorySize(dataSize), context, "All Logs Removed", R.string.clear_logs_result));
								UIUtils.safeDialogCancel(progressDialog);
							}
						}
					} ).start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}
			}
		};
		clearCachePrefs.findPreference("clear_logs").setOnPreferenceClickListener(getClearPrefClickListener(clearLogsListener, context));


		// for messages
		final DialogInterface.OnClickListener clearMessagesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				try {
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					FlurryManager.logAction("clear-messages", FLURRY_STATISTIC_SOURCE_ID);
					progressDialog.show();

					( new Thread("clear-messages") {
						@Override
						public void run() {
							// Unlike the other clear handlers, this one reports a row count rather
							// than a byte size, passed as a plain number string.
							long deletedMessageCount = 0;
							try {
								// clear all message tables from DB
								Enumeration<TransportDescriptor> accountsEnumeration = IMplusApp.getTransport().getDescriptors().elements();
								while (accountsEnumeration.hasMoreElements()) {
									TransportDescriptor trDesc = accountsEnumeration.nextElement();
									String tableName = MessageManager.getTableName(trDesc.getTrID(), trDesc.getLogin());
									deletedMessageCount += MessageManager.getInstance().tableRowCount(tableName);
									MessageManager.getInstance().clearTable(tableName);
								}

								// After the tables are emptied, the open dialogs are closed and
								// the common notification is cancelled. The catch of Throwable
								// makes the finally block report the count so far instead of
								// letting the thread die.
								MessageManager.getInstance().closeAllDialogs(false);
								Informer.getInformer().cancelCommonNotification();
								Logger.i("All messages removed");
							} catch (Throwable t) {
								Logger.e("Remove Messages error", t);
							} finally {
								progressDialog.setOnCancelListener(getProcessingCancelListener(String.valueOf(deletedMessageCount), context, "All Messages Removed", R.string.clear_messages_result));
								UIUtils.safeDialogCancel(progressDialog);
							}
						}
					} ).start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}

			}
		};

		clearCachePrefs.findPreference("clear_chat_messages").setOnPreferenceClickListener(getClearPrefClickListener(clearMessagesListener, context));
	}

	/**
	 * Get {@link android.content.DialogInterface.OnCancelListener} which will be fired when clear processing completed.
	 *
	 * @param dataSize size of data cleared during action
	 * @param context {@link Context}
	 * @param dialogName name of dialog where the data size should be displayed
	 * @param dialogTextId id of the dialog text (will be formatted with one string parameter - data size)
	 * @return {@link android.content.DialogInterface.OnCancelListener}, or null when there is no active activity
	 */
	private static DialogInterface.OnCancelListener getProcessingCancelListener(final String dataSize, final Context context, final String dialogName, final int dialogTextId) {
		// The active-activity check happens when the worker thread builds the listener. The result
		// dialog is then owned by whichever activity is active when onCancel runs, and its text is
		// dialogTextId formatted with dataSize.
		return IMplusApp.getActiveActivity() == null ? null : new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), dialogName).setMessage(context.getString(dialogTextId, dataSize))
						.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								UIUtils.safeDialogCancel(dialog);
							}
						} ).show();
			}
		};
	}

	/**
	 * Creates prefs of the Information category
	 *
	 * @param context
	 * @param prefs {@link PreferenceCategory}
	 */
	private void createInformationPrefs(final Context context, final PreferenceCategory prefs) {
		// Throwable is caught across the whole body, so if the about entry is missing, the whatnew
		// removal after it is also skipped.
		try {
			Preference prnoads = prefs.findPreference("iapshop");
			if (prnoads != null) {
				prefs.removePreference(prnoads);
			}
			Preference aboutPreference = prefs.findPreference("about");
			aboutPreference.setTitle(IMplusApp.getInstance().getResources().getString(R.string.preferences_about, IMplusApp.APP_NAME));
			aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens from the activity that is active at click time, not from the context
					// passed to this method, and returns true to consume the click.
					AboutActivity.show(IMplusApp.getActiveActivity());
					return true;
				}
			});

			Preference whatsNewPreference = prefs.findPreference("whatnew");
			if (whatsNewPreference != null) {
				prefs.removePreference(whatsNewPreference);
			}

		} catch (Throwable ex) {
			Logger.e("Form info preferences exception", ex);
		}
	}

	/**
	 * Get {@link android.preference.Preference.OnPreferenceClickListener} which will show dialog to the user to make decision of cache clearing
	 */
	public static Preference.OnPreferenceClickListener getClearPrefClickListener(final DialogInterface.OnClickListener clearAvatarsListener, final Context context) {
		// Used for all four clear actions; the parameter name comes from the avatar case. The
		// confirmation's positive button runs the given listener, the negative button only closes.
		// With no active activity the click does nothing.
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				if ( IMplusApp.getActiveActivity() != null ) {
					new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Clear")
							.setMessage(context.getString(R.string.clear_items_confirm))
							.setPositiveButton(R.string.clear_items_ok, clearAvatarsListener)
							.setNegativeButton(R.string.clear_items_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									UIUtils.safeDialogCancel(dialog);
								}
							} ).show();
				}
				return false;

			}

		};

	}

	/**
	 * @return Master-password {@link Preference}
	 */
	private Preference getMasterPasswordPreference() {
		return getPreferenceScreen().findPreference("use_master_password");
	}

	/**
	 * Set the special "on click listener" to invoke the confirmation dialog for the button
	 *
	 * @param activity {@link Activity}
	 * @param preference {@link Preference}
	 */
	public static void createMasterPasswordPrefs(final Activity activity, final Preference preference) {
		// Dialog 36 is created by onCreateDialog as the master password dialog; the click is
		// consumed by returning true.
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.showDialog(36);
				return true;
			}
		} );
	}

	/**
	 * Initializes onPreferenceChangeListener for proxyPref; specifies an action to be done when the state of proxyPref changed
	 */
	public static void createProxyPrefs(final Activity activity, final Preference proxyPref) {
		// isChecked still reports the state before the change. A checked box being turned off is
		// allowed and logged. Turning it on is rejected and dialog 38 is shown instead, so the box
		// stays off. Any exception also rejects the change.
		proxyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					if ( ( (CheckBoxPreference) preference ).isChecked() ) {
						FlurryManager.logAction("proxy-disabled", "disabledProxyPrefs");
						return true;
					}
					activity.showDialog(38);
					return false;
				} catch ( Exception e ) {
					Logger.e("Error processing Proxy prefs", e);
					return false;
				}
			}
		} );
	}

	/**
	 * Sets dependencies for the Inactive chat options
	 */
	public static void setDepencysInactiveChat(PreferenceScreen prefScreen) {
		// The tone entry is optional because createRingtonePreference can return null. The other
		// four keys must exist, because their results are dereferenced directly.
		Preference tone = prefScreen.findPreference("tone");
		if (tone != null) {
			tone.setDependency("inactivechatenable");
		}
		prefScreen.findPreference("vibrate").setDependency("inactivechatenable");
		prefScreen.findPreference("led").setDependency("inactivechatenable");
		prefScreen.findPreference("notifications").setDependency("inactivechatenable");
		prefScreen.findPreference("MSG_TOAST_NOTIF").setDependency("inactivechatenable");
	}

	/**
	 * Sets dependencies for the Active chat options
	 */
	public static void setDepencysActiveChat(PreferenceScreen prefScreen) {
		// Same pattern as the inactive-chat case: only the tone entry may be missing.
		Preference activeTone = prefScreen.findPreference("activechattone");
		if (activeTone != null) {
			activeTone.setDependency("activechatenable");
		}
		prefScreen.findPreference("activechatvibrate").setDependency("activechatenable");
		prefScreen.findPreference("activechatled").setDependency("activechatenable");
		prefScreen.findPreference("activechatnotifications").setDependency("activechatenable");
	}

	/**
	 * Sets dependencies for the Sleep mode options
	 */
	public static void setDependenciesSleepMode(PreferenceScreen prefScreen) {
		// All three keys must exist; createSleepModePrefs adds them.
		prefScreen.findPreference(NOTIFICATIONS_SLEEP_MODE_START).setDependency("notifications_sleep_mode_key");
		prefScreen.findPreference(NOTIFICATIONS_SLEEP_MODE_END).setDependency("notifications_sleep_mode_key");
		prefScreen.findPreference("sleeptimeout").setDependency("notifications_sleep_mode_key");
	}

	/**
	 * Creates preferences for inactive chat.
	 */
	public static void createInactiveChatPrefs(Context context, PreferenceScreen prefScreen) {

		// The master checkbox is added first; setDepencysInactiveChat later makes the other
		// entries depend on it.
		prefScreen.addPreference(createCheckBoxPreference(context, "inactivechatenable", R.string.preferences_enable_inactive_chat_checkbox));
		// ringtones
		RingtonePreference ringtone = createRingtonePreference(context, "tone", R.string.preferences_ringtone_title, true, RingtoneManager.TYPE_NOTIFICATION);
		if (ringtone != null) {
			prefScreen.addPreference(ringtone);
		}
		prefScreen.addPreference(createCheckBoxPreference(context, "vibrate", R.string.preferences_vibration_title));
		// The list's display entries come from LED_Values and its stored values from color_values.
		prefScreen.addPreference(createListPreference(context, "led", R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
		prefScreen.addPreference(createCheckBoxPreference(context, "notifications", R.string.preferences_status_bar, R.string.preferences_status_bar_summary));
		prefScreen.addPreference(createCheckBoxPreference(context, "MSG_TOAST_NOTIF", R.string.preferences_toast_title, R.string.preferences_toast_summary));
	}

	/**
	 * Creates preferences for active chat.
	 */
	public static void createActiveChatPrefs(Context context, PreferenceScreen prefScreen) {

		prefScreen.addPreference(createCheckBoxPreference(context, "activechatenable", R.string.preferences_enable_active_chat_checkbox));

		// ringtones
		RingtonePreference activeChatTone = createRingtonePreference(context, "activechattone", R.string.preferences_ringtone_title, true, RingtoneManager.TYPE_NOTIFICATION);
		if (activeChatTone != null) {
			prefScreen.addPreference(activeChatTone);
		}

		prefScreen.addPreference(createCheckBoxPreference(context, "activechatvibrate", R.string.preferences_vibration_title));
		prefScreen.addPreference(createListPreference(context, "activechatled", R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
		prefScreen.addPreference(createCheckBoxPreference(context, "activechatnotifications", R.string.preferences_status_bar, R.string.preferences_status_bar_summary));
	}

	/**
	 * Creates preferences for system notifications.
	 */
	public static void createSystemNotifPrefs(Context context, PreferenceScreen prefScreen) {
		// ringtones

		RingtonePreference systemNotificationsTone = createRingtonePreference(context, "systemnotificationstone", R.string.preferences_ringtone_title, true,
				RingtoneManager.TYPE_NOTIFICATION);
		if (systemNotificationsTone != null) {
			prefScreen.addPreference(systemNotificationsTone);
		}

		prefScreen.addPreference(createCheckBoxPreference(context, "systemnotificationsvibrate", R.string.preferences_vibration_title));
		prefScreen.addPreference(createListPreference(context, "systemnotificationsled", R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));

	}

	/**
	 * Same shape as the system notification builder, plus status-bar and toast checkboxes. No
	 * dependencies are set for these keys in this class.
	 */
	public static void createOnlineNotifPrefs(Context context, PreferenceScreen prefScreen) {
		// ringtones

		RingtonePreference onlineNotificationsTone = createRingtonePreference(context, "onlinenotificationstone", R.string.preferences_ringtone_title, true,
				RingtoneManager.TYPE_NOTIFICATION);
		if (onlineNotificationsTone != null) {
			prefScreen.addPreference(onlineNotificationsTone);
		}

		prefScreen.addPreference(createCheckBoxPreference(context, "onlinenotificationsvibrate", R.string.preferences_vibration_title));
		prefScreen.addPreference(createListPreference(context, "onlinenotificationsled", R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
		prefScreen.addPreference(createCheckBoxPreference(context, "onlinenotificationsstatusbar", R.string.preferences_status_bar, R.string.preferences_status_bar_summary));
		prefScreen.addPreference(createCheckBoxPreference(context, "onlinenotificationstoast", R.string.preferences_toast_title, R.string.preferences_toast_summary));
	}

	/**
	 * Create new List preference based on entries and values that were passed
	 */
	public static Preference createListPreference(Context context, String key, int prefTitle, int entrys, int values) {

		// The initial value comes from SettingsManager, with "None" as the fallback. If that value
		// is not among the entry values, getEntry returns null and the default summary branch
		// shows nothing.
		ListPreference listPreference = new ListPreference(context);

		listPreference.setKey(key);
		listPreference.setEntries(entrys);
		listPreference.setEntryValues(values);
		listPreference.setDialogTitle(prefTitle);
		listPreference.setTitle(prefTitle);
		listPreference.setValue(SettingsManager.getStringProperty(key, "None"));

		return listPreference;
	}

	/**
	 * Create new CustomTextPreference based on key that was passed
	 */
	public static Preference createCustomTextPreference(Context context, String key, int prefTitle) {
		// Sets only key and title; its value and summary are left to the CustomTextPreference
		// class itself.
		CustomTextPreference cuttTextPreference = new CustomTextPreference(context);
		cuttTextPreference.setKey(key);
		cuttTextPreference.setTitle(prefTitle);

		return cuttTextPreference;
	}

	/**
	 * Creates checkBox preference with the given key and title
	 */
	public static Preference createCheckBoxPreference(Context context, String key, int prefTitle) {
		// No checked state is set here; updatePrefSummary later loads it from SettingsManager with
		// a per-key default.
		CheckBoxPreference pref = new CheckBoxPreference(context);
		pref.setKey(key);
		pref.setTitle(prefTitle);
		return pref;
	}

	/**
	 * Creates checkBox preference with the given key, title and summary
	 */
	public static Preference createCheckBoxPreference(Context context, String key, int prefTitle, int prefSummary) {
		CheckBoxPreference pref = new CheckBoxPreference(context);
		pref.setKey(key);
		pref.setTitle(prefTitle);
		pref.setSummary(prefSummary);
		return pref;
	}

	/**
	 * Creates ringtone preference with the given key and title; returns null if it can't be created
	 */
	public static RingtonePreference createRingtonePreference(Context context, String key, int prefTitle, boolean showDefault, int typeNotification) {
		// Returns null when construction or setup throws. Each caller in this class adds the entry
		// only when it is non-null.
		RingtonePreference pref = null;
		try {
			pref = new RingtonePreference(context);
			pref.setTitle(prefTitle);
			pref.setShowDefault(true);
			pref.setKey(key);
			pref.setRingtoneType(typeNotification);
		} catch (Exception e) {
			Logger.e("Exception during select of ringtones");
			pref = null;
		}

		return pref;
	}

	/** Sets the summary text of the specified preference from the corresponding value */
	public static void initSummary(Activity activity, Preference p) {
		// Recurses into screens and categories. A PreferenceScreen is not a PreferenceCategory, so
		// after its children it is also passed to updatePrefSummary, where no branch matches it.
		if ( p instanceof PreferenceScreen ) {
			PreferenceScreen pScr = (PreferenceScreen) p;
			for ( int i = 0; i < pScr.getPreferenceCount(); i++ ) {
				initSummary(activity, pScr.getPreference(i));
			}
		}
		if ( p instanceof PreferenceCategory ) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for ( int i = 0; i < pCat.getPreferenceCount(); i++ ) {
				initSummary(activity, pCat.getPreference(i));
			}
		} else { // for non "PreferenceCategory" objects
			updatePrefSummary(activity, p);
		}
	}

	/** Updates the preference summary according to preference value */
	public static void updatePrefSummary(final Activity activity, Preference p) {
		// Chooses by type first, then by key within the type. Any list key not listed below simply
		// shows its current entry.
		if ( p instanceof ListPreference ) { // list preferences
			final ListPreference listPref = (ListPreference) p;
			if ( StringUtils.equals(p.getKey(), "push_timeout") ) {
				CharSequence[] entries = listPref.getEntries();
				// setDefaultValue only matters when nothing is stored yet; the shown value and
				// summary come from SettingsManager.getPushTimeout in setPushFieldSummary.
				listPref.setDefaultValue(86400);
				setPushFieldSummary(listPref, entries);
			} else if ( StringUtils.equals(p.getKey(), "push_bg_timer") ) {
				CharSequence[] entries = listPref.getEntries();
				listPref.setDefaultValue(60000);
				int index;

				// when the background push timer is not set yet, use the default value instead of the first entry
				if ( "".equals(SettingsManager.getStringProperty("push_bg_timer", "")) ) {
					index = listPref.findIndexOfValue(String.valueOf(60000));
				} else {
					index = listPref.findIndexOfValue(SettingsManager.getStringProperty("push_bg_timer", ""));
				}
				if ( index >= 0 && index < entries.length ) {
					listPref.setValueIndex(index);
					String prefValue = (String) entries[index];
					// The first entry gets the instant summary; the others are formatted with the
					// entry text and the app name.
					if ( index == 0 ) {
						listPref.setSummary(IMplusApp.getInstance().getString(R.string.preferences_switch_push_summary_instant));
					} else {
						listPref.setSummary(IMplusApp.getInstance().getString(R.string.preferences_switch_push_summary, prefValue,
								IMplusApp.APP_NAME));
					}
				}

				p.setSummary(IMplusApp.getInstance().getString(R.string.preferences_switch_push_summary_default, IMplusApp.APP_NAME));
			} else if ( StringUtils.equals(p.getKey(), "resize_images") ) {
				CharSequence[] entries = listPref.getEntries();
				listPref.setDefaultValue(0);
				setResizeFieldSummary(listPref, entries);

			} else if ( StringUtils.equals(p.getKey(), "chat_text_size") ) {
				CharSequence[] entries = listPref.getEntries();
				listPref.setDefaultValue(2);
				setChatTextFieldSummary(listPref, entries);
			} else if ( StringUtils.equals(p.getKey(), "contacts_sorting_types_list") ) {
				CharSequence[] entries = listPref.getEntries();
				listPref.setDefaultValue(1);
				setContactsSortSummary(listPref, entries);
			} else if ( StringUtils.equals(p.getKey(), "chats_sorting_types_list") ) {
				CharSequence[] entries = listPref.getEntries();
				listPref.setDefaultValue(0);
				setChatsSortSummary(listPref, entries);
			} else if ( StringUtils.equals(p.getKey(), "activity_theme") ) {
				CharSequence[] entries = listPref.getEntries();
				listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String newTheme = (String) newValue;
						String oldTheme = String.valueOf(SettingsManager.getIntProperty("activity_theme", 0));

						if ( StringUtils.isNotEmpty(newTheme) && !newTheme.equals(oldTheme) ) {
							if ( activity != null ) {
								SettingsManager.setTheme(((String) newValue));
								activity.showDialog(30);
								return false;
							}
						}
						return false;
					}
				});
				setThemeFieldSummary(listPref, entries);
			} else if ( isLEDkey(p.getKey()) ) {
				String value = "";
				if ( listPref.getEntry() != null ) {
					value = listPref.getEntry().toString();
				}
				if ( StringUtils.isEmpty(value) && IMplusApp.getActiveActivity() != null ) {
					value = IMplusApp.getActiveActivity().getResources().getStringArray(R.array.LED_Values)[0];
				}
				setLEDFieldSummary(listPref, value);
			} else if ( StringUtils.equals(p.getKey(), "action_key_type") ) {
				if ( IMplusApp.getActiveActivity() != null ) {
					try {
						String[] stringsArray = IMplusApp.getInstance().getResources().getStringArray(R.array.action_key_names);
						// The index is 1 when the smile key is enabled and 0 otherwise, and the
						// summary comes from action_key_names at the same index.
						listPref.setValueIndex(SettingsManager.isSmileKeyEnabled() ? 1 : 0);
						p.setSummary(SettingsManager.isSmileKeyEnabled() ? stringsArray[1] : stringsArray[0]);
					} catch ( Exception e ) {
						Logger.e("Action key update summary error", e);
					}
				}
			} else if ( StringUtils.equals(p.getKey(), "sleeptimeout") ) {
				// The stored value is an absolute deadline written by changePreferenceValue. Once
				// the current time passes it, the list resets to its first entry. For example, a
				// deadline of T+1800000 read at T+1800001 resets the list.
				long currentTime = System.currentTimeMillis();
				long avakeTime = SettingsManager.getLongProperty("sleeptimeout", 0L);
				if ( currentTime > avakeTime ) {
					( (ListPreference) p ).setValueIndex(0);
					p.setSummary(listPref.getEntry());
				} else {
					p.setSummary(listPref.getEntry());
				}
			} else if ( StringUtils.equals(p.getKey(), "message_ttl") ) {
				CharSequence[] entries = listPref.getEntries();
				setMessageLifeTimeSummary(listPref, entries);
			} else if ( StringUtils.equals(p.getKey(), "pass_check_interval") ) {
				CharSequence[] entries = listPref.getEntries();
				setPassCheckSummary(listPref, entries);
			} else {
				p.setSummary(listPref.getEntry());
			}
		} else if ( p instanceof EditTextPreference ) { // editText preferences
			EditTextPreference editTextPref = (EditTextPreference) p;
			// The current text serves as the fallback when SettingsManager has no value. For the
			// push autoreply key, SettingsManager's autoreply text replaces it.
			String value = SettingsManager.getStringProperty(editTextPref.getKey(), editTextPref.getText());

			// for the push autoreply set default autoreply text
			if ( StringUtils.equals(p.getKey(), "push_autoreply_text") ) {
				value = SettingsManager.getPushAutoreplyText();
			}

			p.setSummary(value);
			( (EditTextPreference) p ).setText(value);
		} else if ( p instanceof CheckBoxPreference ) { // checkbox preferences
			if ( StringUtils.equals(p.getKey(), "push_enabled") ) {
				p.setSummary(IMplusApp.getInstance().getString(R.string.preferences_keep_connected_summary, IMplusApp.APP_NAME));
			}
			if ( StringUtils.equals(p.getKey(), "showinstatusbar") ) {
				p.setTitle(IMplusApp.getInstance().getString(R.string.preferences_icon_label, IMplusApp.APP_NAME));
				p.setSummary(IMplusApp.getInstance().getString(R.string.preferences_implusiconinstatusbar_summary, IMplusApp.APP_NAME) );
			}
			if ( StringUtils.equals(p.getKey(), "use_master_password") ) {
				p.setSummary(IMplusApp.getInstance().getString(R.string.preferences_use_master_password_summary, IMplusApp.APP_NAME));
			}
			if ( StringUtils.equals(p.getKey(), "autostart") ) {
				p.setSummary(IMplusApp.getInstance().getString(R.string.preferences_auto_start_details_text, IMplusApp.APP_NAME));
			}

			( (CheckBoxPreference) p ).setChecked(SettingsManager.getBooleanProperty(p.getKey(), SettingsManager.getDefaultBoolValueByKey(p.getKey())));
		} else if ( p instanceof RingtonePreference ) {
			// Each ringtone entry gets the shared listener, and its summary is built from the URI
			// string stored in SettingsManager, which is null when unset.
			p.setOnPreferenceChangeListener(ringtoneUpdateListener);
			String ringtoneString = SettingsManager.getStringProperty(p.getKey(), null);
			RingtonePreference ringtonePref = (RingtonePreference) p;
			updateRingtone(ringtoneString, ringtonePref);
		} else if (StringUtils.equals(p.getKey(), NOTIFICATIONS_SLEEP_MODE_START)) {
			p.setSummary(getFullHourString(SettingsManager.getIntProperty("sleepstarthours", 0)) + ":" + getFullHourString(SettingsManager.getIntProperty("sleepstartminutes", 0)));
		} else if (StringUtils.equals(p.getKey(), NOTIFICATIONS_SLEEP_MODE_END)) {
			p.setSummary(getFullHourString(SettingsManager.getIntProperty("sleependhours", 0)) + ":" + getFullHourString(SettingsManager.getIntProperty("sleependtminutes", 0)));
		} else if (StringUtils.equals(p.getKey(), "use_master_password")) {
			// Reached only when use_master_password is not a CheckBoxPreference; a checkbox with
			// that key takes the checkbox branch above.
			p.setSummary(IMplusApp.getInstance().getString(R.string.preferences_passcode_summary, IMplusApp.APP_NAME));
		}
	}

	/** Sets summary to special preference with special entries */
	public static void setThemeFieldSummary(ListPreference p, CharSequence[] entries) {
		// The stored theme is an index into the entries. An index outside the array leaves value
		// and summary unchanged.
		int index = SettingsManager.getIntProperty("activity_theme", 0);
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);

			p.setSummary(entries[index]);
		}
	}

	/** Sets summary to special preference with special entries */
	public static void setChatTextFieldSummary(ListPreference p, CharSequence[] entries) {
		int index = SettingsManager.getIntProperty("messagetextstyle", 2);
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);

			p.setSummary(entries[index]);
		}
	}

	/** Sets summary to special preference with special entries */
	public static void setContactsSortSummary(ListPreference p, CharSequence[] entries) {
		int index = SettingsManager.getIntProperty("contacts_sort_style", 1);
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);

			p.setSummary(entries[index]);
		}
	}

	/** Sets chats summary to special preference with special entries */
	public static void setChatsSortSummary(ListPreference p, CharSequence[] entries) {
		int index = SettingsManager.getIntProperty("chats_sort_style", 0);
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);

			p.setSummary(entries[index]);
		}
	}

	/** Sets summary to special preference with special entries */
	public static void setMessageLifeTimeSummary(ListPreference p, CharSequence[] entries) {
		// The TTL is matched by its string form against the entry values. No match gives -1, and
		// nothing is changed.
		int index = p.findIndexOfValue(String.valueOf(SettingsManager.getTTL()));
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);
			String prefValue = (String) entries[index];
			String summary = IMplusApp.getInstance().getResources().getString(R.string.preferences_life_time_summary_default, prefValue);
			p.setSummary(summary);
		}
	}

	/** Sets summary to special preference with special entries */
	public static void setPassCheckSummary(ListPreference p, CharSequence[] entries) {
		// The last entry is shown as is, without the default summary format.
		int index = p.findIndexOfValue(String.valueOf(SettingsManager.getPasswordCheckTime()));
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);
			String prefValue = (String) entries[index];
			String summary = IMplusApp.getInstance().getResources().getString(R.string.preferences_pass_check_summary_default, prefValue);
			if ( index == entries.length - 1 ) {
				summary = (String) entries[index];
			}
			p.setSummary(summary);
		}
	}

	/** Sets summary to special preference with special entries */
	public static void setPushFieldSummary(ListPreference p, CharSequence[] entries) {
		int index = p.findIndexOfValue(String.valueOf(SettingsManager.getPushTimeout()));
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);
			String prefValue = (String) entries[index];
			String summary = IMplusApp.getInstance().getResources().getString(R.string.preferences_push_timeout_summary, prefValue);
			p.setSummary(summary);
		}
	}

	/** Sets summary to special LED preference */
	public static void setLEDFieldSummary(ListPreference p, CharSequence entries) {
		// The entry text is shown, then a newline, then the LED note.
		p.setSummary(entries + "\n" + IMplusApp.getInstance().getString(R.string.preferences_led_required));
	}

	/** Sets summary to special images resizing preference */
	public static void setResizeFieldSummary(ListPreference p, CharSequence[] entries) {
		// The stored resize setting is used directly as an index; an out-of-range value leaves the
		// entry unchanged.
		int index = SettingsManager.getResizeImages();
		if ( index >= 0 && index < entries.length ) {
			p.setValueIndex(index);
			p.setSummary(entries[index]);
		}
	}

	/**
	 * Null means unset and shows the default notification sound's title. "Silent" shows the
	 * empty-tone text. Any other string is parsed as a URI, titled, and written back to the
	 * preference's SharedPreferences.
	 */
	public static void updateRingtone(String ringtoneString, RingtonePreference p) {
		try {
			if ( ringtoneString == null ) {
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				setRingtoneFieldSummary(p, uri);
			} else if ( "Silent".equals(ringtoneString) ) {
				p.setSummary(IMplusApp.getInstance().getString(R.string.empty_tone));
			} else {
				Uri uri = Uri.parse(ringtoneString);
				setRingtoneFieldSummary(p, uri);
				// commit writes synchronously. While the screen is resumed, the write also reaches
				// onSharedPreferenceChanged, which for a ringtone key only notifies the listeners.
				SharedPreferences.Editor e = p.getSharedPreferences().edit();
				e.putString(p.getKey(), uri.toString());
				e.commit();
			}
		} catch ( Exception e ) {
			Logger.e("Exception when assigning ringtones");
		}
	}

	/** Sets summary to special ringtone preference */
	private static void setRingtoneFieldSummary(RingtonePreference p, Uri uri) {
		// When getRingtone returns null the summary is left as it was. If reading the title fails,
		// the raw URI string is shown instead.
		Ringtone rt = RingtoneManager.getRingtone(IMplusApp.getInstance(), uri);
		if (rt != null) {
			String title;
			try {
				title = rt.getTitle(IMplusApp.getInstance());
			} catch (Exception e) {
				title = uri.toString();
			}
			p.setSummary(title);
		}
	}

	/** Ringtone changed listener */
	public static class RingtoneListener implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if ( preference instanceof RingtonePreference ) {
				Logger.d("new ringtone: " + newValue);

				String ringtoneString = (String) newValue;

				// if string is empty we assume to use silent tone
				if ( StringUtils.isEmpty(ringtoneString) ) {
					ringtoneString = "Silent";
				}

				// update the tone preference summary
				updateRingtone(ringtoneString, (RingtonePreference) preference);

				// save the current preference
				SettingsManager.setStringProperty(preference.getKey(), ringtoneString);
			}
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.d("+ " + getClass().getSimpleName() + ".onPause();");

		// Pairs with the registration in onResume, so settings edits are processed only while this
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.d("+ " + getClass().getSimpleName() + ".onResume();");

		// In the exit state the screen finishes and the rest of onResume is skipped.
		if ( ExitApplicationProcessor.getInstance().isExitState() ) {
			finish();
			return;
		}

		// Registered only after the exit-state check, so a finishing screen never listens for
		// changes.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		//if need ask master password
		if ( MasterPasswordActivity.isNeeded() ) {
			MasterPasswordActivity.show(this);
		} else {
			MasterPasswordActivity.resetTimer();
		}

		// Makes this screen the owner for dialogs created through getActiveActivity, such as the
		// clear confirmations and result dialogs.
		IMplusApp.setActiveActivity(this);
		isActive = true;

		// user want go in the UI section.
		final Intent in = getIntent();
		// A matching extra replaces the root with the UI sub-screen on every resume while the
		// extra stays in the intent.
		if ( in != null && in.hasExtra(SHOW_PREFERENCES_SCREEN) &&
				in.getStringExtra(SHOW_PREFERENCES_SCREEN).equals(UI_SCREEN) ) {
			// set the UI section
			PreferenceScreen uiScreen = (PreferenceScreen) getPreferenceScreen().findPreference(UI_SCREEN);
			setPreferenceScreen(uiScreen);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Pairs with endFlurrySession in onStop.
		FlurryManager.startOrContinueFlurrySession(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryManager.endFlurrySession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the static Wi-Fi observer so it no longer refers to this destroyed screen.
		releaseWifiPolicyPrefs(this);
		// The background-state check is posted to the app handler, so it runs after onDestroy has
		// returned.
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				MessageManager.checkBackgroundState();
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A push_enabled change is ignored when the push API cannot be reached; in that case
		// setActionOnClickGCMPref keeps that checkbox off.
		if ( !key.equals("push_enabled") || IMplusApp.isPushApiAccessible ) {

			FlurryManager.logAction("settings-changed", key);

			changePreferenceValue(getPreferenceScreen(), sharedPreferences, key);
			ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			// The dialog is offered only when system background data is off and push was just
			// switched on.
			if ( !mgr.getBackgroundDataSetting() && key.equals("push_enabled") && sharedPreferences.getBoolean(key, false) ) {
				if ( !backgroundDataNotificationShown ) {
					// Removing the dialog first makes onCreateDialog build it again. The flag is
					// set only when the dialog is actually shown.
					removeDialog(33);
					if ( !isFinishing() ) {
						showDialog(33);
						backgroundDataNotificationShown = true;
					}
				}
			}
		}
	}

	/**
	 * A null screen does nothing at all, not even notify listeners. A key not found on the screen
	 * matches no type branch but still reaches the notification at the end.
	 */
	public static void changePreferenceValue(PreferenceScreen prefScreen, SharedPreferences sharedPreferences, String key) {
		if ( prefScreen != null ) {
			if ( prefScreen.findPreference(key) instanceof CheckBoxPreference ) {
				Logger.i("Save property " + key + " with value " + sharedPreferences.getBoolean(key, false));
				SettingsManager.setBooleanProperty(key, sharedPreferences.getBoolean(key, false));

				// Turning hideoffline on forces showofflinegroup off. Turning it off restores
				// showofflinegroup only if groups are enabled. While the listener is registered,
				// that setChecked write comes back into this method with the showofflinegroup key.
				if ( key.equals("hideoffline") ) {
					final CheckBoxPreference showGroupsEnabledRef = (CheckBoxPreference) prefScreen.findPreference("showofflinegroup");
					showGroupsEnabledRef.setChecked(!sharedPreferences.getBoolean(key, false) && SettingsManager.isShowGroupsEnabled());
				}
				if ( key.equals("showofflinegroup") && sharedPreferences.getBoolean(key, false) ) {

					final CheckBoxPreference hideofflineRef = (CheckBoxPreference) prefScreen.findPreference("hideoffline");
					hideofflineRef.setChecked(false);
				}

				// if we disable smiles we should also disable rage faces
				if ( key.equals("showsmiles") ) {
					// Turning smiles off also unchecks and disables rage faces; turning them on
					// only re-enables rage faces. The rage faces checkbox must exist for this to
					// work.
					final CheckBoxPreference rageFacesPrefs = (CheckBoxPreference) prefScreen.findPreference("enable_rage_faces");
					if ( sharedPreferences.getBoolean(key, false) ) {
						rageFacesPrefs.setEnabled(true);
					} else {
						rageFacesPrefs.setChecked(false);
						rageFacesPrefs.setEnabled(false);
					}
				}
			}
			if ( prefScreen.findPreference(key) instanceof ListPreference ) {
				ListPreference listPref = (ListPreference) prefScreen.findPreference(key);
				if ( listPref != null ) {
					if ( StringUtils.equals(key, "push_bg_timer") ) {
						// A stored "0" shows the instant summary; any other value, or the "60000"
						// default when nothing is stored, shows the entry text.
						if ( "0".equals(sharedPreferences.getString("push_bg_timer", String.valueOf(60000))) ) {
							listPref.setSummary(IMplusApp.getInstance().getString(R.string.preferences_switch_push_summary_instant));
						} else {
							listPref.setSummary(IMplusApp.getInstance().getString(R.string.preferences_switch_push_summary, listPref.getEntry()));
						}
					} else if ( StringUtils.equals(key, "push_timeout") ) {
						listPref.setSummary(IMplusApp.getInstance().getResources().getString(R.string.preferences_push_timeout_summary, listPref.getEntry()));
					} else if ( StringUtils.equals(key, "message_ttl") ) {
						listPref.setSummary(IMplusApp.getInstance().getResources().getString(R.string.preferences_life_time_summary_default, listPref.getEntry()));
					} else if ( StringUtils.equals(key, "pass_check_interval") ) {
						// A value of -1 shows the entry alone; others use the default format.
						// Long.parseLong throws on a non-numeric value.
						if ( Long.parseLong(listPref.getValue()) == -1 ) {
							listPref.setSummary(listPref.getEntry());
						} else {
							listPref.setSummary(IMplusApp.getInstance().getResources().getString(R.string.preferences_pass_check_summary_default, listPref.getEntry()));
						}
					} else {
						listPref.setSummary(listPref.getEntry());
					}
				}

				if ( StringUtils.equals(key, "chat_text_size") ) {
					SettingsManager.setStyle(listPref.getValue());
				} else if ( StringUtils.equals(key, "contacts_sorting_types_list") ) {
					// uncheck the offline group option when offline contacts are hidden or sort type 0 is selected
					final CheckBoxPreference showGroupsEnabledRef = (CheckBoxPreference) prefScreen.findPreference("showofflinegroup");
					// Groups stay shown only when offline contacts are not hidden and the sort
					// value is not "0". For example, hideoffline false with sort "2" gives true,
					// while sort "0" gives false.
					final boolean showGroups = !(sharedPreferences.getBoolean("hideoffline", false) ||
							sharedPreferences.getString(key, String.valueOf(1)).equals(String.valueOf(0)));
					showGroupsEnabledRef.setChecked(showGroups);

					SettingsManager.setContactsSortType(listPref.getValue());
				} else if ( StringUtils.equals(key, "chats_sorting_types_list") ) {
					SettingsManager.setChatsSortType(listPref.getValue());
				} else if ( StringUtils.equals(key, "activity_theme") ) {
					SettingsManager.setTheme(listPref.getValue());
				} else if ( isLEDkey(key) ) {
					// LED keys are stored as strings, and the summary keeps the extra note that
					// setLEDFieldSummary appends.
					SettingsManager.setStringProperty(key, listPref.getValue());
					setLEDFieldSummary(listPref, listPref.getEntry());
				} else {
					if ( StringUtils.equals(key, "sleeptimeout") ) {
						// The chosen value is added to the current time to form an absolute
						// deadline. For example, value 1800000 chosen at time T stores T+1800000,
						// which updatePrefSummary compares against later.
						SettingsManager.setLongProperty(key, System.currentTimeMillis() + Long.parseLong(listPref.getValue()));
					} else if ( StringUtils.equals(key, "action_key_type") ) {
						SettingsManager.setActionKeyMode(listPref.getValue());
					} else if ( StringUtils.equals(key, "message_ttl") ) {
						SettingsManager.setTTL(Long.parseLong(listPref.getValue()));
					} else if ( StringUtils.equals(key, "pass_check_interval") ) {
						SettingsManager.setPasswordCheckTime(Long.parseLong(listPref.getValue()));
					} else {
						// Any other list key is stored as its raw string value.
						SettingsManager.setStringProperty(key, listPref.getValue());
					}
				}
			}
			if ( prefScreen.findPreference(key) instanceof EditTextPreference ) {
				EditTextPreference textPref = (EditTextPreference) prefScreen.findPreference(key);
				// The summary and SettingsManager both get the new text, which can be null.
				textPref.setSummary(textPref.getText());
				SettingsManager.setStringProperty(key, textPref.getText());
			}

			// push_enabled only updates push registration and does not notify the listeners; every
			// other key notifies them.
			if ( StringUtils.equals(key, "push_enabled") ) {
				processPushModeChanged(key);
			} else {
				fireSettingsChanged(key);
			}
		}
	}

	/**
	 * Notify all preferences listeners that preference with key that was passed is changed
	 */
	public static void fireSettingsChanged(String key) {
		// The whole loop runs while holding the vector's lock. An exception from one listener ends
		// the loop, so the listeners after it are not called for this key.
		try {
			synchronized (listeners) {
				for ( int i = 0; i < listeners.size(); i++ ) {
					PreferencesListener l = (listeners.get(i));
					l.settingsChanged(key);
				}
			}
		} catch ( Exception e ) {
			Logger.e("Exception while firing settings changed", e);
		}

	}

	/**
	 * Verifies the preference key to process PUSH mode change
	 */
	public static void processPushModeChanged(String key) {
		// update the registration in the push service
		if ( StringUtils.equals(key, "push_enabled") ) {
			// The key is checked again here, so calls with other keys do nothing.
			Logger.d("Push mode option changed, changing registration status in Push service. New value: " + SettingsManager.isPushEnabled());
			GCMIntentService.registerOrUnregisterPush();
		}
	}

	/**
	 * Add new listener to the preferences changed
	 */
	public static void addPreferencesListener(PreferencesListener l) {
		// Null and duplicate listeners, judged by equals, are ignored.
		if ( !listeners.contains(l) && l != null ) {
			listeners.addElement(l);
		}
	}

	public static void removePreferencesListener(PreferencesListener l) {
		listeners.removeElement(l);
	}

	public boolean isActive() {
		return isActive;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		Dialog result = null;
		if ( id == 36 ) {
			result = UIUtils.createMasterPasswordDialog(this, getMasterPasswordPreference());
		} else if ( id == 29 ) {
			result = UIUtils.createEnforcementDialog(this);
		} else if ( id == 30 ) {
			result = UIUtils.createEnforcementUIConfirmationDialog(this, "Enforce UI Confirmation Dialog");
		} else if ( id == 38 ) {
			result = UIUtils.createProxyDialog(this, getPreferenceScreen().findPreference("proxy_enable"));
		} else if ( id == 33 ) {
			result = IMplusActivity.createBackgroundDataSettingsConfirmDialog(this);
		} else if ( id == 44 ) {
			result = UIUtils.createGCMNotSupportedAlert(this);
		} else if ( id == 13 ) {
			result = IMplusActivity.getCloseMSNDialog(this);
		} else if ( id == 25 ) {
			result = IMplusApp.dialog;
		} else if ( id == 26 ) {
			result = IMplusApp.getProgressDialog();
		} else if ( id == 45 ) {
			result = UIUtils.createOTROfferAlert(this);
		}

		return result;
	}

	public void clickHandler(View view) {
		// The rate button opens the market page. The like button starts the wall-post task only
		// when IMplusApp.isFbTaskFlag is false.
		switch ( view.getId() ) {
			case R.id.ratebutton:
				Logger.d("rate button clicked from Settings");
				FlurryManager.logAction("rate-app-market", "Preferences");
				IMplusActivity.openMarketPageForApp(this);
				break;
			case R.id.likebutton:
				Logger.d("like button clicked from Settings");
				if ( !IMplusApp.isFbTaskFlag() ) {
					FlurryManager.logAction("like-app-fb", "Preferences");
					new IMplusApp.PostOnFacebookWallTask(findViewById(R.id.progressBar1)).execute(new String[] { "" });
				}
				break;
		}
	}

	/**
	 * The three LED list keys that the notification builders here create.
	 */
	public static boolean isLEDkey(String key) {
		return StringUtils.equals(key, "led") || StringUtils.equals(key, "activechatled") ||
				StringUtils.equals(key, "systemnotificationsled");
	}

	public static void setActionOnClickGCMPref(final Activity activity, PreferenceScreen push_preference) {
		if ( activity == null || push_preference == null ) {
			return;
		}

		// The first child of the push screen is assumed to be the enable checkbox; the cast throws
		// if it is another type. It is unchecked at setup and again on each click, and each click
		// opens dialog 44.
		final CheckBoxPreference push_enable = (CheckBoxPreference) push_preference.getPreference(0);
		if ( push_enable != null ) {
			push_enable.setChecked(false);
			push_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					push_enable.setChecked(false);
					activity.showDialog(44);
					return false;
				}
			});
		}
	}

	/** Initialize the special option for clearing decrypted files */
	private void createClearDecryptedPrefs(final Context context, final SafeProgressDialog progressDialog, PreferenceCategory clearCachePrefs) {

		// for decrypted files
		final DialogInterface.OnClickListener clearDecryptedFilesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				try {
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					FlurryManager.logAction("clear-avatars", FLURRY_STATISTIC_SOURCE_ID);
					progressDialog.show();

					(new Thread("clear-decrypted-files") {
						@Override
						public void run() {
							long dataSize = 0;
							try {
								// If removal throws, the finally block still reports 0 bytes and
								// closes the progress dialog.
								dataSize = SecuredFilesPathHelper.removeDecryptedFiles();
								Logger.i("All decrypted files removed, size cleared: " + Utils.roundMemorySize(dataSize));
							} finally {
								progressDialog.setOnCancelListener(getProcessingCancelListener(Utils.roundMemorySize(dataSize), context, "All Decrypted Files Removed", R.string.clear_decrypted_files_result));
								UIUtils.safeDialogCancel(progressDialog);
							}
						}
					}).start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}
			}
		};
		clearCachePrefs.findPreference("clear_decrypted_files_cache").setOnPreferenceClickListener(getClearPrefClickListener(clearDecryptedFilesListener, context));

	}

}
