/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.veldeto.threealerts.threealerts;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.veldeto.threealerts.threealerts.permission.C2D_MESSAGE";
    }
}
