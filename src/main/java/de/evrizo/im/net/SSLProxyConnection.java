package de.evrizo.im.net;

import java.io.IOException;

/**
 * TLS connection to the gate inside an HTTP proxy CONNECT tunnel.
 */
public class SSLProxyConnection extends Connection {

	public SSLProxyConnection(String proxyHost, int proxyPort, String host, int port) throws IOException {
		socket = SSLConnection.startTls(ProxyConnection.tunnel(proxyHost, proxyPort, host, port), host, port);
	}
}
