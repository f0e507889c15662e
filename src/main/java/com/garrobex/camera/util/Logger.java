package com.garrobex.camera.util;

import android.util.Log;

public class Logger {

    // use this method to disable logging
    public static int noOpLog(String tag, final String justAString) {
        return 0;
    }

    // use this method to disable logging with formatted string
    public static int verboseFormatted(String tag, final String format, Object... args) {
        String msg = String.format(format, args);
        return noOpLog(tag, msg);
    }

    // use this method to enable logging
    public static int verbose(String tag, final String justAString) {
        return Log.v(tag, justAString);
    }

    /**
     * Returns its argument unchanged.
     */
    public static String passThrough(final String justAString) {
        return justAString;
    }

    /**
     * Logs at verbose level; the 2-argument form is a log statement, the 1-argument form above
     * returns its argument.
     */
    public static int passThrough(String tag, final String justAString) {
        return verbose(tag, passThrough(justAString));
    }

    public static int debug(String tag, final String justAString) {
        return Log.d(tag, justAString);
    }

    public static int log(String tag, final String justAString) {
        return debug(tag, justAString);
    }

    public static int logf(String tag, final String format, Object... args) {
        return debug(tag, String.format(format, args));
    }

    public static int info(String tag, final String justAString) {
        return Log.i(tag, justAString);
    }

    public static int warn(String tag, final String justAString) {
        return Log.w(tag, justAString);
    }

    public static int error(String tag, final String justAString) {
        return Log.e(tag, justAString);
    }

    public static int errorWithCause(String tag, final String justAString, Throwable cause) {
        return Log.e(tag, justAString, cause);
    }

    // The CameraLog spellings; CameraLog hides these with its own, written under its one tag.
    public static void logError(String tag, final String justAString) {
        error(tag, justAString);
    }

    public static void logWarning(String tag, final String justAString) {
        warn(tag, justAString);
    }

    public static void logInfo(String tag, final String justAString) {
        info(tag, justAString);
    }

    public static int wtf(String tag, final String justAString) {
        return Log.wtf(tag, justAString);
    }
}
