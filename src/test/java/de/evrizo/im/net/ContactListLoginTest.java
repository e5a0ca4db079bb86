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
}
