/*
 * Process-wide holder for one lazily created ImageSaver. getLogger returns null until initLogger
 * has run, and later initLogger calls keep the first instance.
 */
package com.garrobex.camera.system.camera.impl;

import android.content.Context;

import com.garrobex.camera.system.camera.impl.Util.ImageSaver;

public final class LoggerHolder {
    private static ImageSaver logger;

    public static void initLogger(Context context) {
        if (logger == null) {
            logger = new ImageSaver(context);
        }
    }

    public static ImageSaver getLogger() {
        return logger;
    }
}
