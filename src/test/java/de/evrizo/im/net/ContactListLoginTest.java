package de.evrizo.im.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ContactListLoginTest extends GateTestSupport {

	private static void relogin(Pair p) {
		p.tm.disconnect('S', p.a, true);
		p.ev.seen.clear();
		p.tm.startConnecting('S', p.a);
		p.ev.await("connected " + p.a);
	}

	@Test
	public void loginBringsTheContactListAndStatuses() throws Exception {
		Pair p = new Pair();
		relogin(p);
		p.ev.await("cle " + p.b.phone + " Bob");
		p.ev.await("cleEnd");
		p.ev.await("status " + p.b.phone + " 1");
		p.ev.await("statusEnd " + p.a);
		assertEquals("Bob", p.bob().getName());
	}

	/** A renamed contact keeps the name at the next login; a removed one does not come back. */
	@Test
	public void renameAndRemovalHoldAtTheNextLogin() throws Exception {
		Pair p = new Pair();
		p.tm.sendRenameContact(p.bob(), "Robert");
		p.ev.await("cle " + p.b.phone + " Robert");
		relogin(p);
		p.ev.await("cle " + p.b.phone + " Robert");

		p.tm.sendDelContact(p.bob(), false);
		TransportManager.getUserInfo('S', p.b.phone, p.a, true);
		p.ev.await("userInfo " + p.bob().getKey());
		relogin(p);
		p.ev.await("statusEnd " + p.a);
		assertFalse(p.ev.seen.toString().contains("cle " + p.b.phone));
	}
}
