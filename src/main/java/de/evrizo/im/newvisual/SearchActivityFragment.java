/*
 * Shows contact search results in a list. makeSearchAndShowResult reads the query from a search
 * Intent, shows it in quotes in the header text and passes the lowercased query to initAdapter.
 * initAdapter starts a background thread that asks SuggestionProvider for matching contacts and
 * builds rows from them. It posts a clear and then each row's add to the main-thread handler, so
 * adapter changes happen on the UI thread in the order they were posted. Tapping a row opens the
 * chat for that contact and finishes the hosting activity, and the cancel button finishes it too.
 */
package de.evrizo.im.newvisual;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.SearchListBaseAdapter;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;
import de.evrizo.sicher.SuggestionProvider;

import java.util.Vector;

public class SearchActivityFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Static, so every instance of this fragment shares one adapter and it outlives the fragment;
	 * onActivityCreated builds it only while it is still null, and initAdapter clears and refills
	 * it.
	 */
	private static SearchListBaseAdapter adapter;
	private TextView searchstringtext;
	private  String mSearchString;
	private View cancelbutton;
	/**
	 * Source ID sent with each logged action from this screen.
	 */
	private final static String STATISTIC_SOURCE_ID = "SearchActivityFragment";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ver4_search_fragment, container, false);

	}

	/**
	 * Создаем фрагмент
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both views are looked up in the activity rather than in this fragment's layout;
		// searchstring is null-checked, but cancelsearch must exist or the listener call throws.
		searchstringtext = (TextView)getActivity().findViewById(R.id.searchstring);

		if(searchstringtext != null)
			searchstringtext.setText(mSearchString);

		cancelbutton = getActivity().findViewById(R.id.cancelsearch);
		cancelbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() != null)
					getActivity().finish();				
			}
		});

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		if (adapter == null) 	adapter = new SearchListBaseAdapter(inflater);
		setListAdapter(adapter);	
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
		// A cache color hint of 0 is transparent, so the list background shows while scrolling.
		getListView().setCacheColorHint(0);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Divider tuning is skipped while the app is in its exit state.
		if(!ExitApplicationProcessor.getInstance().isExitState()){
			ListView listView = getListView();
			UIUtils.tuneListViewDividers(listView);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The row only carries a key, so the live contact is looked up again; if it is gone, no
		// chat opens but the activity still finishes.
		ContactRow contact = adapter.getItem(position);
		ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
		if (cle != null)
		{
			FlurryManager.logAction("open-chat", STATISTIC_SOURCE_ID);
			openChatDialog(cle);
		}
		if (getActivity() != null)
			getActivity().finish();
	}	

	/**
	 * Производит поиск по запросу и соответствующий показ результатов
	 */
	public String makeSearchAndShowResult(Intent intent){
		String query = intent.getStringExtra(SearchManager.QUERY);
		// Example: query abc gives the header text "abc" wrapped in double quotes; a null query is
		// appended as the text null in quotes, the search is skipped and null is returned.
		StringBuilder b = new StringBuilder("\"");
		b.append(query).append("\"");
		// onActivityCreated copies this into the search text view when this runs first; once the
		// view exists it is updated here.
		mSearchString = b.toString();
		if (searchstringtext != null)
			searchstringtext.setText(mSearchString);
		if (query != null){
			// Only the search gets the lowercased query; the header keeps the original case.
			showResults(query.toLowerCase());
		}
		return query;
	}

	/**
	 *Добавляет подходящие результаты в адаптер для того что бы потом отрисовать их
	 */
	private void showResults(String query){		
		initAdapter(query);
	}

	/**
	 * Открит чат диалог для контакта
	 * @param user - выбранный контакт
	 */
	private void openChatDialog(ContactListElement user) {
		ContactsFragment.openDialogWithUser(user);
	}

	/**
	 * Добвляем результаты поиска в адаптер
	 */
	private void initAdapter(final String query) {
		// The clear is posted before any add, and the handler runs posts in order, so old results
		// are removed before this search's rows arrive.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						adapter.clear();
					}
				});

				for (ContactListElement cle : SuggestionProvider.getContactsByQuery(query)) {
					// A contact in several groups gets one row per group ID, each labelled with
					// that ID; other contacts get one row labelled by getGroupName.
					if(cle.hasMultigroup()) {
						Vector<String> groupIDs = cle.getGroupIDs();
						for(String grpId : groupIDs) {
							final ContactRow contactRow = new ContactRow(cle.getName(),
									cle.getPsm(), grpId, cle.getKey(), cle.getStatus(),
									ResourceManager.getTransportIconByStatus(cle.getTransport(),
											cle.getStatus()), cle.getIsFavorite());
							IMplusApp.mHandler.post(new Runnable() {
								@Override
								public void run() {
									adapter.add(contactRow);
									// The adapter is notified after every single add, so rows
									// appear one by one as they are built.
									adapter.notifyDataSetChanged();
								}
							});
						}
					} else {
						final ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(),
								getGroupName(cle), cle.getKey(), cle.getStatus(),
								ResourceManager.getTransportIconByStatus(
										cle.getTransport(),	cle.getStatus()), cle.getIsFavorite());
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								adapter.add(contactRow);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}, "search-init-adapter").start();

	}

	private String getGroupName(ContactListElement cle){
		// Defaults to the all-contacts label. Example: groups shown, status 6, hide-offline off
		// and offline group on gives the offline label.
		String groupName = IMplusApp.getInstance().getResources().getString(R.string.all_contacts);
		if (SettingsManager.isShowGroupsEnabled()) {
			// status 6 is offline
			if (cle.getStatus() == 6 && !SettingsManager.isHideOfflineEnabled() && SettingsManager.isShowOfflineGroupEnable()) {
				groupName =  IMplusApp.getInstance().getResources().getString(R.string.offline_contacts);
			} else {
				// SORT_BY_GROUPS labels the row with the group ID and SORT_BY_ACCOUNTS with the account
				// name. Any other style keeps the all-contacts label.
				if(SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_GROUPS){
					groupName =  cle.getGroupID();
				} else if(SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_ACCOUNTS){
					groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
				}			
			}

		}
		return groupName;
	} 

}
