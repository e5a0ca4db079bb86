package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import de.evrizo.im.net.URLProvider;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug screen's gate choice: a custom gate typed in is kept and used for the next connection. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@Test
	public void customGateIsKeptOnBack() {
		// reached from the about screen, which is then the active screen
		Robolectric.buildActivity(AboutActivity.class).setup();
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		Spinner gates = (Spinner) debug.findViewById(R.id.servers);
		int custom = gates.getAdapter().getCount() - 1;
		gates.setSelection(custom);
		QaApp.idle();
		((EditText) debug.findViewById(R.id.connectcustomgateip)).setText("127.0.0.1");
		((EditText) debug.findViewById(R.id.connectcustomport)).setText("40123");

		debug.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(custom, SettingsManager.getIntProperty("CONNECT_VIA", 0));
		assertEquals("127.0.0.1", SettingsManager.getStringProperty("customgateurl", ""));
		assertEquals(40123, SettingsManager.getIntProperty("customgateport", 0));
		assertEquals("127.0.0.1", URLProvider.getGateURLS()[custom][0]);
	}
}
