package de.evrizo.im.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.evrizo.im.base.IMplusApp;

import java.util.Locale;

/** Reads the SIM and network country and the phone number; each gives "" when not available. */
public class TelephonyManagerAssistant {

	private final TelephonyManager tm;

	public TelephonyManagerAssistant() {
		tm = (TelephonyManager) IMplusApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The SIM's ISO country, upper case ("DE"). */
	public String getSimCountryCode() {
		return getDeviceSimCountryIso().toUpperCase(Locale.US);
	}

	public String getDeviceSimCountryIso() {
		return tm == null || tm.getSimCountryIso() == null ? "" : tm.getSimCountryIso();
	}

	public String getDeviceNetworkCountryIso() {
		return tm == null || tm.getNetworkCountryIso() == null ? "" : tm.getNetworkCountryIso();
	}

	public String getPhoneLine1Number() {
		try {
			return tm == null || tm.getLine1Number() == null ? "" : tm.getLine1Number();
		} catch (SecurityException e) {
			return "";
		}
	}
}
