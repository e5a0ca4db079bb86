/*
 * An abstract base for the app's screens that hooks shared work into the Android lifecycle and
 * offers static helpers for dialogs, links and exiting. On resume it finishes the screen if the
 * app is exiting, or else runs the master password check, records itself as the active activity,
 * raises the static isActive flag and checks the background state. onStart and onStop open and
 * close a FlurryManager session, and onDestroy posts one more background check. The static helpers
 * build confirmation dialogs for leaving or destroying a conference, failed authorization,
 * background data and closing a conference, and they open web or market pages. Several helpers
 * read SettingsManager.showDialogExtras, so that bundle must be filled before they run.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.apache.commons.lang.StringUtils;

/** Class that basically wrapper for Activity */
public abstract class IMplusActivity extends Activity {

    public static final int AUTH_FAIL_ERROR_DIALOG = 101;
    public static final int DEFAULT_DIALOG_ID = 25;
    /**
     * Threshold for the rate and like buttons: the sent-message count must be strictly greater
     * than this value, so 10 sent messages is not enough and 11 is.
     */
    private static final int MESSAGE_COUNT = 10;
    public static final int USER_INFO_DIALOG_ID = 28;

    /**
     * Static and shared by all activities; createAuthFailDialog appends it in parentheses to the
     * failure message, so it must be set before that dialog is built.
     */
    public static String loginAuthFailed = "";

    /* TODO Get rid of this hack someday please */
    private static boolean isActive = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in OnSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hash code in the log tells apart several live instances of the same subclass.
        Logger.d("+ " + getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start and is paired with endFlurrySession in onStop, so a subclass
        // overriding onStart or onStop must call super or the sessions stop matching.
        FlurryManager.startOrContinueFlurrySession(this, true);
    }

