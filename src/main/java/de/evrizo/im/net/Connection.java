/*
 * Opens a plain TCP socket with a 30-second connect timeout, Nagle's algorithm off and keep-alive
 * on, and hands out its streams. Subclasses use the empty constructor, build their own socket
 * (reusing open) and store it in the protected field.
 */
package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Plain TCP connection; the socket is opened in the constructor, which throws when it cannot be.
 */
public class Connection implements ConnectionInterface {

	static final int CONNECT_TIMEOUT = 30000;

	protected Socket socket;

	protected Connection() {
	}

	public Connection(String host, int port) throws IOException {
		socket = open(host, port);
	}

	/**
	 * A socket that fails to connect or to take its options is closed before the exception is
	 * passed on.
	 */
	static Socket open(String host, int port) throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			s.setKeepAlive(true);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return s;
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
