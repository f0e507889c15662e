/*
 * Identifies which camera facing is selected, with stable integer ids and BACK as the default.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum CameraFacing implements ValueId {
    BACK(0),
    FRONT(1),
    NONE(2),
    ;

    private final int value;

    CameraFacing(int value) {
        this.value = value;
    }

    public static CameraFacing getDefault() {
        return BACK;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * 0 maps to BACK and 1 maps to FRONT. Every other id maps to NONE, not to the default BACK.
     */
    public static CameraFacing fromValue(int value) {
        CameraFacing cameraFacing;
        switch (value) {
            case 0:
                cameraFacing = BACK;
                break;
            case 1:
                cameraFacing = FRONT;
                break;
            default:
                cameraFacing = NONE;
                break;
        }
        return cameraFacing;
    }
}
