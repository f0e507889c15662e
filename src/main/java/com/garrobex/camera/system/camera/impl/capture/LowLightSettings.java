/*
 * Holds low-light capture configuration on top of ImageConfig and adds a preview flag, which
 * together with the capture type picks the Camera2 request template. New instances default to
 * still capture, and copies carry the flag over.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.support.annotation.NonNull;

import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.ZoomLevel;
import com.garrobex.camera.system.camera.impl.ImageConfig;

/**
 * Encapsulation of LowLight capture settings
 */
public class LowLightSettings extends ImageConfig {

    // ----------------------------------------------------------------------
    // members
    // ----------------------------------------------------------------------
    private final boolean previewEnabled;

    // ----------------------------------------------------------------------
    // ZoomLevel
    // ----------------------------------------------------------------------
    @Override
    public ZoomLevel copy() {
        // Returns a full LowLightSettings made by the copy constructor, typed as ZoomLevel.
        return copySettings();
    }

    // ----------------------------------------------------------------------
    // public
    // ----------------------------------------------------------------------
    public LowLightSettings(final boolean previewEnabled) {
        super();
        this.previewEnabled = previewEnabled;
        // Set after the base constructor, so still capture replaces whatever type the base class
        // chose.
        captureType = CaptureRequestType.STILL_CAPTURE;
    }

    public LowLightSettings(@NonNull final LowLightSettings src) {
        super(src);
        this.previewEnabled = src.previewEnabled;
    }

    public LowLightSettings copySettings() {
        return new LowLightSettings(this);
    }

    public int getRequestType() {
        // The mapping from capture type and preview flag to a template is in Camera2Capabilities.
        return Camera2Capabilities.getCaptureTemplate(captureType, previewEnabled);
    }
}
