/*
 * White balance setting whose supported list is fixed to continuous Kelvin and presets. The given
 * value is kept without being checked against that list.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.WhiteBalanceMode;

import java.util.Arrays;

public class WhiteBalanceModel extends SettingModel<WhiteBalanceMode> {

    public WhiteBalanceModel(final WhiteBalanceMode value) {
        super("WHITEBALANCEMODE", value, WhiteBalanceMode.getDefault());
        setSupportedValues(Arrays.asList(WhiteBalanceMode.ContinuousKelvin,
                WhiteBalanceMode.Presets));
    }
}
