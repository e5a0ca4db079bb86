/*
 * Lists the device contacts that are hidden, sorted by name, either in its own activity on phones
 * or as a dialog fragment on tablets. The fragment loads the contacts on a background thread, then
 * sets the adapter on the UI thread while a progress dialog is shown. Each contact's boolean tag
 * is saved into and restored from the instance state, keyed by the contact id as a decimal string.
 * Long-pressing a row offers a user-info action. That action opens the matching entry in the
 * device contacts app.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeepHiddenDeviceContactsActivity extends BaseFragmentActivity {

    private BeepHiddenDeviceContactsFragment fragment;

    /**
     * Tablet UI shows the fragment as an untitled dialog over the calling activity under a fixed
     * tag. Otherwise this activity is started, and it hosts the same fragment in its layout.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepHiddenDeviceContactsFragment fragment = new BeepHiddenDeviceContactsFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(),
                    BeepHiddenDeviceContactsFragment.BEEP_HIDDEN_DEVICE_CONTACTS_FRAGMENT_TAG);
        } else {
            Intent intent = new Intent(activity, BeepHiddenDeviceContactsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The theme is applied on every creation, including recreation, before the content view is
        // inflated.
        ThemeUtils.onActivityCreateSetTheme(this);

        getSupportActionBar().setTitle(getString(R.string.beep_show_hidden_title));

        setContentView(R.layout.ver6_beep_hidden_contacts_activity);

        // After recreation the fragment the system restored into this container is kept.
        if (icicle == null) {
            fragment = new BeepHiddenDeviceContactsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.beepHiddenContactsFragment, fragment);
            ft.commit();
        }
    }

    /**
     * Phones get a registered context menu on the list. Tablets get an item long-click listener
     * that builds an equivalent one-item dialog.
     */
    public static class BeepHiddenDeviceContactsFragment extends BaseDialogFragment implements
            AdapterView.OnItemLongClickListener {

        public static final String BEEP_HIDDEN_DEVICE_CONTACTS_FRAGMENT_TAG = "beep_hidden_device_contacts_fragment";

        private DeviceContactAdapter adapter;

        private Bundle savedState;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver6_beep_hidden_contacts, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // On tablets the layout height is set to 70% of the app's screen height. For example,
            // a SCREEN_HEIGHT of 1280 gives (int) 896.0 = 896 pixels.
            RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this,
                    R.id.beepHiddenContactsLayout);

            if (IMplusApp.isTabletUI()) {
                relativeLayout.setBackgroundResource(R.color.two_panel_chat_background);
                relativeLayout.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * 0.7);
            } else {
                relativeLayout.setBackgroundResource(R.color.white);
            }

            // The loader thread started by initControls reads this bundle, so it must be assigned
            // before that call.
            savedState = savedInstanceState;
            initControls();

            // The loop runs only when the adapter already exists at this point. Otherwise the
            // loader thread applies the same tags itself. A contact with no saved key reads back
            // as false.
            if (savedInstanceState != null && adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    if (contact != null) {
                        boolean tag = savedInstanceState.getBoolean(Integer.toString(contact.getId()));
                        contact.setTag(tag);
                    }
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Only contacts whose tag is true get a key. Unchecked contacts are left out, and they
            // restore as false.
            if (adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    if (contact != null && contact.getTag() == Boolean.TRUE) {
                        savedInstanceState.putBoolean(Integer.toString(contact.getId()), true);
                    }
                }
            }
            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            getActivity().getMenuInflater().inflate(R.menu.device_contact_context, menu);

            // The menu info position indexes the adapter directly, and the header shows that
            // contact's name.
            DeviceContact contact = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            menu.setHeaderTitle(contact.getName());
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (item == null) {
                return super.onContextItemSelected(item);
            }
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            if (info == null) {
                return false;
            }

            // Only the user-info item has an action here. Every path except a missing menu info
            // ends by returning the superclass result.
            switch (item.getItemId()) {
                case R.id.menuContextUserInfo:
                    DeviceContact contact = adapter.getItem(info.position);

                    if (contact == null) {
                        return super.onContextItemSelected(item);
                    }

                    showUserInfo(contact.getName());

                    break;
            }
            return super.onContextItemSelected(item);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // The dialog has a single entry, so the clicked index is not checked. Returning true
            // consumes the long click even when the fragment is detached and nothing is shown.
            if (getActivity() != null) {
                final CharSequence[] items = { getString(R.string.user_info) };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final DeviceContact contact = (DeviceContact) parent.getItemAtPosition(position);
                builder.setTitle(contact.getName());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        showUserInfo(contact.getName());
                    }
                });

                AlertDialog alert = builder.create();

                if (!getActivity().isFinishing()) {
                    alert.show();
                }
            }
            return true;
        }

        private void showUserInfo(String contactName) {
            // The device contact is found by display name, and -1 means no match, in which case
            // nothing happens. The view intent opens that contact's entry in the device contacts
            // provider. It is started from the app's active activity, and a device with no handler
            // only logs a warning.
            int idInDeviceCL = DeviceContactsManager.getInstance().getContactId(contactName);
            if (idInDeviceCL != -1) {
                try {
                    IMplusApp.getActiveActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
                } catch (ActivityNotFoundException aLE) {
                    Logger.w("Can't show device contact info");
                }
            }
        }

        private void initControls() {
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.beep_invitation_loading));

            // The progress dialog is skipped while the host activity finishes, but the loader
            // thread still runs and cancels it at the end.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }

            final ListView lstContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);

            if (!IMplusApp.isTabletUI()) {
                registerForContextMenu(lstContacts);
            } else {
                lstContacts.setOnItemLongClickListener(this);
            }

            // Sorting happens off the UI thread. Only the setAdapter call is posted back to it.
            new Thread("hidden-contacts-loader") {
                public void run() {
                    ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getHiddenContacts();

                    Logger.d("hidden contacts count:" + contacts.size());

                    // Tags are reapplied from the saved bundle here, because onActivityCreated
                    // usually runs before the adapter exists.
                    if (savedState != null) {
                        for (DeviceContact contact : contacts) {
                            if (contact != null) {
                                contact.setTag(savedState.getBoolean(Integer.toString(contact.getId())));
                            }
                        }
                    }

                    Collections.sort(contacts, new Comparator<DeviceContact>() {
                        @Override
                        public int compare(DeviceContact o1, DeviceContact o2) {
                            // Names compare case-insensitively, so "bob" and "Alice" sort as
                            // Alice, bob. A pair with a null contact or null name compares as
                            // equal.
                            return (o1 != null && o2 != null && o1.getName() != null && o2.getName() != null) ?
                                o1.getName().compareToIgnoreCase(o2.getName()) :
                                0;
                        }
                    });

                    FragmentActivity act = getActivity();

                    // If the fragment was detached while loading, no adapter is built. The
                    // progress dialog is still cancelled below.
                    if (act != null) {
                        adapter = new DeviceContactAdapter(act, contacts, DeviceContactView.ACCOUNT_NAME);
                        // The adapter shows account names, and its checkboxes are hidden.
                        adapter.showCheckboxes(false);

                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                lstContacts.setAdapter(adapter);
                            }
                        });
                    }

                    UIUtils.safeDialogCancel(progressDialog);
                }
            }.start();
        }
    }
}
