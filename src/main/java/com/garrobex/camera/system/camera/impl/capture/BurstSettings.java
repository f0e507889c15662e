/*
 * Holds burst settings, still capture by default, plus a continuous flag, and turns the two into
 * the capture template number that BurstCapture2 passes to takeCapture or startCaptureSession.
 */
package com.garrobex.camera.system.camera.impl.capture;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraSettings;
import com.garrobex.camera.system.camera.impl.BaseSettings;

public class BurstSettings extends BaseSettings {

    private final boolean continuous;

    public BurstSettings(boolean continuous) {
        this.continuous = continuous;
        captureType = CameraCapabilities.CaptureRequestType.STILL_CAPTURE;
    }

    public BurstSettings(BurstSettings other) {
        super(other);
        this.continuous = other.continuous;
    }

    @Override
    public CameraSettings copy() {
        return new BurstSettings(this);
    }


    /**
     * Chooses the template from captureType and the continuous flag together.
     */
    public int getRequestType() {
        return Camera2Capabilities.getCaptureTemplate(captureType, continuous);
    }


}
