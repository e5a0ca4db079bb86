/*
 * Turns screen-off and screen-on broadcasts into the app's background and foreground callbacks.
 * Null intents or actions are ignored, and so is any broadcast while the app is exiting or while
 * Utils.isApplicationInBackground() reports true.
 */
package de.evrizo.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.util.Utils;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if (ExitApplicationProcessor.getInstance().isExitState()) return;
        if (Utils.isApplicationInBackground()) return;

        String action = intent.getAction();

            // Actions other than these two are ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                IMplusApp.onAppToBackground();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                IMplusApp.onAppToForeground();
            }
    }
}
