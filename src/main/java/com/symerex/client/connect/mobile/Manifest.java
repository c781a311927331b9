/*
 * Exposes one permission name as a compile-time constant, reachable as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.symerex.client.connect.mobile;

/**
 * Holds the app's permission names.
 */
public final class Manifest {

    public static final class permission {
        /**
         * The two concatenated literals form one constant string.
         */
        public static final String C2D_MESSAGE = "com.symerex.client.tmobiletvhd.permission"
                + ".C2D_MESSAGE";
    }
}
