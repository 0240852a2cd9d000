/*
 * Singleton that, after init, sits in front of the previous default uncaught-exception handler.
 * Each uncaught exception is logged first and then passed on, so the earlier handler still runs.
 */
package com.alnovio.cooperationyoda.internal;

import android.content.Context;

import com.alnovio.cooperationyoda.container.util.log.Logger;

/**
 * Writes an uncaught exception into the SDK log, then hands it on to the handler that was installed
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    /**
     * The handler that init replaced. When it is null, an uncaught exception is only logged.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // Installed once, so the handler before it is never this one.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging comes before the chained call so the entry is written even if the earlier
        // handler ends the process.
        Logger.e(throwable);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
