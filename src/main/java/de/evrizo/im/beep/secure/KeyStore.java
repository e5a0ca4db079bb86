package de.evrizo.im.beep.secure;

/**
 * Handle of the store the RSA key pair is kept in. The generator keeps the pair in the settings,
 * so the handle carries no state; one instance is shared.
 */
public class KeyStore {
	private static final KeyStore instance = new KeyStore();

	public static KeyStore getInstance() {
		return instance;
	}
}
