package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GateReconnectTest extends GateTestSupport {

	@Test
	public void lostConnectionIsRestoredAndTheLicenceRefusalKept() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String phone = registerApp(tm, ev);
		Poster poster = tm.getPoster();
		ev.seen.clear();

		poster.closeConnection();
		ev.await("connected " + phone);
		assertSame(poster, tm.getPoster());
		assertEquals("NOT_LICENSED", SettingsManager.getLicenseServerResponce()[0]);
	}

	@Test
	public void openingTheAppAfterARestartInPushModeConnects() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String phone = registerApp(tm, ev);
		// as the wizard leaves the account; push is on
		BeepAccountCreator.getInstance().setAutoConnect(true);
		BeepAccountCreator.getInstance().saveAccount();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
		SettingsManager.setStringProperty(SettingsManager.GCM_DEVICE_TOKEN, "token");
		tm.goToPushAndDisconnect();
		ev.seen.clear();

		// the process ends (its timers with it) and starts again on the same files; the user opens the app
		IMplusApp.cancelTaskReconnect("process end");
		IMplusApp.getInstance().onCreate();
		IMplusApp.getTransport().addNetListener(ev);
		Robolectric.buildActivity(MainActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();

		ev.await("connected " + phone);
	}
}
