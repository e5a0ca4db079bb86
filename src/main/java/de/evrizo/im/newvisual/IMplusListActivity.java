package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;

/** Class that basically wrapper for ListActivity */
public abstract class IMplusListActivity extends ListActivity {

    /* TODO Get rid of this hack someday please */
    private boolean isActive = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in OnSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("+++ " + getClass().getSimpleName() + ".onCreate();");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
     * Checks the master password, marks this activity as active and checks
     * the background state.
     */
    @Override
    protected void onResume() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onResume();");
        super.onResume();
        // Unlike IMplusActivity there is no exit-state check here. The master-password check and
        // active registration run on every resume.
        if (MasterPasswordActivity.isNeeded()) {
            MasterPasswordActivity.show(this);
        } else {
            MasterPasswordActivity.resetTimer();
        }
        IMplusApp.setActiveActivity(this);
        // Unlike the static flag in IMplusActivity, this one belongs to the instance, so each list
        // activity reports only its own state.
        isActive = true;
        MessageManager.checkBackgroundState();
    }

    /**
     * Removes the default dialog when the state is saved
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d("+++ " + getClass().getSimpleName() + ".onSaveInstanceState();");
        super.onSaveInstanceState(outState);
        UIUtils.removeDefaultDialog(this);
    }

    @Override
    protected void onPause() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onPause();");
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.endFlurrySession(this);
    }

    @Override
    protected void onDestroy() {
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
        super.onDestroy();
        // Posted so the background-state check runs after this destroy has returned.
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
        // Same id mapping as IMplusActivity: 25 gives the shared dialog, 26 the progress dialog,
        // 13 the close dialog, and any other id null.
        switch (id) {
            case IMplusActivity.DEFAULT_DIALOG_ID:
                dialog = IMplusApp.dialog;
                break;

            case 26:
                dialog = IMplusApp.getProgressDialog();
                break;

            case 13:
                dialog = IMplusActivity.getCloseMSNDialog(this);

        }
        return dialog;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * @return is this activity currently active
     */
    public boolean isActive() {
        // True only between this instance's onResume and onPause.
        return isActive;
    }
}
