package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;

import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the proxy setting the session to the gate is tunnelled through an
 * HTTP CONNECT proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyConnectionTest extends GateTestSupport {

	@Test
	public void theSessionRunsThroughTheHttpProxy() throws Exception {
		TinyProxy proxy = new TinyProxy();
		TransportManager tm = app();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_ENABLE_PROXY, true);
		SettingsManager.setStringProperty(SettingsManager.KEY_PROXY_URL, "127.0.0.1");
		SettingsManager.setStringProperty(SettingsManager.KEY_PROXY_PORT, String.valueOf(proxy.server.getLocalPort()));
		try {
			Events ev = new Events();
			tm.addNetListener(ev);
			registerApp(tm, ev);
			assertEquals("CONNECT 127.0.0.1:" + gate().getTcpPort() + " HTTP/1.1", proxy.requests.get(0));
		} finally {
			SettingsManager.setBooleanProperty(SettingsManager.KEY_ENABLE_PROXY, false);
			proxy.server.close();
		}
	}

	/** An HTTP proxy that only tunnels (CONNECT), as a corporate proxy does for the gate. */
	static class TinyProxy extends Thread {
		final ServerSocket server = new ServerSocket(0);
		final List<String> requests = new ArrayList<String>();

		TinyProxy() throws IOException {
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket client = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
					String request = in.readLine();
					while (in.readLine().length() > 0) {
					}
					requests.add(request);
					String[] target = request.split(" ")[1].split(":");
					Socket gate = new Socket(target[0], Integer.parseInt(target[1]));
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\nProxy-Agent: test\r\n\r\n".getBytes("ISO-8859-1"));
					pump(client.getInputStream(), gate.getOutputStream());
					pump(gate.getInputStream(), client.getOutputStream());
				}
			} catch (IOException e) {
				// closed
			}
		}

		private static void pump(final InputStream from, final OutputStream to) {
			Thread t = new Thread() {
				public void run() {
					byte[] b = new byte[8192];
					try {
						for (int n; (n = from.read(b)) > 0; to.flush())
							to.write(b, 0, n);
						to.close();
					} catch (IOException e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
