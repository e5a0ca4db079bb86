/*
 * Persists each account's contact list to SQLite: BEEP accounts share the one BeepContacts table,
 * and every other account gets its own table whose name is derived from a hash of its transport
 * and login. The registered NetListener marks accounts that received list elements. When a list
 * end or a list hash arrives, it asks a per-descriptor StoreScheduler for a debounced write. That
 * write rewrites the whole table from the in-memory contact list and then saves the hash.
 * Single-field edits go through the same scheduler, run one after another on their own threads,
 * and cancel any pending full write first. Readers rebuild ContactListElements from the live table
 * or from the "_old" copy left by clear.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.database.ISQLiteStatement;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;

public class ContactListStore {

	public static final String         BEEP_TABLE_NAME          = "BeepContacts";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String GROUP_ID = "groupId";
    private static final String PSM = "psm";
    private static final String ID_IN_DEVICE_CL_STORE = "idInDeviceCLStore";
    private static final String ID2 = "id2";
    private static final String LAST_STATUS = "lastStatus";
    private static final String ONLINE_NOTIF = "onlineNotif";
    private static final String IS_FAVORITE = "isFavorite";
    private static final String IS_AUTO_OTR_ENABLE = "isAutoOTREnable";

	// Columns
    private static final String[]                  PROJECTION               = {ID, NAME, GROUP_ID, PSM, ID_IN_DEVICE_CL_STORE, ID2, LAST_STATUS, ONLINE_NOTIF, IS_FAVORITE, LAST_STATUS, IS_AUTO_OTR_ENABLE};
    /**
     * Full column set used for BEEP inserts; storeContacts binds values by these names through
     * setProjection.
     */
    private static final List<String>              PROJECTION_LIST          = Arrays.asList(PROJECTION);
    // Columns of the per-account tables, which lack idInDeviceCLStore and id2
    private static final List<String>              CL_PROJECTION_LIST       = Arrays.asList(ID, NAME, GROUP_ID, PSM, LAST_STATUS, ONLINE_NOTIF, IS_FAVORITE, IS_AUTO_OTR_ENABLE);
	// Delay before storing contacts
	private static final int           	           STORE_DELAY_MILLIS       = 2000;
	private static final String        			   BEEP_CODE                = "BeepContacts";
	private static final int           			   BEEP_CURRENT_VERSION     = 2;

    private static final String                    CONTACTS_CODE            = "Contacts";
    private static final int                       CONTACTS_CURRENT_VERSION = 4;


	// our instance
	private final static ContactListStore          instance                 = new ContactListStore();
	/**
	 * Shared by every StoreScheduler, so field updates for all accounts are serialized through
	 * this one thread reference.
	 */
	private Thread                                 updateContactThread;
	
	/**
	 * Static, so keys collected here persist across accounts and loads; it is an ArrayList, so a
	 * key read twice appears twice.
	 */
	private static final List<String> cleWithNonOfflineStatuses = new ArrayList<String>();
	
	/**
	 * One scheduler per descriptor, created lazily and never removed in this class; lookups lock
	 * on the map itself.
	 */
	Map<TransportDescriptor, StoreScheduler> storeSchedulersMap = new Hashtable<TransportDescriptor, ContactListStore.StoreScheduler>();

	/**
	 * Owns the delayed-write machinery for one account: a handler-posted debounce followed by a
	 * single-thread executor, so at most one full write for the account runs at a time.
	 */
	private class StoreScheduler {
		private TransportDescriptor    trDescriptor;
		private ExecutorService        storeThread;
		private Future                 storePending;
		private Runnable               storeTask;
		private Runnable               storeCleHashTask;

		public StoreScheduler(TransportDescriptor transportDescriptor) {
			if (transportDescriptor == null)
				throw new NullPointerException("transportDescriptor");

			this.trDescriptor = transportDescriptor;
			// One worker per account, so full stores for the same account run in submission order
			// and never overlap.
			storeThread = Executors.newSingleThreadExecutor();

			// Posted to the main handler after the delay; it only hands the heavy database work to
			// the executor, so the handler thread never writes the database.
			storeTask = new Runnable() {
				@Override
				public void run() {
					// Cancels (with interrupt) an earlier queued or running store, because the new
					// one will rewrite the whole table from fresh data anyway.
					if (storePending != null) {
						storePending.cancel(true);
					}

					try {
						// Throws RejectedExecutionException if the executor no longer accepts
						// tasks; this is caught below and logged, and the write is skipped.
						storePending = storeThread.submit(new Runnable() {
							@Override
							public void run() {
								if (trDescriptor != null) {
									ArrayList<ContactListElement> contactListElements = IMplusApp.getContactList().getContactLists(trDescriptor.getTrID(), trDescriptor.getLogin());
									Logger.d("storing contacts " + trDescriptor.getLogin() + " " + contactListElements.size() + " " + trDescriptor.getCleHash()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									storeContacts(contactListElements, trDescriptor.getTrID(), trDescriptor.getLogin());
									// Runs after storeContacts returns, and that includes the case
									// where storeContacts logged and swallowed a failure, so the
									// hash is written either way.
									storeCleHash();
								} else {
									Logger.e("trDescriptor is null"); //$NON-NLS-1$
								}
							}
						});
					} catch (RejectedExecutionException ex) {
						Logger.w("store contacts task rejected", ex); //$NON-NLS-1$
					}
				}
			};

			// Used when only a new hash arrived without list changes, so the table is left
			// untouched.
			storeCleHashTask = new Runnable() {

				@Override
				public void run() {
					storeCleHash();
				}
			};
		}

		/**
		 * Stores trDescriptor.cleHash in settings rewriting previous
		 * value for given accKey created from login and trID
		 */
		private void storeCleHash() {
			// Uses the same account key as the listener's updatedLists entries, and overwrites any
			// earlier hash for that key.
			String accKey = TransportManager.getAccountKey(trDescriptor.getTrID(), trDescriptor.getLogin());
			// Save the new cleHash
			Logger.i("Saving cleHash for accKey: " + accKey + ", newCleHash: " + trDescriptor.getCleHash()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			SettingsManager.setCleHash(accKey, trDescriptor.getCleHash());
		}

		/** Update contact */
		public void updateContact(final String id, final ContentValues args) {
			// Blocks the caller until the previous update thread (from any account) finishes, so
			// updates apply in call order; an interrupt just skips the wait.
			if (updateContactThread != null) {
				try {
					updateContactThread.join();
				} catch (InterruptedException e) {
					; // no need to handle
				}
			}

			updateContactThread = new Thread("update-contact") {//$NON-NLS-1$
				public void run() {
					// A pending full store would rewrite rows from memory, so it is cancelled
					// before this single-field change is written.
					if (storePending != null) {
						storePending.cancel(true);
					}

					try {
						updateContactInDB(trDescriptor.getTrID(), trDescriptor.getLogin(), id, args);
					} catch (RejectedExecutionException ex) {
						Logger.w("update contact task rejected", ex); //$NON-NLS-1$
					}
				}
			};

			updateContactThread.start();
		}

		/**
		 * Schedules execution of storeTask with {@value ContactListStore#STORE_DELAY_MILLIS} ms
		 * delay
		 */
		public void postDelayedStoreCles() {
			// Debounce: removing the earlier callback restarts the delay, e.g. calls at t=0 and
			// t=1500 ms give one run at about t=3500 ms.
			IMplusApp.mHandler.removeCallbacks(storeTask);
			IMplusApp.mHandler.postDelayed(storeTask, STORE_DELAY_MILLIS);
		}

		/**
		 * Schedules execution of storeCleHashTask with {@value ContactListStore#STORE_DELAY_MILLIS}
		 * ms delay
		 */
		public void postDelayedStoreCleHash() {
			IMplusApp.mHandler.removeCallbacks(storeCleHashTask);
			IMplusApp.mHandler.postDelayed(storeCleHashTask, STORE_DELAY_MILLIS);
		}
	}

	/**
	 * NetListener - manages updates of CL
	 */
	private final NetListener                      netListener              = new NetListener() {
		/**
		 * Account keys for which CL elements were received and not stored yet
		 */
		private final HashSet<String>	updatedLists	= new HashSet<String>();

		// Only elements flagged by isFromCL mark the account; the set records that a full store is
		// owed, not which elements changed.
		public void contactListElementReceived(final ContactListElement cle) {
			final String accKey = TransportManager.getAccountKey(cle.getTransport(), cle.getLgn());
			if (cle.isFromCL() && !updatedLists.contains(accKey)) {
				updatedLists.add(accKey);
			}
		}

		// The hash marks the end of a list exchange: if elements arrived, a full table write is
		// scheduled (which also saves the hash); otherwise only the hash is saved.
		public void cleHashReceived(final TransportDescriptor td) {
			char tr = td.getTrID();
			String login = td.getLogin();
			String accKey = TransportManager.getAccountKey(tr, login);
			StoreScheduler storeScheduler = getStoreScheduler(td);
			if(storeScheduler == null){
				Logger.e("cleHashReceived unable to get StoreScheduler"); //$NON-NLS-1$
			} else {
				if (updatedLists.contains(accKey)) {
					// Received some CL updates, so store the CL
					storeScheduler.postDelayedStoreCles();
					updatedLists.remove(accKey);
				} else {
					// Received only the cle hash, then only save it
					storeScheduler.postDelayedStoreCleHash();
				}
			}
		}

		// Same as a hash arrival with updates, but when nothing was received this schedules
		// nothing.
		public void contactListElementEndReceived(final TransportDescriptor td) {
			char tr = td.getTrID();
			String login = td.getLogin();
			String accKey = TransportManager.getAccountKey(tr, login);
			if (updatedLists.contains(accKey)) {
				StoreScheduler storeScheduler = getStoreScheduler(td);
				if(storeScheduler == null){
					Logger.e("cleHashReceived unable to get StoreScheduler"); //$NON-NLS-1$
				} else {
					storeScheduler.postDelayedStoreCles();
					updatedLists.remove(accKey);
				}
			}
		}

		@Override
		public void statusChanged(TransportDescriptor trDescriptor, String key, byte status, String statusMsg, String name, boolean gmail) {
			if (trDescriptor == null) {
				Logger.e("TransportDescriptor is null"); //$NON-NLS-1$
				return;
			}
			// Only BEEP accounts store on status changes; each change restarts the delayed full
			// store for that account.
			if (!TransportDescriptor.isBeep(trDescriptor.getTrID())) {
				return;
			}
			StoreScheduler storeScheduler = getStoreScheduler(trDescriptor);
            if (storeScheduler == null) {
                Logger.e("cleHashReceived unable to get StoreScheduler");
            } else {
                storeScheduler.postDelayedStoreCles();
            }
		}

		// Drops the pending mark so a later hash for this account saves just the hash unless new
		// elements arrive.
		public void transportDisconnected(final char tr, final String lgn) {
			final String accKey = TransportManager.getAccountKey(tr, lgn);
			if (updatedLists.contains(accKey)) {
				updatedLists.remove(accKey);
			}
		}

        @Override
        public void contactDeleted(final char trID, final String id, final String lgn){
            // Deletion bypasses the scheduler and removes the row right away on the calling
            // thread.
            removeContactFromDB(trID, id, lgn);
        }
	};

	/** private constructor for singleton */
	private ContactListStore() {
		// Run contact table migrations
		IDataBase myDB = null;
		// Both table migrations run before the listener is registered; a failure is logged and
		// construction still completes.
		try {
			IMplusApp.getMigrationHelper().execute(myDB, BEEP_TABLE_NAME, BEEP_CURRENT_VERSION);
            IMplusApp.getMigrationHelper().execute(myDB, CONTACTS_CODE, CONTACTS_CURRENT_VERSION);
		} catch (Exception e) {
			Logger.e("Contacts migration error.", e); //$NON-NLS-1$
		}

		// Registering here, inside the eagerly created singleton, means list events are tracked
		// from class load on.
		IMplusApp.getTransport().addNetListener(netListener);
	}

	/** Get singleton instance */
	public static ContactListStore getInstance() {
		return instance;
	}

	/**
	 * Updates Notification Type for specified contact
	 * 
	 * @param cle
	 * @param onlineNotifTypeValue
	 *            Notification Type
	 */
	public void updateContactOnlineNotifType(final ContactListElement cle, final int onlineNotifTypeValue) {
		ContentValues cv = new ContentValues();
		// All update helpers build a ContentValues with one column and pass it to updateContact,
		// which writes it asynchronously; booleans are stored as 1 or 0.
		cv.put(ONLINE_NOTIF, Integer.valueOf(onlineNotifTypeValue));
		updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), cv);
	}

	/**
	 * Updates Favorite flag for specified contact
	 * 
	 * @param cle
	 * @param isFavorite
	 *            True if Favorite, false otherwise
	 */
	public void updateContactIsFavorite(final ContactListElement cle, final boolean isFavorite) {
		ContentValues cv = new ContentValues();
		cv.put(IS_FAVORITE, Integer.valueOf(isFavorite ? 1 : 0));
		updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), cv);
	}

	/** Update last known status for specified contact */
	public void updateContactStatus(ContactListElement cle) {
		ContentValues contentValues = new ContentValues();
		// Stores the raw status byte; on load, non-BEEP rows map -1 to 6 and BEEP rows always load
		// as 1.
		contentValues.put(LAST_STATUS, Byte.valueOf(cle.getStatus()));
		updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), contentValues);
	}

	/** Update PSM for specified contact */
	public void updateContactPSM(ContactListElement cle) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(PSM, cle.getPsm());
		updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), contentValues);
	}

	/**
	 * Update Auto OTR setting for given contact
	 * 
	 * @param cle
	 * @param isAutoOTR
	 *            True if setting should be enabled/on, false otherwise
	 */
	public void updateContactAutoOTR(final ContactListElement cle, final boolean isAutoOTR) {
		ContentValues cv = new ContentValues();
		cv.put(IS_AUTO_OTR_ENABLE, Integer.valueOf(isAutoOTR ? 1 : 0));
		updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), cv);
	}

	/** Update contact in the DB */
	public void updateContact(char trId, String lgn, String id, ContentValues args) {
		// Empty strings are rejected like null: an empty lgn or id throws NullPointerException.
		if (StringUtils.isEmpty(lgn)) {
			throw new NullPointerException("lgn");
		} else if (StringUtils.isEmpty(id)) {
			throw new NullPointerException("id");
		} else if (args == null) {
			throw new NullPointerException("args");
		}

		// If no descriptor is known for this account, the update is dropped without an error to
		// the caller.
		StoreScheduler storeScheduler = getStoreScheduler(trId, lgn);
		if (storeScheduler != null) {
			storeScheduler.updateContact(id, args);
		}
	}

	/**
	 * First searches existing schedulers by transport id and login; only if none matches does it
	 * ask the transport for a descriptor, which may be null.
	 */
	private StoreScheduler getStoreScheduler(char trId, String lgn) {
		StoreScheduler storeScheduler = null;
        synchronized (storeSchedulersMap) {
        for (TransportDescriptor transportDescriptor : storeSchedulersMap.keySet()) {
            if (transportDescriptor.getTrID() == trId &&
            	transportDescriptor.getLogin().equals(lgn)) {
            	return getStoreScheduler(transportDescriptor);
            }
        }
        }

        TransportDescriptor transportDescriptor = IMplusApp.getTransport().getDescriptor(trId, lgn);
        if (transportDescriptor == null) {
        	Logger.e("Transport descriptor is null " + trId + "  " + lgn); //$NON-NLS-1$
        }
        else {
		storeScheduler = getStoreScheduler(transportDescriptor);
        }
        
		return storeScheduler;
	}

	private StoreScheduler getStoreScheduler(TransportDescriptor transportDescriptor) {
		if (transportDescriptor == null) {
			throw new NullPointerException();
		}
		synchronized (storeSchedulersMap) {
			// The check and the insert happen under the same lock, so concurrent callers never
			// create two schedulers for one descriptor.
			if (!storeSchedulersMap.containsKey(transportDescriptor)) {
				storeSchedulersMap.put(transportDescriptor, new StoreScheduler(transportDescriptor));
			}
		}
		return storeSchedulersMap.get(transportDescriptor);
	}

    /**
     * Create BEEP Table
     */
    public void createBeepTable() {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // Holds all columns of both kinds of table; the primary key with ON CONFLICT REPLACE
            // makes a second insert of an id replace the first.
            String query = "CREATE TABLE IF NOT EXISTS BeepContacts (id VARCHAR, name VARCHAR, groupId VARCHAR, onlineNotif INTEGER, isFavorite INTEGER, lastStatus INTEGER, psm VARCHAR, isAutoOTREnable INTEGER, idInDeviceCLStore INTEGER, id2 VARCHAR, PRIMARY KEY (id) ON CONFLICT REPLACE);";
            DBManager.execSQL(myDB, query);
            Logger.i("Creating sqlite table: " + BEEP_TABLE_NAME);
            DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS " + BEEP_TABLE_NAME + "_indx ON " + BEEP_TABLE_NAME + " (" + ID + ");");
            Logger.i("Creating sqlite index: " + (BEEP_TABLE_NAME + "_indx"));
            // Records the current version so the migration helper sees the freshly created table
            // as up to date.
            IMplusApp.getMigrationHelper().updateDbVersion(BEEP_TABLE_NAME, BEEP_CURRENT_VERSION);
        } catch (Exception e) {
            Logger.e("Create beep contact list table error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

	/** Create table if it doesn't exist yet */
	public void createCLTableIfNotExists(char trID, String lgn) {
		// This is the only path in this class that recreates a per-account table after clear has
		// renamed it away.
		String tableName = getTableName(trID, lgn);
		if (!SQLUtils.existsTable(tableName)) {
			createCLTable(trID, lgn);
		}
	}

	/**
	 * Create contact list table for given transport and login
	 * 
	 * @param trID
	 * @param login
	 */
	public void createCLTable(char trID, String login) {
		// BEEP accounts share one table made by createBeepTable, so nothing is created per login.
		if (TransportDescriptor.isBeep(trID)) {
			// BEEP table is created by createBeepTable
			Logger.i("Creating of CL table for BEEP is skipped, it should be created by default");
			return;
		}

		IDataBase myDB = null;
		String tableName = ContactListStore.getTableName(trID, login);
		try {
			myDB = DBManager.openWritableDB();
			StringBuilder b = new StringBuilder();
			// Per-account tables omit idInDeviceCLStore and id2; readers detect this through a
			// column index of -1.
			b.append("CREATE TABLE IF NOT EXISTS ").append(tableName)
					.append("(id VARCHAR, name VARCHAR, groupId VARCHAR, onlineNotif INTEGER, isFavorite INTEGER,"
							+ "lastStatus INTEGER, psm VARCHAR, isAutoOTREnable INTEGER, PRIMARY KEY (id) ON CONFLICT REPLACE );");

			DBManager.execSQL(myDB, b.toString());

			DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS " + tableName + "_indx ON " + tableName + " (id);");
		} catch (Exception e) {
			Logger.w("Can't create table " + tableName + ", error: " + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/** Generate table name by given transport and login */
	public static String getTableName(final char trID, final String login) {
		// Every BEEP login maps to the same table name, so per-login operations on BEEP touch all
		// BEEP rows.
		if (TransportDescriptor.isBeep(trID)) {
			// one table for all BEEP contacts
			return BEEP_TABLE_NAME;
		} else {
			// The char and the strings concatenate as text, e.g. trID 'x' with login "bob" hashes
			// "x;bob".
			int hash = (trID + ";" + login).hashCode();
			String accountHash = String.valueOf(hash);
			// A minus sign is replaced by an underscore prefix, e.g. hash -123 gives "CL__123" and
			// 456 gives "CL_456"; for Integer.MIN_VALUE the negation overflows and stays negative,
			// giving "CL__-2147483648".
			if (hash < 0) {
				hash *= -1;
				accountHash = "_" + hash;
			}

			return "CL_" + accountHash; //$NON-NLS-1$
		}
	}

	private void updateContactInDB(final char trId, final String lgn, final String id, final ContentValues args) {
		IDataBase myDB = null;
		String tableName = getTableName(trId, lgn);
		try {
			myDB = DBManager.openWritableDB();
			// A missing table (for example after clear) makes the update a silent no-op.
			if (SQLUtils.existsTable(tableName)) {
				myDB.beginTransaction();
				// Matches on id only; when no row matches, nothing changes and nothing is logged.
				DBManager.update(myDB, tableName, args, "id=?", new String[]{id});
				myDB.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.e("Error in updateContactsInDB()", e); //$NON-NLS-1$
		} finally {
			DBManager.safeEndTransaction(myDB);
			DBManager.safeClose(myDB);
		}
    }

	/**
	 * Replaces the table's contents in one transaction; any exception leaves the transaction
	 * unmarked, so the delete and inserts are not committed together.
	 */
	public void storeContacts(ArrayList<ContactListElement> contactListElements, char trID, String lgn) {
		Logger.i("storeContacts: size = " + contactListElements.size()); //$NON-NLS-1$
		IDataBase myDB = null;
		ISQLiteStatement statement = null;
		try {
			myDB = DBManager.openWritableDB();
			myDB.beginTransaction();
			String tableName = getTableName(trID, lgn);
			// Clears all rows first, so contacts missing from the list are removed; for BEEP this
			// clears rows of every BEEP login.
			DBManager.execSQL(myDB, "DELETE FROM " + tableName);
			// BEEP tables have the extra columns; binding a missing column name on a per-account
			// table would fail the statement.
			List<String> projection = TransportDescriptor.isBeep(trID) ? PROJECTION_LIST : CL_PROJECTION_LIST;
			statement = myDB.compileStatement(SQLUtils.createInsert(tableName, projection));
			statement.setProjection(projection);
			for (ContactListElement cle : contactListElements) {
				// Elements not flagged by isFromCL are never persisted.
				if (cle.isFromCL()) {
					// Clears values left from the previous element; for BEEP rows the
					// notification, favorite and auto-OTR columns are not bound again.
					statement.clearBindings();
					statement.bindString(ID, cle.getID());
					statement.bindString(NAME, cle.getName());
					statement.bindString(GROUP_ID, cle.getGroupID());
					statement.bindString(PSM, cle.getPsm());
					if (TransportDescriptor.isBeep(trID)) {
						statement.bindString(ID_IN_DEVICE_CL_STORE, String.valueOf(cle.getIdInDeviceCLStore()));
						statement.bindString(ID2, cle.getID2());
						statement.bindString(LAST_STATUS, String.valueOf(cle.getStatus()));
					} else {
						statement.bindString(ONLINE_NOTIF, cle.hasOnlineNotification() ? String.valueOf(1) : String.valueOf(0));
						statement.bindString(IS_FAVORITE, cle.getIsFavorite() ? "1" : "0");
						statement.bindString(LAST_STATUS, String.valueOf(cle.getStatus()));
						statement.bindString(IS_AUTO_OTR_ENABLE, cle.isAutoOTREnable() ? "1" : "0");
					}
					// A failed insert is only logged; the loop continues and the rest of the rows
					// are still committed.
					if (statement.executeInsert() == -1) {
						Logger.w("Error occurred while storing contact cle: " + cle.getKey() + "; tr: " + cle.getTransport() + "; login: " + cle.getLgn());
					}
				}
			}
			myDB.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e("Error in storeContacts()", e); //$NON-NLS-1$
		} finally {
			DBManager.safeCloseStatment(statement);
			DBManager.safeEndTransaction(myDB);
			DBManager.safeClose(myDB);
		}
	}

	public int cleDBCount(final char tr, final String login) {
		// An empty suffix counts every row of the table.
		return cleDBCount(tr, login, "");
	}

	public int cleDBCount(final char tr, final String login, final String where) {
		IDataBase myDB = null;
		String tableName = getTableName(tr, login);
		int cleCount = 0;
		try {
			myDB = DBManager.openReadableDB();
			if (SQLUtils.existsTable(tableName)) {
				// The suffix is appended directly after the table name, so it must start with a
				// space, e.g. " WHERE isFavorite=1".
				String sql = "SELECT COUNT(*) FROM " + tableName + where;
				ISQLiteStatement statement = DBManager.compileStatement(myDB, sql);
				if (statement != null) {
					// Stays 0 when the table is missing, the statement cannot be compiled, or the
					// query throws.
					cleCount = (int) statement.simpleQueryForLong();
					statement.close();
				}
			}
		} catch (Exception e) {
			Logger.w("count CLE in DB error. DB: " + tableName, e); //$NON-NLS-1$
		} finally {
			DBManager.safeClose(myDB);
		}
		return cleCount;
	}

	public ArrayList<ContactListElement> getContactListElementsFromDB(char tr, String login) {
		String tableName = getTableName(tr, login);
		String query = "SELECT * FROM " + tableName;
		return getContactListElementsFromDB(tr, login, tableName, query);
	}

    /**
     * Returns an empty list when the table does not exist and null when reading fails, so callers
     * must handle both.
     */
    public ArrayList<ContactListElement> getContactListElementsFromDB(char trID, String login, String tableName, String query) {
		ArrayList<ContactListElement> cles = new ArrayList<ContactListElement>();
		IDataBase myDB = null;
		Cursor c = null;
		if (SQLUtils.existsTable(tableName)) {
			try {
				myDB = DBManager.openReadableDB();
				c = DBManager.rawQuery(myDB, query, null);
				if (c != null) {
					// Columns absent from the table give -1; id, name and groupId are read
					// unconditionally, while the later optional setters are skipped on -1.
					int idIdx = c.getColumnIndex(ID);
					int nameIdx = c.getColumnIndex(NAME);
					int groupIdIdx = c.getColumnIndex(GROUP_ID);
					int onlineNotifIdx = c.getColumnIndex(ONLINE_NOTIF);
					int isFavoriteIdx = c.getColumnIndex(IS_FAVORITE);
					int lastStatusIdx = c.getColumnIndex(LAST_STATUS);
					int psmIdx = c.getColumnIndex(PSM);
					int idInDeviceCLStoreIdx = c.getColumnIndex(ID_IN_DEVICE_CL_STORE);
					int id2Idx = c.getColumnIndex(ID2);
					int isAutoOTRIdx = c.getColumnIndex(IS_AUTO_OTR_ENABLE);

					while (c.moveToNext()) {
						String id = c.getString(idIdx);
						String name = c.getString(nameIdx);
						String groupId = c.getString(groupIdIdx);

						ContactListElement cle = new ContactListElement(trID, id, login, true);
						cle.setName(name);
						cle.setGroupID(groupId);

						if (psmIdx != -1) {
							cle.setPsm(c.getString(psmIdx));
						}

						byte status;
						// For BEEP the stored lastStatus is ignored and every contact loads with
						// status 1; elsewhere a stored -1 becomes 6.
						if (TransportDescriptor.isBeep(trID)) {
							status = 1;
						} else {
							status = (byte) (c.getInt(lastStatusIdx));
							if (status == -1) {
								status = 6;
							}
						}

						// Recorded before setStatus, and every row loaded before the first list
						// end is received is checked.
						addCleKey(cle.getKey(), status);
						cle.setStatus(status, false);
						if (idInDeviceCLStoreIdx != -1) {
							cle.setIdInDeviceCLStore(c.getInt(idInDeviceCLStoreIdx));
						}
						if (id2Idx != -1) {
							cle.setID2(c.getString(id2Idx));
						}
						if (onlineNotifIdx != -1) {
							cle.setHasOnlineNotification(c.getInt(onlineNotifIdx) == 1);
						}
						if (isFavoriteIdx != -1) {
							cle.setIsFavorite(c.getInt(isFavoriteIdx) == 1);
						}
						if (isAutoOTRIdx != -1) {
							cle.setAutoOTREnable(c.getInt(isAutoOTRIdx) == 1);
						}
						cles.add(cle);
					}
				}
			} catch (Exception e) {
				Logger.w("get CLE from DB Err-94. DB: " + tableName, e); //$NON-NLS-1$
				// Returning null discards any rows already read; the finally block still closes
				// the cursor and database.
				return null;
			} finally {
				if (c != null) {
					c.close();
				}
				DBManager.safeClose(myDB);
			}
		}
		return cles;
	}

	/** Remove contact from the DB */
	private void removeContactFromDB(final char tr, final String id, final String login) {
		IDataBase database = null;
		try {
			database = DBManager.openWritableDB();
			String tableName = getTableName(tr, login);
			String[] whereArgs = new String[]{id};
			DBManager.delete(database, tableName, "id=?", whereArgs);
		} catch (Exception e) {
			Logger.w("Rem Contact: ", e); //$NON-NLS-1$
		} finally {
			DBManager.safeClose(database);
		}
	}

	/** Drop the previous "_old" table and rename the current table to it */
	public void clear(final char tr, final String login) {
		// Any earlier "_old" table is dropped first so the rename has a free target; the live
		// table is gone afterwards until it is recreated.
		String tableName = getTableName(tr, login);
		SQLUtils.dropTable(tableName + "_old");
		SQLUtils.renameTable(tableName, tableName + "_old");
	}

	/**
	 * Delete all rows of the BEEP contact list table
	 */
	public void clearBeepTable() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openReadableDB();
			String sql = "DELETE FROM " + BEEP_TABLE_NAME;

			DBManager.execSQL(myDB, sql);
		} catch (Exception e) {
			Logger.e("Can't clear " + BEEP_TABLE_NAME, e); //$NON-NLS-1$
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/** Drop BEEP table */
	public void dropBeepTable() {
		SQLUtils.dropTable(BEEP_TABLE_NAME);
	}

	private void addCleKey(String cleKey, byte status) {
		// Collects only while the first list end is not yet received, and only statuses other than
		// 6.
		if (!ContactList.isReceivedFirstEnd() && status != 6) {
			cleWithNonOfflineStatuses.add(cleKey);
		}
	}

	public static List<String> getCleWithNonOfflineStatuses() {
		// Returns the live static list, so callers see later additions and can change it.
		return cleWithNonOfflineStatuses;
	}

	public ContactListElement getContactListElementFromOldDB(final char trID, final String lgn, final String cleId) {
		// Reads from the copy that clear leaves behind.
		String tableName = getTableName(trID, lgn) + "_old";

		IDataBase myDB = null;
		Cursor c = null;
		ContactListElement cle = null;

		// Returns null without opening the database when no "_old" table exists.
		if (!SQLUtils.existsTable(tableName)) {
			return null;
		}

		try {
			myDB = DBManager.openReadableDB();

			Hashtable<String, String> bindings = new Hashtable<String, String>();
			bindings.put(ID, cleId);
			// Selects by id only; the query is built from the bindings table and has no separate
			// arguments.
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, tableName, bindings), null);
			if (c != null) {
				int idIdx = c.getColumnIndex(ID);
				int nameIdx = c.getColumnIndex(NAME);
				int groupIdIdx = c.getColumnIndex(GROUP_ID);
				int onlineNotifIdx = c.getColumnIndex(ONLINE_NOTIF);
				int isFavoriteIdx = c.getColumnIndex(IS_FAVORITE);
				int lastStatusIdx = c.getColumnIndex(LAST_STATUS);
				int psmIdx = c.getColumnIndex(PSM);
				int idInDeviceCLStoreIdx = c.getColumnIndex(ID_IN_DEVICE_CL_STORE);
				int id2Idx = c.getColumnIndex(ID2);
				int isAutoOTRIdx = c.getColumnIndex(IS_AUTO_OTR_ENABLE);

				// Only the first matching row is used; with no match the method returns null.
				if (c.moveToNext()) {
					String id = c.getString(idIdx);
					String name = c.getString(nameIdx);
					String groupId = c.getString(groupIdIdx);

					cle = new ContactListElement(trID, id, lgn, true);
					cle.setName(name);
					cle.setGroupID(groupId);

					if (psmIdx != -1) {
						cle.setPsm(c.getString(psmIdx));
					}

					byte status;
					if (TransportDescriptor.isBeep(trID)) {
						status = 1;
					} else {
						status = (byte) (c.getInt(lastStatusIdx));
						if (status == -1) {
							status = 6;
						}
					}

					// Loading from the old table also feeds cleWithNonOfflineStatuses, with the
					// same status rules as the live-table reader.
					addCleKey(cle.getKey(), status);
					cle.setStatus(status, false);
					if (idInDeviceCLStoreIdx != -1) {
						cle.setIdInDeviceCLStore(c.getInt(idInDeviceCLStoreIdx));
					}
					if (id2Idx != -1) {
						cle.setID2(c.getString(id2Idx));
					}
					if (onlineNotifIdx != -1) {
						cle.setHasOnlineNotification(c.getInt(onlineNotifIdx) == 1);
					}
					if (isFavoriteIdx != -1) {
						cle.setIsFavorite(c.getInt(isFavoriteIdx) == 1);
					}
					if (isAutoOTRIdx != -1) {
						cle.setAutoOTREnable(c.getInt(isAutoOTRIdx) == 1);
					}
				}
			}
		} catch (Exception e) {
			Logger.w("get CLE from DB Err-94. DB: " + tableName, e); //$NON-NLS-1$
			cle = null;
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}

		return cle;
	}
}
