/*
 * Opens the about screen and clicks its support, rate and tell-a-friend views, checking each
 * started intent in turn through QaApp.nextStarted(). Support gives a send intent wrapped under
 * EXTRA_INTENT, rate gives an intent whose data names the app package, and tell-a-friend gives
 * BeepInvitationActivity. The debug button starts hidden. A tap sequence of version text, logo
 * three times and version text again makes menu item 105 usable, and that item opens
 * DebugActivity. The build date field is set by reflection before the activity is built.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 45-46: the about screen's links and support mail; the hidden debug entry, unlocked by taps, opens the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutLinksSupportMailAndHiddenDebugEntry() {
		// the host has no APK to read the build date from; a real build has one
		ReflectionHelpers.setStaticField(IMplusApp.class, "buildDateStr", "2026-12-16 10:00");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		about.findViewById(R.id.support).performClick();
		// The started intent carries the actual mail intent under EXTRA_INTENT, so the test
		// unwraps it first.
		Intent mail = QaApp.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		about.findViewById(R.id.ratebutton).performClick();
		assertTrue(QaApp.nextStarted().getDataString().contains("de.evrizo.sicher"));

		about.findViewById(R.id.tellAFriend).performClick();
		assertEquals(BeepInvitationActivity.class.getName(), QaApp.nextStarted().getComponent().getClassName());

		assertEquals(android.view.View.GONE, about.findViewById(R.id.about_debug_button).getVisibility());
		// The tap order matters: the menu item is checked only after this exact sequence.
		about.findViewById(R.id.version_text).performClick();
		for (int i = 0; i < 3; i++)
			about.findViewById(R.id.bigimpluslogo).performClick();
		about.findViewById(R.id.version_text).performClick();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(about).clickMenuItem(105));
		assertEquals(DebugActivity.class.getName(), QaApp.nextStarted().getComponent().getClassName());
	}
}
