package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.sicher.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9 and 5, failure 43: a number registered on another device is moved to this one once the user agrees, also in a wizard entered again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardReassignTest {

	@Test
	public void aNumberOfAnotherDeviceIsMovedHereAfterAsking() throws Exception {
		WizardTestSupport.RawClient other = new WizardTestSupport.RawClient("+4930555043", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		final WizardSicherActivity wizard = WizardTestSupport.startWizard();
		askedToMove(wizard, "30555043").findViewById(R.id.button1).performClick();

		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		WizardTestSupport.typeCode(wizard, WizardTestSupport.gate().lastCode("+4930555043"));
		WizardTestSupport.awaitStep(wizard, WizardStep5PasscodeFragment.class);
		assertTrue(IMplusApp.getTransport().isConnected('S', "+4930555043"));
		other.close();
	}

	@Test
	public void aWizardEnteredAgainAsksToo() throws Exception {
		WizardTestSupport.RawClient other = new WizardTestSupport.RawClient("+4930555044", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		// the gate refuses this device's account (failure 2): the wizard opens again at step 1
		QaApp.account();
		IMplusApp.getTransport().receiveResponse("Fail tr(S) lgn(" + ProtocolCommand.escape(QaApp.ME) + ") code(2) rsn(used)");
		QaApp.idle();
		askedToMove(WizardTestSupport.startWizard(), "30555044");
		other.close();
	}

	/** Step 1 with the number (after +49) and its confirmation; failure 43 asks to move the number here. */
	private static Dialog askedToMove(WizardSicherActivity wizard, String number) {
		WizardTestSupport.awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		((EditText) wizard.findViewById(R.id.phonenumber)).setText(number);
		wizard.findViewById(R.id.buttonDone).performClick();
		final Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.button1).performClick();
		WizardTestSupport.await("reassign dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != confirm && d.isShowing() && d.findViewById(R.id.alerttext) != null;
			}
		});
		Dialog reassign = ShadowDialog.getLatestDialog();
		assertEquals(wizard.getString(R.string.beep_account_already_exist), ((TextView) reassign.findViewById(R.id.alerttext)).getText().toString());
		assertEquals("+49" + number, ((TextView) reassign.findViewById(R.id.alertadditionalfield)).getText().toString());
		return reassign;
	}
}
