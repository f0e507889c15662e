/*
 * A toggle setting row bound to the live histogram setting. It sets its key and texts in the
 * constructor, loads the model state in setModel, and reports ON or OFF to the selection listener
 * whenever the switch flips.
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
 * LiveHistogramToggleSwitch is a customized switch (extend basic ToggleSettingButton) for the
 * live histogram setting.
 */
public class LiveHistogramToggleSwitch extends ToggleSettingButton {

    public LiveHistogramToggleSwitch(final Context context) {
        this(context, null);
    }

    public LiveHistogramToggleSwitch(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The key matches the one LiveHistogramPresenter listens for in onCurrentValueChanged.
     */
    public LiveHistogramToggleSwitch(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        selectionName = "LIVE_HISTOGRAM_TOGGLE";
        titleView.setText(getResources().getString(
                R.string.live_histogram_toggle_title));
        descriptionView.setText(getResources().getString(
                R.string.live_histogram_toggle_description));
    }

    @Override
    public void setModel(SettingModel<ToggleMode> model) {
        super.setModel(model);
        if(model != null) {
            Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + model.getValueCount());
            resetModel(model);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.noOpLog("SELS", "onCheckedChanged isChecked = " + isChecked);
        selectedValue = isChecked ? ToggleMode.ON : ToggleMode.OFF;
        if(selectionListener != null) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }

}
