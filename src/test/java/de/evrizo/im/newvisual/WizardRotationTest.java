package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The wizard made anew (rotation) after the code was confirmed goes on with the account: step 4
 * publishes the key for it, and the account stays as registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardRotationTest {

	@Test
	public void goesOnWithTheAccountAfterARotation() throws Exception {
		ActivityController<WizardSicherActivity> controller = WizardTestSupport.startWizardController();
		WizardTestSupport.register(controller.get(), "30555016");
		controller.recreate();
		WizardSicherActivity wizard = controller.get();
		WizardTestSupport.awaitStep(wizard, WizardStep5PasscodeFragment.class);
		assertEquals("+4930555016", BeepAccountCreator.getInstance().getLogin());
		assertEquals("+4930555016", IMplusApp.getTransport().getBeepDescriptors().get(0).getLogin());

		WizardTestSupport.setPasscode(wizard, "secret1");
		WizardTestSupport.awaitStep(wizard, WizardStep6SyncContactsAndKeys.class);
	}
}
