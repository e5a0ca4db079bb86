/*
 * Pairs a wire encoding with command text, fixed at construction; empty text becomes the "Nop
 * back(true)" ping command.
 */
package de.evrizo.im.net;

public class Request {

	private RequestType type;
	private String text;

	public Request(RequestType type, String text) {
		this.type = type;
		this.text = text;
		if ("".equals(text)) {
			this.text = "Nop back(true)";
		}
	}

	public RequestType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "Request{" + "text='" + text + '\'' + ", type=" + type + '}';
	}
}
