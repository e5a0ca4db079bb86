/*
 * Shows the phone number, screen name and last contact-sync time of the first Beep account, and
 * lets the user save a new name, resend the device contact list, or delete the account. Progress
 * dialogs are tracked by an id in mCurrentDialogOnScreen. That id survives recreation through the
 * saved state, and onStart shows its dialog again. A net listener, registered only between onStart
 * and onStop, dismisses the progress when a Beep contact list finishes arriving. Other code
 * reaches the live screen through the static last instance, via setError, unregisterBeepAccount
 * and isDisplayed.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.sicher.R;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BeepInfoActivity extends BaseFragmentActivity {
    private TextView errorFieldSync;

    private static final String ACTIVE_DIALOG = "activedialog";

    private static final String ERROR_SYNCHRONIZATION = "errsync";

    private static final String BEEP_SYNC_FAQ = "http://www.vendor.example/en/faq/sections/sicher.php";

    private static final String BEEP_HIDDEN_FAQ = "http://www.vendor.example/en/faq/sections/sicher.php";

    // progress dialogs
    private final static int UNREGISTER_PHONE_NUMBER = 6;

    private final static int SYNC_PHONE_CONTACTS = 7;

    /**
     * One progress dialog is shared by both operations, and only its message changes.
     */
    private SafeProgressDialog mSpinner;

    private int mCurrentDialogOnScreen;

    /**
     * Transport id and login of the Beep account. They stay '?' and null when no Beep account
     * exists, and onPrepareOptionsMenu looks up the descriptor with them.
     */
    protected char tr = '?';

    protected String accname = null;

    private static final String STATISTIC_SOURCE_ID = "BeepInfoActivity";

    private EditText userName;

    private TextView currentNumber;

    /**
     * Assigned at the end of onCreate. The spinner's cancel listener and isDisplayed both go
     * through it.
     */
    private static BeepInfoActivity lastVisualInstance;

    private NetListener netListener = new NetListener() {
        public void contactListElementEndReceived(TransportDescriptor t) {
            Logger.d("Beep contacts received.");
            // Only a Beep transport ends the progress. The dismissal is posted to the main handler
            // because this callback's thread is not the UI thread.
            if (t.isBeep()) {
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        dismissProgressBar();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        mCurrentDialogOnScreen = -1;
        mSpinner = new SafeProgressDialog(this);

        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner during account removal closes the last shown instance of
                // this screen. Cancelling in any state clears the dialog id.
                if (mCurrentDialogOnScreen == UNREGISTER_PHONE_NUMBER) {
                    BeepInfoActivity.getLastVisualInstance().finish();
                }
                mCurrentDialogOnScreen = -1;
            }
        });

        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.beep_ver1_account_info);
        } else {
            setContentView(R.layout.beep_ver1_account_info);
        }
        this.errorFieldSync = (TextView)findViewById(R.id.errorsync);
        currentNumber = (TextView)findViewById(R.id.currentnumber);
        userName = (EditText)findViewById(R.id.beep_name);

        TextView textView = (TextView)findViewById(R.id.wizard3synccontactsinfo);
        SpannableString content = new SpannableString(getString(R.string.beep_sync_contacts_info));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);

        findViewById(R.id.buttonSyncBeepCL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.d("Resending Beep CL from device");

                // With no connected Beep transport the click only logs. Otherwise the sync
                // progress is shown, the contact list is sent for the first Beep descriptor's
                // login with tr, and the last-sync text is refreshed.
                if (IMplusApp.getTransport().isBeepConnected()) {
                    createDialog(SYNC_PHONE_CONTACTS);

                    String login = (IMplusApp.getTransport().getBeepDescriptors().firstElement()).getLogin();

                    IMplusApp.getTransport().sendBeepContactList(tr, login, false, STATISTIC_SOURCE_ID);

                    fillLastSyncField();
                } else {
                    Logger.d("Connected BEEP transport not found.");
                }
            }
        });

        // The deactivate button is hidden but still wired. On phones the same action is reached
        // through options menu item 0.
        findViewById(R.id.buttonDeactivate).setVisibility(View.GONE);
        findViewById(R.id.buttonDeactivate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.d("Remove Beep from device");
                deactivateBeepAccount();
            }
        });

        View saveButton = findViewById(R.id.buttonSave);

        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String name = userName.getText().toString().trim();
                    // Split at the first run of whitespace. "Anna Maria Smith" gives
                    // firstname=Anna&lastname=Maria+Smith, and an empty name gives "firstname=".
                    String[] nameInfo = name.split("\\s+", 2);
                    StringBuilder userInfo = new StringBuilder("firstname=");

                    try {
                        userInfo.append(java.net.URLEncoder.encode(nameInfo[0], "UTF-8"));

                        if (nameInfo.length > 1) {
                            userInfo.append("&");
                            userInfo.append("lastname=").append(java.net.URLEncoder.encode(nameInfo[1], "UTF-8"));
                        }
                    } catch (Exception e) {
                        // If encoding throws, this fixed text is appended after whatever was
                        // already built, for example right after "firstname=".
                        userInfo.append("Sicher");
                    }

                    TransportManager transport = IMplusApp.getTransport();
                    TransportDescriptor t = null;
                    boolean beepAccountExist = transport.isBeepAccountExist();

                    if (beepAccountExist) {
                        t = transport.getBeepDescriptors().firstElement();
                    }

                    // Nothing is sent or saved when no Beep account exists. Otherwise the new name
                    // goes to the server first and is then stored under the "screen" parameter.
                    if (t != null) {
                        char transportId = t.getTrID();
                        String login = t.getLogin();
                        transport.sendBeepUserInfo(transportId, login, userInfo.toString());

                        Hashtable<String, String> trParams = t.getParams();
                        trParams.put("screen", name);

                        ContentValues contValues = new ContentValues();
                        String key;
                        String value;

                        // Every parameter of the descriptor is copied into the ContentValues, so
                        // the stored account row holds the full set, not just the name.
                        for (Enumeration<String> en = trParams.keys(); en.hasMoreElements();) {
                            key = en.nextElement();
                            value = trParams.get(key);

                            contValues.put(key, value);
                        }

                        boolean save = TransportSettings.getInstance().addOrUpdateAccount(contValues, null);

                        // Only a successful save re-adds the transport with the updated
                        // parameters.
                        if (save) {
                            IMplusApp.getTransport().addNewTransport(trParams);
                        }
                    }
                }
            });
        }

        TransportDescriptor descriptor = null;

        if (IMplusApp.getTransport().isBeepAccountExist()) {
            descriptor = IMplusApp.getTransport().getBeepDescriptors().firstElement();
        }

        if (descriptor != null) {
            tr = descriptor.getTrID();
            accname = descriptor.getLogin();
            fillCurrentNumber(descriptor.getLogin());

            if (userName != null) {
                userName.setText(descriptor.getScreen());

                // The cursor is placed after the existing name.
                userName.setSelection(userName.getText().length());
                userName.clearFocus();
            }
        }
        fillLastSyncField();

        // A missing ERROR_SYNCHRONIZATION key gives null, which setSyncError ignores, so the error
        // field only reappears when it was visible before.
        if (savedInstanceState != null) {
            mCurrentDialogOnScreen = savedInstanceState.getInt(ACTIVE_DIALOG);
            setSyncError(savedInstanceState.getString(ERROR_SYNCHRONIZATION));
        }
        // For -1 this calls createDialog, which only sets the id back to -1 and shows nothing.
        if (mCurrentDialogOnScreen != 0) {
            createDialog(mCurrentDialogOnScreen);
        }
        lastVisualInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard(userName);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        boolean res = true;

        // Tablets and screens with no matching descriptor get no menu; returning false suppresses
        // it. Item 0 deactivates the account, and item 1 is added only for accounts that are not
        // new.
        if (!IMplusApp.isTabletUI()) {
            TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, accname);

            if (td != null) {
                menu.add(Menu.NONE, 0, Menu.NONE, R.string.beep_deactivate_account).setIcon(R.drawable.remove_btn);

                if (!td.isBeepNew()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_history).setIcon(R.drawable.clear_history_btn);
                }
            } else {
                res = false;
            }
        } else {
            res = false;
        }

        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 0:
                deactivateBeepAccount();
                break;
            case 1:
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved even when it is -1, so a recreated screen does not restore a stale
        // dialog.
        outState.putInt(ACTIVE_DIALOG, mCurrentDialogOnScreen);
        if (errorFieldSync.getVisibility() == View.VISIBLE) {
            outState.putString(ERROR_SYNCHRONIZATION, errorFieldSync.getText().toString());
        }
    }

    private void fillCurrentNumber(String phone) {
        currentNumber.setText(phone);
    }

    private void fillLastSyncField() {
        // Both branches format the same date string, but the resource differs by UI type.
        int message = IMplusApp.isTabletUI() ?
            R.string.beep_last_sync_account_tablet :
            R.string.beep_last_sync_account;
        long value = SettingsManager.getLastBeepSyncCL();
        Logger.d("getLastBeepSyncCL = " + value);
        String str = "-";

        // A stored time of zero or less shows "-". Otherwise it is the locale's long date and time
        // format joined by ", ".
        if (value > 0) {
            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

            str = dateFormat.format(value) + ", " + timeFormat.format(value);
        }

        ((TextView)findViewById(R.id.lastsync)).setText(getString(message, str));
    }

    protected void createDialog(int id) {
        // The id is recorded before the switch, so an unknown id also becomes current, with no
        // dialog shown.
        mCurrentDialogOnScreen = id;

        switch (id) {
            case UNREGISTER_PHONE_NUMBER:
                showProgressBar(getString(R.string.beep_deactivating_progress));
                break;
            case SYNC_PHONE_CONTACTS:
                showProgressBar(getString(R.string.beep_sync_contacts_progress));
                break;
            default:
        }
    }

    private void deactivateBeepAccount() {
        Vector<TransportDescriptor> trsList = IMplusApp.getTransport().getBeepDescriptors();

        // Only the first Beep descriptor is deleted. With no descriptor the call returns before
        // any dialog is built.
        if (trsList.size() < 1) {
            Logger.d("Ignoring call for deactivate BEEP because trList is empty");

            return;
        }
        final String login = trsList.firstElement().getLogin();
        final char transportId = trsList.firstElement().getTrID();
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(BeepInfoActivity.this,
                "Delete account");
        builder.setMessage(IMplusApp.getInstance().getResources().getString(
                R.string.beep_delete_account_confirmation));
        builder.setPositiveButton(R.string.beep_delete_account_yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirming clears any connection-failed notification for this account and hides
                // the Beep panel. It then shows the removal progress before sending the unregister
                // request. The progress id makes unregisterBeepAccount act when it is later
                // called.
                Informer.getInformer().cancelErrorNotif(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID, transportId + "", login);
                SettingsManager.setHideBeepPanel(true);
                createDialog(UNREGISTER_PHONE_NUMBER);
                IMplusApp.getTransport().unregBeepAccount(transportId, login);
            }
        });

        builder.setNegativeButton(R.string.beep_delete_account_cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                UIUtils.safeDialogCancel(dialog);
            }
        });
        builder.show();
    }

    /**
     * onClick handler for the FAQ links on the screen; opens the matching FAQ page
     */
    public void clickHandler(View target) {
        switch (target.getId()) {
            case R.id.wizard3synccontactsinfo:
                IMplusActivity.openURL(BEEP_SYNC_FAQ, this);

                break;
            case R.id.wizard3HiddenUsersInfo:
                IMplusActivity.openURL(BEEP_HIDDEN_FAQ, this);

                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMplusApp.getTransport().removeNetListener(netListener);
        // The id is kept so it can be saved and restored. The spinner is dismissed rather than
        // cancelled, so the cancel listener does not run. The listener is removed while stopped.
        try {
            mSpinner.dismiss();
        } catch (Exception e) {
            Logger.e("Exception while hiding progress", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IMplusApp.getTransport().addNetListener(netListener);
        // The progress dismissed in onStop is shown again for the kept id.
        createDialog(mCurrentDialogOnScreen);
    }

    private void showProgressBar(String message) {
        try {
            // Showing the dialog on a finishing activity is skipped, and any exception from the
            // dialog is logged instead of thrown.
            if (!isFinishing()) {
                mSpinner.setMessage(message);
                mSpinner.show();
            }
        } catch (Exception e) {
            Logger.e("Exception in BeepInfoActivity", e);
        }
    }

    private void dismissProgressBar() {
        try {
            UIUtils.safeDialogCancel(mSpinner);
        } catch (Exception e) {
            Logger.e("Exception while hiding progress", e);
        }
    }

    /**
     * Updates error field for sync error with error message
     */
    public void setError(final String errorText) {
        // The update is posted to the main handler so callers on any thread can report errors.
        // Clearing the id before dismissing stops onStart from showing the progress again.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                setSyncError(errorText);
                mCurrentDialogOnScreen = -1;
                dismissProgressBar();
            }
        });
    }

    private void setSyncError(String errorText) {
        // Null or empty text leaves the field as it is. An error, once shown, is never hidden
        // again by this method.
        if (StringUtils.isNotEmpty(errorText)) {
            errorFieldSync.setVisibility(View.VISIBLE);
            this.errorFieldSync.setText(errorText);
        }

    }

    public void unregisterBeepAccount() {
        // The call has an effect only while the removal progress is current. It then resets the
        // stored wizard state to its phone step, marks the wizard incomplete, opens the wizard and
        // closes this screen.
        if (mCurrentDialogOnScreen == UNREGISTER_PHONE_NUMBER) {
            dismissProgressBar();

            SettingsManager.setStringProperty("beepwizardstate", WizardStep1SetPhoneFragment.class.getName());
            SettingsManager.setStringProperty("beepwizardtag", "wizard_phone");
            SettingsManager.setBooleanProperty("beepwizardcompleted", false);

            Intent intent = new Intent(this, WizardSicherActivity.class);
            startActivity(intent);

            finish();
        }
    }

    public static BeepInfoActivity getLastVisualInstance() {
        return lastVisualInstance;
    }

    public static boolean isDisplayed() {
        // Returns false before any instance has been created.
        return lastVisualInstance != null && lastVisualInstance.isActive();
    }

    private void hideKeyboard(View afield) {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(afield.getWindowToken(), 0);
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (view instanceof EditText) {
            try {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // The raw screen coordinates are converted into the focused view's parent
                // coordinates so they can be compared with its bounds. For example, rawX 500, left
                // 20 and screen x 40 give x = 480, which lies outside a view whose right edge is
                // 400.
                float x = event.getRawX() + w.getLeft() - scrcoords[0];
                float y = event.getRawY() + w.getTop() - scrcoords[1];

                // The keyboard is hidden only when the finger lifts outside the focused text
                // field. The touch has already been dispatched above, so the field still gets the
                // event. Errors here are ignored.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                                .getBottom())) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception ignore) {
            }
        }

        return ret;
    }
}
