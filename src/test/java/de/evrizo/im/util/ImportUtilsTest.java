package de.evrizo.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.QaApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** With the lite edition installed the main screen offers its data; yes imports its account and templates, once. */
@RunWith(RobolectricTestRunner.class)
public class ImportUtilsTest {

	/** Stand-in for the lite edition's export provider: one XMPP account, one template, matching schema versions. */
	private static class LiteEdition extends ContentProvider {
		static final String[] CODES = { "Transport", "Preferences", "Dialogs", "Conferences" };
		static final int[] VERSIONS = { 18, 1, 2, 2 };
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String what = uri.getLastPathSegment();
			if ("get_count".equals(what))
				return row(new String[] { "count" }, 1);
			if ("migrations".equals(what))
				return row(new String[] { "MIGRATION_CODE", "VERSION" }, selection, VERSIONS[Arrays.asList(CODES).indexOf(selection)]);
			if ("masterpassword".equals(what))
				return row(new String[] { "_id", "name", "value" }, 1, "use_master_password", "false".getBytes());
			if ("message_tables".equals(what))
				return new MatrixCursor(new String[] { "name" });
			if ("TRANSPORT_SETTINGS".equals(selection))
				return row(new String[] { "tr", "login", "screen" }, "J", "ann@jabber.example", "Ann");
			if ("templates".equals(selection))
				return row(new String[] { TemplateManager.TEMPLATE_TEXT, TemplateManager.TEMPLATE_DATE }, "On my way", 1);
			return null;
		}
		private static Cursor row(String[] cols, Object... values) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(values);
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void mainScreenOffersLiteDataAndImportsItOnce() throws Exception {
		QaApp.account();
		ShadowContentResolver.registerProviderInternal("de.evrizo.impluslite.DataContentProvider", new LiteEdition());

		Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup();
		assertEquals(1, offers().size());
		offers().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !SettingsManager.getBooleanProperty("importfromlitedone", false); i++)
			QaApp.idle();

		assertNotNull(IMplusApp.getTransport().getDescriptor('J', "ann@jabber.example"));
		assertTrue(TemplateManager.getTemplatesFromDB().contains("On my way"));

		Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup();
		assertEquals(1, offers().size());
	}

	private static List<AlertDialog> offers() {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		String text = IMplusApp.getInstance().getString(R.string.import_accounts_message_at_first_start);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				found.add((AlertDialog) d);
		return found;
	}
}
