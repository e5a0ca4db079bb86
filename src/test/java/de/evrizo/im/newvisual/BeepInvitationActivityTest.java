package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Invite friends: the channel rows open their screens (with or without telephony); an SMS goes to the picked person. */
@RunWith(RobolectricTestRunner.class)
public class BeepInvitationActivityTest {

	private static String pickRow(int row) {
		BeepInvitationActivity invite = Robolectric.buildActivity(BeepInvitationActivity.class).setup().get();
		QaApp.idle();
		((ListView) invite.findViewById(R.id.lstOptions)).performItemClick(null, row, row);
		return QaApp.nextStarted().getComponent().getClassName();
	}

	@Test
	public void channelRowsOpenTheirScreensAndSmsGoesToPickedPerson() {
		QaApp.account();
		QaApp.addressBook("Carla", "+4915111", "Dora", "+4915222");

		assertEquals(BeepEmailInvitationActivity.class.getName(), pickRow(0));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertEquals(BeepSMSInvitationActivity.class.getName(), pickRow(0));

		BeepSMSInvitationActivity sms = Robolectric.buildActivity(BeepSMSInvitationActivity.class).setup().get();
		ListView people = (ListView) sms.findViewById(R.id.lstUsers);
		for (int i = 0; i < 50 && people.getChildCount() == 0; i++)
			QaApp.idle();
		assertTrue(QaApp.texts(people), QaApp.texts(people).startsWith("Carla"));
		people.getChildAt(0).performClick();
		sms.findViewById(R.id.btnSend).performClick();

		Intent sent = QaApp.nextStarted();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertTrue(sent.getStringExtra("address").startsWith("+4915111"));
		assertTrue(sent.getStringExtra("sms_body").contains("http://download.example"));
	}
}
