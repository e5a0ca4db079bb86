package de.evrizo.im.util;

import de.evrizo.im.util.managers.SettingsManager;

/**
 * The default uncaught-exception handler the app installs: it logs the exception, stores the
 * crash time (seconds) that the rate dialog reads, then hands on to the previous handler.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previousHandler;

	public TopExceptionHandler() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// installed again (a new app instance) it replaces itself rather than chaining twice
		if (previous instanceof TopExceptionHandler) {
			previous = ((TopExceptionHandler) previous).previousHandler;
		}
		previousHandler = previous;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Logger.e("Uncaught exception in thread " + thread.getName(), ex);
			SettingsManager.setLongProperty(SettingsManager.KEY_LAST_APP_CRASH_TIME, System.currentTimeMillis() / 1000);
		} catch (Throwable t) {
			// the crash is handed on even when logging fails
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
