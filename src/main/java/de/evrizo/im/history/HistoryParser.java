/*
 * Turns JSON chat-history responses into Message objects. Each public method reads the login and
 * the transport character from the top-level object, then walks an array of per-message or
 * per-match objects. The first method hands each message to a dialog obtained from
 * TransportManager and saves afterwards, the search method builds HistoryDate entries, and the
 * last returns a plain message list. A JSONException ends the current pass, but whatever was
 * already built or added stays in place.
 */
package de.evrizo.im.history;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryParser {

	
	
	private static final String TAG_LGN = "lgn";
	private static final String TAG_TR = "tr";
	private static final String TAG_COUNT = "count";
	private static final String TAG_DATE = "date";
	private static final String TAG_PHRASE = "phrase";
	
	private static final String GROUP_CHAT = "G";
	
	private static final String TAG_DIALOGID = "dlgid";
	private static final String TAG_TYPE = "ch_t";
	
	private static final String TAG_MESSAGES = "messages";

	private static final String TAG_MATCHES = "matches";
	private static final String TAG_ID = "id";
	private static final String TAG_TEXT = "text";
	private static final String TAG_DIRECTION = "dir";
	private static final String TAG_TIME = "ts";
	
	/**
	 * parse the json object and add its messages to the matching dialogs
	 */
	public static void parseHistoryObject(JSONObject jsonObject, String dlgID){
		try {
			final String lgn = jsonObject.getString(TAG_LGN);
			// Only the first character of the tr string is used; an empty value throws
			// StringIndexOutOfBoundsException, which the JSONException handler does not catch.
			final char tr = jsonObject.getString(TAG_TR).charAt(0);
			final JSONArray messages = jsonObject.getJSONArray(TAG_MESSAGES);
			// Reassigned on every iteration, so after the loop it holds the dialog of the last
			// element, or stays null for an empty array.
			DialogContent dlg = null;
			
			for(int i=0; i<messages.length(); i++){
				final JSONObject c = messages.getJSONObject(i);
				final String id = c.getString(TAG_ID);
				final String text = c.getString(TAG_TEXT);
				String dlgid = c.getString(TAG_DIALOGID);
				// A dlgid equal to the text "null" falls back to the id passed by the caller.
				dlgid = getSafeDialogID(dlgid, dlgID);
				final byte direction = getDirection(c.getString(TAG_DIRECTION));
				// The timestamp arrives as a string; a non-numeric value throws
				// NumberFormatException, which escapes this method.
				final long time = Long.parseLong(c.getString(TAG_TIME));
				final String type =  c.getString(TAG_TYPE);
				// Only the exact type "G" counts as a conference.
				final Boolean isConference = GROUP_CHAT.equals(type);
				
				final ContactListElement cle = new ContactListElement(tr, id , lgn, false);
				final Message msg = new Message("", direction,cle.getKey(),cle.getLgn(),
						cle.getTransport(), cle.getName(), text,time, false, true);
				Logger.d("Add history-loaded message to " + (isConference ? "conference" : "") + " dialog with dlgid " + dlgid + " - " + msg.toString());
				if(isConference){
					// Conference messages are routed by the dialog id; one-to-one messages below
					// are routed by the contact alone, and their dlgid serves only the log line.
					dlg = TransportManager.findAndUpdateDialogProperties(cle,dlgid,isConference);
				}else{
					dlg = TransportManager.findAndUpdateDialogProperties(cle, null);
				}
				dlg.addMessage(msg);
			}
			// saveMessages runs once, on the dialog resolved for the last message.
			if(dlg != null){
				dlg.saveMessages();
			}
		} catch (JSONException e) {
			Logger.e("--> history parser error: ",e);
		}
	}




	private static String getSafeDialogID(String idFromGate,
			String idFromRequest) {
		// StringUtils.equals is null-safe: a null idFromGate does not equal "null", so null is
		// returned; "42" returns "42"; "null" returns idFromRequest.
		if(!StringUtils.equals(idFromGate, "null")){
			return idFromGate;
		}
		return idFromRequest;
	}




	/**
	 * "IN" maps to INCOMING; anything else, null included, maps to OUTGOING.
	 */
	private static byte getDirection(String direction) {
	
		// Example: "IN" gives INCOMING, while "in" or "OUT" gives OUTGOING, because the comparison
		// is case-sensitive.
		return StringUtils.equals("IN", direction) ? Message.INCOMING : Message.OUTGOING;
	}




	/**
	 * Each match becomes a HistoryDate carrying its count, date, the shared search phrase and the
	 * transport; id, dlgid and the contact element appear only in the debug log.
	 */
	public static List<HistoryDate> parseHistorySearchObject(
			JSONObject jsonObject) {
		List<HistoryDate> list = new ArrayList<HistoryDate>();
		try {
		
			final String lgn = jsonObject.getString(TAG_LGN);
			final String phrase = jsonObject.getString(TAG_PHRASE);
			final char tr = jsonObject.getString(TAG_TR).charAt(0);
			final JSONArray messages = jsonObject.getJSONArray(TAG_MATCHES);
			for(int i=0; i<messages.length(); i++){
				final JSONObject c = messages.getJSONObject(i);
				final String id = c.getString(TAG_ID);
				final String dlgid = c.getString(TAG_DIALOGID);
				// count is sent as a string and parsed, so a non-numeric value throws
				// NumberFormatException, which the catch below does not handle.
				final int count = Integer.parseInt(c.getString(TAG_COUNT));
				final String time = c.getString(TAG_DATE);
				final ContactListElement cle = new ContactListElement(tr,id,lgn,false);
				Logger.d("Search result returned count " + count + "in dialog " + dlgid + " for cle " + cle);
				list.add(new HistoryDate(count, time, phrase, tr));
			}

		} catch (JSONException e) {
			// On a JSON error the matches parsed so far are still returned.
			e.printStackTrace();
		}
		return list;
	}


	/**
	 * Builds messages without touching any dialog. A JSON error is logged and the messages
	 * parsed before it are returned.
	 */
	public static List<Message> getMessagesFromHistoryObject(JSONObject jsonObject) {
		List<Message> messages = new ArrayList<Message>();
		try {
		
			final String lgn = jsonObject.getString(TAG_LGN);
			final char tr = jsonObject.getString(TAG_TR).charAt(0);
			final JSONArray messagesArray = jsonObject.getJSONArray(TAG_MESSAGES);
			for(int i=0; i<messagesArray.length(); i++){
				final JSONObject c = messagesArray.getJSONObject(i);
				final String id = c.getString(TAG_ID);
				final String text = c.getString(TAG_TEXT);
				final byte direction = getDirection(c.getString(TAG_DIRECTION));
				final long time = Long.parseLong(c.getString(TAG_TIME));

				final String type =  c.getString(TAG_TYPE);
				// Here a conference is marked by type "1" rather than "G", and the flag only
				// affects the log text.
				final Boolean isConference = "1".equals(type);

				final ContactListElement cle = new ContactListElement(tr, id , lgn, false);
				final Message msg = new Message("", direction,cle.getKey(),cle.getLgn(),
						cle.getTransport(), cle.getName(), text,time, false, true);
				Logger.d("***Add message to " + (isConference ? "conference" : "") + " dialog " + msg.toString());
				// Messages are collected in array order; no dialog is looked up or saved.
				messages.add(msg);
				
			}
		} catch (JSONException e) {
			Logger.e("--> history parser error: ",e);
		}
		return messages;
	}


}
