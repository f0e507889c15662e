/*
 * Two-state display setting, DISPLAYED or NOT_DISPLAYED, whose writes through the base setter are
 * routed to setValue.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.DisplayState;

import java.util.ArrayList;
import java.util.Collection;

public class SdckSetting extends SettingModel {

    @Override
    public void setSelectedValue(final ValueId value) {
        setValue((DisplayState) value);
    }

    public SdckSetting(final DisplayState displayState) {
        super("SDCK", displayState, DisplayState.getDefault());
        Collection<DisplayState> list = new ArrayList<>(2);
        list.add(DisplayState.STATE_DISPLAYED);
        list.add(DisplayState.STATE_NOT_DISPLAYED);
        updateValues(list);
    }

    /**
     * Stores the selection and notifies listeners with key SDCK before any support check, so
     * listeners see unsupported values too; the current value changes only when the value is
     * supported.
     */
    public void setValue(final DisplayState value) {
        selectedValue = value;
        for (final ValueListener l : (Iterable<ValueListener>) listeners) {
            if (l != null) {
                l.onSelectedValueChanged("SDCK", selectedValue);
            }
        }
        if (isSupported(value)) {

            setCurrentValue(value);
        }
    }

}
