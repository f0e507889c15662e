/*
 * Toggle row for the geolocation setting, reported under the key "GEOLOCATION". setModel hands the
 * model to the base class and then calls its resetModel; each user toggle is mapped to ToggleMode
 * ON or OFF, stored, and sent to the selection listener as that mode's value.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class GeolocationSwitch extends ToggleSettingButton {

    public GeolocationSwitch(Context context) {
        this(context, null);
    }

    public GeolocationSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeolocationSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The key sent with every selection change from this row.
        this.selectionName = "GEOLOCATION";
        titleView.setText(getResources().getString(R.string.geolocation_title));
        descriptionView.setText(getResources().getString(R.string.geolocation_description));
    }

    @Override
    public void setModel(SettingModel<ToggleMode> selectionModel) {
        super.setModel(selectionModel);
        if (selectionModel != null) {
            Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + selectionModel.getValueCount());
            // Here resetModel from the base class does the initial sync, and only when a non-null
            // model is given.
            resetModel(selectionModel);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.noOpLog("SELS", "onCheckedChanged isChecked = " + isChecked);
        // The local value is updated before reporting, even when no listener is set.
        selectedValue = (isChecked ? ToggleMode.ON : ToggleMode.OFF);
        if(null != selectionListener) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }
}
