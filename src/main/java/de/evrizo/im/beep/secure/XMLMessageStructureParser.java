package de.evrizo.im.beep.secure;

import java.io.InputStream;

/**
 * Reads the message structure written by SecureEncryptorDecryptor.encryptMessageForUser:
 * <Message><ContentType/><Content/><Password/><Ttl/>[<FileName/>]</Message>. A missing element
 * leaves its field null (time 0).
 */
public class XMLMessageStructureParser {

	public MessageEntry parse(InputStream in) throws Exception {
		String xml = XMLPublicKeyCustomParser.readAll(in);
		MessageEntry entry = new MessageEntry();
		entry.type = XMLPublicKeyCustomParser.getValue(xml, "ContentType");
		entry.text = XMLPublicKeyCustomParser.getValue(xml, "Content");
		entry.key = XMLPublicKeyCustomParser.getValue(xml, "Password");
		entry.additional = XMLPublicKeyCustomParser.getValue(xml, "FileName");
		String ttl = XMLPublicKeyCustomParser.getValue(xml, "Ttl");
		if (ttl != null) {
			entry.time = Long.parseLong(ttl.trim());
		}
		return entry;
	}

	public static class MessageEntry {
		// Text, EncryptedFile, EncryptedVoice or Location
		public String type;
		// Base64 of the AES encrypted content
		public String text;
		// Base64 of the RSA encrypted message password
		public String key;
		// encrypted file name; replaced by the plain one after decryption
		public String additional;
		// time to live in seconds
		public long time;
	}
}
