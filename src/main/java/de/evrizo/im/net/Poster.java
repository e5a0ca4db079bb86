/*
 * Runs one client connection to the gate on a thread named Poster, paired with a PosterQueue
 * thread that writes queued requests through doSend. run picks the gate host and then loops: it
 * checks connectivity, counts and backs off attempts, opens a plain, SSL or proxied socket in
 * tryToConnect, logs in again via backOnline after a reconnect, wakes the queue, and reads framed
 * commands until the link fails. A frame in either direction is a 0xFC byte, a type byte (1 plain
 * UTF-8, 2 compressed), a 4-byte length and the payload. Responses and the status codes 22 and 23
 * go to the PosterListener. The reader, the queue thread and the closing threads share the in, out
 * and conn fields, while attempts and lastSSLConnectPort are static.
 */
package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.StringUtils;

public class Poster implements Runnable {
    /**
     * stopPoster waits up to ten of these periods for the send queue to drain on logout.
     */
    private static final long WAIT_FOR_STOP_PERIOD = 1000; // 1 second;

    private static final int GATE_CONNECT_PORT = 30000;

    private static final int SSL_GATE_PORT = 443;

    /**
     * Port for the next SSL attempt. tryToConnect swaps it between 443 and 30000 after each use,
     * and because the field is static the alternation carries on across instances and restarts.
     */
    private static int lastSSLConnectPort = SSL_GATE_PORT;

    /**
     * Static connect-attempt counter shared by all instances. It resets to 0 after each
     * successfully read command and when the poster gives up.
     */
    private static int attempts = 0;

    /**
     * When attempts reaches this value, run reports code 23 and stops.
     */
    private static final int MAX_REQUEST_NUMBER = 100;

    /**
     * Caps the buffers readPayload allocates up front, whatever length a frame claims.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private Thread thread;

    private String sessionID = "";

    /**
     * stopPoster sets this from another thread; it is volatile so the loops in run see the change.
     */
    private volatile boolean aborting = false;
    private PosterListener listener = null;
    private ConnectionInterface conn = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * Stays false during the first connection, so backOnline sends its login command only on
     * reconnects, after run has once reached the read loop.
     */
    private boolean wasconnected = false;

    /**
     * The PosterQueue thread reads this to decide whether to send; releaseConnection and
     * closeConnection clear it.
     */
    public volatile boolean connected = false;
    /**
     * Cleared when connecting throws SecurityException; run then ends and doSend sends nothing.
     * Nothing in this class sets it back to true.
     */
    public boolean allowed = true;

    private PosterQueue sendQueue = null;

    private String baseUrl;


    /**
     * Leaves baseUrl null, and run then fills it from settings or URLProvider.
     */
    public Poster(final PosterListener l) {
        listener = l;

    }

    public Poster(final PosterListener l, final String url) {
        listener = l;
        baseUrl = url;
    }

    public void posterStart() {
        // The queue must exist before requests are sent, because sendRequest and
        // sendCompressedRequest drop requests while sendQueue is null.
        sendQueue = new PosterQueue(this);
        sendQueue.startThread();
        thread = new Thread(this, "Poster");
        thread.start();
    }

    public void setSessionID(String sid) {
        // The listener is told on every call, including for an empty ID.
        sessionID = sid;
        listener.sidReceived();
    }

    public String getSessionID() {
        return sessionID;
    }

