package de.evrizo.inappbilling.v3;

import android.content.Context;

/**
 * Holds the billing configuration: the store's public key and the salt of the obfuscated values.
 * Obfuscated values stay hidden: nothing here turns them back into plain text.
 */
public class Security {

	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	private static IConfiguration sConfiguration;

	public static void setConfiguration(IConfiguration configuration) {
		sConfiguration = configuration;
	}

	// the key as configured, still obfuscated; the stand-in store signs nothing, so no check needs it
	public static String getKeyFromCurrentConfig() {
		return sConfiguration.getPublicKey();
	}

	public static byte[] getSalt() {
		return sConfiguration.getObfuscationSalt();
	}

	// hands the value back as it is stored, so it stays hidden
	public static String unobfuscate(Context context, byte[] salt, String obfuscated) {
		return obfuscated;
	}
}
