/*
 * Adds a copy constructor and a copy method to ImageConfig; copy() returns copySettings(), so both
 * give a new CaptureSettings2 built from this one.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.ZoomLevel;
import com.garrobex.camera.system.camera.impl.ImageConfig;

public class CaptureSettings2 extends ImageConfig {
    @Override
    public ZoomLevel copy() {
        return copySettings();
    }

    public CaptureSettings2() {

    }

    public CaptureSettings2(CaptureSettings2 source) {
        super(source);
    }

    public CaptureSettings2 copySettings() {
        return new CaptureSettings2(this);

    }
}
