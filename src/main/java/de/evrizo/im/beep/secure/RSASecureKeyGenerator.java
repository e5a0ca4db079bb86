/*
 * Keeps one RSA key pair and persists it as Base64 strings in SettingsManager, reloading it on
 * demand and generating a fresh 2048-bit pair when loading fails. The public half is exported as
 * an XML document of Base64 modulus and exponent plus padding, time and the first beep login. A
 * contact's key is parsed back from that format into a PublicKeyRepresentation that pairs the key
 * with its padding name.
 */
package de.evrizo.im.beep.secure;

import android.annotation.SuppressLint;
import android.util.Base64;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Pattern;

public class RSASecureKeyGenerator {
    private static final String RSA = "RSA";
    
    // Key padding for javax.crypto.Cipher    
    public static final String PADDING_PKS = "PKCS1_v1_5";
    /**
     * These names travel in the <Padding> element and are matched exactly by
     * SecureEncryptorDecryptor.encriptPasswordString to pick the RSA cipher, so changing a value
     * stops keys already shared from matching.
     */
    public static final String PADDING_OAEP = "OAEP";
    
    private PublicKey publicKey;
    private PrivateKey privateKey;
		
    /**
     * Setting names under which the encoded keys and the accepted hash are stored in
     * SettingsManager.
     */
    public static final String PUBLIC = "public-rsa";
    public static final String PRIVATE = "private-rsa";
    public static final String HASH = "hash-rsa";

    /**
     * Read from the HASH setting and set by keyAccepted; generateKeys stores an empty hash but
     * leaves this field as it was.
     */
    private String currentHash;
    
    public String getCurrentHash() {
        return currentHash;
    }

	public PublicKey getPublicKey(){
		return this.publicKey;
	}
	
	public PrivateKey getPrivateKey(){
		return this.privateKey; 
	}
	
