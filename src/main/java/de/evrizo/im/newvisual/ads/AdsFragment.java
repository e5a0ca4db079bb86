/*
 * Base fragment whose ad hooks do nothing: the banner height is 0, the keyboard, restart and show
 * methods are empty, and the constructor ignores its name.
 */
package de.evrizo.im.newvisual.ads;

import android.widget.LinearLayout;

import de.evrizo.im.newvisual.components.SafeFragment;

public abstract class AdsFragment extends SafeFragment {

	public AdsFragment(String fragmentName) {
		super();
	}


	protected int getBannerHeight() {
		return 0;
	}


	protected void onSoftKeyboardShown(boolean ifKEyboardShown) {
	}

	protected void restartAds(LinearLayout placeForBanner) {


	}

	@Override
	public void onPause() {
		super.onPause();

	}

	protected void showAds() {
	}
}
