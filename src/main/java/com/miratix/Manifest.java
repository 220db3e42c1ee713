/*
 * Permission name strings grouped under the nested permission class, each prefixed with the
 * com.miratix package name.
 */
package com.miratix;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.miratix.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.miratix.permission.MIPUSH_RECEIVE";
    }
}
