/*
 * Lets the user pick device contacts and send them an SMS invitation, as a full activity on phones
 * or as a dialog fragment on tablets. The activity adds the fragment once and forwards the
 * check-all menu to it. The fragment loads and sorts contacts on a background thread, then hands
 * the adapter to the list on the UI thread; each contact's checked state lives in its tag. Check
 * marks survive recreation as one boolean per checked contact id in the saved bundle, read back
 * both in onActivityCreated and by the loader. Send opens the SMS app directly for one selection,
 * or raises managed dialog 27 for several.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BeepSMSInvitationActivity extends BaseFragmentActivity {
    public static final String BUNDLE_SELECTED_ITEMS = "selectedItems";
    public static final String BUNDLE_SELECTED_USERS_PHONES = "selectedUsers";
    public static final String BUNDLE_SELECTED_USERS_NAMES = "selectedUsersNames";
    private BeepSMSInvitationFragment fragment;

    /**
     * Picks the presentation by layout. On tablets the fragment is shown as a dialog under
     * BEEP_SMS_INVITATION_FRAGMENT_TAG, the same tag close() later uses to find it. On phones the
     * activity is started and builds its own fragment in onCreate.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepSMSInvitationFragment fragment = new BeepSMSInvitationFragment();
            // A theme of 0 leaves the theme to be chosen from the style, so only the title bar is
            // removed.
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(), BeepSMSInvitationFragment.BEEP_SMS_INVITATION_FRAGMENT_TAG);
        } else {
            Intent intent = new Intent(activity, BeepSMSInvitationActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_beep_sms_invitation_activity);
        // Only a fresh start adds a fragment. After recreation the fragment manager has already
        // restored it, so the field is pointed at that restored instance instead; this keeps menu
        // actions reaching the fragment that is actually on screen.
        if (icicle == null) {
            fragment = new BeepSMSInvitationFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.beepSMSInvitationFragment, fragment);
            ft.commit();
        } else {
            fragment = (BeepSMSInvitationFragment) getSupportFragmentManager().findFragmentById(R.id.beepSMSInvitationFragment);
        }

        getSupportActionBar().setTitle(getString(R.string.beep_invitation_sms_title));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.invite_menu, menu);
        return true;
    }

    /**
     * Check All and Uncheck All go to the fragment held in the field. Every other item falls
     * through to the base class, and its result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.checkAll:
                fragment.checkAll(true);
                break;
            case R.id.uncheckAll:
                fragment.checkAll(false);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Logger.d("Show dialog with Bundles " + id + " in " + this.getClass().getSimpleName());
        Dialog dialog;

        switch (id) {
            // Id 27 is the confirmation the fragment's send button requests when more than one
            // contact is checked. The bundle carries the count, the phones and the names, and
            // MainActivity builds the dialog from it.
            case 27:
                dialog = MainActivity.createBeepSendMultipleSMSDialog(this, bundle);
                break;
            default:
                dialog = super.onCreateDialog(id, bundle);
                break;
        }

        return dialog;
    }

    public static class BeepSMSInvitationFragment extends BaseInviteDialogFragment implements AdapterView.OnItemLongClickListener {
        public static final String BEEP_SMS_INVITATION_FRAGMENT_TAG = "beep_sms_invitation_fragment";
        /**
         * Limit passed with the contact lists to the SMS contact query in the loader thread.
         */
        private final int SHOW_USERS_COUNT = 30;
        /**
         * State passed to onActivityCreated, read by the loader to restore check marks.
         */
        private Bundle restoredState;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.ver6_beep_sms_invite, container, false);
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (IMplusApp.isTabletUI()) {
                RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.beepSMSInviteLayout);
                // On tablets the dialog's root layout takes 70% of the screen height. For example,
                // a SCREEN_HEIGHT of 1280 gives (int) 896.0 = 896.
                relativeLayout.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * 0.7);
            }

            // view is created, so we can also init any controls
            restoredState = savedInstanceState;
            // restoredState must be set before this call, because initControls starts the loader
            // thread that reads it.
            initControls();

            // after init controls we set checked items
            if (savedInstanceState != null && adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact item = adapter.getItem(i);
                    if (item != null) {
                        boolean isChecked = savedInstanceState.getBoolean(Integer.toString(item.getId()));
                        item.setTag(isChecked);
                    }
                }
            }
        }

        /**
         * Writes an entry only for checked contacts, as key id-string and value true. For example,
         * checked ids 12 and 40 give keys "12" and "40", and every other contact reads back as
         * unchecked. If loading has not finished, the adapter is null and no marks are stored.
         */
        public void onSaveInstanceState(Bundle outState) {
			/* 
             * SMS Invitation fragment has only one special setting which is set of selected items
			 * We need to use it on layout change 
			 */
            if (adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact item = adapter.getItem(i);
                    if (item != null && item.getTag() == Boolean.TRUE) {
                        outState.putBoolean(Integer.toString(item.getId()), true);
                    }
                }
            }

            super.onSaveInstanceState(outState);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.device_contact_context, menu);

            /* Get selected device contact*/
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DeviceContact contact = adapter.getItem(info.position);

            menu.setHeaderTitle(contact.getName());
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (item == null)
                return super.onContextItemSelected(item);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info == null) {
                return false;
            }

            int itemId = item.getItemId();
            if (itemId == R.id.menuContextUserInfo) {
                DeviceContact contact = adapter.getItem(info.position);
                if (contact == null) {
                    return super.onContextItemSelected(item);
                }

                showUserInfo(contact.getName());
            }
            return super.onContextItemSelected(item);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (getActivity() != null) {
                final CharSequence[] items = {getString(R.string.user_info)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final DeviceContact contact = (DeviceContact) parent.getItemAtPosition(position);
                builder.setTitle(contact.getName());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int item) {
                                     showUserInfo(contact.getName());
                                 }
                             }
                );

                AlertDialog alert = builder.create();
                if (!getActivity().isFinishing())
                    alert.show();
            }
            return true;
        }

        /**
         * Start SMS intent with the invitation text; the address is set only if checkedUsers is not empty
         */
        public static void createSMSIntent(final String checkedUsers, String[] checkedUsersNames) {
            // Works on the application's active activity rather than on a fragment, so it can be
            // called statically, as the loader thread does. With no active activity, or with a
            // null names array, nothing happens.
            Activity activity = IMplusApp.getActiveActivity();
            if (activity == null || checkedUsersNames == null) {
                return;
            }

            try {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // Uses an ACTION_VIEW intent with the SMS MIME type. The body is the invitation
                // text filled with the app name and a download address.
                smsIntent.setType("vnd.android-dir/mms-sms");
                if (StringUtils.isNotEmpty(checkedUsers)) {
                    smsIntent.putExtra("address", checkedUsers);

                }

                // The number of names is what analytics reports. For example, three names log
                // friendsCount "3", and the empty array used by the loader logs "0".
                int selectedItems = checkedUsersNames.length;

                String smsText = activity.getString(R.string.beep_sms_invitation_text, IMplusApp.APP_NAME,
                        "http://download.example");

                smsIntent.putExtra("sms_body", smsText);
                activity.startActivity(smsIntent);

                // Send Analytics
                FlurryManager.logEvent("beep-invite-sms-send", "friendsCount", Integer.toString(selectedItems));
            } catch (Exception e) {
                Logger.w("no SMS intent found");
                SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(activity, "SMS intent not found Alert");
                builder.setMessage(activity.getString(R.string.cant_start_activity)).setCancelable(false).setPositiveButton(activity.getString(R.string.exit), null);
                builder.show();
            }
        }

        /**
         * Looks up the device contact id by name; -1 means no match, and nothing opens. Otherwise
         * the id is appended to the contacts content path and viewed. If no viewer exists, that is
         * only logged.
         */
        private void showUserInfo(String contactName) {
            // open native Android contact view
            int idInDeviceCL = DeviceContactsManager.getInstance().getContactId(contactName);
            if (idInDeviceCL != -1) {
                try {
                    IMplusApp.getActiveActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
                } catch (ActivityNotFoundException e) {
                    Logger.w("Can't show device contact info");
                }
            }
        }

        /**
         * Loads contacts and inits view
         */
        private void initControls() {
            // Shown before the loader starts. The loader cancels it both when the result is empty
            // and after the adapter handoff.
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.beep_invitation_loading));

            if (!getActivity().isFinishing())
                progressDialog.show();

            final Button btnSend = (Button) BaseFragmentActivity.findViewById(this, R.id.btnSend);

            final ListView lstContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);

            // Phones use the registered context menu, and tablets use the long-click dialog from
            // onItemLongClick.
            if (!IMplusApp.isTabletUI())
                this.registerForContextMenu(lstContacts);
            else
                lstContacts.setOnItemLongClickListener(this);

            // The query, sort, restore and analytics run on this thread, and only setAdapter is
            // posted to the UI thread.
            new Thread("sms-contacts-loader") {
                public void run() {
                    // count with real user list, but show no more than SHOW_USERS_COUNT
                    ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getSMSContacts(
                            (IMplusApp.getContactList().getContactLists('S')), SHOW_USERS_COUNT);

                    // With nothing to choose, the selection screen is skipped. The SMS app opens
                    // with no address extra, because the empty string fails isNotEmpty, and the
                    // screen closes.
                    if (contacts.size() == 0) {
                        // If there're no elements to show we just redirect user to SMS application
                        UIUtils.safeDialogCancel(progressDialog);
                        createSMSIntent("", new String[0]);
                        close();
                        return;
                    }

                    Logger.d("SMS Invite items:" + contacts.size());
                    // Sorts by name without case. A pair with a null contact or a null name
                    // compares as equal rather than throwing.
                    Collections.sort(contacts, new Comparator<DeviceContact>() {
                        public int compare(DeviceContact o1, DeviceContact o2) {
                            return o1 != null && o2 != null && o1.getName() != null && o2.getName() != null ?
                                    o1.getName().compareToIgnoreCase(o2.getName()) : 0;
                        }
                    });

                    FragmentActivity act = getActivity();
                    // If the fragment has lost its activity meanwhile, no adapter is built. The
                    // progress dialog is still cancelled and analytics are still sent.
                    if (act != null) {
                        adapter = new DeviceContactAdapter(act, contacts, DeviceContactView.PHONE);
                        adapter.showCheckboxes(true);
                        // Marks are applied here, before the adapter reaches the list, because
                        // onActivityCreated ran before these contacts existed. Contacts without a
                        // saved key get false.
                        if (restoredState != null) {
                            for (DeviceContact item : contacts) {
                                if (item != null) {
                                    item.setTag(restoredState.getBoolean(Integer.toString(item.getId())));
                                }
                            }
                        }
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                lstContacts.setAdapter(adapter);
                            }
                        });
                    }
                    UIUtils.safeDialogCancel(progressDialog);
                    // Contact list is loaded
                    // Send analytics
                    Map<String, String> params = new HashMap<String, String>();
                    for (DeviceContactSource s : DeviceContactSource.values()) {
                        // One entry per DeviceContactSource value, keyed by its string form. Each
                        // holds that source's count among the loaded contacts, as computed by
                        // getContactsCountBySource.
                        params.put(s.toString(), Integer.toString(getContactsCountBySource(contacts, s)));
                    }
                    FlurryManager.logEvent("beep-invite-sms-options-loaded", params);
                }
            }.start();


            btnSend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // One selected item: open the SMS application directly
                    // More than one item: confirm (dialog 27), which sends and closes the screen

                    int selectedItems = selectedItems();

                    // Zero checked contacts makes the button do nothing.
                    if (selectedItems == 1) {
                        createSMSIntent(getCheckedUsersPhones(), getCheckedUsersNames());

                    } else if (selectedItems > 1) {
                        Bundle bundle = new Bundle();
                        // The count goes as a string, the phones as one string and the names as an
                        // array, under the activity's bundle keys that dialog 27 reads.
                        bundle.putString(BUNDLE_SELECTED_ITEMS, String.valueOf(selectedItems));
                        bundle.putString(BUNDLE_SELECTED_USERS_PHONES, getCheckedUsersPhones());
                        bundle.putStringArray(BUNDLE_SELECTED_USERS_NAMES, getCheckedUsersNames());

                        getActivity().showDialog(27, bundle);
                    }
                }
            });
        }

        /**
         * On tablets, detaches the dialog fragment found by its tag. commitAllowingStateLoss
         * avoids the exception a plain commit throws after state has been saved. On phones,
         * finishes the activity. Without an activity, neither happens.
         */
        private void close() {
            if (IMplusApp.isTabletUI()) {
                FragmentActivity tabletAct = getActivity();
                if (tabletAct != null) {
                    BaseDialogFragment fragment = (BaseDialogFragment) tabletAct.getSupportFragmentManager().findFragmentByTag(BEEP_SMS_INVITATION_FRAGMENT_TAG);
                    FragmentTransaction ft = tabletAct.getSupportFragmentManager().beginTransaction();
                    ft.detach(fragment);
                    ft.commitAllowingStateLoss();
                }
            } else {
                Activity act = getActivity();
                if (act != null) {
                    act.finish();
                }
            }
        }
    }

}
