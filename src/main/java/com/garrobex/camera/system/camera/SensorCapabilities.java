package com.garrobex.camera.system.camera;

import android.util.Range;

import java.util.List;

/**
 * Camera interface for querying the current camera sensor capabilities values.
 *
 */
public interface SensorCapabilities {

    SensorCapabilities copy();

    double getAperture();

    /**
     * setEnabled returns a boolean, unlike the void setSupportedModes.
     */
    boolean setEnabled(boolean available);

    float getMinFocusDistance();

    List<Integer> getModes();

    void setSupportedModes(List<Integer> modes);

    /**
     * Every range here uses Integer bounds, including exposure time and frame duration.
     */
    Range<Integer> getSensitivityRange();

    Range<Integer> getFrameDurationRange();

    Range<Integer> getExposureTimeRange();

    Range<Integer> getExposureCompensationRange();

    Range<Integer> getIsoRange();
}
