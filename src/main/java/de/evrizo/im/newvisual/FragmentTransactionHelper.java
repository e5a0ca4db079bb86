/*
 * Wraps a support FragmentTransaction and records which fragment class was last placed in each
 * container of an activity, in a static table shared by every instance and keyed
 * "activityName$containerId". Callers replace fragments through replace and then commit, normally
 * or through the state-loss variant, which skips the commit when the owning activity is null,
 * destroyed or has already saved its state. getActiveFragmentsForActivity reads the recorded class
 * names back for one activity.
 */
package de.evrizo.im.newvisual;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import de.evrizo.im.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FragmentTransactionHelper {

	private String activeActivityName;

	private FragmentTransaction activeTransaction;

	private BaseFragmentActivity fragmentActivity;

	public static final Hashtable<String, String> fragmentTable = new Hashtable<String, String>();

	public FragmentTransactionHelper(String activity, FragmentTransaction transaction, BaseFragmentActivity fragmentActivity) {
		activeActivityName = activity;
		activeTransaction = transaction;
		this.fragmentActivity = fragmentActivity;
	}

	public void replace(int id, Fragment fragment) {
		// The entry is written when replace is called, whether or not the transaction is later
		// committed; a second replace into the same container overwrites it.
		fragmentTable.put(activeActivityName + "$" + id, fragment.getClass().getSimpleName());
		activeTransaction.replace(id, fragment);
	}

	public void setTransition(int transition) {
		activeTransaction.setTransition(transition);
	}

	public void commitFragmentTransaction() {
		activeTransaction.commit();
	}

	public void commitFragmentTransactionAllowingStateLoss() {
		if (fragmentActivity == null) {
			Logger.e("FragmentTransactionHelper - commitFragmentTransactionAllowingStateLoss: fragmentActivity is NULL");
			return;
		}
		// A skipped commit is only logged; the transaction is left uncommitted.
		if (fragmentActivity.isDistroyed() || fragmentActivity.isOnsaveInstance()) {
			Logger.e("FragmentTransactionHelper - commitFragmentTransactionAllowingStateLoss: fragmentActivity is distroyed or passed OnSaveInstance state, hCode: " + fragmentActivity.hashCode());
		} else {
			try {
				activeTransaction.commitAllowingStateLoss();
			} catch (Throwable th) {
				Logger.d("FragmentTransactionHelper - commitAllowingStateLoss activity " + fragmentActivity + ", haCode: " + fragmentActivity.hashCode());
				if (fragmentActivity != null)
					Logger.d(" - activity isDistroyed: " + fragmentActivity.isDistroyed() + ", isOnSaveInstance: " + fragmentActivity.isOnsaveInstance());
				Logger.e("FragmentTransactionHelper - commitAllowingStateLoss ERROR", th);
			}
		}
	}
	
	/**
	 * For activityName "Main", key "Main$42" matches because its '$' sits at index 4, the name's
	 * length, while "Main2$42" and "Mai$42" do not. The result holds simple class names in no
	 * defined order.
	 */
	public static Vector<String> getActiveFragmentsForActivity(String activityName) {
		Enumeration<String> keys = fragmentTable.keys();
		Vector<String> activeFragments = new Vector<String>();
		String key;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			// Only keys whose activity part equals activityName match.
			if (key.lastIndexOf('$') == activityName.length() && key.startsWith(activityName))
				activeFragments.add(fragmentTable.get(key));
		}
		return activeFragments;
	}
}
