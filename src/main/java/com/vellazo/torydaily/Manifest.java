/*
 * Exposes one permission name string as a nested compile-time constant.
 */
package com.vellazo.torydaily;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.vellazo.torydaily.permission.C2D_MESSAGE";
    }
}
