/*
 * Shows the "message" extra of each received broadcast as a short toast, replacing the previous
 * toast.
 */
package de.evrizo.im.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;

public class ProgressStatusReceiver extends BroadcastReceiver {
	
	/**
	 * Kept between broadcasts so the earlier toast can be cancelled and only the latest message
	 * stays visible.
	 */
	Toast progressStatusToast = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(progressStatusToast != null)
			progressStatusToast.cancel();
         
        String message = intent.getExtras().getString("message");
        progressStatusToast = Informer.buildToast(IMplusApp.APP_NAME, message, Toast.LENGTH_SHORT);
        progressStatusToast.show();
	}
 
}
