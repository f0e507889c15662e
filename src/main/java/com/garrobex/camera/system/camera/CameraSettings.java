package com.garrobex.camera.system.camera;

/**
 * Camera feature settings.
 *
 */

public interface CameraSettings {
    /**
     * copy returns a new CameraSettings holding the same values.
     */
    CameraSettings copy();

    // Frame rates
    void setFrameRate(float targetFps);
    float getFixedFrameRate();

    // Burst count
    void setBurstCount(int burstCount);

    // Capture request type
    void setCaptureType(CameraCapabilities.CaptureRequestType type);

    void setBufferPool(RecorderHolder bufferPool);

    // Image format
    void setImageFormat(Integer imageFormat);
    /**
     * The image format is boxed, so it can carry null, unlike the frame rates.
     */
    Integer getImageFormat();

    // Max frame rate
    void setMaxFrameRate(float maxFps);
    float getMaxFrameRate();
}
