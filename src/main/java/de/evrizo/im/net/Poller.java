package de.evrizo.im.net;

/**
 * DEFAULT_PASSIVE_POLLING is in milliseconds: 150000 ms means 150 s without a send before
 * PosterQueue queues a ping.
 */
public class Poller {

    // ====================================================
    // CONSTANTS
    // ====================================================
    /**
     * Interval between passive polling requests
     */
    public final static int DEFAULT_PASSIVE_POLLING = 150000;
}
