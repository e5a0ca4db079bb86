package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Step 5 sets the master password (test phrase encrypted with it) and how often it is asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardPasscodeTest {

	@Test
	public void setsTheMasterPassword() throws Exception {
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.register(wizard, "30555011");
		// too short: a hint, the step stays
		((EditText) wizard.findViewById(R.id.new_passcode)).setText("abc");
		wizard.findViewById(R.id.set_passcode_button).performClick();
		assertEquals(wizard.getString(R.string.sicher_mp_pref_dialog_password_length_error, 6), ShadowToast.getTextOfLatestToast());
		assertFalse(MasterPasswordManager.getInstance().isMasterPasswordSet());

		((EditText) wizard.findViewById(R.id.set_passcode)).setText("pet's name");
		WizardTestSupport.setPasscode(wizard, "secret1");
		assertTrue(MasterPasswordManager.getInstance().isMasterPasswordSet());
		byte[] phrase = Files.readAllBytes(new File(IMplusApp.getInstance().getFilesDir(), "testPhrase").toPath());
		assertEquals("testPhrase", new String(Utils.getCipher(Cipher.DECRYPT_MODE, "secret1").doFinal(phrase)));
		assertTrue(SettingsManager.getBooleanProperty(SettingsManager.USE_MASTER_PASSWORD, false));
		assertEquals("pet's name", SettingsManager.getStringProperty(SettingsManager.MASTER_PASSWORD_HINT, null));
		assertEquals(900000, SettingsManager.getPasswordCheckTime());
		assertFalse(MasterPasswordActivity.isNeeded());
	}
}
