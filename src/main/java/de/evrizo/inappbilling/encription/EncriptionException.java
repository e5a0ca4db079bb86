/*
 * A checked exception that carries an optional message; the serial version is fixed at 1.
 */
package de.evrizo.inappbilling.encription;

public class EncriptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncriptionException() {
		super();
	}

	public EncriptionException(String msg) {
		super(msg);
	}
}
