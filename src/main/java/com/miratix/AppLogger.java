/*
 * Logging hooks that take a tag and a message; the bodies shown discard both.
 */
package com.miratix;

public class AppLogger {
    public static void e(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }
}
