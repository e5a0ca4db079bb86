/*
 * Android broadcast receiver that, on each connectivity change, decides whether any network is
 * usable, what its type is and whether it is Wi-Fi. It passes that result to the TransportManager
 * it was built with, notifies CacheIPProvider and logs a "network-changed" analytics event. Two
 * static values are shared with the rest of the app: connectivityState, taken from the active
 * network's state or forced to DISCONNECTED when nothing is usable, and the Wi-Fi flag read
 * through isWifiConnection(). Static helpers map the active network type and a telephony phone
 * type to short labels.
 */
package de.evrizo.im.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.FlurryManager;

public class ConnectivityReceiver extends BroadcastReceiver {

    /** CONNECTIVITY_STATE_UNKNOWN = 0	 */
    public static final int CONNECTIVITY_STATE_UNKNOWN = 0;
    /** CONNECTIVITY_STATE_CONNECTED = 1 */
    public static final int CONNECTIVITY_STATE_CONNECTED = 1;
    /** CONNECTIVITY_STATE_CONNECTING = 2 */
    public static final int CONNECTIVITY_STATE_CONNECTING = 2;

    /**
     * Starts as CONNECTED before any broadcast arrives. Being static, it holds one value for the
     * whole process, written by onReceive and getNetworkStateString.
     */
    public static int connectivityState = CONNECTIVITY_STATE_CONNECTED;

    /** CONNECTIVITY_STATE_DISCONNECTED = 3 */
    public static final int CONNECTIVITY_STATE_DISCONNECTED = 3;
    /** CONNECTIVITY_STATE_DISCONNECTEDING = 4 */
    public static final int CONNECTIVITY_STATE_DISCONNECTEDING = 4;
    /** CONNECTIVITY_STATE_SUSPENDED = 5 */
    public static final int CONNECTIVITY_STATE_SUSPENDED = 5;

    /**
     * Receives every connectivity verdict through setConnectivityStatus.
     */
    private final TransportManager transportManager;
    /**
     * Indicates wi-fi connection, false for mobile and other connections
     */
    private static boolean isWifiConnection = false;

    /**
     * Reflects the last onReceive only; it stays false until the first broadcast is handled.
     */
    public static boolean isWifiConnection() {
        return isWifiConnection;
    }

    public ConnectivityReceiver(final TransportManager transportManager) {
        this.transportManager = transportManager;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // While the app is exiting, broadcasts are ignored and no shared state changes.
        if (context == null || ExitApplicationProcessor.getInstance().isExitState())
            return;

        boolean isAnyAvailable = false;
        // Stays -1 when no usable network is found, and is passed to the TransportManager as is.
        int networkType = -1;

        ConnectivityManager connectMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        // If this lookup throws, the error is logged and networkInfo stays null, so the scan of
        // all networks below is used instead.
        try {
            networkInfo = connectMngr.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.e("Unable to get NetworkInfo", e);
        }

        // With no active network, the first one that is available and connected or connecting
        // counts; its type is used, and isWifiConnection follows that type.
        if (networkInfo == null) {
            // Reset first so the flag reads false when the scan finds nothing.
            isWifiConnection = false;
            NetworkInfo allInfo[] = connectMngr.getAllNetworkInfo();
            if (allInfo != null && allInfo.length > 0) {
                for (int i = 0; i < allInfo.length; i++) {
                    // The flag is overwritten on each pass, so after a loop with no match it ends
                    // false.
                    isAnyAvailable = allInfo[i].isAvailable() && allInfo[i].isConnectedOrConnecting();
                    if (isAnyAvailable) {
                        Logger.i("Alternative network, type: " + allInfo[i].getTypeName());
                        networkType = allInfo[i].getType();
                        isWifiConnection = networkType == ConnectivityManager.TYPE_WIFI;
                        break;
                    }
                }
            }
        } else {
            // Availability and a connected or connecting state decide here, so a network that is still connecting counts.
            isAnyAvailable = networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
            isWifiConnection = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            networkType = networkInfo.getType();
            // Besides producing the log label, this call sets connectivityState, so it must stay
            // even though the string is only logged.
            String state = getNetworkStateString(networkInfo.getState());
            Logger.i("Network conf changed, type: " + networkInfo.getTypeName() + ", state: " + state);
        }

        // The "isInit" extra defaults to false when absent; intent itself is dereferenced without
        // a null check.
        boolean isInit = false;
        if (intent.getExtras() != null) {
            isInit = intent.getExtras().getBoolean("isInit");
        }

        Logger.d("ConnectivityReceiver isAnyAvailable: " + isAnyAvailable);
        // Only an unusable result overrides the state. Otherwise connectivityState keeps what
        // getNetworkStateString set, or its earlier value in the fallback branch.
        if (!isAnyAvailable)
            connectivityState = CONNECTIVITY_STATE_DISCONNECTED;

        // The shared state and the Wi-Fi flag are already updated when the TransportManager is
        // told, so it sees the new values.
        transportManager.setConnectivityStatus(isAnyAvailable, isInit, networkType);

        CacheIPProvider.onConnectionChanged();

        // The label is queried again from the active network rather than from networkType, so in
        // the fallback branch it comes out as "other".
        FlurryManager.logEvent("network-changed", "networkType", getCurrentNetworkTypeStr());
    }

