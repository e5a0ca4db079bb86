/*
 * Resolves a host name to its IP addresses and stores them in settings as a ';'-joined string
 * under "<url>-ipcache", with the write time under "<url>-updatetime". lookForIpInCacheForHost
 * loads that cache or refreshes it once it is a day old, then picks one address at random. If DNS
 * fails, a built-in list of gate addresses fills the cache, and the host is recorded as unknown so
 * later refreshes skip the lookup until onConnectionChanged clears that record. The static vector
 * ipGateAddress holds the current candidates and is overwritten by every refresh or load.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class CacheIPProvider {

    /**
     * 1000 * 3600 * 24 = 86,400,000 ms, which is one day and fits in an int.
     */
    private static final int UPDATE_INTERVAL = 1000 * 3600 * 24;

    private static final String[] GATE_DIRECT_IPS = {
            "203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4",
            "203.0.113.5",
            "203.0.113.6",
            "203.0.113.7",
            "203.0.113.8",
            "203.0.113.9",
            "203.0.113.10",
            "203.0.113.11",
            "203.0.113.12",
            "203.0.113.13"
    };
    private static final Random randomObj = new Random();
    private static final Vector<String> ipGateAddress = new Vector<String>();
    /**
     * Host names whose DNS lookup failed; refreshes for these go straight to the built-in list.
     */
    private static final Vector<String> unknownHosts = new Vector<String>();

    public static void updateCacheForUrl(final String url) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!unknownHosts.contains(url)) {
            // Cleared before the lookup so addresses from an earlier host or refresh do not mix
            // with the new ones.
            ipGateAddress.clear();
            try {
                InetAddress[] add = InetAddress.getAllByName(url);
                for (int i = 0; i < add.length; i++) {
                    String hostIPAddress = add[i].getHostAddress();
                    ipGateAddress.add(hostIPAddress);
                    stringBuilder.append(hostIPAddress).append(";");
                }
            } catch (UnknownHostException e) {
                // The builder now holds the built-in list, so the cache below is still written and
                // its timestamp reset.
                handleUnknownHost(stringBuilder);
                Logger.e("get next DNS IP " + e);
                unknownHosts.add(url);
            }
        } else {
            Logger.d("unknown host " + url + ". no need to lookup");
            handleUnknownHost(stringBuilder);
        }

        String ipcash = stringBuilder.toString();
        // Settings are written only when at least one address was collected; each entry ends in
        // ';', for example "a;b;".
        if (StringUtils.isNotEmpty(ipcash)) {
            final long updateTime = System.currentTimeMillis();
            Logger.d("IP-Cache for " + url + " updated at " + updateTime);

            SettingsManager.setStringProperty(url + "-ipcache", ipcash);
            SettingsManager.setLongProperty(url + "-updatetime", updateTime);
        }
    }

    /**
     * Overwrites the cache for the current connect URL with the built-in list and a fresh
     * timestamp, so lookups use that list for the next day.
     */
    public static void startUsingDirectIpCache() {
        final StringBuilder stringBuilder = new StringBuilder();
        appendGateDirectIps(stringBuilder);
        final long updateTime = System.currentTimeMillis();
        final String url = URLProvider.getConnectUrl();
        Logger.d("IP-Cache for " + url + " updated at " + updateTime);

        SettingsManager.setStringProperty(url + "-ipcache", stringBuilder.toString());
        SettingsManager.setLongProperty(url + "-updatetime", updateTime);
    }

    private static void handleUnknownHost(final StringBuilder stringBuilder) {
        Logger.i("No DNS answer, fill cache with predefined IP's");
        appendGateDirectIps(stringBuilder);
    }

    private static void appendGateDirectIps(StringBuilder stringBuilder) {
        ipGateAddress.clear();
        Collections.addAll(ipGateAddress, GATE_DIRECT_IPS);
        for (int i = 0; i < GATE_DIRECT_IPS.length; i++) {
            stringBuilder.append(GATE_DIRECT_IPS[i]).append(";");
        }
    }

    public static void onConnectionChanged() {
        unknownHosts.clear();
    }

    public static String lookForIpInCacheForHost(final String url, final boolean logging) {
        if (logging)
            Logger.d("getNextDNSIp: " + url);
        if (SettingsManager.isExistProperty(url + "-ipcache")) {
            final long lastUpdateTime = SettingsManager.getLongProperty(url + "-updatetime", 0);
            // For example, a cache stored at time T is refreshed once the current time passes T +
            // 86,400,000.
            if (System.currentTimeMillis() > lastUpdateTime + UPDATE_INTERVAL) {
                Logger.d("Need to update ip-cache for " + url);
                updateCacheForUrl(url);
            } else {
                ipGateAddress.clear();
                Logger.d("Init saved ip-cache for " + url);
                final String str = SettingsManager.getStringProperty(url + "-ipcache", "");
                // String.split drops trailing empty strings, so "a;b;" yields two entries.
                Collections.addAll(ipGateAddress, str.split(";"));
            }
        } else {
            Logger.d("First update ip-cache for " + url);
            updateCacheForUrl(url);
        }

        // Picks uniformly among the current candidates; Random.nextInt throws
        // IllegalArgumentException when the size is zero.
        int ind = randomObj.nextInt(ipGateAddress.size());
        final String result = ipGateAddress.get(ind);

        if (logging)
            Logger.i(ind + "-Choosed DNS IP from ip-cache: " + result);
        return result;
    }
}
