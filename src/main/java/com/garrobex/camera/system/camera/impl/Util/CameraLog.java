package com.garrobex.camera.system.camera.impl.Util;

import android.util.Log;

import com.garrobex.camera.util.Logger;

/**
 * Logging related utilities. All messages are written under the
 * same LOG_TAG, prefixed with the caller's tag. The Logger spellings (debug, error, ...) are
 * inherited and write under the caller's tag.
 */
public final class CameraLog extends Logger {
    /**
     * This is private and assigned only here, so isDebug always returns false.
     */
    private static boolean debug = false;

    private static final String LOG_TAG = "CAMCTLR";

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Every method writes under LOG_TAG as "tag:message", so tag "MCH" with message "x" logs
     * "MCH:x".
     */
    public static void logError(String loggerTag, String message) {
        Log.e(LOG_TAG, loggerTag + ":" + message);
    }

    public static void logErrorThrowable(String loggerTag, String message, Throwable e) {
        Log.e(LOG_TAG, loggerTag + ":" + message, e);
    }

    public static void logWarning(String loggerTag, String message) {
        Log.w(LOG_TAG, loggerTag + ":" + message);
    }

    public static void logInfo(String loggerTag, String message) {
        Log.i(LOG_TAG, loggerTag + ":" + message);
    }

    public static void logDebug(String loggerTag, String message) {
        Log.d(LOG_TAG, loggerTag + ":" + message);
    }

    public static void logVerbose(String loggerTag, String message) {
        Log.v(LOG_TAG, loggerTag + ":" + message);
    }
}
