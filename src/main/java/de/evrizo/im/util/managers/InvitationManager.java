/*
 * Opens the system share chooser with a plain-text invitation whose subject, body and chooser
 * title come from string resources filled in with the app name.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

/**
 * Provides methods for managing across application for invitations sending
 * 
 */
public class InvitationManager {

    /**
     * Request code passed to startActivityForResult, so the calling activity can recognize the
     * chooser's result in onActivityResult.
     */
    public static int NATIVE_INVITATION_REQUEST_CODE = 1;

    public static void nativeAndroidInvite(Activity ctx) {
        if (ctx == null) {
            Logger.w("Can't use native android share - context is null");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    ctx.getString(R.string.beep_invitation_subject, IMplusApp.APP_NAME));
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    ctx.getString(R.string.beep_invitation_text, IMplusApp.APP_NAME, "http://invite.example"));
            intent = Intent.createChooser(intent,
                    ctx.getString(R.string.beep_invitation_title, IMplusApp.APP_NAME));
            ctx.startActivityForResult(intent, NATIVE_INVITATION_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e) {
            // Reached when no activity can handle the intent; the user sees an info alert and the
            // failure is logged at debug level.
            IMplusApp.getInstance().displayInfoAlert(ctx.getString(R.string.cant_start_activity), null);
            Logger.d("Activity not found: send email (tell a friend)");
        }
    }
}
