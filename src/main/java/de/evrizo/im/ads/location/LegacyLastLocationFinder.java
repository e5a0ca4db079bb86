/*
 * Picks one last-known location from every provider the location manager lists, preferring the
 * most accurate recent fix and falling back to the newest of any age; it asks for no fresh fix.
 */
package de.evrizo.im.ads.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Looks through the last locations the providers know; it requests no new fix.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder
{
    private LocationManager mLocationManager;

    public LegacyLastLocationFinder(Context context)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastBestLocation(int minDistance, long minTime)
    {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        Location newest = null;
        // Cutoff for a recent fix: with minTime 60000 a fix must be under a minute old to compete
        // on accuracy.
        long minUtcTime = System.currentTimeMillis() - minTime;

        for (String provider : mLocationManager.getAllProviders())
        {
            Location location;
            try
            {
                location = mLocationManager.getLastKnownLocation(provider);
            }
            catch (SecurityException e)
            {
                // no permission for this provider
                continue;
            }
            if (location == null)
            {
                continue;
            }
            // Only strictly better accuracy replaces the current best, so on a tie the earlier
            // provider's fix stays.
            if (location.getTime() > minUtcTime && location.getAccuracy() < bestAccuracy)
            {
                bestResult = location;
                bestAccuracy = location.getAccuracy();
            }
            if (newest == null || location.getTime() > newest.getTime())
            {
                newest = location;
            }
        }
        // This is null only when no provider returned a location at all.
        return bestResult != null ? bestResult : newest;
    }
}
