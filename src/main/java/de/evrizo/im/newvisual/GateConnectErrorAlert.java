/*
 * Shows an error screen whose message is picked from the byte extra "errtype" and the string extra
 * "errmsg". Only the connection-error type shows the reconnect button, which asks the transport to
 * log on again and then closes the screen. Each start cancels the connection-failed status-bar
 * notification.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.util.Informer;
import de.evrizo.sicher.R;

/**
 * Custom dialog for critical error
 */
public class GateConnectErrorAlert extends IMplusActivity {
    /**
     * Values expected in the "errtype" extra. Value 4 has no case of its own, so it falls into the
     * default branch like any unlisted value.
     */
    public static final byte CONNECTION_ERROR_DIALOG  = 1;
    public static final byte TRIAL_LIMIT_EXCEED_DIALOG = 2;
    public static final byte SOME_EXIT_ERROR_DIALOG = 3;
    public static final byte UNKNOWN_ERROR_DIALOG = 4;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.gate_conn_err);
        Bundle extras = null;

        if (getIntent() != null)
            extras = getIntent().getExtras();

        // Without extras the screen closes with no message set; the layout has already been
        // inflated above.
        if (extras == null)
            finish();
        else {
        final String errText = extras.getString("errmsg");
        // Bundle.getByte returns 0 for a missing key, so an absent type takes the default branch.
        final Byte type = extras.getByte("errtype");

        String message;
        switch(type) {
        case CONNECTION_ERROR_DIALOG:
            message = getString(R.string._cant_connect_to_server);
            break;
        case TRIAL_LIMIT_EXCEED_DIALOG:
            message = getString(R.string._buy_full_functionalver_at);
            break;
        // Type 3 shows errText as given, even when it is null; only the default branch falls back
        // to a fixed text.
        case SOME_EXIT_ERROR_DIALOG:
            message = errText;
            break;
        default:
            if(errText != null && !errText.equals(""))
                message = errText;
            else
                message = "Unknown critical error";
            break;
        }

        TextView tv = (TextView) findViewById(R.id.gate_error_msg_textview);
        tv.setText(message);

        Button reconnect_btn = (Button) findViewById(R.id.reconnect_but);
        if (type == CONNECTION_ERROR_DIALOG)
            reconnect_btn.setVisibility(View.VISIBLE);
        else
            reconnect_btn.setVisibility(View.GONE);

        }
    }

    /**
     * Picks the action by the clicked view's id. Reconnect calls relogon before finish, so the
     * logon request is made before the screen goes away.
     */
    public void clickHandler(View target) {
        switch (target.getId()) {
        case R.id.ok_but:
            finish();
            break;

        case R.id.reconnect_but:
            IMplusApp.getTransport().relogon();
            finish();
            break;
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Informer.cancel(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID);
    }
}
