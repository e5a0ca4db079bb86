/*
 * Builds one tablet settings pane from the XML resource named by the 'resource' argument, then
 * adjusts specific screens. The UI screen disables compact mode on tablets and drops the theme
 * entry; the advanced screen gets Wi-Fi, cache, master password and proxy entries; notifications
 * gets sleep mode and push gets a GCM help action. After setup it fills the summaries of top-level
 * preferences and forwards shared preference changes to Preferences.changePreferenceValue until
 * onDestroy. Nested NotificationsPrefsFragment subclasses skip XML and build their screen in code
 * through two template methods: a title and a content builder.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafePreferenceFragment;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

import org.apache.commons.lang.StringUtils;

/**
 * Fragment version for {@link Preferences} view.
 * 
 */
@TargetApi(11)
public class PreferencesTabletFragment extends SafePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created with the activity on every create and handed to the clear-cache entries of the
	 * advanced screen.
	 */
	private SafeProgressDialog deleteProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deleteProgressDialog = new SafeProgressDialog(getActivity());
		deleteProgressDialog.setMessage(getString(R.string.processing));

		if (getArguments() != null) {
			// Without arguments, or with an empty name, nothing is loaded and only the listener
			// registration at the end runs.
			String preferences = getArguments().getString("resource");
			// A non-empty name is resolved with getIdentifier as an XML resource of this package.
			// getIdentifier yields 0 for an unknown name, so the argument must match a file under
			// res/xml.
			if (StringUtils.isNotEmpty(preferences)) {
				// get resource
				int res = IMplusApp.getInstance().getResources().getIdentifier(preferences, "xml", getActivity().getPackageName());
				
				Logger.d("+ " + getClass().getSimpleName() + ".onCreate();");
				
				//add preference from XML file
				addPreferencesFromResource(res);
				// On the UI screen, compactmode is disabled rather than removed when the tablet UI
				// is active, while activity_theme is removed outright.
				if (preferences.equals("preferences_ui")) {
					// TABLET processing
					if (IMplusApp.isTabletUI()) {

						Preference compactModePref = getPreferenceManager().findPreference("compactmode");
						if(compactModePref != null) {							
							compactModePref.setEnabled(false);
						}
					}
					// theme section is not offered on this screen
					Preference theme = getPreferenceScreen().findPreference("activity_theme");
					if(theme != null){
						getPreferenceScreen().removePreference(theme);
					}
					
				} else if (preferences.equals("preferences_advanced")) {
					// create Wi-Fi prefs UI
					PreferenceCategory wifiSleepPolicyPrefs = (PreferenceCategory)getPreferenceScreen().findPreference("wifi_sleep_policy_category");
					Preferences.createWifiPolicyPrefs(getActivity(), wifiSleepPolicyPrefs);
					
					// create Clear Cache prefs
					PreferenceCategory clearCachePrefs = (PreferenceCategory) getPreferenceScreen().findPreference("clear_cache_category");
					Preferences.createClearCachePrefs(getActivity(), deleteProgressDialog, clearCachePrefs);
					
					// createMasterPasswordPrefs is called here with the 'use_master_password'
					// entry, and again after the summary pass with the 'master_password_category'
					// category.
					Preferences.createMasterPasswordPrefs(getActivity(), getPreferenceScreen().findPreference("use_master_password"));
					
					Preferences.createProxyPrefs(getActivity(), getPreferenceScreen().findPreference("proxy_enable"));
					
				} else if (preferences.equals("preferences_notifications")) {
					Preferences.createSleepModePrefs(getActivity(), (PreferenceScreen)findPreference("notifications_sleep_mode"));
				}

				// Update the all summaries for listed prefeferences
				for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
					// Only direct children of the screen are passed; how nested entries are
					// handled is left to initSummary.
					Preferences.initSummary(getActivity(), getPreferenceScreen().getPreference(i));
				}

				if (preferences.equals("preferences_advanced")) {
					
					PreferenceCategory masterKeyPreference = (PreferenceCategory)getPreferenceScreen().findPreference("master_password_category");
					Preferences.createMasterPasswordPrefs(getActivity(), masterKeyPreference);
				} 
				
				if (preferences.equals("preferences_push")) {

					// create dialog for GCM help
					if (!IMplusApp.isPushApiAccessible) {
						// When the push API is not accessible, the whole push screen gets the GCM
						// click action.
						PreferenceScreen push_screen = getPreferenceScreen();
						Preferences.setActionOnClickGCMPref(getActivity(), push_screen);
					}

				}

			}
		}

		// Runs for every instance, even without a resource; the helper skips a missing screen or
		// missing shared preferences.
		registerOnSharedPreferenceChangeListener(getPreferenceScreen());
	}

	/**
	 * Register 'OnSharedPreferenceChangeListener' for comming {@link PreferenceScreen}
	 * 
	 * @param screeen
	 */
	protected void registerOnSharedPreferenceChangeListener(PreferenceScreen screeen) {
		// Both null checks let fragments without a screen pass through, such as the parent call
		// made by NotificationsPrefsFragment before it sets its own root.
		if (null != screeen && null != screeen.getSharedPreferences()) {
			screeen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the current screen's preferences, which matches the registration only
		// while the screen uses the same SharedPreferences object.
		if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes under 'push_enabled' are ignored while the push API is not accessible; every
		// other key is forwarded together with the current screen.
		if(!key.equals("push_enabled") || IMplusApp.isPushApiAccessible) {
			Preferences.changePreferenceValue(getPreferenceScreen(), sharedPreferences, key);
		}
	}
	
	
	public static class PrefsInactiveFragment extends NotificationsPrefsFragment {

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen inactiveNotifications = getPreferenceScreen();
			Preferences.createInactiveChatPrefs(getActivity(), inactiveNotifications);
			// Dependencies are set on the same screen after the inactive-chat entries exist.
			Preferences.setDepencysInactiveChat(inactiveNotifications);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_inactive_chat_screen;
		}
	}

	public static class PrefsActiveFragment extends NotificationsPrefsFragment {

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen activeNotifications = getPreferenceScreen();
			Preferences.createActiveChatPrefs(getActivity(), activeNotifications);
			Preferences.setDepencysActiveChat(activeNotifications);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_active_chat_screen;
		}
	}

	public static class PrefsSystemFragment extends NotificationsPrefsFragment {

		@Override
		protected void createPrefsAndDependencies() {
			Preferences.createSystemNotifPrefs(getActivity(), getPreferenceScreen());
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_system_notif_screen;
		}

	}

	public static class PrefsOnlineFragment extends NotificationsPrefsFragment {

		@Override
		protected void createPrefsAndDependencies() {
			Preferences.createOnlineNotifPrefs(getActivity(), getPreferenceScreen());
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_online_notif_screen;
		}

	}

	/**
	 * Template for code-built screens. super.onCreate runs the XML path first, which with no
	 * 'resource' argument only creates the progress dialog. Then an empty root screen is titled,
	 * installed, filled by the subclass, summarised and registered for change events.
	 */
	private static abstract class NotificationsPrefsFragment extends PreferencesTabletFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
			root.setTitle(getString(getScreenTitleId()));
			// The root must be set before createPrefsAndDependencies, because subclasses fill it
			// through getPreferenceScreen().
			setPreferenceScreen(root);
			createPrefsAndDependencies();
			// Update the all summaries for listed prefeferences
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				Preferences.initSummary(getActivity(), getPreferenceScreen().getPreference(i));
			}			
			// Registers on the new root, since the parent's registration ran before this root was
			// set.
			registerOnSharedPreferenceChangeListener(root);
		}
		
		protected abstract int getScreenTitleId();

		protected abstract void createPrefsAndDependencies();

	}

	public static class SleepModeFragment extends NotificationsPrefsFragment {

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen sleepModeScreen = getPreferenceScreen();
			Preferences.createSleepModePrefs(getActivity(), sleepModeScreen);
			// Sleep mode follows the same order as the chat screens: entries first, then the
			// dependencies among them.
			Preferences.setDependenciesSleepMode(sleepModeScreen);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_sleep_mode_title;
		}
	}

}
