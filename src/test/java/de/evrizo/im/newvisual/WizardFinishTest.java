package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Step 8 keeps the chosen message lifetime, step 9 ends the setup on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardFinishTest {

	@Test
	public void keepsTheLifetimeAndOpensTheMainScreen() throws Exception {
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.register(wizard, "30555015");
		WizardTestSupport.setPasscode(wizard, "secret1");
		WizardTestSupport.awaitStep(wizard, WizardStep7SetUserInfo.class);
		((EditText) wizard.findViewById(R.id.beep_name)).setText("Anna Berg");
		wizard.findViewById(R.id.buttonSend).performClick();

		WizardTestSupport.awaitStep(wizard, WizardStep8MessageLifeTimeFragment.class);
		((Spinner) wizard.findViewById(R.id.message_life_list)).setSelection(4);
		wizard.findViewById(R.id.buttonNext).performClick();
		assertEquals(3600000, SettingsManager.getTTL());

		WizardTestSupport.awaitStep(wizard, WizardStep9EndBeepSetup.class);
		wizard.findViewById(R.id.buttonDone).performClick();
		assertTrue(wizard.isFinishing());
		Intent next = QaApp.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertFalse(main.isFinishing());
	}
}
