package de.evrizo.im.util;

/**
 * The calls of android.util.Base64 that the app makes, handed on to it (flags 0 DEFAULT, 2 NO_WRAP).
 */
public class Base64 {

	public static byte[] decode(byte[] input, int flags) {
		return android.util.Base64.decode(input, flags);
	}

	public static byte[] decode(String input, int flags) {
		return android.util.Base64.decode(input, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
