/*
 * Shows a connection error text passed in the intent extras, with a single button. When the
 * "reconnect" extra is true, the button reads as reconnect, and clicking it schedules a connection
 * attempt one second later for the transport and login from the extras. Every click finishes the
 * activity, and onStart cancels the connection-failed notification.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.sicher.R;

import java.util.HashMap;
import java.util.Map;

public class ConnErrorActivity extends IMplusActivity {

	private boolean reconnect;
	
	private String login;
	
	/**
	 * First character of the "trtoconfigure" extra; stays '\0' if that extra is absent.
	 */
	private char tr;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.conn_err);
		Bundle extras = null;
		String errText = "";
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}

		// get params from intent
		if (extras != null) {
			errText = extras.getString("errtext");
			
			if (extras.containsKey("reconnect"))
				reconnect = extras.getBoolean("reconnect");
			
			if (extras.containsKey("login"))
				login = extras.getString("login");
			
			// charAt(0) throws if the extra holds an empty string.
			if (extras.containsKey("trtoconfigure"))
				tr = extras.getString("trtoconfigure").charAt(0);
		}

		TextView tv = (TextView) findViewById(R.id.error_msg_textview);
		tv.setText(errText);

		Button button = (Button) findViewById(R.id.ok_but);
		
		if (reconnect)
			button.setText(R.string.reconnect);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reconnect) {
					// Posted to the app handler rather than to this activity, so the attempt still
					// runs after finish() below closes the screen.
					IMplusApp.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("source", ConnErrorActivity.this.getClass().getSimpleName());
							params.put("tr", String.valueOf(tr));
							FlurryManager.logEvent("connect-acc", params);
							IMplusApp.getTransport().startConnecting(tr, login);
						}
					}, 1000);
				}
				
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears the connection-failed notification each time the screen becomes visible.
		Informer.cancel(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID);
	}

}
