/*
 * Stores group-chat (conference) dialogs and their participants in two SQLite tables, one row per
 * dialog in conf_dialogs and one row per participant in conf_parts, both keyed by dialog ID,
 * transport and login. A lazily created singleton runs the table migration once, and each public
 * method opens its own database handle and closes it in a finally block. Loading methods rebuild
 * DialogContent objects from dialog rows, reuse dialogs that DialogManager already has open, and
 * register each stored participant with the app's contact list and with the dialog. Errors are
 * logged rather than thrown, so callers get false, null or a partial list instead of an exception.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.database.ISQLiteStatement;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ConferenceStore {
	
	private static ConferenceStore instance;
	
	public static final String CODE = "Conferences";
	
	public static final String HIDDEN =  "hidden";
	public static final String CONTINUABLE = "continuable";
	public static final String TOPIC = "topic";
	public static final String OLD_CONFERENCE_DIALOGS_NAME = "CONFERENCE_DIALOGS";
	public static final String CONFERENCE_DIALOGS =  "conf_dialogs";
	public static final String CONFERENCE_PARTS = "conf_parts";
	public static final String OLD_CONFERENCE_PARTC_NAME = "CONFERENCE_PARTC";
	
	public static final String DIALOG_ID = "dialogID";
	public static final String LOGIN = "login";
	public static final String TRANSPORT = "tr";
	public static final String ROWID = "rowid";
	public static final String LASTMODIFIED = "lastmodified";
	public static final String CONTACT_ID = "contact_id";
	
	public static final int CURRENT_VERSION = 2;
	
	/**
	 * Brings the conference tables up to CURRENT_VERSION through the migration helper, keyed by
	 * CODE; a failure is only logged, so the instance is still created.
	 */
	private ConferenceStore() {
		IDataBase myDB = null;
		try {
			IMplusApp.getMigrationHelper().execute(myDB, ConferenceStore.CODE, CURRENT_VERSION);
		} catch (Exception ex) {
			Logger.e("Create conferense table error.", ex);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls build a single instance and run the migration
	 * only once.
	 */
	public static synchronized ConferenceStore getInstance(){
		if (instance == null) instance = new ConferenceStore();
		return instance;
	}

	/**
	 * Inserts the dialog row, or updates it when a row with the same dialog ID, transport and
	 * login exists, then writes participants on the same handle; returns true only when every step
	 * finished without an exception.
	 */
	public boolean saveDialog(DialogContent dd){
		IDataBase myDB = null;
		Cursor c = null;
		boolean result = false;
		String tr = String.valueOf(dd.getTransport());
		
		ContentValues values = new ContentValues();
		values.put(DIALOG_ID, dd.getDialogID());
		values.put(CONTINUABLE, dd.isContinueable());
		// The topic is only written when non-empty, so an update with an empty topic keeps the
		// topic already stored.
		if(!dd.getTopic().equals("")) values.put(TOPIC, dd.getTopic());
		values.put(HIDDEN, dd.isHidden()? 1 : 0);
		values.put(LOGIN, dd.getLogin());
		values.put(TRANSPORT, tr);
		values.put(LASTMODIFIED, dd.getLastModified());
		
		try {
			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(DIALOG_ID, dd.getDialogID());
			where.put(TRANSPORT, tr);
			where.put(LOGIN, dd.getLogin());
			
			// The existence check uses the same three keys as the update's where clause, so the
			// update branch always has at least one row to change.
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, CONFERENCE_DIALOGS, where), null);

			if (c.getCount() == 0) {
				DBManager.insert(myDB, CONFERENCE_DIALOGS, null, values);
			} else {
				DBManager.update(myDB, CONFERENCE_DIALOGS, values, DIALOG_ID + "=? AND " + TRANSPORT + "=? AND " + LOGIN + "=?", new String[] {dd.getDialogID(), tr, dd.getLogin()});
			}
		      
			Vector<String> cleKeys = dd.getUsers();
			// Passes closeDB false because this method's finally block closes the shared handle.
			saveParticipants(cleKeys, dd.getDialogID(), myDB, false);
		      result = true;
		} catch (Exception e) {
	    	  Logger.w("Save dialog error :", e);
	     } finally {
       		if (c != null) {
       			c.close();
       		}
       		DBManager.safeClose(myDB);
       	}
		return result;
	}
	
	/**
	 * Inserts one conf_parts row per contact key inside one transaction, using a single compiled
	 * insert statement whose bindings are cleared before each row. Null or empty input logs a
	 * warning and writes nothing; other failures are logged and rethrown to the caller.
	 */
	private void saveParticipants(Vector<String> cleKeys, String confDialogID, IDataBase myDB, boolean closeDB) throws Exception {
		if (confDialogID == null || cleKeys == null || cleKeys.size() == 0) {
			Logger.w("saveParticipants() called with: cleKeys = " + cleKeys + ",  confDialogID = " + confDialogID);
			return;
		}
		try {
			if (myDB == null) {
				myDB = DBManager.openWritableDB();
			}

			final String[] PROJECTION = new String[] { DIALOG_ID, TRANSPORT, LOGIN, CONTACT_ID };
			final List<String> PROJECTION_LIST = Arrays.asList(PROJECTION);			
			final ISQLiteStatement statement = myDB.compileStatement(SQLUtils.createInsert(CONFERENCE_PARTS, PROJECTION_LIST));
			statement.setProjection(PROJECTION_LIST);
			myDB.beginTransaction();
			for (int i = 0; i < cleKeys.size(); i++) {
				String cleKey = cleKeys.get(i);
				// The transport, login and contact ID columns are each taken from the contact key
				// itself, while the dialog ID column comes from the confDialogID argument.
				String tr = String.valueOf(ContactListElement.getTrFromContactKey(cleKey));
				String lgn = ContactListElement.getLoginFromContactKey(cleKey);
				String contactId = ContactListElement.getIdFromContactKey(cleKey);
				statement.clearBindings();
				statement.bindString(DIALOG_ID, confDialogID);
				statement.bindString(TRANSPORT, tr);
				statement.bindString(LOGIN, lgn);
				statement.bindString(CONTACT_ID, contactId);
				// A failed single insert is logged and the loop carries on with the next key, so
				// one bad participant does not abort the others.
				if (statement.executeInsert() == -1) {
					Logger.w("Error occurred while saving participant cle: " + cleKey + "; tr: " + tr + "; login: " + lgn);
				}
			}
			// Reached only when no exception was thrown, so the transaction is marked successful
			// only after every insert ran.
			myDB.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e("Error in saveParticipants()", e);
			throw e;
		} finally {
			// Always ends the transaction, even after an exception, so the handle is never left
			// inside an open transaction.
			DBManager.safeEndTransaction(myDB);
			if (closeDB) {
				DBManager.safeClose(myDB);
			}
		}
	}
	
	/**
	 * Builds a fresh DialogContent from the first row matching the three keys and attaches its
	 * participants. Returns null when no row matches or when any step throws.
	 */
	public DialogContent getGroupChatDialog(char tr, String login, String id) {
		IDataBase myDB = null;
		Cursor c = null;
		DialogContent d = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(DIALOG_ID, id);
			where.put(TRANSPORT, String.valueOf(tr));
			where.put(LOGIN, login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, CONFERENCE_DIALOGS, where), null);
			if (c != null && c.moveToNext()) {
				d = new DialogContent(null, tr, login, id, "getGroupChatDialog(" + id + ")");
		
				d.setConference(true);
		
				d.setContinuable(c.getInt(c.getColumnIndex(CONTINUABLE)) == 1);
		
				d.setTopic(c.getString(c.getColumnIndex(TOPIC)));
		
				d.setHidden(c.getInt(c.getColumnIndex(HIDDEN)) == 1);
		
				d.setLastModified(c.getLong(c.getColumnIndex(LASTMODIFIED)));
				ArrayList<ContactListElement> partc = getParticipants(tr, login, id, myDB, false);
				int size = partc.size();
				for (int i = 0; i < size; i++) {
					ContactListElement cle = partc.get(i);
					// A participant missing from the contact list is added with the
					// not-from-contact-list flag, so it can still be shown and looked up by key.
					if (!IMplusApp.getContactList().contains(cle)) {
						cle.setFromCL(false);
						IMplusApp.getContactList().addElement(cle, true);
					}
					// The hasUser check keeps a participant from being added twice and the dialog
					// from being registered twice on the contact.
					if (!d.hasUser(cle)) {
						d.addUser(cle.getKey());
						cle.addDialogToList(id, d);
					}
				}
				// Clears the modified flag so that state just read from the database does not
				// count as an unsaved change.
				d.setModifided(false);
			}
		} catch (Exception e) {
			Logger.w("Error getDialog. ", e);
			return null;
		} finally {
			if (c != null) {
	       		c.close();
	        }
			DBManager.safeClose(myDB);
		}
		return d;
	}
	
	public List<DialogContent> getAllGroupChatDialogs(char tr, String login) {
		return getGroupChatDialogs(tr, login, true);
	}
	
	public List<DialogContent> getVisibleGroupChatDialogs(char tr, String login) {
		return getGroupChatDialogs(tr, login, false);
	}
	
	/**
	 * Loads every stored conference for one account. A dialog that DialogManager already holds
	 * open is updated in place rather than duplicated. On an exception, the dialogs gathered so
	 * far are returned.
	 */
	public List<DialogContent> getGroupChatDialogs(char tr, String login, boolean includeHiddenChats) {
		List<DialogContent> dialogs = new ArrayList<DialogContent>();
		IDataBase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(TRANSPORT, String.valueOf(tr));
			where.put(LOGIN, login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, CONFERENCE_DIALOGS, where), null);
			if (c != null) {
				int dialogIdIdx = c.getColumnIndex(DIALOG_ID);
				int topicIdx = c.getColumnIndex(TOPIC);
				int lmIdx = c.getColumnIndex(LASTMODIFIED);
				int continuableIndx = c.getColumnIndex(CONTINUABLE);
				int hiddenIdx = c.getColumnIndex(HIDDEN);
				while (c.moveToNext()) {
					String dlgID = c.getString(dialogIdIdx);
					String dialogKey = DialogContent.generateDialogKey(tr, login, dlgID);
					DialogContent dialog = null;
					boolean loaded = false;
					if (DialogManager.isOpen(dialogKey)) {
						dialog = DialogManager.getDialogByKey(dialogKey);
						loaded = true;
					} else {
						dialog = new DialogContent(null, tr, login, dlgID,
								"getGroupChatDialog(" + dlgID + ")");
					}
					dialog.setTopic(c.getString(topicIdx));
					dialog.setConference(true);
					dialog.setContinuable(c.getInt(continuableIndx) == 1);
					dialog.setTopic(c.getString(topicIdx));
					dialog.setHidden(c.getInt(hiddenIdx) == 1);
					// For an open dialog the timestamp only moves forward: with 500 in memory and
					// 300 stored, 500 stays; a newly built dialog always takes the stored value.
					if (!loaded || dialog.getLastModified() < c.getLong(lmIdx)) {
						dialog.setLastModified(c.getLong(lmIdx));
					}
					ArrayList<ContactListElement> partc = getParticipants(tr, login, dlgID, myDB, false);
					int size = partc.size();
					for (int i = 0; i < size; i++) {
						ContactListElement cle = partc.get(i);
						if (!IMplusApp.getContactList().contains(cle)) {
							cle.setFromCL(false);
							IMplusApp.getContactList().addElement(cle, true);
						}
						if (!dialog.hasUser(cle)) {
							dialog.addUser(cle.getKey());
							cle.addDialogToList(dlgID, dialog);
						}
					}
					// Only newly built dialogs have their modified flag cleared; an open dialog
					// keeps its own pending state.
					if (!loaded) dialog.setModifided(false);
					// Reduces to "hidden and not includeHiddenChats": hidden dialogs are skipped
					// only when hidden chats were not requested.
					if (dialog.isHidden() && !(dialog.isHidden() && includeHiddenChats)) continue;
					dialogs.add(dialog);
				}
			}
		} catch (Exception e) {
			Logger.w("Error getDialog. ", e);
		} finally {
			if (c != null) {
	       		c.close();
	        }
			DBManager.safeClose(myDB);
		}
		return dialogs;
	}
	
	/**
	 * Reads the conf_parts rows for one dialog and builds a ContactListElement from each contact
	 * ID, using the transport and login passed in. Errors are logged and rethrown; the handle is
	 * closed only when closeDB is true.
	 */
	private ArrayList<ContactListElement> getParticipants(char tr, String login, String dialogID, IDataBase myDB, boolean closeDB) throws Exception {
		ArrayList<ContactListElement> list = new ArrayList<ContactListElement>();
		Cursor c = null;
		try {
			if (myDB == null) {
				myDB = DBManager.openReadableDB();
			}
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(DIALOG_ID, dialogID);
			where.put(TRANSPORT, String.valueOf(tr));
			where.put(LOGIN, login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, CONFERENCE_PARTS, where), null);
			// Returns the empty list when the query yields no cursor.
			if (c == null)
				return list;
			 int idIndx = c.getColumnIndex(CONTACT_ID);
			 while (c.moveToNext()) {
				 	String id = c.getString(idIndx);
	        		ContactListElement cle = new ContactListElement(tr, id, login, false);
	        		list.add(cle);
	        	}
		 } catch (Exception e) {
	    	  Logger.w("Error getParticipants(). ", e);
	    	  throw e;
	     } finally {
	    	if (c != null) {
	    		c.close();
	    	}
	    	if (closeDB) {
	    		DBManager.safeClose(myDB);
	    	}
	     }
		 return list;
	}
	
	/**
	 * Loads only dialogs stored as not hidden and continuable, with the filter applied in the
	 * query, and otherwise follows the same reuse and participant steps as getGroupChatDialogs.
	 */
	public List<DialogContent> getNotHiddenGroupChats(String login, char tr) {
		List<DialogContent> dialogs = new ArrayList<DialogContent>();
		Cursor c = null;
		IDataBase myDB = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(HIDDEN, Integer.toString(0));
			where.put(CONTINUABLE, Integer.toString(1));
			where.put(LOGIN, login);
			where.put(TRANSPORT, String.valueOf(tr));
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, CONFERENCE_DIALOGS, where), null);
			if (c != null) {
				int dialogIdIdx = c.getColumnIndex(DIALOG_ID);
				int continuableIdx = c.getColumnIndex(CONTINUABLE);
				int topicIdx = c.getColumnIndex(TOPIC);
				int lmIdx = c.getColumnIndex(LASTMODIFIED);
				while (c.moveToNext()) {
					String dlgid = c.getString(dialogIdIdx);
					
					String dialogKey = DialogContent.generateDialogKey(tr, login, dlgid);
					DialogContent dialog = null;
					boolean loaded = false;
					if (DialogManager.isOpen(dialogKey)) {
						dialog = DialogManager.getDialogByKey(dialogKey);
						loaded = true;
					} else {
						dialog = new DialogContent(null, tr, login, dlgid,
								"getNotHiddenGroupChats(" + login + ", " + tr + ")");
						// Continuable and hidden are only set on newly built dialogs; an open
						// dialog keeps its own values.
						dialog.setContinuable(c.getInt(continuableIdx) == 1);
						dialog.setHidden(false);
					}
					dialog.setConference(true);
					dialog.setTopic(c.getString(topicIdx));
					long lastModified = c.getLong(lmIdx);
					if (!loaded || dialog.getLastModified() < lastModified) {
						dialog.setLastModified(lastModified);
					}
					ArrayList<ContactListElement> partc = getParticipants(tr, login, dlgid, myDB, false);
					int size = partc.size();
					for (int i = 0; i < size; i++) {
						ContactListElement cle = partc.get(i);
						if (!IMplusApp.getContactList().contains(cle)) {
							cle.setFromCL(false);
							IMplusApp.getContactList().addElement(cle, true);
						}
						if (!dialog.hasUser(cle)) {
							dialog.addUser(cle.getKey());
							cle.addDialogToList(dlgid, dialog);
						}
					}
					if (!loaded) dialog.setModifided(false);
					dialogs.add(dialog);
				}
			}
		} catch (Exception e) {
			Logger.w("Error getNotHiddenDialogs(). ", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}		
		return dialogs;
	}

	/**
	 * Sets the hidden flag on the row matching the three keys; when no row matches, nothing
	 * changes and no error is logged.
	 */
	public void updateHiddenField(String dialogId, char tr, String login, boolean hide){
		IDataBase myDB = null;
		ContentValues values = new ContentValues();
		try {
			myDB = DBManager.openWritableDB();
			values.put(HIDDEN, hide ? 1 : 0);
			DBManager.update(myDB, CONFERENCE_DIALOGS, values, DIALOG_ID + "=? AND " + TRANSPORT + "=? AND " + LOGIN + "=?", new String[] {dialogId, String.valueOf(tr), login});
		} catch (Exception e) {
			Logger.w("Error updateHiddenField(). ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Deletes the dialog row and all its participant rows, using the same three-key filter and
	 * arguments for both tables.
	 */
	public void dropDialog(DialogContent d){
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String[] s = new String[]{d.getDialogID(), String.valueOf(d.getTransport()), d.getLogin()};
			String q = DIALOG_ID +"=? AND " + TRANSPORT +"=? AND " + LOGIN +"=?";
			DBManager.delete(myDB, CONFERENCE_DIALOGS, q, s);
			DBManager.delete(myDB, CONFERENCE_PARTS, q, s);
		} catch (Exception e) {
			Logger.w("Drop dialog error :", e);
		} finally { 	
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Removes every conference and participant row stored for one login and transport.
	 */
	public void dropAccount(String login, char tr) {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String[] s = new String[]{login,""+tr};
			DBManager.delete(myDB, CONFERENCE_DIALOGS, "login=? AND tr=?", s);
			DBManager.delete(myDB, CONFERENCE_PARTS, "login=? AND tr=?", s);
		} catch (Exception e) {
			Logger.w("Drop account error :", e);
		}  finally {
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Moves a dialog row from oldId to newId. When a row with newId already exists for the same
	 * transport and login, the old row is deleted instead, so the result never has two rows for
	 * newId. Only conf_dialogs is changed.
	 */
	public void replaceDialogId(DialogContent dlg, String oldId, String newId) {
		IDataBase myDB = null;
		Cursor cursor = null;
		Cursor cursor1 = null;
		try {
			myDB = DBManager.openWritableDB();
			
			String[] s1 = new String[] {newId, Character.toString(dlg.getTransport()), dlg.getLogin()};
			cursor1 = DBManager.rawQuery(myDB, "select * from conf_dialogs where dialogID = ? and tr = ? and login = ?", s1);
			
			boolean isNewTableExists = cursor1.getCount() > 0;
			
			String[] s = new String[] {oldId, Character.toString(dlg.getTransport()), dlg.getLogin()};
			// The old row is addressed by its rowid, so only the first matching row is renamed or
			// deleted.
			cursor = DBManager.rawQuery(myDB, "select rowid from conf_dialogs where dialogID = ? and tr = ? and login = ?", s);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String row = cursor.getString(0);
				
				if (isNewTableExists) {
					String wheree = ROWID + "=" + row;
					DBManager.delete(myDB, CONFERENCE_DIALOGS, wheree, null);
				} else {
					String wheree = ROWID + "=" + row;
					ContentValues values = new ContentValues();
					values.put(DIALOG_ID, newId);
					DBManager.update(myDB, CONFERENCE_DIALOGS, values, wheree, null);
				}
			}
		} catch (Exception e) {
			Logger.w("DialogStore.replaceDialogID error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor1 != null) {
				cursor1.close();
			}
			DBManager.safeClose(myDB);
		}
	}
}
