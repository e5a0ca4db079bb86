/*
 * A raw client registers the number at the gate before the wizard does, so the wizard's
 * registration of that number meets an existing account. The test waits for a second dialog and
 * checks its text and the number shown, then agrees. It finishes the code confirmation and expects
 * step 5 with the transport connected for the number.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.sicher.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 9, failure 43: a number registered on another device is moved to this one once the user agrees. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardReassignTest {

	@Test
	public void aNumberOfAnotherDeviceIsMovedHereAfterAsking() throws Exception {
		// This client holds the number on its own connection for the whole test and is closed only
		// at the end.
		WizardTestSupport.RawClient other = new WizardTestSupport.RawClient("+4930555043", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		final WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		((EditText) wizard.findViewById(R.id.phonenumber)).setText("30555043");
		wizard.findViewById(R.id.buttonDone).performClick();
		final Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.button1).performClick();

		// failure 43: the reassign question for the number
		WizardTestSupport.await("reassign dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != confirm && d.isShowing() && d.findViewById(R.id.alerttext) != null;
			}
		});
		Dialog reassign = ShadowDialog.getLatestDialog();
		assertEquals(wizard.getString(R.string.beep_account_already_exist), ((TextView) reassign.findViewById(R.id.alerttext)).getText().toString());
		assertEquals("+4930555043", ((TextView) reassign.findViewById(R.id.alertadditionalfield)).getText().toString());
		// button1 agrees to the move; the wizard must then reach step 2.
		reassign.findViewById(R.id.button1).performClick();

		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		// lastCode reads the code the gate issued for the number after the reassign was accepted.
		WizardTestSupport.typeCode(wizard, WizardTestSupport.gate().lastCode("+4930555043"));
		WizardTestSupport.awaitStep(wizard, WizardStep5PasscodeFragment.class);
		assertTrue(IMplusApp.getTransport().isConnected('S', "+4930555043"));
		other.close();
	}
}
