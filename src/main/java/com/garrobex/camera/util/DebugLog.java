package com.garrobex.camera.util;

/**
 * The android.util.Log-style short spellings (d, e) beside the Logger ones it inherits.
 */
public final class DebugLog extends Logger {

    public static int d(String tag, final String justAString) {
        return debug(tag, justAString);
    }

    public static int e(String tag, final String justAString) {
        return error(tag, justAString);
    }
}
