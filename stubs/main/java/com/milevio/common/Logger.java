package com.milevio.common;

import android.util.Log;

/** Stand-in for the analytics SDK's log helper (outside code): writes to android.util.Log. */
public final class Logger {

    /** Debug lines are written only in debug mode. */
    public static boolean debugMode = false;

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
