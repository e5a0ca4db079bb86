package de.evrizo.sicher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false):
 * does what the app's host does. It starts the stand-in gate of stubs/ as its own process, points
 * the app's gate settings at it before the app starts, starts the app from its launcher intent and
 * follows the screens the app opens by itself: a PNG of each in target/screens/ and its texts on
 * stdout. The name is no test name, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.HostApp.class)
public class StartApp {

	private static Process gate;

	/** The app, whose gate settings the host sets (as DebugActivity does) before it starts. */
	public static class HostApp extends IMplusApp {
		@Override
		public void onCreate() {
			int[] ports = startGate();
			// before URLProvider loads: it reads the custom gate address once
			SettingsManager.setStringProperty(SettingsManager.CUSTOM_GATE_URL, "127.0.0.1");
			SettingsManager.setIntProperty(SettingsManager.CONNECT_VIA, URLProvider.URL_CHOICE_LABELS.length - 1);
			SettingsManager.setIntProperty(SettingsManager.CUSTOM_GATE_PORT, ports[0]);
			SettingsManager.setStringProperty("customavatarport", String.valueOf(ports[1]));
			// files and history go to the stand-in's HTTP side too, as in the tests
			SettingsManager.setStringProperty(SettingsManager.CUSTOM_UPLOAD_URL, "http://127.0.0.1:" + ports[1] + "/put.php");
			SettingsManager.setStringProperty(SettingsManager.CUSTOM_HISTORY_HOST, "http://127.0.0.1:" + ports[1]);
			SettingsManager.setBooleanProperty(SettingsManager.KEY_SSL_CONNECTION, false);
			super.onCreate();
		}
	}

	/** java -cp ../stubs/target/classes de.evrizo.gate.GateServer 0 0; answers its tcp and http ports. */
	static synchronized int[] startGate() {
		try {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			gate = new ProcessBuilder(java, "-cp", "../stubs/target/classes", "de.evrizo.gate.GateServer", "0", "0").redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(gate.getInputStream(), "UTF-8"));
			String line = out.readLine();
			System.out.println(line);
			Matcher m = Pattern.compile("tcp (\\d+) http (\\d+)").matcher(String.valueOf(line));
			if (!m.find())
				throw new IllegalStateException("gate did not start: " + line);
			Thread echo = new Thread() {
				public void run() {
					try {
						String l;
						while ((l = out.readLine()) != null)
							System.out.println(l);
					} catch (Exception e) {
						// gate stopped
					}
				}
			};
			echo.setDaemon(true);
			echo.start();
			return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@AfterClass
	public static void stopGate() {
		if (gate != null)
			gate.destroy();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		new File("target/screens").mkdirs();
		for (int n = 1; intent != null && n <= 10; n++) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
				System.out.println("SCREEN (outside the app) " + intent);
				break;
			}
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.isFinishing()) {
				System.out.println("SCREEN " + n + " " + screen.getSimpleName() + " (closed at once)");
			} else {
				View root = activity.getWindow().getDecorView();
				String png = "target/screens/" + n + "-" + screen.getSimpleName() + ".png";
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (FileOutputStream o = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
				}
				System.out.println("SCREEN " + n + " " + screen.getSimpleName() + " -> " + png);
				printTexts(root);
			}
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  | " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
