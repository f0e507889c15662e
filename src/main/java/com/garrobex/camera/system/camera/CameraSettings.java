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

    // Zoom
    void setZoom(float zoomRatio);
    float getZoom();

    // Rotation
    void setRotation(int rotation);

    // Capture request type
    void setCaptureType(CameraCapabilities.CaptureRequestType type);

    void setSceneMode(RecorderHolder sceneMode);

    // ISO
    void setIso(Integer iso);
    /**
     * ISO is boxed, so it can carry null, unlike zoom and exposure.
     */
    Integer getIso();

    // Exposure
    void setExposure(float ev);
    float getExposure();
}
