/*
 * Remembers, in one process-wide instance, which dialog a chat list belonged to and where it was
 * scrolled: the first visible position and that row's top offset. Integers are stored as decimal
 * strings and parsed back when read. ChatViewPagerAdapter reads this state when it creates a page,
 * applies the position only if the dialog key matches, and then clears it.
 */
package de.evrizo.im.model;

import java.util.Hashtable;

public class ChatListState {

	public final static String KEY_DIALOGID = "key_dialog_id";
	public final static String KEY_LIST_FIRST_ELEMENT = "key_list_first";
	public final static String KEY_LIST_TOP = "key_list_top";
	public final static ChatListState instance = new ChatListState();
	/**
	 * A Hashtable's methods are synchronized, and it throws NullPointerException for a null key or
	 * value, so setDialogKey(null) fails.
	 */
	Hashtable<String, String> properties = new Hashtable<String, String>();

	public static ChatListState getInstance() {
		return instance;
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public void setProperty(String key, int value) {
		properties.put(key, value + "");
	}

	/**
	 * For an absent key, Integer.parseInt receives null and throws NumberFormatException.
	 */
	public int getIntProperty(String key) {
		return (Integer.parseInt(properties.get(key)));
	}

	public String getStringProperty(String key) {
		return properties.get(key);
	}

	public String getDialogKey() {
		return getStringProperty(KEY_DIALOGID);
	}

	public int getListFirstVisiblePosition() {
		return getIntProperty(KEY_LIST_FIRST_ELEMENT);
	}

	public int getListTop() {
		return getIntProperty(KEY_LIST_TOP);
	}

	/**
	 * Returns true once any one property is set, even if the two scroll values are still missing.
	 */
	public boolean isNotEmpty() {
		return !properties.isEmpty();
	}

	public void clear() {
		properties.clear();
	}

	public void setDialogKey(String dialogKey) {
		setProperty(KEY_DIALOGID, dialogKey);

	}

	public void setFirstElement(int position) {
		setProperty(KEY_LIST_FIRST_ELEMENT, position);

	}

	public void setTop(int top) {
		setProperty(KEY_LIST_TOP, top);

	}

}
