/*
 * Stores a location answer in settings with the current time as its update time, then asks the
 * manager to load with a maximum age of one hour. The stored answer is younger than that, so the
 * manager is expected to use it before loadFromIPToLocation returns. Its country code is copied to
 * a setting of its own, and the registered listener gets one update holding the stored latitude.
 */
package de.evrizo.im.util.iptolocation;

import static org.junit.Assert.assertEquals;

import de.evrizo.im.ads.LocationConfig;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stored, still fresh location answer is used without asking the server. */
@RunWith(RobolectricTestRunner.class)
public class IpToLocationManagerTest {

	@Test
	public void freshStoredLocationGivesTheCountry() {
		SettingsManager.setStringProperty("ads-location-config", "<GeoLocation><CountryCode>AT</CountryCode><City>Graz</City><Latitude>47.07</Latitude></GeoLocation>");
		SettingsManager.setLongProperty("ads-location-update", System.currentTimeMillis());
		final List<LocationConfig> updates = new ArrayList<LocationConfig>();
		IpToLocationManager manager = IpToLocationManager.getInstance();
		IpToLocationListener listener = new IpToLocationListener() {
			public void locationUpdated(LocationConfig config) {
				updates.add(config);
			}
		};
		manager.addListener(listener);

		// 60 * 60 * 1000 = 3 600 000 ms, one hour, while the stored time is only milliseconds old.
		manager.loadFromIPToLocation(60 * 60 * 1000);
		manager.removeListener(listener);

		assertEquals("AT", SettingsManager.getStringProperty("CURRENT_COUNTRY_CODE", ""));
		assertEquals(1, updates.size());
		assertEquals(47.07, updates.get(0).getLocation().getLatitude(), 0.001);
	}
}
