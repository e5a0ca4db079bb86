/*
 * Shows the saved chat history of one dialog as a list. The first page comes from the message
 * database, or from the dialog's messages in memory when history saving is off. Loading runs on
 * background threads, and results are posted to the UI thread through IMplusApp.mHandler. onCreate
 * finds the contact and dialog, then startHistoryLoader fills messages and posts
 * HistoryAdapterUIThreadLoader, which fills the adapter and marks the oldest row. When that row is
 * rendered, getViewCalledFor fetches the next older page and HistoryAdapterDBLoader puts it on
 * top. A server download started from the load-history menu resets paging and reloads from the
 * newest message.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.ChatMessageAdapterListener;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.HistoryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Acts as the adapter's ChatMessageAdapterListener, so rendering a row can trigger the next page
 * load through getViewCalledFor.
 */
public class HistoryActivity extends IMplusActivity implements ChatMessageAdapterListener {

    /**
     * Source tag passed to FlurryManager.logAction for the clear and export menu actions.
     */
    private static final String STATISTIC_SOURCE_ID = "HistoryActivity";

    /**
     * Message context menu ids start at 10 because onContextItemSelected treats any item id below
     * COPY_FROM_MESSAGE_LIST_ID as a load-history interval.
     */
    private static final int COPY_FROM_MESSAGE_LIST_ID = 10;
    private static final int COPYBLOCK_FROM_MESSAGE_LIST_ID = 11;
    private static final int COPYCHAT_FROM_MESSAGE_LIST_ID = 12;
    private static final int COPY_AS_QUOTE_FROM_MESSAGE_LIST_ID = 13;

