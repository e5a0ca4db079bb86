/*
 * Supplies location data from two sources: the device's last known location, and an XML
 * description fetched from a web service and cached in settings. loadFromIPToLocation checks the
 * age of the cached XML and either parses it or starts a download. A download runs on its own
 * thread, decodes the response, parses it and only then stores it with a timestamp. Both paths end
 * in parseLocationConfig, which runs the SAX handler, saves a non-empty country code and notifies
 * every registered listener. The class is a single shared instance that holds the listener list.
 */
package de.evrizo.im.util.iptolocation;

import de.evrizo.im.ads.AdsUtils;
import de.evrizo.im.ads.LocationConfig;
import de.evrizo.im.ads.location.ILastLocationFinder;
import de.evrizo.im.ads.location.LegacyLastLocationFinder;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Base64;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IpToLocationManager
{
    public static final String IP_TO_LOCATION_XML_URL = "https://promo.example/ws/glh.do";

    /**
     * Passed as the distance and age limits to getLastBestLocation.
     */
    private static final int MIN_DISTANCE_IN_METERS = 1000;
    private static final long MIN_TIME_IN_MS = 1 * 60 * 60 * 1000; // 1 hour

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final IpToLocationManager instance = new IpToLocationManager();

    private static final String IP2LOCATION_DECODER_KEY = "";

    private IpToLocationManager()
    {
    }

    public static IpToLocationManager getInstance()
    {
        return instance;
    }

    /**
     * Registered listeners without duplicates, notified in the order they were added.
     */
    private Vector<IpToLocationListener> listeners = new Vector<IpToLocationListener>();

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per parse.
     */
    public void addListener(IpToLocationListener ipToLacationListener)
    {
        if (ipToLacationListener != null)
        {
            if (!listeners.contains(ipToLacationListener))
            {
                listeners.addElement(ipToLacationListener);
            }
        }
    }

    public void removeListener(IpToLocationListener ipToLacationListener)
    {
        listeners.remove(ipToLacationListener);
    }

    /**
     * Any Throwable from the finder or the LocationConfig constructor is logged and turned into a
     * null result.
     */
    public LocationConfig getDeviceLocation()
    {
        LocationConfig config;
        try
        {
            ILastLocationFinder lastLocationFinder = new LegacyLastLocationFinder(IMplusApp.getInstance());
            config = new LocationConfig(lastLocationFinder.getLastBestLocation(MIN_DISTANCE_IN_METERS, MIN_TIME_IN_MS));
        }
        catch (Throwable e)
        {
            Logger.e("getNativeLocation", e);
            config = null;
        }
        return config;
    }

    public void loadFromIPToLocation(final long requestInterval)
    {
        // A missing timestamp defaults to now, giving a delta of about zero, so a cache with no
        // timestamp is not refreshed by age alone.
        long requestLocationMillis = SettingsManager.getLongProperty("ads-location-update", System.currentTimeMillis());
        long delta = System.currentTimeMillis() - requestLocationMillis;
        String s = SettingsManager.getStringProperty("ads-location-config", "");
        // Downloads when nothing is cached or the cache is strictly older than requestInterval.
        // For example, an interval of 3,600,000 ms and a timestamp two hours old give a delta of
        // 7,200,000, so the config reloads.
        boolean update = (StringUtils.isEmpty(s) || (delta > requestInterval));

        if (update)
        {
            // Returns at once; listeners hear from the loader thread later, and the cached XML is
            // not parsed in the meantime.
            loadLocationConfigFromServer();
        }
        else
        {
            Logger.v("loading location configuration from settings: " + s);
            if (StringUtils.isNotEmpty(s))
            {
                parseLocationConfig(s);
            }
        }
    }

    private void loadLocationConfigFromServer()
    {
        // A separate thread keeps the network read off the caller's thread.
        Thread locationThread = new Thread("ip-to-location-load")
        {
            @Override
            public void run()
            {
                String s = null;
                try
                {
                    URL url = new URL(IP_TO_LOCATION_XML_URL);
                    Logger.v("--> loading new location configuration from URL: " + url);

                    InputStream inputStream = url.openStream();
                    byte[] resource = AdsUtils.readConfig(inputStream);
                    // The response is Base64 text; once decoded it goes through
                    // ProtocolCommand.xor with the decoder key, and the result is the XML to
                    // parse.
                    s = ProtocolCommand.xor(new String(Base64.decode(resource, 0)), IP2LOCATION_DECODER_KEY);
                }
                catch (IOException e)
                {
                    // On an IO failure s stays null, so nothing is parsed or cached and the old
                    // cache and timestamp remain.
                    Logger.w("--> IO error during parsing location settings");
                }

                if (StringUtils.isNotEmpty(s))
                {
                    parseLocationConfig(s);

                    // Cache and timestamp are written only after a non-empty download, so a failed
                    // download is retried on the next call.
                    SettingsManager.setStringProperty("ads-location-config", s);
                    SettingsManager.setLongProperty("ads-location-update", System.currentTimeMillis());
                }
                else
                {
                    Logger.i("no Location xml loaded from server");
                }
            }
        };

        locationThread.start();
    }

    private void parseLocationConfig(String s)
    {
        try
        {
            IPToLocationConfigParsingHandler parser = new IPToLocationConfigParsingHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // the handler matches on local names, which only a namespace-aware parser reports
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();

            xmlReader.setContentHandler(parser);
            // the location XML needs no external entities
            try
            {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
                // the parser does not support these features
            }
            // The string is turned into UTF-8 bytes for the SAX input source.
            InputStream stream = new ByteArrayInputStream(s.getBytes("UTF-8"));
            InputSource source = new InputSource(stream);

            xmlReader.parse(source);
            LocationConfig config = parser.getResults();
            // A null config and a null country code both map to empty, which leaves the stored
            // country code unchanged.
            String code = config != null ? StringUtils.defaultString(config.getCountryCode()) : StringUtils.EMPTY;

            if (StringUtils.isNotEmpty(code))
            {
                SettingsManager.setStringProperty("CURRENT_COUNTRY_CODE", code);
            }

            // Listeners are notified even when config is null, which happens when the XML had no
            // GeoLocation element.
            for (IpToLocationListener listener : listeners)
            {
                listener.locationUpdated(config);
            }
        }
        catch (Exception e)
        {
            // A parse error or an exception thrown by a listener is logged here, and any listeners
            // not yet called are skipped.
            Logger.e("--> Error during parsing configuration.", e);
        }
    }
}
