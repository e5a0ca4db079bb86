package de.evrizo.im.ads;

import android.location.Location;

/**
 * Where the device is: a location (null when none is known) and what the location service
 * reported for it.
 */
public class LocationConfig
{
    private Location mLocation;
    private String mCountryCode;
    private String mCountry;
    private String mCity;
    private String mPostCode;
    private boolean mTargetingEnabled;

    /**
     * @param provider the name of the location's provider
     */
    public LocationConfig(String provider)
    {
        mLocation = new Location(provider);
    }

    public LocationConfig(Location location)
    {
        mLocation = location;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode)
    {
        mCountryCode = countryCode;
    }

    public void setCountry(String country)
    {
        mCountry = country;
    }

    public void setCity(String city)
    {
        mCity = city;
    }

    public void setPostCode(String postCode)
    {
        mPostCode = postCode;
    }

    public void setLatitude(double latitude)
    {
        mLocation.setLatitude(latitude);
    }

    public void setLongitude(double longitude)
    {
        mLocation.setLongitude(longitude);
    }

    public void setTargetingEnabled(boolean targetingEnabled)
    {
        mTargetingEnabled = targetingEnabled;
    }
}
