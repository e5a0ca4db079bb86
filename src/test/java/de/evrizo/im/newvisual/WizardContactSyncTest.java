/*
 * A raw socket client first registers a second number at the gate, and the device phone book is
 * filled with that number. The wizard then runs through registration and passcode. Once the sync
 * step has handed over to step 7, the contact list must hold the number under its phone-book name,
 * and the key manager must have a key for it.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13: the wizard uploads the phone book; a registered number in it comes back as a contact with its key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardContactSyncTest {

	@Test
	public void syncsContactsAndTheirKeys() throws Exception {
		// The raw client publishes this device's own current public key as its key; registering it
		// before the wizard runs makes the number known to the gate when the phone book is
		// uploaded.
		WizardTestSupport.RawClient bob = new WizardTestSupport.RawClient("+4930555113", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		WizardTestSupport.phoneBook("+4930555113", "Bob");
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.register(wizard, "30555013");
		WizardTestSupport.setPasscode(wizard, "secret1");
		WizardTestSupport.awaitStep(wizard, WizardStep6SyncContactsAndKeys.class);
		WizardTestSupport.awaitStep(wizard, WizardStep7SetUserInfo.class);

		// The key combines transport 'S', the other number and this account's number, which is +49
		// followed by the digits given to register.
		String key = ContactListElement.getCLEKey('S', bob.phone, "+4930555013");
		ContactListElement contact = IMplusApp.getContactList().get(key);
		assertNotNull(contact);
		assertEquals("Bob", contact.getName());
		assertTrue(IMplusApp.getBeepKeyManager().hasKeyForUser(key));
		bob.close();
	}
}