    public synchronized boolean isSessionEstablished() {
        // A null or empty ID means no session.
        return sessionID != null && !sessionID.equals("");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void sendRequest(String cmdString) {
        if (sendQueue != null)
            sendQueue.sendRequest(new Request(RequestType.STANDARD, cmdString));

    }

    public void sendCompressedRequest(String cmdString) {
        if (sendQueue != null)
            sendQueue.sendRequest(new Request(RequestType.COMPRESSED, cmdString));

    }

    /**
     * write IMpServices request
     *
     * @param request request to write
     * @param out
     * @throws IOException
     */
    private void writeRequest(Request request, DataOutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("Can't send request: " + request);
        }
        String cmd = request.getText();
        // Masking changes only the logged text; the bytes written below come from
        // request.getText(). For example, "Login lgn(a) pwd(x) st(1)" logs as "Login lgn(a)
        // st(1)", because pos2 lands on the space after the closing bracket.
        if (!IMplusApp.loggingWithPrivateDataEnabled && cmd.startsWith("Login ")) {
            // hide pwd while login
            int pos1 = cmd.indexOf("pwd(");
            String s1 = cmd.substring(0, pos1);
            int pos2 = cmd.indexOf(") ", pos1) + 1;
            String s2 = cmd.substring(pos2);
            cmd = s1 + s2;
        }
        if (!IMplusApp.loggingWithPrivateDataEnabled && cmd.startsWith("Msg ")) {
            // hide text while message sending
            int pos1 = cmd.indexOf("text(");
            // Text is cut only when "text(" exists; for example, "Msg to(b) text(hi) lgn(a)" logs
            // as "Msg to(b)  lgn(a)".
            if (pos1 != -1) {
                String s1 = cmd.substring(0, pos1);
                int pos2 = cmd.indexOf(") lgn(", pos1) + 1;
                String s2 = cmd.substring(pos2);
                cmd = s1 + s2;
            }
        }
        String logPrefix = "*Send cmd: ";
        if (request.getType() == RequestType.COMPRESSED) {
            logPrefix = "*Send ZIP cmd: ";
        }
        Logger.d(logPrefix + cmd);

        try {
            if (request.getType() == RequestType.STANDARD) {

                // Frame header: the marker 252 (0xFC), which readCommand also scans for, then the
                // type byte.
                out.writeByte(252);
                out.writeByte(1); // type 1 - uncompressed

                byte[] strBytes = request.getText().getBytes("UTF-8");
                // The length counts UTF-8 bytes, not characters, so "ä" is sent with length 2;
                // writeInt writes the length as 4 big-endian bytes.
                out.writeInt(strBytes.length);
                out.write(strBytes);

            } else if (request.getType() == RequestType.COMPRESSED) {

                out.writeByte(252);
                out.writeByte(2); // type 2 - compressed

                byte[] compressedData = Compressor.compress(request.getText());

                // The length is that of the compressed bytes, not of the text.
                out.writeInt(compressedData.length);
                out.write(compressedData);

            } else {
                throw new IOException("unknown type: " + request.getType());
            }
            out.flush();
        } catch (IOException e) {
            Logger.d("can't writeRequest: " + e.toString());
            // The stream is closed before rethrowing, and the out field still refers to it until
            // releaseConnection or closeConnection clears it.
            out.close();
            throw e;
        }
    }

