/*
 * Starts the wizard directly at step 2 by storing that step's class name as the wizard state. It
 * then prepares BeepAccountCreator as if step 1 had run for a number and moves the main looper's
 * clock six minutes so the resend countdown is over. After resend is pressed, the confirm dialog
 * must show the number, and after it is accepted, the gate must hold a code for that number within
 * ten seconds.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import de.evrizo.gate.GateServer;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Step 2's resend button, once its countdown is over, asks the gate for a new SMS code. */
@RunWith(RobolectricTestRunner.class)
public class WizardStep2ConfirmationCodeFragmentTest {

	@Test
	public void resendAsksForANewCodeForTheNumberOfStep1() throws Exception {
		GateServer gate = ChatTestSupport.gate();
		String phone = "+4917107";
		// The state is stored before the activity is built, so the wizard opens at step 2 instead
		// of step 1.
		SettingsManager.setStringProperty(SettingsManager.KEY_BEEP_WIZARD_STATE, WizardStep2ConfirmationCodeFragment.class.getName());
		WizardSicherActivity wizard = Robolectric.buildActivity(WizardSicherActivity.class).setup().get();
		// the account as step 1 leaves it for step 2
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		// clearState drops what earlier tests left in the creator; setState is then given 8
		// directly.
		creator.clearState();
		creator.createNewBeepAccount('S', phone, "DE", false);
		creator.setState((byte) 8);
		// idleFor moves the Robolectric clock six minutes at once and runs the timers due in
		// between, without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));

		wizard.findViewById(R.id.buttonResend).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(phone, ((TextView) confirm.findViewById(R.id.alertadditionalfield)).getText().toString());
		confirm.findViewById(R.id.button1).performClick();

		// The gate works on its own threads in real time, so this loop is bounded by wall-clock
		// time and lets ChatTestSupport.settle run between checks.
		long end = System.currentTimeMillis() + 10000;
		while (gate.lastCode(phone) == null && System.currentTimeMillis() < end)
			ChatTestSupport.settle();
		assertNotNull(gate.lastCode(phone));
	}
}
