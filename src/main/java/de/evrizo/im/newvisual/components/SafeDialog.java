package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

/** Custom Dialog which catches and logs exceptions on show and dismiss */
public class SafeDialog extends Dialog {
	
	private Activity caller;
	private String text;

	public SafeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/** 
	 * @param context - context to create on
	 * @param theme - theme to use. 
	 * @param dialogContents - dialog contents to be saved into field to display it's name in logging messages if any happen
	 */
	public SafeDialog(Activity context, int theme, String dialogContents) {
		super(context, theme);
		caller = context;
		text = dialogContents;
	}

	public SafeDialog(Activity context, String dialogContents){
		super(context);
		caller = context;
		text = dialogContents;
	}
	
	/**
	 * Exceptions are logged and swallowed, so a caller cannot tell whether the dialog closed.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.e("Safe dialog dismiss exception", e);
		}
	}
	
	/**
	 * Same for show: a failure is only logged.
	 */
	@Override
	public void show() {
		try {
			Logger.d("Try to show dialog: " + text);
			super.show();
		} catch (Exception e) {
			Logger.e("Safe dialog show exception", e);
		}
	}
	
	/**
	 * Menu selections go to the owning activity's handler.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return caller.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		// Logs the key press tagged with the dialog text, then lets normal key handling run.
		Utils.processLogMarkerKeyPress(keyCode,"Dialog: " + text);
		
		return super.onKeyDown(keyCode, event);
	}
}
