package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import de.evrizo.im.util.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 41: settings from the side menu; a changed value lands where the app reads it; "About" opens the about screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void sideMenuSettingsStoreWhatTheAppReads() {
		QaApp.account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup().get();
		ListView menu = (ListView) main.findViewById(de.evrizo.sicher.R.id.left_drawer_list);
		int settings = menu.getAdapter().getCount() - 1;
		menu.performItemClick(null, settings, settings);

		Intent started = QaApp.nextStarted();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		Preferences prefs = Robolectric.buildActivity(Preferences.class, started).setup().get();

		((ListPreference) prefs.findPreference("message_ttl")).setValue("60000");
		assertEquals(60000L, SettingsManager.getTTL());
		((CheckBoxPreference) prefs.findPreference("showinstatusbar")).setChecked(false);
		assertFalse(SettingsManager.getBooleanProperty("showinstatusbar", true));

		Preference about = prefs.findPreference("about");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		assertEquals(AboutActivity.class.getName(), QaApp.nextStarted().getComponent().getClassName());
	}
}
