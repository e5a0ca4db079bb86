package de.evrizo.sicher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.util.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed message, as the push service hands it to the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void pushedMessageBecomesANotification() {
		Application app = RuntimeEnvironment.getApplication();
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', "+4917000", "DE", true);
		creator.setLogin("+4917000");
		creator.setState((byte) 9);
		creator.saveAccount();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		// the message ack goes to this machine
		SettingsManager.setLastGateConnected("127.0.0.1", 1);

		// the app's own push registration goes the same way; only the push matters here
		shadowOf(app).clearStartedServices();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		push.putExtra("tr", "S").putExtra("login", "+4917000").putExtra("contactId", "+4917011");
		push.putExtra("msgId", "m1").putExtra("nick", "Anna").putExtra("body", "Hello from Anna");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void registrationKeepsTheDeviceToken() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();

		GCMIntentService.registerInGCMService(app);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);

		assertFalse(SettingsManager.getDevicePushToken().isEmpty());
		assertEquals(GCMRegistrar.getRegistrationId(app), SettingsManager.getDevicePushToken());
	}
}
