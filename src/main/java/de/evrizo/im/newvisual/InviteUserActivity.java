/*
 * Lists the contacts that can be invited to an existing chat or conference, and sends invitations
 * for the ones the user ticks. InviteUserActivity hosts InviteUserFragment for a dialog whose key
 * comes in the intent. The static show method opens the same fragment as a floating dialog. Both
 * routes call setFragmentDialog before the fragment is attached. The fragment fills the shared
 * static ContactsBaseAdapter in reinit and keeps it current through a contact-list listener whose
 * callbacks post their work to the app handler. inviteUsers then reads the invite flag that each
 * row's checkbox writes into its ContactRow.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The menu items forward to the fragment field, which is set only when onCreate finds intent
 * extras.
 */
public class InviteUserActivity extends BaseFragmentActivity {

    /**
     * Menu item IDs that onOptionsItemSelected switches on. The three values differ, so each item
     * reaches its own case.
     */
    private static final int INVITE_ID = 0;
    private static final int SELECTALL_ID = 1;
    private static final int DESELECTALL_ID = 2;

    /**
     * Bundle key for the dialog key in the fragment's saved state. The activity's intent extra
     * uses the separate literal "DIALOG_ID" instead.
     */
    private static final String DIALOG_ID = "dialogId";

    /**
     * Static, so one adapter is shared by every fragment instance. Each onActivityCreated replaces
     * it. onDestroy clears it only while it is still the adapter of that fragment's own list, so
     * an older fragment's teardown leaves a newer fragment's adapter in place.
     */
    private static ContactsBaseAdapter ceAdapter;

    private InviteUserActivity.InviteUserFragment fragment;

