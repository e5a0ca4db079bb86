/*
 * Lets the user tick chats and export their history to external storage. On tablets the
 * ExportHistoryFragment is shown as a dialog; otherwise this activity hosts it, and its menu
 * checks or unchecks every row. The fragment closes any open dialogs and gathers every account's
 * chats and group chats on a background thread, then fills the list and re-applies ticks saved by
 * owner key. Exporting runs on a second thread one chat at a time, counts successes, failures and
 * skips in static fields, posts progress to the main handler and ends with a summary alert. The
 * alert and its text are static, so a recreated fragment can rebuild it, and confirming it closes
 * the screen.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.ExportContactHistoryAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.HistoryManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExportChatsHistoryActivity extends BaseFragmentActivity {

    /**
     * Static so the export thread and a recreated fragment share one progress dialog; onPause
     * dismisses it and the export thread shows it again when posting progress.
     */
    private static SafeProgressDialog progressDialog;
    /**
     * Together with the two counters below, this one is reset at the start of each export run;
     * their sum is the number of chats processed so far and drives the progress bar.
     */
    private static int successfulExportCnt = 0;
    private static int failedExportCnt = 0;
    private static int skippedExportCnt = 0;
    /**
     * Kept statically so onActivityCreated can rebuild it for a new activity and onResume can show
     * it again after onPause dismissed it.
     */
    private static AlertDialog alertDialog;
    /**
     * Text of the last alert, kept so the rebuilt alert shows the same message.
     */
    private static String alertMessage;

    /**
     * Phone-only host reference; the menu handlers call checkAll on it, so it must be set in
     * onCreate before the menu can be used.
     */
    private ExportHistoryFragment fragment;

    /**
     * The tag used here is the one detachFragment later looks up to remove the dialog on tablets.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            ExportHistoryFragment fragment = new ExportHistoryFragment();
            fragment.setStyle(ExportHistoryFragment.STYLE_NO_TITLE, 0);

            fragment.show(activity.getSupportFragmentManager(), ExportHistoryFragment.EXPORT_HISTORY_FRAGMENT_TAG);
        } else {
            Intent intent = new Intent(activity, ExportChatsHistoryActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Runs before setContentView, so whatever it applies to the activity is in place when the
        // layout is inflated.
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.ver6_export_history_activity);

        fragment = new ExportHistoryFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so a fragment restored into the container after recreation is
        // swapped for the new one instead of stacked under it.
        ft.replace(R.id.exportHistoryFragment, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.export_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two check items are handled here; anything else goes to the base class, whose
        // answer is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.checkAll:
                fragment.checkAll(true);
                break;
            case R.id.uncheckAll:
                fragment.checkAll(false);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static class ExportHistoryFragment extends BaseExportHistoryDialogFragment {

        public static final String EXPORT_HISTORY_FRAGMENT_TAG = "export_history_fragment";

        /**
         * Saved state is kept because the adapter is built later on the loader thread, which
         * applies these ticks once the items exist.
         */
        private Bundle restoredSelections;
        /**
         * Held so onDestroy can dismiss the loading indicator if the fragment goes away before the
         * loader thread finishes.
         */
        private SafeProgressDialog loadingDialog;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver6_export_history, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            RelativeLayout relativeLayout = (RelativeLayout) findViewById(this, R.id.exportHistoryLayout);

            if (IMplusApp.isTabletUI()) {
                // Tablet dialog takes 70% of the screen height, e.g. 1200 px gives 840 px;
                // IMplusApp.SCREEN_HEIGHT is the fallback when resources are unavailable.
                if (getResources() != null)
                    relativeLayout.getLayoutParams().height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
                else
                    relativeLayout.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * 0.7);
            }

            restoredSelections = savedInstanceState;
            initControls();

            // Applies only when the base class's adapter already exists; otherwise the loader
            // thread applies restoredSelections itself.
            if (savedInstanceState != null && adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DialogContent dialog = adapter.getItem(i);

                    if (null != dialog) {
                        // A missing key reads as false, so a dialog that was not ticked before
                        // comes back unchecked.
                        boolean isSelected = savedInstanceState.getBoolean(dialog.getCleOwnerDialog());
                        dialog.setChecked(isSelected);
                    }
                }
            }

            if (alertDialog != null && getActiveActivity() != null) {
                // The stored alert belongs to the previous activity, so it is rebuilt for this one.
                alertDialog = null;
                showAlertDialog(getActiveActivity(), alertMessage);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
           // Only ticked rows are written, each as true under its owner key; dialogs sharing a key
           // share one entry.
           if (adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DialogContent contact = adapter.getItem(i);

                    if (null != contact && contact.isChecked()) {
                        savedInstanceState.putBoolean(contact.getCleOwnerDialog(), true);
                    }
                }
            }

            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Dismissing keeps the alertDialog reference, which onResume uses to show the same
            // alert again.
            closeActiveAlertDialog(alertDialog);
            closeActiveAlertDialog(progressDialog);
        }

        @Override
        public void onDestroy() {
            // The loader thread may still be running when the fragment is destroyed.
            if (loadingDialog != null) {
                UIUtils.safeDialogDismiss(loadingDialog);
            }
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Shows an alert dismissed by onPause, or one that was only created because the app
            // was in the background.
            if (alertDialog != null && getActiveActivity() != null) {
                alertDialog.show();
            }
        }

        /**
         * Runs on the loader thread and blocks it: it first closes each dialog DialogManager knows
         * and joins any thread the close returns, then collects stored chats and visible group
         * chats for every configured account, dropping duplicates by equals and keeping first-seen
         * order.
         */
        private List<DialogContent> getVisibleDialogs() {
            List<DialogContent> allDialogs = new ArrayList<DialogContent>();
            // for all login in Settings (account's list)
            List<Hashtable<String, String>> allAccounts = TransportSettings.getInstance().loadAllAcounts();
            // close all open dialogs and wait until they are done
            Hashtable<String, DialogContent> dlgFromManager = DialogManager.getDialogs();
            for (DialogContent content : dlgFromManager.values()) {
                Thread thread = content.onCloseDialog(true);
                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            // Find Chat and Group rooms Dialogs
            for (Hashtable<String, String> account : allAccounts) {
                // The transport is the first character of the account's "tr" value, and the login
                // is passed with it to both stores.
                char transport = account.get("tr").charAt(0);
                String login = account.get("login");

                List<DialogContent> dialogs = DialogStore.getDialogs(login, transport);
                for (DialogContent dlg : dialogs) {
                    // contains scans the list, so duplicates across accounts and between chat and
                    // group stores are added once.
                    if (!allDialogs.contains(dlg)) {
                        allDialogs.add(dlg);
                    }
                }

                // Process Group Chats
                dialogs = ConferenceStore.getInstance().getVisibleGroupChatDialogs(transport, login);
                for (DialogContent dlg : dialogs) {
                    if (!allDialogs.contains(dlg)) {
                        allDialogs.add(dlg);
                    }
                }
            }
            return allDialogs;
        }

        private void initControls() {
            // This local shadows the static progressDialog field and serves only as the loading
            // indicator.
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            loadingDialog = progressDialog;
            progressDialog.setMessage(getString(R.string.loading_dialogs_with_history));
            // Shown only when the activity is not finishing; the thread below dismisses it either
            // way.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
            final Button btnExport = (Button) findViewById(this, R.id.btnExport);
            final ListView dialogsWithContacts = (ListView) findViewById(this, R.id.lstUsers);

            if (dialogsWithContacts != null) {
                // The adapter is built off the main thread; only setAdapter is posted to the UI
                // thread, since list views must be touched there.
                Thread thread = new Thread("export-history-loader") {

                    @Override
                    public void run() {
                        ArrayList<DialogContent> allDialogs = (ArrayList<DialogContent>) getVisibleDialogs();
                        // With nothing to export the screen closes at once: detach on tablets,
                        // finish on phones.
                        if (allDialogs.size() == 0) {
                            UIUtils.safeDialogDismiss(progressDialog);
                            close();
                        } else {
                            Logger.d("ExportChatsHistoryActivity->initControls: Export History items: " + allDialogs.size());
                            FragmentActivity act = getActivity();
                            // If the fragment has lost its activity no adapter is built, but the
                            // loading indicator is still dismissed.
                            if (act != null) {
                                adapter = new ExportContactHistoryAdapter(act, allDialogs);
                                adapter.showCheckboxes(true);
                                // Saved ticks are applied before the adapter reaches the list, so
                                // the first draw already shows them.
                                if (restoredSelections != null) {
                                    int size = adapter.getCount();
                                    for (int i = 0; i < size; i++) {
                                        DialogContent dialog = adapter.getItem(i);
                                        if (null != dialog) {
                                            dialog.setChecked(restoredSelections.getBoolean(dialog.getCleOwnerDialog()));
                                        }
                                    }
                                }
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogsWithContacts.setAdapter(adapter);
                                    }
                                });
                            }
                            // Dismissed right after posting setAdapter, so the indicator may
                            // vanish just before the list is filled.
                            UIUtils.safeDialogDismiss(progressDialog);
                        }
                    }
                };
                thread.start();
            }

            btnExport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Nothing happens unless at least one row is ticked; selectedItems and
                    // getCheckedUsers come from the base class.
                    if (selectedItems() > 0) {
                        startExporting(getCheckedUsers());
                    }
                }
            });
        }

        private void startExporting(final List<DialogContent> dialogs) {
            // Without external storage only the info alert appears, and confirming it closes the
            // screen.
            if (!Utils.externalStorageAvailable()) {
                showInfoAlert(IMplusApp.getInstance().getString(R.string.sd_card_unmounted_or_usb_connected));
            } else {
                // Assigned to the static field read by the export thread and onPause; it is null
                // when no usable activity exists, and then no export starts.
                progressDialog = createProgressDialog();
                if (progressDialog != null) {
                    if (!getActivity().isFinishing()) {
                        progressDialog.show();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d("Start export chats on SD card, chats count: " + dialogs.size());
                            // Counters are static and survive earlier runs, so they must be reset
                            // before counting this one.
                            successfulExportCnt = 0;
                            failedExportCnt = 0;
                            skippedExportCnt = 0;
                            final int totalChats2exportCnt = dialogs.size();
                            // Max is the number of chats, so the bar fills when every chat is
                            // exported, failed or skipped.
                            progressDialog.setMax(totalChats2exportCnt);
                            HistoryManager historyManager = new HistoryManager();
                            for (DialogContent dlg : dialogs) {
                                String cleOwnerDialog = dlg.getCleOwnerDialog();
                                // An empty owner key counts as skipped; continue also skips this
                                // chat's progress post, so the bar catches up at the next posted
                                // update.
                                if (StringUtils.isEmpty(cleOwnerDialog)) {
                                    Logger.d("Skipping export, because cleOwnerDialog in NULL for dialog: " + dlg);
                                    skippedExportCnt++;
                                    continue;
                                }

                                // A contact no longer in the contact list is replaced by one built
                                // from the key's id and the dialog's transport and login, so its
                                // history can still be exported.
                                ContactListElement cle = IMplusApp.getContactList().getElement(cleOwnerDialog);
                                if (cle == null) {
                                    String id = ContactListElement.getIdFromContactKey(cleOwnerDialog);
                                    // create fake contact
                                    cle = new ContactListElement(dlg.getTransport(), id, dlg.getLogin(), false);
                                }
                                try {
                                    // Joining the returned thread makes chats export one after
                                    // another; a null thread counts as skipped.
                                    ThreadWithStatusCode exportThread = historyManager.exportHistoryToSD(cle, dlg, false);
                                    if (exportThread != null) {
                                        exportThread.join();
                                        int statusCode = exportThread.getStatusCode();
                                        // On status 3 the loop stops and every chat neither
                                        // exported nor skipped counts as failed, replacing the running failed
                                        // count. With 10 chats and 4 exported before it,
                                        // failedExportCnt becomes 6.
                                        if (statusCode == 0) {
                                            successfulExportCnt++;
                                        } else if (statusCode == 3) {
                                            // mark all pending dialogs as failed
                                            failedExportCnt = totalChats2exportCnt - successfulExportCnt - skippedExportCnt;
                                            break;
                                        } else {
                                            failedExportCnt++;
                                        }
                                    } else {
                                        skippedExportCnt++;
                                    }
                                } catch (InterruptedException e) {
                                    Logger.d("Interrupted while joining to exportHistory thread, dlg: " + dlg, e);
                                    failedExportCnt++;
                                }

                                // Progress goes through the main handler because dialogs must be
                                // touched on the UI thread; e.g. after 3 of 10 chats are processed
                                // the bar shows 3 of 10, and a dialog dismissed by onPause is
                                // shown again only while the app is in the foreground.
                                IMplusApp.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            if (!progressDialog.isShowing() && !Utils.isApplicationInBackground()) {
                                                progressDialog.show();
                                            }
                                            // update progress dialog
                                            progressDialog.setProgress(successfulExportCnt + failedExportCnt + skippedExportCnt);
                                        }
                                    }
                                });
                            }

                            Logger.d("ExportChatsHistoryActivity, exporting chats completed. Successful export: " + 
                                successfulExportCnt + ". Failed export: " + failedExportCnt + ". Skipped export: " + skippedExportCnt);
                            String message;
                            // With at least one success the message joins the last saved path with
                            // each nonzero count, e.g. 4 exported and 1 failed gives the path,
                            // success and failure lines; with no success a single all-failed
                            // message is used even if some chats were skipped.
                            if (successfulExportCnt > 0) {
                                String path = historyManager.getLastSavedPath();
                                String pathPart = IMplusApp.getInstance().getString(R.string.export_to_SD_stored, "\"" + path + "\"\n");
                                String successfulPart = successfulExportCnt > 0 ? IMplusApp.getInstance().getString(R.string.successful_export_chats, successfulExportCnt + "\n") : "";
                                String failedPart = failedExportCnt > 0 ? IMplusApp.getInstance().getString(R.string.failed_export_chats, failedExportCnt + "\n") : "";
                                String skippedPart = skippedExportCnt > 0 ? IMplusApp.getInstance().getString(R.string.skipped_export_chats, skippedExportCnt + "\n") : "";
                                message = pathPart + successfulPart + failedPart + skippedPart;
                            } else {
                                message = IMplusApp.getInstance().getString(R.string.failed_export_all_chats);
                            }
                            // The progress dialog is closed before the summary alert is posted, so
                            // the two do not overlap.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showInfoAlert(message);
                        }
                    }, "export_history_for_chats").start();
                }
            }
        }

        /**
         * Horizontal style gives a determinate bar; not cancelable, so back cannot dismiss it
         * mid-export; returns null when no usable activity exists.
         */
        private SafeProgressDialog createProgressDialog() {
            Activity activity = getActiveActivity();
            SafeProgressDialog progressDialog;
            if (activity == null) {
                Logger.d("ExportChatsHistoryActivity->createProgressDialog: Error creating progress dialog. Activity is null.");
                progressDialog = null;
            } else {
                progressDialog = new SafeProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.exporting_history_processing));
                progressDialog.setCancelable(false);
            }
            return  progressDialog;
        }

        /**
         * Called from the export thread as well, so the toast fallback is posted to the main
         * handler; it is used when neither this fragment's activity nor the app's active activity
         * is usable.
         */
        private void showInfoAlert(String message) {
            if (getActiveActivity() != null) {
                showAlertDialog(getActiveActivity(), message);
            } else {
                // Fragment is already detached, so we cann`t access its resources/parentActivity ...
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(IMplusApp.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Built and shown on the main handler because the export thread calls it. The message is
         * stored only if the activity is not finishing; while the app is in the background the
         * alert is created unshown and onResume shows it. Any exception is logged and no alert is
         * stored.
         */
        private void showAlertDialog(final Activity activity,final String message) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                                .setMessage(message)
                                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the static reference stops onActivityCreated
                                        // and onResume from bringing the alert back after the
                                        // screen closes.
                                        closeActiveAlertDialog(alertDialog);
                                        alertDialog = null;
                                        
                                        close();
                                    }
                                })
                                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        boolean result = false;
                                        // Escape and back close like OK and are consumed; other
                                        // keys are passed on.
                                        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                                            closeActiveAlertDialog(alertDialog);
                                            alertDialog = null;
                                            
                                            close();
                                            result = true;
                                        }
                                        return result;
                                    }
                                });

                        if (!activity.isFinishing()) {
                            alertMessage = message;
                            // prepare dialog only if activity still valid
                            if (!Utils.isApplicationInBackground()) {
                                alertDialog = dialog.show();
                            } else {
                                alertDialog = dialog.create();
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("ExportChatsHistoryActivity->showAlertDialog: Can't show dialog with message: " + message);
                    }
                }
            });
        }

        /**
         * Dismisses only a showing dialog and leaves the caller's reference untouched.
         */
        private void closeActiveAlertDialog(AlertDialog dlg) {
            if (dlg != null && dlg.isShowing()) {
                UIUtils.safeDialogDismiss(dlg);
            }
        }

        /**
         * Prefers this fragment's own activity and falls back to the app's active one, so alerts
         * and closing still work after the fragment lost its activity; returns null when neither
         * is present and still running.
         */
        private Activity getActiveActivity() {
            Activity activity = null;
            if (getActivity() != null && !getActivity().isFinishing()) {
                activity = getActivity();
            } else if (IMplusApp.getActiveActivity() != null && !IMplusApp.getActiveActivity().isFinishing()) {
                activity = IMplusApp.getActiveActivity();
            }
            return activity;
        }

        /**
         * Found by the tag used in show; commitAllowingStateLoss lets the detach go through even
         * after the activity has saved its state, as when an export ends in the background.
         */
        private void detachFragment(FragmentActivity activity) {
            BaseDialogFragment fragment = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EXPORT_HISTORY_FRAGMENT_TAG);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(fragment);
            ft.commitAllowingStateLoss();
        }

        /**
         * On tablets the dialog fragment is detached; on phones the activity from
         * getActiveActivity is finished, which is this fragment's own activity unless that one is
         * gone or finishing.
         */
        private void close() {
            if (IMplusApp.isTabletUI()) {
                Activity activity = getActiveActivity();
                if (activity != null) {
                    detachFragment((FragmentActivity) activity);
                }
            } else {
                Activity activity = getActiveActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
}
