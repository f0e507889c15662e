/*
 * Grid-guide setting that declares every GuideMode constant supported when it is built and takes
 * list selections as integers, which are converted with GuideMode.fromValue.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.ui.presenters.SelectList;

import java.util.Arrays;

public class GridLinesSetting extends SettingModel<GuideMode> implements SelectList.OnItemSelectedListener {

    public static final GuideMode DEFAULT_GUIDE = GuideMode.NO_GUIDE;

    public GridLinesSetting(GuideMode currentValue) {
        super("GRID_LINES", currentValue, GuideMode.getDefault());
        updateValues(Arrays.asList(GuideMode.values()));
    }

    public GuideMode getSelectedGuide() {
        return selectedValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            // Falls back to NO_GUIDE, which is taken separately from the GuideMode.getDefault()
            // value given to the constructor.
            setCurrentValue(DEFAULT_GUIDE);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    @Override
    public void onItemSelected(String settingsKey, int value) {
        if (settingsKey.equals("GRID_LINES")) {
            setSelectedValue(GuideMode.fromValue(value));
        }
    }
}
