package de.evrizo.inappbilling;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.license.LicenseServer;

import org.apache.commons.lang.StringUtils;

/**
 * Asks the licence server and keeps its answer in the settings. Nothing here makes the app
 * licensed: a licence key the user entered (LicenceActivity) is refused with the server's answer
 * (NetListener.registrationErrorOccured, on the main thread).
 */
public class LicenseManager {

	public static void checkLicenseIfNeeded() {
		final String[] answer = LicenseServer.check("de.evrizo.sicher", SettingsManager.getInstID());
		Logger.i("Licence server answered: " + answer[0]);
		SettingsManager.setLicenseServerResponce(answer[0], answer[1]);
		if (StringUtils.isNotEmpty(SettingsManager.getLicence()))
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					// the refusal clears the key, so each key is refused once
					if (StringUtils.isEmpty(SettingsManager.getLicence()))
						return;
					SettingsManager.setStringProperty(SettingsManager.LICENCE_KEY, "");
					for (NetListener l : IMplusApp.getTransport().getListenersCopy())
						l.registrationErrorOccured(answer[0]);
				}
			});
	}
}
