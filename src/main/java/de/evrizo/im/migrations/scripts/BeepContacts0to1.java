/*
 * An empty version-1 step; it lets BeepContacts0to1 load so that version 1 gets recorded.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.migrations.IMigrationScript;

public class BeepContacts0to1 implements IMigrationScript {
	public int getDBVersion() {
		return 1;
	}

	public void run() throws Exception {
	}
}
