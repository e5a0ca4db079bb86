/*
 * Shows the user's saved statuses, each a status byte plus text kept by StatusManager, and lets
 * the user apply, add, edit, delete or clear them. On tablets show opens a CustomStatusesFragment
 * as a dialog; on phones it starts this activity, which embeds the same fragment. The fragment
 * rebuilds its list from the database on every resume, and a tap applies the tapped status through
 * processingChangeStatus. Edit and new requests open EditGlobalStatusActivity, and
 * onActivityResult stores the returned status, then applies it and finishes, or refreshes the
 * list.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.sicher.R;

import java.util.ArrayList;

public class CustomStatusesActivity extends BaseFragmentActivity {

    /**
     * Bundle keys for the status byte, its text and the stored id, used in the bundles passed to
     * and returned from EditGlobalStatusActivity.
     */
    public static final String PSM_EXTRAS_STATUS = "globalstatus";
    public static final String PSM_EXTRAS_TEXT = "globalstatuspsm";
    public static final String PSM_EXTRAS_ID = "globalstatusid";
    private static final String STATISTIC_SOURCE_ID = "CustomStatusesActivity";
    /**
     * Static handle to the live activity, set in onCreate and by the fragment and read through
     * getInstance. onDestroy clears it only while it still points at the activity being destroyed,
     * so a newer instance created before the old one is destroyed keeps its entry.
     */
    private static CustomStatusesActivity instance;
    private CustomStatusesFragment fragment;

    /**
     * A null activity does nothing. The tablet path shows the fragment as an untitled dialog under
     * CUSTOM_STATUS_FRAGMENT_TAG without starting this activity; only the phone path logs the
     * statistics action and launches this screen.
     */
    public static void show(FragmentActivity activity) {
        if (activity != null) {
            if (IMplusApp.isTabletUI()) {
                CustomStatusesFragment f = new CustomStatusesFragment();
                f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                f.show(activity.getSupportFragmentManager(), CustomStatusesFragment.CUSTOM_STATUS_FRAGMENT_TAG);
            } else {
                FlurryManager.logAction("manage-statuses", activity.getClass().getSimpleName());
                Intent in = new Intent(activity.getApplicationContext(),
                        CustomStatusesActivity.class);
                activity.startActivity(in);
            }
        }
    }

    public static CustomStatusesActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        instance = this;
        setContentView(R.layout.custom_statuses_activity);
        // A new fragment replaces whatever is in the statusesFragment container, so the fragment
        // field refers to the one shown in this layout.
        fragment = new CustomStatusesFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.statusesFragment, fragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Only the statuses_own_wrapper id is handled, by forwarding to the fragment's addNewStatus;
     * any other view id is ignored.
     */
    public void clickHandler(View target) {
        switch (target.getId()) {
            case R.id.statuses_own_wrapper:
                fragment.addNewStatus();
                break;
        }
    }

    /**
     * Picks the compact row layout unless compact mode is disabled in SettingsManager.
     * ItemsAdapter uses it both as the ArrayAdapter resource and when it inflates rows.
     */
    private static int getViewForElement() {
        int id;
        if (!SettingsManager.isCompactModeDisabled()) {
            id = R.layout.ver4_custom_status_item_cm;
        } else {
            id = R.layout.ver4_custom_status_item;
        }
        return id;
    }

    /**
     * With at least one connected descriptor the status is set globally at once. With none
     * connected and exactly one enabled account, it sets IMplusApp.isKeepSelectedStatus, applies
     * the status and connects all accounts. With any other account count it asks MainActivity to
     * show its connect-all dialog, and nothing happens if MainActivity has no instance. A null
     * transport manager also means nothing happens.
     */
    private static void processingChangeStatus(byte status, String psm) {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null) {
            if (transportManager.getConnectedDescriptors().isEmpty()) {
                if (transportManager.enabledAccounts(false) == 1) {
                    IMplusApp.isKeepSelectedStatus = true;
                    transportManager.setGlobalStatus(status, psm, true);

                    transportManager.connectAll();
                } else { // show connect chooser
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().showConnectAllDialog(status, psm);
                    }
                }
            } else {
                transportManager.setGlobalStatus(status, psm, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0 and 1 are matched by the switch in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.create_new_status).setIcon(R.drawable.new_status_btn);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_statuses).setIcon(R.drawable.close_btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case 0:
                FlurryManager.logAction("new-status", STATISTIC_SOURCE_ID);

                Intent in = new Intent(getApplicationContext(), EditGlobalStatusActivity.class);
                // A new status opens the editor with status byte 1 and empty text, under the
                // RESULT_SAVE_GLOBAL_STATUS request code.
                in.putExtra(PSM_EXTRAS_STATUS, (byte) 1);
                in.putExtra(PSM_EXTRAS_TEXT, "");
                startActivityForResult(in, ResultsManager.RESULT_SAVE_GLOBAL_STATUS);
                break;
            case 1:
                FlurryManager.logAction("clear-all-statuses", STATISTIC_SOURCE_ID);
                // Every stored status is removed only after confirmation, and the fragment's list
                // is then refreshed; No only cancels the dialog.
                new SafeAlertDialog.Builder(this, "Clear notifications")
                        .setMessage(R.string.clear_status_notif)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                StatusManager.getInstance().removeAllStatuses();
                                fragment.updateStatusList();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                UIUtils.safeDialogCancel(dialog);
                            }
                        }).show();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                // Unknown items return false here instead of going to the superclass.
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent in) {
        // Results without an intent or extras are ignored. Bundle.getLong returns 0 when
        // PSM_EXTRAS_ID is absent, so only an explicit -1 skips removing the old entry. The
        // returned status and text are then stored as a new StoredStatus, so an edited entry is
        // replaced rather than duplicated.
        if (in != null) {
            Bundle extras = in.getExtras();
            if (extras != null) {
                long id = extras.getLong(PSM_EXTRAS_ID);
                byte st = extras.getByte(PSM_EXTRAS_STATUS);
                String psm = extras.getString(PSM_EXTRAS_TEXT);

                if (id != -1) {
                    StatusManager.getInstance().removeStatus(id);
                }
                StatusManager.getInstance().storeStatus(new StoredStatus(st, psm));
                // Result code RESULT_SET_GLOBAL_STATUS applies the status immediately and closes the
                // screen. Any other code only refreshes the list.
                if (resultCode == ResultsManager.RESULT_SET_GLOBAL_STATUS) {
                    processingChangeStatus(st, psm);
                    finish();
                } else {
                    fragment.updateStatusList();
                }
            }
        }
    }

    /**
     * Serves both forms: as a dialog on tablets and embedded in CustomStatusesActivity on phones.
     * getShowsDialog tells each handler whether to dismiss the dialog or finish the host.
     */
    public static class CustomStatusesFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        public static final String CUSTOM_STATUS_FRAGMENT_TAG = "statuses_dialog";
        private static final String STATISTIC_SOURCE_ID = "CustomStatusesActivity";
        private ItemsAdapter tAdapter;
        /**
         * The long-click popup currently on screen, kept so that closeDialog can cancel it from
         * the popup's buttons.
         */
        private AlertDialog alertDialog;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver4_statuses_activity, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Only a CustomStatusesActivity host is kept as the instance.
            if (getActivity() instanceof CustomStatusesActivity) {
                // In the tablet dialog form the host can be another activity, and that host is not
                // stored.
                instance = (CustomStatusesActivity) getActivity();
            }
            // The lookup may return null when the layout has no add button, so the listener is
            // attached only if the button exists.
            Button addButton = (Button) findViewById(this, R.id.addStatusButton);
            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewStatus();
                    }
                });
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            FlurryManager.logAction("select-psm", STATISTIC_SOURCE_ID);
            // Applies the tapped row's status, then dismisses the dialog form or finishes the host
            // activity in the embedded form.
            processingChangeStatus(tAdapter.getItem(position).getStatus(),
                    tAdapter.getItem(position).getText());
            if (getShowsDialog()) {
                dismiss();
            } else {
                getActivity().finish();
            }
        }

        /**
         * Cancels through UIUtils and drops the reference, so a later call does not reach an old
         * dialog.
         */
        private void closeDialog() {
            UIUtils.safeDialogCancel(alertDialog);
            alertDialog = null;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
            // Builds the tablet long-click popup with edit and delete buttons. The position is
            // captured as final, so both buttons act on the row that was long-pressed.
            final SafeAlertDialog.Builder b = new SafeAlertDialog.Builder(getActivity(), "Test");
            b.setOnCancelListener(this);

            LayoutInflater inflater = (LayoutInflater) getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.ver5_context_menu_dialog,
                    null);

            Button buttonEdit = (Button) dialogLayout.findViewById(R.id.button1);
            buttonEdit.setText(R.string.edit_status);
            buttonEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Edit first closes the status dialog, if shown, and the popup, then opens the
                    // editor with the row's id, status byte and text.
                    if (getShowsDialog()) {
                        dismiss();
                    }
                    closeDialog();
                    FlurryManager.logAction("edit-status", STATISTIC_SOURCE_ID);
                    Bundle b = new Bundle();
                    b.putLong(PSM_EXTRAS_ID, tAdapter.getItem(
                            position).getId());
                    b.putByte(PSM_EXTRAS_STATUS, tAdapter.getItem(
                            position).getStatus());
                    b.putString(PSM_EXTRAS_TEXT, tAdapter.getItem(
                            position).getText());
                    EditGlobalStatusActivity.show(getActivity(), b);
                }
            });

            Button buttonDelete = (Button) dialogLayout.findViewById(R.id.button2);
            buttonDelete.setText(R.string.delete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryManager.logAction("delete-status", STATISTIC_SOURCE_ID);
                    // Delete removes the row from the database by id and then from the adapter,
                    // which updates the list without a reload; the popup closes afterwards.
                    StatusManager.getInstance().removeStatus(
                            tAdapter.getItem(position).getId());
                    tAdapter.remove(tAdapter.getItem(position));
                    closeDialog();
                }
            });

            b.setView(dialogLayout);
            alertDialog = b.create();
            // The popup is not shown while the host activity is finishing. Returning true consumes
            // the long-press, so no item click follows it.
            if (!getActivity().isFinishing()) {
                alertDialog.show();
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloading on every resume makes changes saved in the editor appear when the user
            // returns.
            updateStatusList();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            getActivity().getMenuInflater().inflate(R.menu.statuses_context_menu, menu);
        }

        @Override
        public boolean onContextItemSelected(final MenuItem item) {

            // Null menu info means the menu did not come from a list row, so the item is reported
            // as not handled.
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            if (info == null) {
                return false;
            }

            final int position = info.position;

            boolean ret = true;

            switch (item.getItemId()) {
                // Same edit flow as the long-click popup, but there is no popup to close.
                case R.id.menuEdiStatus:
                    if (getShowsDialog()) {
                        dismiss();
                    }
                    FlurryManager.logAction("edit-status", STATISTIC_SOURCE_ID);
                    Bundle b = new Bundle();
                    b.putLong(PSM_EXTRAS_ID, tAdapter.getItem(
                            position).getId());
                    b.putByte(PSM_EXTRAS_STATUS, tAdapter.getItem(
                            position).getStatus());
                    b.putString(PSM_EXTRAS_TEXT, tAdapter.getItem(
                            position).getText());
                    EditGlobalStatusActivity.show(getActivity(), b);
                    break;
                case R.id.menuDeleteStatus:
                    FlurryManager.logAction("delete-status", STATISTIC_SOURCE_ID);
                    StatusManager.getInstance().removeStatus(
                            tAdapter.getItem(position).getId());
                    tAdapter.remove(tAdapter.getItem(position));
                    break;
                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }

            return ret;

        }

        /**
         * Starts a blank status with byte 1 and empty text, dismissing the dialog form first. The
         * add button and the activity's clickHandler both call it.
         */
        private void addNewStatus() {
            FlurryManager.logAction("new-status", "1st-in-list");

            if (getShowsDialog()) {
                dismiss();
            }

            Bundle in = new Bundle();
            in.putByte(PSM_EXTRAS_STATUS, (byte) 1);
            in.putString(PSM_EXTRAS_TEXT, "");
            EditGlobalStatusActivity.show(getActivity(), in);
        }

        /**
         * Each call copies the stored statuses into a new list and a new adapter, so tAdapter
         * stays null until the first onResume, and the item handlers always use the latest list.
         * Phones get a context menu on long-press; tablets get the long-click popup.
         */
        public void updateStatusList() {
            ArrayList<StoredStatus> templates = new ArrayList<StoredStatus>();
            templates.addAll(StatusManager.getInstance().getStatusesFromDB());
            tAdapter = new ItemsAdapter(getActivity(), templates);
            ListView listView = (ListView) findViewById(this, R.id.statusesList);
            listView.setAdapter(tAdapter);
            listView.setOnItemClickListener(this);
            if (!IMplusApp.isTabletUI()) {
                listView.setOnCreateContextMenuListener(this);
            } else {
                listView.setOnItemLongClickListener(this);
            }
        }

    }

    /**
     * ArrayAdapter keeps the given list as its backing store, so items and the adapter's contents
     * are one list, and a remove() from the fragment is seen by getView.
     */
    static class ItemsAdapter extends ArrayAdapter<StoredStatus> {
        private ArrayList<StoredStatus> items;
        private LayoutInflater mInflater;

        public ItemsAdapter(final Context context, final ArrayList<StoredStatus> items) {
            super(context, getViewForElement(), items);
            this.items = items;
            mInflater = ThemeUtils.getInflater(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given. Its title and image views are
            // then cached in a ViewHolder tag, and recycled rows reuse them.
            if (convertView == null) {
                convertView = mInflater.inflate(getViewForElement(), null);
                holder = new ViewHolder();

                holder.mTitle = (TextView) convertView.findViewById(R.id.custom_status_item_title);
                holder.mImage = (ImageView) convertView.findViewById(R.id.custom_status_item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            StoredStatus status = items.get(position);
            holder.mTitle.setText(status.getText());
            // The icon comes from ResourceManager, chosen by the stored status byte.
            holder.mImage.setImageDrawable(ResourceManager.getImageByGlobalStatus(
                    status.getStatus()));

            return convertView;
        }
    }

    /**
     * Holds the cached title and image views that ItemsAdapter stores as a row's tag.
     */
    public static class ViewHolder {
        public ImageView mImage;
        public TextView mTitle;
        public String mID;
    }

}
