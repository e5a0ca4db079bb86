package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.sicher.R;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Base for the app's activities. It keeps lifecycle flags that other code can query, registers
 * every live instance in a shared set, and on resume either finishes, when the app is exiting, or
 * checks the passcode.
 */
public abstract class BaseFragmentActivity extends ActionBarActivity {
	/**
	 * Synchronized set of every instance created and not yet destroyed. It holds strong
	 * references, so an instance stays reachable until onDestroy removes it.
	 */
	private static final Collection<BaseFragmentActivity> BASE_FRAGMENT_ACTIVITIES = Collections.synchronizedSet(new HashSet<BaseFragmentActivity>());

	// indicates that some of the windows of current activity are onFocus
	private boolean isWindowOnFocus = false;
	
	// indicates that current activity is between onResume and the next onPause calls
	private boolean isActive = false;
	
	// indicates that current activity is destroyed (onDestroy method called)
	private boolean isDistroyed = false;
	
	// indicates that current activity is currently paused between onSaveInstanceState and onResume calls
	private boolean isOnSaveInstance = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d("+ " + getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());

		// If we shouldn't allow screenshots, then we should set some flags
		if (!IMplusApp.isScreenSecured)
			getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		
		// A failed registration is only logged, so onCreate still completes.
		try {
			BASE_FRAGMENT_ACTIVITIES.add(this);
		} catch (Throwable e) {
			Logger.e("BaseFragmentActivity-addToHashSet", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryManager.startOrContinueFlurrySession(this, true);

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	/**
	 * We using this to detect windows onFocus changing state
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		isWindowOnFocus = hasFocus;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the app is exiting, every resumed activity finishes itself and skips the passcode
		// check, the active-activity update and the flag updates below.
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			finish();
		} else {
		    // Ask for a passcode if not entered yet
			Logger.d("+ " + getClass().getSimpleName() + ".onResume; hCode: " + hashCode());
			if (MasterPasswordActivity.isNeeded()) {
				MasterPasswordActivity.show(this);
			} else {
				MasterPasswordActivity.resetTimer();
			}
			
			// Save current active activity link for access
			IMplusApp.setActiveActivity(this);

			// Resuming clears isDistroyed and isOnSaveInstance, so a state save from the previous
			// pause no longer counts.
			isActive = true;
			isDistroyed = false;
			isOnSaveInstance = false;

			try {
				// Check for background state
				MessageManager.checkBackgroundState();
			} catch (Throwable throwable) {
				Logger.e("Check BG state error", throwable);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState; hCode: " + hashCode());
		// Stays true until the next onResume. In this window, fragment commits that keep state are
		// rejected by the framework.
		isOnSaveInstance = true;

		// Runs after super, so the default dialog is removed only once state has been saved.
		UIUtils.removeDefaultDialog(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + hashCode());
		isActive = false;

	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryManager.endFlurrySession(this);

	}

	@Override
	protected void onDestroy() {
		// Failures in super.onDestroy are only logged, so the removal from the registry below
		// still runs.
		try {
			super.onDestroy();
		} catch (Throwable throwable){
			Logger.e("BaseFragmentActivity onDestroy error", throwable);
		}
		Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());

		try {
			Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
			BASE_FRAGMENT_ACTIVITIES.remove(this);
		} catch (Throwable e) {
			Logger.e("BaseFragmentActivity-removeFromHashSet", e);
		}
		isDistroyed = true;
		// The background check is posted to the handler, so it runs after this onDestroy returns.
		if (!ExitApplicationProcessor.getInstance().isExitState()) {
			IMplusApp.mHandler.post( new Runnable() {
				@Override
				public void run() {
					MessageManager.checkBackgroundState();
				}
			});
		}

		// The process is killed last, after this instance has left the registry and set
		// isDistroyed.
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			ExitApplicationProcessor.getInstance().killImplussProcess();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		Dialog dialog = null;

		// Only ids DEFAULT_DIALOG_ID, 26 and 13 produce a dialog; any other id returns null.
		switch (id) {
			case IMplusActivity.DEFAULT_DIALOG_ID:
				dialog = IMplusApp.dialog;
				break;
			// Show progress dialog
			case 26:
				dialog = IMplusApp.getProgressDialog();

				break;
			case 13:
				dialog = IMplusActivity.getCloseMSNDialog(this);
				break;
		}

		return dialog;
	}

	/**
	 * @return Is current activity has windows that onFocus
	 */
	public boolean isWindowOnFocus() {
		return isWindowOnFocus;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888); // 32 bits per pixel
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isDistroyed() {
		return isDistroyed;
	}
	
	public boolean isOnsaveInstance(){
		return isOnSaveInstance;
	}
	
	/**
	 * Convenience method that will return the current device screen orientation.
	 */
	protected int getScreenOrientation() {
		// Reads the application's resources rather than this activity's.
		return IMplusApp.getInstance().getResources().getConfiguration().orientation;
	}

	/**
	 * This static method facilitate 2 ways to obtain the view instance from dialog or an activity layout
	 * Could be used by inner fragments to obtain resources
	 * @param fragment		Which fragment to obtain resource from
	 * @param resourceId	a resource id to get
	 * @return	returns a view
	 */
	protected static View findViewById(Fragment fragment, int resourceId) {
		// A DialogFragment shown as a dialog keeps its views in the dialog window, not in the
		// activity layout; any other fragment searches its activity's view tree.
		return (fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog()) ? ((DialogFragment) fragment).getDialog().findViewById(resourceId) : fragment.getActivity().findViewById(resourceId);
	}

	/**
	 * Creates a helper around a new fragment transaction of this activity.
	 */
	protected FragmentTransactionHelper getFragmentTrasactionHelper() {
		return new FragmentTransactionHelper(getClass().getName(), getSupportFragmentManager().beginTransaction(), this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utils.processLogMarkerKeyPress(keyCode, "in BaseFragment: " + getClass().getSimpleName());
		return super.onKeyDown(keyCode, event);
	}

	public static void finishUndestroyedActivities() {
		// Iterating a synchronized wrapper requires holding its lock. finish() only requests
		// destruction, so the removal in onDestroy happens later, not during this loop.
		synchronized (BASE_FRAGMENT_ACTIVITIES) {
			Logger.d("Undestroyed activities count: " + BASE_FRAGMENT_ACTIVITIES.size());
			for (BaseFragmentActivity baseFragmentActivity : BASE_FRAGMENT_ACTIVITIES) {
				if (baseFragmentActivity != null) {
					Logger.d(" - " + baseFragmentActivity + ", hCode: " + baseFragmentActivity.hashCode());
					try {
						baseFragmentActivity.finish();
					} catch (Throwable throwable) {
						Logger.e("Undestroyed activity finish error", throwable);
					}
				}
			}
		}
	}

	/**
	 * This is a safe wrapper to set a MenuItem visibility either true or false
	 * 
	 * @param menu
	 * @param menuItemId
	 * @param isVisible
	 */
	public static void safeSetMenuItemVisible(Menu menu, int menuItemId, boolean isVisible) {
		if (menu != null) {
			MenuItem menuItem = menu.findItem(menuItemId);
			if (menuItem != null) {
				// The item is disabled as well as hidden, so it cannot be invoked while invisible.
				menuItem.setEnabled(isVisible);
				menuItem.setVisible(isVisible);
			}
		}
	}
	
	/**
	 * Update buy otr menu item visibility
	 * 
	 * @param menu
	 */
	public static void setBuyOTRMenuItemVisibility(Menu menu) {
		// Always passes false, so the item is hidden and disabled whenever this runs.
		safeSetMenuItemVisible(menu, R.id.menuBuyOTR, false);
	}
	
	public static void setIAPshopMenuItemVisibility(Menu menu) {
		safeSetMenuItemVisible(menu, R.id.menuShop, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up button finishes this activity; the call still goes on to super, whose result
			// is returned.
			case android.R.id.home:
				this.finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