    /**
     * Called after {@link #onStop} when the current activity is being
     * re-displayed to the user (the user has navigated back to it). It will
     * be followed by {@link #onStart} and then {@link #onResume}.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Called when the current Activity gets user focus.
     * <p/>
     * Finishes if the application is exiting; otherwise checks the master
     * password, marks this activity as active and checks the background state.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // This is checked before anything else, so while the exit processor reports the exit
        // state, each IMplusActivity that resumes finishes itself and skips the password prompt
        // and active registration below.
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
            return;
        }

        // Exactly one branch runs: the master password screen is shown over this activity, or,
        // when no password is needed, the MasterPasswordActivity timer is reset, so each resume
        // that passes the check resets it.
        if (MasterPasswordActivity.isNeeded()) {
            MasterPasswordActivity.show(this);
        }else{
            MasterPasswordActivity.resetTimer();
        }


        Logger.d("+ " + getClass().getSimpleName() + ".onResume();");
        // The flag is static, so one value covers every subclass; onPause of any IMplusActivity
        // clears it.
        IMplusApp.setActiveActivity(this);
        isActive = true;

        // This runs last in onResume, after this instance is registered as the active activity and
        // flagged active.
        MessageManager.checkBackgroundState();
    }

    /**
     * Removes the default dialog when the state is saved
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState();");
        UIUtils.removeDefaultDialog(this);
    }

    @Override
    protected void onPause() {
        Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
        super.onPause();
        // Cleared after super.onPause, which makes isActive() false until some IMplusActivity
        // resumes again.
        isActive = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the session that onStart opened for this activity.
        FlurryManager.endFlurrySession(this);
    }
    
    @Override
    protected void onDestroy() {
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
        super.onDestroy();
        // The check is posted to IMplusApp.mHandler instead of being run inline, so it runs only
        // after onDestroy has returned and after any messages already queued on that handler.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                MessageManager.checkBackgroundState();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());

        Dialog dialog = null;
        // Ids not listed return null. Case DEFAULT_DIALOG_ID hands out the shared IMplusApp.dialog
        // instance, so it must be set before showDialog is called with that id.
        switch (id) {
            case DEFAULT_DIALOG_ID:
                dialog = IMplusApp.dialog;
                break;

            // Id 26 returns the progress dialog owned by IMplusApp.
            case 26:
                dialog = IMplusApp.getProgressDialog();
                break;

            case 13:
                // This may return null when the shared extras hold no DIALOG_ID, and in that case
                // Android gets no dialog for id 13.
                dialog = getCloseMSNDialog(this);

        }
        return dialog;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit RGBA pixel format once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public static boolean isActive() {
        // Reflects the static flag shared by all subclasses, not the state of one instance.
        return isActive;
    }

    /**
     * Creates the confirmation dialog for leaving a conference
     *
     * @param activity activity that shows the dialog
     * @param dialogCnt conference to leave
     * @return created dialog
     */
    public static SafeDialog createLeaveConferenceDialog(final Activity activity, final DialogContent dialogCnt) {
    	// Builds the dialog from the three-button layout: button1 leaves, button2 cancels, and
    	// button3 turns off the confirmation setting and then leaves.
    	LayoutInflater orInflater = ThemeUtils.getInflater(activity);
        LinearLayout l = (LinearLayout) orInflater.inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
        String text = activity.getString(R.string.leave_conference_confirm);
        final SafeDialog matrixDialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(),text);
        // The window feature must be requested before setContentView at the end, because Android
        // rejects feature requests once content has been added.
        matrixDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    		
        TextView alertText = (TextView)l.findViewById(R.id.alerttext);
        alertText.setText(text);
    	Button b0 = (Button)l.findViewById(R.id.button1);
    	b0.setText(activity.getString(R.string.leave_it));
    	b0.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			Logger.i("Leave conference");
    			// The conference is left and the dialog cancelled before the chat is closed. A
    			// ChatFragmentActivity simply finishes. In MainActivity, the chat is reported
    			// closed to MainActivity and MessageManager under the dialog key and the chat list
    			// is refreshed. If MainActivity has no instance, nothing happens after the cancel.
    			dialogCnt.leaveConference();
    			UIUtils.safeDialogCancel(matrixDialog);
    			if(activity instanceof ChatFragmentActivity){
    				activity.finish();
    			} else if (activity instanceof MainActivity && MainActivity.getInstance() != null) {
    				MainActivity.getInstance().onChatClosed(dialogCnt.getDialogKey());
					MessageManager.getInstance().callDialogClosed(dialogCnt.getDialogKey());
					ChatsFragment.refreshIfActive();
    			}
    		}

		});
    	final Button b1 = (Button)l.findViewById(R.id.button2);
    	b1.setText(activity.getString(R.string.cancel));
    	b1.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				Logger.i("Cancel leave");
    			UIUtils.safeDialogCancel(matrixDialog);
			}
		});
    	final Button b2 = (Button)l.findViewById(R.id.button3);
    	b2.setText(activity.getString(R.string.dont_ask_again));
    	b2.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				 Logger.i("Don't ask again");
				 // Stores false under leaveconferencedialogshow and then leaves. In MainActivity
				 // this path only refreshes the chat list and does not make the onChatClosed or
				 // callDialogClosed calls.
				 SettingsManager.setBooleanProperty("leaveconferencedialogshow", false);
				 dialogCnt.leaveConference();
				 UIUtils.safeDialogCancel(matrixDialog);
				 if(activity instanceof ChatFragmentActivity){
    				activity.finish();
    			} else if (activity instanceof MainActivity) {
    				ChatsFragment.refreshIfActive();
    			}
			}
		});	
    	// The content is attached only after all three buttons are wired.
    	matrixDialog.setContentView(l);

        return matrixDialog;
    }

    /*
     * Same layout as createLeaveConferenceDialog, with the destroy-room text and action
     */

    public static SafeDialog createDestroyRoomDialog(final Activity activity, final DialogContent dialogCnt) {
    	// This follows createLeaveConferenceDialog step by step, but button1 and button3 call
    	// destroyRoom instead of leaveConference.
    	LayoutInflater orInflater = ThemeUtils.getInflater(activity);
        LinearLayout l = (LinearLayout) orInflater.inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
        String text = activity.getString(R.string.destroy_room_confirm);
        final SafeDialog matrixDialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(),text);
        matrixDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    		
        TextView alertText = (TextView)l.findViewById(R.id.alerttext);
        alertText.setText(text);
    	Button b0 = (Button)l.findViewById(R.id.button1);
    	b0.setText(activity.getString(R.string.destroy_it));
    	b0.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			Logger.i("Destroy room");
    			dialogCnt.destroyRoom();
    			UIUtils.safeDialogCancel(matrixDialog);
    			if(activity instanceof ChatFragmentActivity){
    				activity.finish();
    			} else if (activity instanceof MainActivity && MainActivity.getInstance() != null) {
    				MainActivity.getInstance().onChatClosed(dialogCnt.getDialogKey());
					MessageManager.getInstance().callDialogClosed(dialogCnt.getDialogKey());
					ChatsFragment.refreshIfActive();
    			}
    		}

		});
    	final Button b1 = (Button)l.findViewById(R.id.button2);
    	b1.setText(activity.getString(R.string.cancel));
    	b1.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				Logger.i("Cancel leave");
    			UIUtils.safeDialogCancel(matrixDialog);
			}
		});
    	final Button b2 = (Button)l.findViewById(R.id.button3);
    	b2.setText(activity.getString(R.string.dont_ask_again));
    	b2.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				 Logger.i("Don't ask again");
				 // This writes the same leaveconferencedialogshow key as the leave dialog's third
				 // button, so both dialogs share one flag.
				 SettingsManager.setBooleanProperty("leaveconferencedialogshow", false);
				 dialogCnt.destroyRoom();
				 UIUtils.safeDialogCancel(matrixDialog);
				 if(activity instanceof ChatFragmentActivity){
    				activity.finish();
    			} else if (activity instanceof MainActivity) {
    				ChatsFragment.refreshIfActive();
    			}
			}
		});	
    	matrixDialog.setContentView(l);

        return matrixDialog;
    }

    /**
     * Creates the dialog shown when authorization failed, with a button to edit the account
     *
     * @param context context that shows the dialog
     * @return created dialog
     */
    public static Dialog createAuthFailDialog(final Context context) {
        // The shared extras are copied when the dialog is created, so later changes to
        // SettingsManager.showDialogExtras do not change what the edit button passes on or which
        // notification it cancels.
        final Bundle extras = new Bundle(SettingsManager.showDialogExtras);
        final String trToConfigure = extras.getString("trtoconfigure");
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.autorization_failed) + " ( " + loginAuthFailed + " )")
                .setPositiveButton(context.getString(R.string.ok), null)
                .setNegativeButton(context.getString(R.string.edit_account), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button has no listener and only dismisses the dialog. The
                        // edit button opens WizardSicherActivity with the copied extras. It then
                        // cancels the connection-failed notification only when the account name
                        // and transport are both non-empty, because isNotEmpty is false for both
                        // null and "".
                        Intent intent = new Intent(context, WizardSicherActivity.class);
                        intent.putExtras(extras);
                        context.startActivity(intent);
                        String accountName = extras.getString("accnametoconfigure");
                        if (StringUtils.isNotEmpty(accountName) && StringUtils.isNotEmpty(trToConfigure)) {
                            Informer.getInformer().cancelErrorNotif(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID, trToConfigure, accountName);
                        }
                    }
                }).create();
    }
    
    /**
     * Checks whether the rate and like buttons may be shown.
     *
     * @return whether we may set these buttons
     */
    public static boolean checkOptionsForShowingRateAndLikeButtons() {
        // The && short-circuits, so the sent-message count is read only when rate and like are not
        // disabled by IMplusApp.isNotForShowRateAndLike().
        return !IMplusApp.isNotForShowRateAndLike() && MessageManager.countSendedMessagesInDB() > MESSAGE_COUNT;
    }

    /**
     * Method for open any URL
     *
     * @param URI mandatory in fill format with transport, but not necessary with domain
     */
    public static void openURL(String URI, Activity caller) {
        // Fires ACTION_VIEW on the parsed URI. ActivityNotFoundException, meaning no app can
        // handle it, shows the need-market alert, and any other exception is only logged. The
        // specific catch has to come before the general one or Java will not compile it.
        try {
            Logger.d("openURL() from activity " + caller.getClass().getSimpleName() + ": " + URI);
            Intent ii = new Intent();
            ii.setAction(Intent.ACTION_VIEW);
            ii.setData(Uri.parse(URI));
            caller.startActivity(ii);
        } catch (ActivityNotFoundException ae) {
            Utils.showNeedMarketAlert(caller);
        } catch (Exception ex) {
            Logger.e("Exception when openURL: " + URI);
        }
    }

    /**
     * Opens the Market page of this application
     *
     * @param caller activity, called this method
     */
    public static void openMarketPageForApp(Activity caller) {
        Logger.i("Rate of IM+, called from " + caller.getClass().getSimpleName());
        // Passes this application's market details URI through openURL, so a device with no
        // handler gets the need-market alert.
        openURL("market://details?id=de.evrizo.sicher", caller);
    }

    /**
     * The function that returns the dialog creation
     * For enabled background data
     *
     * @param activity activity that shows the dialog
     * @return created dialog
     */
    public static Dialog createBackgroundDataConfirmDialog(final Activity activity) {

        // Both buttons cancel the dialog, set the autoaway status and exit the app. Yes first
        // starts the sync settings screen, so that screen is launched before the exit begins.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string._exit_background_data_notification))
   	       .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int id) {

   	               Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
   	               activity.startActivity(intent);

   	               UIUtils.safeDialogCancel(dialog);
   	               IMplusApp.setAutowayStatus();
   	               exitFromApp(activity);
   	           }
   	       }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int id) {
   	               UIUtils.safeDialogCancel(dialog);
   	               IMplusApp.setAutowayStatus();
   	               exitFromApp(activity);
   	           }
   	       });

        return builder.create();

    }

    /**
     * Dialog for redirect to settings
     *
     * @param activity activity that shows the dialog
     * @return created dialog
     */
    public static Dialog createBackgroundDataSettingsConfirmDialog(final Activity activity){
        // Unlike the previous dialog, this one never exits the app. A failure to open sync
        // settings is caught and logged, and the dialog is still cancelled afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.settings_background_data_notification))
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                        if (intent != null)
                            try {
                                activity.startActivity(intent);
                            } catch(Throwable e) {
                                Logger.e("IMplusActivity->createBackgroundDataSettingsConfirmDialog->ACTION_SYNC_SETTINGS error");
                            }


                        UIUtils.safeDialogCancel(dialog);
                    }
                }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UIUtils.safeDialogCancel(dialog);
            }
        });

        return builder.create();
    }

    /**
     * Sets the exit result on the activity and starts exiting the application
     *
     * @param activity - The called of this function activity
     */
    public static void exitFromApp(final Activity activity) {
        // The result is set before the exit starts, so a caller that started this activity for a
        // result receives RESULT_CHAIN_CLOSE when it finishes.
        activity.setResult(ResultsManager.RESULT_CHAIN_CLOSE);
        // onResume of every IMplusActivity finishes the activity whenever ExitApplicationProcessor
        // reports the exit state.
        ExitApplicationProcessor.getInstance().exit("IMplusActivity->exitFromIMApplication");
    }

    public static AlertDialog getCloseMSNDialog(final Activity activity) {
        // Reads the shared extras directly, without a copy. With no DIALOG_ID, managed dialog 13
        // is removed and null is returned; otherwise the key is resolved through DialogManager.
        final Bundle bundle = SettingsManager.showDialogExtras;
        if (bundle.getString("DIALOG_ID") == null) {
            activity.removeDialog(13);
            return null;
        }
        final DialogContent dialog = DialogManager.getDialogByKey(bundle.getString("DIALOG_ID"));
        // The AlertDialog holds only the message. Its buttons are plain Buttons built below and
        // attached with setView before the dialog is returned.
        AlertDialog mDialog =
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.close_conference_confirm)
                        .create();

        Button close = new Button(activity);
        close.setText(R.string.yes);
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Leaves the conference, closes it in MessageManager, and then removes managed
                // dialog 13. Removing it discards the cached instance, so the next showDialog(13)
                // rebuilds it from the current extras.
                dialog.leaveConference();
                MessageManager.getInstance().closeDialog(dialog);
                activity.removeDialog(13);
            }
        });

        Button dontUse = new Button(activity);
        dontUse.setText(R.string.dont_show_again);
        dontUse.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Stores false under closeconferencedialogshow and then does the same as the yes
                // button.
                SettingsManager.setBooleanProperty("closeconferencedialogshow", false);
                dialog.leaveConference();
                MessageManager.getInstance().closeDialog(dialog);
                activity.removeDialog(13);
            }
        });

        Button cancel = new Button(activity);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Cancel only removes dialog 13 and leaves the conference untouched.
                activity.removeDialog(13);
            }
        });

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);

        // The buttons are stacked vertically on a gray background, each filling the width and
        // wrapping its height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        buttons.addView(close, lp);
        buttons.addView(dontUse, lp);
        buttons.addView(cancel, lp);
        buttons.setGravity(Gravity.CENTER);
        buttons.setBackgroundColor(Color.GRAY);

        mDialog.setView(buttons);
        return mDialog;
    }

    /**
     * Creates an informational dialog for the user
     *
     * @param caller reference to caller activity to create dialog
     * @return created dialog
     */
    public static SafeDialog createInformDialogForUser(Activity caller, int textresid,String accountID, String contactID, String dialogKey) {
    	
    	// textresid must be a format string: accountID and contactID are its format arguments. The
    	// same text also goes to the SafeDialog constructor.
    	String text = caller.getString( textresid, accountID, contactID );
    	
    	SafeDialog matrixDialog = new SafeDialog(caller,ThemeUtils.getDialogStyle(),text);
    	// This comes before setContentView, as Android requires. The layout from UIUtils also
    	// receives the dialog itself.
    	matrixDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    	
    	
        matrixDialog.setContentView( UIUtils.getInformDialogForUserLayout(caller,textresid,accountID, contactID, dialogKey,matrixDialog) );

        return matrixDialog;
    }



    /**
     * Opens the application's web page
     *
     * @param caller - caller of this method
     */
    public static void openMarketPageorPageForApp(Activity caller) {
        Logger.i("Update of IM+, called from " + caller.getClass().getSimpleName());
        // Opens a fixed web address through openURL, so its error handling applies.
        String URL = "http://www.vendor.example/android/";
        openURL(URL, caller);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is first passed to processLogMarkerKeyPress along with the activity's
        // name, and the normal handling then runs and decides the return value.
        Utils.processLogMarkerKeyPress(keyCode, "in IMplusActivity: " + getClass().getSimpleName());
        return super.onKeyDown(keyCode, event);
    }

    public static void showContactInfo(Activity context, ContactListElement cle){
    	// A null contact or null context makes this return without doing anything.
    	if(cle == null || context == null) {
    		return;
    	}
    	Intent intent = new Intent(context, ContactInfoActivity.class);
		Bundle bundle = new Bundle();
		// The transport, ID and login go into the extras under the keys tr, id and login. A
		// failure to start the activity is caught and logged.
		bundle.putChar("tr", cle.getTransport());
		bundle.putString("id", cle.getID());
		bundle.putString("login", cle.getLgn());
		intent.putExtras(bundle);
		
		try {			 
			context.startActivity(intent);
		} catch (Throwable e) {
			Logger.e("Error while try to show Contact Info", e);
		}
    }

    // Process the ActionBar-related item selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button finishes the activity, but the call still falls through to super,
            // whose result is returned.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
