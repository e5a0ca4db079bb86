/*
 * PreferenceFragment counterpart of SafeFragment for API 11. It logs any RuntimeException from the
 * parent's state saving and puts a fixed marker entry into the bundle before that call and again
 * if the bundle is still empty afterwards.
 */
package de.evrizo.im.newvisual.components;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.evrizo.im.util.Logger;

@TargetApi(11)
public abstract class SafePreferenceFragment extends PreferenceFragment{


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
		try {
			super.onSaveInstanceState(outState);
		} catch (RuntimeException ex) {
			Logger.w(" Can't save instance state for " + this, ex);
		}
		if (outState != null) {
			if (outState.isEmpty()) {
				outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
			}
		}
	}
}
