package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Step 4 publishes the account's public key; once the gate has it the wizard goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardKeyCreationTest {

	@Test
	public void publishesTheKeyPairsPublicKey() throws Exception {
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.register(wizard, "30555012");
		WizardTestSupport.setPasscode(wizard, "secret1");
		WizardTestSupport.awaitStep(wizard, WizardStep6SyncContactsAndKeys.class);

		String key = IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString();
		WizardTestSupport.RawClient other = new WizardTestSupport.RawClient("+4930555112", key);
		other.send("GetKey tr(S) lgn(+4930555112) id(+4930555012)");
		ProtocolCommand stored = other.await("SetKey");
		// the same key (the XML's <Date> is the time it was written out), and the hash the app keeps
		assertEquals(key.substring(0, key.indexOf("<Date>")), stored.getData().substring(0, stored.getData().indexOf("<Date>")));
		assertEquals(stored.getParam("hash"), SettingsManager.getStringProperty("hash-rsa", null));
		other.close();
	}
}
