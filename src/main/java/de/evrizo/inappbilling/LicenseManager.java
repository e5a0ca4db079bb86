package de.evrizo.inappbilling;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.license.LicenseServer;

/**
 * Asks the licence server and keeps its answer in the settings.
 */
public class LicenseManager {

	public static void checkLicenseIfNeeded() {
		String[] answer = LicenseServer.check("de.evrizo.sicher", SettingsManager.getInstID());
		Logger.i("Licence server answered: " + answer[0]);
		SettingsManager.setLicenseServerResponce(answer[0], answer[1]);
	}
}
