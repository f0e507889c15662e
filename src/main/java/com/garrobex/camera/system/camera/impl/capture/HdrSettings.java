/*
 * Holds HDR capture configuration on top of CaptureConfig and adds only a preview flag, which
 * together with the capture type selects the Camera2 request template. New instances use still
 * capture by default, and copies keep the source's preview flag.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.support.annotation.NonNull;

import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.SensorCapabilities;
import com.garrobex.camera.system.camera.impl.CaptureConfig;

/**
 * Encapsulation of HDR capture settings
 */
public class HdrSettings extends CaptureConfig {

    // ----------------------------------------------------------------------
    // members
    // ----------------------------------------------------------------------
    private final boolean previewEnabled;

    // ----------------------------------------------------------------------
    // SensorCapabilities
    // ----------------------------------------------------------------------
    @Override
    public SensorCapabilities copy() {
        // Goes through the copy constructor, so both the base settings and the preview flag are
        // carried over; the result is typed as SensorCapabilities.
        return copySettings();
    }

    // ----------------------------------------------------------------------
    // public
    // ----------------------------------------------------------------------
    public HdrSettings(final boolean previewEnabled,
                       final boolean autoFocus) {
        super(autoFocus);
        this.previewEnabled = previewEnabled;
        // Set after the base constructor, so still capture replaces whatever type the base class
        // chose.
        captureType = CaptureRequestType.STILL_CAPTURE;
    }

    public HdrSettings(@NonNull final HdrSettings src) {
        super(src);
        this.previewEnabled = src.previewEnabled;
    }

    public HdrSettings copySettings() {
        return new HdrSettings(this);
    }

    public int getRequestType() {
        // The template depends on both the capture type and the preview flag; the mapping itself
        // is in Camera2Capabilities.
        return Camera2Capabilities.getCaptureTemplate(captureType, previewEnabled);
    }
}
