/*
 * Toggle row for the SD card storage setting: the constructor sets its key and texts, setModel
 * loads a non-null model's state into the switch, and each check change is sent to the selection
 * listener as ON or OFF under the key SDCARD.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

/**
 * Switch for the SD card storage setting.
 */

public class SDCardSwitch extends ToggleSettingButton {

    public SDCardSwitch(Context context) {
        this(context, null);
    }

    public SDCardSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDCardSwitch(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        selectionName = "SDCARD";

        titleView.setText(getResources().getString(R.string.sd_card_title));
        descriptionView.setText(getResources().getString(R.string.sd_card_description));
    }

    @Override
    public void setModel(SettingModel<ToggleMode> model) {
        super.setModel(model);
        if (model != null) {
            Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + model.getValueCount());
            // resetModel runs only for a non-null model, after the base class has taken it.
            resetModel(model);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Logger.noOpLog("SELS","onCheckedChanged isChecked = " + isChecked);
        // selectedValue is stored even when no listener is attached, so it tracks the last check
        // change.
        selectedValue = isChecked ? ToggleMode.ON : ToggleMode.OFF;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }

}
