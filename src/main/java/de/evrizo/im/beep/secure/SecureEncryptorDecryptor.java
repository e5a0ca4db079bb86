/*
 * Encrypts chat messages and files for a contact and decrypts what arrives for this device. A
 * password is stretched by AESSecureKeyGenerator.getRawKey, with a dialog or contact id as salt,
 * into 48 bytes split into a 32-byte AES key and a 16-byte CBC IV, and the password itself is
 * RSA-encrypted with the contact's public key. encryptMessageForUser wraps both in a URL-encoded
 * <Message> document; getMessageEntryFromData parses one, and the decrypt methods recover the
 * password with this device's private key and rebuild the same key and IV.
 */
package de.evrizo.im.beep.secure;

import android.annotation.SuppressLint;
import android.util.Base64;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.URLEncoderDecoder;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

public class SecureEncryptorDecryptor {	
    // Key encription/decription for message
    
    private static final String KEYGEN_ALGORITHM = "AES";
    /**
     * Every call runs init on these shared ciphers before use, so one instance handles one
     * operation at a time; the two RSA ciphers are chosen by padding name. A failure during
     * construction is swallowed and leaves the field null.
     */
    private Cipher cipherText;
    private Cipher cipherPasswordPKS;
    private Cipher cipherPasswordOAEP;
    private Cipher cipherFile;
    
    /**
     * Content type names written into <ContentType> and matched again in getSecuredMessageType;
     * sender and receiver must use the same names.
     */
    private static final String TEXT = "Text";
    private static final String FILE = "EncryptedFile";
    private static final String VOICE = "EncryptedVoice";
    private static final String LOCATION = "Location";

    /**
     * Passed in this order to PasswordGenerator.generatePswd by generarePassword.
     */
    private static final int MIN_PASSWORD = 15;
    private static final int MAX_PASSWORD = 20;
    private static final int N_CAPSAlPHA = 2;
    private static final int N_DIGITS = 5;
    private static final int N_SPECIAL = 3;
    
