/*
 * Copies accounts, per-login message tables, dialog and conference tables, templates, statuses and
 * settings from the lite edition's content provider into this app's database and settings. Every
 * method that calls createLiteCursor closes the cursor in a finally block and logs failures
 * instead of throwing them. isLiteVersionWithAccountsAvailable decides whether an import is
 * possible, and importFromLiteVersion asks the activity to show dialog 41, 42 or 43. The Yes
 * button of the import dialog runs the copy steps in a fixed order on a background thread, and the
 * progress dialog's cancel listener reports the result. The "importfromlitedone" setting is
 * written after the steps, and it makes the availability check return false from then on.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class ImportUtils {

  public static final String SET_CUSTOM_MESSAGE_FOR_FIRST_START = "SET_CUSTOM_MESSAGE_FOR_FIRST_START";

  /**
   * create cursor DataContentProvider for lite version
   *
   */
  private static Cursor createLiteCursor(Activity activity, String cursorURL, String selection) {
    // The path segment picks what the provider returns, and the selection argument carries a table
    // name or migration code rather than a SQL clause. query may return null, so every caller
    // checks for it.
    return activity.getContentResolver().query(Uri.parse("content://de.evrizo.impluslite.DataContentProvider/" + cursorURL), null, selection, null, null);
  }

  /**
   * Reads column 1 of the first row as the lite edition's version for the named migration. For
   * example, checkVersions(activity, "Transport", 18) is true only when the lite edition reports
   * 18. An empty cursor makes getInt throw, and the catch then leads to false.
   */
  private static boolean checkVersions(Activity activity, String migrationCode, int currentVersion) {
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "migrations", migrationCode);
        if (c != null) {
          c.moveToNext();
          int liteVersion = c.getInt(1);

          Logger.d("lite " + migrationCode + " version: " + liteVersion + ", market " + migrationCode + " version:" + currentVersion);

          return liteVersion == currentVersion;
        }
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: check migration Versions: " + migrationCode, ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return false;
  }

  /**
   * Look in lite version is masterPassword using
   */
  private static boolean checkMasterPassword(Activity activity) {
    // Reads blob column 2 of the first row and decodes it with the platform default charset. Only
    // text starting with "true" yields true; a missing row, a null blob or any exception yields
    // false.
    boolean resultNeedMasterPasssword = false;
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "masterpassword", null);
        if (c != null && c.moveToNext()) {
          byte[] masterPasswordBytes = c.getBlob(2);
          if (masterPasswordBytes != null) {
            String masterpass = new String(masterPasswordBytes);
            Logger.d("liteVersion using of Master password: " + masterpass);
            if (masterpass != null && masterpass.startsWith("true")) {
              resultNeedMasterPasssword = true;
            }
          }
        }
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: check using of MasterPassword", ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return resultNeedMasterPasssword;
  }

  /**
   * Look in lite version is count of accounts more that 0
   */
  public static boolean hasLiteAccounts(Activity activity) {

    // Column 0 of the first row is the row count of the lite TRANSPORT_SETTINGS table, and any
    // nonzero count means true. An empty cursor throws inside getInt, which is caught and leaves
    // the result false.
    boolean hasLiteAccounts = false;
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "get_count", "TRANSPORT_SETTINGS");
        if (c != null) {
          c.moveToNext();
          int count = c.getInt(0);
          if (count != 0) {
            hasLiteAccounts = true;
          }
        }
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: check accounts count ", ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return hasLiteAccounts;
  }

  /**
   * Returns true if the import from lite was not done yet, the lite version
   * has accounts and its migration versions match the current ones,
   * else returns false
   */
  public static boolean isLiteVersionWithAccountsAvailable(Activity activity) {
    // Because of short-circuit evaluation, the provider is not queried at all once the import flag
    // is set. The lite edition's migration versions must equal 18, 1, 2 and 2 exactly, and any
    // mismatch blocks the import.
    return !SettingsManager.getBooleanProperty("importfromlitedone", false)
          && hasLiteAccounts(activity) && checkVersions(activity, "Transport", 18)
          && checkVersions(activity, "Preferences", 1)
          && checkVersions(activity, "Dialogs", 2)
          && checkVersions(activity, "Conferences", 2);
  }

  /**
   * if not defined need use masterPassword, start Import from Lite. In other
   * case show DisableMasterPassword dialog
   */
  public static void importFromLiteVersion(Activity activity, boolean firstStart) {
    try {
      if (activity != null) {
        // The master password check wins: while the lite edition uses one, only the disable dialog
        // is requested and no import is offered.
        if (checkMasterPassword(activity)) {
          // disable master password dialog
          activity.showDialog(41);
        } else {
          if (firstStart) {
            // first import from lite dialog
            activity.showDialog(43);
          } else {
            // import from lite dialog
            activity.showDialog(42);
          }
        }
      }
    } catch (Exception ex) {
      Logger.w("Exception when Disable master password dialog shown", ex);
    }
  }

  /**
   *
   * @return disable MasterPassword dialog
   */
  public static AlertDialog createDisableMasterPasswordDialog(Activity activity) {
    // The dialog only informs the user, and its single OK button just closes it.
    SafeAlertDialog.Builder dialog = new SafeAlertDialog.Builder(activity, "Disable master password");
    dialog.setMessage(IMplusApp.getInstance()
              .getResources()
              .getString(R.string.import_masterpassword_confirm))
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
              UIUtils.safeDialogCancel(dialog);
            }
          });
    return dialog.create();
  }

  public static AlertDialog createFirstImportFromLiteDialog(final Activity activity) {
    AlertDialog dlg = createImportFromLiteDialog(activity);
    // Keeps the Yes/No buttons and import behaviour of the regular dialog and replaces only the
    // message text.
    dlg.setMessage(activity.getString(R.string.import_accounts_message_at_first_start));
    return dlg;
  }

  /**
   * YES/NO questions, if user selected yes, start import from Lite
   *
   */
  public static AlertDialog createImportFromLiteDialog(final Activity activity) {
    SafeAlertDialog.Builder dialog = new SafeAlertDialog.Builder(activity, "Import from lite");
    dialog.setMessage(activity.getString(R.string.import_lite_confirm))
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            // Written by the import thread and read on the UI thread in onCancel. It stays null if
            // the import fails before the account step finishes, and in that case no toast is
            // shown.
            String importedAccountsString = null;

            public void onClick(final DialogInterface dialog, final int whichButton) {

              if (activity != null) {
                final SafeProgressDialog pd = new SafeProgressDialog(activity);
                pd.setMessage(activity.getString(R.string.processing));
                pd.show();
                // The listener is attached before the import thread starts, so cancelling the
                // progress dialog at the end of the import always reaches it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {

                    if (importedAccountsString != null) {
                      Informer.showNormalToast(activity, null, activity.getString(R.string.import_lite_accounts_imported, importedAccountsString), Toast.LENGTH_LONG, Gravity.BOTTOM, 0, 0);
                    }

                    AlertDialog restartImportAlertDialog = UIUtils.createEnforcementUIConfirmationDialog(activity, "Import from lite restart dialog");
                    if (restartImportAlertDialog != null) {
                      restartImportAlertDialog.show();
                    }
                  }
                });
                Thread importThread = new Thread("import-from-lite") {
                  public void run() {
                    try {
                      ArrayList<String> imported = moveAccountsFromLiteVersion(activity);
                      // One or two logins are joined by name, and any other count is shown as a
                      // number. For example, ["a", "b"] gives "a, b", three accounts give "3", and
                      // none gives "0".
                      if (imported.size() <= 2 && imported.size() != 0) {
                        importedAccountsString = StringUtils.join(imported, ", ");
                      } else {
                        importedAccountsString = String.valueOf(imported.size());
                      }
                      // Accounts go first so that per-login message tables are copied after them.
                      // Dialog and conference rows are appended to existing rows, templates and
                      // statuses replace existing rows (clearTable true), settings come last, and
                      // then the done flag is set.
                      importMessagesFromLiteVersion(activity);
                      importTableFromLiteVersion(activity, "persist_dialogs", false);
                      importTableFromLiteVersion(activity, "conf_dialogs", false);
                      importTableFromLiteVersion(activity, "conf_parts", false);
                      importTableFromLiteVersion(activity, "templates", true);
                      importTableFromLiteVersion(activity, "statuses", true);
                      importSettingsFromLiteVersion(activity);
                      SettingsManager.setBooleanProperty("importfromlitedone", true);
                    } catch (Exception ex) {
                      Logger.w("Exception when import account from lite version", ex);
                    } finally {
                      // This runs on success and on failure, so the progress dialog is closed and
                      // its cancel listener can report the outcome either way.
                      UIUtils.safeDialogCancel(pd);
                    }
                  }
                };
                importThread.start();
              }
              // The confirmation closes at once while the import continues on its own thread.
              UIUtils.safeDialogCancel(dialog);
            }
          })
          .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
              UIUtils.safeDialogCancel(dialog);
            }
          });
    return dialog.create();
  }


  /**
   * For each lite TRANSPORT_SETTINGS row, copies every column except encryptedpassword, state and
   * isinpush as strings. Each value goes into vals, and only non-null values also go into the
   * transport parameters. Only rows that addOrUpdateAccount accepts are registered with the
   * transport and have their login added to the result. Rows imported before an exception stay
   * imported, and the list holds only those rows.
   */
  public static ArrayList<String> moveAccountsFromLiteVersion(Activity activity) {
    ArrayList<String> importedAccounts = new ArrayList<String>();
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "get_table", "TRANSPORT_SETTINGS");
        if (c != null) {
          int columnCount = c.getColumnCount();
          while (c.moveToNext()) {
            ContentValues vals = new ContentValues();
            Hashtable<String, String> params = new Hashtable<String, String>();
            String transport = null, login = null;
            for (int i = 0; i < columnCount; i++) {
              String cName = c.getColumnName(i);
              if (!("encryptedpassword".equals(cName) || "state".equals(cName) || "isinpush".equals(cName))) {
                String string = c.getString(i);

                vals.put(cName, string);
                // Hashtable rejects null values, so only non-null strings enter params, while vals
                // keeps the null so the column is still written.
                if (string != null) {
                  params.put(cName, string);

                  if (cName.equals("login")) {
                    login = string;
                  } else if (cName.equals("tr")) {
                    transport = string;
                  }
                }
              }
            }
            // The login and tr values captured in the loop are used only for the returned list and
            // the log lines.
            boolean result = TransportSettings.getInstance().addOrUpdateAccount(vals, null);
            if (result) {
              IMplusApp.getTransport().addNewTransport(params);
              importedAccounts.add(login);
              Logger.d("imported accounts. tr: " + transport + ", login: " + login);
            } else {
              Logger.e("not imported accounts. tr: " + transport + ", login: " + login);
            }
          }
        }
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: import accounts ", ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
    return importedAccounts;
  }

  /**
   * The whole lite settings_tbl cursor is handed to SettingsManager.initFromCursor, and the
   * analytics action is logged only when a cursor was returned.
   */
  public static void importSettingsFromLiteVersion(Activity activity) {
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "get_table", "settings_tbl");
        if (c != null) {
          SettingsManager.initFromCursor(c);
          FlurryManager.logAction("import-from-lite", "importSettingsFromLiteVersion");
        }
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: import Settings ", ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
  }

  public static void importTableFromLiteVersion(Activity activity, String tableName, boolean clearTable) {
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "get_table", tableName);
        // A null cursor is still passed on, so with clearTable true the target table is emptied
        // even when nothing is inserted.
        insertDataToTableFromCursor(c, tableName, clearTable);
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: import table=" + tableName, ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
  }

  /**
   * Copies every column as a string into the table of the same name in this app's database. A
   * failed insert is counted rather than rethrown, so one bad row does not stop the others, but a
   * failure to open the database or clear the table reaches the caller. For example, 10 rows with
   * one rejected gives "imported rows: 9, failed rows: 1.".
   */
  private static void insertDataToTableFromCursor(Cursor cursor, String tableName, boolean clearTable) {
    IDataBase myDB = null;
    int rowCount = 0;
    int failRowCount = 0;
    try {
      myDB = DBManager.openWritableDB();
      if (clearTable) {
        // query type 1 clears the table
        String deleteQuery = SQLUtils.createQuery((byte) 1, tableName, null);
        DBManager.execSQL(myDB, deleteQuery);
      }

      if (cursor != null) {
        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
          ContentValues persistMessage = new ContentValues();
          for (int i = 0; i < columnCount; i++) {
            String cName = cursor.getColumnName(i);
            String value = cursor.getString(i);
            persistMessage.put(cName, value);
          }
          try {
            DBManager.insert(myDB, tableName, null, persistMessage);
            rowCount++;
          } catch (Exception ex) {
            failRowCount++;
          }
        }
      }
    } finally {
      // The database is closed and the counts are logged in finally, so both happen even when
      // opening or clearing throws.
      DBManager.safeClose(myDB);
      Logger.d("Imported table: " + tableName + ". imported rows: " + rowCount + (failRowCount > 0 ? ", failed rows: " + failRowCount : "") + ".");
    }
  }


  public static void importMessagesFromLiteVersion(Activity activity) {
    if (activity != null) {
      Cursor c = null;
      try {
        c = createLiteCursor(activity, "message_tables", null);
        // Column 0 of each row is a login. Its message table is created first so the rows copied
        // from the lite table of the same name have a destination.
        while (c.moveToNext()) {
          String login = c.getString(0);
          MessageManager.createMsgTable(login);
          importTableFromLiteVersion(activity, login, false);
        }
      } catch (Exception ex) {
        Logger.w("Exception when using DataContentProvider: import messages", ex);
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }
  }
}
