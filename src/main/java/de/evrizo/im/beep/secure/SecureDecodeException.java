/*
 * Checked exception with a fixed reason text and error code 0, thrown by decryptMessageFromGate on
 * any failure.
 */
package de.evrizo.im.beep.secure;

public class SecureDecodeException extends Exception {
	private static final long serialVersionUID = 8040848616163144382L;

	public String getReason(){
        return "Decode failed";
    }

    public int getErrorCode(){
        return 0;
    }
}
