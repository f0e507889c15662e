package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.DeviceCapabilities;

/**
 * Settings Model for Watermark Capture mode.
 */

public class WaterMaskModel extends LockableSettingModel<ToggleMode> {
    public static final ToggleMode defaultWaterMask = ToggleMode.OFF;
    // the inverse value
    public static final ToggleMode enabledWaterMask = ToggleMode.ON;

    // the default value, which depends on the device
    public static ToggleMode defaultWaterMaskValue() {
        // The device decides whether ON or OFF is the default.
        if(DeviceCapabilities.isWaterMaskOnByDefault())
            return enabledWaterMask;
        return defaultWaterMask;
    }

    /**
     * Class constructor of WaterMaskModel
     *
     * @param waterMask Water Mask enable status.
     */
    public WaterMaskModel(final ToggleMode waterMask) {
        super("WATER_MASK_ENABLE", waterMask, defaultWaterMaskSetting());
    }

    /**
     * Return the watermask setting ON or OFF
     *
     * @return the current watermask value
     */
    public ToggleMode getCurrentWaterMask() {
        return currentValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            // Unlike other models, this replaces the selection itself, which logs and notifies
            // selection listeners.
            setSelectedValue(defaultWaterMaskValue());
        } else {
            // Same value: no notification, but it is applied as current again.
            setSelectedValue(selectedValue);
        }
    }

    /**
     * @return true if ON is a supported watermask value
     */
    public boolean isWaterMaskOn(){
        // Reports whether ON is among the supported values, not whether it is applied.
        return isSupported(ToggleMode.ON);
    }

    public static ToggleMode defaultWaterMaskSetting() {
        return defaultWaterMaskValue();
    }
}
