/*
 * Registers a fresh phone through BeepAccountCreator and TransportManager, then confirms it first
 * with a wrong code and then with the one the gate issued. The test expects a failure event for
 * the wrong code and a connection for the right one.
 */
package de.evrizo.im.net;

import de.evrizo.im.beep.BeepAccountCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeepRegistrationTest extends GateTestSupport {

	@Test
	public void registersPhoneAndConfirmsTheGatesCode() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String phone = newPhone();
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		// The creator is a shared instance, so its state is cleared before this account is
		// created.
		creator.clearState();
		creator.createNewBeepAccount('S', phone, "DE", false);
		tm.sendBeepRegisterRequest('S', phone, "DE", false);
		// Waits until the login for the new phone is reported, before the creator is told its
		// account exists.
		ev.await("realLogin " + phone + " false");
		creator.setLogin(phone);
		creator.accountCreated();

		// The code is read from the gate, which the test's support class reaches through gate().
		String code = gate().lastCode(phone);
		// Picks a code that cannot match: if the gate issued "0000" it sends "1111", otherwise
		// "0000".
		tm.confirmBeepRegistration('S', phone, code.equals("0000") ? "1111" : "0000");
		ev.await("failed " + phone + " 44");
		// After the failure the same phone is confirmed again, this time with the right code.
		tm.confirmBeepRegistration('S', phone, code);
		ev.await("connected " + phone);
		assertTrue(tm.isConnected('S', phone));
	}
}
