/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package com.fenvetra.lifeline;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenvetra.lifeline.permission.C2D_MESSAGE";
    }
}
