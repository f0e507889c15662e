package com.garrobex.camera.system.camera;

import android.util.Range;

import java.util.List;

/**
 * Camera interface for querying the current camera sensor capabilities values.
 *
 */
public interface SensorCapabilities {

    SensorCapabilities copy();

    double getEvStep();

    /**
     * setEnabled returns a boolean, unlike the void setSupportedModes.
     */
    boolean updateWaterMaskEnabled(boolean enabled);

    float getPreviewFrameRate();

    /**
     * The zoom ratio the HDR engine composes at.
     */
    void setZoom(float zoom);

    int getPhotoFormat();

    List<Integer> getExposureIndexes();

    void setExposureIndexes(List<Integer> exposureIndexes);

    /**
     * Every range here uses Integer bounds, including exposure time and frame duration.
     */
    Range<Integer> getWhiteBalanceRange();

    Range<Integer> getFrameDurationRange();

    Range<Integer> getExposureTimeRange();

    Range<Integer> getGainRange();

    Range<Integer> getIsoRange();
}
