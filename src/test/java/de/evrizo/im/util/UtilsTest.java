/*
 * Exercises Utils helpers under Robolectric: password ciphers, removing files by name prefix and
 * suffix, formatting a byte count, and the gate clock difference kept in settings. Most tests run
 * on a plain Application. The clock test runs on IMplusApp instead, as it reads and writes through
 * SettingsManager.
 */
package de.evrizo.im.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** MasterPasswordManager: only the password that encrypted the test phrase decrypts it. */
	@Test
	public void masterPasswordCipherOpensOnlyWithItsPassword() throws Exception {
		byte[] crypted = Utils.getCipher(Cipher.ENCRYPT_MODE, "secret").doFinal("testPhrase".getBytes());
		assertArrayEquals("testPhrase".getBytes(), Utils.getCipher(Cipher.DECRYPT_MODE, "secret").doFinal(crypted));
		try {
			// A key from the wrong password usually fails the padding check; if it does not, the
			// output must differ from the phrase.
			byte[] wrong = Utils.getCipher(Cipher.DECRYPT_MODE, "Secret").doFinal(crypted);
			assertFalse(Arrays.equals("testPhrase".getBytes(), wrong));
		} catch (GeneralSecurityException expected) {
			// the usual outcome of a wrong password
		}
	}

	/** MediaPathHelper / HttpFileUploaderHelper: the filters pick the files, the bytes freed are shown. */
	@Test
	public void removesMatchingFilesAndCountsTheirBytes() throws Exception {
		File dir = tmp.newFolder();
		write(new File(dir, "media1.png"), 10);
		write(new File(dir, "other.png"), 20);
		write(new File(dir, "media2.jpg"), 30);
		// The subdirectory must neither be counted nor stop the removal.
		assertTrue(new File(dir, "sub").mkdir());

		// Prefix media and suffix .png select only media1.png, freeing 10 bytes; media2.jpg fails
		// the suffix and other.png fails the prefix.
		assertEquals(10, Utils.removeFilesFromDir(dir, "media", ".png"));
		assertFalse(new File(dir, "media1.png").exists());
		assertTrue(new File(dir, "other.png").exists());
		// Null filters match every remaining file: 20 + 30 = 50 bytes.
		assertEquals(50, Utils.removeFilesFromDir(dir, null, null));
		// A null directory frees nothing and does not throw.
		assertEquals(0, Utils.removeFilesFromDir(null, "*", "*"));
		// 1536 / 1024 = 1.5, shown with one decimal and the unit.
		assertEquals("1.5 KB", Utils.roundMemorySize(1536));
	}

	/** SrvInfo sets the gate clock difference; the next start reads it back for last-seen times. */
	@Test
	@Config(application = IMplusApp.class)
	public void gateClockDifferenceOutlivesARestart() {
		SettingsManager.setLongProperty(SettingsManager.LAST_GATE_DIFF, 5000);
		Utils.loadGateDiffFromSettings();
		assertEquals(5000, Utils.getGateDiff());

		// A gate time 60 s ahead gives a difference just under 60000 ms, because some time passes
		// between the two clock reads.
		Utils.updateGateDiff(System.currentTimeMillis() + 60000);
		long stored = SettingsManager.getLongProperty(SettingsManager.LAST_GATE_DIFF, 0);
		assertTrue(stored > 59000 && stored <= 60000);
		assertEquals(stored, Utils.getGateDiff());
	}

	private static void write(File f, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}
}