    /*
     * show invite as dialog
     */
    public static void show(FragmentActivity activity, DialogContent dialog) {
        // Does nothing when either argument is null. The fragment is shown through the fragment
        // manager, so getShowsDialog is true for it, and its closing paths call dismiss instead of
        // finishing the host activity.
        if (dialog != null && activity != null) {
            InviteUserActivity.InviteUserFragment fragment = new InviteUserActivity.InviteUserFragment();
            fragment.setFragmentDialog(dialog);
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(), "invite_dialog");
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The theme is applied before setContentView, so the inflated layout picks it up.
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.invite_user_activity_layout);
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        
        // With no extras the activity closes at once. The fragment field is still null then, so
        // the finish override starts no main screen.
        if (extras == null) {
            finish();
        } else {
            String dialogKey = extras.getString("DIALOG_ID");
            // The dialog is looked up by the key passed as the "DIALOG_ID" extra. If that lookup
            // yields null, the fragment is still attached, and onActivityCreated then takes its
            // closing branch.
            DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

            fragment = new InviteUserActivity.InviteUserFragment();
            fragment.setFragmentDialog(dialog);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replace rather than add, so the container holds only this fragment even if the
            // transaction runs again.
            ft.replace(R.id.inviteUserFragment, fragment);
            ft.commit();
            
            // set title at action bar
            getSupportActionBar().setTitle(getString(R.string.invite));
        }

    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Item IDs are the constants above. Only the invite item gets an icon; the select and
        // deselect items show text only.
        menu.add(Menu.NONE, INVITE_ID, Menu.NONE, getString(R.string.invite)).setIcon(R.drawable.invite_to_group_chat_btn);
        menu.add(Menu.NONE, SELECTALL_ID, Menu.NONE, getString (R.string.select_all));
        menu.add(Menu.NONE, DESELECTALL_ID, Menu.NONE, getString(R.string.deselect_all));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Example: the item with ID 1 calls fragment.selectAll and returns true. Any other ID
        // returns false, so the menu event is reported as not handled here.
        boolean result = true;
        switch (item.getItemId()) {
            case INVITE_ID:
                fragment.inviteUsers();
                break;
            case SELECTALL_ID:
                fragment.selectAll();
                break;
            case DESELECTALL_ID:
                fragment.deselectAll();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void finish () {
        // back to Main Activity
        if (fragment != null && fragment.getDialogContent() != null) {
            Intent in = new Intent(this, MainActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("open_tab", "chats_list");
            startActivity(in);
        }

        super.finish();
    }

    /**
     * Works both embedded in InviteUserActivity and as a dialog from show. Each closing path
     * checks getShowsDialog to choose between dismiss and finishing the host activity.
     */
    public static class InviteUserFragment extends BaseDialogFragment {

        /**
         * Kept so that onDestroy can unregister the same listener instance that
         * registerContactListListener added.
         */
        private ContactListListener contactListListener;
        /**
         * transport and login are set once in onActivityCreated. They form the filter every
         * listing path uses: only contacts with exactly this transport and login are listed.
         */
        private char transport;
        private String login;
        private ListView list;

        /**
         * Set through setFragmentDialog or, after recreation, found again from the key stored in
         * onSaveInstanceState.
         */
        private DialogContent dialog;
        private Button invite_btn;

        public void setFragmentDialog(DialogContent dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onResume () {
            // Rebuilds the whole list on every resume. onResume runs after onActivityCreated, so
            // the adapter built there is already in place. reinit returns early while the adapter
            // or the dialog is null.
            super.onResume();
            reinit();
        }

        @Override
        public void onDestroy () {
            super.onDestroy();
            // Unregistering stops this fragment's listener from posting further rebuilds or row
            // changes once it is gone.
            IMplusApp.getContactList().removeContactListListener(contactListListener);
            // Cleared only while this fragment's list still shows the shared adapter. Runnables
            // already posted then see null and return without touching rows.
            if (list != null && list.getAdapter() == ceAdapter)
                ceAdapter = null;
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.inviteuser, container, false);            
            return layout;
        }

        @Override
        public void onActivityCreated (Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // After recreation, the key saved in onSaveInstanceState finds the dialog again,
            // unless setFragmentDialog has already supplied one.
            if (savedInstanceState != null) {
                String dialogKey = savedInstanceState.getString(DIALOG_ID);
                if (dialog == null)
                    dialog = DialogManager.getDialogByKey(dialogKey);
            }

            // The on-screen button and the menu's invite item both end in inviteUsers.
            invite_btn = (Button) findViewById(this, R.id.invite_btn);
            invite_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View v) {
                    inviteUsers();
                }
            });
            // ownerCleKey stays null when there is no dialog, which leads to the closing branch
            // below.
            String ownerCleKey = null;
            if (dialog != null) {
                ownerCleKey = dialog.getCleOwnerDialog();
                // The empty-state text names the dialog's transport. Any exception while building
                // it is ignored, and the text stays as the layout defines it.
                try {
                    ((TextView) findViewById(this, R.id.text_empty)).setText(getString(R.string.no_online_users,
                            (TransportManager.getTransportName(dialog.getTransport()))));
                } catch (Exception e) {
                }
            }

            // The login and transport found here decide which contacts reinit lists. The owner
            // contact's account is used first. An XMPP conference falls back to the account
            // descriptor. Any other case closes the dialog, or else the host activity, before the
            // adapter and listener are set up.
            if (ownerCleKey != null && IMplusApp.getContactList().containsKey(ownerCleKey)) {
                transport = IMplusApp.getContactList().get(ownerCleKey).getTransport();
                login = IMplusApp.getContactList().get(ownerCleKey).getLgn();
            } else {
                if (dialog != null && dialog.isConference() && TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())) {
                    TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                    transport = trDesc.getTrID();
                    login = trDesc.getLogin();
                } else {
                    if (getShowsDialog())
                        dismiss();
                    else
                        getActivity().finish();
                    return;
                }
            }

            // Starts empty. reinit fills it on resume, and the listener keeps it current.
            // Assigning it here replaces whatever adapter a previous fragment left in the shared
            // field.
            ceAdapter = new ContactsBaseAdapter(getActivity(), new ArrayList<ContactRow>());

            list = (ListView) findViewById(this, R.id.invite_user_list);
            list.setItemsCanFocus(true);
            list.setAdapter(ceAdapter);
            // Multiple-choice mode is set, but the selection used for inviting is each
            // ContactRow's invite flag, not the ListView's checked positions.
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setCacheColorHint(Color.TRANSPARENT);
            // set theme dependant divider
            UIUtils.tuneListViewDividers(list);

