/*
 * Toggle row for the camera sound setting, keyed SOUND_SETTING: setModel copies a non-null model's
 * state into the switch and each check change goes to the selection listener as ON or OFF.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;

/**
 * Switch for the camera sound setting.
 */

public class SoundSettingSwitch extends ToggleSettingButton {

    public SoundSettingSwitch(Context context) {
        this(context, null);
    }

    public SoundSettingSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundSettingSwitch(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        selectionName = "SOUND_SETTING";
        titleView.setText(getResources().getString(R.string.sound_setting_title));
        descriptionView.setText(getResources().getString(R.string.sound_setting_description));
    }

    @Override
    public void setModel(SettingModel<ToggleMode> model) {
        super.setModel(model);
        if (model != null) {
            resetModel(model);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A checked box maps to ON and an unchecked one to OFF, and the value is stored even when
        // no listener is set.
        selectedValue = isChecked ? ToggleMode.ON : ToggleMode.OFF;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }

}
