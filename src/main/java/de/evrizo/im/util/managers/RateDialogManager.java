/*
 * Decides when to offer a prompt asking the user to rate the app, and builds that prompt.
 * processRateDialog requires no recorded crash within five days, no prompt already pending, no
 * disconnected transport and a stored reminder time far enough away; only then does it post the
 * dialog to the main handler. The static isDialogShown flag is set before posting and cleared on
 * dismiss or when the dialog cannot be shown, so repeated calls do not post a second dialog
 * meanwhile. Button and checkbox handlers store the user's choice through SettingsManager.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.sicher.R;

public class RateDialogManager {

	private static final int LAST_APP_CRASH_TIME_INTERVAL = 432000; // 432000 seconds means 5 days
	/**
	 * Seconds, about 2.3 days, that must separate now from the stored remindtime before the dialog
	 * may show.
	 */
	private static final int RATE_NEED_CHECK_TIME_INTERVAL = 200000;
	private static boolean isDialogShown = false;

	public static void processRateDialog(final Activity activity) {
		if (!doesAppCrashWithinSpecifiedInterval() && !isDialogShown && !IMplusApp.getTransport().hasDisconnectedTransports() && needShowRateDialog()) {
			// Set here rather than inside the runnable, so a second call arriving before the post
			// runs is already blocked.
			isDialogShown = true;
			IMplusApp.mHandler.post(new Runnable() {

	            @Override
	            public void run() {
	            	SafeDialog ratedialog = createRateDialog(activity);
	    			if (activity != null && !activity.isFinishing() && ratedialog != null) {
	    				ratedialog.show();
	    				SettingsManager.setBooleanProperty("ratedialog", true);
	    			} else {
	    				// Activity gone or no dialog built: clearing the flag lets a later call
	    				// try again.
	    				isDialogShown = false;
	    			}
	            }
	        });
		}
	}
	
	// Return true if app was crashed less then five days ago
	private static boolean doesAppCrashWithinSpecifiedInterval() {
		// Stored in seconds, since it is compared against currentTimeMillis divided by 1000.
		long lastAppCrashTimestamp = SettingsManager.getLongProperty("last_app_srash_time", 0);
		if (lastAppCrashTimestamp != 0) {
			long newTimeDiff = lastAppCrashTimestamp - System.currentTimeMillis()/1000;
			// abs makes the test symmetric, so a stamp up to five days in the future also counts.
			// Example: a crash 100000 s ago gives 100000 <= 432000, so true and no dialog.
			int timeDiff = Math.abs(Utils.safeLongToInt(newTimeDiff));
			if (timeDiff <= LAST_APP_CRASH_TIME_INTERVAL) { // 432000 seconds means 5 days
				return true;
			}
		}
		return false;
	}
	
	private static boolean needShowRateDialog() {
		if (SettingsManager.showRateDialog()) {
			long tnow = System.currentTimeMillis() / 1000;
	        // The default is now, so with no stored remindtime the delta is 0 and the dialog stays
	        // hidden; remind later or cancel stores the time and starts the wait. Example: stored
	        // 250000 s ago gives 250000 > 200000, then the activity options decide.
	        long remindtime = SettingsManager.getLongProperty("remindtime", tnow);
	        int deltatime =  Math.abs(Utils.safeLongToInt(remindtime - tnow));
			if (deltatime > RATE_NEED_CHECK_TIME_INTERVAL) {
				return IMplusActivity.checkOptionsForShowingRateAndLikeButtons();
			}
		}
		return false;
	}
	
	private static SafeDialog createRateDialog(final Activity activity) {
		SafeDialog res = null;
		if (activity != null) {
			final String text = activity.getString(R.string.rate_text, IMplusApp.APP_NAME);
			final LinearLayout layout = (LinearLayout) ThemeUtils.getInflater(activity).inflate(R.layout.ver4_dialog_with_2buttons_checkbox, null);
			// cancelDialog is a final alias of res so the anonymous click handlers can cancel this
			// dialog.
			final SafeDialog cancelDialog = res = new SafeDialog(activity, ThemeUtils.getDialogStyle(), text);
			res.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final TextView title = (TextView) layout.findViewById(R.id.titleofdialog);
			title.setTextColor(IMplusApp.getInstance().getResources().getColor(R.color.ratetitle));
			title.setText(activity.getString(R.string.rate_title, IMplusApp.APP_NAME));
			((TextView) layout.findViewById(R.id.alerttext)).setText(text);
			layout.findViewById(R.id.button1).setBackgroundResource(R.drawable.drate_button_selector);
			layout.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // user agree do rate app, open market page
	                Logger.i("User rate app");
	                FlurryManager.logAction("rate-app-market", "rate-dialog");
	                IMplusActivity.openMarketPageForApp(activity);
	                UIUtils.safeDialogCancel(cancelDialog);
	            }
	        });
	        layout.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick (View v) {
	                // user ask do remind later, store interval and close dialog
	                Logger.i("User ask remind later to rate Im+");
	                // Restarts the RATE_NEED_CHECK_TIME_INTERVAL wait from now and clears the
	                // shown marker.
	                SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
	                SettingsManager.setBooleanProperty("ratedialog", false);
	                UIUtils.safeDialogCancel(cancelDialog);
	            }
	        });
	        final CheckBox dontShowScreenAgainBox = (CheckBox) layout.findViewById(R.id.checkboxdontshow);

			dontShowScreenAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Logger.i("User cancel rate of Im+ " + dontShowScreenAgainBox.isChecked());
					// Saves the checkbox state on every toggle, so unchecking it again undoes the
					// choice.
					SettingsManager.setBooleanProperty("cancelratedialog", dontShowScreenAgainBox.isChecked());
	            }
	        });
	        res.setContentView(layout);
	        // Any cancel counts as remind later and restarts the wait from now.
	        res.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                Logger.i("User ask remind later to rate Im+");
	                SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
	            }
	        });
	        res.setOnDismissListener(new DialogInterface.OnDismissListener() {				
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clearing the flag here lets processRateDialog show the dialog again once
						// the reminder interval has passed.
						isDialogShown = false;
						SettingsManager.setBooleanProperty("ratedialog", false);
					}
            });
		}			
		return res;
	}
}
