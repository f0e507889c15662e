/*
 * Lists the advanced capture modes with stable integer ids and maps them onto
 * CameraCapabilities.BurstMode. Four of the five constants have a matching burst mode.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.system.camera.CameraCapabilities;

public enum AdvancedCapture implements ValueId {
    BURST(0),
    HDR(1),
    LOW_LIGHT(2),
    PANORAMA(3),
    SLOW_MOTION_VIDEO(4);

    private final int value;

    AdvancedCapture(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * SLOW_MOTION_VIDEO has no case and falls to the default branch, so it throws
     * IllegalArgumentException. A null argument throws NullPointerException from the switch
     * itself.
     */
    public static CameraCapabilities.BurstMode toCaptureMode(AdvancedCapture advancedCaptureMode) {
        CameraCapabilities.BurstMode captureMode;
        switch (advancedCaptureMode) {
            case BURST:
                captureMode = CameraCapabilities.BurstMode.BURST;
                break;
            case HDR:
                captureMode = CameraCapabilities.BurstMode.HDR;
                break;
            case LOW_LIGHT:
                captureMode = CameraCapabilities.BurstMode.LOW_LIGHT;
                break;
            case PANORAMA:
                captureMode = CameraCapabilities.BurstMode.PANORAMA;
                break;
            default:
                throw new IllegalArgumentException("no matched AdvancedCapture :" + advancedCaptureMode);
        }
        return captureMode;
    }
}
