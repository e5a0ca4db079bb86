/*
 * Hosts the chat screen as an activity that wraps a ChatFragment and forwards clicks, dialog
 * creation, activity results and most menu actions to it. A static reference to the most recently
 * created instance lets other code reach this activity or finish it. The options menu is rebuilt
 * on each preparation from the fragment's current dialog, that dialog's contact and the state of
 * the account's transport. A listener is registered with the connection-to-gate manager in
 * onCreate and removed in onDestroy. Its start and stop calls set two flags that decide whether
 * the connection animation starts at once or waits until the window gains focus. Leaving through
 * the back key or a close action goes through closeActivity, which either finishes this activity
 * or reopens the main activity on a tab.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.ConnectionToGateManager;
import de.evrizo.im.net.IConnectionToGate;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.sicher.R;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class ChatFragmentActivity extends BaseFragmentActivity
{

    /**
     * Key for the dialog key, both when it is passed to the invite screen and when it is saved in
     * the bundle handed to MainActivity on state save.
     */
    public static final String DIALOG_ID = "DIALOG_ID";
    /**
     * Key for the flag that records whether the chat was opened from the contacts screen; it is
     * saved alongside DIALOG_ID.
     */
    public static final String START_FROM_CONTACTS = "START_FROM_CONTACTS";
    public static final String TEMPLATE_TEXT = "TEMPLATE_TEXT";
    public static final String CITE_TEXT = "CITE_TEXT";

    public static final String FORCE_DIALOG_WITH_CLE = "CLE_ID";
	/**
	 * Source tag sent with every analytics action logged from this screen's menu.
	 */
	private static final String FLURRY_STATISTIC_SOURCE_ID = "ChatFragmentActivity";

    /**
     * Set in onCreate to the most recently created instance and not reset anywhere in this class;
     * getInstance, finishInstance and the gate listener all read it.
     */
    private static ChatFragmentActivity instance;
    /**
     * Refreshed from the fragment in onPostResume and onPrepareOptionsMenu, and read by the
     * user-info menu action. It can be null, for example in a conference, so every use checks it
     * first.
     */
    private ContactListElement cle;
    /**
     * Looked up in onCreate from the fragment declared in the layout; nearly every method
     * delegates to it, so they all rely on onCreate having run.
     */
    private ChatFragment fchat;
    /**
     * Set when a start request arrives while the window lacks focus; onWindowFocusChanged consumes
     * it and starts the animation later.
     */
    private boolean doConn2GateInFocus;
    /**
     * True once the gate animation has been started, which blocks a second start until
     * stopConnectionToGateAnimation resets it.
     */
    private boolean isConn2GateInit;

    public static ChatFragmentActivity getInstance() {
        return instance;
    }

    public ChatFragmentActivity() {
    }

    /**
     * Finishes the latest instance if one has been created; does nothing otherwise.
     */
    public static void finishInstance() {
        if(instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned before the listener is registered, because the listener's callbacks reach this
        // activity through getInstance.
        instance = this;
        // Applied before setContentView so the inflated views use the chosen theme.
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.chat_fragment_layout);
        // The fragment is part of the layout, so it exists as soon as setContentView returns.
        fchat = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        IMplusApp.getConnectionToGateManager().addConnectionToGateListener(iConnectionToGate);
        // Shows the gate view right away if the manager is already animating; the listener only
        // reports later start and stop events.
        processConnectionToGate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the manager from calling back into a destroyed activity.
        IMplusApp.getConnectionToGateManager().removeConnectionToGateListener(iConnectionToGate);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("+ " + this.getClass().getSimpleName() + ".onNewIntent();");
        // Stores the new intent so that later getIntent calls return it; nothing else here reacts
        // to it.
        setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only a start that was deferred. For example, a start request arrives while a popup
        // holds focus, so doConn2GateInFocus becomes true; when focus returns both flags flip and
        // the animation starts exactly once.
        if (hasFocus && doConn2GateInFocus && !isConn2GateInit) {
            isConn2GateInit = true;
            doConn2GateInFocus = false;
            IMplusApp.getConnectionToGateManager().startAnimation(
                    ChatFragmentActivity.getInstance());
        }
    }

    ///////////// menu ///////////

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Every item is inflated here; onPrepareOptionsMenu then decides which of them are
        // visible.
        inflater.inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes the cached contact, because the fragment may now show a different chat.
        cle = fchat.getContactOfChat();
        DialogContent dialog = fchat.getDialogContent();

        // Clears focus from whichever view holds it before the keyboard is decided. Failures are
        // only logged, so resuming goes on.
        View v = getCurrentFocus();
        if (v != null) {
            try {
                v.clearFocus();
            } catch(Exception e) {
                Logger.w("Error in v.clearFocus(): " + e);
            }
        }

        // Handle keyboard visibility:
        // Tablet UI: always show
        // Phone UI: show only if no history and not in landscape mode
        if(IMplusApp.isTabletUI()) {
            fchat.showKeyboard();
        } else {
            // On a phone, a chat with no last message in portrait shows the keyboard. A chat with
            // history focuses the message box but hides the keyboard. An empty chat in landscape
            // matches neither branch, so the keyboard is left as it was.
            Message m = null;
            if (dialog != null) {
                m = dialog.getLastMessage();
            }
            if (m == null && getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                fchat.showKeyboard();
            }
            if (m != null) {
                fchat.getMessageBox().requestFocus();
                fchat.hideKeyboard();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The dialog key and the contacts flag go to MainActivity's static bundle, not to
        // outState. When no dialog is open, null is passed.
        Bundle bundle = null;
        DialogContent dialog = fchat.getDialogContent();
        if(dialog != null) {
            bundle = new Bundle();
            bundle.putString(DIALOG_ID, dialog.getDialogKey());
            bundle.putBoolean(START_FROM_CONTACTS, fchat.isCalledFromContacts());
        }
        MainActivity.setBundle(bundle);
        super.onSaveInstanceState(outState);
    }

    public void onClick(View view) {
        // Click handling lives entirely in the fragment.
        fchat.onClick(view);
    }

    public void updateTopPanel() {
        fchat.updateTopPanel();
    }

    public void updateBottomPanel() {
        fchat.updateBottomPanel();
    }

    public void setSmile(SmileExtendedItem si) {
        fchat.setSmile(si);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        // Visibility is recomputed on every call from the fragment's current dialog and contact.
        // Items that a path does not touch keep the visibility they had from the previous
        // preparation.
        TransportManager transportManager = IMplusApp.getTransport();

        DialogContent dialog = fchat.getDialogContent();
        cle = fchat.getContactOfChat();

        // A conference without a contact on an XMPP conference service gets a reduced menu. Invite
        // appears only when adding contacts is supported, the dialog can continue, the account is
        // connected and OTR is off. The early return skips every later rule.
        if((cle == null) && (dialog != null) && (dialog.isConference()) && (TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())))
		{
            menu.findItem(R.id.menuAttach).setVisible(false);
			menu.findItem(R.id.menuHistory).setVisible(false);
			menu.findItem(R.id.menuTemplates).setVisible(false);
			menu.findItem(R.id.menuUserInfo).setVisible(false);
            menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);

            if (TransportDescriptor.isServiceSupportAddContactsToConference(dialog, dialog.getTransport()) && dialog.isContinueable()) {
                if (transportManager != null && transportManager.isConnected(dialog.getTransport(), dialog.getLogin())) {
                    if(dialog.isOTREnabled()) {
                        menu.findItem(R.id.menuInvite).setVisible(false);
                    } else {
                        menu.findItem(R.id.menuInvite).setVisible(true);
                    }
                } else {
                    menu.findItem(R.id.menuInvite).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menuInvite).setVisible(false);
            }
            return super.onPrepareOptionsMenu(menu);
        }

        if ("market".equals("licenced") && !SettingsManager.isLicenced() && !dialog.isConference()) {
            menu.findItem(R.id.menuRegistration).setVisible(true);
        } else {
            menu.findItem(R.id.menuRegistration).setVisible(false);
        }

        // With no dialog, only the registration item has been decided; every other item keeps its
        // previous visibility.
        if (dialog == null) {
            return super.onPrepareOptionsMenu(menu);
        }

        TransportDescriptor trDesc = null;

        // These flags start as true, so when there is no transport manager or no descriptor, the
        // attach and add-contact options stay allowed.
        boolean isAccountConnected = true;
        boolean isAddContactSupported = true;
        boolean isContactBlockingSupported = true;

        if (transportManager != null) {
            trDesc = transportManager.getDescriptor(dialog.getTransport(), dialog.getLogin());

            // A known descriptor that is disconnected marks the account offline and hides attach;
            // a missing descriptor counts as connected.
            if (trDesc != null && !trDesc.isConnected()) {
                isAccountConnected = false;
                menu.findItem(R.id.menuAttach).setVisible(false);
            } else {
                menu.findItem(R.id.menuAttach).setVisible(true);
            }
            // Adding contacts counts as unsupported only when the descriptor is neither beep nor
            // able to add contacts.
            if (trDesc != null && !trDesc.isBeep() && !trDesc.isSupportContactAdd()) {
                isAddContactSupported = false;
            }
            // Blocking is disabled in conferences and on transports without contact blocking.
            if (trDesc != null && (!trDesc.isSupportContactBlocking() || dialog.isConference())) {
                isContactBlockingSupported = false;
            }

            // The block and unblock pair shows only for a contact that is not from the contact
            // list, and then exactly one of the two shows: unblock when the contact is blocked,
            // block otherwise.
            if (cle != null && !cle.isFromCL() && isContactBlockingSupported) {
                if (cle.isBlocked()) {
                    menu.findItem(R.id.chatMenuBlockContact).setVisible(false);
                    menu.findItem(R.id.chatMenuUnblockContact).setVisible(true);
                } else {
                    menu.findItem(R.id.chatMenuBlockContact).setVisible(true);
                    menu.findItem(R.id.chatMenuUnblockContact).setVisible(false);
                }
            } else {
                menu.findItem(R.id.chatMenuBlockContact).setVisible(false);
                menu.findItem(R.id.chatMenuUnblockContact).setVisible(false);
            }

            if (trDesc != null && trDesc.isBeepNew()) menu.findItem(R.id.menuHistory).setVisible(false);

            // All four OTR items are hidden here; the later branches only hide them again and
            // never show them.
            menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
            menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
            menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
            menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);

            // if account is connected reset some options
            if (transportManager.isConnected(dialog.getTransport(), dialog.getLogin())) {
                if (dialog.isConference()) {
                    if (dialog.isContinueable()) {
                        menu.findItem(R.id.menuLeaveConference).setVisible(true);
                    } else {
                        menu.findItem(R.id.menuLeaveConference).setVisible(false);
                    }

                    // Destroy room needs a persistent dialog, an XMPP conference service and a
                    // dialog login equal to the descriptor's login, ignoring case; for example,
                    // "Me@host" matches "me@host".
                    if ((dialog.isPersistent()) && (trDesc != null) && (TransportDescriptor.isServiceSupportXMPPConference(trDesc.getTrID())) && (StringUtils.equalsIgnoreCase(dialog.getLogin(), (trDesc.getLogin())))) {
                        menu.findItem(R.id.menuDestroyRoom).setVisible(true);
                    } else {
                        menu.findItem(R.id.menuDestroyRoom).setVisible(false);
                    }

                    if ((TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()))) {
                    }

                    menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
                    menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);

                    menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
                    menu.findItem(R.id.chatMenuStartOTR).setVisible(false);

                } else {
                    menu.findItem(R.id.menuContextHide).setVisible(false);
                    menu.findItem(R.id.menuLeaveConference).setVisible(false);
                    menu.findItem(R.id.menuDestroyRoom).setVisible(false);

                    menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
                    menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
                }

                // Clear messages uses the same case-insensitive login match, here against a
                // service that supports secured conferences.
                if ((trDesc != null) && (TransportDescriptor.isServiceSupportSecuredConference(trDesc.getTrID())) && StringUtils.equalsIgnoreCase(dialog.getLogin(), (trDesc.getLogin()))) {
                    menu.findItem(R.id.menuClearMessages).setVisible(true);
                } else {
                    menu.findItem(R.id.menuClearMessages).setVisible(false);
                }

            }
        }

        // The buy-OTR item is handled by a helper shared by the base activity.
        BaseFragmentActivity.setBuyOTRMenuItemVisibility(menu);

        // Add to contacts appears only for a one-to-one chat with a known contact that is not yet
        // in the contact list, on a connected account whose transport supports adding.
        if ((!isAccountConnected) || (!isAddContactSupported) || cle == null || cle.isFromCL() || dialog.isConference()) {
            menu.findItem(R.id.menuAddToContacts).setVisible(false);
        } else {
            menu.findItem(R.id.menuAddToContacts).setVisible(true);
        }

        // Set topic needs a conference that can still continue and a transport that supports
        // topics.
        if ((dialog.isConference()) && (dialog.isContinueable()) && (TransportDescriptor.isServiceSupportSetTopic(dialog.getTransport())))
            menu.findItem(R.id.menuSetTopic).setVisible(true);
        else
            menu.findItem(R.id.menuSetTopic).setVisible(false);

        // This runs after the connection check above, so attach visibility depends on both the
        // account connection and isGoogleTV.
        menu.findItem(R.id.menuAttach).setVisible(isAccountConnected && !IMplusApp.isGoogleTV);

        // A conference lists its participants in place of contact info; a one-to-one chat shows
        // the reverse.
        if (dialog.isConference()) {
            menu.findItem(R.id.menuUserInfo).setVisible(false);
            menu.findItem(R.id.menuParticipants).setVisible(true);
        } else {
            menu.findItem(R.id.menuUserInfo).setVisible(true);
            menu.findItem(R.id.menuParticipants).setVisible(false);
        }
        // When a contact is known, its native transport is the one checked for conference invites.
        // Invite also needs a continueable dialog, a connected account, OTR off and a contact that
        // is not blocked.
        if (TransportDescriptor.isServiceSupportAddContactsToConference(dialog, (cle != null ? cle.getNativeTransport() : dialog.getTransport()))) {
            if (dialog.isContinueable()) {
                if (transportManager != null && transportManager.isConnected(dialog.getTransport(), dialog.getLogin())) {
                    if(dialog.isOTREnabled()) {
                        menu.findItem(R.id.menuInvite).setVisible(false);
                    } else {
                        if(cle != null && cle.isBlocked()) {
                            menu.findItem(R.id.menuInvite).setVisible(false);
                        } else {
                            menu.findItem(R.id.menuInvite).setVisible(true);
                        }
                    }
                } else {
                    menu.findItem(R.id.menuInvite).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menuInvite).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menuInvite).setVisible(false);
        }

        menu.findItem(R.id.menuSkypeCall).setVisible(false);


        // Shortcuts are offered only for one-to-one chats.
        if (!dialog.isConference()) {
            menu.findItem(R.id.chatMenuCreateShortcut).setVisible(true);
        } else {
            menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item as handled. With no dialog, every item is consumed without
		// any action.
		boolean result = true;
		DialogContent dialog = fchat.getDialogContent();
		if (dialog == null) {
            return result;
		}
		switch (item.getItemId()) {
			case R.id.menuRegistration:
                FlurryManager.logAction("register", FLURRY_STATISTIC_SOURCE_ID);
				Intent intent = new Intent(this, LicenceActivity.class);
				startActivity(intent);
				break;
			case R.id.menuSkypeCall:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.menuAttach:
				fchat.handleOptionsItemSelected(item);
				break;
			case R.id.menuTemplates:
                fchat.handleOptionsItemSelected(item);
                break;
			// Closing is delegated to closeChat, which picks a path by conference type.
			case R.id.menuCloseChat:
                FlurryManager.logAction("close-dialog", FLURRY_STATISTIC_SOURCE_ID);
                closeChat(dialog);
				break;
			case R.id.menuSetTopic:
                fchat.handleOptionsItemSelected(item);
                break;
            case R.id.menuAddToContacts:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.menuHistory:
				fchat.handleOptionsItemSelected(item);
				break;
			case R.id.menuBuyOTR:
				IAPShopActivity.showBuyItemScreen(this, ProductsCode.OTR, "iap-shown-otr-screen", FLURRY_STATISTIC_SOURCE_ID);
				// After the shop screen opens, the selection is reported as not handled.
				result = false;
				break;
			case R.id.menuClearMessages:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.menuUserInfo:
                FlurryManager.logAction("contact-info", FLURRY_STATISTIC_SOURCE_ID);
                fchat.hideKeyboard();
                // Uses the contact cached at the last resume or menu preparation, which may be
                // null.
                IMplusActivity.showContactInfo(this, cle);
                break;
			case R.id.menuInvite:
                FlurryManager.logAction("invite-conf", FLURRY_STATISTIC_SOURCE_ID);
                Intent intent1 = new Intent(this, InviteUserActivity.class);
                // The invite screen receives the dialog key under the same DIALOG_ID key.
                intent1.putExtra(DIALOG_ID, dialog.getDialogKey());
				startActivity(intent1);
				break;
			case R.id.menuParticipants:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.menuLeaveConference:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.menuDestroyRoom:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.menuContextHide:
                FlurryManager.logAction("hide-chat", FLURRY_STATISTIC_SOURCE_ID);
                // The conference is hidden from the chat list, and then this screen is left.
                ChatsFragment.doHideConference(dialog);
                closeActivity();
				break;
			case R.id.chatMenuBlockContact:
                fchat.handleOptionsItemSelected(item);
                break;
			case R.id.chatMenuUnblockContact:
                fchat.handleOptionsItemSelected(item);
                break;
            case R.id.chatMenuStartOTR:
                fchat.handleOptionsItemSelected(item);
                break;
            case R.id.chatMenuAuthenticateContact:
                fchat.handleOptionsItemSelected(item);
                break;
            case R.id.chatMenuDeauthenticateContact:
                fchat.handleOptionsItemSelected(item);
                break;
            case R.id.chatMenuFinishOTR:
                fchat.handleOptionsItemSelected(item);
                break;
            case R.id.chatMenuCreateShortcut:
                fchat.handleOptionsItemSelected(item);
                break;
			default:
                // Items that are not listed here fall through to the base activity, which decides
                // the result.
                result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the fragment; the base implementation is not called.
        fchat.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
        // The fragment builds the dialog first; the base class handles any id for which the
        // fragment returns null.
        Dialog d = fchat.onCreateDialog(id);
        if(d == null)
            d = super.onCreateDialog(id);
        return d;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // On back, the text in the message box is stored as a draft in the fragment's buffer,
        // keyed by the dialog key. A one-to-one chat with no shown messages and a blank draft is
        // closed; for example, a draft of "   " trims to empty and triggers the close. The
        // activity is then left in every case and the key is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (fchat != null)) {
            DialogContent dc = fchat.getDialogContent();
            if(dc!=null) {
                EditText message_box = fchat.getMessageBox();
                Hashtable<String, String> messageBuffer = fchat.getMessageBuffer();
                if((message_box!=null) && (messageBuffer!=null) && (dc.getDialogKey() != null)) {
                    Editable text = message_box.getText();
                    if(text != null) {
                        messageBuffer.put(dc.getDialogKey(), text.toString());
                        ChatMessageAdapter messageAdapter = fchat.getMessageAdapter();
                        if(!dc.isConference() && messageAdapter != null && messageAdapter.isEmpty() && StringUtils.isEmpty(text.toString().trim())) {
                            MessageManager.getInstance().closeDialog(dc);
                        }
                    }
                }
            }
            closeActivity();
            return true;
        } else
            return super.onKeyDown(keyCode, msg);
	}

    /**
     * A conference that is neither continuous nor persistent is closed by the fragment and this
     * screen stays open. Other conferences are hidden, and one-to-one chats are closed, before
     * leaving.
     */
    private void closeChat(DialogContent dialog)
    {
        if(dialog.isConference()) {
            if (!TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()) &&
                    !dialog.isPersistent())
            {
                fchat.closeConference();
            } else {
                ChatsFragment.doHideConference(dialog);
                closeActivity();
            }
        } else {
            fchat.onCloseChatFragment();
            closeActivity();
        }
    }

    private void closeActivity()
    {
        // The fragment is told about the close before any navigation happens.
        fchat.handleActionUserClosedChat();
        MainActivity main_activity = MainActivity.getInstance();
        // When no main activity instance exists, it is started with the tab to open: the contacts
        // tab if the chat came from contacts, the chat list otherwise. In that case this activity
        // is not finished here.
        if (main_activity == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String activityToReturn = MainActivity.CHAT_LIST_ID;
            if (fchat.isCalledFromContacts()) {
                activityToReturn = MainActivity.CONTACTS_ID;
            }
            intent.putExtra("open_tab", activityToReturn);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Callbacks from the gate manager can arrive while the window lacks focus; these two methods
     * coordinate with onWindowFocusChanged through the two flags.
     */
    private IConnectionToGate iConnectionToGate = new IConnectionToGate() {

        @Override
        public void startConnectionToGateAnimation() {
            if (getInstance().isWindowOnFocus()) {
                // The flag is set before posting, so repeated start calls while focused post only
                // one start.
                if (!isConn2GateInit) {
                    isConn2GateInit = true;
                    // The start runs later on the app handler rather than inside this callback.
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            IMplusApp.getConnectionToGateManager().startAnimation(
                                    ChatFragmentActivity.getInstance());
                        }
                    });
                }
            } else {
                doConn2GateInFocus = true;
            }
        }

        @Override
        public void stopConnectionToGateAnimation() {
            // Clearing both flags lets a later start run again, whether immediate or deferred.
            doConn2GateInFocus = false;
            isConn2GateInit = false;
            IMplusApp.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    IMplusApp.getConnectionToGateManager().stopAnimation(
                            ChatFragmentActivity.getInstance());
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; on first launch it therefore follows the same call already made in
        // onCreate.
        processConnectionToGate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the top activity is the status widget screen, this window is hidden when the activity
        // restarts.
        ComponentName cn = Utils.getTopActivity(this);
        if (cn != null) {
            if (cn.getClassName().equals(StatusWidgetActivity.class.getName())) {
                this.setVisible(false);
            }
        }
    }

    /**
     * Handles visibility/animation for connection to the gate view.
     */
    private void processConnectionToGate() {
        // Nothing happens unless the manager exists and reports an active animation.
        ConnectionToGateManager connectionToGateManager = IMplusApp.getConnectionToGateManager();
        if (connectionToGateManager != null && connectionToGateManager.isAnimation()) {
            connectionToGateManager.showConnectionTogateView(this);
            connectionToGateManager.startConnectionToGateProgress();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // This applies to every startActivity call made from this activity, including the
        // registration and invite menu actions. Clearing the component lets the system resolve the
        // intent by its other fields.
        try {
            // Drop the HTC linkify dispatcher component; if no activity is found, fall back to a chooser.
            if (intent.getComponent() != null && ".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
                intent.setComponent(null);
            }
            super.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            super.startActivity(Intent.createChooser(intent, null));
        }
    }

}
