package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** After an upgrade the main screen shows what's new once; the gate's update offer is noticed, shown, and can be ignored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateInfoActivityTest.Upgraded.class)
public class UpdateInfoActivityTest {

	/** The app started for the first time after an update from 0.9. */
	public static class Upgraded extends IMplusApp {
		@Override
		public void onCreate() {
			SettingsManager.setStringProperty("APP_VER", "0.9");
			SettingsManager.setStringProperty("APP_BRNCH", "old");
			super.onCreate();
		}
	}

	@Test
	public void upgradeShowsWhatsNewAndUpdateOfferCanBeIgnored() {
		QaApp.account();
		Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup();
		Intent news = QaApp.nextStarted();
		while (news != null && !WhatsNewActivity.class.getName().equals(news.getComponent().getClassName()))
			news = QaApp.nextStarted();
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, news).setup().get();
		assertTrue(QaApp.texts(whatsNew.findViewById(R.id.whats_new_title)).contains("1.0"));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		// an older version than the installed one is no update
		IMplusApp.getTransport().processUpdateAvailable(new ProtocolCommand("UpdAvail uversion(0.5) uurl(" + ProtocolCommand.escape("http://127.0.0.1/old") + ")"), false);
		QaApp.idle();
		assertNull(notes.getNotification(4375));

		ProtocolCommand offer = new ProtocolCommand("UpdAvail uversion(9.9) uurl(" + ProtocolCommand.escape("http://127.0.0.1/new") + ") unote(Fixes)");
		IMplusApp.getTransport().processUpdateAvailable(offer, false);
		QaApp.idle();
		Notification notice = notes.getNotification(4375);
		UpdateInfoActivity update = Robolectric.buildActivity(UpdateInfoActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
		String shown = QaApp.texts(update.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Fixes") && shown.contains("9.9"));
		assertEquals(View.GONE, update.findViewById(R.id.buy_full_ver_btn).getVisibility());

		update.findViewById(R.id.ignore_btn).performClick();
		assertEquals("9.9", SettingsManager.getStringProperty(SettingsManager.IGNORE_UPDATE_TO, ""));
		manager.cancelAll();
		IMplusApp.getTransport().processUpdateAvailable(offer, false);
		QaApp.idle();
		assertNull(notes.getNotification(4375));
	}
}
