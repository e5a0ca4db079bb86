/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package de.evrizo.sicher;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "de.evrizo.sicher.permission.C2D_MESSAGE";
    }
}
