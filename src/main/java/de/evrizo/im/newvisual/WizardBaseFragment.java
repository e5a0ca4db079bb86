/*
 * Abstract base for the fragments of a phone-number registration wizard. Its host activity must
 * implement IRegistrationSteps, which is cast in onAttach and kept as callback. While resumed, it
 * listens to the BeepAccountCreator singleton and turns account events into the
 * continueRegistrationProcess, continueRegistrationProcessWithJump and stopRegistrationProcess
 * hooks. Those hooks, getPhoneNumber and sendRegistrationRequest do nothing here and are meant to
 * be overridden. showDialog shows a progress spinner or one of two confirm dialogs; confirming
 * calls sendRegistrationRequest with false for a new number or true for a reassign.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.beep.WizardListener;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.sicher.R;

public abstract class WizardBaseFragment extends IMPlusBaseFragment {
    protected static final  String					STATISTIC_SOURCE_ID	= "BeepConfActivity";
    /**
     * Fetched once when the class loads; the listener methods below call getInstance again instead
     * of using this field.
     */
    protected static final BeepAccountCreator creator = BeepAccountCreator.getInstance();

    /**
     * Dialog ids for showDialog and dismissDialog.
     */
    protected static final int REGISTERING_PHONE_NUMBER = 0;
    protected static final int CONFIRM_PHONE_NUMBER     = 1;
    protected static final int REASIGNTO_PHONE_NUMBER   = 2;
    
    protected                     IRegistrationSteps callback;
    /**
     * Replaced on every spinner request, so dismissDialog closes only the latest one.
     */
    private SafeProgressDialog                       mSpinner;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement IRegistrationSteps.
        callback = (IRegistrationSteps)activity;
    }
    


    @Override
    public void onPause() {
        // Removing the same listener object added in onResume means events stop while paused, and
        // the hooks never run on a hidden fragment.
        super.onPause();
        // stop listening
        BeepAccountCreator.getInstance().removeWizardListener(wizardListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // listen now
        BeepAccountCreator.getInstance().addWizardListener(wizardListener);
    }
    
    protected void showDialog(int screenDialogID) {
        final SafeDialog dialog;
        switch (screenDialogID) {
            case REGISTERING_PHONE_NUMBER:
                // A new spinner is built each time; an earlier one still showing is no longer
                // tracked.
                mSpinner = new SafeProgressDialog(getActivity());
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(getString(R.string.beep_sending_sms_progress));
                mSpinner.show();
                break;
            case CONFIRM_PHONE_NUMBER:
                String text = getString(R.string.beep_is_number_correct);
                // Both confirm dialogs use one layout: a message, an extra field showing the
                // number, and two buttons.
                LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(getActivity()).inflate(R.layout.ver5_beep_registration_dialog, null);
                dialog = new SafeDialog(getActivity(), ThemeUtils.getDialogStyle(), text);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                TextView alertText = (TextView) dialogLayout.findViewById(R.id.alerttext);
                alertText.setText(text);

                TextView aField = (TextView) dialogLayout.findViewById(R.id.alertadditionalfield);
                // Shows whatever the subclass returns, which is empty by default.
                aField.setText(getPhoneNumber());

                Button btn1 = (Button) dialogLayout.findViewById(R.id.button1);
                btn1.setText(getString(R.string.beep_number_confirm_dialog_send_sms_btn));
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i( "Starting beep registration");
                        // The dialog is dismissed before the request is sent, so a failing request
                        // leaves no dialog behind.
                        UIUtils.safeDialogDismiss(dialog);
                        sendRegistrationRequest(false);

                    }
                });

                dialogLayout.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i("Edit phone number" );
                        // Cancel rather than dismiss, so the cancel listener runs; it only logs,
                        // and the user stays on the step to edit the number.
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
                dialog.setContentView(dialogLayout);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Logger.i( "Close confirm number dialog");
                    }
                });
                dialog.show();
                break;
            // Same as the confirm dialog except for the message, button1 keeping its layout text,
            // and a request sent with reasign true.
            case REASIGNTO_PHONE_NUMBER:
                String dialogText = getString(R.string.beep_account_already_exist);
                LinearLayout dialogReasignLayout = (LinearLayout) ThemeUtils.getInflater(getActivity()).inflate(R.layout.ver5_beep_registration_dialog, null);
                dialog = new SafeDialog(getActivity(), ThemeUtils.getDialogStyle(), dialogText);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView reasignAlertText = (TextView) dialogReasignLayout.findViewById(R.id.alerttext);
                reasignAlertText.setText(dialogText);

                TextView additionalField = (TextView) dialogReasignLayout.findViewById(R.id.alertadditionalfield);
                additionalField.setText(getPhoneNumber());

                Button button1 = (Button) dialogReasignLayout.findViewById(R.id.button1);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i( "Starting beep registration with reasign, on view: "+v+", with dialog: "+String.valueOf(dialog));
                        UIUtils.safeDialogDismiss(dialog);
                        sendRegistrationRequest(true);
                    }
                });
    
                dialogReasignLayout.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       Logger.i("Edit phone number");
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
                dialog.setContentView(dialogReasignLayout);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Logger.i("Close confirm reasign number dialog");
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Only the spinner can be closed this way; other ids do nothing.
     */
    protected void dismissDialog(int screenDialogID) {
        switch (screenDialogID) {
        case REGISTERING_PHONE_NUMBER:
            if (mSpinner != null) {
                mSpinner.dismiss();
            }
            break;
        }
    }

    /**
     * Default number is empty; subclasses supply the one entered.
     */
    protected String getPhoneNumber() {
        return "";
    }

    protected void sendRegistrationRequest(boolean reasign) {
    }
    // callback for registration proccess
    private WizardListener      wizardListener    = new WizardListener() {
                                                      // Created, registered and public-key-accepted all
                                                      // move to the next step; already-registered takes
                                                      // the jump path instead.
                                                      public void accountCreated() {
                                                          continueRegistrationProcess();
                                                      }

                                                      public void accountRegistered() {
                                                          continueRegistrationProcess();
                                                      }

                                                      public void accountAlreadyRegistered() {
                                                    	  continueRegistrationProcessWithJump();
                                                      }

                                                      /**
                                                       * Public key exchange
                                                       * succeeded.
                                                       */
                                                      public void publicKeyAccepted() {
                                                    	  continueRegistrationProcess();
                                                      }

                                                      // Contact sync and user-info acceptance are ignored
                                                      // at this level.
                                                      public void contactsSynchronized() {
                                                      }

                                                      public void userInfoAccepted() {
                                                      }

                                                      public void accountCreationFailed(int code, String reason) {
                                                    	  // Code 44 and code 14 replace the reason with local
                                                    	  // strings; any other code passes the given reason on
                                                    	  // unchanged.
                                                    	  switch (code) {
														case 44:
															reason = getString(R.string.beep_activation_failed);
															break;
														case 14:
			                                                reason = getString(R.string.beep_sms_limit_error);
															break;
														default:
															break;
														}
                                                          stopRegistrationProcess(code, reason);
                                                      }

                                                  };

    /**
     * The hooks below do nothing by default; subclasses override the steps they need.
     */
    protected void stopRegistrationProcess(int code, String reason) {

    };

    protected void continueRegistrationProcess() {
    	
    }
    
    protected void continueRegistrationProcessWithJump() {
    	
    }

    
    /**
     * Hides the keyboard if possible
     * 
     * @param afield the view whose window holds the keyboard
     */
    public void hideKeyboard(View afield) {

        // Any Throwable is swallowed, e.g. the NullPointerException from getActivity when the
        // fragment is detached, so hiding the keyboard never fails loudly.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(afield.getWindowToken(), 0);
        } catch (Throwable t) {

        }

    }
}
