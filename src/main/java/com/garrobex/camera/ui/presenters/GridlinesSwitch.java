/*
 * A switch that maps the guide-mode setting to on or off. It shows as checked only for GRIDLINES
 * and reports GRIDLINES or NO_GUIDE, through the mode's getValue(), to the selection listener
 * under the "GRID_LINES" key.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class GridlinesSwitch extends SwitchSelectorView<GuideMode> {
    public GridlinesSwitch(Context context) {
        this(context, null);
    }

    public GridlinesSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridlinesSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        selectionName = "GRID_LINES";

        titleView.setText(getResources().getString(R.string.gridlines_title));
        descriptionView.setText(getResources().getString(R.string.gridlines_description));
    }

    @Override
    public void setModel(SettingModel<GuideMode> model) {
        super.setModel(model);
        if (model != null) {
            Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + model.getValueCount());
            // Syncs the switch only when a model is given; passing null leaves the previous
            // checked state as it was.
            resetModel(model);
        }
    }

    @Override
    protected void resetModel(SettingModel<GuideMode> model) {
        selectedValue = model.getSelectedValue();
        // Any mode other than GRIDLINES, such as ARTIFICIAL_HORIZON, shows as unchecked.
        switchView.setChecked(selectedValue == GuideMode.GRIDLINES);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.noOpLog("SELS", "onCheckedChanged isChecked = " + isChecked);

        // Turning the switch off always chooses NO_GUIDE, so a previously chosen different guide
        // mode is not brought back.
        selectedValue = isChecked ? GuideMode.GRIDLINES : GuideMode.NO_GUIDE;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
        }
    }
}
