package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.sicher.SuggestionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's search intent lists matching contacts, keeps the query, and a suggestion opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private static Cursor suggestions(String query) {
		Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + query);
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] { query }, null);
	}

	@Test
	public void searchListsMatchesKeepsQueryAndSuggestionOpensChat() throws Exception {
		QaApp.account();
		ContactListElement anna = QaApp.contact("+4917011", "Anna Berg");
		QaApp.contact("+4917012", "Bert");
		Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup();

		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ann");
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		QaApp.idle();
		String shown = QaApp.texts(((ListView) screen.findViewById(android.R.id.list)));
		assertTrue(shown, shown.contains("Anna Berg") && !shown.contains("Bert\n"));

		for (int i = 0; i < 50 && !recentQueries().contains("Ann"); i++)
			Thread.sleep(50);
		assertTrue(recentQueries(), recentQueries().contains("Ann"));

		Cursor c = suggestions("berg");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String key = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
		assertEquals(anna.getKey(), key);

		Intent view = new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, key);
		SearchActivity picked = Robolectric.buildActivity(SearchActivity.class, view).setup().get();
		assertTrue(picked.isFinishing());
		Intent chat = QaApp.nextStarted();
		while (chat != null && chat.getStringExtra(ChatFragment.DIALOG_ID) == null)
			chat = QaApp.nextStarted();
		assertEquals(DialogContent.generateDialogKey(anna, anna.getKey()), chat.getStringExtra(ChatFragment.DIALOG_ID));
	}

	private static String recentQueries() {
		Cursor c = suggestions("");
		StringBuilder s = new StringBuilder();
		while (c != null && c.moveToNext())
			s.append(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))).append('\n');
		return s.toString();
	}
}
