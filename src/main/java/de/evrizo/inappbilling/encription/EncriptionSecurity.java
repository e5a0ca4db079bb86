package de.evrizo.inappbilling.encription;

import android.content.Context;

import de.evrizo.im.util.managers.SettingsManager;

import java.util.UUID;

/*
  EncriptionSecurity 
  DESCRIPTION:
  Provides a random installation ID that is generated once and kept in the
  application settings.
*/
public class EncriptionSecurity {

	/** Static CONSTS **/

	// settings key under which the installation ID is stored
	private static final String INSTALLATION = "INSTALLATION";
	// unique installation ID, see id() for details
	private static String sID = null;

	/** Static FUNCTIONS **/

	/** Returns the unique installation ID, creating and storing it on first use. */
	public synchronized static String id(Context context) {
		if (sID == null) { 
			try {
				if ( !SettingsManager.isExistProperty(INSTALLATION) ) 
					writeInstallationFile();
				sID = readInstallationFile();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	/** Reads the generated random UUID from the settings */
	private static String readInstallationFile() {
		return SettingsManager.getStringProperty(INSTALLATION, "");
	}

	/** Saves a newly generated random UUID to the settings */
	private static void writeInstallationFile() {
		String id = UUID.randomUUID().toString();
		SettingsManager.setStringProperty(INSTALLATION, id);
	}
}
