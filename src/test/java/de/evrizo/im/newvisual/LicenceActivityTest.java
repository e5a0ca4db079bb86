/*
 * Walks a fresh install from the launcher to the welcome screen and then to the licence screen. It
 * feeds the licence box four malformed keys and one well-formed key, and each malformed key must
 * leave the stored licence empty with no request sent. The well-formed key is stored trimmed and
 * lower-cased, and a poster is created to send it. The test then polls until the refusal restarts
 * the licence screen, which must have wiped the licence and must show the server's refusal text.
 * started() reads the queue of started intents and drops every intent it passes over, so the order
 * of calls matters.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.license.LicenseServer;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The welcome screen of an unlicensed install leads to the licence key: malformed keys are
 * refused on the spot, a well-formed one goes to the licence server, whose refusal wipes it and
 * shows on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceActivityTest {

	@Test
	public void welcomeRegisterKeyFormatAndRefusal() throws Exception {
		ChatTestSupport.gate();
		ChatTestSupport.contact("+4917106", "Anna");
		// The welcome flag and the static shown marker must both be reset, or the launcher opens
		// the main screen without starting the welcome screen.
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, true);
		MainActivity.setWelcomeShown(false);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Intent welcomeIntent = started(WelcomeActivity.class);
		assertNotNull(welcomeIntent);

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.welcome_register_btn).performClick();
		assertTrue(welcome.isFinishing());
		LicenceActivity licence = Robolectric.buildActivity(LicenceActivity.class, started(LicenceActivity.class)).setup().get();
		EditText box = (EditText) licence.findViewById(R.id.licenceCodeBox);

		// In order: blank, too short, fifteen characters ending in a non-alphanumeric, and sixteen
		// characters. After each one the stored licence stays empty.
		for (String bad : new String[] { "  ", "abc123", "abc123def456gh!", "abc123def456ghij" }) {
			box.setText(bad);
			licence.findViewById(R.id.registerlicence_btn).performClick();
			assertEquals("", SettingsManager.getLicence());
		}
		// Only the toast after the last attempt is checked. A null poster shows that no malformed
		// key reached the network.
		assertEquals(licence.getString(R.string._lic_cant_be_empty), ShadowToast.getTextOfLatestToast());
		assertNull(IMplusApp.getTransport().getPoster());

		// Surrounding spaces are dropped and the letters lower-cased, so this becomes the
		// fifteen-character key asserted next.
		box.setText(" ABC123def456ghi ");
		licence.findViewById(R.id.registerlicence_btn).performClick();
		assertEquals("abc123def456ghi", SettingsManager.getLicence());
		assertNotNull(IMplusApp.getTransport().getPoster());

		// the licence server refuses the key (NetListener.registrationErrorOccured)
		Intent refused = null;
		// Waits up to 200 rounds of 20 ms, about four seconds. Each round idles the main looper so
		// the refusal posted from another thread can run, and stops once a new licence screen has
		// been started.
		for (int i = 0; i < 200 && refused == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			refused = started(LicenceActivity.class);
		}
		assertTrue(licence.isFinishing());
		assertEquals("", SettingsManager.getLicence());
		assertFalse(SettingsManager.isLicenced());
		LicenceActivity shown = Robolectric.buildActivity(LicenceActivity.class, refused).setup().get();
		assertEquals(LicenseServer.NOT_LICENSED, ((TextView) shown.findViewById(R.id.licence_errortext)).getText().toString());
	}

	/**
	 * Returns the first started intent for class c, or null once the queue is empty. Intents
	 * before it, and those with no component, are consumed and lost.
	 */
	private static Intent started(Class<?> c) {
		for (Intent i; (i = ChatTestSupport.nextStarted()) != null; )
			if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}
}
