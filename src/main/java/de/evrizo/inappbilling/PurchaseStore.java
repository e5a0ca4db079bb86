/*
 * Maps each product's stored quantity to PURCHASED or CANCELED. Every public method first calls
 * init, so the tables exist before any query. It then opens the database and closes the cursor and
 * database in finally. A read error in getInAppItemState is logged and gives CANCELED, because the
 * quantity stays 0. An error in queryAllPurchasedItems propagates to the caller. dropAllData
 * empties both tables and only logs a failure.
 */
package de.evrizo.inappbilling;

import android.database.Cursor;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.inappbilling.items.PurchaseItem;

import java.util.Vector;

/**
 * Local store of the purchases: the order history (markethistory) and, per product id, the
 * purchased quantity (marketpurchased). A product counts as purchased while its quantity is above 0.
 */
public class PurchaseStore {

	public static final String CODE = "Purchase";
	public static final int CURRENT_VERSION = 1;

	private static final String HISTORY_TABLE = "markethistory";
	private static final String PURCHASED_TABLE = "marketpurchased";

	/**
	 * Static and read only under init's class lock, so the migration runs at most once per
	 * process, even with several threads.
	 */
	private static boolean migrated = false;

	// creates the tables on first use
	private static synchronized void init() {
		if (!migrated) {
			IMplusApp.getMigrationHelper().execute(null, CODE, CURRENT_VERSION);
			// Set only after execute returns, so if the migration throws, the flag stays false and
			// the next call tries again.
			migrated = true;
		}
	}

	/**
	 * Only a positive quantity counts: 1 gives PURCHASED, while 0 or a negative count gives
	 * CANCELED.
	 */
	private static Consts.PurchaseState toState(int quantity) {
		return quantity > 0 ? Consts.PurchaseState.PURCHASED : Consts.PurchaseState.CANCELED;
	}

	public static Consts.PurchaseState getInAppItemState(String productId) {
		init();
		IDataBase myDB = null;
		Cursor c = null;
		// Stays 0 when no row matches or the query fails, so an unknown product reads as CANCELED.
		int quantity = 0;
		try {
			myDB = DBManager.openReadableDB();
			// The product id is bound as a query argument, not joined into the SQL.
			c = DBManager.rawQuery(myDB, "SELECT quantity FROM " + PURCHASED_TABLE + " WHERE _id=?", new String[] { productId });
			if (c != null && c.moveToFirst()) {
				quantity = c.getInt(0);
			}
		} catch (Exception e) {
			Logger.w("Can't read purchase state of " + productId, e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
		return toState(quantity);
	}

	// purchased if either the old or the new product id is
	public static Consts.PurchaseState getInAppItemState(String oldId, String newId) {
		// The second read runs only when the old id is not purchased, so this costs one or two
		// queries.
		if (getInAppItemState(oldId) == Consts.PurchaseState.PURCHASED) {
			return Consts.PurchaseState.PURCHASED;
		}
		return getInAppItemState(newId);
	}

	public static Vector<PurchaseItem> queryAllPurchasedItems() {
		init();
		Vector<PurchaseItem> items = new Vector<PurchaseItem>();
		IDataBase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "SELECT _id, quantity FROM " + PURCHASED_TABLE, null);
			// A null cursor gives an empty vector rather than an error.
			while (c != null && c.moveToNext()) {
				items.add(new PurchaseItem(c.getString(0), toState(c.getInt(1))));
			}
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
		return items;
	}

	/**
	 * Clears the order history as well as the quantities, so every product then reads as CANCELED.
	 */
	public static void dropAllData() {
		init();
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.delete(myDB, HISTORY_TABLE, null, null);
			DBManager.delete(myDB, PURCHASED_TABLE, null, null);
		} catch (Exception e) {
			Logger.w("Can't drop purchase data", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
