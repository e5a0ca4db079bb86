/*
 * Copies settings from the IMPLUS_PREFS SharedPreferences file into an SQLite table with key, type
 * and value columns, as version 1 of the preferences storage. run calls extractOldSettings, which
 * first rebuilds the table through prepareTable and then writes each stored preference through a
 * SqlLitePersistentDictionary. That order matters: the table is dropped and recreated before any
 * value is written, so running the script again starts from an empty table instead of adding to
 * old rows. SharedPreferences is only read here and is left as it was.
 */
package de.evrizo.im.migrations.scripts;

import android.content.Context;
import android.content.SharedPreferences;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.managers.DBManager;

import java.util.Map;

public class Preferences0to1 implements IMigrationScript {

    /**
     * Name of the SharedPreferences file that the values are read from.
     */
    private static final String OLD_SHARED_PREFS_NAME = "IMPLUS_PREFS";
    private static final String SETTINGS_TABLE = "settings_tbl";
    /**
     * Column names used by the CREATE statement in prepareTable.
     */
    private static final String CLMN_KEY = "key";
    private static final String CLMN_TYPE = "type";
    private static final String CLMN_VALUE = "value";

    @Override
    public int getDBVersion() {
        return 1;
    }

    @Override
    public void run() throws Exception {
        extractOldSettings();
    }

    //============================PRIVATE STATIC METHODS============================//

    private static void extractOldSettings() {
        prepareTable();
        copySharedPreferences();
    }

    private static void copySharedPreferences() {
        Logger.i("PREFERENCES_MIGRATION_", "Start coping preferesces from SharedPreferences to DB storage");
        // getAll returns every stored key with its value, which is why one loop covers all
        // settings.
        SharedPreferences prefs = IMplusApp.getInstance().getSharedPreferences(OLD_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allSettings = prefs.getAll();
        // The dictionary is opened on the same table name that prepareTable just recreated.
        SqlLitePersistentDictionary sqlStorage = new SqlLitePersistentDictionary(SETTINGS_TABLE, false);
        sqlStorage.init();
        int cnt = 0;
        for (String key : allSettings.keySet()) {
            Object value = allSettings.get(key);
            // Null values are logged and skipped, and they do not count toward cnt.
            if (value == null) {
                Logger.w("PREFERENCES_MIGRATION_", "Null value in settings. Key=" + key);
            } else {
                Logger.d("PREFERENCES_MIGRATION_", "red SharedPreferences key=" + key + " type=" + value.getClass().getSimpleName() + " value=" + value);
                // Only String, Long, Integer and Boolean values are put. A value of any other type
                // is logged and counted but not stored. For example, one String plus one Float
                // gives cnt 2 with a single put.
                if (value instanceof String) {
                    sqlStorage.putString(key, (String) value);
                }
                if (value instanceof Long) {
                    sqlStorage.putLong(key, (Long) value);
                }
                if (value instanceof Integer) {
                    sqlStorage.putInt(key, (Integer) value);
                }
                if (value instanceof Boolean) {
                    sqlStorage.putBoolean(key, (Boolean) value);
                }
                cnt++;
            }
        }
        Logger.i("PREFERENCES_MIGRATION_", Integer.toString(cnt) + " properties extracted from SharedPreferences");
    }

    /**
     * The drop and the create sit in separate try blocks, so a failed drop is logged and the
     * create still runs.
     */
    private static void prepareTable() {
        IDataBase myDB = null;
        try {
            Logger.i("PREFERENCES_MIGRATION_", "trying to drop settings table if exists");
            myDB = DBManager.openWritableDB();
            SQLUtils.dropTable(SETTINGS_TABLE, myDB);
        } catch (Exception e) {
            Logger.w("PREFERENCES_MIGRATION_Unable to drop settings table", e);
        } finally {
            DBManager.safeClose(myDB);
        }
        try {
            Logger.i("PREFERENCES_MIGRATION_", "trying to create settings table if not exists");
            // myDB is reopened because the first handle was closed in the previous finally.
            myDB = DBManager.openWritableDB();
            String cmd = "CREATE TABLE IF NOT EXISTS " + SETTINGS_TABLE + " (" + CLMN_KEY + " VARCHAR, " + CLMN_TYPE + " VARCHAR, " + CLMN_VALUE + " VARCHAR)";
            Logger.i("Creating sqlite table: " + SETTINGS_TABLE);
            DBManager.execSQL(myDB, cmd);
        } catch (Exception e) {
            Logger.w("PREFERENCES_MIGRATION_ConferenceStore create tables error. DB: conf_dialogs", e);
        } finally {
            DBManager.safeClose(myDB);
        }

    }


    //============================PRIVATE STATIC METHODS============================//
}
