/*
 * Purges read messages whose time-to-live has run out, removing both their database rows and the
 * encrypted files of incoming file messages. A network listener restarts a single 30-second timer
 * on every connect and every received message. When the timer fires, checkMessagesLifeTime walks
 * today's dialogs and asks the database for the newest expired message date in each. It hands that
 * cutoff to a background thread that deletes files first and rows second, then re-arms the timer,
 * so checks repeat while any dialog exists. registerNetListener must be called for the
 * event-driven restarts to happen.
 */
package de.evrizo.im.util.managers;

import android.database.Cursor;
import android.database.DatabaseUtils;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MessageLifeTimeManager {
        
    /**
     * Delay in milliseconds from a reschedule to the next check; since every connect or incoming
     * message restarts it, the check only runs after 30 s with no such event.
     */
    private static final long TTL_TIME_OUT = 30 * 1000;
    /**
     * Created eagerly when the class loads; getInstance returns this one object, so the timer and
     * listener are shared app-wide.
     */
    private static MessageLifeTimeManager instance = new MessageLifeTimeManager();
    
    /**
     * Guarded by the synchronized schedule and stop methods; at most one pending Timer exists
     * because each schedule cancels the previous one first.
     */
    private Timer lifetimer = null;

    /**
     * Both callbacks only push the next purge check 30 s into the future; nothing happens until
     * registerNetListener adds this listener to the transport.
     */
    private NetListener netListener =  new NetListener() {

        @Override
        public void connectionSuccessful(char tr, String profile, byte connectionLocation) {
            sheduleTimeLifeMessagesTimer();
        }

        @Override
        public void messageReceived(Message message, char tr, String profile, String nick, boolean push) {
            sheduleTimeLifeMessagesTimer();
        }
    };

    public void registerNetListener() {
        Logger.i("registerNetListener() for MessageManager");
        IMplusApp.getTransport().addNetListener(netListener);
    }

    public void unregisterNetListener() {
        IMplusApp.getTransport().removeNetListener(netListener);
    }

    /**
     * Cancels any pending timer, then starts a fresh one-shot Timer, which has its own thread,
     * only when DialogManager has dialogs; with no dialogs the checks stop until the next network
     * event or direct call.
     */
    public synchronized void sheduleTimeLifeMessagesTimer() {
        stopTimeLifeMessageTimer();
        if (!DialogManager.getDialogs().isEmpty()) {
            //Get time left to expand
            long timeToWait = TTL_TIME_OUT;
            if (timeToWait > 0) {
            	lifetimer = new Timer("life-timer");
            	lifetimer.schedule(new TimeLifeMessagesTask(), timeToWait);
            	Logger.d("sheduleTimeLifeMessagesTimer - set");
            }
        }
    }

    /**
     * Timer.cancel discards the scheduled task and lets the timer thread end; nulling the field
     * tells the next schedule that nothing is pending.
     */
    public synchronized void stopTimeLifeMessageTimer() {
    	if (lifetimer != null) {
    		Logger.d("stopTimeLifeMessageTimer - stop");
    		lifetimer.cancel();
    		lifetimer = null;
    	}
    }

    /**
     * Runs on the timer thread. For each of today's dialogs it derives a cutoff date and passes it
     * to the async delete; a missing contact yields cutoff 0, which the async delete ignores.
     * Re-arming at the end keeps the 30 s cycle going.
     */
    public void checkMessagesLifeTime() {
        Logger.d("checkMessagesLifeTime - start checking");

        ArrayList<String> key = DialogManager.getTodayDialogs();
        for (int i = 0; i < key.size(); i++) {
            DialogContent dg = DialogManager.getDialogByKey(key.get(i));
            // The contact list is fetched again on each pass because it may be null; a null dialog
            // or list just skips that key.
            if (dg != null && IMplusApp.getContactList() != null) {
                String clekey = dg.getCleOwnerDialog();
                ContactListElement cle = IMplusApp.getContactList().get(clekey);
                deleteMessagesWithExpandedTTLASync(cle, dg, getExpandedMessageMaxDateFromDB(cle, dg, System.currentTimeMillis()));
            }
        }
        sheduleTimeLifeMessagesTimer();
    }

    /**
     * Returns the date of the newest read message in the dialog whose read_date plus msg_ttl lies
     * before the given time, or 0 when there is none, the contact has no login, or the query
     * fails. Example: read_date 1000, msg_ttl 500, time 2000 gives expiry 1500 < 2000, so that
     * row's date counts.
     */
    private long getExpandedMessageMaxDateFromDB(ContactListElement cle, DialogContent dg, long expandedVisualMessagesMaxDate) {
        long expandedDBMessagesMaxDate = 0;
        if (cle != null && cle.getLgn() != null) {
            IDataBase myDB = null;
            Cursor c = null;
            try {
                myDB = DBManager.openReadableDB();
                
                String nick = null;
                
                // Conference messages are looked up by dialog ID, one-to-one messages by the
                // contact's short key.
                if (dg != null && dg.isConference())
                    nick = dg.getDialogID();
                else                    
                    nick = cle.getShortKey();
                
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT * FROM ").append(MessageManager.getTableName(cle.getTransport(), cle.getLgn()));
                sql.append(" WHERE ").append("login").append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(" AND ").append("dlg_id").append("=");                
                DatabaseUtils.appendValueToSql(sql, nick);
                
                // The query only fetches read rows whose read_date is already before the given
                // time; the TTL is added per row below because it can differ per message.
                sql.append(" AND ").append("read").append("=");
                DatabaseUtils.appendValueToSql(sql, "1");
                sql.append(" AND ").append("read_date").append("<");
                DatabaseUtils.appendValueToSql(sql, expandedVisualMessagesMaxDate);
                sql.append(" ORDER BY ").append("date").append(" DESC");
                
                c = DBManager.rawQuery(myDB, sql.toString(), null);
                if (c != null && c.getCount() > 0) {
                    int dateIndex = c.getColumnIndex("date");
                    int dateReadIndex = c.getColumnIndex("read_date");
                    int dateTTLIndex = c.getColumnIndex("msg_ttl");
                    while (c.moveToNext()) {                         
                        long dateExpandedMess = c.getLong(dateReadIndex) + c.getLong(dateTTLIndex);
                        if (dateExpandedMess < expandedVisualMessagesMaxDate) {
                            // Rows come newest first; keeping the largest date means what is
                            // left is the date of the newest expired row.
                            expandedDBMessagesMaxDate = Math.max(expandedDBMessagesMaxDate, c.getLong(dateIndex));
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, leaving the result at 0 so the caller deletes
                // nothing.
                Logger.e("Error in getMessagesFromDB()", e);
            } finally {
                // Cursor and database are released on every path, including after an exception.
                if (c != null) {
                    c.close();
                }
                DBManager.safeClose(myDB);
            }
        }
        return expandedDBMessagesMaxDate;
    }

    /**
     * Deletes the dialog's read rows dated at or before the cutoff, except rows with msg_status 2.
     * Because the cutoff is the date of the newest expired row, older read rows go too even if
     * their own TTL has not yet run out.
     */
    public void deleteMessagesWithExpandedTTLSync(ContactListElement cle, DialogContent dg, long expandedMessagesMaxDate) {
        if (cle != null && cle.getLgn() != null) {
            IDataBase myDB = null;
            try {
                myDB = DBManager.openWritableDB();                
                String nick = null;

                // Conference rows are matched by dialog ID, others by the contact's full key.
                if (dg != null && dg.isConference())
                    nick = dg.getDialogID();
                else
                    nick = cle.getKey();
                StringBuilder sql = new StringBuilder();
                sql.append("DELETE FROM ").append(MessageManager.getTableName(cle.getTransport(), cle.getLgn()));
                sql.append(" WHERE ").append("login").append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(" AND ").append("dlg_id").append("=");                
                DatabaseUtils.appendValueToSql(sql, nick);
                sql.append(" AND ").append("read").append("=");
                DatabaseUtils.appendValueToSql(sql, "1");
                sql.append(" AND ").append("msg_status").append("<>");
                DatabaseUtils.appendValueToSql(sql, 2);
                sql.append(" AND ").append("date").append("<=");
                DatabaseUtils.appendValueToSql(sql, expandedMessagesMaxDate);
                
                // Failures are only logged; the rows stay and are retried on the next check.
                DBManager.execSQL(myDB, sql.toString());
                Logger.d("Clean TTL Messages(): profile=" + cle.getLgn() + " key=" + cle.getShortKey());
            } catch (Exception e) {
                Logger.w("Clean TTL Messages", e);
            } finally {
                DBManager.safeClose(myDB);
            }
        }

    }
    
    /**
     * Does the file and row deletion on a new thread named clean-ttl-msgs-async, so the timer
     * thread does not wait on disk work. currentTime carries the cutoff date, not the clock; 0
     * means nothing expired, so the thread does nothing.
     */
    public void deleteMessagesWithExpandedTTLASync(final ContactListElement cle, final DialogContent dialog, final long currentTime) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                
                if (currentTime != 0) {
                	  // Files are removed first, from the in-memory messages, then the database
                	  // rows are deleted with the same cutoff.
                	  deleteFilesWithExpandedTTL(dialog, currentTime);
                	  deleteMessagesWithExpandedTTLSync(cle, dialog, currentTime);
                }
            }
        }, "clean-ttl-msgs-async");
        
        t.start();
    }

    /**
     * Works on the in-memory message list, not the database. Only incoming, read, file-type
     * messages dated up to the cutoff (the rows purged) lose their file. dialog must not be null.
     */
    protected void deleteFilesWithExpandedTTL(DialogContent dialog, long currentTime) {
		for (Message msg : dialog.getMessages()) {
			// Remove file			
			if (msg.isFileTypeMessage() && msg.isRead() && msg.isIncoming() && msg.getDate() <= currentTime) {
				EncryptedFilesManager.getInstance().deleteFile(msg.getTr(), msg.getOriginalFileName());
			}
		}		
	}

	public static MessageLifeTimeManager getInstance() {
        return instance;
    }

	/**
	 * One-shot task: each scheduled Timer runs it once, and checkMessagesLifeTime schedules the
	 * next one.
	 */
	private class TimeLifeMessagesTask extends TimerTask {

		@Override
        public void run() {
            checkMessagesLifeTime();
        }
	}
}
