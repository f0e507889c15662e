package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.TimerMode;

import java.util.ArrayList;

/**
 * Settings model for the capture timer. The supported timeouts are 0s, 3s and 10s.
 */
public class CaptureTimerModel extends ValueSettingModel<TimerMode> {

    public CaptureTimerModel(final TimerMode captureTimeout) {
        super("CAPTURE_TIMER", captureTimeout, TimerMode.getDefault());
        // Set directly, bypassing setSupportedValues, so no validation or notification runs.
        values = new ArrayList<>(3);
        values.add(TimerMode.TIMEOUT_0);
        values.add(TimerMode.TIMEOUT_3);
        values.add(TimerMode.TIMEOUT_10);
    }

    public TimerMode getSelectedTimeout() {
        return selectedValue;
    }

    public TimerMode getCurrentTimeout() {
        return currentValue;
    }

    /**
     * Checks whether timer mode is supported. Every timer mode is treated as supported.
     *
     * @param mode The mode to check
     * @return Always returns true.
     */
    @Override
    public boolean isSupported(final TimerMode mode) {
        // Any mode becomes current on selection, even one outside the three listed.
        return true;
    }
}
