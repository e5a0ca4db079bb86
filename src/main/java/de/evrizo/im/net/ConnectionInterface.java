/*
 * Abstraction of a closable connection that exposes its byte input and output streams.
 */
package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ConnectionInterface {
    public void close();
    public InputStream getInputStream() throws IOException;
    public OutputStream getOutputStream() throws IOException;
}