    /**
     * The public key is stored in its X.509 encoding and the private key in PKCS#8, the encodings
     * loadKeysFromStore expects; any failure is only logged, so the fields may keep their old
     * values.
     */
    @SuppressLint("NewApi")
	public void generateKeys(KeyStore store) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			publicKey = kp.getPublic();
			privateKey = kp.getPrivate();
			SettingsManager.setStringProperty(PUBLIC, Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT));
			SettingsManager.setStringProperty(PRIVATE, Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT));
			SettingsManager.setStringProperty(HASH, "");
		} catch (Throwable t) {
			Logger.d("Exception in key pair generation", t);
		}		
	}
	
    /**
     * If either stored string is missing or cannot be turned into a key, the exception is logged
     * and a new pair is generated and stored instead.
     */
    @SuppressLint("NewApi")
	public void loadKeysFromStore(KeyStore store) {
		try {
			byte[] publicKeyBytes = Base64.decode(SettingsManager.getStringProperty(PUBLIC, ""), Base64.DEFAULT);
			byte[] privateKeyBytes = Base64.decode(SettingsManager.getStringProperty(PRIVATE, ""), Base64.DEFAULT);
			KeyFactory kf = KeyFactory.getInstance(RSA);
			publicKey = kf.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
			privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
			currentHash = SettingsManager.getStringProperty(HASH, "");
		} catch (Throwable t) {			
			Logger.d("Exception in key pair restoring", t);
			generateKeys(store);
		}
	}
	
	public String getCurrentPublicKeyAsString() {
		String publicKeyAsString;

		// If export throws, a new pair is generated and exported once more; a second failure
		// propagates to the caller. The exported padding is always OAEP.
		try {
		    PublicKeyRepresentation publicKeyRep = new PublicKeyRepresentation(getPublicKey(), PADDING_OAEP); 
			publicKeyAsString = getRSAPublicKeyAsXMLString(publicKeyRep);
		} catch (Exception e) {
			// unable to write key to XML
			// try to generate new key
			Logger.d("Exception when converting key to string");
			generateKeys(null);
            PublicKeyRepresentation publicKeyRep = new PublicKeyRepresentation(getPublicKey(), PADDING_OAEP); 
			publicKeyAsString = getRSAPublicKeyAsXMLString(publicKeyRep);
		}

		return publicKeyAsString;
	}
	
    /**
     * If any step throws, an <ErrCode> element with the exception message is appended and the
     * partial document is still closed and returned; only a null key makes the failure propagate
     * as a RuntimeException.
     */
    @SuppressLint("NewApi")
	public static String getRSAPublicKeyAsXMLString(PublicKeyRepresentation publicKeyRepresentation) {
		RSAPublicKey publicKey = (RSAPublicKey) publicKeyRepresentation.mKey;
		StringBuffer publicKeyStructure = new StringBuffer(); 
		publicKeyStructure.append("<PublicKey>");
		
		try {
			byte[] modulusBytes = publicKey.getModulus().toByteArray();
			// BigInteger.toByteArray adds a zero sign byte when the top bit is set, so a 2048-bit
			// modulus comes out as 257 bytes and is trimmed to 256; the exponent is written as
			// returned.
			modulusBytes = stripLeadingZeros(modulusBytes);
			byte[] exponentBytes = publicKey.getPublicExponent().toByteArray();
			
			publicKeyStructure.append("<Modulus>")
			   .append(new String(Base64.encode(modulusBytes, Base64.DEFAULT)))
			   .append("</Modulus>");

			publicKeyStructure.append("<Exponent>")
			   .append(new String(Base64.encode(exponentBytes, Base64.DEFAULT)))
			   .append("</Exponent>");

			publicKeyStructure.append("<Padding>")
			   .append(publicKeyRepresentation.mPadding)
			   .append("</Padding>");

			publicKeyStructure.append("<Date>")
			   .append(Long.toString(System.currentTimeMillis()))
			   .append("</Date>");
			
			publicKeyStructure.append("<ContactId>")
	           	.append(IMplusApp.getTransport().getBeepDescriptors().firstElement().getLogin())
	           	.append("</ContactId>");
			
        } catch(Throwable t) {
			Logger.e("Exception while RSA public key transforming to XML", t);
			publicKeyStructure.append("<ErrCode>").append(t.getMessage()).append("</ErrCode>");
			if (publicKey == null) {
				throw new RuntimeException(t);
			}
        }
		    	    
		publicKeyStructure.append("</PublicKey>");
		return publicKeyStructure.toString();
	}

	/**
	 * Drops leading zero bytes: for {0,0,5} lastZero ends at 1, becomes 2 after the increment, and
	 * the result is {5}; an empty or all-zero input gives an empty array.
	 */
	private static byte[] stripLeadingZeros(byte[] a) {
		int lastZero = -1;
		for (int i = 0; i < a.length; i++) {
			if (a[i] == 0) {
				lastZero = i;
			} else {
				break;
			}
		}

		lastZero++;
		byte[] result = new byte[a.length - lastZero];
		System.arraycopy(a, lastZero, result, 0, result.length);

		return result;
	}
	
	
	/**
	 * Returns null on any parse or key error. Modulus and exponent are read as unsigned values, so
	 * a leading zero sign byte in the input changes nothing.
	 */
	@SuppressLint("NewApi")
	public PublicKeyRepresentation generatePublicKeyFromXMLString(String publicKeyXmlRepresantation) {
		PublicKeyRepresentation publicKey;
		try {
		    String removeLineTerminationCharacters = RemoveLineTerminationCharacters(publicKeyXmlRepresantation);
		    ByteArrayInputStream encXML = new ByteArrayInputStream(removeLineTerminationCharacters.getBytes("UTF8"));
		    XMLPublicKeyCustomParser parser = new XMLPublicKeyCustomParser();
		    XMLPublicKeyCustomParser.PublicKeyEntry publicKeyEntry = parser.parse(encXML);
		    
		    final String padding = publicKeyEntry.padding;
			final byte[] expBytes = Base64.decode(publicKeyEntry.exponent, Base64.DEFAULT);
			final byte[] modBytes = Base64.decode(publicKeyEntry.modulus, Base64.DEFAULT);
			BigInteger modules = new BigInteger(1, modBytes);
			BigInteger exponent = new BigInteger(1, expBytes);
			KeyFactory factory = KeyFactory.getInstance(RSA);
			RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modules, exponent);
			PublicKey publicKey2 = factory.generatePublic(pubSpec);
			publicKey = new PublicKeyRepresentation(publicKey2, padding);
		} catch (Exception e) {
			Logger.e("Exception while RSA public key parsing from XML", e);
			publicKey = null;
		}
		return publicKey;
	}
	
	/**
	 * Removes each \r\n pair and every space, but a lone \n or \r stays, e.g. "ab\r\n c\nd"
	 * becomes "abc\nd".
	 */
	public static String RemoveLineTerminationCharacters(String inputText)
    {
        Pattern p = Pattern.compile("\r\n");
        return p.matcher(inputText).replaceAll("").replace(" ", "");
    }
	
	/**
	 * Clears only the two stored key strings; the HASH setting and the keys held in this object
	 * stay unchanged.
	 */
	public void dropKeys(KeyStore store) {
		SettingsManager.setStringProperty(PUBLIC, "");
		SettingsManager.setStringProperty(PRIVATE, "");
	}

	/**
	 * Changes the in-memory hash only; the HASH setting is not written here.
	 */
	public void keyAccepted(String hash) {
		currentHash = hash;
	}	
    
    /**
     * Non-static inner class, so it is created through an RSASecureKeyGenerator instance; the
     * export reads its package-private fields directly.
     */
    public class PublicKeyRepresentation {
    	PublicKey mKey;
    	String mPadding;
    	
		public PublicKeyRepresentation(PublicKey key, String padding) {
			super();
			this.mKey = key;
			this.mPadding = padding;
		}
    	
    	
    }
}
