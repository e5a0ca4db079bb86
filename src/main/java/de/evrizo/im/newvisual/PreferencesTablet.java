/*
 * Builds the tablet settings screen from a header list, adding "about" and "what's new" headers
 * after those loaded from resources, plus a rate-and-like footer when settings allow. Tapping the
 * about or shop header sets a static flag and finishes the activity; onStop reads the flag and
 * opens the matching screen, so it starts only after this one stops. The most recently attached
 * preference fragment is kept so the master password and proxy dialogs can find their preferences.
 * onResume handles app exit state and the master password check before registering this activity
 * as active.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@TargetApi(11)
public class PreferencesTablet extends PreferenceActivity {
	
	private boolean isActive;
	/**
	 * Stays null until a fragment attaches; dialogs 36 and 38 dereference it without a check.
	 */
	private PreferenceFragment currentFragmentActivity;
	
	private LayoutInflater inflater;
	
	/**
	 * Static so the value set before finish() is still there when onStop runs; onStop clears it so
	 * the follow-up screen opens once per click.
	 */
	private static boolean isAboutPressed=false;
	private static boolean isShopPressed=false;

	private static final String FLURRY_STATISTIC_SOURCE_ID = "PreferencesTablet";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ThemeUtils.onActivityCreateSetSettingsTheme(this);
		super.onCreate(savedInstanceState);
		if (inflater == null) {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// Inflated on every create but attached only when the condition below holds.
		RelativeLayout rateLayout = (RelativeLayout) inflater.inflate(R.layout.ver4_rate_and_like_layout, null);
		
		Logger.d("+ " + getClass().getSimpleName() + ".onCreate();");
		
		// The footer needs the header list to be shown and both rate checks to pass.
		if(hasHeaders()&&SettingsManager.showRateDialog() && IMplusActivity.checkOptionsForShowingRateAndLikeButtons()){
			rateLayout.findViewById(R.id.rateandlike).setVisibility(View.VISIBLE);
			setListFooter(rateLayout);
		} 

		
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
		
		// add info screen for about in list menu
		addInformationHeaders(target);
	}

	/**
	 * Add link/header for information screens.
	 */
	private void addInformationHeaders(List<Header> target) {
		// add about header
		target.add(createNewHeader(R.string.about));
		
		// add 'What's new' header
		target.add(createNewHeader(R.string.preferences_show_new));
	}

	/**
	 * Create a new list header titled with the given string resource.
	 */
	private Header createNewHeader(int titleId) {
		Header h = new Header();
		h.title = getString(titleId);
		return h;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("+ " + getClass().getSimpleName() + ".onResume();");
		
		// finish() does not return early, so this call returns right after it.
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			finish();
			return;
		}

		// Either shows the password screen or restarts its timer, so an unlocked return counts as
		// fresh activity.
		if (MasterPasswordActivity.isNeeded()) {
			MasterPasswordActivity.show(this);
		} else {
			MasterPasswordActivity.resetTimer();
		}
		
		IMplusApp.setActiveActivity(this);
		isActive = true;
	}

	protected void onStop() {
		super.onStop();
		if(isAboutPressed){ 
			isAboutPressed = false;
			// Starts from whichever activity the app last registered as active, not necessarily
			// this one.
			AboutActivity.show(IMplusApp.getActiveActivity());
		}
		if(isShopPressed){
			isShopPressed=false;
			Intent intent = new Intent(PreferencesTablet.this, IAPShopActivity.class);
			startActivity(intent);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Preferences.releaseWifiPolicyPrefs(this);

		// This screen is gone, so re-check whether the app is in the background
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				MessageManager.checkBackgroundState();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids fall through to default and return null.
		Dialog dialog = null;
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		switch (id) {
			case 29:{
				dialog = UIUtils.createEnforcementDialog(this);
				break;
			}
			case 30:{
				dialog = UIUtils.createEnforcementUIConfirmationDialog(this, "ChangeViewTabletPhone");
				break;
			}
			case 36:
				dialog = UIUtils.createMasterPasswordDialog(this, currentFragmentActivity.getPreferenceManager().findPreference("use_master_password"));
				break;
			case 44:
				dialog = UIUtils.createGCMNotSupportedAlert(this);
				break;
			case 45:
				dialog = UIUtils.createOTROfferAlert(this);
				break;
			case 38:
				dialog = UIUtils.createProxyDialog(this, currentFragmentActivity.getPreferenceManager().findPreference("proxy_enable"));
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// searching current active fragment
		currentFragmentActivity = (PreferenceFragment) fragment;
		super.onAttachFragment(fragment);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Header selection = (Header) l.getItemAtPosition(position);
		Resources resources = IMplusApp.getInstance().getResources();
		// Headers are identified by their resolved title text, so the checks below compare against
		// strings from the same app resources; two headers with equal titles take the same branch.
		String itemTitle = selection.getTitle(resources).toString();

		if (StringUtils.equals(itemTitle, resources.getString(R.string.about))) {
			isAboutPressed=true;
			finish();
		} else if (StringUtils.equals(itemTitle, resources.getString(R.string.enforcement_ui_style))) {
			// Same id that onCreateDialog maps to the enforcement dialog.
			showDialog(29);
		} else if (StringUtils.equals(itemTitle, resources.getString(R.string.preferences_show_new))) {
			FlurryManager.logAction("whats-new-shown", "PreferencesTablet");
			Intent intentWhatsNew = new Intent(this, WhatsNewActivity.class);
			// Started as a new task rather than stacked on this settings screen.
			intentWhatsNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentWhatsNew);
		} else if (StringUtils.equals(itemTitle, resources.getString(R.string.menu_iap_shop))){
			isShopPressed=true;
			finish();
		} else {
			// Headers loaded from resources fall through here to the default handling.
			super.onListItemClick(l, v, position, id);
		}
	}

	
	/**
	 * True only between onResume and onPause.
	 */
	public boolean isActive() {
		return isActive;
		
	}
		
}
