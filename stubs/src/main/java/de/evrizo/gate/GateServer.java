/*
 * Stand-in gate server for tests and local runs (not the real gate): speaks the app's frames and
 * commands on a loopback TCP port and its HTTP services on a second port. The wire forms are in
 * stubs/README.md ("Gate wire forms"). Run: java -cp stubs/target/classes de.evrizo.gate.GateServer TCPPORT HTTPPORT
 */
package de.evrizo.gate;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class GateServer {

	static final String TR = "S";
	static final SecureRandom RND = new SecureRandom();

	static class Account {
		String login, inst, pin, key, keyHash, profile = "", status = "6", psm = "", htoken = hex(8);
		boolean confirmed;
		Session session;
		long lastSeen;
		byte[] avatar;
		String avatarHash;
		LinkedHashMap<String, String> book = new LinkedHashMap<String, String>();
		Set<String> peers = new HashSet<String>();
		Map<String, String> names = new HashMap<String, String>(); // contact -> name given by ContactRename
		Set<String> dropped = new HashSet<String>(), notify = new HashSet<String>(); // ContactDel; ContactNotif(true)
		List<String[]> queue = new ArrayList<String[]>(); // {command, from, to, msgId, dlgid}
		String tr = TR; // another tr: an XMPP account (the gate stands in for its server)
		Account(String login) { this.login = login; }
	}

	static class Conf {
		String id, topic, creator, tr = TR; // another tr: an XMPP room
		Set<String> members = new LinkedHashSet<String>();
	}

	/** A relayed message as kept for the history API: from, to, dlgid (or null), text, msgId. */
	static class Stored {
		String from, to, dlgid, text, msgId;
		long ts;
	}

	class Session implements Runnable {
		final Socket socket;
		DataOutputStream out;
		String sid, inst;
		final Set<String> logins = new HashSet<String>(), pending = new HashSet<String>();

		Session(Socket socket) { this.socket = socket; }

		public void run() {
			try {
				out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				String text;
				while ((text = readFrame(in)) != null) {
					if (text.length() > 0) handle(this, text);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		void send(String cmd) {
			byte[] b = cmd.getBytes(StandardCharsets.UTF_8);
			int type = 1;
			if (b.length > 16384) {
				Deflater d = new Deflater(Deflater.BEST_SPEED);
				d.setInput(b);
				d.finish();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				while (!d.finished()) bo.write(buf, 0, d.deflate(buf));
				d.end();
				b = bo.toByteArray();
				type = 2;
			}
			try {
				synchronized (this) {
					out.writeByte(252);
					out.writeByte(type);
					out.writeInt(b.length);
					out.write(b);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try { socket.close(); } catch (IOException e) { }
			synchronized (GateServer.this) {
				sessions.remove(this);
				for (String l : new ArrayList<String>(logins)) {
					Account a = accounts.get(l);
					if (a != null && a.session == this) logout(a);
				}
			}
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Conf> confs = new LinkedHashMap<String, Conf>();
	final List<Stored> history = new ArrayList<Stored>();
	final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> lastCodes = new ConcurrentHashMap<String, String>();
	private int tcpPort, httpPort, confSeq;
	private ServerSocket server;
	private GateHttp http;

	/** Ports 0 take free ones; see getTcpPort()/getHttpPort() after start(). */
	public GateServer(int tcpPort, int httpPort) {
		this.tcpPort = tcpPort;
		this.httpPort = httpPort;
	}

	public static void main(String[] args) throws IOException {
		GateServer g = new GateServer(args.length > 0 ? Integer.parseInt(args[0]) : 30000, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		g.start();
		System.out.println("GATE listening on 127.0.0.1 tcp " + g.getTcpPort() + " http " + g.getHttpPort());
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(tcpPort, 50, lo);
		tcpPort = server.getLocalPort();
		http = new GateHttp(this);
		httpPort = http.start(lo, httpPort);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Session s = new Session(server.accept());
						sessions.add(s);
						Thread st = new Thread(s, "gate-session");
						st.setDaemon(true);
						st.start();
					}
				} catch (IOException e) {
					// server closed
				}
			}
		}, "gate-accept");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try { server.close(); } catch (IOException e) { }
		http.stop();
		for (Session s : sessions) s.close();
	}

	public int getTcpPort() { return tcpPort; }

	public int getHttpPort() { return httpPort; }

	/** The last confirmation code made for this phone number, or null. */
	public String lastCode(String phone) { return lastCodes.get(phone); }

	// ---- frames and commands ----

	static String readFrame(DataInputStream in) throws IOException {
		int ch;
		while ((ch = in.read()) != 252) {
			if (ch == -1) return null;
		}
		int type = in.readByte();
		int len = in.readInt();
		if (type <= 0 || len <= 0) throw new IOException("bad frame");
		byte[] b = new byte[len];
		in.readFully(b);
		if (type == 1) return new String(b, StandardCharsets.UTF_8);
		if (type != 2) return "";
		Inflater inf = new Inflater();
		inf.setInput(b);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) throw new IOException("truncated zlib frame");
				bo.write(buf, 0, n);
			}
		} catch (java.util.zip.DataFormatException e) {
			throw new IOException(e);
		} finally {
			inf.end();
		}
		return new String(bo.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Parses "Name p(v) q(w)" with ProtocolCommand's escapes; the name goes under key "". */
	static Map<String, String> parse(String c) {
		Map<String, String> p = new HashMap<String, String>();
		int i = 0, n = c.length();
		while (i < n && Character.isLetter(c.charAt(i))) i++;
		p.put("", c.substring(0, i));
		while (true) {
			while (i < n && c.charAt(i) == ' ') i++;
			if (i >= n) return p;
			int s = i;
			while (i < n && Character.isLetterOrDigit(c.charAt(i))) i++;
			String name = c.substring(s, i);
			if (i >= n || c.charAt(i++) != '(') throw new IllegalArgumentException("'(' expected at " + i);
			StringBuilder v = new StringBuilder();
			while (true) {
				if (i >= n) throw new IllegalArgumentException("')' expected");
				char ch = c.charAt(i++);
				if (ch == ')') break;
				if (ch == '\\') {
					char e = i < n ? c.charAt(i++) : 0;
					switch (e) {
						case '(': case ')': case '\\': v.append(e); break;
						case 'l': v.append('|'); break;
						case 'r': v.append('\r'); break;
						case 'n': v.append('\n'); break;
						default: throw new IllegalArgumentException("bad escape at " + i);
					}
				} else {
					v.append(ch);
				}
			}
			p.put(name, v.toString());
		}
	}

	static String esc(String s) {
		StringBuilder r = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case ')': r.append("\\)"); break;
				case '(': r.append("\\("); break;
				case '|': r.append("\\l"); break;
				case '\r': r.append("\\r"); break;
				case '\n': r.append("\\n"); break;
				case '\\': r.append("\\\\"); break;
				default: r.append(c);
			}
		}
		return r.toString();
	}

	/** cmd("Msg", "tr", "S", "lgn", x, ...); pairs with a null value are left out. */
	static String cmd(String name, Object... kv) {
		StringBuilder b = new StringBuilder(name);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) b.append(' ').append(kv[i]).append('(').append(esc(String.valueOf(kv[i + 1]))).append(')');
		}
		return b.toString();
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		return toHex(b);
	}

	static String toHex(byte[] b) {
		StringBuilder r = new StringBuilder();
		for (byte x : b) r.append(String.format("%02x", x));
		return r.toString();
	}

	static String sha1(byte[] b) {
		try {
			return toHex(MessageDigest.getInstance("SHA-1").digest(b));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String sha1(String s) { return sha1(s.getBytes(StandardCharsets.UTF_8)); }

	static String enc(String s) {
		try { return URLEncoder.encode(s, "UTF-8"); } catch (IOException e) { throw new RuntimeException(e); }
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	/** A book number matches a registered one when the digits agree; "00" is dropped, and one leading "0" means "ends with the rest". */
	static boolean sameNumber(String book, String reg) {
		String d = book.replaceAll("\\D", ""), r = reg.replaceAll("\\D", "");
		if (d.startsWith("00")) d = d.substring(2);
		else if (d.startsWith("0") && d.length() > 6) return r.endsWith(d.substring(1));
		return d.length() > 0 && d.equals(r);
	}

	// ---- the gate's work ----

	synchronized void handle(Session s, String text) {
		Map<String, String> p;
		try {
			p = parse(text);
		} catch (IllegalArgumentException e) {
			System.out.println("GATE bad command (" + e.getMessage() + "): " + text);
			return;
		}
		String name = p.get(""), l = p.get("lgn");
		long now = System.currentTimeMillis();
		if ("Id".equals(name)) {
			s.inst = p.get("inst") == null || p.get("inst").isEmpty() ? "i" + hex(8) : p.get("inst");
			s.sid = hex(16);
			s.send(cmd("Id", "sid", s.sid, "inst", s.inst, "timeUTC", now));
			return;
		}
		if ("Reg".equals(name)) {
			if (l == null || !l.matches("\\+\\d{6,15}")) {
				fail(s, l, 8, "invalid phone number");
				return;
			}
			Account a = accounts.get(l);
			if (a != null && a.confirmed && !"true".equals(p.get("reassign"))) {
				if (a.inst != null && a.inst.equals(s.inst)) {
					s.pending.add(l);
					s.send(cmd("RegAck", "tr", TR, "lgn", l, "auth", "true"));
				} else {
					fail(s, l, 43, "number registered on another device");
				}
				return;
			}
			if (a == null) accounts.put(l, a = new Account(l));
			a.pin = String.format("%04d", RND.nextInt(10000));
			lastCodes.put(l, a.pin);
			System.out.println("GATE code " + l + " " + a.pin);
			s.pending.add(l);
			s.send(cmd("RegAck", "tr", TR, "lgn", l, "auth", "false"));
			return;
		}
		if ("Confirm".equals(name)) {
			Account a = l == null ? null : accounts.get(l);
			if (a == null || a.pin == null || !a.pin.equals(p.get("pin"))) {
				fail(s, l, 44, "wrong confirmation code");
				return;
			}
			a.pin = null;
			boolean isNew = !a.confirmed;
			a.confirmed = true;
			if (a.session != null && a.session != s && (a.inst == null || !a.inst.equals(s.inst))) {
				a.session.send(cmd("Fail", "tr", TR, "lgn", l, "code", 2, "rsn", "account used on another device"));
				logout(a);
			}
			a.inst = s.inst;
			login(s, a, "1", "");
			if (isNew) announce(a);
			return;
		}
		if ("Login".equals(name)) {
			Account a = l == null ? null : accounts.get(l);
			if (a == null && l != null && p.get("tr") != null && !TR.equals(p.get("tr"))) {
				accounts.put(l, a = new Account(l)); // XMPP: any password
				a.tr = p.get("tr");
				a.confirmed = true;
			}
			if (a == null || !a.confirmed) {
				fail(s, l, 3, "unknown account");
				return;
			}
			login(s, a, p.containsKey("st") ? p.get("st") : "1", p.containsKey("psm") ? p.get("psm") : "");
			return;
		}
		if ("Nop".equals(name) || "Mode".equals(name)) return;
		Account a = l == null ? null : accounts.get(l);
		if ("SyncCL".equals(name) && a != null && (a.session == s || s.pending.contains(l))) {
			if (!"true".equals(p.get("partial"))) a.book.clear();
			String data = p.get("data");
			if (data != null && data.length() > 0) {
				for (String rec : data.split("&")) {
					String[] f = dec(rec).split("\\|", 2);
					if (f[0].length() > 0) a.book.put(f[0], f.length > 1 ? f[1] : f[0]);
				}
			}
			sendContacts(s, a, false);
			return;
		}
		if (a == null || a.session != s) {
			s.send(cmd("Err", "tr", TR, "lgn", l, "code", 12, "desc", "account not logged in on this session"));
			return;
		}
		String id = p.get("id"), d = p.get("dlgid");
		Conf c = d == null ? null : confs.get(d);
		Account t = id == null ? null : accounts.get(id);
		switch (name) {
			case "Logout":
				logout(a);
				break;
			case "St":
				a.status = p.containsKey("st") ? p.get("st") : a.status;
				a.psm = p.containsKey("psm") ? p.get("psm") : a.psm;
				broadcastStatus(a);
				break;
			case "Msg": {
				String m = p.get("msgId");
				boolean ok = t != null && t.confirmed && (d == null || (c != null && c.members.contains(l) && c.members.contains(id)));
				s.send(cmd("MsgStatus", "tr", a.tr, "lgn", l, "id", id, "msgId", m, "dlgid", d, "st", ok ? "ack" : "failed"));
				if (!ok) break;
				Stored h = new Stored();
				h.from = l; h.to = id; h.dlgid = d; h.text = p.get("text"); h.msgId = m; h.ts = now;
				history.add(h);
				if (d == null) {
					a.peers.add(id);
					t.peers.add(l);
				}
				String[] q = { cmd("Msg", "tr", t.tr, "lgn", id, "id", l, "msgId", m, "time", now, "dlgid", d, "text", h.text), l, id, m, d };
				if (t.session != null) deliver(q);
				else t.queue.add(q);
				break;
			}
			case "Typing":
				String stop = "true".equals(p.get("stop")) ? "true" : "false";
				if (d != null) {
					if (c == null || !c.members.contains(l)) break;
					for (String mb : c.members) {
						Account x = accounts.get(mb);
						if (!mb.equals(l) && x != null && x.session != null)
							x.session.send(cmd("Typing", "tr", TR, "lgn", mb, "id", l, "dlgid", d, "stop", stop));
					}
				} else if (t != null && t.session != null && hasContact(t, l)) {
					t.session.send(cmd("Typing", "tr", TR, "lgn", id, "id", l, "stop", stop));
				}
				break;
			case "PutKey": {
				a.key = p.get("data");
				a.keyHash = keyHash(a.key == null ? "" : a.key);
				s.send(cmd("SetKeyAck", "tr", TR, "lgn", l, "hash", a.keyHash));
				for (Account x : watchers(a))
					x.session.send(cmd("SetKey", "tr", TR, "lgn", x.login, "id", l, "hash", a.keyHash, "data", a.key));
				break;
			}
			case "GetKey":
				if (t == null || t.key == null) err(s, l, "id", id, 31, "no key for this user");
				else s.send(cmd("SetKey", "tr", TR, "lgn", l, "id", id, "hash", t.keyHash, "data", t.key));
				break;
			case "CheckKey":
				s.send(cmd("KeyHash", "tr", TR, "lgn", l, "id", id, "hash", t == null || t.keyHash == null ? "" : t.keyHash));
				break;
			case "SetInfo":
				a.profile = p.containsKey("data") ? p.get("data") : "";
				s.send(cmd("UserInfo", "tr", TR, "lgn", l, "id", l, "ack", "true", "infoMap", a.profile));
				break;
			case "GetInfo": {
				String map = "";
				if (t != null) map = (t.profile.isEmpty() ? "" : t.profile + "&") + "lastSeen=" + (t.session != null ? now : t.lastSeen);
				s.send(cmd("UserInfo", "tr", TR, "lgn", l, "id", id, "infoMap", map));
				break;
			}
			case "Unreg": {
				List<Account> w = watchers(a);
				for (Conf cf : new ArrayList<Conf>(confs.values()))
					if (cf.members.contains(l)) leave(cf, l, null, now);
				logout(a);
				accounts.remove(l);
				s.send(cmd("UnregAck", "tr", TR, "lgn", l));
				for (Account x : w) if (x.session != null) x.session.send(cmd("Rem", "tr", TR, "lgn", x.login, "id", l));
				break;
			}
			case "ConfCreate": {
				Conf cf = new Conf();
				cf.id = "c" + (++confSeq) + "-" + hex(3);
				cf.topic = p.containsKey("text") ? p.get("text") : "";
				cf.creator = l;
				cf.members.add(l);
				cf.members.addAll(logins(p.get("data")));
				confs.put(cf.id, cf);
				for (String mb : cf.members) sendTo(mb, invite(cf, mb, l));
				break;
			}
			case "ConfInvite": {
				if (c == null || !c.members.contains(l)) { err(s, l, "dlgid", d, 31, "not a member of this conference"); break; }
				Set<String> before = new LinkedHashSet<String>(c.members);
				for (String nw : logins(p.get("data"))) {
					if (!c.members.add(nw)) continue;
					sendTo(nw, invite(c, nw, l));
					for (String mb : before)
						sendTo(mb, cmd("Join", "tr", c.tr, "lgn", mb, "dlgid", d, "id", nw, "nick", nick(nw), "time", now, "actorId", l));
				}
				break;
			}
			case "RoomCreate": {
				Conf cf = new Conf();
				cf.topic = p.containsKey("text") ? p.get("text") : "";
				cf.id = (cf.topic.isEmpty() ? "room" + (++confSeq) : cf.topic.replaceAll("\\s", "_")) + "@conference.gate";
				if (confs.containsKey(cf.id)) { err(s, l, "dlgid", cf.id, 31, "room exists"); break; }
				cf.tr = a.tr;
				cf.creator = l;
				cf.members.add(l);
				confs.put(cf.id, cf);
				s.send(invite(cf, l, l));
				break;
			}
			case "RoomJoin":
				if (c == null || TR.equals(c.tr)) { err(s, l, "dlgid", d, 31, "no such room"); break; }
				if (!c.members.add(l)) break;
				s.send(invite(c, l, l));
				for (String mb : c.members)
					if (!mb.equals(l)) sendTo(mb, cmd("Join", "tr", c.tr, "lgn", mb, "dlgid", d, "id", l, "nick", nick(l), "time", now, "actorId", l));
				break;
			case "RoomList": {
				String host = p.get("host"), room = p.get("room") == null ? "" : p.get("room").toLowerCase();
				int skip = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset")), n = 0;
				StringBuilder b = new StringBuilder();
				for (Conf cf : confs.values()) {
					if (TR.equals(cf.tr) || host != null && !host.isEmpty() && !cf.id.endsWith("@" + host)
							|| !(cf.id + " " + cf.topic).toLowerCase().contains(room) || n++ < skip || n > skip + 100) continue;
					b.append(b.length() > 0 ? "&" : "").append(enc(cf.id + "|" + (cf.topic.isEmpty() ? cf.id : cf.topic)));
				}
				s.send(cmd("DlgSync", "tr", a.tr, "lgn", l, "offset", skip, "data", b));
				break;
			}
			case "RoomDestroy":
				if (c == null || TR.equals(c.tr) || !l.equals(c.creator)) { err(s, l, "dlgid", d, 31, "not allowed"); break; }
				for (String mb : new ArrayList<String>(c.members)) leave(c, mb, null, now);
				break;
			case "ConfLeave":
				if (c == null || !c.members.contains(l)) err(s, l, "dlgid", d, 31, "not a member of this conference");
				else leave(c, l, null, now);
				break;
			case "ConfKick":
				if (c == null || !l.equals(c.creator) || id == null || !c.members.contains(id)) err(s, l, "dlgid", d, 31, "not allowed");
				else leave(c, id, l, now);
				break;
			case "ConfTopic":
				if (c == null || !c.members.contains(l)) { err(s, l, "dlgid", d, 31, "not a member of this conference"); break; }
				c.topic = p.containsKey("text") ? p.get("text") : "";
				for (String mb : c.members) sendTo(mb, cmd("Chat", "tr", TR, "lgn", mb, "dlgid", d, "desc", c.topic, "actorId", l));
				break;
			case "ConfClear":
				if (c == null || !c.members.contains(l)) { err(s, l, "dlgid", d, 31, "not a member of this conference"); break; }
				for (Iterator<Stored> it = history.iterator(); it.hasNext();) if (d.equals(it.next().dlgid)) it.remove();
				for (String mb : c.members) sendTo(mb, cmd("DlgSync", "tr", TR, "lgn", mb, "dlgid", d, "clear", now, "actorId", l));
				break;
			case "DlgClear":
				if (id == null) break;
				for (Iterator<Stored> it = history.iterator(); it.hasNext();) {
					Stored h = it.next();
					if (h.dlgid == null && (h.from.equals(l) && h.to.equals(id) || h.from.equals(id) && h.to.equals(l))) it.remove();
				}
				s.send(cmd("DlgSync", "tr", TR, "lgn", l, "id", id, "clear", now, "actorId", l));
				sendTo(id, cmd("DlgSync", "tr", TR, "lgn", id, "id", l, "clear", now, "actorId", l));
				break;
			case "AvatarReq":
				if (t != null && t.avatar != null) s.send(cmd("AvatarReady", "tr", TR, "lgn", l, "id", id, "hash", t.avatarHash));
				break;
			case "Hist":
				s.send(cmd("Params", "tr", a.tr, "lgn", l, "htoken", a.htoken));
				break;
			case "ContactRename":
				if (id == null) break;
				a.names.put(id, p.containsKey("nick") ? p.get("nick") : "");
				s.send(cmd("Cle", "tr", a.tr, "lgn", l, "id", id, "nick", a.names.get(id)));
				s.send(cmd("Cle", "tr", a.tr, "lgn", l, "end", "true"));
				break;
			case "ContactDel":
				if (id == null) break;
				a.dropped.add(id);
				a.peers.remove(id);
				break;
			case "ContactNotif":
				if (id == null) break;
				if ("true".equals(p.get("notif"))) a.notify.add(id);
				else a.notify.remove(id);
				break;
			default:
				System.out.println("GATE ignored: " + name);
		}
	}

	private void fail(Session s, String l, int code, String rsn) {
		s.send(cmd("Fail", "tr", TR, "lgn", l, "code", code, "rsn", rsn));
	}

	private void err(Session s, String l, String key, String value, int code, String desc) {
		s.send(cmd("Err", "tr", TR, "lgn", l, key, value, "code", code, "desc", desc));
	}

	private void sendTo(String login, String cmd) {
		Account x = accounts.get(login);
		if (x != null && x.session != null) x.session.send(cmd);
	}

	private void login(Session s, Account a, String st, String psm) {
		if (a.session != null && a.session != s) a.session.logins.remove(a.login);
		a.session = s;
		s.logins.add(a.login);
		a.status = st;
		a.psm = psm;
		s.send(cmd("Auth", "tr", a.tr, "lgn", a.login, "st", st));
		s.send(cmd("Params", "tr", a.tr, "lgn", a.login, "htoken", a.htoken));
		sendContacts(s, a, true);
		StringBuilder dl = new StringBuilder();
		for (Conf c : confs.values())
			if (c.members.contains(a.login) && TR.equals(a.tr)) dl.append(dl.length() > 0 ? "&" : "").append(enc(c.id + "|" + c.topic));
		if (dl.length() > 0) s.send(cmd("DlgSync", "tr", TR, "lgn", a.login, "data", dl));
		List<String[]> q = new ArrayList<String[]>(a.queue);
		a.queue.clear();
		for (String[] m : q) deliver(m);
		broadcastStatus(a);
	}

	private void logout(Account a) {
		if (a.session == null) return;
		a.session.logins.remove(a.login);
		a.session = null;
		a.lastSeen = System.currentTimeMillis();
		broadcastStatus(a);
	}

	/** Hands a message {command, from, to, msgId, dlgid} to its online recipient and tells the sender. */
	private void deliver(String[] m) {
		sendTo(m[2], m[0]);
		sendTo(m[1], cmd("MsgStatus", "tr", accounts.containsKey(m[1]) ? accounts.get(m[1]).tr : TR, "lgn", m[1], "id", m[2], "msgId", m[3], "dlgid", m[4], "st", "delivered"));
	}

	/** Registered accounts found in a's book and not dropped, login -> the name a gave (ContactRename) or a's book gives. */
	private Map<String, String> matches(Account a) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : a.book.entrySet()) {
			for (Account b : accounts.values()) {
				if (b != a && b.confirmed && !m.containsKey(b.login) && !a.dropped.contains(b.login) && sameNumber(e.getKey(), b.login)) {
					m.put(b.login, a.names.containsKey(b.login) ? a.names.get(b.login) : e.getValue());
					break;
				}
			}
		}
		return m;
	}

	boolean hasContact(Account x, String login) {
		return x.peers.contains(login) || matches(x).containsKey(login);
	}

	/** Online accounts that have a as contact. */
	private List<Account> watchers(Account a) {
		List<Account> w = new ArrayList<Account>();
		for (Account x : accounts.values())
			if (x != a && x.session != null && hasContact(x, a.login)) w.add(x);
		return w;
	}

	private String stCmd(String to, Account b) {
		boolean on = b.session != null;
		return cmd("St", "tr", TR, "lgn", to, "id", b.login, "st", on && !"5".equals(b.status) ? b.status : "6", "psm", b.psm, "conn", on);
	}

	private void broadcastStatus(Account a) {
		for (Account x : watchers(a)) x.session.send(stCmd(x.login, a));
	}

	/** The status list ends (St end) only after a login: the client takes that end once per login. */
	private void sendContacts(Session s, Account a, boolean statusEnd) {
		Map<String, String> m = matches(a);
		for (Map.Entry<String, String> e : m.entrySet())
			s.send(cmd("Cle", "tr", TR, "lgn", a.login, "id", e.getKey(), "nick", e.getValue()));
		s.send(cmd("Cle", "tr", a.tr, "lgn", a.login, "end", "true"));
		s.send(cmd("CleHash", "tr", a.tr, "lgn", a.login, "clehash", sha1(String.join(",", m.keySet()))));
		for (String c : m.keySet()) s.send(stCmd(a.login, accounts.get(c)));
		if (statusEnd) s.send(cmd("St", "tr", a.tr, "lgn", a.login, "end", "true"));
	}

	/** Tells online accounts whose book holds a's (newly confirmed) number about it. */
	private void announce(Account a) {
		for (Account x : accounts.values()) {
			String name = x != a && x.session != null ? matches(x).get(a.login) : null;
			if (name == null) continue;
			x.session.send(cmd("Cle", "tr", TR, "lgn", x.login, "id", a.login, "nick", name));
			x.session.send(cmd("Cle", "tr", TR, "lgn", x.login, "end", "true"));
			x.session.send(stCmd(x.login, a));
		}
	}

	static String keyHash(String xml) {
		Matcher m = Pattern.compile("<Modulus>(.*?)</Modulus>", Pattern.DOTALL).matcher(xml);
		Matcher e = Pattern.compile("<Exponent>(.*?)</Exponent>", Pattern.DOTALL).matcher(xml);
		String k = m.find() && e.find() ? m.group(1) + e.group(1) : xml;
		return sha1(k.replaceAll("\\s", ""));
	}

	/** Confirmed logins from a record list (each record "login" or "login|name"). */
	private List<String> logins(String data) {
		List<String> r = new ArrayList<String>();
		if (data == null) return r;
		for (String rec : data.split("&")) {
			String lg = dec(rec).split("\\|", 2)[0];
			Account x = accounts.get(lg);
			if (x != null && x.confirmed) r.add(lg);
		}
		return r;
	}

	/** Profile name "first last", or the login. */
	String nick(String login) {
		Account a = accounts.get(login);
		String f = "", ln = "";
		if (a != null) {
			for (String kv : a.profile.split("&")) {
				String[] x = kv.split("=", 2);
				if (x.length == 2 && x[0].equals("firstname")) f = dec(x[1]);
				if (x.length == 2 && x[0].equals("lastname")) ln = dec(x[1]);
			}
		}
		String n = (f + " " + ln).trim();
		return n.isEmpty() ? login : n;
	}

	private String invite(Conf c, String to, String actor) {
		StringBuilder b = new StringBuilder();
		for (String mb : c.members) b.append(b.length() > 0 ? "&" : "").append(enc(mb + "|" + nick(mb)));
		return cmd("Invite", "tr", c.tr, "lgn", to, "dlgid", c.id, "desc", c.topic, "actorId", actor, "data", b);
	}

	/** who leaves c (kicked when actor is set); every member, who included, gets Bye. */
	private void leave(Conf c, String who, String actor, long now) {
		for (String mb : c.members)
			sendTo(mb, cmd("Bye", "tr", c.tr, "lgn", mb, "dlgid", c.id, "id", who, "time", now, "actorId", actor, "kick", actor != null ? "true" : null));
		c.members.remove(who);
		if (c.members.isEmpty()) confs.remove(c.id);
	}
}
