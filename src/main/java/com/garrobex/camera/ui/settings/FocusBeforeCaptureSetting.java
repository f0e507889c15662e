/*
 * Lockable on/off setting with an OFF default. Revalidation writes the selection rather than the
 * current value: OFF when the selection is unsupported, otherwise the same selection again.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.Logger;

public class FocusBeforeCaptureSetting extends LockableSettingModel<ToggleMode> {

    public static final ToggleMode DEFAULT_VALUE = ToggleMode.OFF;

    public FocusBeforeCaptureSetting(final ToggleMode value) {
        super("FOCUS_BEFORE_CAPTURE", value, createDefaultValue());
    }

    public ToggleMode getCurrentMode() {
        return currentValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            Logger.noOpLog("FOCUS_BEFORE_CAPTURE", "capabilityChanged setCurrentValue(DEFAULT_WHEN_UNSUPPORTED.getContentId()");
            setSelectedValue(DEFAULT_VALUE);
        } else {
            setSelectedValue(selectedValue);
        }
    }

    /**
     * Static so that the constructor can pass it to super before the instance exists.
     */
    public static ToggleMode createDefaultValue() {
        return ToggleMode.OFF;
    }

}
