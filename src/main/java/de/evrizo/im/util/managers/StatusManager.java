/*
 * Keeps user-saved status messages in a "statuses" table, each row holding an auto-assigned id, a
 * status number and a text. One shared instance is created lazily; creating it also makes sure the
 * table exists, so each later call can open the database, run one statement or query and close it
 * again. Saving rejects the -1 status, updating falls back to inserting when no row has the given
 * id, and reading turns every row back into a StoredStatus. A default status is added once per
 * settings flag, using StoredStatus equality to avoid a duplicate.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;

public class StatusManager {
	
	public static final String STATUSES_TABLE_NAME = "statuses";
	
	/**
	 * The single instance, set by the constructor itself so getInstance returns it from then on.
	 */
	private static StatusManager instance;
	
	/**
	 * Public counters for the built-in statuses, left at zero by every method shown here.
	 */
	public static int startposBuiltInStatusesParam = 0;
	public static int countBuiltInStatusesParam = 0;
	
	/**
	 * Building the instance also creates the table if missing; any failure there is ignored.
	 */
	private StatusManager() {
		instance = this;
		initStatusDB();
	}
	
	public static StatusManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			return new StatusManager();
		}
	}
	
	private void initStatusDB() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String statement = "CREATE TABLE IF NOT EXISTS " + STATUSES_TABLE_NAME + " (id INTEGER PRIMARY KEY, status INTEGER, text VARCHAR);";
			DBManager.execSQL(myDB, statement);
		} catch (Exception e) {
			// do nothing
		} finally {
			DBManager.safeClose(myDB);
		}
	}	
	
	/**
	 * Returns false for a null status or a -1 status, or when the insert throws an SQLException;
	 * the row id comes from the INTEGER PRIMARY KEY, so the status's own id is not written.
	 */
	public boolean storeStatus(StoredStatus status){
		if(status == null) return false;
		if(status.getStatus() == -1) return false;
		IDataBase myDB = null;
		try{
			myDB = DBManager.openWritableDB();
			StringBuilder sql = new StringBuilder()
				.append("INSERT INTO ").append(STATUSES_TABLE_NAME)
					.append(" (status, text) VALUES (");
			// appendValueToSql quotes and escapes each value as an SQL literal, so text with
			// quotes in it is stored as written.
			DatabaseUtils.appendValueToSql(sql, status.getStatus());
			sql.append(", ");
			DatabaseUtils.appendValueToSql(sql, status.getText());
			sql.append(")");
			DBManager.execSQL(myDB, sql.toString());			
		}catch(SQLException e){
			Logger.w("store status Err-97. " , e);
			return false;
		} finally{
			DBManager.safeClose(myDB);
		}
		return true;
	}
	
	
	public void updateStatus(long id, Byte status, String newPsm){
		Logger.d("UpdateStatus: id=" + id + ", status=" + status + ", new psm=" + newPsm);
		// A null or -1 status leaves the table unchanged.
		if ((status == null) || (status == -1)){
			return;
		}
		IDataBase db = null;
		Cursor cursor = null;
		try{

			db = DBManager.openWritableDB();
			String qualifiedIdCondition = "ID=?";
			String[] qualifiedIdArgs = new String[] {Long.toString(id)};
	        String sql = "SELECT * FROM " + STATUSES_TABLE_NAME + 
	        		" WHERE " + qualifiedIdCondition;
			cursor = DBManager.rawQuery(db, sql, qualifiedIdArgs);
			
			// An existing row gets new text and status; otherwise a new row is inserted under a
			// fresh id, not under the requested one.
			if (cursor != null && cursor.getCount() > 0){
				ContentValues cv = new ContentValues();
				cv.put("text", newPsm);
				cv.put("status", Byte.toString(status));
				DBManager.update(db, STATUSES_TABLE_NAME, cv, qualifiedIdCondition, qualifiedIdArgs);
				Logger.d("Successfully update in DB status with id " + id + " to new psm: " + newPsm);
			} else {
				StoredStatus ststatus = new StoredStatus(-1, status, newPsm);
				storeStatus(ststatus);
			}
		} catch(SQLException e){
			Logger.w("Update status DB exception", e);
			return;
		} finally{
			if(cursor != null){
				cursor.close();
			}
			DBManager.safeClose(db);
		}		
	}	
	
	public ArrayList<StoredStatus> getStatusesFromDB(){
		ArrayList<StoredStatus> array = new ArrayList<StoredStatus>();
		IDataBase db = null;
		Cursor cursor = null;
		try{
			db = DBManager.openReadableDB();
			
			
	        String sql = "SELECT * FROM " + STATUSES_TABLE_NAME;
			cursor = DBManager.rawQuery(db, sql, null);

			int idColumnIdx = cursor.getColumnIndex("id");
			int statusColumnIdx = cursor.getColumnIndex("status");
			int textColumnIdx = cursor.getColumnIndex("text");
			
			if(cursor != null) {
				while(cursor.moveToNext()) {
					
					Long id = cursor.getLong(idColumnIdx);
					// The status column is read as a short and narrowed to byte, matching the byte
					// kept in StoredStatus.
					Byte status = (byte) cursor.getShort(statusColumnIdx);
					String text = cursor.getString(textColumnIdx);
					
					StoredStatus stStatus = new StoredStatus(id, status, text);
					array.add(stStatus);
				}
			}

		} catch(Exception e){
			// Any failure is logged, and the rows read so far are returned, possibly none.
			Logger.w("get status Err-98. " , e);
		} finally{
			if(cursor != null){
				cursor.close();
			}
			DBManager.safeClose(db);
		}
		return array;
	}	
	
	public void removeStatus(long id) {
		IDataBase myDB = null;
		try{
			myDB = DBManager.openWritableDB();
        	// Deletes the row with this id; an unknown id deletes nothing.
        	String sql = "DELETE FROM " + STATUSES_TABLE_NAME + " where id=" + id;
        	DBManager.execSQL(myDB, sql);
		}catch(Exception e){
				Logger.w("removeStatus Err-99" , e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}	
	public void removeAllStatuses() {
		IDataBase myDB = null;
		try{
			myDB = DBManager.openWritableDB();
			String sql = "DELETE FROM " + STATUSES_TABLE_NAME;
			DBManager.execSQL(myDB, sql);
		}catch(Exception e){
				Logger.w("removeStatus Err-99" , e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
	
	public void addDefaultStatus(){
		// The settings flag makes this run once; after the first call it does nothing, even if the
		// default status was later removed.
		if(!SettingsManager.getBooleanProperty("ADDDEFAULTSTATUS", false)){
			Logger.i("Add default status to DB");
			StoredStatus defaultStatus = new StoredStatus((byte) 1, "On Android with IM+");
			ArrayList<StoredStatus> array = getStatusesFromDB();
			// Uses StoredStatus equality, text plus status, so an existing row with the same text
			// and status blocks the insert whatever its id.
			if (array.indexOf(defaultStatus) == -1){
				storeStatus(defaultStatus);
			}
			SettingsManager.setBooleanProperty("ADDDEFAULTSTATUS", true);
		}
	}
}
