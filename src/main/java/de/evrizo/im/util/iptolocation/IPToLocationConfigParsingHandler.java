/*
 * Collects geo-location values from a stream of SAX events into one LocationConfig. startElement
 * records the current local name and creates a fresh config whenever a GeoLocation root element
 * opens. characters then sends that element's text to the matching setter, comparing tag names
 * without regard to case. endElement clears the current tag, so text after a closing tag is
 * ignored. getResults hands back the filled config once the parse is done.
 */
package de.evrizo.im.util.iptolocation;

import de.evrizo.im.ads.LocationConfig;
import de.evrizo.im.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IPToLocationConfigParsingHandler extends DefaultHandler
{
    private static final String ADV_ROOT_TAG = "GeoLocation";
    private static final String ADV_COUNTRY_CODE_TAG = "CountryCode";
    private static final String ADV_COUNTRY_NAME_TAG = "CountryName";
    private static final String ADV_TARGETING_ENABLED_TAG = "TargetingEnabled";
    private static final String ADV_POSTALCODE_TAG = "PostalCode";
    private static final String ADV_CITY_TAG = "City";
    private static final String ADV_LATITUDE_TAG = "Latitude";
    private static final String ADV_LONGITUDE_TAG = "Longitude";

    /**
     * Null until a root element opens; a second root element replaces the earlier config.
     */
    private LocationConfig mConfig;

    /**
     * True only between a start tag and the next end tag, so text that follows a closing tag is
     * never assigned to a field.
     */
    private boolean mIsElementStarted = false;
    private String mCurrentTag = "";

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attributes)
        throws SAXException
    {
        mIsElementStarted = true;
        mCurrentTag = localName;
        if (localName.equalsIgnoreCase(ADV_ROOT_TAG))
        {
            mConfig = new LocationConfig("");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        mIsElementStarted = false;
        mCurrentTag = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        String value = new String(ch, start, length);
        try
        {
            if (mIsElementStarted)
            {
                if (mConfig == null)
                {
                    // Text that comes before any GeoLocation element is dropped, because there is
                    // no config to hold it yet.
                    return;
                }

                if (mCurrentTag.equalsIgnoreCase(ADV_COUNTRY_CODE_TAG))
                {
                    mConfig.setCountryCode(value);
                }
                else if (mCurrentTag.equalsIgnoreCase(ADV_TARGETING_ENABLED_TAG))
                {
                    // Only the exact, case-sensitive text YES turns targeting on; yes, Yes or YES
                    // with surrounding spaces all give false.
                    mConfig.setTargetingEnabled(value.equals("YES"));
                }
                else if (mCurrentTag.equalsIgnoreCase(ADV_POSTALCODE_TAG))
                {
                    mConfig.setPostCode(value);
                }
                else if (mCurrentTag.equalsIgnoreCase(ADV_CITY_TAG))
                {
                    mConfig.setCity(value);
                }
                else if (mCurrentTag.equalsIgnoreCase(ADV_COUNTRY_NAME_TAG))
                {
                    mConfig.setCountry(value);
                }
                else if (mCurrentTag.equalsIgnoreCase(ADV_LATITUDE_TAG))
                {
                    try
                    {
                        // A malformed number is logged and the latitude left as it was, and
                        // parsing carries on with the next element.
                        mConfig.setLatitude(Double.parseDouble(value));
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.e("Can't parse Latitude", e);
                    }
                }
                else if (mCurrentTag.equalsIgnoreCase(ADV_LONGITUDE_TAG))
                {
                    try
                    {
                        mConfig.setLongitude(Double.parseDouble(value));
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.e("Can't parse Longitude", e);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any other failure while setting a value is logged at debug level with the text
            // involved and swallowed, so one bad value does not stop the parse.
            Logger.d("Parse Location XML exception, value: " + value, t);
        }
    }

    /**
     * Null if the document had no GeoLocation element.
     */
    public LocationConfig getResults()
    {
        return mConfig;
    }
}
