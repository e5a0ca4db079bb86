package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.sicher.R;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Step 1 registers the phone number at the gate, steps 2-3 confirm the SMS code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app's storage outlives a test: the refused number first
public class WizardRegistrationTest {

	@Test
	public void registersTheNumberAndConfirmsTheGatesCode() throws Exception {
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		// the SIM's country is chosen from raw/countryphonecodes
		Spinner countries = (Spinner) wizard.findViewById(R.id.countryslist);
		assertEquals("DE", ((CountryDescriptor) countries.getSelectedItem()).getISOCountryCode());
		final EditText countryCode = (EditText) wizard.findViewById(R.id.countrycode);
		assertEquals("+49", countryCode.getText().toString());
		// another country from the list: its code
		for (int i = 0; i < countries.getCount(); i++)
			if ("FR".equals(((CountryDescriptor) countries.getItemAtPosition(i)).getISOCountryCode()))
				countries.setSelection(i);
		WizardTestSupport.await("+33", new Callable<Boolean>() {
			public Boolean call() {
				return countryCode.getText().toString().equals("+33");
			}
		});
		((EditText) wizard.findViewById(R.id.phonenumber)).setText("612555009");
		wizard.findViewById(R.id.buttonDone).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("+33612555009", ((TextView) confirm.findViewById(R.id.alertadditionalfield)).getText().toString());
		confirm.findViewById(R.id.button1).performClick();

		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		String code = WizardTestSupport.gate().lastCode("+33612555009");
		// a wrong code: failure 44, step 3 hands back to step 2; the error comes as a notification
		WizardTestSupport.typeCode(wizard, code.equals("0000") ? "1111" : "0000");
		WizardTestSupport.awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		assertEquals("", ((EditText) wizard.findViewById(R.id.activationcode)).getText().toString());
		NotificationManager nm = (NotificationManager) wizard.getSystemService(Context.NOTIFICATION_SERVICE);
		String error = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent shown = shadowOf(n.contentIntent).getSavedIntent();
			if (ConnErrorActivity.class.getName().equals(shown.getComponent().getClassName()))
				error = shown.getStringExtra("errtext");
		}
		assertTrue(error, error.endsWith("wrong confirmation code"));

		WizardTestSupport.typeCode(wizard, code);
		WizardTestSupport.awaitStep(wizard, WizardStep5PasscodeFragment.class);
		assertTrue(IMplusApp.getTransport().isConnected('S', "+33612555009"));
		assertEquals(9, BeepAccountCreator.getInstance().getState());
		assertTrue(IMplusApp.getTransport().isBeepAccountRegistered());
	}

	@Test
	public void aRefusedNumberShowsTheGatesReason() {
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
}
