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

    public static int info(String tag, final String justAString) {
        return Log.i(tag, justAString);
    }

    public static int warn(String tag, final String justAString) {
        return Log.w(tag, justAString);
    }

    public static int error(String tag, final String justAString) {
        return Log.e(tag, justAString);
    }

    public static int wtf(String tag, final String justAString) {
        return Log.wtf(tag, justAString);
    }
}
