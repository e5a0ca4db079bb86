package de.evrizo.im.net;

/**
 * Poster writes type byte 1 for STANDARD and 2 for COMPRESSED.
 */
public enum RequestType {
	STANDARD, COMPRESSED
}
