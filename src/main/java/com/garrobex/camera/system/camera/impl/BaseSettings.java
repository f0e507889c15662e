/*
 * Stores frame rates, image format, burst count, exposure and white balance lock flags, capture
 * type and a RecorderHolder for CameraSettings implementations, through plain getters and setters.
 * Defaults are JPEG, a burst of three and STILL_CAPTURE. The copy constructor duplicates every
 * field so a subclass can clone its settings.
 */
package com.garrobex.camera.system.camera.impl;

import android.graphics.ImageFormat;

import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.CameraSettings;
import com.garrobex.camera.system.camera.RecorderHolder;

public abstract class BaseSettings implements CameraSettings
{
    private float fixedFrameRate = 0.0f;

    /**
     * targetFps and maxFps are stored as passed; unlike AbstractCameraSettings.setFpsRange, no
     * ordering or range check applies.
     */
    private float targetFps = 0.0f;

    private float maxFps = 0.0f;

    /**
     * Holds an ImageFormat constant; setImageFormat takes an Integer, which throws on unboxing if
     * null.
     */
    private int imageFormat = ImageFormat.JPEG;

    private int burstCount = 3;

    private boolean aeLock = false;

    private boolean awbLock = false;

    /**
     * Protected, so subclasses can read or change it directly as well as through setCaptureType.
     */
    protected CaptureRequestType captureType = CaptureRequestType.STILL_CAPTURE;

    /**
     * Held by reference; neither setBufferPool nor the copy constructor duplicates the holder.
     */
    private RecorderHolder bufferPool;

    protected BaseSettings()
    {
    }

    /**
     * Copies each field from settings_. bufferPool is shared by reference, so both objects see
     * the same holder.
     */
    protected BaseSettings(BaseSettings settings_)
    {
        fixedFrameRate = settings_.fixedFrameRate;
        targetFps = settings_.targetFps;
        maxFps = settings_.maxFps;
        imageFormat = settings_.imageFormat;

        burstCount = settings_.burstCount;
        aeLock = settings_.aeLock;
        awbLock = settings_.awbLock;
        captureType = settings_.captureType;

        bufferPool = settings_.bufferPool;
    }

    @Override
    public float getFixedFrameRate() {
        return fixedFrameRate;
    }

    @Override
    public void setFrameRate(float targetFps) {
        this.targetFps = targetFps;
    }

    public float getTargetFps() {
        return targetFps;
    }

    @Override
    public void setMaxFrameRate(float maxFps) {
        this.maxFps = maxFps;
    }

    @Override
    public float getMaxFrameRate() {
        return maxFps;
    }

    @Override
    public void setImageFormat(Integer imageFormat) {
        this.imageFormat = imageFormat;
    }

    @Override
    public Integer getImageFormat() {
        return imageFormat;
    }

    @Override
    public void setBurstCount(int burstCount) {
        // Any int is stored, including 0 or a negative count.
        this.burstCount = burstCount;
    }

    public int getBurstCount() {
        return burstCount;
    }

    @Override
    public void setCaptureType(CaptureRequestType captureType) {
        this.captureType = captureType;
    }

    public boolean isAeLocked() {
        return aeLock;
    }

    public boolean isAwbLocked() {
        return awbLock;
    }

    @Override
    public void setBufferPool(RecorderHolder bufferPool) {
        this.bufferPool = bufferPool;
    }

    public RecorderHolder getBufferPool() {
        return bufferPool;
    }
}
