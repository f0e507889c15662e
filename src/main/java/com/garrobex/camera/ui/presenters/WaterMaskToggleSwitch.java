/*
 * Toggle for the watermark setting, reported under the "WATER_MASK_ENABLE" key. setModel copies
 * the model's selected value into the check state, then runs the capability check with the model's
 * values. A capability set without ON unchecks and disables the switch. A set with ON only
 * re-enables it and does not restore the checked state. Every check change is recorded and
 * reported, with no test on whether the switch is enabled.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

import java.util.Collection;

/**
 * A view which will let you toggle the water mask on or off.
 */
public class WaterMaskToggleSwitch extends ToggleSettingButton {

    public WaterMaskToggleSwitch(final Context context) {
        this(context, null);
    }

    public WaterMaskToggleSwitch(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterMaskToggleSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        selectionName = "WATER_MASK_ENABLE";
        titleView.setText(getResources().getString(R.string.water_mask_toggle_title));
        descriptionView.setText(getResources().getString(R.string.water_mask_toggle_description));

    }

    @Override
    public void setModel(final SettingModel<ToggleMode> model) {
        super.setModel(model);

        if (model != null) {

            Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + model.getValueCount());

            selectedValue = model.getSelectedValue();
            // Checked first so the capability check that follows can still force it off when ON is
            // unsupported.
            switchView.setChecked(selectedValue == ToggleMode.ON);
            onCapabilitiesChanged(selectionName, model.getValues());

        }
    }

    @Override
    protected void resetModel(final SettingModel<ToggleMode> model) {
        super.resetModel(model);
    }


    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        Logger.noOpLog("SELS", "onCheckedChanged isChecked = " + isChecked);

        // There is no enabled test, so any check change reaching this callback, including the
        // forced uncheck in onCapabilitiesChanged, becomes OFF and is reported.
        selectedValue = isChecked ? ToggleMode.ON : ToggleMode.OFF;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }

    @Override
    public void onCapabilitiesChanged(final String k, final Collection supportedValues) {
        // Exact key match; supportedValues must be non-null for a matching key.
        if (k.equals(selectionName)) {
            final boolean enabled = supportedValues.contains(ToggleMode.ON);
            if (!enabled) {
                // disable the control if watermark is not supported on current settings
                switchView.setChecked(false);
                switchView.setEnabled(false);
            } else {
                // re-enable control if new capabilities include watermark
                switchView.setEnabled(true);
            }
        }
    }
}
