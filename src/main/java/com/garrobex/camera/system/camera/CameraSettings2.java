/*
 * Declares a settings container for panorama capture. It covers orientation, picture size, zoom,
 * maximum angle, sensor assist and its thresholds, the fixed frame rate, screenshot behavior and
 * how output is saved, plus a copy operation.
 */
package com.garrobex.camera.system.camera;

import android.content.ContentResolver;
import android.util.Size;

/**
 * Interface for a general camera settings container.
 */
public interface CameraSettings2
{
    int getMaxAngle();

    void setOrientation(int orientation);

    int getDisplayRotation();

    int getPanoramaType();

    boolean isSensorAssistEnabled();

    boolean setAeLock(boolean val);

    void setPictureSize(Size size);

    Size getPictureSize();

    void setMaxAngle(int maxAngle);

    int getUseSensorThreshold();

    float getFixedFrameRate();

    /**
     * The zoom ratio the panorama is taken at.
     */
    void setZoom(float zoom);

    void setPanoramaType(int panoramaType);

    void setContentResolver(ContentResolver contentResolver);

    ContentResolver getContentResolver();

    void setSaveOutputMode(SaveOutputMode saveOutputMode);

    SaveOutputMode getSaveOutputMode();

    int getMotionlessThreshold();

    /**
     * Three screenshot choices: none, on every shot, or taken beforehand.
     */
    enum ScreenshotType
    {
        SC_TYPE_NONE,
        SC_TYPE_EVERY_TIME,
        SC_TYPE_BEFOREHAND
    }

    /**
     * Chooses whether the clipped result, the bounding result or both are saved.
     */
    enum SaveOutputMode
    {
        SAVE_OUTPUT_CLIPPING,
        SAVE_OUTPUT_BOUNDING,
        SAVE_OUTPUT_BOTH
    }

    ScreenshotType getScreenshotType();

    boolean isSnapshotEnabled();

    CameraSettings2 copy();
}
