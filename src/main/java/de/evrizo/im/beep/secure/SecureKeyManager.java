/*
 * Keeps this account's RSA key pair and the public keys of contacts, and drives the key exchange
 * with the server. The constructor prepares the public-key table, loads or creates the own key
 * pair and registers a network listener. That listener asks for a contact's key when none is
 * cached and resends the own key when the server reports a different hash. Contact keys live in
 * two places: in memory, in two tables keyed by the contact's key string, and on disk, in the
 * publickeys table keyed by the contact's ID. readKeysFromDB moves rows from disk into memory, and
 * the parsing overload of addOrReplacePublicKeyForContact writes to both.
 */
package de.evrizo.im.beep.secure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class SecureKeyManager {

	/**
	 * Name passed to the migration helper to select the schema steps for the public-key table.
	 */
	private static final String CODE = "SecureKeyManager";

	private static final String PUBLIC_KEY_TABLE = "publickeys"; /* tab for public keys */
    /**
     * Schema version requested from the migration helper for that table.
     */
    private static final int CURRENT_VERSION = 1;

	private static final String ID = "id";
	private static final String PUBLIC_KEY = "key";
	private static final String KEY_HASH = "hash";

	// auxiliary params
	private static final String TR = "tr";
	/**
	 * Names the same column as ID. Writes use this name and the update filter uses ID.
	 */
	private static final String CONTACT_ID = "id";
	
	// public keys for contacts
	Hashtable<String, PublicKey> contactsPublicKeyTable = new Hashtable<String, PublicKey>();
	
	// padding values for public keys
	Hashtable<String, String> contactsPaddingKeyTable = new Hashtable<String, String>();

	RSASecureKeyGenerator generator;

	KeyStore store;
	
	public SecureKeyManager() {
		generator = new RSASecureKeyGenerator();
		store = KeyStore.getInstance();
		
		initPublicKeysDB();

		// The stored pair is reused only when both halves exist. If either is missing, a fresh
		// pair is generated.
		if (SettingsManager.isExistProperty("public-rsa") &&
				SettingsManager.isExistProperty("private-rsa")) {
			generator.loadKeysFromStore(store);
		} else {
			generator.generateKeys(store);
		}

		// netListener is set by a field initializer, so it is already assigned when the
		// constructor body reaches this line.
		IMplusApp.getTransport().addNetListener(netListener);
	}

	private void initPublicKeysDB() {
		try {
            IMplusApp.getMigrationHelper().execute(null, CODE, CURRENT_VERSION);
		} catch (Exception e) {
			Logger.e("Create public keys table error.", e);
		}
	}
	
	public PublicKey getPublicKeyForContact(String cleKey) {
		return contactsPublicKeyTable.get(cleKey);
	}
	
	public String getPadding(String cleKey) {
		return contactsPaddingKeyTable.get(cleKey);
	}
	
	public boolean hasKeyForUser(String cleKey) {
		
		return contactsPublicKeyTable.containsKey(cleKey);
	}
	
	/**
	 * Hashtable rejects null keys and values, so a null publicKey or paddingKey throws
	 * NullPointerException here.
	 */
	public void addOrReplacePublicKeyForContact(String cleKey, PublicKey publicKey, String paddingKey) {
		contactsPublicKeyTable.put(cleKey, publicKey);
		contactsPaddingKeyTable.put(cleKey, paddingKey);
	}
	
	/**
	 * Add a new key for user if he doesn't have it or replace the old one
	 * @param cle
	 * @param publicKeyXmlRepresantation
	 * @param keyHash
	 */
	public void addOrReplacePublicKeyForContact(ContactListElement cle, String publicKeyXmlRepresantation, String keyHash) {
		
		// generate key
		RSASecureKeyGenerator.PublicKeyRepresentation publicKey = generator.generatePublicKeyFromXMLString(publicKeyXmlRepresantation);
		
		// save the new key to DB
		try {
			// The XML is regenerated from the parsed key, so the stored text is the generator's
			// serialization rather than the received string. The row is keyed by getID(), while
			// the memory tables use getKey().
			storeKeyValuesToDB(cle.getID(), RSASecureKeyGenerator.getRSAPublicKeyAsXMLString(publicKey), keyHash);
			
			
		} catch (Exception e) {
			// A failed save is only logged. The key is still cached in memory below, so it works
			// for this session but readKeysFromDB will not find it later.
			Logger.e("Key for " + cle.getID() 
					+ " was not saved", e);
		}
		addOrReplacePublicKeyForContact(cle.getKey(), publicKey.mKey, publicKey.mPadding);
	
		
	}
	
	/**
	 * Removes the key from memory only. The database row stays and is loaded again by
	 * readKeysFromDB.
	 */
	public void removeInvalidKey(String invalidCLEKey) {
	    contactsPublicKeyTable.remove(invalidCLEKey);
	    contactsPaddingKeyTable.remove(invalidCLEKey);
	}
	
	public boolean hasKey(ContactListElement cle, String hash) {
		
		String cleHash = cle.getPublicKeyHash();
		
		// StringUtils.equals is null-safe: two nulls count as equal, while null against an empty
		// string does not.
		if (StringUtils.equals(cleHash, hash)) {
			
			return true;
		}
				
		return false;
	}
	
	public String getCurrentPublicKeyAsString() {
		return generator.getCurrentPublicKeyAsString();
	}
	
	public PrivateKey getCurrentPrivateKey() {
		return generator.getPrivateKey();
		
	}
	
	/**
	 * Deletes every contact key row, not only the rows for one contact, then drops the own pair
	 * from the key store.
	 */
	public void removeAccountPublicKeys() {
		removeAllPublicKeysFromDB();
		generator.dropKeys(store);
	}

	/**
	 * Inserts or updates the stored public key of a contact.
	 * @param id
	 * @param publicKey
	 * @param keyHash
	 */
	public void storeKeyValuesToDB(String id, String publicKey, String keyHash) {

		IDataBase myDB = null;
		Cursor c = null;

		final ContentValues values = new ContentValues();
		values.put(CONTACT_ID, id);
		// Every row is written with tr 'S', the only value readKeysFromDB selects.
		values.put(TR, String.valueOf('S'));
		values.put(PUBLIC_KEY, publicKey);
		values.put(KEY_HASH, keyHash);

		try {

			myDB = DBManager.openWritableDB();

			Hashtable<String, String> selections = new Hashtable<String, String>();
			selections.put(CONTACT_ID, id);

			String query = SQLUtils.createQuery((byte) 0,
					PUBLIC_KEY_TABLE, selections);
			c = DBManager.rawQuery(myDB, query, null);

			// A null cursor falls through to the update branch, which changes nothing if no row
			// exists.
			if (c != null && c.getCount() == 0) {
				DBManager.insert(myDB, PUBLIC_KEY_TABLE, null, values);
			} else {
				String whereID = ID + "=?";
				DBManager.update(myDB, PUBLIC_KEY_TABLE, values, whereID, new String[] { id });
			}
		} catch (Exception e) {
			Logger.w("Save public key error: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Each contact in the collection ends with either its stored hash or an empty hash, so hasKey
	 * treats a contact with no row as keyless.
	 */
	public void readKeysFromDB(Collection<ContactListElement> cleCollection, final char tr) {
		// nothing to load keys for
		if (cleCollection == null || cleCollection.isEmpty()) {
			return;
		}

		final Hashtable<String, ContactListElement> cleTable = new Hashtable<String, ContactListElement>(
				cleCollection.size(), 1f);

		// table id -> cle
		// fill table with cles and remove old publickey hashes
		for (ContactListElement cle : cleCollection) {

			if (cle == null || cle.getID() == null) {
				// incoming cle may be null
				continue;
			}

			// If two elements share an ID, only the first gets the loaded key, but all of them
			// have their hash cleared below. Example: elements A and B both have ID 7 and a row
			// exists for 7, so A gets the hash and B keeps the empty string.
			if (!cleTable.containsKey(cle.getID())) {
				cleTable.put(cle.getID(), cle);
			}

			cle.setPublicKeyHash("");
		}

		IDataBase myDB = null;
		Cursor cursor = null;

		try {
			myDB = DBManager.openReadableDB();

			// gather keys
			String sql = "SELECT * FROM " + PUBLIC_KEY_TABLE + " where " + TR
					+ "=?";
			cursor = DBManager.rawQuery(myDB, sql,
					new String[] { String.valueOf('S') });

			if (cursor != null && cursor.moveToFirst()) {
				ContactListElement cle = null;
				String key = null;
				String hash = null;
				String publicKeyID;

				final int idIdx = cursor.getColumnIndex(ID);
				final int keyIdx = cursor.getColumnIndex(PUBLIC_KEY);
				final int hashIdx = cursor.getColumnIndex(KEY_HASH);

				do {

					// get id_to, for insert keys to right chat
					publicKeyID = cursor.getString(idIdx);

					cle = cleTable.get(publicKeyID);

					if (cle != null) {
						// we found contact with a given id
						// and add a key for it

						key = cursor.getString(keyIdx);
						hash = cursor.getString(hashIdx);
						
						Logger.d("Loaded key for " + cle.getID()
								+ " value " + key);

						// set key for contact only if key is found
						if (hash != null && key != null) {
							// This goes through the parsing overload, which also writes the row
							// back through storeKeyValuesToDB.
							addOrReplacePublicKeyForContact(cle, key, hash);
							cle.setPublicKeyHash(hash);
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.w("DB access error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Static, so the table can be cleared without an instance. The null where clause deletes all
	 * rows.
	 */
	public static void removeAllPublicKeysFromDB() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.delete(myDB, PUBLIC_KEY_TABLE, null, null);
		} catch (SQLException e) {
			Logger.w("Remove Public keys err", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
	
	private final NetListener netListener = new NetListener() {
		@Override
		public void messageReceived(final Message msg, final char is_to,
				final String lgn, final String dialog_key,
				final boolean offlineSMS) {

			final ContactListElement elementByKey;

			// if message is incoming then ask
			if (msg.isIncoming()
					&& ((elementByKey = IMplusApp.getContactList()
							.getElement(msg.getKey())) != null)) {

				if (!hasKeyForUser(elementByKey.getKey())) {
					IMplusApp.getTransport().sendGetContactPublicKey(
							elementByKey.getTransport(), elementByKey.getLgn(),
							elementByKey.getID());
				}
			}
		}

		@Override
		public void contactListElementReceived(ContactListElement cle) {
			
			if (!hasKeyForUser(cle.getKey())) {
				IMplusApp.getTransport().sendGetContactPublicKey(
						cle.getTransport(), cle.getLgn(),
						cle.getID());
			}
		}

		@Override
		public void elementJoined(ContactListElement cle, String chatID,
				boolean isChat, long time) {
			if (!hasKeyForUser(cle.getKey())) {
				IMplusApp.getTransport().sendGetContactPublicKey(
						cle.getTransport(), cle.getLgn(),
						cle.getID());
			}
		}
		
		@Override
		public void connectionSuccessful(char tr, String lgn, byte status) {
			// compare hashes
			IMplusApp.getTransport().sendCheckContactPublicKey(tr, lgn, lgn, generator.getCurrentHash());
		}

		@Override
		public void securedCurrentKeyHashOnGateReceived(char tr, String lgn,
				String hashOnGate) {
			// The hashes also differ when the server returns null, so a missing key on the server
			// is answered with the current one.
			if (!StringUtils.equals(hashOnGate, generator.getCurrentHash())) {
				// send client key
				Logger.d("Client key and gate key match failed - resend new key");
				// The key is taken from the application's BEEP key manager rather than directly
				// from this instance's generator.
				IMplusApp.getTransport()
						.sendBeepClientCurrentPublicKey(
								tr,
								lgn,
								IMplusApp.getBeepKeyManager()
										.getCurrentPublicKeyAsString());
			}
		}

		@Override
		public void securedKeyAckReceived(char tr, String lgn, String hash) {
			// The acknowledged hash is saved under hash-rsa before the generator is told that the
			// key was accepted.
			SettingsManager.setStringProperty(
					"hash-rsa", hash);
			generator.keyAccepted(hash);
		}
	};
	
	public NetListener getNetListener() {
        return netListener;
    }
}
