/*
 * Holds one static accessor that returns a constant branch label string, ending in a space, for
 * either licence value.
 */
package de.evrizo.im.net;

public class Branch {

    public static String getName(boolean licenced) {
        return "br(ANDROID-BEEP-FULL) ";
    }
}
