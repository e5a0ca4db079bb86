package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import de.evrizo.gate.GateServer;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wizard as a first start shows it: the app (WizardApp) with its gate settings pointed at the
 * stand-in gate before it starts, the SIM of a German phone, MainActivity from the launcher handing
 * over to WizardSicherActivity.
 */
class WizardTestSupport {

	private static GateServer gate;

	/** The app with its gate settings set before it starts (as the debug screen sets them). */
	public static class WizardApp extends IMplusApp {
		@Override
		public void onCreate() {
			SettingsManager.setIntProperty(SettingsManager.CONNECT_VIA, URLProvider.URL_CHOICE_LABELS.length - 1);
			SettingsManager.setStringProperty(SettingsManager.CUSTOM_GATE_URL, "127.0.0.1");
			SettingsManager.setIntProperty(SettingsManager.CUSTOM_GATE_PORT, gate().getTcpPort());
			SettingsManager.setStringProperty("customavatarport", String.valueOf(gate().getHttpPort()));
			SettingsManager.setBooleanProperty(SettingsManager.KEY_SSL_CONNECTION, false);
			super.onCreate();
		}
	}

	static synchronized GateServer gate() {
		if (gate == null) {
			try {
				gate = new GateServer(0, 0);
				gate.start();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return gate;
	}

	/** Launcher -> MainActivity -> the wizard it starts on a first start. */
	static WizardSicherActivity startWizard() {
		return startWizardController().get();
	}

	static ActivityController<WizardSicherActivity> startWizardController() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("de");
		Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup();
		Intent next = QaApp.nextStarted();
		assertEquals(WizardSicherActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WizardSicherActivity.class, next).setup();
	}

	static Fragment step(WizardSicherActivity wizard) {
		return wizard.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Runs the looper (and its clock) until the wizard shows the given step. */
	static <F extends Fragment> F awaitStep(final WizardSicherActivity wizard, final Class<F> step) {
		await("step " + step.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = step(wizard);
				return step.isInstance(f) && f.isResumed();
			}
		});
		return step.cast(step(wizard));
	}

	/**
	 * Types the SMS code into step 2. The gate's answer reaches the app after the screen changed,
	 * as over a network: the app's listeners are held until the wizard shows step 3.
	 */
	static void typeCode(WizardSicherActivity wizard, String code) {
		synchronized (IMplusApp.getTransport().getListeners()) {
			((EditText) wizard.findViewById(R.id.activationcode)).setText(code);
			awaitStep(wizard, WizardStep3InfoFragment.class);
		}
	}

	/** Step 1 with the number (after +49), the confirm dialog, step 2 with the gate's code; waits for step 5. */
	static void register(WizardSicherActivity wizard, String number) {
		awaitStep(wizard, WizardStep1SetPhoneFragment.class);
		((EditText) wizard.findViewById(R.id.phonenumber)).setText(number);
		wizard.findViewById(R.id.buttonDone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		awaitStep(wizard, WizardStep2ConfirmationCodeFragment.class);
		typeCode(wizard, gate().lastCode("+49" + number));
		awaitStep(wizard, WizardStep5PasscodeFragment.class);
		// step 3 goes on twice (account registered, then the login's key check): step 5 comes twice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		awaitStep(wizard, WizardStep5PasscodeFragment.class);
	}

	/** Step 5 with a passcode; waits for step 4. */
	static void setPasscode(WizardSicherActivity wizard, String passcode) {
		((EditText) wizard.findViewById(R.id.new_passcode)).setText(passcode);
		((EditText) wizard.findViewById(R.id.confirm_passcode)).setText(passcode);
		wizard.findViewById(R.id.set_passcode_button).performClick();
		awaitStep(wizard, WizardStep4KeyCreationFragment.class);
	}

	/** Runs the main looper, 100 ms of clock a round, while the gate and the app's threads work. */
	static void await(String what, Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end)
					fail("no " + what);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A second account: a plain client of the gate speaking Poster frames. */
	static class RawClient {
		final String phone;
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		/** Registers phone at the gate and publishes keyXml as its key. */
		RawClient(String phone, String keyXml) throws IOException {
			this.phone = phone;
			socket = new Socket("127.0.0.1", gate().getTcpPort());
			socket.setSoTimeout(15000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			send("Id ver(1) plt(test) inst() br(TEST) ");
			await("Id");
			send("Reg tr(S) lgn(" + ProtocolCommand.escape(phone) + ") loc(DE) reassign(false)");
			await("RegAck");
			send("Confirm tr(S) lgn(" + ProtocolCommand.escape(phone) + ") pin(" + gate().lastCode(phone) + ")");
			await("Auth");
			send("PutKey tr(S) lgn(" + ProtocolCommand.escape(phone) + ") data(" + ProtocolCommand.escape(keyXml) + ")");
			await("SetKeyAck");
		}

		void send(String cmd) throws IOException {
			byte[] b = cmd.getBytes("UTF-8");
			out.writeByte(252);
			out.writeByte(1);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		/** Reads frames until one whose command starts with prefix. */
		ProtocolCommand await(String prefix) throws IOException {
			while (true) {
				int ch;
				while ((ch = in.read()) != 252)
					if (ch < 0)
						throw new IOException("gate closed");
				in.readByte();
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				String cmd = new String(b, "UTF-8");
				if (cmd.startsWith(prefix))
					return new ProtocolCommand(cmd);
			}
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
