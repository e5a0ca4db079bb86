package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.GateConnectErrorAlert;
import de.evrizo.im.newvisual.WizardSicherActivity;
import de.evrizo.im.newvisual.WizardStep1SetPhoneFragment;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Failures the gate sends, and a gate that stays unreachable, reach the user as the error
 * notification; its screen reconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest extends ChatScreenSupport {

	@Test
	public void aGateFailureIsNotifiedAndItsScreenReconnects() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String phone = registerApp(tm, ev);
		ev.seen.clear();
		String code = gate().lastCode(phone);
		tm.confirmBeepRegistration('S', phone, "0000".equals(code) ? "1111" : "0000");
		ev.await("failed " + phone + " 44");
		assertFalse(tm.isConnected('S', phone));

		Intent open = shadowOf(awaitNotification(4370 + "S".hashCode() + phone.hashCode()).contentIntent).getSavedIntent();
		ConnErrorActivity screen = Robolectric.buildActivity(ConnErrorActivity.class, open).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.error_msg_textview)).getText().toString().endsWith("wrong confirmation code"));
		Button reconnect = (Button) screen.findViewById(R.id.ok_but);
		assertEquals(screen.getString(R.string.reconnect), reconnect.getText().toString());
		reconnect.performClick();
		assertTrue(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ev.await("connected " + phone);
	}

	@Test
	public void anAccountTakenByAnotherDeviceSendsTheChatToTheWizard() throws Exception {
		Pair p = new Pair();
		ChatFragmentActivity chat = openChat(TransportManager.findAndUpdateDialogProperties(p.bob(), null));
		RawClient other = new RawClient();
		other.send("Reg tr(S) lgn(" + ProtocolCommand.escape(p.a) + ") loc(DE) reassign(true)");
		other.await("RegAck");
		other.send("Confirm tr(S) lgn(" + ProtocolCommand.escape(p.a) + ") pin(" + gate().lastCode(p.a) + ")");
		p.ev.await("failed " + p.a + " 2");
		settle();

		assertTrue(chat.isFinishing());
		assertEquals(WizardSicherActivity.class.getName(), nextStarted().getComponent().getClassName());
		Notification n = awaitNotification(4370);
		assertEquals(chat.getString(R.string.beep_used_onanotherdevice, p.a), n.tickerText.toString());
		assertEquals(WizardSicherActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(WizardStep1SetPhoneFragment.class.getName(), SettingsManager.getStringProperty(SettingsManager.KEY_BEEP_WIZARD_STATE, ""));
		assertFalse(SettingsManager.getBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED));
	}

	@Test
	public void anUnknownAccountIsSentBackToThePhoneStep() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String phone = newPhone();
		Hashtable<String, String> account = new Hashtable<String, String>();
		account.put("tr", "S");
		account.put("login", phone);
		tm.addNewTransport(account);
		tm.startConnecting('S', phone);
		ev.await("failed " + phone + " 3");

		Notification n = awaitNotification(4370);
		assertTrue(n.tickerText.toString().startsWith(RuntimeEnvironment.getApplication().getString(R.string.autorization_failed)));
		assertEquals(WizardSicherActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(WizardStep1SetPhoneFragment.class.getName(), SettingsManager.getStringProperty(SettingsManager.KEY_BEEP_WIZARD_STATE, ""));
	}

	@Test
	public void anUnreachableGateEndsInTheCriticalErrorWhoseReconnectLogsIn() throws Exception {
		TransportManager tm = app();
		Events ev = new Events();
		tm.addNetListener(ev);
		String phone = registerApp(tm, ev);
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.setAutoConnect(true);
		creator.accountRegistered();
		ev.await("userInfo");
		int port = gate().getTcpPort();
		ServerSocket dead = new ServerSocket(0);
		SettingsManager.setIntProperty("customgateport", dead.getLocalPort());
		dead.close();
		// the last of the Poster's 100 attempts
		Field attempts = Poster.class.getDeclaredField("attempts");
		attempts.setAccessible(true);
		attempts.setInt(null, 99);
		ev.seen.clear();
		tm.getPoster().closeConnection();

		Intent open = shadowOf(awaitNotification(4370).contentIntent).getSavedIntent();
		assertFalse(tm.isConnected('S', phone));
		assertEquals(null, tm.getPoster());
		GateConnectErrorAlert alert = Robolectric.buildActivity(GateConnectErrorAlert.class, open).setup().get();
		assertEquals(alert.getString(R.string._cant_connect_to_server),
				((TextView) alert.findViewById(R.id.gate_error_msg_textview)).getText().toString());
		SettingsManager.setIntProperty("customgateport", port);
		alert.findViewById(R.id.reconnect_but).performClick();
		assertTrue(alert.isFinishing());
		ev.await("connected " + phone);
	}

	static Notification awaitNotification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 500; i++) {
			settle();
			Notification n = shadowOf(nm).getNotification(id);
			if (n != null)
				return n;
		}
		throw new AssertionError("no notification " + id);
	}
}
