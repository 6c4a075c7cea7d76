/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.dravilix.coup;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dravilix.coup.permission.C2D_MESSAGE";
    }
}
