package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import org.apache.commons.lang.StringUtils;

/**
 * Main class for Domain URLs management.<br>
 * Also resolves the IP of the selected gate through the IP cache.
 */
public class URLProvider {

    private static final String PRODUCTION_GATE = "+";
    private static final String QQ_GATE = "*";
    private static final String TEST_GATE = "-";
    private static final String CUSTOM_IP = "Custom IP";

    /**
     * Indexed in parallel with GATE_URLS by the CONNECT_VIA setting, so both arrays must keep the
     * same length and order, with the custom entry last. The custom gate URL in GATE_URLS is read
     * once at class load, so a later change to "customgateurl" is not seen until the process
     * restarts.
     */
    public static final String[] URL_CHOICE_LABELS = {"Sicher Production Gates", "Sicher Gate 1", "Sicher Gate 2", "Test Gate 1", "Test Gate 2", "Quarantine Gate", CUSTOM_IP};

    // Order of these items matters! don't mess it up
    private static final String[][] GATE_URLS =
            {
                    {"prod.gate.example", PRODUCTION_GATE},
                    {"prod1.gate.example", PRODUCTION_GATE},
                    {"prod2.gate.example", PRODUCTION_GATE},
                    {"test1.gate.example", TEST_GATE},
                    {"test2.gate.example", TEST_GATE},
                    {"qq.gate.example", QQ_GATE},
                    {SettingsManager.getStringProperty("customgateurl", ""), TEST_GATE}};

    /**
     * Kept across lookups. When a lookup throws, the previous address is returned, or "" if no
     * lookup has succeeded yet.
     */
    private static String lastIPAddress = "";


    /**
     * Gets the current gate url used to connect to servers.<br>
     * just return the domain for detection of gate and configure the test mode.<br>
     * Domain will be used to get the relative IP address of the domain.
     *
     * @return the string representing the current connect address
     */

    public static synchronized String getConnectUrl() {
        int connect_via = getConnectionGateIndex();
        return GATE_URLS[connect_via][0];
    }

    private static int getConnectionGateIndex() {
        int connect_via = SettingsManager.getIntProperty("CONNECT_VIA", 0);

        // Values at or past the table length fall back to 0, the first production gate.
        if (connect_via >= GATE_URLS.length) {
            connect_via = 0;
        }

        return connect_via;
    }

    public static synchronized String getConnectAddress() {
        return getConnectAddress(true);
    }

    /**
     * Function that get the IP of the domain result from getConnectUrl().
     *
     * @return a string representing the connection address
     */
    public static synchronized String getConnectAddress(boolean logging) {
        return getNextDNSIp(getConnectUrl(), logging);
    }

    private static String getNextDNSIp(String host, boolean logging) {
        try {
            lastIPAddress = CacheIPProvider.lookForIpInCacheForHost(host, logging);
        } catch (Exception e) {
            Logger.e("get next DNS IP error: " + e);
        }

        return lastIPAddress;

    }

    public static String[][] getGateURLS() {
        return GATE_URLS;
    }

    public static String getTestGateSuffix() {
        return TEST_GATE;
    }

    /**
     * Check if the gate for connecting is Custom.
     *
     * @return true if is using a custom gate, false otherwise
     */
    public static boolean isCustomGateEnabled() {
        return StringUtils.equals(getConnectType(), CUSTOM_IP);
    }

    /**
     * Boolean indicating if the current connecting gate is to test
     *
     * @return true if test is enabled, false otherwise.
     */
    public static boolean isTestGateEnabled() {
        int connect_via = getConnectionGateIndex();
        // The custom gate row carries TEST_GATE, so a custom gate also counts as a test gate.
        return StringUtils.equals(GATE_URLS[connect_via][1], TEST_GATE);
    }

    private static String getConnectType() {
        int connect_via = getConnectionGateIndex();
        return URL_CHOICE_LABELS[connect_via];
    }
}
