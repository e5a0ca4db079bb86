package de.evrizo.inappbilling.v3;

/**
 * Base64 without line breaks, for the developer payload.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	// throws IllegalArgumentException for bad input
	public static byte[] decode(byte[] source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}
}
