/*
 * Scans the accounts registered on the device for Skype and Yahoo types that have no matching
 * account among the transport's configured accounts. It caches the unmatched ones in
 * notConfiguredAccounts, which the two getters turn into lists for display. notAddedAccountsCount
 * must run first; until then both getters return null, and afterwards they reflect the most recent
 * scan. The shared instance is created lazily with double-checked locking on a volatile field.
 */
package de.evrizo.im.util.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceAccountType;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceAccountsManager {

    private static volatile DeviceAccountsManager instance = null;
    /**
     * Rebuilt by notAddedAccountsCount and only read by the getters.
     */
    private ArrayList<Account> notConfiguredAccounts = null;
    private AccountManager accountManager = null;

    public static final String GOOGLE = "com.google";
    public static final String SKYPE = "com.skype.contacts.sync";
    public static final String YAHOO = "com.yahoo.mobile.client.share.sync";
    public static final String ICQ = "com.icq.mobile.client";
    public static final String FACEBOOK = "com.facebook.auth.login";

    /**
     * The public constructor overwrites the shared instance, so creating another object changes
     * what getInstance returns.
     */
    public DeviceAccountsManager() {
	instance = this;
	accountManager = AccountManager.get(IMplusApp.getInstance().getApplicationContext());
    }

    /**
     * Returns instance of this object
     * 
     * @return instance of this object
     */
    public static DeviceAccountsManager getInstance() {
	if (instance == null) {
	    synchronized (DeviceAccountsManager.class) {
		if (instance == null) {
		    // The constructor stores itself in instance, so the result of new is not needed.
		    new DeviceAccountsManager();
		}
	    }
	}
	return instance;
    }

    public int notAddedAccountsCount() {
	int result = 0;

	TransportManager tManager = IMplusApp.getTransport();
	// Returns 0 without touching the cache, so the getters keep the results of any earlier scan.
	if (tManager == null || accountManager == null)
	    return result;

	Account[] deviceAccounts;
	try {
	    deviceAccounts = accountManager.getAccounts();
	}
	catch (Throwable e) {
	    Logger.d("DeviceAccountsManager getAccounts error", e);
	    // Any Throwable from getAccounts is logged and yields 0, again leaving the cache
	    // unchanged.
	    return result;
	}

	ArrayList<Account> configuredAccounts = tManager.getConfiguredAccounts();

	// The reused list is cleared so the count covers only this scan.
	if (notConfiguredAccounts == null)
	    notConfiguredAccounts = new ArrayList<>();
	else
	    notConfiguredAccounts.clear();

	for (int i = 0; i < deviceAccounts.length; i++) {
	    Account deviceAccount = deviceAccounts[i];
	    if (deviceAccount == null)
		continue;

	    Logger.v("Device Account type : " + deviceAccount.type + ", name: " + deviceAccount.name);
	    char tId;
	    boolean found = false;

	    // Types are compared ignoring case; Skype maps to 'K' and Yahoo to 'Y', while ICQ,
	    // Facebook and every other type are skipped and never cached.
	    if (StringUtils.equalsIgnoreCase(deviceAccount.type, SKYPE)) {
		tId = 'K';
	    } else if (StringUtils.equalsIgnoreCase(deviceAccount.type, YAHOO)) {
		tId = 'Y';
	    } else if (StringUtils.equalsIgnoreCase(deviceAccount.type, ICQ)) {
		Logger.d(" - skip ICQ account");
		continue;
	    } else if (StringUtils.equalsIgnoreCase(deviceAccount.type, FACEBOOK)) {
		Logger.d(" - skip FB account");
		continue;
	    } else {
		Logger.v(" - account is not supported by IM+ , name: " + deviceAccount.name);
		continue;
	    }

	    // check if this account already added to app
	    for (int j = 0; j < configuredAccounts.size(); j++) {
		Account configuredAccount = configuredAccounts.get(j);
		if (configuredAccount == null)
		    continue;

		// check names and types are equal
		if (StringUtils.equalsIgnoreCase(deviceAccount.name, configuredAccount.name) && (tId == configuredAccount.type.charAt(0))) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		Logger.v(" - account do not exist in application, type: " + deviceAccount.type + ", name: " + deviceAccount.name);
		notConfiguredAccounts.add(new Account(deviceAccount.name, deviceAccount.type));
	    }
	}

	// The list is non-null here, so the result is its size.
	if (notConfiguredAccounts != null)
	    result = notConfiguredAccounts.size();

	return result;
    }

    public List<String> getDeviceGoogleAccounts() {
	List<String> result = null;

	if (notConfiguredAccounts != null) {
	    result = new ArrayList<String>();

	    for (Account acc : notConfiguredAccounts) {
		// Uses an exact, case-sensitive match, unlike the scan in notAddedAccountsCount.
		if (acc != null && (StringUtils.equals(acc.type, GOOGLE)))
		    result.add(acc.name);
	    }
	}

	return result;
    }

    public List<DeviceAccountType> getDeviceAccountTypes(Activity activity) {
	List<DeviceAccountType> result = null;

	if (notConfiguredAccounts != null) {
	    result = new ArrayList<DeviceAccountType>(notConfiguredAccounts.size());

	    char type = '\0';
	    Drawable image = null;

	    for (Account acc : notConfiguredAccounts) {
		if (acc == null)
		    continue;

		// Matches types case-sensitively; each non-null cached account becomes one
		// DeviceAccountType with its transport letter and an online icon from the activity's
		// resources.
		if (StringUtils.equals(acc.type, SKYPE)) {
		    type = 'K';
		    image = activity.getResources().getDrawable(R.drawable.skype_onl);
		} else if (StringUtils.equals(acc.type, YAHOO)) {
		    type = 'Y';
		    image = activity.getResources().getDrawable(R.drawable.yahoo_onl);
		} else if (StringUtils.equals(acc.type, ICQ)) {
		    type = 'I';
		    image = activity.getResources().getDrawable(R.drawable.icq_onl);
		}

		DeviceAccountType dat = new DeviceAccountType(type, acc.name, image);
		result.add(dat);
	    }
	}

	return result;
    }

}