    public SecureEncryptorDecryptor(){
    	try {
			cipherText = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    	cipherPasswordPKS = Cipher.getInstance("RSA/None/PKCS1Padding");
	    	cipherPasswordOAEP = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
	    	cipherFile = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (Throwable e) {		
		}
    }
    
    /**
     * The padding must equal one of the two RSASecureKeyGenerator names exactly, otherwise this
     * throws. With a 2048-bit key and OAEP-SHA1 at most 256 - 2*20 - 2 = 214 bytes fit, ample for
     * a 15 to 20 character password encoded in the platform charset.
     */
    public byte[] encriptPasswordString(String original, PublicKey publicKey, String padding) throws Exception{
    	byte[] encryptedBytes;
    	if(padding.equals(RSASecureKeyGenerator.PADDING_OAEP)){
    		cipherPasswordOAEP.init(Cipher.ENCRYPT_MODE, publicKey);
    		encryptedBytes = cipherPasswordOAEP.doFinal(original.getBytes());
    	} else if(padding.equals(RSASecureKeyGenerator.PADDING_PKS)){
    		cipherPasswordPKS.init(Cipher.ENCRYPT_MODE, publicKey);		
    		encryptedBytes = cipherPasswordPKS.doFinal(original.getBytes());
    	} else { 
    		throw new Exception("Unknown padding");
    	}    		
        return encryptedBytes;
    }
    
    /**
     * Reverses encriptPasswordString; the bytes become text in the platform charset, which must
     * match the sender's for the password to rebuild the same AES key.
     */
    public String decriptPasswordString(byte[] encryptedBytes, PrivateKey privateKey, String padding) throws Exception {
        String decrypted;
        
        if(padding.equals(RSASecureKeyGenerator.PADDING_OAEP)){
    		cipherPasswordOAEP.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decryptedBytes = cipherPasswordOAEP.doFinal(encryptedBytes);
            decrypted = new String(decryptedBytes);
    	} else if(padding.equals(RSASecureKeyGenerator.PADDING_PKS)){
    		cipherPasswordPKS.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decryptedBytes = cipherPasswordPKS.doFinal(encryptedBytes);
            decrypted = new String(decryptedBytes);
    	} else { 
    		throw new Exception("Unknown padding");
    	}
    	   
        return decrypted;
    }
    
    /**
     * keys must hold at least 48 bytes, as getRawKey's 384-bit output does: bytes 0-31 form the
     * AES-256 key and 32-47 the IV, and a shorter array throws in arraycopy. The same password and
     * salt therefore always give the same key and IV.
     */
    public byte[] encriptMessageString(String original, byte[] keys) throws Exception{
		byte[] keyForMessageEncryption = new byte[32];
		byte[] ivectorForMessageEncryption = new byte[16];
		System.arraycopy(keys, 0, keyForMessageEncryption, 0, 32);
		System.arraycopy(keys, 32, ivectorForMessageEncryption, 0, 16);	
		SecretKey key = new SecretKeySpec(keyForMessageEncryption, KEYGEN_ALGORITHM);	
		cipherText.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivectorForMessageEncryption));
		return cipherText.doFinal(original.getBytes());	
    }
    
    /**
     * Uses the same 48-byte split as encriptMessageString, so both sides must derive keys from the
     * same password and salt.
     */
    public String decriptMessageString(byte[] encryptedBytes, byte[] keys) throws Exception {
		byte[] keyForMessageDecryption = new byte[32];
		byte[] ivectorForMessageDecryption = new byte[16];
		System.arraycopy(keys, 0, keyForMessageDecryption, 0, 32);
		System.arraycopy(keys, 32, ivectorForMessageDecryption, 0, 16);	
		SecretKey key = new SecretKeySpec(keyForMessageDecryption, KEYGEN_ALGORITHM);	
        cipherText.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivectorForMessageDecryption));
        byte[] decryptedBytes = cipherText.doFinal(encryptedBytes);	    
        return new String(decryptedBytes);	    
    }    
    
    /** The message structure, URL-encoded; null when encryption fails. */
    @SuppressLint("NewApi")
	public String encryptMessageForUser(ContactListElement cle, String dlgID,
			String message, String generatedPassword,
			boolean encryptWithDlgId, MessageType msgContentType, String msgAdditionalInfo) {
    	String encryptedMessage;
    	String encodedMessageAsString;
    	String encodedKeyForMessageEncryption;    	
		StringBuffer messageStructure = new StringBuffer();
		messageStructure.append("<Message>");
		
	    try {
			// A null password is replaced by a fresh one that is never returned; only the
			// RSA-encrypted copy in <Password> carries it.
			if (generatedPassword == null) {
				generatedPassword = generarePassword();
			}
            
			// The salt must later be passed as dialogID to the decrypt methods: the dialog id when
			// encryptWithDlgId is set, otherwise the contact's id.
			byte[] keyForMessageEncryption = AESSecureKeyGenerator.getRawKey(
					generatedPassword, (encryptWithDlgId) ? dlgID : cle.getID());
			
			byte[] encodedMessage = encriptMessageString(message, keyForMessageEncryption);
			encodedMessageAsString = Base64.encodeToString(encodedMessage, Base64.DEFAULT);
			
			SecureKeyManager keyManager = IMplusApp.getBeepKeyManager();
			// Public key and padding are both looked up by the contact's key id, and the stored
			// padding name decides which RSA cipher is used.
			String keyId = cle.getKey();
			PublicKey publicKeyForContact = keyManager.getPublicKeyForContact(keyId);
			String padding = keyManager.getPadding(keyId);
			byte[] keyForMessageEncryptionEncoded = encriptPasswordString(generatedPassword, publicKeyForContact, padding);

			encodedKeyForMessageEncryption = Base64.encodeToString(keyForMessageEncryptionEncoded, Base64.DEFAULT);
		    messageStructure.append("<ContentType>").append(getContentTypeDescryption(msgContentType)).append("</ContentType>");
			messageStructure.append("<Content>").append(encodedMessageAsString).append("</Content>");
			messageStructure.append("<Password>").append(encodedKeyForMessageEncryption).append("</Password>");
			// The setting is divided by 1000, so 86400000 becomes 86400.
			messageStructure.append("<Ttl>").append(SettingsManager.getTTL() / 1000L).append("</Ttl>");
			
			// Only file and voice messages carry the additional info, encrypted with the same key
			// and IV as the content.
			if ((msgContentType == MessageType.TYPE_FILE) || (msgContentType == MessageType.TYPE_VOICE)) {
				byte[] encodedAdditional = encriptMessageString(msgAdditionalInfo, keyForMessageEncryption);	    
			    String encodedAdditionalAsString = Base64.encodeToString(encodedAdditional, Base64.DEFAULT);
			    messageStructure.append("<FileName>").append(encodedAdditionalAsString).append("</FileName>");
			}
		} catch (Throwable t) {
			Logger.e("Message encription failde with exception ", t);
			return null;
		}
    
		messageStructure.append("</Message>");
		encryptedMessage = URLEncoderDecoder.encode(messageStructure.toString());
		return encryptedMessage;
    }    

	/**
	 * TYPE_UNKNOWN becomes "Unknown", which getSecuredMessageType maps to Message.SYSTEM; a null
	 * type throws from the switch.
	 */
	private String getContentTypeDescryption(MessageType msgContentType) {
		String result;
		
    	switch (msgContentType) {
    	case TYPE_TEXT:
		    result = TEXT;
    		break;
    		
    	case TYPE_FILE:
		    result = FILE;
		    break;
		    
    	case TYPE_VOICE:
		    result = VOICE;    		
    		break;
    		
    	case TYPE_LOCATION:
		    result = LOCATION;
		    break;

		default:
    		result = "Unknown";
		    break;
    	}

    	return result;
	}
    
	/**
	 * Returns null on any decoding or parse failure, so callers must check the result.
	 */
	public XMLMessageStructureParser.MessageEntry getMessageEntryFromData(String allData) {
		XMLMessageStructureParser.MessageEntry messageEntry;
		
		try {
		    String decodeMessage = URLEncoderDecoder.decode(allData);
		    String result = RemoveLineTerminationCharacters(decodeMessage);
			ByteArrayInputStream encXML = new ByteArrayInputStream(result.getBytes("UTF8"));	        
			XMLMessageStructureParser parser = new XMLMessageStructureParser();
			messageEntry = parser.parse(encXML);
		} catch (Throwable t) {
			messageEntry = null;
		}
		
		return messageEntry;
	}
	
    /**
     * The password is always decrypted with OAEP, whatever padding the sender used, and dialogID
     * must equal the salt the sender used. Every failure becomes a SecureDecodeException without
     * its cause.
     */
    @SuppressLint("NewApi")
	public String decryptMessageFromGate(XMLMessageStructureParser.MessageEntry message, String dialogID) 
    	throws SecureDecodeException {
		String decriptedMessage;
		
		try {
			String encodedKey = message.key;
			byte[] encodedKeyData = Base64.decode(encodedKey, Base64.DEFAULT);
			
			SecureKeyManager beepKeyManager = IMplusApp.getBeepKeyManager();
			PrivateKey currentPrivateKey = beepKeyManager.getCurrentPrivateKey();
			
			String password = decriptPasswordString(encodedKeyData, currentPrivateKey, RSASecureKeyGenerator.PADDING_OAEP);
			
			byte[] keyForMessageDecryption = AESSecureKeyGenerator.getRawKey(password, dialogID);
			
			byte[] encodedText = Base64.decode(message.text, Base64.DEFAULT);
			
			decriptedMessage = decriptMessageString(encodedText, keyForMessageDecryption);
		} catch (Throwable t) {
			throw new SecureDecodeException();
		}	    
		
		return decriptedMessage;
    }

	/**
	 * Same rule as in RSASecureKeyGenerator: each \r\n pair and every space go, a lone \n or \r
	 * stays.
	 */
	public static String RemoveLineTerminationCharacters(String str)
	{
	    Pattern p = Pattern.compile("\r\n");
	    return p.matcher(str).replaceAll("").replace(" ", "");
	}

	public void checkKeyForContactNotFromCL(ContactListElement contactElement) {
		// called when a message is received from a contact that is not in our contact list
		
		SecureKeyManager keyManager = IMplusApp.getBeepKeyManager();
		keyManager.getNetListener().contactListElementReceived(contactElement);
	}
	
	/**
	 * The receiver can recover the file only with the same password and dialogID, since key and IV
	 * come from them. Returns false on any failure, and the output file may then be left partly
	 * written.
	 */
	public boolean encryptFile(String flinDecr, String fileOutEncr, String dialogID, String generatedPassword) { 
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
		    fis = new FileInputStream(flinDecr);
		    fos = new FileOutputStream(fileOutEncr);
		    byte[] keyForFileEncryption = AESSecureKeyGenerator.getRawKey(generatedPassword, dialogID);
			byte[] fileKey = new byte[32];
			byte[] ivectorForFileoEncryption = new byte[16];
			System.arraycopy(keyForFileEncryption, 0, fileKey, 0, 32);
			System.arraycopy(keyForFileEncryption, 32, ivectorForFileoEncryption, 0, 16);
			SecretKey key = new SecretKeySpec(fileKey, KEYGEN_ALGORITHM);	
			cipherFile.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivectorForFileoEncryption));
			// Closing cos, not just flushing it, writes the final padded block, so it must close
			// before fos; the repeated closes in finally are harmless.
			CipherOutputStream cos = new CipherOutputStream(fos, cipherFile);
	   
		    // Plaintext is copied in 100 KiB chunks of 102400 bytes.
		    byte[] d = new byte[100 * 1024];
		    int readed;
		    while((readed=fis.read(d))!=-1)
		        cos.write(d, 0, readed);
		    cos.flush();
		    cos.close();
		    fos.close();
		    fis.close();
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			closeQuietly(fos);
			closeQuietly(fis);
		}
	}
	
	/**
	 * Skips null and swallows close errors so cleanup never hides the method's own result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable ignored) {
		}
	}
	
	public String generarePassword() {
		return PasswordGenerator.generatePswd(MIN_PASSWORD, MAX_PASSWORD, N_CAPSAlPHA, N_DIGITS, N_SPECIAL);
	}
	
	/**
	 * keyEncodedForfileRecepient is the Base64 RSA-encrypted password; it is decrypted with OAEP
	 * and the private key, then key and IV are derived with dlgID as salt. Returns false on any
	 * failure.
	 */
	@SuppressLint("NewApi")
	public boolean decryptFile(String flinEncr, String flOutDecr, String keyEncodedForfileRecepient, String dlgID) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		CipherInputStream cis = null;
		try {
			SecureKeyManager beepKeyManager = IMplusApp.getBeepKeyManager();
			PrivateKey currentPrivateKey = beepKeyManager.getCurrentPrivateKey();
			byte[] encodedKeyData = Base64.decode(keyEncodedForfileRecepient, Base64.DEFAULT);
			String password = decriptPasswordString(encodedKeyData, currentPrivateKey, RSASecureKeyGenerator.PADDING_OAEP);
		    fis = new FileInputStream(flinEncr);
		    fos = new FileOutputStream(flOutDecr);
			byte[] keyForMessageDecryption = AESSecureKeyGenerator.getRawKey(password, dlgID);
			byte[] fileKey = new byte[32];
			byte[] ivectorForFileDecryption = new byte[16];
			System.arraycopy(keyForMessageDecryption, 0, fileKey, 0, 32);
			System.arraycopy(keyForMessageDecryption, 32, ivectorForFileDecryption, 0, 16);	
			SecretKey key = new SecretKeySpec(fileKey, KEYGEN_ALGORITHM);	
			cipherFile.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivectorForFileDecryption));
			cis = new CipherInputStream(fis, cipherFile);
			// The buffer size is whatever available() reports right after opening, typically the
			// length of the encrypted file.
			final byte[] d = new byte [fis.available()];
			int readed;
			while((readed = cis.read(d)) != -1) {
			    fos.write(d, 0, readed);
			}
			
		    fos.flush();
		    fos.close();
			cis.close();
		    fis.close();
		    
			return true;
		} catch(Throwable t) {
			return false;
		} finally {
			closeQuietly(cis);
			closeQuietly(fos);
			closeQuietly(fis);
		}
	}
	
	/**
	 * Maps the <ContentType> name and the direction to a Message code; a null or unknown name,
	 * including "Unknown", gives Message.SYSTEM.
	 */
	public byte getSecuredMessageType(XMLMessageStructureParser.MessageEntry messageEntry, boolean incoming){
		byte result;

		if(StringUtils.equals(messageEntry.type,TEXT))
		{
			if(incoming)
				result= Message.INCOMING;
			else
				result= Message.OUTGOING;
		}else
		if(StringUtils.equals(messageEntry.type,FILE))
		{
			if(incoming)
				result= Message.FILE_INCOMING;
			else
				result= Message.FILE_OUTGOING;			
		}else
		if(StringUtils.equals(messageEntry.type,VOICE))
		{
			if(incoming)
				result= Message.VOICE_INCOMING;
			else
				result= Message.VOICE_OUTGOING;			
		}else
		if(StringUtils.equals(messageEntry.type,LOCATION))
		{
			if(incoming)
				result= Message.LOCATION_INCOMING;
			else
				result= Message.LOCATION_OUTGOING;			
		}
		else
			result= Message.SYSTEM;

		return result;
	}
	
	public enum  MessageType {
		TYPE_TEXT,
		
		TYPE_FILE,
		
		TYPE_VOICE,
		
		TYPE_LOCATION,
		
		TYPE_UNKNOWN;
		
		// maps the incoming secured message type codes from getSecuredMessageType
		public static MessageType fromInteger(byte messageContentType) {
			// Only the four *_OUTGOING constants are matched; any other code maps to TYPE_TEXT.
			MessageType result;
	    	switch (messageContentType) {
	    	case Message.OUTGOING :
			    result = TYPE_TEXT;
	    		break;
	    		
	    	case Message.FILE_OUTGOING :
			    result = TYPE_FILE;
			    break;
			    
	    	case Message.VOICE_OUTGOING :
			    result = TYPE_VOICE;    		
	    		break;
	    		
	    	case Message.LOCATION_OUTGOING :
			    result = TYPE_LOCATION;
			    break;
			    
			default:
	    		result = TYPE_TEXT;
			    break;
	    	}
			
			return result;
		}
    
	}
	
	/**
	 * Recovers the password and derives key and IV as decryptMessageFromGate does, with
	 * decodingKey as salt. On success msgEntry.additional is replaced by its plaintext; on failure
	 * it keeps the received value and only a debug line is logged.
	 */
	@SuppressLint("NewApi")
	public void decryptAdditionalFromGate(
			XMLMessageStructureParser.MessageEntry msgEntry, String decodingKey) {
		try {
			String encodedKey = msgEntry.key;
			byte[] encodedKeyData = Base64.decode(encodedKey, Base64.DEFAULT);
			
			SecureKeyManager beepKeyManager = IMplusApp.getBeepKeyManager();
			PrivateKey currentPrivateKey = beepKeyManager.getCurrentPrivateKey();
			
			String password = decriptPasswordString(encodedKeyData, currentPrivateKey, RSASecureKeyGenerator.PADDING_OAEP);
			
			byte[] keyForMessageDecryption = AESSecureKeyGenerator.getRawKey(password, decodingKey);
			
			byte[] encodedAdditional = Base64.decode(msgEntry.additional, Base64.DEFAULT);
			
			String decriptedAdditional = decriptMessageString(encodedAdditional, keyForMessageDecryption);
			msgEntry.additional = decriptedAdditional;
		} catch (Throwable t) {
			Logger.d("Decrypt additional info failed: " + t.getMessage());
		}
	}
}
