/*
 * Two tests. The first lets an uncaught exception end a new thread and expects the process-wide
 * handler to store the crash time in seconds and to write the exception message into a log file.
 * The second presses back in the wizard and expects four things: the exit state is set, the wizard
 * is finishing, a screen built afterwards finishes at once, and the process is killed after the
 * main looper has advanced two seconds.
 */
package de.evrizo.im.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.AboutActivity;
import de.evrizo.im.newvisual.WizardSicherActivity;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** A crash is logged and remembered; exit closes every screen and then the process. */
@RunWith(RobolectricTestRunner.class)
public class TopExceptionHandlerTest {

	@Test
	public void crashWithVerboseLogIsWrittenAndRemembered() throws Exception {
		// verbose logging as the debug screen stores it; "clear log" starts the log again with it
		SettingsManager.setEnableVerboseLog(true);
		LogCollector.removeAllLogs();
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom-42");
			}
		}, "crashing");
		crashing.start();
		// join returns only after the thread's uncaught handler has run, so the setting and the
		// logs are already written when read.
		crashing.join();

		long crashTime = SettingsManager.getLongProperty(SettingsManager.KEY_LAST_APP_CRASH_TIME, 0);
		// The crash time is in seconds; allowing 5 seconds of difference covers a slow run.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - crashTime) < 5);
		StringBuilder logs = new StringBuilder();
		for (File f : Logger.getAllLogs())
			logs.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		assertTrue(logs.toString().contains("boom-42"));
	}

	@Test
	public void backInTheWizardExitsTheApp() {
		WizardSicherActivity wizard = Robolectric.buildActivity(WizardSicherActivity.class).setup().get();
		wizard.onBackPressed();

		assertTrue(ExitApplicationProcessor.getInstance().isExitState());
		assertTrue(wizard.isFinishing());
		assertTrue(Robolectric.buildActivity(AboutActivity.class).setup().get().isFinishing());
		// Advances the paused main looper 2 seconds so that the delayed kill runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
