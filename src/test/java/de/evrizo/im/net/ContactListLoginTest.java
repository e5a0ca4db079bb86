/*
 * Checks the app's login against the test gate. The first test reconnects an account that is
 * already paired, then waits for Bob's contact list entry, the end of the list and his statuses.
 * The second test logs in a number that was never registered and expects failure code 3.
 */
package de.evrizo.im.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactListLoginTest extends GateTestSupport {

	@Test
	public void loginBringsTheContactListAndStatuses() throws Exception {
		Pair p = new Pair();
		// Disconnecting and then clearing seen drops the events Pair already recorded, so the
		// awaits below can only match events from this new login.
		p.tm.disconnect('S', p.a, true);
		p.ev.seen.clear();

		p.tm.startConnecting('S', p.a);
		p.ev.await("connected " + p.a);
		p.ev.await("cle " + p.b.phone + " Bob");
		p.ev.await("cleEnd");
		p.ev.await("status " + p.b.phone + " 1");
		p.ev.await("statusEnd " + p.a);
		assertEquals("Bob", p.bob().getName());
	}

	@Test
	public void unknownAccountIsRefused() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		java.util.Hashtable<String, String> params = new java.util.Hashtable<String, String>();
		params.put("tr", "S");
		params.put("login", "+4930999999999");
		tm.addNewTransport(params);
		tm.startConnecting('S', "+4930999999999");
		ev.await("failed +4930999999999 3");
	}
}
