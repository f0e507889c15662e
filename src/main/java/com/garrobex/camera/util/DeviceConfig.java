package com.garrobex.camera.util;

import android.content.res.Resources;

/**
 * Layout choices that follow the device's screen configuration.
 */
public final class DeviceConfig {

    /**
     * Screens of 600dp and more (tablets) have room for every advanced control in Auto mode too;
     * smaller ones keep only the slider there.
     */
    public static boolean isFullAdvancedUi() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