    /**
     * Opens the connection to the gate.
     *
     * @return true if connected
     */
    private boolean tryToConnect() {
        // The loop makes a single pass, since a failure drops attempt to 0 and a SecurityException
        // sets it to 0; run supplies the retries and back-off. The local connected shadows the
        // field, which run sets from this result.
        int attempt = 1;
        boolean connected = false;
        while (attempt > 0 && !connected) {

            try {
                // Strips a port suffix for good, so "host:30000" becomes "host"; a colon at index
                // 0 is left in place.
                if (baseUrl.indexOf(':') > 0) {
                    baseUrl = baseUrl.substring(0, baseUrl.indexOf(':'));
                }
                final boolean useSSL = SettingsManager.connectWithSSL();
                final boolean useProxy = SettingsManager.connectWithProxy();

                int connectionPort;
                if (useSSL) {
                    // alternate between the SSL ports on each attempt
                    connectionPort = lastSSLConnectPort;
                    // Successive SSL calls alternate between 443 and 30000, starting with 443.
                    lastSSLConnectPort = (lastSSLConnectPort == SSL_GATE_PORT) ? GATE_CONNECT_PORT : SSL_GATE_PORT;
                } else {
                    if (URLProvider.isCustomGateEnabled()) {
                        // Without SSL the port is 30000, unless a custom gate is enabled; then it
                        // is the "customgateport" setting, with 30000 as the default.
                        connectionPort = SettingsManager.getIntProperty("customgateport", GATE_CONNECT_PORT);
                    } else {
                        connectionPort = GATE_CONNECT_PORT;
                    }
                }

                Logger.d("tryToConnect(host:port) " + baseUrl + ":" + connectionPort + "; useSSL=" + useSSL + "; useProxy=" + useProxy);

                // The SSL and proxy settings pick one of four connection classes, and both are
                // read again on each call.
                if (useSSL) {
                    if (useProxy) {
                        Logger.d("SSL Proxy: " + SettingsManager.getProxyUrl() + ":" + String.valueOf(SettingsManager.getProxyPort()));
                        conn = new SSLProxyConnection(SettingsManager.getProxyUrl(), SettingsManager.getProxyPort(), baseUrl, connectionPort);
                    } else {
                        conn = new SSLConnection(baseUrl, connectionPort);
                    }
                } else if (useProxy) {
                    Logger.d("Proxy: " + SettingsManager.getProxyUrl() + ":" + String.valueOf(SettingsManager.getProxyPort()));
                    conn = new ProxyConnection(SettingsManager.getProxyUrl(), SettingsManager.getProxyPort(), baseUrl, connectionPort);
                } else {
                    conn = new Connection(baseUrl, connectionPort);
                }

                in = new DataInputStream(conn.getInputStream());
                out = new DataOutputStream(conn.getOutputStream());
                connected = true;
                // Recorded only once both streams are open; run reads it back in push mode.
                SettingsManager.setLastGateConnected(baseUrl, connectionPort);

                Logger.d("socket connected: " + baseUrl + ":" + connectionPort + "; useSSL=" + useSSL + "; useProxy=" + useProxy);

            } catch (final SecurityException se) {
                Logger.d("tryToConnect :: Err-81. " + se);
                attempt = 0;
                allowed = false;
            } catch (final Exception e) {
                attempt--;
                // closeConnection closes on its own thread, then this thread pauses 3 s before
                // returning false.
                closeConnection();
                try {
                    Thread.sleep(3000);
                } catch (final Exception x) {
                }
                Logger.d("tryToConnect Attempt failed. next attempt..." + attempt + "\n Err-825. "
                                + e.toString());

            }
            Thread.yield();
        }//while attempt
        return connected;
    }//tryToConnect

    /**
     * login
     *
     * @throws IOException
     */
    private void backOnline()
            throws IOException {
        // On a reconnect the ID gate command is written straight to the socket, bypassing the
        // queue that run wakes only afterwards. Exactly one reply is then read synchronously
        // before the read loop starts. Any failure, including a runtime one, becomes a plain
        // IOException, which run only logs.
        if (wasconnected) {
            Logger.w("backOnline: logging in to gate");

            try {
                writeRequest(IMplusApp.getTransport().generateIDGateCmd(), out);
                LicenseManager.checkLicenseIfNeeded();
                readCommand();

            } catch (final Exception e) {
                Logger.w("Login Err-6: " + e.toString());
                throw (new IOException());
            }
        }
    }

    private void readCommand() throws IOException {
        // Bytes before the next 0xFC marker are discarded, so the reader resynchronises on a frame
        // start; -1 means the stream ended.
        int ch = in.read();

        // looking for the command beginning - 0xFC.
        while (ch != 252 && ch != -1) {
            ch = in.read();
        }

        if (ch == -1) {
            Logger.i("readCommand - TCP/IP connection is closed (1)");
            throw new IOException("readCommand - TCP/IP connection is closed");
        }

        // readByte is signed, so type values 128 to 255 arrive negative and are rejected along
        // with 0.
        byte type = in.readByte();

        if (type <= 0) {
            Logger.i("readCommand - type is less zero");
            throw new IOException("readCommand - wrong type, " + type);
        }

        int size = in.readInt();
        if (size <= 0) {
            Logger.i("readCommand - lenght of response string from gate is less zero");
            throw new IOException("readCommand - wrong size of string, " + size);
        }

        // A positive type other than 1 or 2 still has its payload read, which keeps the stream
        // aligned, but the data is dropped.
        byte[] buf = readPayload(in, size);
        if (type == 1) {
            try {
                // response is ready
                String responseStr = new String(buf, "UTF-8");
                listener.receiveResponse(responseStr);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, so run's catch of Exception does not handle it and
                // it ends the Poster thread.
                throw new OutOfMemoryError("Can't create string from buffer, expected size: " + size + ", actual buffer size: " + buf.length);
            }
        } else if (type == 2) {
            try {
                String responseStr = Compressor.decompress(buf);
                listener.receiveResponse(responseStr);
            } catch (DataFormatException e) {
                Logger.i("readCommand - wrong format");
                // A corrupt compressed payload becomes an IOException, which run treats like a
                // lost connection.
                throw new IOException("readCommand - wrong format, " + size);
            } catch (OutOfMemoryError e) {
                throw new OutOfMemoryError("Can't create decompressed string from buffer, expected size: " + size + ", actual buffer size: " + buf.length);
            }
        }
    }

