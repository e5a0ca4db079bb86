package de.evrizo.im.xmpp;

/**
 * A room found on a conference server. The transport of the account that found it is 0 only in the
 * "load more" row of the room list.
 */
public class XMPPRoom {

	private char transport;
	private String login;
	private String id;
	private String name;

	public XMPPRoom() {
	}

	/**
	 * @param transport - transport of the account the room list came to
	 * @param login - login of that account
	 * @param id - address of the room, used to join it
	 * @param name - name shown in the list
	 */
	public XMPPRoom(char transport, String login, String id, String name) {
		this.transport = transport;
		this.login = login;
		this.id = id;
		this.name = name;
	}

	public char getTransport() {
		return transport;
	}

	public String getLogin() {
		return login;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}
}
