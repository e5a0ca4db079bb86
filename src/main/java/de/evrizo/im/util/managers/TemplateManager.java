/*
 * Keeps reusable message texts in the app database, one row per text with the millisecond time it
 * was last stored. The static initializer creates the table when the class loads. Storing moves an
 * existing equal text to the current time or inserts it, and reading returns texts newest first.
 * Default texts from a string-array resource are added once, guarded by a settings flag, inside
 * one transaction. Each method opens and closes its own database handle and logs errors instead of
 * throwing them; the one exception is empty input to storeTemplate.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.database.ISQLiteStatement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TemplateManager {
	public static final String TEMPLATES_TABLE = "templates";
	public static final String TEMPLATE_TEXT = "template";
	public static final String TEMPLATE_DATE = "date";

	String[] PROJECTION = new String[] {TEMPLATE_TEXT,TEMPLATE_DATE};
	List<String> PROJECTION_LIST = Arrays.asList(PROJECTION);

	static {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();

			// Runs once per class load. Any exception is dropped without logging, and the handle
			// is still closed in finally.
			DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS "+TEMPLATES_TABLE+" ("+TEMPLATE_TEXT+" VARCHAR, "+TEMPLATE_DATE+" INTEGER);");

		} catch (Exception el) {
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Updates first and inserts only when no row matched, so storing the same text twice leaves
	 * one row with a fresh date. Null or empty text throws IllegalArgumentException before the
	 * database is opened.
	 */
	public static void storeTemplate(String template) {
		if ( StringUtils.isEmpty(template)) throw new IllegalArgumentException("template");
		ContentValues values = new ContentValues();
		values.put(TEMPLATE_DATE, System.currentTimeMillis());
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			int cnt = DBManager.update(myDB,TEMPLATES_TABLE, values, TEMPLATE_TEXT+"=?", new String[] {template});
			if (cnt==0) {
				// The text column is added only for the insert; the update above sets just the
				// date through the same ContentValues.
				values.put(TEMPLATE_TEXT, template);
				DBManager.insert(myDB, TEMPLATES_TABLE, null, values);
			}
		} catch (Exception e) {
			Logger.w("storing values error :", e);
			return;
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Ordering by date descending puts the most recently stored text first. On an error the list
	 * holds whatever rows were read before it, possibly none.
	 */
	public static ArrayList<String> getTemplatesFromDB() {
		ArrayList<String> teamplates = new ArrayList<String>();
		IDataBase myDB = null;
		Cursor c = null;

		try {
			myDB = DBManager.openReadableDB();
			StringBuilder sql =  new StringBuilder();
			sql.append("SELECT * FROM ");
			sql.append(TEMPLATES_TABLE);
			sql.append(" ORDER BY ");
			sql.append(TEMPLATE_DATE);
			sql.append(" DESC");


			c = DBManager.rawQuery(myDB, sql.toString(), null);
			int templateIdx = c.getColumnIndex(TemplateManager.TEMPLATE_TEXT);
			if (c != null) {
				while (c.moveToNext()) {
					String template = c.getString(templateIdx);
					teamplates.add(template);
				}
			}
		} catch (Exception e) {
			Logger.w("get template Err-802",e);
		} finally {
			if (c != null)
				c.close();
			DBManager.safeClose(myDB);
		}
		return teamplates;
	}


	/**
	 * Deletes every row whose text equals the argument exactly.
	 */
	public static void removeTemplate(String text) {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String[] s = { text };
			DBManager.delete(myDB,TEMPLATES_TABLE, TemplateManager.TEMPLATE_TEXT + "=?",
					s);
		} catch (Exception e) {
			Logger.d("remove Template Err-803", e);
		} finally {
			DBManager.safeClose(myDB);
		}

	}

	/**
	 * A null where clause deletes all rows.
	 */
	public static void removeAllTemplates() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.delete(myDB, TEMPLATES_TABLE, null,
					null);
		} catch (Exception e) {
			Logger.d("remove Template Err-803", e);
		} finally {
			DBManager.safeClose(myDB);
		}

	}

	/**
	 * Runs only while the ADDDEFAULTTEMPLATES flag is false. The flag is set at the end of the try
	 * block, so an exception before that point leaves it false and the next call tries again.
	 */
	public static void addDefaultTemplatesEx() {
		if (!SettingsManager.getBooleanProperty("ADDDEFAULTTEMPLATES", false)) {
			Logger.i("Fast add default templates to DB");
			// Read before the writable handle opens. Any default equal to a stored text, by exact
			// string match, is skipped, so a default the user already has is not duplicated.
			ArrayList<String> existingTemplates = getTemplatesFromDB();
			IDataBase db = null;
			try {
				db = DBManager.openWritableDB();
				db.beginTransaction();

				ArrayList<String> projection = new ArrayList<String>();
				projection.add(TemplateManager.TEMPLATE_TEXT);
				projection.add(TemplateManager.TEMPLATE_DATE);

				// The insert is compiled once and reused for every default. clearBindings before
				// each row keeps values from the previous one from carrying over.
				ISQLiteStatement statement = db.compileStatement(SQLUtils.createInsert(TemplateManager.TEMPLATES_TABLE, projection));
				statement.setProjection(projection);

				for (String template : getDefaultTemPlates()) {
					if (existingTemplates.indexOf(template) == -1) {
						statement.clearBindings();
						statement.bindString(TemplateManager.TEMPLATE_TEXT, template);
						// Each row gets its own current-millis timestamp, bound as a string.
						statement.bindString(TemplateManager.TEMPLATE_DATE, String.valueOf(System.currentTimeMillis()));
						if (statement.executeInsert() == -1) {
							Logger.w("Error occurred while adding template: " + template);
						}
					}
				}

				SettingsManager.setBooleanProperty("ADDDEFAULTTEMPLATES", true);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e("Can't add templates to DB", e);
			} finally {
				DBManager.safeEndTransaction(db);
				DBManager.safeClose(db);
			}
		}
	}

	private static List<String> getDefaultTemPlates() {
		return Arrays.asList(IMplusApp.getInstance().getResources()
				.getStringArray(R.array.Default_Templates));
	}

}
