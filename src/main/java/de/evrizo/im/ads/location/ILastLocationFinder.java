package de.evrizo.im.ads.location;

import android.location.Location;

public interface ILastLocationFinder
{
    /**
     * @return the most accurate location known that is newer than minTime, else the newest one;
     *         null when no provider knows one
     */
    Location getLastBestLocation(int minDistance, long minTime);
}
