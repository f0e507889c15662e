/*
 * Keeps camera settings values in fields and lets a subclass start either from fixed defaults or
 * from a field-by-field copy of another instance. The setters for picture size, max angle and
 * panorama type check their input and keep the old value when it is rejected. The other setters
 * store whatever they are given, including null. The picture size is held as its own Size: each
 * set and each get builds a new Size from the width and height.
 */
package com.garrobex.camera.system.camera.impl;

import android.content.ContentResolver;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

/**
 * Plain holder for CameraSettings2 values. isSnapshotEnabled returns pending, which is set
 * through setAeLock.
 */
public abstract class BaseCameraSettings implements CameraSettings2 {

    /**
     * Written by setOrientation and read back by getDisplayRotation. PanoramaMode turns it into
     * the device rotation as (360 - value) % 360.
     */
    private int orientation;
    private Size pictureSize;
    private int maxAngle;
    private int panoramaType;
    /**
     * Read only through isFlag and copied by the copy constructor; it is false unless a subclass
     * changes it.
     */
    private boolean flag;
    private boolean sensorAssist;
    private int useSensorThreshold;
    private int motionlessThreshold;
    /**
     * Protected so subclasses can set it; 0 until they do.
     */
    protected float fixedFrameRate;
    private boolean hdrEnabled;
    private boolean shutterSound;
    private SaveOutputMode outputMode;
    private ScreenshotType screenshotType;
    /**
     * Neither constructor gives this a default, so it is null in a default-built instance and
     * shared with the source in a copy.
     */
    protected CameraCapabilities.CaptureRequestType captureType;
    private ContentResolver resolver;
    /**
     * Toggled by setAeLock and read by isSnapshotEnabled; false until set.
     */
    private boolean pending;
    /**
     * Set by setZoom and carried over by the copy constructor; 1.0 until set.
     */
    private float shotZoom = 1.0f;

    /**
     * The defaults are written first and then overwritten from source. The size is rebuilt as a
     * new Size object, while captureType and resolver refer to the same objects as in source. A null
     * source throws NullPointerException.
     */
    protected BaseCameraSettings(final BaseCameraSettings source) {
        this.orientation = 0;
        this.pictureSize = new Size(0, 0);
        this.maxAngle = 270;
        this.panoramaType = 0;
        this.flag = false;
        this.sensorAssist = false;
        this.useSensorThreshold = 0;
        this.motionlessThreshold = 500;
        this.fixedFrameRate = 0.0f;
        this.hdrEnabled = false;
        this.shutterSound = true;
        this.outputMode = SaveOutputMode.SAVE_OUTPUT_BOTH;
        this.screenshotType = ScreenshotType.SC_TYPE_NONE;
        this.orientation = source.orientation;
        this.pictureSize = new Size(source.pictureSize.getWidth(), source.pictureSize.getHeight());
        this.maxAngle = source.maxAngle;
        this.panoramaType = source.panoramaType;
        this.flag = source.flag;
        this.sensorAssist = source.sensorAssist;
        this.useSensorThreshold = source.useSensorThreshold;
        this.motionlessThreshold = source.motionlessThreshold;
        this.fixedFrameRate = source.fixedFrameRate;
        this.hdrEnabled = source.hdrEnabled;
        this.shutterSound = source.shutterSound;
        this.outputMode = source.outputMode;
        this.screenshotType = source.screenshotType;
        this.captureType = source.captureType;
        this.resolver = source.resolver;
        this.pending = source.pending;
        this.shotZoom = source.shotZoom;
    }
    /**
     * Fields this constructor does not write start at the Java defaults: captureType and resolver
     * are null and pending is false. shotZoom keeps its 1.0 initializer.
     */
    protected BaseCameraSettings() {
        this.orientation = 0;
        this.pictureSize = new Size(0, 0);
        this.maxAngle = 270;
        this.panoramaType = 0;
        this.flag = false;
        this.sensorAssist = false;
        this.useSensorThreshold = 0;
        this.motionlessThreshold = 500;
        this.fixedFrameRate = 0.0f;
        this.hdrEnabled = false;
        this.shutterSound = true;
        this.outputMode = SaveOutputMode.SAVE_OUTPUT_BOTH;
        this.screenshotType = ScreenshotType.SC_TYPE_NONE;
    }

    @Override
    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }

    @Override
    public int getDisplayRotation() {
        return this.orientation;
    }

    @Override
    public void setPictureSize(final Size size) {
        // A null size is only logged, and the previous size stays in place.
        if (size == null) {
            CameraLog.logWarning("APSET","setDisplaySize null size");
        } else {
            this.pictureSize = new Size(size.getWidth(), size.getHeight());
        }
    }

    @Override
    public Size getPictureSize() {
        return new Size(this.pictureSize.getWidth(), this.pictureSize.getHeight());
    }

    @Override
    public void setMaxAngle(final int angle) {
        // The bounds are inclusive, so the valid range is 45..360. For example, 30 is logged and
        // ignored, while 360 is stored. PanoramaMode passes this value to calcImageSize.
        if (angle < 45 || angle > 360) {
            CameraLog.logWarning("APSET","invalid max angle => " + angle);
        } else {
            this.maxAngle = angle;
        }
    }

    @Override
    public int getMaxAngle() {
        return this.maxAngle;
    }

    @Override
    public void setPanoramaType(final int panoramaType) {
        // Negative values are dropped silently, with no log entry.
        if (panoramaType >= 0) {
            this.panoramaType = panoramaType;
        }
    }

    @Override
    public int getPanoramaType() {
        return this.panoramaType;
    }

    public boolean isFlag() {
        return this.flag;
    }

    @Override
    public boolean isSensorAssistEnabled() {
        return this.sensorAssist;
    }

    @Override
    public int getUseSensorThreshold() {
        return this.useSensorThreshold;
    }

    @Override
    public int getMotionlessThreshold() {
        return this.motionlessThreshold;
    }

    @Override
    public float getFixedFrameRate() {
        return this.fixedFrameRate;
    }

    @Override
    public void setZoom(final float zoom) {
        this.shotZoom = zoom;
    }

    public boolean isHdrEnabled() {
        return this.hdrEnabled;
    }

    public boolean isShutterSound() {
        return this.shutterSound;
    }

    @Override
    public void setSaveOutputMode(final SaveOutputMode outputMode) {
        // Stored as given; a null mode is not rejected here.
        this.outputMode = outputMode;
    }

    @Override
    public SaveOutputMode getSaveOutputMode() {
        return this.outputMode;
    }

    @Override
    public ScreenshotType getScreenshotType() {
        return this.screenshotType;
    }

    @Override
    public void setContentResolver(final ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public ContentResolver getContentResolver() {
        return this.resolver;
    }

    @Override
    public boolean setAeLock(final boolean lock) {
        boolean changed = false;
        // Returns true only when the stored value actually flips. For example, with pending false,
        // setAeLock(true) returns true, and calling setAeLock(true) again returns false.
        if (this.pending != lock) {
            this.pending = lock;
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean isSnapshotEnabled() {
        return this.pending;
    }

}
