/*
 * Relays base64 text between callers and plain TCP connections to a proxy, with one connection per
 * id. makeRequest reuses the connection stored for an id or opens a new one, then decodes the data
 * and writes the raw bytes. Each connection has a read thread that base64-encodes every chunk it
 * reads and passes it to TransportManager.sendProxy, along with the values the connection was
 * created with. disconnect closes the connection and drops it from the map. Closing runs on its
 * own thread and clears the connected flag that the read loop and sendData check.
 */
package de.evrizo.im.net.authhelpers;

import de.evrizo.im.net.Connection;
import de.evrizo.im.net.ConnectionInterface;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Base64;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ProxySocketHelper {
	
	private TransportManager mTransportManager;
	
	/**
	 * Maps each id to its open connection. Entries are added only by makeRequest and removed only
	 * by disconnect, so a connection that closes itself stays mapped until disconnect is called.
	 */
	private Hashtable<String, ProxyConnection> mPull = new Hashtable<String, ProxyConnection>();

	public ProxySocketHelper (TransportManager tm) {
		mTransportManager = tm;
	}
		
	/**
	 * When an id is already mapped, tr, login, proxyIp and proxyPort are ignored, and replies keep
	 * using the values the connection was first created with.
	 */
	public void makeRequest(char tr, String login, String proxyIp, String proxyPort, String id, String data) {
		ProxyConnection droid = mPull.get(id);
		if (droid != null) {
			droid.sendData(data);
		} else {
			ProxyConnection connection = new ProxyConnection (tr, login, proxyIp, proxyPort, id);
			mPull.put(id, connection);
			connection.sendData(data);			
		}
	}
	
	public void disconnect(String id) {
		ProxyConnection droid = mPull.get(id);
		if (droid != null) {
			droid.closeConnection();
		}
		// The entry is removed even when none existed. Closing is asynchronous, so the entry is
		// gone before the socket has actually closed.
		mPull.remove(id);
	}
	
	class ProxyConnection implements Runnable {
		
		private ConnectionInterface conn = null;

		private DataInputStream in = null;
		private DataOutputStream out = null;
	
		private Thread thread;
		private boolean connected;
		
		private char mTr;
		private String mLogin;
		private String mPproxyIp;
		private String mProxyPort;
		private String mId;
		
		public ProxyConnection(char tr, String login, String proxyIp, String proxyPort, String id) {
			mTr = tr;
			mLogin = login;
			mPproxyIp = proxyIp;
			mProxyPort = proxyPort;
			mId = id;

			// connected is still at its default of false in a new instance, so the connect attempt
			// and the read thread always start. If connecting failed, the thread's loop ends at
			// once because connected is false.
			if (!connected) {
				connected = connectToServer(proxyIp, proxyPort);
				thread = new Thread(this, "Read Thread");
		        thread.start();	
			}
		}
		
		/*
		 * Connects to server
		 */
		private boolean connectToServer(String proxyIp, String proxyPort) {
			boolean connected = false;
			// Only one attempt is made. A failure sleeps 3 seconds and then returns false. The
			// local connected shadows the field, and the constructor stores the result.
			int reconnect = 1;
			while (reconnect > 0 && !connected) {
				try {
					conn = new Connection(proxyIp, Integer.parseInt(proxyPort));
					in = new DataInputStream(conn.getInputStream());
					out = new DataOutputStream(conn.getOutputStream());
					connected = true;
					Logger.d("Proxy socket connected: " + proxyIp + ":" + proxyPort);
				} catch (Exception e) {
					reconnect--;
					closeConnection();
					try {
						Thread.sleep(3000);
					} catch (Exception e2) {}
					Logger.d("tryToConnect Attempt failed. next attempt..." + reconnect + "\n Err-825. " + e.toString());
				}
			}
			return connected;
		}
		
		public void sendData(String data) {
			// Decode and write errors are swallowed, so the caller gets no signal that the data
			// was not sent. The flag value 2 matches the one run passes to encodeToString.
			if (connected) {
                try {
                    byte[] decryptedData = Base64.decode(data, 2);
                    writeRequest(decryptedData, out);
                } catch (Exception e) {
                }
            } else {
				Logger.d("Connection already closed");
			}
		}

		private void writeRequest(byte[] request, DataOutputStream out)  throws IOException {
			if (null != out)
			{
				out.write(request);
				out.flush();
			}
		}

		@Override
		public void run() {
			// Each read of up to 1024 bytes is forwarded as its own message. output is reset after
			// every send, so chunks never pile up.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
			int n;
			while(connected) {
				try {
					if (in != null) {
						n = in.read(buffer);	
						if (n < 0) {
							// remote side closed the stream
							closeConnection();
							break;
						}
						output.write(buffer, 0, n);
						Logger.d ("Proxy read " + n);
						mTransportManager.sendProxy(mTr, mLogin, mPproxyIp, mProxyPort, Base64.encodeToString(output.toByteArray(), 2), mId);
						output.reset();
					}					
				} catch (Exception e) {
					// While connected is true, an exception is ignored and the loop reads again.
					// Once closeConnection has cleared the flag, the loop ends.
					if (!connected) {
						break;
					}					
				}
			}
		}
		
		public void closeConnection() {
			// Runs on a separate thread so the caller does not block. out, in and conn are closed
			// in that order and then set to null, which makes run and writeRequest skip them.
			new Thread("closeConnection") {
				public void run() {
					connected = false;
					
					if (null != out) {
						try {
							out.close();
						} catch (Exception o) {
						} finally {
							out = null;
						}
					}
					if (null != in) {
						try {
							in.close();
						} catch (Exception i) {
						} finally {
							in = null;
						}
					}
					if (null != conn) {
						try {
							conn.close();
						} catch (Exception s) {
						} finally {
							conn = null;
						}
					}
					Logger.d("Proxy connection closed");
				}
			}.start();
		}
	}
}