    private static byte[] readPayload(DataInputStream input, int size) throws IOException {
        // A size of 20000 gives an 8192-byte chunk and reads of up to 8192, 8192 and 3616 bytes.
        // read may return fewer bytes, so the loop repeats until exactly size bytes have arrived.
        ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];
        int remaining = size;
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) {
                throw new EOFException("readCommand - connection closed before " + size + " bytes were read");
            }
            payload.write(chunk, 0, n);
            remaining -= n;
        }
        return payload.toByteArray();
    }

    @Override
    public void run() {
        Logger.d("Starting Poster Thread...; poster hash: " + hashCode());

        // Host order: the constructor URL, then in push mode the last gate connected, then
        // URLProvider.
        if (StringUtils.isEmpty(baseUrl) && SettingsManager.isPushEnabled()) {
            baseUrl = SettingsManager.getLastGateConnected();
            if (StringUtils.isNotEmpty(baseUrl))
                Logger.i("Push mode. Connect to last used gate ", baseUrl);
        }

        if (StringUtils.isEmpty(baseUrl))
            baseUrl = URLProvider.getConnectAddress();

        while (!aborting) {

            // Without network the thread reports 22 and ends instead of retrying.
            if (!IMplusApp.getTransport().isConnectivityAvailable()) {
                listener.gateConnectionFailed((byte) 22);
                break;
            }

            // After 100 attempts without a successfully read command, report 23 and end the
            // thread; the count starts afresh for a later session (the user's Reconnect).
            if (attempts == MAX_REQUEST_NUMBER) {
                attempts = 0;
                listener.gateConnectionFailed((byte) 23);
                break;
            }

            attempts++;

            Logger.d("Attempt N: " + attempts);

            if (attempts > 1 && attempts < MAX_REQUEST_NUMBER) {
                // The first attempt does not wait; later ones back off as set in sleep(), before
                // the socket is opened.
                sleep(attempts);
            }

            // The && skips connecting once aborting is set.
            connected = !aborting && tryToConnect();

            if (!allowed) {
                break;
            }
            // When attempts has just reached 100 the connect above still runs, but this block is
            // skipped and the next pass reports 23.
            if (attempts < MAX_REQUEST_NUMBER && !aborting) {

                // not connected
                if (!connected) {
                    if (!aborting) {
                        Logger.w("Try other URL");
                        // After a failed connect, the next try uses the address that URLProvider
                        // gives next.
                        baseUrl = URLProvider.getConnectAddress();
                    }
                    Logger.d("Back to \"Connecting\"...");
                } // !connected
                else {

                    try {
                        backOnline();
                    } catch (final Exception e) {
                        Logger.w("Connecting Err-10: " + e.toString());
                    }

                    Logger.d("Trying to wake up PosterQueue");

                    sendQueue.wakeUpPosterQueue();
                    // Set only after backOnline, so the first connection skips the login there.
                    wasconnected = true;

                    listener.gateConnected();

                    while (!aborting) {

                        try {
                            readCommand();
                            // Each command read resets the static counter, so back-off after a
                            // later failure starts again from attempt 1.
                            attempts = 0;
                        } catch (final InterruptedIOException e) {
                            // Read timeouts and interrupts keep the loop going; it ends once
                            // aborting is set.
                            continue;
                        } catch (final Exception e) {
                            if (aborting)
                                continue;
                            Logger.w("readCommand Err-20: " + e.toString());
                            // After reporting 22, the outer loop keeps reconnecting unless
                            // aborting was set.
                            releaseConnection();
                            listener.gateConnectionFailed((byte) 22);
                            break;
                        }
                    }
                    Thread.yield();
                }
            }
        }

        Logger.d("Ending... aborting = " + aborting + "; poster hash: " + hashCode());

    }//run

    private void sleep(int attempts) {
        // Attempt 1 gives 0 ms, attempts 2 to 5 give 5, 10, 15 and 20 s, and attempt 6 onwards
        // gives 30 s. An interrupt from stopPoster ends the sleep early.
        long sleepTime = 0;
        if (attempts == 2) {
            sleepTime = 5 * 1000;
        } else if (attempts == 3) {
            sleepTime = 10 * 1000;
        } else if (attempts == 4) {
            sleepTime = 15 * 1000;
        } else if (attempts == 5) {
            sleepTime = 20 * 1000;
        } else if (attempts > 5) {
            sleepTime = 30 * 1000;
        }

        try {
            Logger.d("Sleep " + sleepTime + "ms");
            Thread.sleep(sleepTime);
        } catch (final InterruptedException e) {
        }
    }

    void doSend(Request request)
            throws Exception {
        // Runs on the PosterQueue thread; when the connection is not allowed, the request is
        // discarded without error.
        if (!allowed) {
            Logger.w("SecurityError! connection is not allowed");
            return;
        }

        try {
            writeRequest(request, out);
        } catch (final Exception ex) {
            // Rethrown so PosterQueue ends its thread and aborts this poster.
            Logger.w("doSend Err-21. " + ex + ("Nop back(true)".equals(request.getText()) ? "ping" : ""));
            throw ex;
        }
    }

    private void releaseConnection() {
        connected = false;
        // Runs on the reader thread and closes synchronously; each close has its own try, so one
        // failure does not skip the rest.
        try {
            if (out != null) out.close();
        } catch (final Exception e) {
        }
        try {
            if (in != null) in.close();
        } catch (final Exception e) {
        }
        try {
            if (conn != null) conn.close();
        } catch (final Exception e) {
        }
        out = null;
        in = null;
        conn = null;
    }

    // ----------------------------------------
    public void closeConnection() {

        // Closing runs on a new thread so the caller does not block on the socket; the method
        // returns before the streams are closed and the fields cleared.
        new Thread("closeConnection") {

            @Override
            public void run() {
                connected = false;
                if (out != null) {
                    try {
                        out.close();
                    } catch (final Exception e) {
                    } finally {
                        out = null;
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (final Exception e) {
                    } finally {
                        in = null;
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (final Exception e) {
                    } finally {
                        conn = null;
                    }
                }
                Logger.d("Connection closed");
            }
        }.start();
    }

    // ----------------------------------------
    public void stopPoster(boolean isLogout) {

        // On logout with requests pending, waits up to ten seconds, checking the queue after each
        // second.
        if (connected && !sendQueue.isEmpty() && isLogout) {
            for (int i = 0; i < 10; i++) {
                try {
                    Logger.d("Wait sendQueue send all messages");
                    Thread.sleep(WAIT_FOR_STOP_PERIOD);
                    if (sendQueue.isEmpty()) {
                        break;
                    }
                } catch (final InterruptedException e) {
                    break;
                }
            }
        }
        // aborting is set before the queue is stopped and the thread interrupted, so both loops
        // see it when they wake.
        aborting = true;
        if (sendQueue != null) {
            sendQueue.stop();
        }

        if (thread != null) {
            thread.interrupt();
        }

        closeConnection();

        Logger.d("Poster stoped");
    }

    public void abort() {
        stopPoster(false);
    }

    public void abortAndNotify() {
        stopPoster(false);
        // PosterQueue calls this when a send fails, so the listener gets code 22 after the poster
        // has stopped.
        listener.gateConnectionFailed((byte) 22);
    }

    public void restartPoster() {
        // Starts a new reader on this instance; aborting, the send queue and attempts keep their
        // current values.
        thread = null;
        thread = new Thread(this, "Poster");
        thread.start();
    }

    public static int getGateConnectPort() {
        return GATE_CONNECT_PORT;
    }

}//Poster
