/*
 * Connects with Connection.open, then layers TLS from the platform's default factory over that
 * socket and finishes the handshake inside the constructor. When TLS fails, the plain socket is
 * closed before the exception is passed on.
 */
package de.evrizo.im.net;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS connection to the gate, checked against the platform's trusted certificates.
 */
public class SSLConnection extends Connection {

	public SSLConnection(String host, int port) throws IOException {
		socket = startTls(open(host, port), host, port);
	}

	static SSLSocket startTls(java.net.Socket plain, String host, int port) throws IOException {
		try {
			SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
			s.startHandshake();
			return s;
		} catch (IOException e) {
			plain.close();
			throw e;
		}
	}
}
