/*
 * AlertDialog whose Builder wraps show(). It logs the attempt, skips showing when the calling
 * activity is finishing, and catches any exception thrown while showing. Callers must handle a
 * null return, which means the dialog was not shown.
 */
package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import de.evrizo.im.util.Logger;

/** Custom AlertDialog whose builder catches and logs exceptions while showing */ 
public class SafeAlertDialog extends AlertDialog {
	
	protected SafeAlertDialog(Context context) {
		super(context);
	}

	/**
	 * Builder class for SafeAlertDialog
	 */
	public static class Builder extends AlertDialog.Builder {
		private Activity mCaller;
		private String mName;
		
		public Builder(Activity context, String name) {
			super(context);
			mCaller = context;
			mName = name;
		}
		
		@Override
		public AlertDialog show() {
			AlertDialog res = null;
			try {
				Logger.i("Try to show dialog " + mName);
				if (!mCaller.isFinishing()) {
					res = super.show();
				}
			}
			catch (Exception e) {
				Logger.e("Exception while showing dialog " + mName, e);
			}
			return res;
		}

	}
	
	
}
