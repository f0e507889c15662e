package com.garrobex.camera.util;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Input features of the device, read from the system configuration.
 */
public final class DeviceFeatures {

    /**
     * A long press needs a finger touchscreen; stylus-only and no-touch devices have none.
     */
    public static boolean supportsLongPress() {
        return Resources.getSystem().getConfiguration().touchscreen
                == Configuration.TOUCHSCREEN_FINGER;
    }
}
