/*
 * Holds image capture settings behind ZoomLevel: burst and exposure frame counts, sharpness,
 * contrast, ISO, selection indexes, auto mode flags and an HDR active flag, all with fixed
 * defaults and a copy constructor. The select methods return a TuningParameters value for an index
 * from either a high speed or a normal table, without touching the stored fields. setActive
 * reports whether the HDR flag actually changed.
 */
package com.garrobex.camera.system.camera.impl;

import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.ZoomLevel;

/**
 * @brief Image capture configuration settings.
 */
public abstract class ImageConfig implements ZoomLevel
{
    private float aperture = 0.0f;

    private int maxBurst = 4;

    private int format = CameraUtils.getProcessorCount();

    private int exposureFrames = 3;

    private int sharpness = 1;

    private int contrast = 2;

    private int iso = 1500;

    /**
     * -1 is the starting value for the flash, white balance, scene and effect indexes.
     */
    private int flashIndex = -1;

    private int whiteBalanceIndex = -1;

    private int sceneIndex = -1;

    private int effectIndex = -1;

    protected CaptureRequestType captureType = CaptureRequestType.STILL_CAPTURE;

    private boolean aeEnabled = true;

    private boolean awbEnabled = true;

    private boolean afEnabled = false;

    private boolean hdrActive;

    /**
     * getLevel returns aperture, not this zoom value.
     */
    private float zoom = 1.0f;

    protected ImageConfig()
    {
    }

    /**
     * Copies each field, so the new config starts identical to other, HDR flag included.
     */
    protected ImageConfig(final ImageConfig other)
    {
        aperture = other.aperture;
        maxBurst = other.maxBurst;
        format = other.format;
        exposureFrames = other.exposureFrames;
        sharpness = other.sharpness;
        contrast = other.contrast;
        iso = other.iso;
        flashIndex = other.flashIndex;
        whiteBalanceIndex = other.whiteBalanceIndex;
        sceneIndex = other.sceneIndex;
        effectIndex = other.effectIndex;
        captureType = other.captureType;
        aeEnabled = other.aeEnabled;
        awbEnabled = other.awbEnabled;
        afEnabled = other.afEnabled;
        hdrActive = other.hdrActive;
        zoom = other.zoom;
    }

    @Override
    public float getLevel() {
        return aperture;
    }

    @Override
    public void setZoom(final float zoom) {
        this.zoom = zoom;
    }

    /**
     * @return Maximum number of frames in burst.
     */
    public int getMaxBurst() {
        return maxBurst;
    }

    /**
     * Get the capture format.
     *
     * @return capture format.
     */
    public int getFormat() {
        return format;
    }

    /**
     * Get the number of exposure frames.
     *
     * @return exposure frame count.
     */
    public int getExposureFrames() {
        return exposureFrames;
    }

    public int getSharpness() {
        return sharpness;
    }

    public int getContrast() {
        return contrast;
    }

    public int getIso() {
        return iso;
    }

    public int getFlashIndex() {
        return flashIndex;
    }

    public int getWhiteBalanceIndex() {
        return whiteBalanceIndex;
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

    public int getEffectIndex() {
        return effectIndex;
    }

    public boolean isAeEnabled()
    {
        return aeEnabled;
    }

    public boolean isAwbEnabled()
    {
        return awbEnabled;
    }

    public boolean isAfEnabled()
    {
        return afEnabled;
    }

    public boolean isHdr()
    {
        return hdrActive;
    }

    /*** Group parameter selection sections. *******************************************************/
    // Each selector returns the tuning value for the given index, taken from the
    // high speed table if requested and from the normal table otherwise.

    public int selectSharpness(final boolean forHighSpeed_,final int arrayLength_)
    {
        // selectSharpness(true, n) returns getBurstCount(n) and selectSharpness(false, n) returns
        // getPrivFrameCount(n). arrayLength_ is passed on unchanged, and the sharpness field is
        // neither read nor written.
        return forHighSpeed_
                ? TuningParameters.getBurstCount(arrayLength_) :
                TuningParameters.getPrivFrameCount(arrayLength_);
    }

    public int selectContrast(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getExposureLevel(arrayLength_) :
                TuningParameters.getSceneLevel(arrayLength_);
    }

    public int selectIso(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getFlashLevel(arrayLength_) :
                TuningParameters.getLowLightLevel(arrayLength_);
    }

    public int selectFlash(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getIsoGroup(arrayLength_) :
                TuningParameters.getMiniIsoGroup(arrayLength_);
    }

    public int selectWhiteBalance(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getDelayMs(arrayLength_) :
                TuningParameters.getGainLimit(arrayLength_);
    }

    public int selectScene(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getResolutionLimit(arrayLength_) :
                TuningParameters.getFallbackResolution(arrayLength_);
    }

    public int selectEffect(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getFallbackLimit(arrayLength_) :
                TuningParameters.getTargetLimit(arrayLength_);
    }

    public int selectMode(final boolean forHighSpeed_,final int arrayLength_)
    {
        // selectMode has no matching stored field; it only returns a tuning value.
        return forHighSpeed_
                ? TuningParameters.getSecondaryLimit(arrayLength_) :
                TuningParameters.getTertiaryLimit(arrayLength_);
    }

    public int selectAwb(final boolean forHighSpeed_,final int arrayLength_)
    {
        return forHighSpeed_
                ? TuningParameters.getZeroFallback(arrayLength_) :
                TuningParameters.getZeroTarget(arrayLength_);
    }

    /** End of parameter selection sections. *****************************************************/

    @Override
    public boolean setActive(final boolean active_)
    {
        boolean isDirty = false;
        // Dirty only on a real change: starting from false, setActive(true) returns true, and a
        // second setActive(true) returns false.
        if (hdrActive != active_)
        {
            hdrActive = active_;
            isDirty = true;
        }

        return isDirty;
    }

}
