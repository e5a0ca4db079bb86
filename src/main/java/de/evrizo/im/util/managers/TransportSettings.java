/*
 * Stores per-account connection settings in one table keyed by transport code and login. The
 * singleton's constructor passes the table to the app's migration helper with CURRENT_VERSION.
 * Adding or updating an account writes the row, swapping the plain password for encrypted bytes
 * when the master password setting is on. It then makes sure the account's message table exists
 * and refreshes widgets unless the bundle marks app exit, push or not-created. Deleting removes
 * the row at once and clears avatars, message and contact tables, dialogs, conferences and the
 * contact list on a background thread. Loading returns rows as column-to-value maps, and
 * re-encryption rewrites stored passwords from one cipher to another.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.avatars.AvatarManager;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.crypto.Cipher;

public class TransportSettings {
	private static TransportSettings instance = null;

	/**
	 * Passed together with CODE to the migration helper each time the singleton is built.
	 */
	public static final int CURRENT_VERSION = 18;

	public static final String TABLE_NAME = "TRANSPORT_SETTINGS";

	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String ENCRYPTEDPASSWORD = "encryptedpassword";
	public static final String AUTOCONNECT = "autoconn";
	public static final String TRANSPORT = "tr";
	public static final String EMAILNOTIF = "emailnotifications";
	public static final String HOST = "host";
	public static final String ENCODING = "encoding";
	public static final String PORT = "port";
	public static final String SSL = "ssl";
	public static final String RESOURCE = "resource";
	public static final String PRIORITY = "priority";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	public static final String JAPSERVER = "japserveryahoo";
	public static final String STATE = "state";
	public static final String BEEPSTATE = "beepstate";
	public static final String BEEPPHONE = "reallogin";
	public static final String BEEPCOUNTRYCODE = "countrycode";
	public static final String MAMBALASTMSGID = "mambalastmsgid";
	public static final String HISTORYTOKEN = "historytoken";
	public static final String SHOWMOBASOFL = "showmobileasoffline";
	public static final String RECIEVEAOLSYSTEMMSG = "recieveaolsystemmsg";
	public static final String ISINPUSH = "isinpush";
	public static final String ISOAUTHACCOUNT = "isoauth";
	public static final String EARLIERMESSAGES = "earliermessages";
	public static final String SCREEN = "screen";
	public static final String SAVEHISTORY = "savehistory";

	public static final String CODE = "Transport";

	
	/**
	 * Subset of the column names above. PASSWORD is listed, while ENCRYPTEDPASSWORD, TRANSPORT and
	 * several flag columns are not.
	 */
	public static final String[] nextConnectionParameters = new String[]{
		LOGIN, 
		PASSWORD, 
		AUTOCONNECT, 
		ENCODING, 
		HOST, 
		PORT, 
		SSL, 
		RESOURCE, 
		PRIORITY, 
		NAME, 
		STATUS, 
		JAPSERVER, 
		STATE, 
		BEEPSTATE, 
		BEEPPHONE, 
		BEEPCOUNTRYCODE,
		EARLIERMESSAGES,
		SHOWMOBASOFL,
		RECIEVEAOLSYSTEMMSG
	};

	/**
	 * Reached only through getInstance. A failure is only logged, so the instance exists even when
	 * the migration threw.
	 */
	private TransportSettings() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			IMplusApp.getMigrationHelper().execute(myDB, CODE, CURRENT_VERSION);
		} catch (Exception e) {
			Logger.e("create transport settings table error. DB: " + TABLE_NAME, e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Starts a new thread for each call and discards the boolean result. The thread reads cv and
	 * the bundle later, so the caller should not change them after this call.
	 */
	public void addOrUpdateAccountAsync(final ContentValues cv, final Bundle widgetBundles) {
		new Thread("add-update-acc") {
			@Override
			public void run() {
				addOrUpdateAccount(cv, widgetBundles);
			}
		}.start();
	}
	
	/**
	 * Returns true unless an exception or one of the early returns occurs. Insert or update is
	 * chosen by whether a row with the same transport and login already exists.
	 */
	public boolean addOrUpdateAccount(ContentValues cv, Bundle widgetBundles) {
		IDataBase myDB = null;
		Cursor c = null;
		boolean succes = true;
		boolean isUpdated = false;

		try {
			String login = cv.getAsString(LOGIN);
			String trStr = cv.getAsString(TRANSPORT);
			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(TRANSPORT, trStr);
			where.put(LOGIN, login);
			// The where table matches both transport and login. The row count of this query
			// decides between insert and update below.
			String select = SQLUtils.createQuery((byte) 0, TABLE_NAME, where);
			c = DBManager.rawQuery(myDB, select, null);

			if (c == null)
				return false;

			// With the master password on, a non-empty PASSWORD is encrypted into
			// ENCRYPTEDPASSWORD and removed from cv, so the plain text is not written. cv is
			// changed in place, and the caller sees that change.
			if (SettingsManager.getBooleanProperty("use_master_password", false)) {
				try {

					String password = cv.getAsString(PASSWORD);
					if (password != null && password.length() > 0) {
						byte[] encryptedPassword = MasterPasswordManager.getInstance().encryptString(password);
						cv.put(ENCRYPTEDPASSWORD, encryptedPassword);
						cv.remove(PASSWORD);
					}
				} catch (Exception e) {
					Logger.e("Error updating password", e);
					// Returning here still runs the finally block, so the cursor and handle are
					// closed and widgets may still be refreshed.
					return false;
				}
			}
			if (c.getCount() == 0) {
				DBManager.insertOrThrow(myDB, TABLE_NAME, "", cv);
			} else {
				String wheree = TRANSPORT + "=? AND " + LOGIN + "=?";
				DBManager.update(myDB, TABLE_NAME, cv, wheree, new String[] {trStr, login});
				isUpdated = true;
			}
			
			// The table name is built from the first character of the transport string and the
			// login. The table is created only when missing, so updating an account leaves
			// existing messages in place.
			String messageTable = MessageManager.getTableName(trStr.charAt(0), login);
			if (!SQLUtils.existsTable(messageTable)) {
				MessageManager.createMsgTable(trStr.charAt(0), login);
			}
			
			if (isUpdated) {
				Logger.d("Account updated in DB, tr:"+ trStr +"; lgn:"+ login
						+ ", bundles: "+ String.valueOf(widgetBundles)
						+ ", isinpush: "+ cv.get(ISINPUSH));
			} else {
				Logger.d("New account added to DB, tr:"+ trStr +"; lgn:"+ login);
			}
		} catch (Exception e) {
			succes = false;
			Logger.w("AddOrUpdate account error :", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);

			
			// Runs after success, failure and both early returns. Widgets are refreshed unless the
			// bundle holds any one of the three keys; a null bundle is passed on and still
			// triggers the refresh.
			boolean doWidgetUpdate = true;
			if ( widgetBundles!=null && (widgetBundles.containsKey("isAppExit") || widgetBundles.containsKey("isAppGoInPush") || widgetBundles.containsKey("isAppNotCreated"))) {
				doWidgetUpdate = false;
			}
			if ( doWidgetUpdate ) {
				IMplusApp.getInstance().updateAllWidgets(widgetBundles);
			}
		}
		return succes;
	}

	/**
	 * The row is deleted synchronously. Only if that did not throw are the account's hash cleared
	 * and related data removed, and that cleanup runs on another thread, so this method returns
	 * before it finishes.
	 */
	public static boolean deleteAccount(char tr, String login) {
		IDataBase myDB = null;
		boolean succes = true;
		try {
			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put(TRANSPORT, String.valueOf(tr));
			where.put(LOGIN, login);

			String select = SQLUtils.createQuery((byte) 1, TABLE_NAME, where);
			DBManager.execSQL(myDB, select);
		} catch (Exception e) {
			succes = false;
			Logger.e("Error delete accout :", e);
		} finally {
			DBManager.safeClose(myDB);
		}
		if (succes) {
			SettingsManager.setCleHash(TransportManager.getAccountKey(tr, login), "");
			deleteAccountRelatedData(tr, login);
		}
		return succes;
	}

	/**
	 * The order matters: contacts are read from the contact table before that table is dropped
	 * further down. Each contact's avatar is removed, and the transport is notified for contacts
	 * with online notification. The account's own avatar is stored under its login as the contact
	 * id.
	 */
	private static void deleteAccountRelatedData(final char tr, final String login) {
		Logger.d("Will clean account related data for tr:"+ tr +", lgn:"+ login);
		new Thread("delete-account-with-data") {
			@Override
			public void run() {
				int avatarsDeleted = 0;
				Logger.d("Deleting avatar files for tr:"+ tr +", lgn:"+ login);
				ArrayList<ContactListElement> elements = ContactListStore.getInstance().getContactListElementsFromDB(tr, login);
				if (elements != null) {
					for (ContactListElement cle : elements) {
						if (cle != null) {
							AvatarManager.removeAvatar(login, cle.getID(), tr);
							if (cle.hasOnlineNotification()) {
								IMplusApp.getTransport().sendFeaturesForContact(false, tr, login, cle.getID());
							}
							avatarsDeleted++;
						}
					}
				}
				Logger.d("Deleted avatars: "+ avatarsDeleted + ";  Deleting transport avatar...");
				AvatarManager.removeAvatar(login, login, tr);
				String tblName = MessageManager.getTableName(tr, login);
				SQLUtils.dropTable(tblName);
				String clTableName = ContactListStore.getTableName(tr, login);
				SQLUtils.dropTable(clTableName);

				MessageManager.getInstance().closeDialog(tr, login, false);
				DialogStore.getInstance().dropAccount(login, tr);
				ConferenceStore.getInstance().dropAccount(login, tr);
				
				IMplusApp.getContactList().clear(tr, login);
			}
		}.start();
	}

	/**
	 * Column names that are null and values that are NULL are left out of each map, so a missing
	 * key stands for a NULL column.
	 */
	public ArrayList<Hashtable<String, String>> loadAllAcounts() {
		ArrayList<Hashtable<String, String>> accounts = new ArrayList<Hashtable<String, String>>();
		IDataBase myDB = null;
		Cursor cursor = null;
		try {
			myDB = DBManager.openReadableDB();
			String select = SQLUtils.createQuery((byte) 0, TABLE_NAME, null);
			cursor = DBManager.rawQuery(myDB, select, null);
			if (cursor == null)
				return accounts;

			int columns = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				Hashtable<String, String> hash = new Hashtable<String, String>();
				for (int i = 0; i < columns; i++) {
					String key = cursor.getColumnName(i);
					if (key == null)
						continue;
					String value = cursor.getString(i);
					if (value == null)
						continue;

					hash.put(key, value);
				}
				// Beep accounts are left out of the result entirely while the app is below the
				// minimal beep version.
				if (IMplusApp.isBelowMinimalBeepVersion()) {
					if (TransportDescriptor.isBeep(hash.get(TRANSPORT).charAt(0))) {
						continue;
					}
				}
				accounts.add(hash);
			}
		} catch (Exception ex) {
			Logger.e("Error --10 ", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			DBManager.safeClose(myDB);
		}

		return accounts;
	}

	/**
	 * Reads every row into a list first and updates only after the loop, so no row is written
	 * while the cursor is still walking the table. Returns false if any step throws; updates
	 * already made before the exception stay.
	 */
	public boolean reencryptValues(Cipher decryptCipher, Cipher encryptCipher) {
		boolean result = true;
		IDataBase myDB = null;
		Cursor cursor = null;
		try {
			myDB = DBManager.openWritableDB();
			String select = SQLUtils.createQuery((byte) 0, TABLE_NAME, null);
			cursor = DBManager.rawQuery(myDB, select, null);
			ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();


			while (cursor.moveToNext()) {
				String password = cursor.getString(cursor.getColumnIndex(PASSWORD));
				byte[] encryptedPassword = null;
				int encryptedPasswordColumnIndex = cursor.getColumnIndex(ENCRYPTEDPASSWORD);
				if (encryptedPasswordColumnIndex != -1) {
					encryptedPassword = cursor.getBlob(encryptedPasswordColumnIndex);
				} else {
					Logger.e(ENCRYPTEDPASSWORD + " column not found");
				}
				String login = cursor.getString(cursor.getColumnIndex(LOGIN));
				String transport = cursor.getString(cursor.getColumnIndex(TRANSPORT));
				ContentValues values = new ContentValues();

				// Example: a row has an encrypted blob, and both ciphers are given. The blob is
				// decrypted here into PASSWORD, and the next block encrypts that password again
				// and blanks PASSWORD. With only encryptCipher, the plain PASSWORD column is
				// encrypted. With neither cipher, values stays empty and the row is skipped below.
				if (encryptedPassword != null && encryptedPassword.length > 0 && decryptCipher != null) {
					password = new String(decryptCipher.doFinal(encryptedPassword));
					values.put(PASSWORD, password);
					// When only decryption is requested, a single zero byte replaces the stored
					// blob, and the plain password is written back.
					values.put(ENCRYPTEDPASSWORD, new byte[1]);
					values.put(LOGIN, login);
					values.put(TRANSPORT, transport);
				}

				if (password != null && password.length() > 0 && encryptCipher != null) {
					encryptedPassword = encryptCipher.doFinal(password.getBytes());
					values.put(ENCRYPTEDPASSWORD, encryptedPassword);
					values.put(PASSWORD, "");
					values.put(LOGIN, login);
					values.put(TRANSPORT, transport);
				}

				valuesList.add(values);

			}

			for (ContentValues values : valuesList) {
				// Login and transport serve only as the key, so they are taken out of values
				// before the update and are not rewritten.
				if (values.size() > 0) {
					String login = values.getAsString(LOGIN);
					values.remove(LOGIN);
					String transport = values.getAsString(TRANSPORT);
					values.remove(TRANSPORT);
					// The literal "tr" is the same column name as TRANSPORT.
					String where = "tr=? AND " + LOGIN + "=?";
					DBManager.update(myDB, TABLE_NAME, values, where, new String[] {transport, login});
				}
			}

		} catch (Exception ex) {
			result = false;
			Logger.e("Error reencrypting values ", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			DBManager.safeClose(myDB);
		}
		return result;
	}

	/**
	 * Synchronized lazy creation. The first caller runs the migration on its own thread, and later
	 * callers wait on the lock while it runs.
	 */
	public synchronized static TransportSettings getInstance() {
		if (instance == null) {
			instance = new TransportSettings();
		}
		return instance;
	}
}
