/*
 * Runs a one-off status check in the background at launch. On success it switches the main screen
 * to the contacts tab and finishes; on failure it shows an error whose OK button exits the whole
 * app. onCreate first checks the network: when offline it shows the error at once, and when online
 * it starts RotationAwareTask or, after a configuration change, re-attaches the retained task. The
 * task holds a reference to the activity that onRetainNonConfigurationInstance clears and attach
 * restores, so results reach the current instance. A result that finishes while the task is
 * detached is delivered on attach. Two static flags record whether the progress dialog is up and
 * whether the check passed.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.STCServiceAPI;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.sicher.R;

public class STCActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    
    /**
     * Kept across rotation through the non-configuration instance rather than being restarted.
     */
    private RotationAwareTask task;
    
    /**
     * Static, so it outlives this activity and can be read through isPassedAllChecks. It is set to
     * true only on a successful check, and no code here sets it back to false.
     */
    private static boolean isPassAllChecks = false;
    /**
     * Tells onTaskComplete whether a progress dialog needs dismissing. It is static so the static
     * nested task can set it.
     */
    private static boolean isProgressShown = false;
    
    /**
     * Read when the error dialog is built, so it must be set before showDialog(ERR_DLG).
     */
    private String errorMessage;
    
    public static final int PROGRESS_DLG = 1;
    public static final int ERR_DLG = 2;
    
    /**
     * The error dialog's OK button both finishes this screen and exits the application.
     */
    public void onClick(DialogInterface dialog, int which) {
        finish();
        ExitApplicationProcessor.getInstance().exit("STCActivity->onClick");
    }
    
    /**
     * The progress dialog is cancelable with this listener, so cancelling the wait also exits the
     * application.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
        ExitApplicationProcessor.getInstance().exit("STCActivity->onCancel");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("+++ " + getClass().getSimpleName() + ".onCreate();");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stc_dialog);
        
        // Without a connection the check is never started, and the user only gets the network
        // error.
        if (!isOnline()) {
            errorMessage = getString(R.string.stc_network_problems);
            if (!isFinishing()) showDialog(ERR_DLG);
        } else {
            // Non-null only when this instance replaces one destroyed by a configuration change.
            task = (RotationAwareTask) getLastNonConfigurationInstance();
            
            if (task == null) {
                task = new RotationAwareTask(this);
                task.execute();
            } else {
                // An unfinished task needs its progress dialog shown again on the new instance. A
                // finished one delivers its result inside attach instead.
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    if (!isFinishing()) showDialog(PROGRESS_DLG);
                    isProgressShown = true;
                }
                
                task.attach(this);
            }
        }
    }

    @Override
    protected void onStart() {
	Logger.d("+++ " + getClass().getSimpleName() + ".onStart();");
	super.onStart();

    // The analytics session opened here is ended in onStop.
    FlurryManager.startOrContinueFlurrySession(this, true);
    }
    
    @Override
    protected void onRestart() {
	Logger.d("+++ " + getClass().getSimpleName() + ".onRestart();");
	super.onRestart();
    }
    
    @Override
    protected void onResume() {
	Logger.d("+++ " + getClass().getSimpleName() + ".onResume();");
	super.onResume();
    }
    
    @Override
    protected void onPause() {
	Logger.d("+++ " + getClass().getSimpleName() + ".onPause();");
	super.onPause();
    }
    
    @Override
    protected void onStop() {
		Logger.d("+++ " + getClass().getSimpleName() + ".onStop();");
		super.onStop();
		
        FlurryManager.endFlurrySession(this);
    }
    
    @Override
    protected void onDestroy() {
	Logger.d("+++ " + getClass().getSimpleName() + ".onDestroy();");
	super.onDestroy();
    }
    
    /**
     * Called by the managed dialog mechanism for each id. An unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
	Dialog d = null;
	switch(id) {
	case PROGRESS_DLG:
	    d = getConnectionProgresDialog();
	    break;
	case ERR_DLG:
	    d = displayInfoAlert();
	    break;
	default:
	    break;
	}
	return d;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaching drops the task's reference to the old instance. The flag is cleared because
        // the old instance's dialog is not carried over to the new one.
        if (task != null) {
            task.detach();
            isProgressShown = false;
        }
        
        return task;
    }
    
    private SafeProgressDialog getConnectionProgresDialog() {
	try {
	    SafeProgressDialog connectionProgresDialog = new SafeProgressDialog(this);
	    connectionProgresDialog.setIndeterminate(true);
	    // Cancelable, and cancelling goes to onCancel, which exits the app.
	    connectionProgresDialog.setCancelable(true);
	    connectionProgresDialog.setOnCancelListener(this);
	    connectionProgresDialog.setMessage(IMplusApp.getInstance().getResources().getString(R.string.connecting_wait));
	    return connectionProgresDialog;
	} catch (Exception e) {
	    Logger.w("STCActivity.getConnectionProgresDialog()",e);
	}
	return null;
    }
    
    /**
     * Not cancelable, so the only way out is the OK button handled by onClick.
     */
    private AlertDialog displayInfoAlert() {
	return new AlertDialog.Builder(this)
	.setMessage(errorMessage)
	.setCancelable(false)
	.setPositiveButton(IMplusApp.getInstance().getResources().getString(R.string.ok), this)
	.create();
    }

    /**
     * Counts a connecting network as online. No active network at all gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void onTaskComplete(String errorMessage, boolean isError) {
        if (isProgressShown) {
            try {
                // dismissDialog throws IllegalArgumentException for a dialog that was never shown,
                // and that case is ignored here.
                dismissDialog(PROGRESS_DLG);
            } catch (IllegalArgumentException e) {
            }
        }
		
        if (isError) {
            this.errorMessage = errorMessage;
			if (!isFinishing()) showDialog(ERR_DLG);
        } else {
            // On success the contacts tab is selected only if a main activity instance exists, and
            // this screen finishes either way.
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().setTab(MainActivity.CONTACTS_ID, null);
            }
            finish();
        }
    }

    public static boolean isPassedAllChecks() {
        return isPassAllChecks;
    }
    
    /**
     * Asynchronous task to execute STC checks
     */
    static class RotationAwareTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null while detached during a configuration change; results are then held until attach.
         */
        STCActivity activity = null;
        Context appContext = null;
        /**
         * Written on the background thread and read on the main thread in onPostExecute or attach.
         */
        boolean isError = false;
        String errorMessage = "";
        
        public RotationAwareTask(STCActivity activity) {
            this.activity = activity;
            appContext = activity.getApplicationContext();
        }
        
        @Override
        protected void onPreExecute() {
            // Shows the progress dialog before the background work starts, unless the activity is
            // already finishing.
            if (!activity.isFinishing()) {
                activity.showDialog(PROGRESS_DLG);
                isProgressShown = true;
            }
        }
        
        protected Void doInBackground(Void... args) {
            int responseCode;
            String msisdn = STCServiceAPI.getMSISDN();
            // A one-character MSISDN that parses to 0 (for example "0") counts as invalid and
            // skips the status call. A value such as "5" goes on to the check.
            if (msisdn.length() == 1 && Integer.parseInt(msisdn) == 0) {
                errorMessage = appContext.getString(R.string.stc_invalid_msisdn);
                isError = true;
            } else {
                // The service returns the status as a string, which is parsed to an int and judged
                // by STCServiceAPI.isCodeError.
                responseCode = Integer.parseInt(STCServiceAPI.checkStatus(msisdn));
                Logger.i("Response code: " + responseCode); 
                if (STCServiceAPI.isCodeError(responseCode)) {
                    errorMessage = appContext.getString(R.string.stc_invalid_code);
                    isError = true;
                } else {
                    isPassAllChecks = true;
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void arg) {
            // With no activity attached the result is not lost; attach delivers it once the task
            // is finished.
            if (activity != null) {
                notifyActivityTaskCompleted();
            }
        }

        private void detach() {
            activity = null;
        }

        private void attach(STCActivity activity) {
            this.activity = activity;
            // Re-attaching to a task that has already finished reports its result right away.
            if (getStatus() == AsyncTask.Status.FINISHED) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onTaskComplete(errorMessage, isError);
            }
        }
    }
}
