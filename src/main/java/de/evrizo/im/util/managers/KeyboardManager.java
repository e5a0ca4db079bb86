/*
 * Static helpers that hide or show the soft keyboard, either through InputMethodManager using a
 * view's window token or by setting the window's soft input mode. The helpers that take an
 * activity and view return quietly on null and log any Throwable rather than throwing it.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.evrizo.im.util.Logger;

public class KeyboardManager {

    /**
     * Hide keyboard for activity (windows with EditText).
     */
    public static void hideKeyboardForActivity(Activity act) {
        if (act == null) {
            return;
        }

        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        View currView = act.getCurrentFocus();
        if (currView != null) {
            try {
                InputMethodManager mgr = (InputMethodManager)
                        act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
                mgr.hideSoftInputFromWindow(currView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            catch (Throwable th) {
                Logger.e("Hide keyboard for activity error", th);
            }
        }
    }

    public static void hideKeyboardForView(Activity act, View view) {
        if (act == null || view == null) {
            return;
        }

        try {
            InputMethodManager mgr = (InputMethodManager)
                    act.getSystemService(Activity.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Throwable th) {
            Logger.e("Hide keyboard for view error", th);
        }

    }

    /**
     * Does not hide the keyboard now; it sets the window mode so the keyboard is kept hidden when
     * the window gains focus.
     */
    public static void hideKeyboardByMode(Activity act) {
        if (act.getWindow() != null) {
            act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public static void showKeyboardForView(Activity act, View view) {
        if (act == null || view == null) {
            return;
        }

        try {
            InputMethodManager mgr = (InputMethodManager)
                    act.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may decline.
            mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        catch (Throwable th) {
            Logger.e("Show keyboard for view error", th);
        }

    }
}