    /**
     * Receives the result of HistoryDownloader.loadDialogHistory. Both callbacks post their work
     * to IMplusApp.mHandler before touching the adapter, fields or the wait dialog.
     */
    private HistoryDownloadListener historyListener = new HistoryDownloadListener() {

        public void historyLoadSuccessful(char trID, String login, final String dialogID) {
            Logger.d("Dialog history " + dialogID + " transport" + trID + " for " + login + " was loaded");
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    // reload the list from the beginning with the downloaded history
                    dateFrom = Long.MAX_VALUE;
                    if (mlAdapter != null) {
                        mlAdapter.clear();
                    }
                    // The count is read again because the download may have added records. The
                    // count limits paging and decides whether the loading row is shown.
                    countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);
                    // The wait dialog opened by loadHistory is closed by the
                    // HistoryAdapterUIThreadLoader that this reload posts.
                    startHistoryLoader();
                }
            });
        }

        public void historyLoadFailed(char trID, String login, String dialogID) {
            Logger.d("Dialog history " + dialogID + " transport" + trID + " for " + login + " failed to load");
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    try {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    } catch (Throwable t) {
                        // Ignore potential exception
                    }
                    // The returned toast is kept in shownToast and passed back in on the next
                    // call.
                    shownToast = Informer.showNormalToast(HistoryActivity.this, shownToast, getString(R.string.history_load_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 0);
                }
            });
        }
    };

    /**
     * Number of stored messages for cle and dialog. Paging stops once messages.size() reaches it,
     * and both export options do nothing while it is 0.
     */
    private int countRecordsInDB;
    /**
     * All loaded messages, newest first, so getLast() is the oldest loaded one. This list is
     * handed to a recreated activity through onRetainNonConfigurationInstance.
     */
    private LinkedList<Message> messages;
    /**
     * Latest page fetched by the next-part thread. HistoryAdapterDBLoader reads it on the UI
     * thread.
     */
    private LinkedList<Message> messagesFromDB;
    /**
     * Stays true until a load reports messages. It drives the empty view, the load button and the
     * export/clear menu items.
     */
    private boolean historyIsEmpty = true;
    /**
     * Replaced on every showWaitDialog call, so the loaders close only the most recent dialog.
     */
    private SafeProgressDialog progressDialog;
    private ContactListElement cle = null;
    private ListView chatView = null;
    private ChatMessageAdapter mlAdapter;
    private TextView emptyView = null;
    private Button loadHistoryButtonView;
    private DialogContent dialog;
    private Toast shownToast;
    /**
     * Upper date bound passed to getMessagesFromDB. Long.MAX_VALUE starts at the newest message,
     * and after each page it becomes that page's oldest date.
     */
    private long dateFrom = Long.MAX_VALUE;
    /**
     * Oldest message row in the list. When the adapter renders it, the next page is loaded. It is
     * set to null while a page is loading, so repeated getView calls for that row start only one
     * load.
     */
    private Message lastAddedMessage;
    /**
     * Row shown at the top while older stored messages remain. The same instance is inserted and
     * later removed, so adapter.remove can find it.
     */
    private Message msgHistoryLoading = null;

    /**
     * Lets invalidateOptionsMenu, added in API 11, be called. The code calls it only when
     * IMplusApp.isTabletUI() is true.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void invalidateOptionsMenuAPI11() {
        invalidateOptionsMenu();
    }

    /**
     * An intent with DIALOG_ID is used first; cleKey is used only when DIALOG_ID is absent. The
     * screen opens only if both the contact and the dialog are found. The views and adapter are
     * set up before any loader starts, because the loaders post work that uses mlAdapter and
     * chatView.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        cle = null;
        String name = "";

        if (extras != null) {
            if (extras.containsKey("DIALOG_ID")) {
                dialog = DialogManager.getDialogByKey(extras.getString("DIALOG_ID"));
                if (dialog != null) {
                    String ownerKey = dialog.getCleOwnerDialog();
                    // The owner contact is taken only if the contact list has that key. Otherwise
                    // cle stays null and the activity finishes below.
                    if (ownerKey != null && IMplusApp.getContactList().containsKey(ownerKey)) {
                        cle = IMplusApp.getContactList().get(ownerKey);
                    }
                    if (cle != null) {
                        // A conference is titled by its topic, and a one-to-one dialog by the
                        // contact's name.
                        if (dialog.isConference()) {
                            name = dialog.getTopic();
                        } else {
                            name = cle.getName();
                        }
                    }
                }
            } else if (extras.containsKey("cleKey")) {
                cle = IMplusApp.getContactList().getElement(extras.getString("cleKey"));
                if (cle != null) {
                    name = cle.getName();
                    // With only a contact key, the dialog is looked up by contact key with a null
                    // dialog key.
                    dialog = DialogManager.getDialog(cle.getKey(), null);
                }
            }
        }

        if (cle != null && dialog != null) {

            setContentView(R.layout.history);

            setTitle(getString(R.string._message_history) + " " + name);

            findViewById(R.id.search_box).setVisibility(View.GONE);

            // Placeholder system message whose text is the loading string. Its date is
            // Long.MAX_VALUE.
            msgHistoryLoading = new Message("msgId", Message.SYSTEM, "cleKey", "lgn", '?', "name", getString(R.string.loading_message_history), Long.MAX_VALUE, true, true);
            // The wait dialog is closed by HistoryAdapterUIThreadLoader, whether the messages come
            // from the loader or from a retained list.
            showWaitDialog();

            mlAdapter = new ChatMessageAdapter(this, 0, new ArrayList<Message>());
            mlAdapter.updateCle(cle);
            mlAdapter.setCallback(this);

            chatView = (ListView) findViewById(R.id.chat_view);
            chatView.setAdapter(mlAdapter);
            emptyView = (TextView) findViewById(R.id.empty_history_notyf);

            loadHistoryButtonView = (Button) findViewById(R.id.load_history);
            // The download button is offered only while the dialog's account is connected.
            if (getLoadAndSearchVisibility()) {
                loadHistoryButtonView.setVisibility(View.VISIBLE);
            } else {
                loadHistoryButtonView.setVisibility(View.GONE);
            }

            loadHistoryButtonView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Opens the button's own context menu, registered below, which lists the
                    // download intervals.
                    loadHistoryButtonView.showContextMenu();
                }
            });

            actualizeLayersVisibility();

            countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);

            Logger.d("Creating HistoryActivity, msgCntInDB: " + countRecordsInDB + ", cle: " + cle + ", dialog: " + dialog);
            // A list retained across a configuration change is reused without a database query.
            // dateFrom is set to its oldest date so paging continues from there.
            messages = (LinkedList<Message>) getLastNonConfigurationInstance();
            if (messages == null || messages.size() <= 0) {
                startHistoryLoader();
            } else {
                dateFrom = messages.getLast().getDate();
                if (mlAdapter != null) {
                    IMplusApp.mHandler.post(new HistoryAdapterUIThreadLoader());
                }
            }

            registerForContextMenu(chatView);
            registerForContextMenu(loadHistoryButtonView);
        } else {
            // A missing contact or dialog ends the screen with a "history is empty" toast.
            Informer.buildToast(getString(R.string.history), getString(R.string.history_is_empty), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns true only when the dialog's account descriptor exists and reports connected. Any
     * exception, such as one from a null descriptor, gives false.
     */
    private boolean getLoadAndSearchVisibility() {
        boolean result = false;
        try {
            result = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin()).isConnected();
        } catch (Exception e) {
            // does nothing
        }
        return result;
    }

    private void showWaitDialog() {
        progressDialog = new SafeProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_message_history));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Loads the first page on a background thread. The result always ends in messages, and is
     * handed to the UI thread through HistoryAdapterUIThreadLoader.
     */
    private void startHistoryLoader() {
        Thread t = new Thread("history-loader") {

            public void run() {
                // Without saved history there is no database, so the dialog's in-memory messages
                // are used.
                if (!SettingsManager.isSaveHistoryEnabled()) {
                    messages = new LinkedList<Message>(); // no DB in this
                    // mode --> take the messages kept in the dialog
                    Vector<Message> dialogMessages = null;
                    if (cle != null) {
                        DialogContent dlg = DialogManager.getDialog(cle.getKey(), dialog.getDialogKey());
                        if (dlg != null) {
                            dialogMessages = dlg.getMessages();
                        }
                    } else {
                        DialogContent dlg = DialogManager.getDialogByKey(dialog.getDialogKey());
                        if (dlg != null) {
                            dialogMessages = dlg.getMessages();
                        }
                    }

                    if (dialogMessages != null) {
                        for (int i = 0; i < dialogMessages.size(); ++i) {
                            // Inserting each message at index 0 reverses the order: vector [a, b,
                            // c] becomes [c, b, a]. This matches the newest-first order used for
                            // database pages.
                            messages.add(0, dialogMessages.get(i));
                        }
                    }
                } else {
                    messages = MessageManager.getInstance().getMessagesFromDB(cle, dialog, dateFrom);
                }

                if (messages == null || messages.isEmpty()) {
                    Logger.d("getMessagesFromDB() returns empty list for cle: " + cle + ", dlg: " + dialog + ", dateFrom: " + dateFrom);
                } else {
                    // Moves the paging bound to this page's oldest date. The next
                    // getMessagesFromDB call continues below it.
                    dateFrom = messages.getLast().getDate();
                    Logger.d("getMessagesFromDB() returns not empty list, cnt: " + messages.size());
                }

                if (messages != null && mlAdapter != null) {
                    // An empty list is posted too, so the UI thread still closes the wait dialog
                    // and shows the empty view.
                    IMplusApp.mHandler.post(new HistoryAdapterUIThreadLoader());
                }
            }
        };
        t.start();
    }

    /**
     * Shows either the empty notice, with the load button when the account is connected, or the
     * message list. The dates layout is hidden in both cases.
     */
    public void actualizeLayersVisibility() {
        if (historyIsEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            if (getLoadAndSearchVisibility()) {
                loadHistoryButtonView.setVisibility(View.VISIBLE);
            } else {
                loadHistoryButtonView.setVisibility(View.GONE);
            }
            findViewById(R.id.chat_layout).setVisibility(View.GONE);
            findViewById(R.id.dates_layout).setVisibility(View.GONE);
            findViewById(R.id.messages_layout).setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            loadHistoryButtonView.setVisibility(View.GONE);
            findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.dates_layout).setVisibility(View.GONE);
            findViewById(R.id.messages_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The returned list is what getLastNonConfigurationInstance gives the recreated activity in
     * onCreate.
     */
    public Object onRetainNonConfigurationInstance() {
        return messages;
    }

    protected void onDestroy() {
        super.onDestroy();
        // With messages and mlAdapter set to null, loader runnables posted after destruction skip
        // their adapter work, since they check these fields first.
        messages = null;
        if (mlAdapter != null) {
            mlAdapter.updateCle(null);
            mlAdapter = null;
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Two menus share this method: one for a message row in chatView, and one for the
        // load-history button.
        if (v == chatView) { // this is messages context menu

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Message message = null;
            // The position is checked against the adapter before use. An out-of-range position, or
            // a missing adapter, shows no menu.
            if (mlAdapter != null && info.position >= 0 && info.position < mlAdapter.getCount()) {
                message = mlAdapter.getItem(info.position);
            }

            if (message == null) {
                return;
            }

            menu.add(Menu.NONE, COPY_FROM_MESSAGE_LIST_ID, Menu.NONE, R.string.copy_message);
            menu.add(Menu.NONE, COPY_AS_QUOTE_FROM_MESSAGE_LIST_ID, Menu.NONE, R.string.copy_as_quote);
            menu.add(Menu.NONE, COPYCHAT_FROM_MESSAGE_LIST_ID, Menu.NONE, R.string.copy_all_chat);

            if (IMplusApp.getContactList() != null && message.getKey() != null) {
                // This local cle is the contact found by the message's key, which may differ from
                // the activity's cle field.
                ContactListElement cle = IMplusApp.getContactList().get(message.getKey());
                if (cle != null) {
                    // An incoming message shows the contact's avatar and the sender name. An
                    // outgoing one shows the account's transport icon and name.
                    if (message.isIncoming()) {
                        menu.setHeaderIcon(AvatarManager.getAvatarForContact(cle));
                        menu.setHeaderTitle(message.getName());
                    } else {
                        TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
                        menu.setHeaderIcon(AvatarManager.getAvatarForTransport(tr_desc));
                        if (tr_desc != null) {
                            menu.setHeaderTitle(tr_desc.getTransportDescriptorName());
                        }
                    }
                }
            }
        } else {

            // Item IDs TODAY to ALL_HISTORY are passed to loadHistory as the interval, in order
            // today, yesterday, week, month, 3 months, all.
            menu.setHeaderTitle("Load history for");
            menu.add(Menu.NONE, HistoryDownloader.TODAY, Menu.NONE, R.string.load_history_today);
            menu.add(Menu.NONE, HistoryDownloader.YESTERDAY, Menu.NONE, R.string.load_history_yesterday);
            menu.add(Menu.NONE, HistoryDownloader.WEEK, Menu.NONE, R.string.load_history_week);
            menu.add(Menu.NONE, HistoryDownloader.MONTH, Menu.NONE, R.string.load_history_month);
            menu.add(Menu.NONE, HistoryDownloader.THREE_MONTH, Menu.NONE, R.string.load_history_3months);
            menu.add(Menu.NONE, HistoryDownloader.ALL_HISTORY, Menu.NONE, R.string.load_history_all);
        }
    }

    /**
     * Returns true only when the item was passed to the switch. Copy items need the clicked
     * position from the menu info. Load-history items, with ids below COPY_FROM_MESSAGE_LIST_ID,
     * are handled by id alone. Nothing is handled once mlAdapter is null.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        if (mlAdapter != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // message items need the context menu info, load history items do not
            if (info != null || item.getItemId() < COPY_FROM_MESSAGE_LIST_ID) {
                result = true;
                switch (item.getItemId()) {
                    case HistoryDownloader.TODAY:
                        loadHistory(HistoryDownloader.TODAY);
                        break;
                    case HistoryDownloader.YESTERDAY:
                        loadHistory(HistoryDownloader.YESTERDAY);
                        break;
                    case HistoryDownloader.WEEK:
                        loadHistory(HistoryDownloader.WEEK);
                        break;
                    case HistoryDownloader.MONTH:
                        loadHistory(HistoryDownloader.MONTH);
                        break;
                    case HistoryDownloader.THREE_MONTH:
                        loadHistory(HistoryDownloader.THREE_MONTH);
                        break;
                    case HistoryDownloader.ALL_HISTORY:
                        loadHistory(HistoryDownloader.ALL_HISTORY);
                        break;
                    case COPY_FROM_MESSAGE_LIST_ID:
                        UIUtils.copyMessageFromChatToClipboard(info.position, mlAdapter, this);
                        break;
                    case COPYCHAT_FROM_MESSAGE_LIST_ID:
                        UIUtils.copyAllChatToClipboard(mlAdapter, this);
                        break;
                    case COPYBLOCK_FROM_MESSAGE_LIST_ID:
                        UIUtils.copyBlockFromChatToClipboard(info.position, mlAdapter, this);
                        break;
                    case COPY_AS_QUOTE_FROM_MESSAGE_LIST_ID:
                        String quote = UIUtils.quoteMessageFromChat(info.position, mlAdapter);
                        UIUtils.copyToClipboard(quote, this);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Starts a server download of the given interval after three checks. A missing account
     * descriptor stops with a log entry. Disabled history saving offers to enable it and does not
     * download, so the user must choose an interval again. Until the conditions have been
     * accepted, a notice is shown: OK downloads once, "don't show again" stores acceptance and
     * then downloads, and Cancel does nothing.
     */
    private void loadHistory(final int interval) {
        final TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
        if (tr_desc == null) {
            Logger.d("Strange situation. Opened history for account which is not exist.");
            return;
        }

        if (!tr_desc.getBool("savehistory")) {
            new SafeAlertDialog.Builder(HistoryActivity.this, "Save history dialog").setMessage(IMplusApp.getInstance().getResources().getString(R.string.history_disabled_dialog_text)).setPositiveButton(R.string.enable_history, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
                    IMplusApp.getTransport().enableHistoryForAccount(tr_desc.getTrID(), tr_desc.getLogin());
                    UIUtils.safeDialogCancel(d);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
                    UIUtils.safeDialogCancel(d);
                }
            }).show();
            return;
        }

        if (!SettingsManager.getBooleanProperty("history_load_conditions_accepted")) {
            new SafeAlertDialog.Builder(HistoryActivity.this, "Save history dialog").setMessage(IMplusApp.getInstance().getResources().getString(R.string.load_history_dialog_text)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
                    UIUtils.safeDialogCancel(d);

                    // The wait dialog is opened before the download starts. historyListener closes
                    // it, on success through the reload and on failure directly.
                    showWaitDialog();
                    HistoryDownloader.loadDialogHistory(dialog, interval, historyListener);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
                    UIUtils.safeDialogCancel(d);
                }
            }).setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int whichButton) {
                    SettingsManager.setBooleanProperty("history_load_conditions_accepted", true);

                    UIUtils.safeDialogCancel(d);

                    showWaitDialog();
                    HistoryDownloader.loadDialogHistory(dialog, interval, historyListener);
                }
            }).show();
        } else {
            showWaitDialog();
            HistoryDownloader.loadDialogHistory(dialog, interval, historyListener);
        }
    }

    /**
     * Item ids: 0 clears, 1 shares by email, 2 exports to the SD card, 3 loads from the server and
     * 4 searches. Load and search are added only if the account is connected when the menu is
     * built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string._send_history_by_email).setIcon(R.drawable.export_history_btn);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.export_to_SD_menu).setIcon(R.drawable.export_history_btn);
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.clear_history).setIcon(R.drawable.clear_history_btn);

        if (getLoadAndSearchVisibility()) {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.load_history_menu).setIcon(R.drawable.history_load_btn);
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.search_in_history).setIcon(R.drawable.search_btn);
        }
        return true;
    }

    /**
     * Runs before each menu display. On tablets, invalidateOptionsMenuAPI11 is called after loads,
     * so the visibility follows historyIsEmpty.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (historyIsEmpty) {
            setOptionsMenuVisibility(menu, false);
        }

        if (!historyIsEmpty) {
            setOptionsMenuVisibility(menu, true);
        }
        return true;
    }

    /**
     * These indexes are menu positions, not item ids.
     */
    private void setOptionsMenuVisibility(Menu menu, boolean visible) {
        setMenuitemVisibility(menu, 0, visible);
        setMenuitemVisibility(menu, 1, visible);
        setMenuitemVisibility(menu, 2, visible);
    }

    private void setMenuitemVisibility(Menu menu, int id, boolean visible) {
        // menu.getItem takes a position, so index 0 is the first item added to the menu, not the
        // item with id 0.
        final MenuItem item = menu.getItem(id);

        if (item != null) {
            item.setVisible(visible);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                FlurryManager.logAction("clear-history", STATISTIC_SOURCE_ID);
                new SafeAlertDialog.Builder(HistoryActivity.this, "Clear history").setMessage(R.string._shure_clear_history).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // The listener parameter named dialog hides the field, so the dialog field is
                    // reached through HistoryActivity.this.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DialogContent dlg = HistoryActivity.this.dialog;
                        if (dlg != null) {
                            // The database is cleared asynchronously and the in-memory messages
                            // are emptied, then the screen closes.
                            MessageManager.getInstance().clearMessagesASync(cle, dlg);
                            dlg.getMessages().clear();
                        }
                        finish();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
                return true;
            }
            case 1:
                FlurryManager.logAction("export-history", STATISTIC_SOURCE_ID);

                // Does nothing when the database holds no messages. Otherwise all stored messages
                // are exported as one text and offered through a chooser.
                if (countRecordsInDB > 0) {
                    try {
                        Intent mSendIntent = new Intent(Intent.ACTION_SEND);
                        mSendIntent.setType("text/plain");
                        mSendIntent.putExtra(Intent.EXTRA_TEXT, MessageManager.getInstance().exportAllMessagesFromDB(cle, dialog));
                        startActivity(Intent.createChooser(mSendIntent, getString(R.string.export_history_intent_chooser_title)));
                    } catch (ActivityNotFoundException e) {
                        IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
                        Logger.d("Activity not found: can't send history");
                    }
                }

                return false;
            case 2: // save history dump on sdcard
                if (countRecordsInDB > 0) {
                    final HistoryManager historyManager = new HistoryManager();
                    // A helper thread waits for the export thread to end, so its status code
                    // can be read, and shows the result on the UI thread. Status 0 is stored,
                    // 1 is card unmounted, 3 is directory not created, and any other value gets
                    // the generic message.
                    final ThreadWithStatusCode t = historyManager.exportHistoryToSD(cle, dialog, true);
                    // A null thread means the export could not start, so only the generic failure
                    // toast is shown.
                    if (t != null) {
                        new Thread("history-export-waiter") {
                            public void run() {
                                try {
                                    // join blocks this helper thread, not the UI thread. If
                                    // interrupted, the status code is still read and reported.
                                    t.join();
                                } catch (InterruptedException e) {
                                    // does nothing
                                }
                                IMplusApp.mHandler.post(new Runnable() {
                                    public void run() {
                                        switch (t.getStatusCode()) {
                                            case 0: // stored
                                                historyManager.showAlert(IMplusApp.getInstance().getString(R.string.export_to_SD_stored, historyManager.getLastSavedPath()));
                                                break;
                                            case 1: // SD card not mounted
                                                historyManager.showToast(IMplusApp.getInstance().getString(R.string.sd_card_unmounted_or_usb_connected));
                                                break;
                                            case 3: // history directory not created
                                                historyManager.showToast(IMplusApp.getInstance().getString(R.string.history_dir_not_created, HistoryManager.HISTORY_DIR_PATH));
                                                break;
                                            default:
                                                historyManager.showToast(IMplusApp.getInstance().getString(R.string.unable_to_save_history_sd));
                                                break;
                                        }
                                    }
                                });
                            }
                        }.start();
                    } else {
                        historyManager.showToast(IMplusApp.getInstance().getString(R.string.unable_to_save_history_sd));
                    }
                }
                return false;

            case android.R.id.home: {
                finish();
                break;
            }
            case 3:
                // Reuses the load button's context menu, so the interval choice works as it does
                // from the button.
                loadHistoryButtonView.showContextMenu();
                break;
            case 4:
                Intent searchIntent = new Intent(this, SearchInHistoryActivity.class);
                // The search screen receives the dialog key under the same DIALOG_ID extra that
                // onCreate reads.
                searchIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
                startActivity(searchIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    public void getViewCalledFor(Message message) {
        // Called every time the adapter calls getView(...) for a message. When the
        // oldest loaded message gets shown, the next part of the history is loaded.
        if (message == null || messages == null || messages.isEmpty() || message != lastAddedMessage || messages.size() >= countRecordsInDB) {
            return;
        }

        synchronized (this) {
            // Clearing the mark here stops further getView calls for the same row from starting a
            // second load before this page arrives.
            lastAddedMessage = null;
        }

        Thread t = new Thread("history-loader-next-part") {

            public void run() {

                // Each page overwrites messagesFromDB. It is read by the HistoryAdapterDBLoader
                // posted below.
                messagesFromDB = MessageManager.getInstance().getMessagesFromDB(cle, dialog, dateFrom);

                if (messagesFromDB != null && !messagesFromDB.isEmpty()) {
                    dateFrom = messagesFromDB.getLast().getDate();
                }

                if (mlAdapter != null) {
                    // Posted even for an empty page. In that case HistoryAdapterDBLoader only
                    // clears the empty state, and lastAddedMessage stays null, so paging stops.
                    IMplusApp.mHandler.post(new HistoryAdapterDBLoader());
                }
            }
        };
        t.start();
    }

    /**
     * Fills the adapter from messages on the UI thread and closes the wait dialog. It then scrolls
     * to the newest row and marks the oldest row for paging.
     */
    private final class HistoryAdapterUIThreadLoader implements Runnable {
        public void run() {
            if (messages != null && mlAdapter != null) {
                Message m;

                // Adding from the end of the newest-first list puts the oldest message on top. For
                // example, [c, b, a] gives rows a, b, c.
                for (int i = messages.size() - 1; i >= 0; --i) {
                    m = messages.get(i);
                    mlAdapter.add(m);
                }

                // The loading row goes above everything while more stored messages remain.
                if (messages.size() > 0 && messages.size() < countRecordsInDB) {
                    mlAdapter.insert(msgHistoryLoading, 0);
                }

                historyIsEmpty = messages.isEmpty();
                mlAdapter.notifyDataSetChanged();
                actualizeLayersVisibility();
            }

            try {
                progressDialog.cancel();
                progressDialog.dismiss();

            } catch (Throwable t) {
                // Ignore potential exception
            }

            // lastAddedMessage is shared with getViewCalledFor(), so it is set under the lock
            synchronized (HistoryActivity.this) {
                if (messages != null && !messages.isEmpty()) {
                    // The last adapter row is the newest message, so the list opens scrolled to
                    // the bottom.
                    int id = mlAdapter.getCount() - 1;
                    chatView.setSelection(id);
                    chatView.requestFocus(id);
                    // When the adapter renders this message, getViewCalledFor loads the next page.
                    lastAddedMessage = messages.getLast(); // The "last" message
                    // is now the
                    // very first one
                }
            }

            if (IMplusApp.isTabletUI()) {
                invalidateOptionsMenuAPI11();
            }
        }
    }

    /**
     * Puts a fetched older page on top of the list on the UI thread, adds a date separator and the
     * loading row as needed, and marks the new oldest row.
     */
    private final class HistoryAdapterDBLoader implements Runnable {
        public void run() {
            if (historyIsEmpty) {
                findViewById(R.id.empty_history_notyf).setVisibility(View.GONE);
                historyIsEmpty = false;
            }

            if (messagesFromDB != null && !messagesFromDB.isEmpty() && mlAdapter != null && messages != null) {
                mlAdapter.remove(msgHistoryLoading);

                // The page comes newest-first, and each message is inserted at index 0, so it ends
                // up oldest on top. Example: page [f, e, d] gives rows d, e, f above the older
                // content. After this, messages.getLast() is the oldest loaded message.
                for (int i = 0; i < messagesFromDB.size(); i++) {
                    Message msg = messagesFromDB.get(i);

                    messages.addLast(msg);
                    mlAdapter.insert(msg, 0);
                }

                // A date separator for the oldest loaded date is added on top, unless the top row
                // already is a date-only row.
                if (messages.size() > 0 && !mlAdapter.getItem(0).isDateOnlyMessage()) {
                    mlAdapter.insertDateSeparator(messages.getLast().getDate(), 0);
                }

                // The loading row is added again only while older stored messages remain, so it
                // disappears once the last page is in.
                if (messages.size() > 0 && messages.size() < countRecordsInDB) {
                    mlAdapter.insert(msgHistoryLoading, 0);
                }

                mlAdapter.notifyDataSetChanged();
                // Selecting the row at the page size keeps the view near the rows that were on top
                // before the insert, instead of jumping to the new top.
                chatView.setSelection(messagesFromDB.size());

                // The paging mark is set in a separately posted runnable, so it runs after this
                // runnable has finished.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        // lastAddedMessage is shared with getViewCalledFor(), so it is set under the lock
                        synchronized (HistoryActivity.this) {
                            if (messages != null && !messages.isEmpty()) {
                                // The page's last message is its oldest, which is now also
                                // messages.getLast() and the top real row.
                                lastAddedMessage = messagesFromDB.getLast(); // The "last" message is now the very first one
                            }
                        }

                        if (IMplusApp.isTabletUI()) {
                            invalidateOptionsMenuAPI11();
                        }
                    }
                });
            }
        }
    }
}
