/*
 * Receives Poster's events: gate connection results, decoded response strings and new session IDs.
 */
package de.evrizo.im.net;

public interface PosterListener {
    public void gateConnected();

    public void gateConnectionFailed(byte reason);

    public void receiveResponse(String cmdString);

    public void sidReceived();

    public boolean handleError(String cmdString);
}
