package de.evrizo.im.beep.secure;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESSecureKeyGenerator {
	private static final String KEYGEN_ALGORITHM = "AES";
	private static final String KEYGEN_FACTORY = "PBKDF2WithHmacSHA1";
	
	private static final int SALT_MIN_LENGTH = 8;
	
	
	/**
	 * Derives raw key material from the password and salt. The salt is encoded as UTF-8.
	 */
	protected static byte[] getRawKey(String password, String salt) throws Exception {
		// PasswordBased-encryption (PBE) key (an instance of SecretKey)
		// In order to generate a PBE key, you specify a SecretKeyFactory
		// with an algorithm of PBKDF2 (hmac w/ SHA1),
		// Then we create a key spec, using the passphrase string,
		// the salt, the number of iterations (10000)
		// and the key size, 384 bits (256-bit key followed by a 128-bit IV).
	
		String validSalt = validateSaltLength(salt);
		
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_FACTORY);
		KeySpec keySpec = new PBEKeySpec(password.toCharArray(), validSalt.getBytes("UTF-8"), 10000, 384);
		SecretKey tmp = factory.generateSecret(keySpec);

		return tmp.getEncoded();
	}

	private static String validateSaltLength(String salt) {
		int saltLength = salt.length();
		
		if (saltLength < SALT_MIN_LENGTH) {
			StringBuilder safeSalt = new StringBuilder(salt);
			
			for (int i = saltLength; i < SALT_MIN_LENGTH; i++) {
				safeSalt.append("0");
			}
			
			salt = safeSalt.toString();
		}
		
		return salt;
	}	
	
	@SuppressLint("NewApi")
	public static SecretKey getKeyFromString(String keyForMessageEncryptionAsString) {
		byte[] encodedKey = Base64.decode(keyForMessageEncryptionAsString,Base64.DEFAULT);
		return new SecretKeySpec(encodedKey, 0, encodedKey.length, KEYGEN_ALGORITHM);
	}	
}
