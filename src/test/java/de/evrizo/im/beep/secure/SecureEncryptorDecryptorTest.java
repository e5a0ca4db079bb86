/*
 * setUp registers the account's own current public key as the peer's key. Whatever is encrypted
 * for the peer can then be read back here with the account's private key. Each test encrypts for
 * the peer, parses the result with getMessageEntryFromData and decrypts it. giveAnotherKeyToPeer
 * then swaps in a fresh RSA key that has no local private key, and the same steps must fail. Text
 * messages are expected to throw SecureDecodeException, while file decryption is expected to
 * return false.
 */
package de.evrizo.im.beep.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor.MessageType;
import de.evrizo.im.model.ContactListElement;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account's own public key, as the gate hands it out, is set for a contact; what is
 * encrypted for that contact is then readable with the account's private key, as on the
 * receiving side.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureEncryptorDecryptorTest {
	/**
	 * The same dialog key is given to both encryption and decryption.
	 */
	private static final String DIALOG = "dlg-4930123";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SecureKeyManager keys;
	private SecureEncryptorDecryptor security;
	private ContactListElement peer;

	@Before
	public void setUp() {
		keys = IMplusApp.getBeepKeyManager();
		security = IMplusApp.getTransport().getBeepSecurity();
		peer = new ContactListElement('B', "4930123", "4930123", true);
		// Own key as the peer's key, so the round trip needs no second party.
		keys.addOrReplacePublicKeyForContact(peer, keys.getCurrentPublicKeyAsString(), "hash-1");
	}

	@Test
	public void messageDecryptsWithOwnKeyAndFailsForAnotherKey() throws Exception {
		// The text includes <, >, & and %, to check that characters special to markup and encoding
		// survive the message.
		String text = "Hallo, wie geht's? <ok> & 100%";
		XMLMessageStructureParser.MessageEntry entry = security.getMessageEntryFromData(
				security.encryptMessageForUser(peer, DIALOG, text, null, true, MessageType.TYPE_TEXT, null));
		assertEquals(1, security.getSecuredMessageType(entry, false));
		assertEquals(text, security.decryptMessageFromGate(entry, DIALOG));

		// After this, new messages are encrypted for a key whose private half is not on this side.
		giveAnotherKeyToPeer();
		XMLMessageStructureParser.MessageEntry foreign = security.getMessageEntryFromData(
				security.encryptMessageForUser(peer, DIALOG, text, null, true, MessageType.TYPE_TEXT, null));
		try {
			security.decryptMessageFromGate(foreign, DIALOG);
			fail("decrypted a message encrypted for another key");
		} catch (SecureDecodeException expected) {
		}
	}

	@Test
	public void fileDecryptsWithThePasswordOfItsMessage() throws Exception {
		// More than 64 KiB of varying bytes. Each byte is i*31 cut to 8 bits, for example i=9
		// gives 279, stored as 23.
		byte[] content = new byte[70000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31);
		}
		File plain = tmp.newFile("plain.bin");
		File encrypted = tmp.newFile("SF-1.bin");
		File decrypted = tmp.newFile("decrypted.bin");
		Files.write(plain.toPath(), content);

		String password = security.generarePassword();
		// The file is encrypted with the random password. The password then travels in a message
		// encrypted for the peer, with the file name as additional data.
		assertTrue(security.encryptFile(plain.getPath(), encrypted.getPath(), peer.getID(), password));
		XMLMessageStructureParser.MessageEntry entry = security.getMessageEntryFromData(
				security.encryptMessageForUser(peer, DIALOG, "link", password, false, MessageType.TYPE_FILE, "photo 1.jpg"));
		// Fills entry.additional in place. entry.key is then what decryptFile uses to open the
		// file.
		security.decryptAdditionalFromGate(entry, peer.getID());

		assertEquals("photo 1.jpg", entry.additional);
		assertTrue(security.decryptFile(encrypted.getPath(), decrypted.getPath(), entry.key, peer.getID()));
		assertArrayEquals(content, Files.readAllBytes(decrypted.toPath()));

		giveAnotherKeyToPeer();
		XMLMessageStructureParser.MessageEntry foreign = security.getMessageEntryFromData(
				security.encryptMessageForUser(peer, DIALOG, "link", password, false, MessageType.TYPE_FILE, "photo 1.jpg"));
		// With the foreign key, decryptFile returns false rather than throwing.
		assertFalse(security.decryptFile(encrypted.getPath(), decrypted.getPath(), foreign.key, peer.getID()));
	}

	private void giveAnotherKeyToPeer() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit RSA key registered with OAEP padding.
		kpg.initialize(1024);
		keys.addOrReplacePublicKeyForContact(peer.getKey(), kpg.generateKeyPair().getPublic(),
				RSASecureKeyGenerator.PADDING_OAEP);
	}
}
