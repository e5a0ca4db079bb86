/*
 * Holds the data behind a grouped contact list view and keeps it in step with contact list events.
 * Groups live in four parallel lists that share one index, the group position: the name, the
 * contacts keyed by contact key, the online count and the overall count. A sorted flat table mixes
 * group name strings with the ContactRow objects of opened groups, ordered by a comparator chosen
 * from settings. A listener from getContactListListener posts each add, remove or replace onto the
 * shared handler; that code updates the lists and table, notifies the weakly held adapter and
 * schedules a debounced rebuild of the fast-scroll sections, while collapsed flags persist per
 * group name.
 */
package de.evrizo.im.model;

import android.widget.BaseAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SortedArrayList;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ContactListAdapterData {
	
	/**
	 * Group names in display order; an index here is the group position used by the three lists
	 * below, and this object is also what getGroupsLock returns.
	 */
	private ArrayList<String> groups = new ArrayList<String>();
	/**
	 * Per group, its contacts keyed by ContactRow key; a contact stays here while its group is
	 * collapsed, which lets groups_setOpened put it back into the table.
	 */
	private ArrayList<HashMap<String, ContactRow>> groups_contacts = new ArrayList<HashMap<String, ContactRow>>(0);
	/**
	 * Raised when a new row whose status is not 6 is added and lowered when such a row is removed,
	 * so it counts the rows that are not offline.
	 */
	private ArrayList<Integer> groups_online_count = new ArrayList<Integer>();
	/**
	 * Set from the group's map size after each add or remove rather than counted step by step.
	 */
	private ArrayList<Integer> groups_overall_count = new ArrayList<Integer>();
	
	/**
	 * Maps a group name to true when that group is collapsed; a group with no entry reads as
	 * opened.
	 */
	SqlLitePersistentDictionary groups_collapsed_flags_storage = new SqlLitePersistentDictionary("GroupCollapsedFlags", true);
	
	/**
	 * Rows for the list: group name strings plus the ContactRow objects of opened groups, ordered
	 * by the comparator read from settings when this object is created.
	 */
	private SortedArrayList<Object> datatable = new SortedArrayList<Object>(getComparatorForContactList());
	
	/**
	 * Held weakly so this data does not keep the adapter alive; notifyDataSetChanged skips it once
	 * it is cleared or collected.
	 */
	private WeakReference<BaseAdapter> clAdapter;
	
	/**
	 * Fast-scroll sections built from the table; stays null until reinitSectionsForGroup first
	 * runs.
	 */
	private CustomSection[] sections;
	
	/**
	 * Marks where a run of table rows sharing one group and one first nick character begins.
	 */
	public static class CustomSection {
		private String group;
		private char character;
		private int position;
		
		/**
		 * i is the table index of the run's first row.
		 */
		public CustomSection(String group, String contact, int i) {
			super();
			this.group = group;
			// Only the first character of contact is kept; an empty or null contact gives a blank.
			this.character = StringUtils.isEmpty(contact) ? ' ' : contact.charAt(0);
			this.position = i;
		}
		
		public int getPosition() {
			return position;
		}
		
		@Override
		public String toString() {
			// Joins group and character with a dash, e.g. group Work and nick Bob give Work-B.
			return group + "-" + character;
		}
		
		public String getGroup() {
			return group;
		}
		
		public String getChar() {
			return character + "";
		}
	}
	
	/**
	 * Loads the persisted collapsed flags before any groups_isOpened call reads them.
	 */
	public ContactListAdapterData() {
		groups_collapsed_flags_storage.init();
	}
	
	/**
	 * Each call returns a new listener instance bound to this object.
	 */
	ContactListListener getContactListListener() {
		return new CLListener();
	}
	
	public void setAdapter(BaseAdapter adapter) {
		// Drops the previous reference first, so only the latest adapter is notified.
		removeAdapter();
		clAdapter = new WeakReference<BaseAdapter>(adapter);
	}
	
	public void removeAdapter() {
		if (clAdapter != null) {
			clAdapter.clear();
			clAdapter = null;
		}
	}
	
	/**
	 * Empties the group lists and the table; the persisted collapsed flags and the sections array
	 * are left as they are.
	 */
	public void clear() {
		groups.clear();
		groups_contacts.clear();
		groups_online_count.clear();
		groups_overall_count.clear();
		datatable.clear();
	}
	
	/**
	 * Drops a group from all four lists together so their indexes stay aligned; the group's header
	 * string in the table is not touched here, so adapter_remove removes it separately.
	 */
	public void remove(int position) {
		groups_contacts.remove(position);
		groups.remove(position);
		groups_online_count.remove(position);
		groups_overall_count.remove(position);
	}
	
	/**
	 * Inserts the group at i in all four lists, shifting every later group position by one; both
	 * counts start at zero.
	 */
	private void add(int i, String groupName) {
		groups.add(i, groupName);
		groups_contacts.add(i, new HashMap());
		groups_online_count.add(i, 0);
		groups_overall_count.add(i, 0);
	}
	
	private void add(String groupName) {
		groups.add(groupName);
		groups_contacts.add(new HashMap());
		groups_online_count.add(0);
		groups_overall_count.add(0);
	}
	
	public void setContactAmount(int position) {
		// Taking the map size means a key rejected as a duplicate never raises the count.
		groups_overall_count.set(position, groups_contacts.get(position).size());
	}
	
	public int getContactAmount(int position) {
		return groups_overall_count.get(position);
	}
	
	public void incOnlineCount(int groupPosition) {
		groups_online_count.set(groupPosition, groups_online_count.get(groupPosition) + 1);
	}
	
	public void decOnlineCount(int groupPosition) {
		groups_online_count.set(groupPosition, groups_online_count.get(groupPosition) - 1);
	}
	
	public int datatable_size() {
		return datatable.size();
	}
	
	public Object datatable_get(int position) {
		return datatable.get(position);
	}
	
	public void datatable_add(Object data) {
		datatable.add(data);
	}
	
	public void datatable_remove(Object data) {
		datatable.remove(data);
	}
	
	public int datatable_indexOf(ContactRow c) {
		return datatable.indexOf(c);
	}
	
	/**
	 * initAdapterInUI wraps its bulk inserts between startBatchMode and stopBatchMode on the
	 * sorted table.
	 */
	public void startBatchMode() {
		datatable.startBatchMode();
	}
	
	public void stopBatchMode() {
		datatable.stopBatchMode();
	}
	
	/**
	 * Returns the group names list itself as a monitor for callers; no method here synchronizes on
	 * it.
	 */
	public Object getGroupsLock() {
		return groups;
	}
	
	/**
	 * Unlike add, these touch only the names list and leave the three other lists unchanged.
	 */
	public void groups_add(String group) {
		groups.add(group);
	}
	
	public void groups_add(int index, String group) {
		groups.add(index, group);
	}
	
	public int groups_size() {
		return groups.size();
	}
	
	public String groups_get(int index) {
		return groups.get(index);
	}
	
	public int groups_indexOf(String group) {
		return groups.indexOf(group);
	}
	
	public void groups_remove(int index) {
		groups.remove(index);
	}
	
	public boolean groups_isOpened(int index) {
		// Stored flag true means collapsed, so a missing flag reads as opened.
		return !groups_collapsed_flags_storage.getBoolean(groups.get(index), false);
	}
	
	/**
	 * Stores the inverted flag, then adds every stored contact of the group to the table or
	 * removes them, notifies the adapter, and rebuilds sections only when asked; the group's
	 * header string stays in the table either way.
	 */
	public void groups_setOpened(int index, boolean val, boolean needReinitSections) {
		groups_collapsed_flags_storage.putBoolean(groups.get(index), !val);
		
		if (val) {
			HashMap<String, ContactRow> contacts = groups_contacts.get(index);
			Collection<ContactRow> vals = contacts.values();
			
			for (ContactRow contact : vals) {
				datatable.add(contact);
			}
		} else {
			HashMap<String, ContactRow> contacts = groups_contacts.get(index);
			Collection<ContactRow> vals = contacts.values();
			
			for (ContactRow contact : vals) {
				datatable.remove(contact);
			}
		}
		
		notifyDataSetChanged();
		
		if (needReinitSections) {
			reinitSectionsForGroup();
		}
	}
	
	/**
	 * Toggles only the groups whose state differs and passes false, so sections are rebuilt once
	 * after the loop while each toggled group still notifies the adapter.
	 */
	public void groups_setAllOpened(Boolean isOpen) {
		for (int i = 0; i < groups.size(); i++) {
			if (groups_isOpened(i) != isOpen.booleanValue()) {
				this.groups_setOpened(i, isOpen, false);
			}
		}
		
		reinitSectionsForGroup();
	}
	
	public HashMap<String, ContactRow> data_get(int index) {
		return groups_contacts.get(index);
	}
	
	public CustomSection[] getSection() {
		return sections;
	}
	
	/**
	 * Returns the table index where the section starts, or -1 when the index is out of range or
	 * sections is still null.
	 */
	public int getPositionForSection(int section) {
		
		int sect = -1;
		
		try {
			sect = sections[section].position;
		} catch (Exception e) {
		}
		
		return sect;
	}
	
	/**
	 * Returns the index of the first section that starts after position, or the last index if none
	 * does. Example: sections starting at 0, 5 and 9 with position 6 give 2, because 9 > 6 on the
	 * third step; position 12 also gives 2, as the last index; an empty array gives 0.
	 */
	public int getSectionForPosition(int position) {
		int prevIndex = 0;
		
		for (int i = 0; i < sections.length; i++) {
			
			if (getPositionForSection(i) > position && prevIndex <= position) {
				prevIndex = i;
				break;
			}
			
			prevIndex = i;
		}
		
		return prevIndex;
	}
	
	/**
	 * With hideContactsAmount true only the overall count is shown, e.g. 7; otherwise online over
	 * overall, e.g. 3 / 7.
	 */
	public String getSizeStr(int groupPosition, boolean hideContactsAmount) {
		String res = "";
		
		if (hideContactsAmount) {
			res = groups_overall_count.get(groupPosition).toString();
		} else {
			res = String.valueOf(groups_online_count.get(groupPosition)) + " / " + String.valueOf(groups_overall_count.get(groupPosition));
		}
		
		return res;
	}
	
	/**
	 * Gives null when the key is absent from the group; position must be a valid group index.
	 */
	public ContactRow getRow(int position, String key) {
		ContactRow row = null;
		
		HashMap<String, ContactRow> items = groups_contacts.get(position);
		
		if (items.containsKey(key)) {
			row = items.get(key);
		}
		
		return row;
	}
	
	/**
	 * Returns the group's position, creating it first if needed. A group other than the offline
	 * one goes before the first existing group that is the offline group or whose lower-cased name
	 * sorts after it, while the offline group is appended. Example: with Family, Work and the
	 * offline group present, adding friends stops at Work and gets position 1.
	 */
	public int addGroup(String group) {
		int groupPosition = groups_indexOf(group);
		
		if (groupPosition == -1) {
			// we need to find correct position for the new group by its name
			
			String offline_group = IMplusApp.getInstance().getString(R.string.offline_contacts);
			if (!StringUtils.equals(group, offline_group)) {
				// find position to insert new group
				int i = 0, size = groups_size();
				String newGroupLowerCase = group.toLowerCase();
				for (; i < size; i++) {
					String existingGroup = groups_get(i);
					if (StringUtils.equals(existingGroup, offline_group) || existingGroup.toLowerCase().compareTo(newGroupLowerCase) > 0) {
						break;
					}
				}
				add(i, group);
			} else {
				add(group);
			}
			
			// Reading the index again gives the position for both branches.
			groupPosition = groups_indexOf(group);
			// The group name itself becomes the group's header row in the sorted table.
			datatable_add(group);
		}
		
		return groupPosition;
	}
	
	/**
	 * Stores the contact only if its key is new to the group, and puts it into the table only
	 * while the group is opened; a duplicate key is ignored yet still returns true. Any exception
	 * is logged and returned as false.
	 */
	private boolean addContactRowToList(int groupPosition, ContactRow contact, HashMap<String, ContactRow> items) {
		
		boolean res = true;
		
		try {
			
			if (!items.containsKey(contact.getKey())) {
				items.put(contact.getKey(), contact);
				if (groups_isOpened(groupPosition)) {
					datatable_add(contact);
				}
			}
			
		} catch (Exception e) {
			res = false;
			Logger.w("addContactItemToList(). contact: " + contact.getKey(), e);
		}
		
		return res;
	}
	
	/**
	 * Picks the group the same way the settings select it, falling back to the offline group when
	 * that group is not found, and uses the all-contacts group when groups are off; returns null
	 * when neither the group nor the key is present.
	 */
	public ContactRow getRowForContact(ContactListElement cle) {
		
		ContactRow row = null;
		int position = -1;
		
		// if groups enabled - find correct position
		if (SettingsManager.isShowGroupsEnabled()) {
			
			if (cle.getIsFavorite()) {
				position = groups_indexOf(IMplusApp.getInstance().getString(R.string.favorites_group_name));
			} else {
				if (SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_GROUPS) {
					position = groups_indexOf(cle.getGroupID());
				} else if (SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_ACCOUNTS) {
					position = groups_indexOf(TransportManager.getTransportName(cle.getTransport()));
				}
			}
			
			if (position < 0) {
				position = groups_indexOf(IMplusApp.getInstance().getString(R.string.offline_contacts));
			}
		} else {
			position = groups_indexOf(IMplusApp.getInstance().getString(R.string.all_contacts));				
		}
		
		if (position >= 0) {
			row = getRow(position, cle.getKey());
		}
		
		return row;
	}
	
	/**
	 * Chooses the group for a new row: all contacts when groups are off; otherwise a favourite
	 * goes to favourites, an offline contact goes to the offline group when offline contacts are
	 * shown and given their own group, and any other contact goes by group ID or account display
	 * name per sort style. With any other sort style the all-contacts name is kept.
	 */
	private String getGroupName(ContactListElement cle) {
		String groupName = IMplusApp.getInstance().getString(R.string.all_contacts);
		
		if (SettingsManager.isShowGroupsEnabled()) {
			// check if need to put offline contacts to separate group
			if (cle.getStatus() == 6 && !SettingsManager.isHideOfflineEnabled() && SettingsManager.isShowOfflineGroupEnable()) {
				if (cle.getIsFavorite()) {
					groupName = IMplusApp.getInstance().getString((R.string.favorites_group_name));
				} else {
					groupName = IMplusApp.getInstance().getString(R.string.offline_contacts);
				}
			} else {
				if (cle.getIsFavorite()) {
					groupName = IMplusApp.getInstance().getString((R.string.favorites_group_name));
				} else {
					if (SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_GROUPS) {
						groupName = cle.getGroupID();
					} else if (SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_ACCOUNTS) {
						groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
					}
				}
			}
		}
		
		return groupName;
	}
	
	private void adapter_add(String group, ContactRow contact) {
		
		int groupPosition = addGroup(group);
		
		// Read before the insert, because afterwards the map holds the key for every added row;
		// only a new row whose status is not 6 raises the online count.
		boolean isNew = !data_get(groupPosition).containsKey(contact.getKey());
		boolean res = addContactRowToList(groupPosition, contact, data_get(groupPosition));
		
		if (res) {
			if (isNew && contact.getStatus() != 6) {
				incOnlineCount(groupPosition);
			}
			
			setContactAmount(groupPosition);
		}
	}
	
	private void adapter_clear() {
		// Rebuilding sections right after clearing leaves an empty array, so positions from the
		// old table are not used against the emptied one.
		clear();
		reinitSectionsForGroup();
		notifyDataSetChanged();
	}
	
	/**
	 * Walks the table in order and opens a section whenever group plus first nick character
	 * changes, compared ignoring case; header strings are skipped. Example: rows Work/Anna,
	 * Work/alex and Work/Bob at indexes 1, 2 and 3 give sections Work-A at 1 and Work-B at 3.
	 */
	private void reinitSectionsForGroup() {
		String currKey = "";
		
		ArrayList<CustomSection> sectionList = new ArrayList<CustomSection>();
		
		for (int i = 0; i < datatable.size(); i++) {
			Object c = datatable.get(i);
			
			if (!(c instanceof String)) {
				
				ContactRow contact = (ContactRow) c;
				
				String contactNick = contact.getNick();
				String newKey = contact.getGroup() + (StringUtils.isEmpty(contactNick) ? "" : contactNick.charAt(0));
				
				if (!StringUtils.equalsIgnoreCase(newKey, currKey)) {
					CustomSection cs = new CustomSection(contact.getGroup(), contactNick, i);
					sectionList.add(cs);
					currKey = newKey;
				}
			}
		}
		
		sections = new CustomSection[sectionList.size()];
		sectionList.toArray(sections);
	}
	
	/**
	 * One shared instance, so removeCallbacks can find and cancel a rebuild that is still pending.
	 */
	private final Runnable taskUpdateSections = new Runnable() {
		
		public void run() {
			reinitSectionsForGroup();
		}
	};
	
	/**
	 * Each call cancels any pending rebuild and schedules a new one after delayMillis, so a burst
	 * of changes leads to one rebuild.
	 */
	public void restartTaskUpdateSection(long delayMillis) {
		IMplusApp.mHandler.removeCallbacks(taskUpdateSections);
		IMplusApp.mHandler.postDelayed(taskUpdateSections, delayMillis);
	}
	
	/**
	 * Removes the key from the group, lowering the online count for a row whose status is not 6
	 * and resyncing the overall count; if that empties the group, the group and its header row go
	 * too. Returns false when the group or key is not found, so callers can try another group.
	 */
	public boolean adapter_remove(String group, String key) {
		
		boolean result = false;
		
		int position = groups_indexOf(group);
		
		if (position != -1) {
			
			HashMap<String, ContactRow> items = data_get(position);
			
			if (items.containsKey(key)) {
				ContactRow item = items.get(key);
				if (item.getStatus() != 6) {
					decOnlineCount(position);
				}
				
				items.remove(item.getKey());
				datatable_remove(item);
				
				setContactAmount(position);
				result = true;
			}
			
			if (result && items.size() == 0) {
				remove(position);
				datatable_remove(group);
			}
		}
		
		return result;
	}
	
	/**
	 * Turns contact list events into changes run on the shared handler, where the lists, table and
	 * adapter are updated.
	 */
	private class CLListener extends ContactListListener {
		public void elementAdded(final ContactListElement cle) {
			
			// Filtering happens on the calling thread, before anything is posted.
			if (!cle.isVisibleInCL()) {
				return;
			}
			
			boolean isHideOfflineContacts = SettingsManager.isHideOfflineEnabled();
			
			if (isHideOfflineContacts && cle.getStatus() == 6) {
				return;
			}
			
			// The row is built before posting, so it holds the element's values as they were at
			// the event.
			final ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()),
					cle.getIsFavorite());
			
			IMplusApp.mHandler.post(new Runnable() {
				
				public void run() {
					TransportDescriptor t = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
					
					// Rows are added only when a descriptor exists for the element's transport and
					// login; sections are rescheduled only once that transport has its roster and
					// end status.
					if (t != null) {
						adapter_add(contactRow.getGroup(), contactRow);
						
						if (t.isRosterReceived() && t.isEndStatusReceived()) {
							restartTaskUpdateSection(100);
						}
					}
					
					notifyDataSetChanged();
				}
			});
		}
		
		public void elementRemoved(final ContactListElement cle) {
			IMplusApp.mHandler.post(new Runnable() {
				
				public void run() {
					// The row may sit in a group other than the one computed now, so removal tries
					// that group, then the undefined group, then the offline group, stopping at
					// the first success.
					if (!adapter_remove(getGroupName(cle), cle.getKey()) && !adapter_remove(IMplusApp.getInstance().getString(R.string.undefined_gr_l), cle.getKey())) {
						adapter_remove(IMplusApp.getInstance().getString(R.string.offline_contacts), cle.getKey());
					}
					
					restartTaskUpdateSection(100);
					notifyDataSetChanged();
				}
			});
		}
		
		public void elementReplaced(final ContactListElement cle) {
			IMplusApp.mHandler.post(new Runnable() {
				
				public void run() {
					// The old row's group is not known, so removal tries the element's group ID or
					// account name, then favourites, then the offline group, before the row is
					// added again under a freshly computed group.
					if (SettingsManager.isShowGroupsEnabled()) {
						
						String groupName = "";
						
						if (SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_GROUPS) {
							groupName = cle.getGroupID();
						} else if (SettingsManager.getContactsSortingStyle() == SettingsManager.SORT_BY_ACCOUNTS) {
							groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
						}
						
						if (StringUtils.isEmpty(groupName)) {
							Logger.d("ContactListAdapterData->elementReplaced groupName is empty");
						}
						
						if (!adapter_remove(groupName, cle.getKey())) {
							if (!adapter_remove(IMplusApp.getInstance().getResources().getString(R.string.favorites_group_name), cle.getKey())) {
								adapter_remove(IMplusApp.getInstance().getString(R.string.offline_contacts), cle.getKey());
							}
						}
					} else {
						adapter_remove(IMplusApp.getInstance().getString(R.string.all_contacts), cle.getKey());
					}
					
					// Uses the same filter as elementAdded but adds without the transport
					// descriptor check.
					if (cle.isVisibleInCL()) {
						
						boolean isHideOfflineContacts = SettingsManager.isHideOfflineEnabled();
						
						if (!(isHideOfflineContacts && cle.getStatus() == 6)) {
							ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()),
									cle.getIsFavorite());
							
							adapter_add(contactRow.getGroup(), contactRow);
							restartTaskUpdateSection(100);
						}
					}
					
					notifyDataSetChanged();
				}
			});
		}
		
		public void contactListUpdated() {
			// A whole-list change rebuilds everything through initAdapter.
			initAdapter();
		}
	};
	
	public static Comparator<Object> getComparatorForContactList() {
		// Read from the in-group sort setting at each call; any style other than by name sorts by
		// status, then name.
		switch (SettingsManager.getContactsInGroupSortingStyle()) {
			case SettingsManager.SORT_IN_GROUP_BY_NAME:
				return getComparatorForContactListByName();
			
			default:
				return getComparatorForContactListByStatus();
		}
	}
	
	public static Comparator<Object> getComparatorForContactListByName() {
		return ContactListAdapterData.getComparatorForContactList(SortParameter.GROUP_ASCENDING, SortParameter.NAME_ASCENDING);
	}
	
	public static Comparator<Object> getComparatorForContactListByStatus() {
		return ContactListAdapterData.getComparatorForContactList(SortParameter.GROUP_ASCENDING, SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
	}
	
	/**
	 * Parameters are applied in order, each only breaking ties left by the ones before it.
	 */
	public static Comparator<Object> getComparatorForContactList(SortParameter... sortParameters) {		
		return new ContactListTableComparator(sortParameters);
	}
	
	public static Comparator<? super CustomSection> getComparator() {
		return ContactListAdapterData.getComparator(SortParameter.GROUP_ASCENDING, SortParameter.NAME_ASCENDING);
	}
	
	public static Comparator<CustomSection> getComparator(SortParameter... sortParameters) {
		return new ContactListComparator(sortParameters);
	}
	
	private static class ContactListTableComparator implements Comparator<Object> {
		
		/**
		 * Both strings come from app resources when the class is first initialised, so the
		 * application instance must exist by then.
		 */
		private static final String OFFLINE = IMplusApp.getInstance().getString(R.string.offline_contacts).toLowerCase();
		
		private static final String FAVORITE = IMplusApp.getInstance().getString(R.string.favorites_group_name);
		
		private SortParameter[] parameters;
		
		public ContactListTableComparator(SortParameter[] parameters) {
			this.parameters = parameters;
		}
		
		/**
		 * A header string's group key is its own text, so a header lands among its group's rows;
		 * under GROUP_ASCENDING the offline group sorts last and favourites first before names are
		 * compared.
		 */
		public int compare(Object o1, Object o2) {
			
			if (o1 == null || o2 == null) {
				return 0;
			}
			
			int i = 0;
			
			for (SortParameter parameter : parameters) {
				switch (parameter) {
					case GROUP_ASCENDING:
						
						String key1 = getGroupKey(o1);
						String key2 = getGroupKey(o2);
						
						boolean k1 = StringUtils.equalsIgnoreCase(key1, OFFLINE);
						boolean k2 = StringUtils.equalsIgnoreCase(key2, OFFLINE);
						
						boolean k3 = StringUtils.equalsIgnoreCase(key1, FAVORITE);
						boolean k4 = StringUtils.equalsIgnoreCase(key2, FAVORITE);
						
						if (k1 && !k2) {
							return 1;
						}
						if (k2 && !k1) {
							return -1;
						}
						if (k3 && !k4) {
							return -1;
						}
						if (k4 && !k3) {
							return 1;
						}
						
						i = key1.compareToIgnoreCase(key2);
						break;
					
					case NAME_ASCENDING:
						
						// Between two rows, favourites come first before ext keys are compared; a
						// row against a header compares the row's ext key with the lower-cased
						// header text.
						if (o1 instanceof ContactRow && o2 instanceof ContactRow) {
							
							boolean k5 = this.getIsFavorite(o1);
							boolean k6 = this.getIsFavorite(o2);
							
							if (k5 && !k6) {
								return -1;
							}
							if (!k5 && k6) {
								return 1;
							}
							
							i = getKeyFromObject(o1).compareTo(getKeyFromObject(o2));
							
						} else {
							
							i = getKeyFromObject(o1).compareTo(getKeyFromObject(o2));
							
						}
						
						break;
					
					case STATUS_ASCENDING:
						// offline contacts (status 6) are sorted after all other statuses
						int st1 = getStatusFromObject(o1);
						if (st1 == 6) {
							st1 = 9;
						}
						
						int st2 = getStatusFromObject(o2);
						
						if (st2 == 6) {
							st2 = 9;
						}
						
						// Example: status 2 against status 6 gives 2 - 9 = -7, so the first row
						// sorts earlier; header strings count as status 0.
						i = st1 - st2;
						break;
				}
				
				if (i != 0) {
					return i;
				}
			}
			
			return (i);
		}
		
		/**
		 * A row gives its group; anything else gives its string form.
		 */
		private String getGroupKey(Object o1) {
			String group;
			
			boolean b1 = o1 instanceof ContactRow;
			
			if (b1) {
				ContactRow c = (ContactRow) o1;
				group = c.getGroup();
			} else {
				group = o1.toString();
			}
			
			return group;
		}
		
		private String getKeyFromObject(Object o1) {
			String extKey;
			
			boolean b1 = o1 instanceof ContactRow;
			
			if (b1) {
				ContactRow c = (ContactRow) o1;
				extKey = c.getExtKey();
			} else {
				// Header keys are lower-cased, while a row's ext key is used as returned.
				extKey = o1.toString().toLowerCase();
			}
			
			return extKey;
		}
		
		private boolean getIsFavorite(Object o1) {
			boolean isfavorite;
			
			if (o1 instanceof ContactRow) {
				ContactRow c = (ContactRow) o1;
				isfavorite = c.getIsfavorite();
			} else {
				isfavorite = false;
			}
			
			return isfavorite;
		}
		
		private int getStatusFromObject(Object o1) {
			int status;
			
			boolean b1 = o1 instanceof ContactRow;
			
			if (b1) {
				ContactRow c = (ContactRow) o1;
				status = c.getStatus();
			} else {
				status = 0;
			}
			
			return status;
		}
	}
	
	/**
	 * Orders sections by group, with the offline group last and other groups by case-sensitive
	 * name, then by lower-cased character.
	 */
	private static class ContactListComparator implements Comparator<CustomSection> {
		
		private static final String OFFLINE = IMplusApp.getInstance().getString(R.string.offline_contacts);
		
		private SortParameter[] parameters;
		
		public ContactListComparator(SortParameter[] parameters) {
			this.parameters = parameters;
		}
		
		public int compare(CustomSection o1, CustomSection o2) {
			
			if (o1 == null || o2 == null) {
				return 0;
			}
			
			int i = 0;
			
			for (SortParameter parameter : parameters) {
				switch (parameter) {
					case GROUP_ASCENDING:
						// Both checks run, and the plain name compare runs only when neither set
						// an order.
						if (StringUtils.equals(o1.getGroup(), OFFLINE) && !StringUtils.equals(o2.getGroup(), OFFLINE)) {
							i = 1;
						}
						if (StringUtils.equals(o2.getGroup(), OFFLINE) && !StringUtils.equals(o1.getGroup(), OFFLINE)) {
							i = -1;
						}
						
						if (i == 0) {							
							i = o1.getGroup().compareTo(o2.getGroup());
						}						
						
						break;
					case NAME_ASCENDING:
						i = o1.getChar().toLowerCase().compareTo(o2.getChar().toLowerCase());
						break;
				}
				
				if (i != 0) {
					return i;
				}
			}
			
			return (i);
		}
	}
	
	/**
	 * Posts the full rebuild to the handler and schedules a section rebuild 50 ms later; call
	 * initAdapterInUI directly only on the handler's thread, where the other changes run.
	 */
	public void initAdapter() {
		IMplusApp.mHandler.post(new Runnable() {
			
			public void run() {
				initAdapterInUI();
				restartTaskUpdateSection(50);
			}
		});
	}
	
	/**
	 * Clears everything, then files each visible contact into its group inside batch mode,
	 * skipping offline ones when they are hidden; unlike elementAdded it takes the icon from the
	 * native transport and needs no transport descriptor.
	 */
	public void initAdapterInUI() {
		adapter_clear();
		startBatchMode();
		
		Enumeration<ContactListElement> enumeration = IMplusApp.getContactList().elements();
		
		boolean isHideOfflineContacts = SettingsManager.isHideOfflineEnabled();
		
		while (enumeration.hasMoreElements()) {
			ContactListElement cle = enumeration.nextElement();
			
			if (!cle.isVisibleInCL()) {
				continue;
			}
			
			if (isHideOfflineContacts && cle.getStatus() == 6) {
				continue;
			}
			
			ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getNativeTransport(), cle.getStatus()),
					cle.getIsFavorite());
			adapter_add(contactRow.getGroup(), contactRow);
		}
		
		stopBatchMode();
		notifyDataSetChanged();
	}
	
	private void notifyDataSetChanged() {
		// Does nothing when no adapter is set or it was collected; any exception from the adapter
		// is caught and ignored.
		if (clAdapter != null) {
			try {
				BaseAdapter ad = clAdapter.get();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Call after the in-group sort setting changes, since the table otherwise keeps the comparator
	 * chosen at creation.
	 */
	public void updateComparator() {
		datatable.setComparator(getComparatorForContactList());
	}
}
