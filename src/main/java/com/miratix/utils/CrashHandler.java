/*
 * Turns each uncaught exception into a text report of time, thread name and stack trace, then logs
 * it, saves it as a file and passes the exception on to the handler that was the default before. A
 * single shared instance does this work, and initCrashHandler must run first, because mContext and
 * mDefaultHandler are set only there.
 */
package com.miratix.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler: logs the crash, writes it to files/crash/crash-<time>.txt in
 * the app's files dir, then hands on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static final CrashHandler sInstance = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Installs this handler; a second call keeps the first previous handler, so the chain never
     * points back at itself.
     */
    public void initCrashHandler(Context context) {
        // Keeps the application context rather than the caller's, since the singleton outlives any
        // one screen.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // One Date feeds both the report's time line and the file name, so the two match to the
        // millisecond.
        Date now = new Date();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
        pw.println("thread: " + t.getName());
        e.printStackTrace(pw);
        pw.flush();
        String report = sw.toString();
        Log.e(TAG, report);

        File dir = new File(mContext.getFilesDir(), "crash");
        // Milliseconds in the name stop two crashes within the same second from writing to one
        // file.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".txt");
        FileOutputStream out = null;
        try {
            // The mkdirs result is ignored; if the directory is missing, the stream below throws
            // an IOException.
            dir.mkdirs();
            out = new FileOutputStream(file);
            out.write(report.getBytes("UTF-8"));
        } catch (IOException ioe) {
            Log.e(TAG, "cannot write " + file, ioe);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        // With no previous handler, the method returns once the report is written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
