package com.miratix.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide threads: a Handler on the main looper, a background executor and one Timer for
 * periodic tasks. BaseApplication calls initialize in the main process; every getter also builds
 * what is missing, so a call before initialize still works.
 */
public class ThreadManager {

    private static Handler sUiThreadHandler;
    private static ExecutorService sSubThreadExecutor;
    private static Timer sTimer;

    private ThreadManager() {
    }

    /**
     * Safe to call more than once; only what does not exist yet is created.
     */
    public static synchronized void initialize() {
        if (sUiThreadHandler == null) {
            sUiThreadHandler = new Handler(Looper.getMainLooper());
        }
        if (sSubThreadExecutor == null) {
            sSubThreadExecutor = Executors.newCachedThreadPool();
        }
        if (sTimer == null) {
            // A daemon timer, so a scheduled task never keeps the process alive by itself.
            sTimer = new Timer("ThreadManager-Timer", true);
        }
    }

    public static Handler getUiThreadHandler() {
        initialize();
        return sUiThreadHandler;
    }

    /**
     * Always posts, also when called on the main thread, so the task runs after the caller
     * returns.
     */
    public static void executeOnUiThread(Runnable runnable) {
        getUiThreadHandler().post(runnable);
    }

    public static void executeOnUiThreadDelay(Runnable runnable, long delayMillis) {
        getUiThreadHandler().postDelayed(runnable, delayMillis);
    }

    public static void executeOnSubThread(Runnable runnable) {
        initialize();
        sSubThreadExecutor.execute(runnable);
    }

    public static Timer getTimer() {
        initialize();
        return sTimer;
    }
}