    /**
     * Maps a network state to a log label and also writes connectivityState. For example,
     * CONNECTING sets 2 and returns "Connecting", and an unlisted state sets 0 and returns "
     * Unknown" with a leading space.
     */
    private static String getNetworkStateString(NetworkInfo.State state) {
        String res = "";
        switch (state) {
            case CONNECTED:
                connectivityState = CONNECTIVITY_STATE_CONNECTED;
                res = "Connected";
                break;
            case CONNECTING:
                connectivityState = CONNECTIVITY_STATE_CONNECTING;
                res = "Connecting";
                break;
            case DISCONNECTED:
                connectivityState = CONNECTIVITY_STATE_DISCONNECTED;
                res = "Disconnected";
                break;
            case DISCONNECTING:
                connectivityState = CONNECTIVITY_STATE_DISCONNECTEDING;
                res = "Disconnecting";
                break;
            case SUSPENDED:
                connectivityState = CONNECTIVITY_STATE_SUSPENDED;
                res = "Suspended";
                break;
            default:
                connectivityState = CONNECTIVITY_STATE_UNKNOWN;
                res = " Unknown";
                break;
        }
        return res;
    }

	/**
	 * Any exception, such as a missing app instance or service, is logged and yields "crash"
	 * instead of propagating. No active network and unlisted types both give "other". For example,
	 * TYPE_MOBILE_HIPRI falls through to "cellular".
	 */
	public static String getCurrentNetworkTypeStr() {
		String value = "";
		try {
			ConnectivityManager connectMngr = (ConnectivityManager) IMplusApp.getInstance()
					.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectMngr.getActiveNetworkInfo();
			if (networkInfo != null) {
				int networkType = networkInfo.getType();
				switch (networkType) {
					case ConnectivityManager.TYPE_BLUETOOTH:
						value = "bluetooth";
						break;
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						value = "cellular";
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						value = "ethernet";
						break;
					case ConnectivityManager.TYPE_WIFI:
						value = "wifi";
						break;
					case ConnectivityManager.TYPE_WIMAX:
						value = "wimax";
						break;
					default:
						value = "other";
						break;
				}
			} else {
				value = "other";
			}
			return value;
		} catch (Exception ex) {
			Logger.e("Can't get current network type", ex);
			return "crash";
		}
	}
	
    /**
     * Integers outside the four listed constants map to "unknown".
     */
    public static String phoneTypeAsStr(final int phoneType) {
    	String phoneTypeName = "";
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_CDMA:
        	phoneTypeName = "cdma";
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
        	phoneTypeName = "gsm";
            break;
        case TelephonyManager.PHONE_TYPE_NONE:
        	phoneTypeName = "none";
            break;
        case TelephonyManager.PHONE_TYPE_SIP:
        	phoneTypeName = "sip";
            break;
        default:
        	phoneTypeName = "unknown";
        	break;
        }
        return phoneTypeName;
    }
    
}
