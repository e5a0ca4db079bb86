package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Connection tunnelled through an HTTP proxy with CONNECT.
 */
public class ProxyConnection extends Connection {

	public ProxyConnection(String proxyHost, int proxyPort, String host, int port) throws IOException {
		socket = tunnel(proxyHost, proxyPort, host, port);
	}

	/**
	 * Opens the proxy socket and asks it for a tunnel; any answer but 2xx is an IOException.
	 */
	static Socket tunnel(String proxyHost, int proxyPort, String host, int port) throws IOException {
		Socket s = open(proxyHost, proxyPort);
		try {
			OutputStream out = s.getOutputStream();
			out.write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = s.getInputStream();
			String status = readLine(in);
			while (readLine(in).length() > 0) {
				// skip the headers up to the blank line
			}
			String[] parts = status.split(" ");
			if (parts.length < 2 || !parts[1].startsWith("2"))
				throw new IOException("proxy refused: " + status);
			return s;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				throw new IOException("proxy closed the connection");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}
}
