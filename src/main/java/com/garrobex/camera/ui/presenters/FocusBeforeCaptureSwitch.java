/*
 * Toggle row for the focus-before-capture setting, reported under the key "FOCUS_BEFORE_CAPTURE".
 * setModel initialises the switch from the model's selected value; each user toggle is mapped to
 * ToggleMode ON or OFF, stored, and passed to the selection listener as that mode's value.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class FocusBeforeCaptureSwitch extends ToggleSettingButton {

    public FocusBeforeCaptureSwitch(Context context) {
        this(context, null);
    }

    public FocusBeforeCaptureSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusBeforeCaptureSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The key sent with every selection change from this row.
        this.selectionName = "FOCUS_BEFORE_CAPTURE";
        titleView.setText(getResources().getString(R.string.focus_before_capture_title));
        descriptionView.setText(getResources().getString(R.string.focus_before_capture_description));
    }

    @Override
    public void setModel(SettingModel<ToggleMode> selectionModel) {
        super.setModel(selectionModel);
        if (selectionModel != null) {
            Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + selectionModel.getValueCount());
            // Any value other than ON, including null, leaves the switch unchecked.
            selectedValue = selectionModel.getSelectedValue();
            switchView.setChecked(selectedValue == ToggleMode.ON);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.noOpLog("SELS", "onCheckedChanged isChecked = " + isChecked);
        // The local value is updated before reporting, so it stays in step with the switch even if
        // no listener is set.
        selectedValue = (isChecked ? ToggleMode.ON : ToggleMode.OFF);
        if(null != selectionListener) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }
}