            // Registered last, so callbacks only arrive once login, transport and the adapter
            // exist.
            registerContactListListener();
        }

        @Override
        public void onSaveInstanceState (Bundle outState) {
            // Stores only the dialog key. The dialog object itself is looked up again in
            // onActivityCreated.
            outState.putString(DIALOG_ID, dialog.getDialogKey());
            super.onSaveInstanceState(outState);
        }

        private DialogContent getDialogContent() {
            return dialog;
        }

        private void deselectAll () {
            setCheckBoxForAccount(false);
        }

        private void selectAll () {
            setCheckBoxForAccount(true);
        }

        private void setCheckBoxForAccount (final boolean flag) {
            // Sets the flag on every row. notifyDataSetChanged then rebinds the visible rows, and
            // getView sets each checkbox from its row's new flag.
            int size = ceAdapter.getCount();
            for (int i = 0; i < size; i++) {
                ceAdapter.getItem(i).setInvite(flag);
            }
            ceAdapter.notifyDataSetChanged();
        }

        private void inviteUsers () {
            // Gathers one entry per ticked row. A ticked row is skipped when its key no longer
            // resolves in the contact list.
            int size = ceAdapter.getCount();
            ArrayList<ContactListElement> checkedList = new ArrayList<ContactListElement>();
            for (int i = 0; i < size; i++) {
                ContactRow chItem = ceAdapter.getItem(i);
                if (chItem.isInvite()) {
                    ContactListElement cle = IMplusApp.getContactList().getElement(chItem.getKey());
                    if (cle != null)
                        checkedList.add(cle);
                }
            }

            // With nothing ticked, a toast asks for a selection and the screen stays open.
            if (checkedList.size() == 0) {
                Informer.buildToast(getString(R.string.invite),
                        getString(R.string.please_select_users_to_invite_first), Toast.LENGTH_LONG).show();
                return;
            }
            if (dialog != null) {
                // Transport 'S' passes the whole user list in a single call. Every other transport
                // sends a separate invitation for each contact.
                if (dialog.getTransport() == 'S') {
                    List<ContactListElement> usersToInvite = new ArrayList<ContactListElement>();
                    // if we are creating a new chat to conference, we have to add chosen user to
                    // the list of users who will be invited
                    if (checkedList.size() > 0 && !dialog.isConference()) {
                        Vector<String> dialogUsers = dialog.getUsers();
                        for (String cleKey : dialogUsers) {
                            if (IMplusApp.getContactList().containsKey(cleKey))
                                usersToInvite.add(IMplusApp.getContactList().get(cleKey));
                        }
                    }
                    for (ContactListElement cle : checkedList) {
                        usersToInvite.add(cle);
                    }

                    // An existing conference receives the users under its dialog ID. Otherwise a
                    // new conference is created from the owner contact's key and the list.
                    if (dialog.isConference()) {
                        IMplusApp.getTransport().inviteUsersToBeepConference(dialog.getTransport(),
                                dialog.getLogin(), dialog.getDialogID(), usersToInvite);
                    } else { // create a new Beep! type group chat
                        IMplusApp.getTransport().inviteUserAndCreateBeepConference(dialog.getTransport(),
                                dialog.getLogin(), dialog.getCleOwnerDialog(), usersToInvite);
                    }
                } else {
                    // if we are creating a new chat to conference, we have to add chosen user to
                    // the list of users who will be invited
                    if (checkedList.size() > 0 && !dialog.isConference()) {
                        // Participants missing from the contact list are skipped. The rest are
                        // invited under the dialog's ID before the ticked contacts are.
                        for (String cleKey : dialog.getUsers()) {
                            if (IMplusApp.getContactList().containsKey(cleKey)) {
                                ContactListElement cle = IMplusApp.getContactList().get(cleKey);
                                IMplusApp.getTransport().inviteUserToConference(cle.getTransport(), cle.getLgn(), cle.getID(),
                                        dialog.getDialogID());
                            }
                        }
                    }
                    // Each ticked contact is invited with its own transport, login and ID into the
                    // dialog's ID.
                    for (ContactListElement cle : checkedList) {
                        IMplusApp.getTransport().inviteUserToConference(cle.getTransport(), cle.getLgn(), cle.getID(),
                                dialog.getDialogID());
                    }
                }
            }

            // The screen closes after sending on every path that reaches here, including when the
            // dialog is null and nothing was sent.
            if (getShowsDialog())
                dismiss();
            else
                getActivity().finish();
        }

        @SuppressWarnings("unchecked")
        private void reinit () {
            if (ceAdapter == null || dialog == null)
                return;
            try {
                ceAdapter.clear();
            } catch (Throwable t) {
                Logger.e("InviteUserActivity -> reinit(), Error while clear adapater");
            }

            Enumeration<ContactListElement> contacts = IMplusApp.getContactList().elements();

            while (contacts.hasMoreElements()) {
                // Only contacts that pass both filters below reach row creation. The second filter
                // accepts transport 'K' outright, and otherwise requires conference support, a
                // status other than 6 or 8, and a native transport equal to the transport.
                ContactListElement cle = contacts.nextElement();

                // skipping contacts that are already in the dialog or belong to another transport or login
                if ((dialog.hasUser(cle)) || !cle.getLgn().equals(login) || (cle.getTransport() != transport))
                    continue;
                // checking conditions
                if (!(cle.getTransport() == 'K' || (TransportDescriptor.isServiceSupportConference(cle.getTransport())
                        && cle.getStatus() != 6 
                        && cle.getStatus() != 8
                        && cle.getNativeTransport() == cle.getTransport()))) {
                    continue;
                }
                // A contact in several groups gets one row per group ID, and all of those rows
                // share its key. Example: group IDs [g1, g2] give two rows, and the key-matching
                // loops in the listener later remove both.
                if (cle.hasMultigroup()) {
                    Vector<String> groupIDs = cle.getGroupIDs();
                    for (String grpId : groupIDs) {
                        ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(), cle.getStatus(),
                                ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());

                        ceAdapter.add(row);
                    }
                } else {
                    ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle.getKey(),
                            cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                            cle.getIsFavorite());
                    ceAdapter.add(row);
                }
                // Notified once per accepted contact inside the loop. The sort after the loop
                // orders all rows with ContactRow's comparator.
                ceAdapter.notifyDataSetChanged();
            }

            ceAdapter.sort(ContactRow.getComparator());
            checkVisibility();
        }

        /**
         * The list is hidden when the adapter has no rows, and the empty view is shown instead.
         * The empty view is hidden when the adapter is null. Any exception thrown here is caught
         * and ignored, leaving visibility as it was.
         */
        private void checkVisibility () {

            try {
                if (list != null)
                    list.setVisibility(ceAdapter.isEmpty() ? View.GONE : View.VISIBLE);

                findViewById(this, R.id.empty_view).setVisibility(
                        (ceAdapter == null || !ceAdapter.isEmpty()) ? View.GONE : View.VISIBLE);
            } catch (Exception e) {}
        }

        private void registerContactListListener () {
            // Does nothing when there is no contact list. Each callback hands its work to
            // IMplusApp.mHandler, so adapter changes run through that handler rather than on the
            // thread that reports the change.
            if (IMplusApp.getContactList() != null) {
                IMplusApp.getContactList().addContactListListener(contactListListener = new ContactListListener() {

                    @Override
                    public void contactListUpdated () {
                        // A bulk update triggers a full rebuild, with reinit's own null checks
                        // guarding the adapter and dialog.
                        IMplusApp.mHandler.post(new Runnable() {

                            @Override
                            public void run () {
                                reinit();
                            }
                        });
                    }

                    @Override
                    public void elementAdded (final ContactListElement cle) {
                        // This filter is the same as the one in reinit.
                        if (dialog != null && (!dialog.hasUser(cle)) && cle.getLgn().equals(login) && cle.getTransport() == transport && 
                                (cle.getTransport() == 'K' || 
                                (TransportDescriptor.isServiceSupportConference(cle.getTransport()) 
                                        && cle.getStatus() != 6 && cle.getStatus() != 8 && cle.getNativeTransport() == cle.getTransport())))
                            
                            IMplusApp.mHandler.post(new Runnable() {

                                public void run () {
                                    // onDestroy may clear the shared adapter between posting and
                                    // running, so the runnable checks it first.
                                    if (ceAdapter == null)
                                        return;
                                    // Adds only the new contact's rows, leaving existing rows in
                                    // place, then re-sorts and updates the empty view.
                                    if (cle.hasMultigroup()) {
                                        Vector<String> groupIDs = cle.getGroupIDs();
                                        for (String grpId : groupIDs) {
                                            ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(),
                                                    cle.getStatus(),
                                                    ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                                    cle.getIsFavorite());

                                            ceAdapter.add(row);
                                        }
                                    } else {
                                        ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(),
                                                cle.getKey(), cle.getStatus(),
                                                ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                                cle.getIsFavorite());
                                        ceAdapter.add(row);
                                    }
                                    ceAdapter.notifyDataSetChanged();
                                    ceAdapter.sort(ContactRow.getComparator());
                                    checkVisibility();
                                }
                            });
                    }

                    @Override
                    public void elementRemoved (final ContactListElement cle) {
                        // The filter is checked when the callback arrives, against the contact as
                        // passed in, before any work is posted.
                        if (dialog != null && !dialog.hasUser(cle) && cle.getLgn().equals(login) && cle.getTransport() == transport && 
                                (cle.getTransport() == 'K' || 
                                (TransportDescriptor.isServiceSupportConference(cle.getTransport())) && cle.getStatus() != 6 && cle.getNativeTransport()  == cle.getTransport()))
                            
                            IMplusApp.mHandler.post(new Runnable() {

                                public void run () {
                                    if (ceAdapter == null)
                                        return;
                                    int count = ceAdapter.getCount();
                                    ContactRow item;
                                    // Every row with this key is removed, one per group of a
                                    // contact listed under several groups.
                                    for (int i = count - 1; i >= 0; i--) {
                                        // Walking from the end means that removing index i only
                                        // shifts rows already visited. Example: with 5 rows and
                                        // matches at 3 and 1, index 3 is removed and then index 1,
                                        // and no row is skipped.
                                        item = ceAdapter.getItem(i);
                                        if (item.getKey().equals(cle.getKey())) {
                                            ceAdapter.remove(item);
                                            ceAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    // Sorting and the visibility check still run when no row
                                    // matched, so an emptied list shows its empty view.
                                    ceAdapter.sort(ContactRow.getComparator());

                                    checkVisibility();

                                }
                            });
                    }

                    @Override
                    public void elementReplaced (final ContactListElement cle) {
                        // Contacts failing this check get no update at all, so their existing
                        // rows, if any, stay as they were.
                        if (dialog != null && !dialog.hasUser(cle) && cle.getLgn().equals(login) && cle.getTransport() == transport && 
                                (cle.getTransport() == 'K' || (TransportDescriptor.isServiceSupportConference(cle.getTransport()) && cle.getStatus() != 6 && cle.getNativeTransport() == cle.getTransport())))
                                
                            IMplusApp.mHandler.post(new Runnable() {

                                public void run () {
                                    if (ceAdapter == null)
                                        return;
                                    // Replacing a contact removes all of its rows and then
                                    // adds fresh rows for all of its groups, so its status, name
                                    // and group changes show up.
                                    int count = ceAdapter.getCount();
                                    ContactRow item;
                                    for (int i = count - 1; i >= 0; i--) {
                                        item = ceAdapter.getItem(i);
                                        if (item.getKey().equals(cle.getKey())) {
                                            ceAdapter.remove(item);
                                            ceAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    // Row fields are copied from the contact at this moment, so
                                    // the new rows carry its current name, message, group, status
                                    // and favourite flag.
                                    if (cle.hasMultigroup()) {
                                        Vector<String> groupIDs = cle.getGroupIDs();
                                        for (String grpId : groupIDs) {
                                            ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(),
                                                    cle.getStatus(),
                                                    ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                                    cle.getIsFavorite());
                                            ceAdapter.add(row);
                                        }
                                        ceAdapter.notifyDataSetChanged();
                                    } else {
                                        ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(),
                                                cle.getKey(), cle.getStatus(),
                                                ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                                cle.getIsFavorite());

                                        synchronized (ceAdapter) {
                                            ceAdapter.add(row);
                                            ceAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    ceAdapter.sort(ContactRow.getComparator());

                                    checkVisibility();
                                }
                            });
                    }
                });
            }
        }
    }

    /**
     * getView inflates its own row layout, so the resource ID 0 given to ArrayAdapter is never
     * used to inflate a view.
     */
    static class ContactsBaseAdapter extends ArrayAdapter<ContactRow> {

        private LayoutInflater inflater;

        public ContactsBaseAdapter(Context context, ArrayList<ContactRow> objects) {
            super(context, 0, objects);
            inflater = ThemeUtils.getInflater(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactsFragment.ContactViewHolder holder;
            final ContactRow contact = getItem(position);

            // A recycled view is reused only if it carries a holder tag. Otherwise a new row is
            // inflated, its avatar is sized to the avatar manager's square size and corner radius,
            // and its invite checkbox is made visible.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ContactsFragment.ContactViewHolder();
                convertView = inflater.inflate(R.layout.beep_ver1_contact_item, null);

                holder.avatar = (CircleImageView) convertView.findViewById(R.id.contact_avatar);
                holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
                holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
                holder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
                holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
                holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);

                holder.invite = (CheckBox) convertView.findViewById(R.id.contact_invite);
                holder.invite.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ContactsFragment.ContactViewHolder) convertView.getTag();
            }

            // The row's contact is looked up again on each bind. A row whose key is no longer in
            // the contact list is hidden below rather than drawn from stale data.
            ContactListElement cle = null;
            if (contact != null) {
                cle = IMplusApp.getContactList().get(contact.getKey());
            }

            if (contact != null && cle != null) {
                convertView.setVisibility(View.VISIBLE);

                AvatarManager.displayAvatarForContact(cle, holder.avatar, this);

                // Blocked contacts show a fixed message and a lock icon instead of their personal
                // message.
                if (cle.isBlocked()) {
                    holder.statusView.setText(IMplusApp.getInstance().getString(R.string.blocked_contact_msg));
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
                } else {
                    String psm = contact.getPsm();
                    // A non-empty personal message is shown as is; otherwise a text derived from
                    // the status is used. Both cases get the status icon.
                    if (StringUtils.isNotEmpty(psm)) {
                        holder.statusView.setText(psm);
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
                                ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
                    } else {
                        holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
                                ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
                    }
                }

                holder.nickView.setText(contact.getNick());
                
                // The favourite star is cleared explicitly for other contacts, because a recycled
                // view may still carry it from an earlier row.
                if (cle.getIsFavorite()) {
                    holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
                } else {
                    holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                
                holder.trIcon.setImageResource(contact.getTransportIcon());
                // Set from the row's flag on every bind, because a recycled view may still show
                // another row's checkbox state.
                holder.invite.setChecked(contact.isInvite());

                // Listeners are replaced on every bind so they write to the contact shown now, not
                // the one the recycled view showed before.
                holder.invite.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick (View v) {
                        if (v != null) {
                            CheckBox checkBox = (CheckBox) v;
                            contact.setInvite(checkBox.isChecked());
                        }
                    }
                });

                // Tapping anywhere in the row toggles the checkbox and copies its new state into
                // the same invite flag that the checkbox's own listener writes.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick (View v) {
                        if (v != null) {
                            CheckBox checkBox = (CheckBox) v.findViewById(R.id.contact_invite);
                            checkBox.setChecked(!checkBox.isChecked());
                            contact.setInvite(checkBox.isChecked());
                        }
                    }
                });

            } else {
                // hide rows whose contact is no longer in the contact list
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

}
