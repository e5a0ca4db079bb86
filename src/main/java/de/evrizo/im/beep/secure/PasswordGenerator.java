/*
 * Builds a random password: it picks a length in [minLen, maxLen], draws the required capitals,
 * digits and specials, fills the rest with small letters, and shuffles so the classes are not
 * grouped.
 */
package de.evrizo.im.beep.secure;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random passwords of a length between min and max with the given numbers of capitals, digits
 * and special characters; the rest are small letters.
 */
public class PasswordGenerator {
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz";
	private static final String CAPS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";
	private static final String SPECIAL = "!@#$%^&*_=+-/?";

	private static final SecureRandom random = new SecureRandom();

	public static String generatePswd(int minLen, int maxLen, int noOfCAPSAlpha, int noOfDigits,
			int noOfSplChars) {
		// With minLen 8 and maxLen 12, nextInt(5) gives 0..4, so len is 8..12; a maxLen below
		// minLen makes nextInt throw.
		int len = minLen + random.nextInt(maxLen - minLen + 1);
		List<Character> chars = new ArrayList<Character>(len);
		add(chars, CAPS, noOfCAPSAlpha);
		add(chars, DIGITS, noOfDigits);
		add(chars, SPECIAL, noOfSplChars);
		// If the three counts together exceed len, this count is negative, nothing is added and
		// the password is longer than len.
		add(chars, ALPHA, len - chars.size());
		Collections.shuffle(chars, random);

		StringBuilder pswd = new StringBuilder(chars.size());
		for (Character c : chars) {
			pswd.append(c.charValue());
		}
		return pswd.toString();
	}

	private static void add(List<Character> chars, String from, int count) {
		for (int i = 0; i < count; i++) {
			chars.add(from.charAt(random.nextInt(from.length())));
		}
	}
}
