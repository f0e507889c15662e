package com.garrobex.camera.system.camera;

/**
 * Camera feature settings.
 *
 */

public interface CameraSettings {
    /**
     * reset returns a CameraSettings, so calls can be chained.
     */
    CameraSettings reset();

    // Frame rates
    void setFrameRate(float targetFps);
    float getFixedFrameRate();

    // Burst count
    void setBurstCount(int burstCount);

    // Capture request type
    void setCaptureType(CameraCapabilities.CaptureRequestType type);

    void setBufferPool(RecorderHolder bufferPool);

    // ISO
    void setImageFormat(Integer iso);
    /**
     * ISO is boxed, so it can carry null, unlike zoom and exposure.
     */
    Integer getIso();

    // Exposure
    void setAspectRatio(float ev);
    float getExposure();
}
