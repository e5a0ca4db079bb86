/*
 * Serves read-only queries over the app's local database through a content provider. onCreate
 * registers five exact paths in the shared matcher, and query maps the incoming URI to one of
 * them: dump a table, count its rows, look up a migration row, read a settings check, or list
 * tables named like MSG_%. The table name or migration code comes in the selection argument, not
 * in the path. Every query opens a readable database first and closes it in finally. Any
 * exception, including an unknown URI, is logged and turns into a null cursor.
 */
package de.evrizo.sicher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.Hashtable;

public class DataContentProvider extends ContentProvider {
    public static final String PROVIDER_NAME = "de.evrizo.impluslite.DataContentProvider";
    public static final String GET_TABLE_URL = "get_table";
    public static final String GET_COUNT_URL = "get_count";
    public static final String MIGRATIONS_URL = "migrations";
    public static final String MASTERPASSWORD_URL = "masterpassword";
    public static final String MESSAGE_TABLES_URL = "message_tables";
    private static final int GET_TABLE = 1;
    private static final int GET_COUNT = 2;
    private static final int MIGRATIONS = 3;
    private static final int MASTERPASSWORD = 4;
    private static final int MESSAGE_TABLES = 5;
    /**
     * Static and shared by all instances; it is filled in onCreate, so it must run before query
     * can match anything.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        // Paths match exactly, with no wildcards, so a URI with extra segments such as get_table/x
        // falls to the default branch.
        uriMatcher.addURI(PROVIDER_NAME, GET_TABLE_URL, GET_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, GET_COUNT_URL, GET_COUNT);
        uriMatcher.addURI(PROVIDER_NAME, MIGRATIONS_URL, MIGRATIONS);
        uriMatcher.addURI(PROVIDER_NAME, MASTERPASSWORD_URL, MASTERPASSWORD);
        uriMatcher.addURI(PROVIDER_NAME, MESSAGE_TABLES_URL, MESSAGE_TABLES);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The match is computed here only for the log line and is computed again for the switch
        // below.
        Logger.d("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + String.valueOf(uriMatcher.match(uri)));
        Cursor result = null;
        IDataBase myDB = null;
        try {
            // Opened before the switch so every branch shares one handle, including
            // MASTERPASSWORD, which does not use it.
            myDB = DBManager.openReadableDB();
            switch (uriMatcher.match(uri)) {
                case GET_TABLE: {
                    // selection holds a bare table name here; if no such table exists, result
                    // stays null and no query runs.
                    if (SQLUtils.existsTable(selection)) {
                        Logger.d("DataContenProvider: table query, tableName = " + selection);
                        // Builds the query through SQLUtils with a null conditions map, for the
                        // whole table named by selection.
                        result = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, selection, null), null);
                    }
                    break;
                }
                case GET_COUNT: {
                    if (SQLUtils.existsTable(selection)) {
                        Logger.d("DataContenProvider: count query, tableName = " + selection);
                        // Returns one row with one column, the row count of the named table.
                        result = DBManager.rawQuery(myDB, "SELECT COUNT(*) FROM " + selection, null);
                    }
                    break;
                }
                case MIGRATIONS: {
                    if (SQLUtils.existsTable("MIGRATION_VERSIONS")) {
                        Logger.d("DataContenProvider: migrations query, selection: " + "MIGRATION_CODE" + "=" + selection);
                        // Hashtable rejects null values, so a null selection throws
                        // NullPointerException on the put; the catch below logs it and null is
                        // returned.
                        Hashtable<String, String> where = new Hashtable<String, String>();
                        where.put("MIGRATION_CODE", selection);
                        result = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "MIGRATION_VERSIONS", where), null);
                    }
                    break;
                }
                case MASTERPASSWORD: {
                    Logger.d("DataContenProvider: masterpassword query");
                    // This cursor comes from SettingsManager, not from myDB.
                    result = SettingsManager.getCheckSettingValueCursor("use_master_password");
                    break;
                }
                case MESSAGE_TABLES: {
                    Logger.d("DataContenProvider: message_tables query");
                    result = DBManager.rawQuery(
                            myDB,
                            "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name",
                            null);
                    break;
                }
                default: {
                    Logger.d("DataContenProvider: unknown query");
                    // This is thrown inside the try, so the catch below takes it and the caller
                    // gets null rather than the exception.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
            }
        } catch (Exception ex) {
            // All failures end here, so callers must treat a null cursor as failed or unknown.
            Logger.e("Try query DataContentProvider", ex);
        } finally {
            if (myDB != null) {
                // myDB stays null when opening fails, so the close is skipped in that case.
                DBManager.safeClose(myDB);
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
