package de.evrizo.license;

/**
 * STAND-IN for the outside licence server that LicenseManager asks. It always refuses: the answer
 * is a refusal and carries no signature, so no licence check can pass.
 */
public class LicenseServer {

	public static final String NOT_LICENSED = "NOT_LICENSED";

	/**
	 * @return {response, signature}
	 */
	public static String[] check(String packageName, String instId) {
		return new String[] { NOT_LICENSED, "" };
	}
}
