package de.evrizo.im.newvisual;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Resync on the account screen uploads the address book to the gate; a new number there comes back as a contact, and the sync time shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class BeepInfoResyncTest {

	@Test
	public void resyncUploadsTheAddressBookAndShowsTheSyncTime() throws Exception {
		WizardTestSupport.RawClient dora = new WizardTestSupport.RawClient("+4930555121", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		WizardTestSupport.register(WizardTestSupport.startWizard(), "30555021");
		QaApp.addressBook("Dora", dora.phone);
		final String key = ContactListElement.getCLEKey('S', dora.phone, "+4930555021");

		BeepInfoActivity info = Robolectric.buildActivity(BeepInfoActivity.class).setup().get();
		info.findViewById(R.id.buttonSyncBeepCL).performClick();
		WizardTestSupport.await("Dora as a contact", () -> IMplusApp.getContactList().get(key) != null);

		assertTrue(SettingsManager.getLastBeepSyncCL() > 0);
		assertFalse(((TextView) info.findViewById(R.id.lastsync)).getText().toString().endsWith("-"));
		dora.close();
	}

}
