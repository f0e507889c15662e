/*
 * Holds panorama capture settings: the sensor's physical size, an initial angle and a preview
 * flag, built from CameraCapabilities or copied from another instance. PanoramaCapture reads the
 * size and initial angle to compute the starting field of view, and uses the request type for its
 * still requests. New instances default to still capture and take the capabilities' burst frame
 * rate as their fixed rate.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.support.annotation.NonNull;
import android.util.SizeF;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.BaseCameraSettings;

import java.util.List;

/**
 * Camera2 encapsulation of Panorama capture settings
 */
public class PanoramaSettings extends BaseCameraSettings {

    // ----------------------------------------------------------------------
    // members
    // ----------------------------------------------------------------------
    private float initialAngle;
    private SizeF size;
    private final boolean previewEnabled;

    // ----------------------------------------------------------------------
    // CameraSettings2
    // ----------------------------------------------------------------------
    @Override
    public CameraSettings2 copy() {
        return new PanoramaSettings(this);
    }

    // ----------------------------------------------------------------------
    // public
    // ----------------------------------------------------------------------
    public PanoramaSettings(@NonNull final CameraCapabilities capabilities,
                            final boolean previewEnabled) {

        // Starts at 0 and becomes the first zoom ratio when the capabilities list any, e.g. ratios
        // 1.0 and 2.0 give 1.0; PanoramaCapture passes this value as the focal length.
        initialAngle = 0f;
        this.previewEnabled = previewEnabled;

        // initialize from default values
        size = capabilities.getSensorSize();
        final List<Float> zoomRatios = capabilities.getZoomRatios();
        if (zoomRatios != null && zoomRatios.size() > 0) {
            this.initialAngle = zoomRatios.get(0);
        }
        // The fixed frame rate comes from the burst frame rate, and still capture selects the
        // template family used by getRequestType.
        this.fixedFrameRate = capabilities.getBurstFrameRate();
        this.captureType = CaptureRequestType.STILL_CAPTURE;
    }

    public PanoramaSettings(@NonNull final PanoramaSettings src) {
        super(src);
        this.previewEnabled = src.previewEnabled;
        // The source's size is read here, so src must have a non-null size.
        this.size = new SizeF(src.size.getWidth(), src.size.getHeight());
        this.initialAngle = src.initialAngle;
    }

    public SizeF getSize() {
        // Each call returns a new SizeF with the same width and height.
        return new SizeF(size.getWidth(), size.getHeight());
    }

    public float getInitialAngle() {
        return initialAngle;
    }

    public int getRequestType() {
        // The template depends on the capture type and the preview flag; the mapping is in
        // Camera2Capabilities.
        return Camera2Capabilities.getCaptureTemplate(captureType, previewEnabled);
    }
}
