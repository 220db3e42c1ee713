/*
 * Stand-in for Bugly's crash reporter: the SDK is not served by a registry and there is no report
 * server here. initCrashReport only remembers that it was called; nothing is reported.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static boolean sInitialised;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        sInitialised = true;
    }
}
