package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the side menu; a changed value lands where the app reads it; the proxy dialog; Cancel on the passcode sets none; decrypted files are cleared; "About" opens the about screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void sideMenuSettingsStoreWhatTheAppReads() throws Exception {
		QaApp.account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.left_drawer_list);
		int settings = menu.getAdapter().getCount() - 1;
		menu.performItemClick(null, settings, settings);

		Intent started = QaApp.nextStarted();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		Preferences prefs = Robolectric.buildActivity(Preferences.class, started).setup().get();

		((ListPreference) prefs.findPreference("message_ttl")).setValue("60000");
		assertEquals(60000L, SettingsManager.getTTL());
		((CheckBoxPreference) prefs.findPreference("showinstatusbar")).setChecked(false);
		assertFalse(SettingsManager.getBooleanProperty("showinstatusbar", true));

		CheckBoxPreference proxy = (CheckBoxPreference) prefs.findPreference("proxy_enable");
		assertFalse(proxy.getOnPreferenceChangeListener().onPreferenceChange(proxy, true));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pref_proxy_host_id)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.pref_proxy_port_id)).setText("3128");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QaApp.idle();
		assertTrue(proxy.isChecked() && SettingsManager.getBooleanProperty("proxy_enable", false));
		assertEquals(3128, SettingsManager.getProxyPort());

		CheckBoxPreference passcode = (CheckBoxPreference) prefs.findPreference("use_master_password");
		passcode.performClick(prefs.getPreferenceScreen());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		QaApp.idle();
		assertFalse(passcode.isChecked() || MasterPasswordActivity.isNeeded());

		File decrypted = new File(SecuredFilesPathHelper.composeDencryptedFilePath('S'), "shown.jpg");
		decrypted.getParentFile().mkdirs();
		assertTrue(decrypted.createNewFile());
		prefs.findPreference("clear_decrypted_files_cache").performClick(prefs.getPreferenceScreen());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QaApp.idle();
		assertFalse(decrypted.exists());

		Preference about = prefs.findPreference("about");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		assertEquals(AboutActivity.class.getName(), QaApp.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aClosedSettingsScreenStopsWatchingTheWifiSleepPolicy() {
		QaApp.account();
		ResolveInfo wifiScreen = new ResolveInfo();
		wifiScreen.activityInfo = new ActivityInfo();
		wifiScreen.activityInfo.packageName = "com.android.settings";
		wifiScreen.activityInfo.name = "WifiIpSettings";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_IP_SETTINGS), wifiScreen);
		Uri policy = Settings.System.getUriFor(Settings.System.WIFI_SLEEP_POLICY);

		ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class).setup();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(policy).size());
		prefs.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(policy).isEmpty());
	}
}
