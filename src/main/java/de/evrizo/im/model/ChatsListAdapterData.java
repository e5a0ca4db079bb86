/*
 * Keeps the data behind a collapsible chat list: a sorted flat table of header and chat rows that
 * an adapter shows, plus a list of groups and, at the same index, a map of each group's dialogs
 * keyed by dialog key. initAdapter rebuilds everything on IMplusApp.mHandler from DialogManager's
 * visible dialogs, grouping them by day or by account according to SettingsManager's sorting
 * style. Each dialog goes into its group's map, and into the table only while that group is open.
 * Open or collapsed state is kept in a SqlLitePersistentDictionary under the group's name, and
 * changes reach the adapter through a weak reference.
 */
package de.evrizo.im.model;

import android.widget.BaseAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SortedArrayList;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ChatsListAdapterData {

	/**
	 * chat_groups and chats_in_group are parallel: the map at index i holds the dialogs of the
	 * group at index i, so both must be inserted and cleared together, as add and clear do.
	 */
	private final ArrayList<IChatsBaseAdapterRow> chat_groups;
	private final ArrayList<HashMap<String, DialogContent>> chats_in_group;
	/**
	 * Maps a group name to true when that group is collapsed; a missing entry means open.
	 */
	private final SqlLitePersistentDictionary groups_collapsed_flags_storage;
	/**
	 * Flat list the adapter displays, holding every group row and, for open groups only, their
	 * dialog rows, ordered by the comparator from getComparatorForChatsList.
	 */
	private final SortedArrayList<IChatsBaseAdapterRow> datatable;
	/**
	 * Held weakly so this object does not keep the adapter alive; cleared by removeAdapter and
	 * replaced by setAdapter.
	 */
	private WeakReference<BaseAdapter> chlAdapter;
	
    public ChatsListAdapterData() {        
        // The comparator is picked from the sorting style at construction; updateComparator
        // replaces it when the style changes.
        datatable = new SortedArrayList<IChatsBaseAdapterRow>(getComparatorForChatsList());
        chat_groups = new ArrayList<IChatsBaseAdapterRow>();
        chats_in_group = new ArrayList<HashMap<String, DialogContent>>(0);
        groups_collapsed_flags_storage = new SqlLitePersistentDictionary("ChatsCollapsedFlags", true);
        // The dictionary is initialised here, before days_isOpened or groups_setOpened read or
        // write any flag.
        groups_collapsed_flags_storage.init();
    }

    public void setAdapter(BaseAdapter adapter) {
    	// Drops any previous reference first so only one adapter is notified.
    	removeAdapter();
    	chlAdapter = new WeakReference<BaseAdapter>(adapter);
    }
    
    public void removeAdapter() {
		if (chlAdapter != null) {
    		chlAdapter.clear();
    		chlAdapter = null; 			
		}    	
    }
    
    public int datatable_size() {
        return datatable.size();
    }

    public void datatable_add(IChatsBaseAdapterRow data) {
        datatable.add(data);
    }

    public void datatable_remove(IChatsBaseAdapterRow data) {
        datatable.remove(data);
    }

    public int datatable_indexOf(IChatsBaseAdapterRow row) {
        return datatable.indexOf(row);
    }

    public void startBatchMode() {
        datatable.startBatchMode();
    }

    public void stopBatchMode() {
        datatable.stopBatchMode();
    }
    
    public IChatsBaseAdapterRow datatable_get(int position) {
    	return datatable.get(position);
    }

    // groups
    private void add(int i, IChatsBaseAdapterRow day) {
        // Inserts the group and an empty dialog map at the same index, keeping the two lists
        // aligned.
        chat_groups.add(i, day);
        chats_in_group.add(i, new HashMap<String, DialogContent>());
    }

    public int groups_indexOf(IChatsBaseAdapterRow day) {
        return chat_groups.indexOf(day);
    }

    public void days_add(int index, GroupRow day) {
        add(index, day);
    }

    public int days_size() {
        return chat_groups.size();
    }

    public IChatsBaseAdapterRow groups_get(int index) {
    	return chat_groups.get(index);
   }

    public HashMap<String, DialogContent> data_get(int index) {
        return chats_in_group.get(index);
    }

    // Clear
    public void clear() {        
        // Only in-memory rows are dropped; the collapsed flags in groups_collapsed_flags_storage
        // stay, so a rebuilt group keeps its open state.
        datatable.clear();         
        chat_groups.clear();
        chats_in_group.clear();
    }
    
    private void notifyDataSetChanged() {
    	// Does nothing when no adapter is set or it has been garbage-collected; any exception
    	// thrown by the adapter's notification is swallowed.
    	if (chlAdapter != null) {
    		try {
    			BaseAdapter ad = chlAdapter.get();
    			if (ad != null) {
    				ad.notifyDataSetChanged();
    			}    			
    		} catch (Exception ex) {}
    	}
    }
    
    private void adapter_clear() {
        clear();
        notifyDataSetChanged();
    }

    public void initAdapter() {
        // Posts the rebuild to IMplusApp.mHandler, so it runs later on that handler's thread and
        // this call returns at once.
        IMplusApp.mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                initAdapterInUI();            
            }});
    }

    private void initAdapterInUI() {
        adapter_clear();
        // The comparator is refreshed before any row is added so the new rows sort by the current
        // style.
        updateComparator();
        // Inserts are bracketed by startBatchMode and stopBatchMode on the SortedArrayList; the
        // single adapter notification follows stopBatchMode.
        startBatchMode();

        ArrayList<DialogContent> dialogs = new ArrayList<DialogContent>();
        Enumeration<DialogContent> it = DialogManager.getDialogs().elements();
        while (it.hasMoreElements()) {
            DialogContent content = it.nextElement();
            // Null and hidden dialogs get no row and no group.
            if (content != null && !content.isHidden())
                dialogs.add(content);
        }
        
        for (int ind = 0; ind < dialogs.size(); ind++) {
            DialogContent dialogContent = dialogs.get(ind);
            // A new group row is built for each dialog; addGroup keeps it only when no equal group
            // exists yet.
            adapter_add(generateDay(dialogContent), dialogContent);
        }
        
        stopBatchMode();
        notifyDataSetChanged();
    }

    /**
     * Must use the same sorting style as getComparatorForChatsList. CHATS_SORT_BY_ACCOUNT groups
     * by account, and any other value groups by day.
     */
    private IChatsBaseAdapterRow generateDay(DialogContent dialogContent) {
        // In account mode, dialogs with the same account display name give equal AccountRows and
        // so one group; otherwise dialogs whose times give the same Utils.formatDateOnly string
        // share a GroupRow.
        IChatsBaseAdapterRow row;
        switch (SettingsManager.getChatsSortingStyle()) {

        case SettingsManager.CHATS_SORT_BY_ACCOUNT:
                row = new AccountRow(getAccountDisplayName(dialogContent.getTransport(), dialogContent.getLogin()));
                break;

        default:
                row = new GroupRow(dialogContent.getLastModified());
                break;
        }
        return row;
    }

    public static String getAccountDisplayName(char trID, String login) {
        StringBuilder value = new StringBuilder();
        // Example: a descriptor named Home on a transport named T gives "Home (T)"; with no
        // descriptor, or a beep descriptor, the result is just "T".
        TransportDescriptor transportDescriptor = IMplusApp.getTransport().getDescriptor(trID, login);
        
        String transportName = TransportManager.getTransportName(trID);
        if(transportDescriptor != null && !transportDescriptor.isBeep()){
    	    value.append(transportDescriptor.getTransportDescriptorName()).append(" (").append(transportName).append(")");
        } else {
            value.append(transportName);
        }
        return value.toString();
    }

    private void adapter_add(IChatsBaseAdapterRow group, DialogContent dialogContent) {        
        // Finds or creates the group first, then files the dialog under that group's index; the
        // boolean from addChatRowToList is not used here.
        int groupPosition = addGroup(group);
        addChatRowToList(groupPosition, dialogContent, data_get(groupPosition));
    }

    private boolean addChatRowToList(int dayPosition, DialogContent dialog, HashMap<String, DialogContent> items) {
        boolean res = true;
        try {
            // A dialog key already in the group is skipped, so adding the same dialog twice
            // creates one row.
            if(!items.containsKey(dialog.getDialogKey())){
                items.put(dialog.getDialogKey(), dialog);
                // A collapsed group still records the dialog in its map, so groups_setOpened can
                // add its row later.
                if(days_isOpened(dayPosition)){
                    datatable_add(new DialogContentRow(dialog));
                }
            }
        } catch (Exception e) {
            // Any exception is logged with the dialog key and reported as false instead of being
            // thrown.
            res = false;
            Logger.w("addDialogsItemToList(). dialog: " + dialog.getDialogKey(), e);
        }
        return res;
    }

    public int addGroup(IChatsBaseAdapterRow row) {
        // An existing equal group returns its current index without touching the table.
        int groupPosition = groups_indexOf(row);
        if (groupPosition == -1) {
            int i = 0;
            int size = days_size();
            // Finds the first group whose name is greater than the new one and inserts before it,
            // keeping chat_groups in String.compareTo order of names. Day names start with the day
            // of month, so this order goes by characters, not by calendar.
            for (; i < size; i++) {
                IChatsBaseAdapterRow group = groups_get(i);
                int dateCompare = group.getName().compareTo(row.getName());
                if (dateCompare > 0) {
                    break;
                }
            }
            add(i, row);
            groupPosition = groups_indexOf(row);
            // The group's header row enters the table whether or not the group is open; only its
            // dialogs are left out while collapsed.
            datatable_add(row);            
        }
        return groupPosition;
    }

    public boolean days_isOpened(int index) {
        // Open is the inverse of the stored collapsed flag, defaulting to open for names never
        // stored.
        return !groups_collapsed_flags_storage.getBoolean(chat_groups.get(index).getName(), false);
    }

    public void groups_setOpened(int index, boolean val) {
        // Stores the collapsed flag under the group's name, then adds or removes a
        // DialogContentRow for every dialog in the group; removal matches rows by DialogContentRow
        // equality, not identity. The current state is not checked here; groups_setAllOpened
        // checks before calling.
        groups_collapsed_flags_storage.putBoolean(chat_groups.get(index).getName(), !val);
        if (val) {
            HashMap<String, DialogContent> dialogs = chats_in_group.get(index);
            for (DialogContent dialog : dialogs.values()) {
                datatable.add(new DialogContentRow(dialog));
            }
        } else {
            HashMap<String, DialogContent> dialogs = chats_in_group.get(index);
            for (DialogContent dialog : dialogs.values()) {
                datatable.remove(new DialogContentRow(dialog));
            }
        }
        notifyDataSetChanged();
    }

    public static Comparator<IChatsBaseAdapterRow> getComparatorForChatsList(){
        Comparator<IChatsBaseAdapterRow> comparatorForChats;
        // Mirrors generateDay: account mode sorts by name descending, then by calendar day newest
        // first; other styles use TIME_ASCENDING, which puts newer rows first and each day's group
        // row ahead of that day's chats.
        switch (SettingsManager.getChatsSortingStyle()) {

        case SettingsManager.CHATS_SORT_BY_ACCOUNT:
                comparatorForChats = getComparator(ChatSortParameter.GROUP_ASCENDING, ChatSortParameter.TIME_AND_GROUP_ASCENDING);
                break;

        default:
                comparatorForChats = getComparator(ChatSortParameter.TIME_ASCENDING);
                break;
        }
        return comparatorForChats;
    }

    public static Comparator<IChatsBaseAdapterRow> getComparator(final ChatSortParameter... sortParameters) {
        // Parameters are applied in the order given; the first that tells two rows apart decides.
        return new ChatsTableByAccountComparator(sortParameters);
    }

    public int getChatAmount(int index) {
        // Counts dialogs in the group, including those left out of the table while it is
        // collapsed.
        return chats_in_group.get(index).size();
    }

    public void groups_setAllOpened(boolean isOpen) {
        for(int i = 0; i < chat_groups.size(); i++){
            // Only groups whose state differs are toggled, so no group's rows are added or removed
            // twice.
            if(days_isOpened(i) != isOpen){
                groups_setOpened(i, isOpen);
            }
        }
    }

    public void updateComparator() {
        // Only the ordering rule is replaced; rows are not rebuilt here, and DialogContentRow
        // names keep the style they were built with.
        datatable.setComparator(getComparatorForChatsList());
    }

    private static class ChatsTableByAccountComparator implements Comparator<IChatsBaseAdapterRow> {

        /**
         * Sort keys in priority order, as passed to getComparator.
         */
        private ChatSortParameter[] parameters;

        public ChatsTableByAccountComparator(ChatSortParameter[] parameters) {
            this.parameters = parameters;
        }

        // Compares by calendar day only; null dates sort last
        public int compare(Date d1, Date d2){
            int i;
            if (d1 == null && d2 != null)
                i = 1;
            else if (d1 != null && d2 == null)
                i = -1;
            else if (d1 == null && d2 == null)
                i = 0;
            else {
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(d1);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(d2);
                // Subtracting 1900 from both years cancels out, so this is the plain year
                // difference. Example: the 5th and the 7th of the same month give -2, so the first
                // date sorts first.
                if (calendar1.get(Calendar.YEAR)-1900 != calendar2.get(Calendar.YEAR)-1900)
                    i = calendar1.get(Calendar.YEAR)-1900 - (calendar2.get(Calendar.YEAR)-1900);
                else if (calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH))
                    i = calendar1.get(Calendar.MONTH) - calendar2.get(Calendar.MONTH);
                else
                    i = calendar1.get(Calendar.DAY_OF_MONTH) - calendar2.get(Calendar.DAY_OF_MONTH);
            }
            return i;

        }

        /**
         * Returns 0 when either row is null or when every parameter ties; otherwise the first
         * non-zero parameter result.
         */
        @Override
        public int compare(IChatsBaseAdapterRow object1, IChatsBaseAdapterRow object2) {
            if (object1 != null && object2 != null) {
                int i = 0;
                for (ChatSortParameter parameter : parameters) {
                    switch (parameter) {

                    case TIME_ASCENDING:
                        // On the same day a group row goes before its chats
                        if((!object1.isGroup() && !object2.isGroup())
                                || compare(object1.getLastModified(), object2.getLastModified()) != 0){
                            // Two chats, or rows on different days, are ordered by full timestamp
                            // with the latest ahead.
                            i = object2.getLastModified().compareTo(object1.getLastModified());
                            break;
                        }
                        // Same day with at least one group: Boolean orders true after false, so
                        // b2.compareTo(b1) puts the group row first; two groups of the same day
                        // tie.
                        Boolean b1 = object1.isGroup();
                        Boolean b2 = object2.isGroup();
                        i = b2.compareTo(b1);
                        break;

                    case GROUP_ASCENDING:
                        // Reversed String order, so greater names come first; in account mode a
                        // group and its chats share the account display name and tie here.
                        i = object2.getName().compareTo(object1.getName());
                        break;

                    case TIME_AND_GROUP_ASCENDING:

                        // Arguments are swapped so later calendar days come first; rows on the
                        // same day tie.
                        i = compare(object2.getLastModified(), object1.getLastModified());
                        break;
                    default:
                        break;
                    }
                    if (i != 0)
                        return i;
                }
            }
            return 0;
        }
    }

    /**
     * Header row for account mode; its name and equality key are both the account display name.
     */
    public static class AccountRow implements IChatsBaseAdapterRow {

        private String mName;

        public AccountRow(String account) {
            mName = account;
        }

        @Override
        public Object getValueObject() {
            return mName;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public Date getLastModified() {
            // Always the current time, so in day comparisons an account header counts as today.
            return new Date(System.currentTimeMillis());
        }

        @Override
        public boolean isGroup() {
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if((obj == null) || (obj.getClass() != this.getClass()))
                return false;

            AccountRow item = ((AccountRow) obj);
            return (this.getValueObject().equals(item.getValueObject()));
        }
    }

    public static class GroupRow implements IChatsBaseAdapterRow {

        private String mDate;
        private long mDateModified;
        private String mLastModifiedAsString;
        private Date mLastModified;

        /**
         * Builds the group name as day/month/year plus the literal word group; Locale.US fixes the
         * digits and text.
         */
        static final private SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy 'group'", Locale.US);

        /**
         * Every field derives from the one timestamp, which generateDay takes from the dialog's
         * last-modified time.
         */
        public GroupRow(long date) {
            mDateModified = date;
            mDate = sdfcompare.format(new Date(mDateModified));
            mLastModifiedAsString = Utils.formatDateOnly(mDateModified);
            mLastModified = new Date(date);
        }

        @Override
        public Object getValueObject() {
            // Equality, and so group matching, uses this Utils.formatDateOnly string, while
            // getName, used for collapsed flags and insertion order, uses sdfcompare.
            return mLastModifiedAsString;
        }

        @Override
        public String getName() {
            return mDate;
        }

        @Override
        public Date getLastModified() {
            return mLastModified;
        }

        @Override
        public boolean isGroup() {
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if((obj == null) || (obj.getClass() != this.getClass()))
                return false;

            GroupRow item = ((GroupRow) obj);
            return (this.getValueObject().equals(item.getValueObject()));
        }
    }

    /**
     * Row for one dialog inside an open group; its getValueObject is the DialogContent itself.
     */
    private static class DialogContentRow implements IChatsBaseAdapterRow {

        private DialogContent dialogContent;
        private String mDate;
        private String mName;
        private Date mLastModified;
        private int mType;

        /**
         * Timestamp down to milliseconds, so the date-mode name separates dialogs changed at
         * different instants.
         */
        final static private SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm:ss:SSS", Locale.US);

        public DialogContentRow(DialogContent dialog) {
            if(dialog == null)
                throw new IllegalArgumentException("dialogContent is null");
            this.dialogContent = dialog;
            // Date-mode key: the formatted timestamp followed by the lowercased topic, or by
            // nothing when the topic is null or empty.
            mDate = sdfcompare.format(new Date(dialog.getLastModified())) + getTitleSafe(dialog);
            mName = ChatsListAdapterData.getAccountDisplayName(dialog.getTransport(), dialog.getLogin());
            mLastModified = new Date(dialogContent.getLastModified());
            // The sorting style is captured once, so getName keeps answering in the style current
            // when the row was built.
            mType = SettingsManager.getChatsSortingStyle();
        }

        @Override
        public Object getValueObject() {
            return dialogContent;
        }

        @Override
        public String getName() {
            // Other styles use the account display name, which matches the AccountRow name for the
            // same account.
            return mType == SettingsManager.CHATS_SORT_BY_DATE ? mDate : mName;
        }

        @Override
        public boolean isGroup() {
            return false;
        }

        @Override
        public Date getLastModified() {
            return mLastModified;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if((obj == null) || (obj.getClass() != this.getClass()))
                return false;

            DialogContentRow item = ((DialogContentRow) obj);
            // Equality follows getName: the timestamp-and-topic string in date mode, the account
            // display name otherwise. groups_setOpened removes rows by this equality.
            return (this.getName().equals(item.getName()));
        }

        private String getTitleSafe(DialogContent dialog){
            return StringUtils.isEmpty(dialog.getTopic()) ? StringUtils.EMPTY : dialog.getTopic().toLowerCase(Locale.US);
        }

    }

    /**
     * Common view of group and chat rows that the comparator and table work on; isGroup tells
     * header rows from dialog rows.
     */
    public interface IChatsBaseAdapterRow {

        public Object getValueObject();

        public String getName();

        public Date getLastModified();

        public boolean isGroup();
    }

}
