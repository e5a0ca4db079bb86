/*
 * Hosts a search results fragment and routes search intents to it. ACTION_SEARCH runs the query in
 * the fragment and saves it to the recent-suggestions provider. ACTION_VIEW carrying a contact key
 * in EXTRA_DATA_KEY opens a chat with that contact and finishes; without a key it runs the search
 * instead. onNewIntent applies the same routing to intents delivered to an existing instance. The
 * options menu starts a new search or clears the saved search history.
 */
package de.evrizo.im.newvisual;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.sicher.R;
import de.evrizo.sicher.SuggestionProvider;

public class SearchActivity extends BaseFragmentActivity {
    private static final int SEARCH_CONTACT = 0;
    private static final int CLEAR_HISTORY = 1;

    private SearchActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	ThemeUtils.onActivityCreateSetTheme(this);
	setContentView(R.layout.ver4_search_activity);

	// A new fragment is created and installed on every onCreate, and the intent is handled right
	// after the transaction is committed.
	fragment = new SearchActivityFragment();

	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	ft.replace(R.id.searchFragment, fragment);
	ft.commit();

	Intent intent = getIntent();

	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    String query = fragment.makeSearchAndShowResult(intent);
	    // The authority and mode passed here must match those the suggestion provider was set up
	    // with, or saving the query fails.
	    new SearchRecentSuggestions(this, "de.evrizo.sicher.SuggestionProvider", 1).saveRecentQuery(query, null);
	}

	if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	    // A suggestion click carries the contact key, which is looked up in the app's contact
	    // list.
	    String keyuser = (String) intent.getExtras().get(
		    SearchManager.EXTRA_DATA_KEY);
	    if (keyuser != null) {
		Logger.i("SearchContact suggestion clicked");
		FlurryManager.logAction("open-chat", "search-suggestion");
		// openChatDialog ignores a contact that is not found, but the activity still finishes.
		openChatDialog(IMplusApp.getContactList().get(keyuser));
		finish();
	    } else {
		fragment.makeSearchAndShowResult(intent);
	    }
	}
    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);

	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    String query = fragment.makeSearchAndShowResult(intent);
	    new SearchRecentSuggestions(this, "de.evrizo.sicher.SuggestionProvider", 1).saveRecentQuery(query, null);
	}

	if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	    String keyuser = (String) intent.getExtras().get(
		    SearchManager.EXTRA_DATA_KEY);
	    if (keyuser != null) {
		Logger.i("Suggestion clicked");
		FlurryManager.logAction("open-chat", "search-suggestion-intent");
		openChatDialog(IMplusApp.getContactList().get(keyuser));
		finish();
	    } else {
		fragment.makeSearchAndShowResult(intent);
	    }
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);

	menu.add(Menu.NONE, SEARCH_CONTACT, Menu.NONE, R.string.search_contact);
	menu.add(Menu.NONE, CLEAR_HISTORY, Menu.NONE, R.string.clear_search_history);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean recognized = true;
	int id = item.getItemId();
	switch (id) {
	case SEARCH_CONTACT:
	    onSearchRequested();
	    break;
	case CLEAR_HISTORY:
	    SuggestionProvider suggestions = new SuggestionProvider();
	    suggestions.clearHistory();
	    break;
	default:
	    // Unrecognised menu ids are passed on to the superclass, and its result is returned.
	    recognized = super.onOptionsItemSelected(item);
	}
	return recognized;
    }

    /**
     * Marks the contact as opened from search before handing it to ContactsFragment. A null
     * contact is skipped.
     */
    private void openChatDialog(ContactListElement user) {
	if (user != null) {
	    user.setFromSearch(true);
	    ContactsFragment.openDialogWithUser(user);
	}
    }
}
