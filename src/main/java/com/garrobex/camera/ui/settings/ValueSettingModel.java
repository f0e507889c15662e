/*
 * Lockable setting model limited to range option values, passing key, initial and default values
 * straight to its parent.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.RangeOption;

public class ValueSettingModel<T extends RangeOption>  extends LockableSettingModel<T>{

    protected ValueSettingModel(final String key, final T selectedValue, final T defaultValue) {
        super(key, selectedValue, defaultValue);
    }

}
