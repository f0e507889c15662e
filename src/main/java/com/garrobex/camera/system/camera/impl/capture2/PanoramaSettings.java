/*
 * Panorama settings that add horizontal and vertical speeds to the base settings; copies carry
 * both speeds along with the base values, and the shot count is fixed at five.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.BaseCameraSettings;

public class PanoramaSettings extends BaseCameraSettings {

    /**
     * Read from the capabilities and carried by the copy constructor; nothing here changes them
     * afterwards.
     */
    private float horizontalSpeed;
    private float verticalSpeed;

    /**
     * Speeds and the fixed frame rate come from the capabilities, and the capture type is always
     * ZERO_SHUTTER_LAG.
     */
    public PanoramaSettings(LegacyCameraCapabilities capabilities) {
        horizontalSpeed = capabilities.getHorizontalSpeed();
        verticalSpeed = capabilities.getVerticalSpeed();
        fixedFrameRate = capabilities.getBurstFrameRate();
        captureType = CameraCapabilities.CaptureRequestType.ZERO_SHUTTER_LAG;
    }

    public PanoramaSettings(PanoramaSettings source) {
        super(source);
        this.horizontalSpeed = source.horizontalSpeed;
        this.verticalSpeed = source.verticalSpeed;
    }

    /**
     * Constant; PanoramaCapture reads it into its frame count in setSettings.
     */
    public int getShotCount() {
        return 5;
    }

    @Override
    public CameraSettings2 copy() {
        return new PanoramaSettings(this);
    }
}
