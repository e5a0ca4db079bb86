/*
 * Logs a line with the class name and hash code when a list fragment that extends this class has
 * its activity created, resumes, pauses or is destroyed, each after the super call, so fragment
 * lifecycles can be traced in the log.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import de.evrizo.im.util.Logger;

/**
 * Base class for fragment with a list.
 */
public abstract class BaseListFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		Logger.d("+ " + getClass().getSimpleName() + ".onActivityCreated; haCode: " + hashCode());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());

	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + hashCode());

	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d("+ " + getClass().getSimpleName() + ".onResume; hCode: " + hashCode());

	}

}
