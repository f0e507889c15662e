/*
 * HDR setting limited to OFF, AUTO and ON, where AUTO can be blocked at runtime through the
 * capture-state callback. isSelectable casts to HdrMode and defers to isAllowed.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.ui.coordination.CaptureStateHolder;

import java.util.ArrayList;

public class HdrModeSetting extends ValueSettingModel implements CaptureStateHolder.StateListener {

    public static final HdrMode DEFAULT_VALUE = HdrMode.OFF;
    /**
     * Starts true, so AUTO stays allowed until onStateChanged(false) arrives.
     */
    private boolean autoAllowed = true;

    @Override
    public boolean isSelectable(final ValueId value) {
        return isAllowed((HdrMode) value);
    }

    public HdrModeSetting(final HdrMode value) {
        super("HDR_MODE", value, HdrMode.getDefault());
        ArrayList<HdrMode> vs = new ArrayList<>(3);
        vs.add(HdrMode.OFF);
        vs.add(HdrMode.AUTO);
        vs.add(HdrMode.ON);
        setSupportedValues(vs);
        // A constructor value outside the three modes resets the current value to OFF right after
        // the list is set.
        if (!isSupported(value)) {
            setCurrentValue(DEFAULT_VALUE);
        }
    }

    public HdrMode getSelectedHdrMode() {
        return (HdrMode) selectedValue;
    }

    public HdrMode getCurrentHdrMode() {
        return (HdrMode) currentValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(getSelectedHdrMode())) {
            setCurrentValue(DEFAULT_VALUE);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    @Override
    public void onStateChanged(final boolean allowed) {
        autoAllowed = allowed;
    }

    /**
     * Only AUTO depends on autoAllowed; OFF, ON and any other value are accepted.
     */
    public boolean isAllowed(final HdrMode value) {
        if (value == HdrMode.AUTO) {
            return autoAllowed;
        }

        return true;
    }

}
