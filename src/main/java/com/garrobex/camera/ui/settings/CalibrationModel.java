/*
 * Holds vertical and horizontal calibration offsets as floats. They start at zero and are
 * overwritten from the settings cache only when a cache is given and reports itself loaded, then
 * change through plain setters.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.SettingsCache;

public class CalibrationModel {
    private float verticalCalibration;
    private float horizontalCalibration;

    public CalibrationModel(final SettingsCache cache) {
        verticalCalibration = 0.0f;
        horizontalCalibration = 0.0f;

        if ((cache != null) && cache.isLoaded()) {
            // The cache holds doubles, so each value is narrowed to float here.
            verticalCalibration = (float) cache.getDoubleValue(
                    "VERTICAL_CALIBRATION");
            horizontalCalibration = (float) cache.getDoubleValue(
                    "HORIZONTAL_CALIBRATION");
        }
    }

    public void setVerticalCalibration(float verticalCalibration) {
        this.verticalCalibration = verticalCalibration;
    }

    public float getVerticalCalibration() {
        return verticalCalibration;
    }

    public void setHorizontalCalibration(float horizontalCalibration) {
        this.horizontalCalibration = horizontalCalibration;
    }

    public float getHorizontalCalibration() {
        return horizontalCalibration;
    }

    public static double defaultOffset() {
        return 0.000000;
    }
}
