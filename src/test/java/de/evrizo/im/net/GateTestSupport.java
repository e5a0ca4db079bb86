package de.evrizo.im.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.evrizo.gate.GateServer;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.QaApp;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;

/**
 * Shared setup of the gate tests: one stand-in gate for the run, the app's settings pointed at
 * it, a recording NetListener and a raw second client. After each test the app leaves the gate
 * and the raw clients close, so nothing reaches later tests.
 */
abstract class GateTestSupport {

	private static GateServer gate;
	private static final AtomicInteger numbers = new AtomicInteger(100000);
	private static final List<RawClient> clients = new ArrayList<RawClient>();

	@After
	public void leaveGate() throws IOException {
		TransportManager tm = IMplusApp.getTransport();
		tm.disconnectAllFromUI();
		// the database outlives the test's app; later tests must not find these accounts
		for (TransportDescriptor td : new ArrayList<TransportDescriptor>(tm.getDescriptors().values()))
			TransportSettings.deleteAccount(td.getTrID(), td.getLogin());
		for (RawClient c : clients)
			c.close();
		clients.clear();
	}

	static synchronized GateServer gate() throws IOException {
		if (gate == null) {
			gate = new GateServer(0, 0);
			gate.start();
		}
		return gate;
	}

	static String newPhone() {
		return "+4930" + numbers.incrementAndGet();
	}

	/** Points the app at the stand-in through its own settings (as the debug screen does). */
	static TransportManager app() throws IOException {
		SettingsManager.setIntProperty("CONNECT_VIA", 6);
		SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
		SettingsManager.setIntProperty("customgateport", gate().getTcpPort());
		SettingsManager.setStringProperty("customavatarport", String.valueOf(gate().getHttpPort()));
		SettingsManager.setBooleanProperty("connectbyssl", false);
		URLProvider.getGateURLS()[6][0] = "127.0.0.1";
		return IMplusApp.getTransport();
	}

	/** Records the events the app's NetListeners get, as short strings. */
	static class Events extends NetListener {
		final List<String> seen = new ArrayList<String>();
		final List<Message> messages = new ArrayList<Message>();

		private synchronized void add(String e) { seen.add(e); }
		public void setRealLogin(String login, boolean activated) { add("realLogin " + login + " " + activated); }
		public void connectionSuccessful(char tr, String login, byte st) { add("connected " + login); }
		public void connectionFailed(char tr, String login, String msg, boolean re, int code, String url) { add("failed " + login + " " + code); }
		public void contactListElementReceived(ContactListElement cle) { add("cle " + cle.getID() + " " + cle.getName()); }
		public void contactListElementEndReceived(TransportDescriptor td) { add("cleEnd"); }
		public void statusChanged(TransportDescriptor td, String key, byte st, String psm, String dn, boolean conn) {
			add("status " + ContactListElement.getIdFromContactKey(key) + " " + st + " " + psm);
		}
		public void endStatusListReceived(char tr, String login) { add("statusEnd " + login); }
		public void messageReceived(Message m, char tr, String login, String dlg, boolean push) {
			synchronized (this) { messages.add(m); }
			add("msg " + m.getText());
		}
		public void messageStatusReceived(String id, String key, int st) { add("msgStatus " + id + " " + st); }
		public void securedKeyAckReceived(char tr, String login, String hash) { add("keyAck " + login); }
		public void typingStarted(char tr, String login, String user, String dlg) { add("typing " + user + " " + dlg); }
		public void typingFinished(char tr, String login, String user, String dlg) { add("typingStop " + user + " " + dlg); }
		public void userInfoReceived(UserInfo info) { add("userInfo " + info.getKey()); }
		public void elementJoined(ContactListElement cle, String key, boolean was, long ts) { add("joined " + cle.getID()); }
		public void elementLeft(ContactListElement cle, String key, boolean kicked, long ts) { add("left " + key + " " + kicked); }
		public void chatTopicChanged(String topic, String key) { add("topic " + topic); }
		public void securedConferenceCreated(char tr, String login, String screen) { add("confCreated " + login); }

