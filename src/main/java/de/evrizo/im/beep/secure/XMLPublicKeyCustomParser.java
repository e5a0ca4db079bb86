package de.evrizo.im.beep.secure;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the public key structure written by RSASecureKeyGenerator.getRSAPublicKeyAsXMLString:
 * <PublicKey><Modulus/><Exponent/><Padding/><Date/><ContactId/></PublicKey>. The values are
 * taken by their tags, because a failed write leaves an <ErrCode> inside an unclosed element.
 */
public class XMLPublicKeyCustomParser {

	public PublicKeyEntry parse(InputStream in) throws Exception {
		String xml = readAll(in);
		PublicKeyEntry entry = new PublicKeyEntry();
		entry.modulus = getValue(xml, "Modulus");
		entry.exponent = getValue(xml, "Exponent");
		entry.padding = getValue(xml, "Padding");
		return entry;
	}

	static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
		return out.toString("UTF-8");
	}

	/**
	 * @return the text between <tag> and </tag>, or null if the element is missing
	 */
	static String getValue(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		if (start < 0 || end < start) {
			return null;
		}
		return xml.substring(start + tag.length() + 2, end);
	}

	public static class PublicKeyEntry {
		// Base64 of the unsigned big-endian values
		public String modulus;
		public String exponent;
		// RSASecureKeyGenerator.PADDING_OAEP or PADDING_PKS
		public String padding;
	}
}
