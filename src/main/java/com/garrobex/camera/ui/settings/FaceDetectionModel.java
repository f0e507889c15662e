package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.Logger;

/**
 * Settings model for face detection. The facial detection (ON vs. OFF) can be represented.
 * Settings model also maintains supported setting value and current selected value.
 */
public class FaceDetectionModel extends LockableSettingModel<ToggleMode> {
    public static final ToggleMode defaultFaceDetection = ToggleMode.ON;

    public FaceDetectionModel(final ToggleMode faceDetectionValue) {
        super("FACE_DETECTION_TOGGLE", faceDetectionValue, defaultFaceDetectionValue());
    }

    public ToggleMode getCurrentFaceDetection() {
        return currentValue;
    }

    @Override
    protected void validateSelection() {
        // An unsupported selection is replaced by ON through setSelectedValue, which logs and
        // notifies. If ON is unsupported too, current stays unchanged.
        if (!isSupported(selectedValue)) {
            Logger.noOpLog("FACE_DETECTION_TOGGLE",
                    "capabilityChanged setCurrentValue(DEFAULT_WHEN_UNSUPPORTED.getContentId()");
            setSelectedValue(defaultFaceDetection);
        } else {
            // Same value: no notification, but it is applied as current again.
            setSelectedValue(selectedValue);
        }
    }

    public static ToggleMode defaultFaceDetectionValue() {
        return defaultFaceDetection;
    }
}