		/** Waits (running the main looper) for an event starting with prefix. */
		String await(String prefix) {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				synchronized (this) {
					for (String e : seen)
						if (e.startsWith(prefix))
							return e;
				}
				sleep(20);
			}
			fail("no event " + prefix + " in " + seen);
			return null;
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Registers the app's account as the wizard does (BeepAccountCreator on the gate's answers),
	 * confirms the code the gate made and waits for the login.
	 */
	static String registerApp(TransportManager tm, Events ev) throws IOException {
		String phone = newPhone();
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.clearState();
		creator.createNewBeepAccount('S', phone, "DE", false);
		tm.sendBeepRegisterRequest('S', phone, "DE", false);
		ev.await("realLogin " + phone + " false");
		creator.setLogin(phone);
		creator.accountCreated();
		tm.confirmBeepRegistration('S', phone, gate().lastCode(phone));
		ev.await("connected " + phone);
		return phone;
	}

	/** A second account: a plain client of the gate speaking Poster frames. */
	static class RawClient {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final String phone = newPhone();
		/** The ciphers of this account's own device. */
		private final SecureEncryptorDecryptor device = new SecureEncryptorDecryptor();
		private int sent;

		RawClient() throws IOException {
			socket = new Socket("127.0.0.1", gate().getTcpPort());
			clients.add(this);
			socket.setSoTimeout(30000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			send("Id ver(1) plt(test) inst() br(TEST) ");
			await("Id");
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
				while (in.read() != 252) {
				}
				in.readByte();
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				String cmd = new String(b, "UTF-8");
				if (cmd.startsWith(prefix))
					return new ProtocolCommand(cmd);
			}
		}

		/** Reads frames until a command name with param = value. */
		ProtocolCommand await(String name, String param, String value) throws IOException {
			while (true) {
				ProtocolCommand c = await(name + " ");
				if (value.equals(String.valueOf(c.getParam(param))))
					return c;
			}
		}

		/** Registers and confirms this number: logged in, no key yet. */
		void confirm() throws IOException {
			send("Reg tr(S) lgn(" + ProtocolCommand.escape(phone) + ") loc(DE) reassign(false)");
			await("RegAck");
			send("Confirm tr(S) lgn(" + ProtocolCommand.escape(phone) + ") pin(" + gate().lastCode(phone) + ")");
			await("Auth");
		}

		/** Publishes the app's own public key as this account's. */
		void putKey() throws IOException {
			send("PutKey tr(S) lgn(" + ProtocolCommand.escape(phone) + ") data("
					+ ProtocolCommand.escape(IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString()) + ")");
			await("SetKeyAck");
		}

		/** Registers, confirms and logs in with the app's own public key and this phone book. */
		void register(String... bookRecords) throws IOException {
			confirm();
			putKey();
			StringBuilder data = new StringBuilder();
			for (String r : bookRecords)
				data.append(data.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(r, "UTF-8"));
			send("SyncCL tr(S) lgn(" + ProtocolCommand.escape(phone) + ") partial(false) src(test) data(" + ProtocolCommand.escape(data.toString()) + ")");
			await("Cle tr(S) lgn(" + ProtocolCommand.escape(phone) + ") end(true)");
		}

		/** A message for the app's account, encrypted for it as the app encrypts (on this device). */
		void sendMessage(String to, String text) throws IOException {
			ContactListElement app = new ContactListElement('S', to, phone, false);
			IMplusApp.getBeepKeyManager().addOrReplacePublicKeyForContact(app, IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString(), "h");
			String enc = device.encryptMessageForUser(app, null, text, null, false, SecureEncryptorDecryptor.MessageType.TYPE_TEXT, null);
			send("Msg tr(S) id(" + ProtocolCommand.escape(to) + ") msgId(B-" + ++sent + ") text(" + ProtocolCommand.escape(enc) + ") lgn(" + ProtocolCommand.escape(phone) + ")");
		}

		/** Reads the next message for this client and decrypts it with the (shared) device key. */
		void close() throws IOException {
			socket.close();
		}
	}

	/** The app's account and a raw second account, each in the other's phone book. */
	static class Pair {
		final TransportManager tm;
		final Events ev = new Events();
		final String a;
		final RawClient b;

		Pair() throws Exception {
			tm = app();
			tm.addNetListener(ev);
			a = registerApp(tm, ev);
			b = new RawClient();
			b.register(a + "|Alice");
			QaApp.addressBook("Bob", b.phone);
			tm.sendBeepContactList('S', a, false, "test");
			ev.await("cle " + b.phone + " Bob");
			String key = ContactListElement.getCLEKey('S', b.phone, a);
			for (int i = 0; i < 500 && !IMplusApp.getBeepKeyManager().hasKeyForUser(key); i++)
				sleep(20);
		}

		ContactListElement bob() {
			return IMplusApp.getContactList().get(ContactListElement.getCLEKey('S', b.phone, a));
		}
	}
}
