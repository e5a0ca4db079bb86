package de.evrizo.im.net;

import de.evrizo.im.protocol.ProtocolCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatusAndTypingTest extends GateTestSupport {

	@Test
	public void statusChangeReachesTheContactAndBack() throws Exception {
		Pair p = new Pair();
		p.tm.setGlobalStatus((byte) 2, "lunch", false);
		ProtocolCommand st = p.b.await("St", "st", "2");
		assertEquals(p.a, st.getId());
		assertEquals("lunch", st.getPsm());

		p.b.send("St tr(S) lgn(" + ProtocolCommand.escape(p.b.phone) + ") st(3) psm(busy)");
		p.ev.await("status " + p.b.phone + " 3 busy");
		assertEquals(3, p.bob().getStatus());
	}
}
