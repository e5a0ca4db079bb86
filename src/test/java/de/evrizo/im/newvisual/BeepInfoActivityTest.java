package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Own account info from the side menu: the number is shown; a new profile name is kept (resync: BeepInfoResyncTest); deactivation opens the wizard. */
@RunWith(RobolectricTestRunner.class)
public class BeepInfoActivityTest {

	@Test
	public void sideMenuAccountShowsNumberAndKeepsNewName() {
		QaApp.account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup().get();
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 0, 0);
		Intent started = QaApp.nextStarted();
		assertEquals(BeepInfoActivity.class.getName(), started.getComponent().getClassName());

		BeepInfoActivity info = Robolectric.buildActivity(BeepInfoActivity.class, started).setup().get();
		assertEquals(QaApp.ME, ((TextView) info.findViewById(R.id.currentnumber)).getText().toString());
		((EditText) info.findViewById(R.id.beep_name)).setText("Maria Schulz");
		info.findViewById(R.id.buttonSave).performClick();

		assertEquals("Maria Schulz", IMplusApp.getTransport().getBeepDescriptors().firstElement().getScreen());
		boolean stored = false;
		for (java.util.Hashtable<String, String> account : TransportSettings.getInstance().loadAllAcounts())
			stored |= "Maria Schulz".equals(account.get("screen"));
		assertEquals(true, stored);
	}

	@Test
	public void deactivationOpensTheWizard() throws Exception {
		ChatTestSupport.gate();
		QaApp.account();
		BeepInfoActivity info = Robolectric.buildActivity(BeepInfoActivity.class).setup().get();
		info.onOptionsItemSelected(new RoboMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the gate's answer once it has dropped the account
		IMplusApp.getTransport().receiveResponse("UnregAck tr(S) lgn(" + QaApp.ME + ")");
		QaApp.idle();
		assertEquals(WizardSicherActivity.class.getName(), QaApp.nextStarted().getComponent().getClassName());
	}
}
