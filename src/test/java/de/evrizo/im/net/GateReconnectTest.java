/*
 * Registers the app's account and cuts the Poster's connection. The app must log in again through
 * the same Poster object and keep NOT_LICENSED as the stored license answer.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		// With the first login's connected event cleared, the await below can match only the
		// reconnect.
		ev.seen.clear();

		poster.closeConnection();
		ev.await("connected " + phone);
		assertSame(poster, tm.getPoster());
		assertEquals("NOT_LICENSED", SettingsManager.getLicenseServerResponce()[0]);
	}
}
