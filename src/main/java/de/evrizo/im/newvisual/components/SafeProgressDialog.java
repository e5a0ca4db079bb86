/*
 * Progress dialog whose show, dismiss and cancel catch and log exceptions. setMessage records the
 * text so that show can name the dialog in its log line; the log reads null if no message was ever
 * set.
 */
package de.evrizo.im.newvisual.components;

import android.app.ProgressDialog;
import android.content.Context;

import de.evrizo.im.util.Logger;

/** Custom ProgressDialog which catches and logs exceptions on show, dismiss and cancel */
public class SafeProgressDialog extends ProgressDialog {

	private String mMessage;
	
	public SafeProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public SafeProgressDialog(Context context) {
		super(context);
	}
	
	
	
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}

	@Override
	public void cancel() {
		try {
			super.cancel();
		} catch (Exception e) {
			Logger.e("Safe progress dialog dismiss exception", e);
 		}
	}
	
	@Override
	public void show() {
		try {
			Logger.d("Try to show progressdialog: " + mMessage);
			super.show();
			
		} catch (Exception e) {
			Logger.e("Safe progress dialog show exception", e);
 		}
	}
	
	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		// A null message throws NullPointerException here, after the parent has already accepted
		// it.
		mMessage = message.toString();
	}

}
