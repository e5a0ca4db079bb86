/*
 * Shared set-up and reading helpers for the screen tests, all static. account() stores a finished
 * account with login ME and turns off the wizard and welcome screens, so the launcher opens the
 * main screen. contact() adds contacts owned by ME. addressBook() replaces the device contacts
 * provider with one built from the arguments. launcher, nextStarted, idle and texts start screens,
 * read what they started and what they show, and let the main looper catch up with work posted
 * from other threads.
 */
package de.evrizo.im.newvisual;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.managers.SettingsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The app as the wizard leaves it: a Beep account +4917000 with contacts; screens started, texts shown. */
public class QaApp {

	/**
	 * Login of the test account and owner of each contact that contact() creates.
	 */
	public static final String ME = "+4917000";

	public static void account() {
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', ME, "DE", true);
		creator.setLogin(ME);
		creator.setState((byte) 9);
		creator.saveAccount();
		// Both flags must be set, or the launcher starts the wizard or the welcome screen instead
		// of the main screen.
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
	}

	/** A contact of the account, added as the login's contact list adds it. */
	public static ContactListElement contact(String id, String name) {
		ContactListElement cle = new ContactListElement('S', id, ME, true);
		cle.setName(name);
		IMplusApp.getContactList().addElement(cle, true);
		return cle;
	}

	/** The device's address book: name, number, name, number ...; every query gets every person, in the columns it asks for. */
	public static void addressBook(final String... nameAndNumber) {
		// The provider is registered under the system contacts authority, so the app's queries
		// through the content resolver reach it.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			// The uri, selection, arguments and sort order are ignored, so every query returns
			// every person in argument order.
			public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
				// Without a projection the cursor gets the four default columns that follow.
				String[] cols = projection != null ? projection : new String[] { "_id", "contact_id", "display_name", "data1" };
				MatrixCursor c = new MatrixCursor(cols);
				for (int i = 0; i < nameAndNumber.length; i += 2) {
					Object[] row = new Object[cols.length];
					for (int k = 0; k < cols.length; k++) {
						String col = cols[k].toLowerCase();
						// Rules are tried in order: ids, starred and has_ columns get the person's
						// 1-based index, name columns get the name, data1 and number columns get
						// the number, and any other column gets null. For ("A","1","B","2"), the
						// second row has _id 2, contact_id 2, display_name "B" and data1 "2".
						// has_phone_number matches the has_ rule first, so it gets 2 and not the
						// number.
						row[k] = col.endsWith("_id") || col.equals("starred") || col.startsWith("has_") ? (Object) (i / 2 + 1)
								: col.contains("name") ? nameAndNumber[i] : col.equals("data1") || col.contains("number") ? nameAndNumber[i + 1] : null;
					}
					c.addRow(row);
				}
				return c;
			}
			public String getType(Uri uri) { return null; }
			// Writes are accepted and change nothing: inserts return null and deletes and updates
			// return 0.
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper, also for what worker threads post to it meanwhile. */
	public static void idle() {
		// Ten rounds of idle and a 30 ms sleep, about 300 ms in all, give worker threads time to
		// post to the main looper. An interrupt is ignored and the loop goes on.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
		// A last idle runs what was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String texts(View view) {
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView)
			s.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}
}
