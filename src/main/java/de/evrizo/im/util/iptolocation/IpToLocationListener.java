/*
 * Called with each parsed location config, which may be null, and possibly from a background
 * loader thread.
 */
package de.evrizo.im.util.iptolocation;

import de.evrizo.im.ads.LocationConfig;

public interface IpToLocationListener
{
    public void locationUpdated(LocationConfig config);
}
