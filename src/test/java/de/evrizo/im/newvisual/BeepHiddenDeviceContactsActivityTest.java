package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The side menu lists the device's hidden contacts, sorted by name. */
@RunWith(RobolectricTestRunner.class)
public class BeepHiddenDeviceContactsActivityTest {

	@Test
	public void sideMenuListsHiddenDeviceContactsByName() {
		QaApp.account();
		QaApp.addressBook("dora", "+4915222", "Carla", "+4915111");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup().get();
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 1, 1);
		Intent started = QaApp.nextStarted();
		assertEquals(BeepHiddenDeviceContactsActivity.class.getName(), started.getComponent().getClassName());

		BeepHiddenDeviceContactsActivity hidden = Robolectric.buildActivity(BeepHiddenDeviceContactsActivity.class, started).setup().get();
		ListView people = (ListView) hidden.findViewById(R.id.lstUsers);
		for (int i = 0; i < 50 && people.getChildCount() < 2; i++)
			QaApp.idle();
		String shown = QaApp.texts(people);
		assertTrue(shown, shown.indexOf("Carla") >= 0 && shown.indexOf("Carla") < shown.indexOf("dora"));
	}
}
