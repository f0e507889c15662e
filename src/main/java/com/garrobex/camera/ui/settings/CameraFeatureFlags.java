/*
 * Reads two device checks once, when the class is initialized, and exposes them through getters:
 * the first from DeviceUtils.isMarshmallowOrLater and the second from
 * DeviceCapabilities.isSimpleModeSupported. Later changes in those checks are not seen.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.DeviceUtils;

/**
 * Static feature flags deciding which camera modes are offered.
 */
public final class CameraFeatureFlags {

    private final static boolean firstFeature = DeviceUtils.isMarshmallowOrLater();

    private final static boolean secondFeature = DeviceCapabilities.isSimpleModeSupported();

    public static boolean isFirstFeatureEnabled() {
        return firstFeature;
    }

    public static boolean isSecondFeatureEnabled() {
        return secondFeature;
    }
}
