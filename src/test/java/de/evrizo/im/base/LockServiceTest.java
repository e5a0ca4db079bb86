/*
 * Saves a connected account and feeds the transport an Auth answer, then captures the LockService
 * start intent. The test checks that the service's wake lock is held until destroy. It also checks
 * that screen-off and screen-on broadcasts move the app out of and back into the foreground. The
 * main looper is idled after each trigger so posted work runs before the asserts.
 */
package de.evrizo.im.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import de.evrizo.im.beep.BeepAccountCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Connected, the app holds its wake lock; screen off/on moves it to the background and back. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

	@Test
	public void connectedAppHoldsTheLockAndFollowsTheScreen() {
		Application app = RuntimeEnvironment.getApplication();
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', "+4917108", "DE", true);
		creator.setLogin("+4917108");
		creator.setState((byte) 9);
		// The Auth answer below must match this saved account's transport and login.
		creator.saveAccount();

		// the gate's answer to the login
		IMplusApp.getTransport().receiveResponse("Auth tr(S) lgn(+4917108)");
		// Runs the work the response posted, including the request that starts LockService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start;
		// Skips other started services. If LockService never started, the next intent is null and
		// the test fails with an exception instead of looping.
		while (!LockService.class.getName().equals((start = shadowOf(app).getNextStartedService()).getComponent().getClassName()))
			;
		ServiceController<LockService> service = Robolectric.buildService(LockService.class, start).create();
		// The newest wake lock, which service creation is expected to have acquired.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		service.destroy();
		assertFalse(lock.isHeld());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IMplusApp.isAppInForeground());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IMplusApp.isAppInForeground());
	}
}
