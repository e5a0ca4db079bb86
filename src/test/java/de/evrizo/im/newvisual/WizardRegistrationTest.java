package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.sicher.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9 and 10: step 1 registers the phone number at the gate, steps 2-3 confirm the SMS code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardRegistrationTest {

	@Test
	public void registersTheNumberAndConfirmsTheGatesCode() throws Exception {
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		// the SIM's country is chosen from raw/countryphonecodes
		Spinner countries = (Spinner) wizard.findViewById(R.id.countryslist);
		assertEquals("DE", ((CountryDescriptor) countries.getSelectedItem()).getISOCountryCode());
		assertEquals("+49", ((EditText) wizard.findViewById(R.id.countrycode)).getText().toString());
		((EditText) wizard.findViewById(R.id.phonenumber)).setText("30555009");
		wizard.findViewById(R.id.buttonDone).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("+4930555009", ((TextView) confirm.findViewById(R.id.alertadditionalfield)).getText().toString());
		confirm.findViewById(R.id.button1).performClick();

		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		String code = WizardTestSupport.gate().lastCode("+4930555009");
		// a wrong code: failure 44, step 3 hands back to step 2
		WizardTestSupport.typeCode(wizard, code.equals("0000") ? "1111" : "0000");
		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		assertEquals("", ((EditText) wizard.findViewById(R.id.activationcode)).getText().toString());

		WizardTestSupport.typeCode(wizard, code);
		WizardTestSupport.awaitStep(wizard, WizardStep5PasscodeFragment.class);
		assertTrue(IMplusApp.getTransport().isConnected('S', "+4930555009"));
		assertEquals(9, BeepAccountCreator.getInstance().getState());
		assertTrue(IMplusApp.getTransport().isBeepAccountRegistered());
	}

	@Test
	public void aNumberTheGateRefusesShowsItsReason() {
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		((EditText) wizard.findViewById(R.id.phonenumber)).setText("12");
		wizard.findViewById(R.id.buttonDone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();

		final TextView error = (TextView) wizard.findViewById(R.id.errorregister);
		WizardTestSupport.await("error shown", new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("invalid phone number", error.getText().toString());
		assertTrue(WizardTestSupport.step(wizard) instanceof WizardStep1SetPhoneFragment);
	}

	@Test
	public void aNumberOfAnotherDeviceIsMovedHereAfterAsking() throws Exception {
		WizardTestSupport.RawClient other = new WizardTestSupport.RawClient("+4930555043", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		final WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.await("x", new Callable<Boolean>() { public Boolean call() { System.out.println("DBG " + WizardTestSupport.step(wizard) + " " + de.evrizo.im.util.managers.SettingsManager.getStringProperty("beepwizardstate", "-") + " " + IMplusApp.getTransport().getBeepDescriptors() + " " + IMplusApp.getTransport().isNewBeepAccountExist()); return true; } });
		WizardTestSupport.awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		((EditText) wizard.findViewById(R.id.phonenumber)).setText("30555043");
		wizard.findViewById(R.id.buttonDone).performClick();
		final Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.button1).performClick();

		// failure 43: the reassign question for the number
		WizardTestSupport.await("reassign dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog reassign = ShadowDialog.getLatestDialog();
		assertEquals(wizard.getString(R.string.beep_account_already_exist), ((TextView) reassign.findViewById(R.id.alerttext)).getText().toString());
		assertEquals("+4930555043", ((TextView) reassign.findViewById(R.id.alertadditionalfield)).getText().toString());
		reassign.findViewById(R.id.button1).performClick();

		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		WizardTestSupport.typeCode(wizard, WizardTestSupport.gate().lastCode("+4930555043"));
		WizardTestSupport.awaitStep(wizard, WizardStep5PasscodeFragment.class);
		assertTrue(IMplusApp.getTransport().isConnected('S', "+4930555043"));
		other.close();
	}
}
