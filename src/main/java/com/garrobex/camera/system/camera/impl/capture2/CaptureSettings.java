package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.CameraSettings;
import com.garrobex.camera.system.camera.impl.BaseSettings;

/*
 * Settings for burst capture operations.
 */
public class CaptureSettings extends BaseSettings {

    @Override
    public CameraSettings reset() {
        return copy();
    }

    public CaptureSettings() {
    }

    public CaptureSettings(CaptureSettings s) {
        super(s);
    }

    public CaptureSettings copy() {
        return new CaptureSettings(this);
    }

}
