package com.garrobex.camera.system.camera.impl;

import android.graphics.ImageFormat;
import android.util.Range;

import com.garrobex.camera.system.camera.CameraCapabilities.CaptureRequestType;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.SensorCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Capture configuration data.
 */
public abstract class CaptureConfig implements SensorCapabilities
{
    // ==============================================
    // sensor specific capabilities...
    // ==============================================
    private double ratio;

    /**
     * setExposureIndexes refills this list in place, and getExposureIndexes returns a copy, so
     * callers never hold the stored list.
     */
    private final List<Integer> exposureIndexes = new ArrayList<Integer>();

    // ==============================================
    // common settings/properties...
    // ==============================================
    private float previewFrameRate = 0.0f;

    private int numberOfCores = CameraUtils.getProcessorCount();

    protected CaptureRequestType captureType = CaptureRequestType.STILL_CAPTURE;

    private boolean aeLock = true;

    private boolean awbLock = true;

    private boolean saveInputImages = false;

    private int ghostDetectionSensitivity = 5;

    private int ghostRemovalStrength = 4;

    private int reliableRectRateThreshold = 85;

    private int ghostRateThreshold = 70;

    private int fmColorCorrectionLevel = 6;

    private int fmColorCorrectionLevelAlt = 0;

    private double scaleFactor = 1.0;

    private boolean waterMaskEnabled = false;

    /**
     * hires_ selects the ratio: 1.5 when true and 1.3 when false.
     */
    protected CaptureConfig(final boolean hires_)
    {
        if (hires_)
        {
            ratio = 1.5;
        }
        else
        {
            ratio = 1.3;
        }
    }

    /**
     * Copies every field. The frame rate list is copied entry by entry, not shared.
     */
    protected CaptureConfig(final CaptureConfig other)
    {
        ratio = other.ratio;
        exposureIndexes.addAll(other.exposureIndexes);
        numberOfCores = other.numberOfCores;
        previewFrameRate = other.previewFrameRate;
        captureType = other.captureType;
        aeLock = other.aeLock;
        awbLock = other.awbLock;
        saveInputImages = other.saveInputImages;
        ghostDetectionSensitivity = other.ghostDetectionSensitivity;
        ghostRemovalStrength = other.ghostRemovalStrength;
        reliableRectRateThreshold = other.reliableRectRateThreshold;
        ghostRateThreshold = other.ghostRateThreshold;
        fmColorCorrectionLevel = other.fmColorCorrectionLevel;
        fmColorCorrectionLevelAlt = other.fmColorCorrectionLevelAlt;
        scaleFactor = other.scaleFactor;
        waterMaskEnabled = other.waterMaskEnabled;
    }

    @Override
    public double getEvStep()
    {
        return ratio;
    }

    @Override
    public void setExposureIndexes(final List<Integer> exposureIndexes)
    {
        // remove any existing entries in the list, and then add any required indexes...
        this.exposureIndexes.clear();
        // A null list leaves the exposure indexes empty.
        if (exposureIndexes != null)
        {
            this.exposureIndexes.addAll(exposureIndexes);
        }
    }

    @Override
    public List<Integer> getExposureIndexes()
    {
        return new ArrayList<Integer>(exposureIndexes);
    }

    @Override
    public float getPreviewFrameRate()
    {
        return previewFrameRate;
    }

    /**
     * The HDR result is saved as a JPEG photo.
     */
    @Override
    public int getPhotoFormat()
    {
        return ImageFormat.JPEG;
    }

    /**
     * Number of processor cores the HDR composer may use.
     *
     * @return number of processor cores.
     */
    public int getNumberOfCores()
    {
        return numberOfCores;
    }

    /**
     * Flag deciding if the HDR burst runs with auto exposure locked.
     *
     * @return TRUE if auto exposure is locked, FALSE otherwise.
     */
    public boolean isAeLocked()
    {
        return aeLock;
    }

    public boolean isAwbLocked()
    {
        return awbLock;
    }

    public boolean shouldSaveInputImages()
    {
        return saveInputImages;
    }

    public int getGhostDetectionSensitivity()
    {
        return ghostDetectionSensitivity;
    }

    @Override
    public Range<Integer> getExposureTimeRange()
    {
        // Each call builds a new fixed range. None of the range getters depend on instance state.
        return new Range<>(0, 10);
    }

    /**
     * Read the ghost removal strength the HDR composer uses.
     *
     * @return ghost removal strength.
     */
    public int getGhostRemovalStrength()
    {
        return ghostRemovalStrength;
    }

    @Override
    public Range<Integer> getFrameDurationRange()
    {
        return new Range<>(0, 10);
    }

    public int getReliableRectRateThreshold()
    {
        return reliableRectRateThreshold;
    }

    @Override
    public Range<Integer> getWhiteBalanceRange()
    {
        return new Range<>(0, 100);
    }

    public int getGhostRateThreshold()
    {
        return ghostRateThreshold;
    }

    @Override
    public Range<Integer> getGainRange()
    {
        return new Range<>(0, 100);
    }

    public int getFmColorCorrectionLevel()
    {
        return fmColorCorrectionLevel;
    }

    public int getFmColorCorrectionLevelAlt()
    {
        return fmColorCorrectionLevelAlt;
    }

    @Override
    public Range<Integer> getIsoRange()
    {
        return new Range<>(0, 500);
    }

    @Override
    public void setZoom(final float zoom)
    {
        scaleFactor = zoom;
    }

    /**
     * Capture scale factor.
     *
     * @return scale factor.
     */
    public double getScaleFactor()
    {
        return scaleFactor;
    }

    /**
     * Enable or disable the water mark on the HDR result.
     *
     * @param enabled_ <code>true</code> to add the water mark, <code>false</code>
     *                 if it needs to be left out.
     *
     * @return <code>true</code> if the water mark state was updated.
     */
    @Override
    public boolean updateWaterMaskEnabled(final boolean enabled_)
    {
        // update water mark state if required...
        boolean updated = false;
        // Setting the current value again reports false, so a caller only sees true on a real
        // change.
        if (waterMaskEnabled != enabled_)
        {
            waterMaskEnabled = enabled_;
            updated = true;
        }

        return updated;
    }

    /**
     * Water mark enabled state.
     *
     * @return <code>true</code> if the water mark is enabled
     * and <code>false</code> otherwise.
     */
    public boolean isWaterMaskEnabled()
    {
        return waterMaskEnabled;
    }
}
