package de.evrizo.im.util;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/** Collects the app's log files: the current one gzipped for upload, or all of them removed. */
public class LogCollector {

	/** Writes the current log (the most recently written *.log) gzipped; the stream stays open. */
	public static void writeZippedCurrentLog(DataOutputStream out) throws IOException {
		File current = null;
		for (File f : Logger.getAllLogs()) {
			if (f.getName().endsWith(".log") && (current == null || f.lastModified() > current.lastModified())) {
				current = f;
			}
		}
		GZIPOutputStream gz = new GZIPOutputStream(out);
		if (current != null) {
			InputStream in = new FileInputStream(current);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					gz.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		gz.finish();
	}

	/** Deletes every log file, rolled ones included, and starts a fresh log. */
	public static void removeAllLogs() {
		for (File f : Logger.getAllLogs()) {
			if (!f.delete()) {
				Logger.w("Unable to remove log file: " + f.getAbsolutePath());
			}
		}
		Logger.initLogger(IMplusApp.getInstance(), SettingsManager.isEnableVerboseLog());
	}
}
