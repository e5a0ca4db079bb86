/*
 * Base for dialog fragments that logs each lifecycle step with the concrete class name and hash
 * code, so separate instances can be told apart in the log, and keeps dismiss from throwing.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.evrizo.im.util.Logger;

public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onActivityCreated; hCode: " + this.hashCode());
    }
    

    @Override
    public void dismiss() {
        // Any exception from the superclass dismiss is logged and swallowed instead of reaching
        // the caller.
        try {
            super.dismiss();
        } catch (Exception e) {
            Logger.e("BaseDialogFragment dismiss exception", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + this.hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("+ " + getClass().getSimpleName() + ".onResume; hCode: " + this.hashCode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + this.hashCode());
    }
}
