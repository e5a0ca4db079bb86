/*
 * Persists chat dialogs in the persist_dialogs table and rebuilds DialogContent objects from it;
 * each row holds a dialog id, the owner contact's id and name, login, transport, topic and
 * last-modified time. A lazily created singleton runs the table migration once. Saving, dropping
 * and id replacement go through that instance, while listing and existence checks are static. Each
 * method opens its own connection through DBManager and closes it, and any cursor, in a finally
 * block, so calls share no database state. Reading rows back creates contact-list elements for
 * contacts not yet known and links each one to its dialog in both directions.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DialogStore {

    /**
     * Passed with CURRENT_VERSION to the migration helper in the constructor to identify this
     * store's schema.
     */
    public static final String CODE = "Dialogs";

    public static final int CURRENT_VERSION = 2;

    /**
     * Column names of persist_dialogs; the same constants serve as ContentValues keys on write and
     * as WHERE keys in the query dictionaries.
     */
    public static final String DIALOG_ID = "dialogid";
    public static final String CONTACT_ID = "contactid";
    public static final String CONTACT_NAME = "contactname";
    public static final String TOPIC = "topic";
    public static final String LOGIN = "login";
    public static final String TRANSPORT = "tr";
    public static final String LASTMODIFIED = "lastmodified";
    /**
     * SQLite's implicit row identifier, used by replaceDialogIdInDB to address one exact row.
     */
    public static final String ROWID = "rowid";
    public static final String PERSIST_DIALOGS = "persist_dialogs";

    private static DialogStore instance;

    /**
     * Synchronized so that concurrent first calls create only one instance and the migration runs
     * only once.
     */
    public static synchronized DialogStore getInstance() {
        if (instance == null) {
            instance = new DialogStore();
        }
        return instance;
    }

    /**
     * Brings the table to CURRENT_VERSION; a failure is only logged, so the instance is still
     * created and later queries report their own errors.
     */
    private DialogStore() {
        final IDataBase db = null;
        try {
            IMplusApp.getMigrationHelper().execute(db, CODE, CURRENT_VERSION);
        } catch (final Exception ex) {
            Logger.w("Create dialogs table error.", ex);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Writes the dialog as an insert or an update keyed by its dialog id, and returns true only
     * when that write finished without an exception. It returns false without touching the
     * database when the dialog, its id or its owner key is missing, or when the owner is not in
     * the contact list, because the row needs the owner's id and name.
     */
    public boolean saveDialog(final DialogContent dialog) {
        if (dialog == null) {
            return false;
        }
        IDataBase db = null;
        Cursor cur = null;
        final ContentValues cv = new ContentValues();
        String dlgId = dialog.getDialogID();
        if (dlgId == null) {
            Logger.w("dlgID is NULL, skip saving dialog: " + dialog);
            return false;
        }
        cv.put(DIALOG_ID, dlgId);
        String cleOwnerDialog = dialog.getCleOwnerDialog();
        if (StringUtils.isEmpty(cleOwnerDialog)) {
            Logger.w("cleOwner is NULL, skip saving dialog: " + dialog);
            return false;
        }
        ContactListElement cle = IMplusApp.getContactList().get(cleOwnerDialog);
        if (cle == null) {
            Logger.w("cle is NULL, skip saving dialog: " + dialog);
            return false;
        }
        final String topic = dialog.getTopic();
        // An empty topic is left out of the values, so an update keeps the stored topic instead of
        // blanking it.
        if (StringUtils.isNotEmpty(topic)) {
            cv.put(TOPIC, topic);
        }

        cv.put(CONTACT_ID, cle.getID());
        cv.put(CONTACT_NAME, cle.getName());
        cv.put(LOGIN, dialog.getLogin());
        // The transport char is stored as a one-character string, the same form that getDialog and
        // getDialogs use in their lookups.
        cv.put(TRANSPORT, String.valueOf(dialog.getTransport()));
        cv.put(LASTMODIFIED, dialog.getLastModified());
        try {

            db = DBManager.openWritableDB();

            final Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put(DIALOG_ID, dlgId);

            // Existence is checked by dialog id alone, matching the WHERE clause of the update
            // below.
            final String querySelect = SQLUtils.createQuery((byte) 0, PERSIST_DIALOGS, dictionary);
            cur = DBManager.rawQuery(db, querySelect, null);

            // Inserts only when the query returned zero rows; a null cursor falls through to the
            // update.
            if (cur != null && cur.getCount() == 0) {
                DBManager.insert(db, PERSIST_DIALOGS, null, cv);
            } else {
                final String wheree = DIALOG_ID + "=?";
                DBManager.update(db, PERSIST_DIALOGS, cv, wheree, new String[]{dlgId});
            }
            return true;
        } catch (final Exception ex) {
            Logger.w("Save dialog error: ", ex);
            return false;
        } finally {
            if (cur != null) {
                cur.close();
            }
            DBManager.safeClose(db);
        }
    }

    /**
     * Loads the row that matches id, transport and login and builds a fresh DialogContent from it,
     * returning null when no row matches or any step throws. The owner contact is rebuilt from the
     * stored id and name and added to the contact list if absent, marked as not from the list. It
     * is then tied to the dialog in both directions, and the result is marked unmodified because
     * it equals the stored state.
     */
    public DialogContent getDialog(final char tr, final String login, final String dialogID) {
        IDataBase db = null;
        Cursor cur = null;
        DialogContent ret = null;

        try {
            db = DBManager.openReadableDB();

            final Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put(DIALOG_ID, dialogID);
            dictionary.put(TRANSPORT, String.valueOf(tr));
            dictionary.put(LOGIN, login);

            final String queryselect = SQLUtils.createQuery((byte) 0, PERSIST_DIALOGS, dictionary);
            cur = DBManager.rawQuery(db, queryselect, null);

            // Only the first matching row is used.
            if (cur != null && cur.moveToNext()) {
                final int posId = cur.getColumnIndex(CONTACT_ID);
                final int posName = cur.getColumnIndex(CONTACT_NAME);
                final int posLastmodified = cur.getColumnIndex(LASTMODIFIED);
                final String id = cur.getString(posId);
                final String name = cur.getString(posName);
                ret = new DialogContent(null, tr, login, dialogID, "getDialog(" + dialogID + ")");
                ret.setTopic(cur.getString(cur.getColumnIndex(TOPIC)));
                ret.setLastModified(cur.getLong(posLastmodified));

                final ContactListElement cle = new ContactListElement(tr, id, login, name, (byte) 6,
                        null, false, false);
                if (!IMplusApp.getContactList().contains(cle)) {
                    cle.setFromCL(false);
                    IMplusApp.getContactList().addElement(cle,true);
                }
                if (!ret.hasUser(cle)) {
                    ret.addUser(cle.getKey());
                    cle.addDialogToList(dialogID, ret);
                }
                ret.setModifided(false);
            }
        } catch (final Exception ex) {
            Logger.w("Can't read dialog from DB ", ex);
            ret = null;
        } finally {
            try {
                if (cur != null) {
                    cur.close();
                }
                DBManager.safeClose(db);
            } catch (final Exception ex) {
                Logger.w("Can't read dialog from DB ", ex);
            }
        }
        return ret;
    }

    /**
     * Returns every stored dialog for one login and transport, reusing the in-memory dialog when
     * DialogManager reports it open so callers get that same object. An error is logged, and the
     * method returns the dialogs gathered so far, which may be an empty list.
     */
    public static List<DialogContent> getDialogs(final String login, final char tr) {
        final List<DialogContent> ret = new ArrayList<DialogContent>();
        IDataBase db = null;
        Cursor cur = null;

        try {
            db = DBManager.openReadableDB();
            final Hashtable<String, String> dictionary = new Hashtable<String, String>();
            dictionary.put(LOGIN, login);
            dictionary.put(TRANSPORT, String.valueOf(tr));

            final String querySelect = SQLUtils.createQuery((byte) 0, PERSIST_DIALOGS, dictionary);
            cur = DBManager.rawQuery(db, querySelect, null);

            if (cur != null) {
                final int posDialogId = cur.getColumnIndex(DIALOG_ID);
                final int posId = cur.getColumnIndex(CONTACT_ID);
                final int posName = cur.getColumnIndex(CONTACT_NAME);
                final int posTopic = cur.getColumnIndex(TOPIC);
                final int posLastmodified = cur.getColumnIndex(LASTMODIFIED);
                while (cur.moveToNext()) {

                    final String dlgid = cur.getString(posDialogId);
                    final String dialogKey = DialogContent.generateDialogKey(tr, login, dlgid);
                    DialogContent dlg = null;
                    boolean dialogExist = false;
                    if (DialogManager.isOpen(dialogKey)) {
                        dlg = DialogManager.getDialogByKey(dialogKey);
                        dialogExist = true;
                    } else {
                        dlg = new DialogContent(null, tr, login, dlgid, "getDialogs(" + login + ", " + tr + ")");
                    }
                    // The topic is overwritten from the row even for a dialog that is already
                    // open.
                    dlg.setTopic(cur.getString(posTopic));
                    long lastModified = cur.getLong(posLastmodified);
                    // A reused open dialog only moves its time forward: with 2000 in memory and
                    // 1500 stored it keeps 2000, and with 2500 stored it takes 2500. A new dialog
                    // always takes the stored value.
                    if (!dialogExist || dlg.getLastModified() < lastModified) {
                        dlg.setLastModified(lastModified);
                    }
                    final String id = cur.getString(posId);
                    final String name = cur.getString(posName);
                    final ContactListElement cle = new ContactListElement(tr, id, login, name,
                            (byte) 6, null, false, false);
                    if (!IMplusApp.getContactList().contains(cle)) {
                        IMplusApp.getContactList().addElement(cle,true);
                    }
                    if (!dlg.hasUser(cle)) {
                        dlg.addUser(cle.getKey());
                        cle.addDialogToList(dlgid, dlg);
                    }
                    // Unlike getDialog, this also sets the owner contact on the dialog.
                    dlg.setCleOwnerDialog(cle);
                    // Only new dialogs are marked unmodified, so an open dialog keeps its modified
                    // flag.
                    if (!dialogExist) {
                        dlg.setModifided(false);
                    }
                    ret.add(dlg);
                }
            }
        } catch (final Exception ex) {
            Logger.w("Error getDialogs(). ", ex);
        } finally {
            try {
                DBManager.safeClose(db);
                if (cur != null) {
                    cur.close();
                }
            } catch (final Exception ex) {
                Logger.w("getDialogs(), try close db connections.", ex);
            }
        }
        return ret;
    }

    /**
     * Deletes by dialog id alone, across all logins and transports; a failure is only logged, and
     * the debug line below is written either way.
     */
    public void dropDialog(final DialogContent dialog) {
        IDataBase db = null;
        try {
            db = DBManager.openWritableDB();
            final String where = DIALOG_ID + "=?";
            final String[] whereArgs = {dialog.getDialogID()};
            DBManager.delete(db, PERSIST_DIALOGS, where, whereArgs);
        } catch (final Exception e) {
            Logger.w("Drop dialog error: ", e);
        } finally {
            DBManager.safeClose(db);
        }
        Logger.d("Dialog with dlgId: " + dialog.getDialogID() + " was remove from DB");
    }

    /**
     * Removes all dialog rows of one account; tr + "" yields the same one-character string that
     * saveDialog stored.
     */
    public void dropAccount(final String login, final char tr) {
        IDataBase db = null;
        try {
            db = DBManager.openWritableDB();
            final String where = LOGIN + "=? AND " + TRANSPORT + "=?";
            final String[] whereArgs = {login, tr + ""};
            DBManager.delete(db, PERSIST_DIALOGS, where, whereArgs);
        } catch (final Exception e) {
            Logger.w("Drop account error: ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Moves the stored messages of fromDialog under toDialog's id through MessageManager, using
     * fromDialog's transport and login; no dialog row is changed here.
     */
    public void transferMessages(final DialogContent fromDialog, final DialogContent toDialog) {
        MessageManager.getInstance().transferMessagesToDialog(fromDialog.getTransport(),
                fromDialog.getLogin(), fromDialog.getDialogID(), toDialog.getDialogID());
    }

    /**
     * Returns true when any row has this dialog id, whatever its login or transport; an error
     * gives false.
     */
    public static boolean isDialogExists(final DialogContent dialog) {
        boolean result = false;
        IDataBase db = null;
        Cursor cur = null;
        try {
            db = DBManager.openReadableDB();
            final String sql = "select * from " + PERSIST_DIALOGS + " where " + DIALOG_ID + " = ?";
            final String[] args = new String[]{dialog.getDialogID()};
            cur = DBManager.rawQuery(db, sql, args);
            result = cur.getCount() > 0;
        } catch (final Exception e) {
            Logger.w("isDialogExists error: ", e);
            result = false;
        } finally {
            DBManager.safeClose(db);
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Renames a stored dialog from oldId to newId within the dialog's transport and login. If a
     * row with newId already exists, the old row is deleted instead, so the account doesn't end up
     * with two rows for one id. If no row has oldId, nothing changes, and errors are logged, not
     * thrown.
     */
    public void replaceDialogIdInDB(final DialogContent dlg, final String oldId, final String newId) {
        IDataBase db = null;
        Cursor newDialogVer = null;
        Cursor existingDialog = null;
        try {
            db = DBManager.openWritableDB();
            final String newDialogSel = "select * from " + PERSIST_DIALOGS + " where " + DIALOG_ID + " = ? and " + TRANSPORT + " = ? and " + LOGIN + " = ?";
            final String[] args1 = {newId, Character.toString(dlg.getTransport()), dlg.getLogin()};
            newDialogVer = DBManager.rawQuery(db, newDialogSel, args1);
            final boolean isNewTableExists = newDialogVer.getCount() > 0;

            final String oldDialogSel = "select rowid from " + PERSIST_DIALOGS + " where " + DIALOG_ID + " = ? and " + TRANSPORT + " = ? and " + LOGIN + " = ?";
            final String[] args2 = {oldId, Character.toString(dlg.getTransport()), dlg.getLogin()};
            existingDialog = DBManager.rawQuery(db, oldDialogSel, args2);

            if (existingDialog != null && existingDialog.getCount() > 0) {
                // Only the first old row's rowid is used; column 0 is the rowid because the select
                // names only that column.
                existingDialog.moveToFirst();
                final String row = existingDialog.getString(0);
                if (isNewTableExists) {
                    final String wheree = ROWID + "=" + row;
                    DBManager.delete(db, PERSIST_DIALOGS, wheree, null);
                } else {
                    final String wheree = ROWID + "=" + row;
                    final ContentValues cv = new ContentValues();
                    cv.put(DIALOG_ID, newId);
                    DBManager.update(db, PERSIST_DIALOGS, cv, wheree, null);
                }
            }
        } catch (final Exception ex) {
            Logger.w("DialogStore.replaceDialogID error", ex);
        } finally {
            if (existingDialog != null) {
                existingDialog.close();
            }
            if (newDialogVer != null) {
                newDialogVer.close();
            }
            DBManager.safeClose(db);
        }
    }
}
