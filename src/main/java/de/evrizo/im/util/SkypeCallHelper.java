package de.evrizo.im.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts a call through the skype: URI, when an installed app handles it; otherwise nothing
 * happens but a log line.
 */
public class SkypeCallHelper {

	public static void callOnSkypeAccount(Activity activity, String skypeId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + skypeId + "?call"));
		if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		} else {
			Logger.w("No app handles skype: call for " + skypeId);
		}
	}
}
