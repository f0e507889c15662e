/*
 * HDR flavor of CaptureConfig: copy builds a new HdrSettings through the copy constructor, and
 * copySensor returns that same copy typed as SensorCapabilities.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.SensorCapabilities;
import com.garrobex.camera.system.camera.impl.CaptureConfig;

public class HdrSettings extends CaptureConfig {

    public SensorCapabilities copySensor() {
        return copy();
    }

    public HdrSettings(boolean front) {
        super(front);
    }

    public HdrSettings(HdrSettings rhs) {
        super(rhs);
    }

    public HdrSettings copy() {
        return new HdrSettings(this);
    }
}
