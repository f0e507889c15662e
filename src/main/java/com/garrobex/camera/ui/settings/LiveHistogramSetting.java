/*
 * Lockable live-histogram on/off setting with an OFF default, exposing both the selected and the
 * current value.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.Logger;

public class LiveHistogramSetting extends LockableSettingModel<ToggleMode> {

    public static final ToggleMode DEFAULT_VALUE = ToggleMode.OFF;


    public LiveHistogramSetting(final ToggleMode value) {
        super("LIVE_HISTOGRAM_TOGGLE", value, createDefaultValue());
    }

    public ToggleMode getSelectedMode() {
        return selectedValue;
    }

    public ToggleMode getCurrentMode() {
        return currentValue;
    }

    /**
     * Revalidation writes the selection, not the current value: OFF when the selection is
     * unsupported, otherwise the same selection again.
     */
    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            Logger.noOpLog("LIVE_HISTOGRAM_TOGGLE", "capabilityChanged setCurrentValue(DEFAULT_WHEN_UNSUPPORTED.getContentId()");
            setSelectedValue(DEFAULT_VALUE);
        } else {
            setSelectedValue(selectedValue);
        }
    }

    /**
     * Static because the constructor passes it to super before the instance exists; it returns the
     * same constant as DEFAULT_VALUE.
     */
    public static ToggleMode createDefaultValue() {
        return DEFAULT_VALUE;
    }
}
