package de.evrizo.im.util;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A RollingFileAppender that puts the app's process id on every event as the property "appPID",
 * which Logger's layout prints with %properties{appPID}, so lines of different runs in one file
 * can be told apart.
 */
public class RollingFileAppenderWithAppPIDProperty extends RollingFileAppender {

	private static final String APP_PID = String.valueOf(android.os.Process.myPid());

	public RollingFileAppenderWithAppPIDProperty(Layout layout, String filename) throws IOException {
		super(layout, filename);
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		event.setProperty("appPID", APP_PID);
		super.subAppend(event);
	}
}
