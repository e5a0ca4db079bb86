/*
 * Holds a list of history dates, a list of messages and a flag together. The constructor stores
 * all three as given, and the getters return the same list references, so any changes are shared
 * with the caller.
 */
package de.evrizo.im.history;

import de.evrizo.im.model.Message;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Holds history search dates and history messages.
 *
 */
public class HistoryCache {

	private LinkedList<HistoryDate> occurances;
	private ArrayList<Message> messages;
	private boolean isDatesObject;

	/**
	 * The messagesShowed argument is what isDatesObject later returns.
	 */
	public HistoryCache(LinkedList<HistoryDate> dates, ArrayList<Message> messages, boolean messagesShowed) {
		this.isDatesObject = messagesShowed;
		this.messages = messages;
		this.occurances = dates;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public LinkedList<HistoryDate> getDates() {
		return occurances;
	}

	public boolean isDatesObject() {
		return isDatesObject;
	}

}
