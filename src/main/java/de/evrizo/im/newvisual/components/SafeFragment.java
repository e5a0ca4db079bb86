/*
 * Fragment base whose state saving logs, rather than throws, any RuntimeException from the parent.
 * It puts a fixed marker entry into the bundle before the parent call and again if the bundle ends
 * up empty.
 */
package de.evrizo.im.newvisual.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.evrizo.im.util.Logger;

public abstract class SafeFragment extends Fragment{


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
