package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.IntOption;

/**
 * This is to store the launch number of the application.
 */
public class LaunchNumberModel extends SettingModel<IntOption> {
    public LaunchNumberModel(final IntOption option) {
        super("LAUNCH_NUMBER", option, option);
    }

    @Override
    public boolean isSupported(IntOption intOption) {
        // Any non-negative raw value counts as supported, whatever the values list holds.
        return intOption != null && intOption.getRawValue() >= 0;
    }

    /**
     * Launch number changes are not sent to the event log.
     */
    @Override
    protected void logValue(String value) {
        // launch number changes are not logged
    }
}
