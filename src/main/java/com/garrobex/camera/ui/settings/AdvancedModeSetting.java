/*
 * Builds the camera-mode setting whose offered modes depend on two static flags: Auto is listed
 * first in every case, Pro is added when the first flag is set, and Simple is added when the
 * second is.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.CameraMode;

import java.util.ArrayList;
import java.util.List;

public class AdvancedModeSetting extends SettingModel<CameraMode> {

    public AdvancedModeSetting(final CameraMode currentValue) {
        super("ADVANCED_MODE_PERSISTED", currentValue, CameraMode.getDefault());

        final List<CameraMode> CAMERA_MODES = new ArrayList<>();
        CAMERA_MODES.add(CameraMode.Auto);
        if (CameraFeatureFlags.isFirstFeatureEnabled()) {
            CAMERA_MODES.add(CameraMode.Pro);
        }
        if (CameraFeatureFlags.isSecondFeatureEnabled()) {
            CAMERA_MODES.add(CameraMode.Simple);
        }
        // With both flags off, the supported list holds only Auto.
        setSupportedValues(CAMERA_MODES);
    }

}
