package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.ShaderFilter;

public class ViewfinderEffectModel extends SettingModel<ShaderFilter> {

    public ViewfinderEffectModel(final ShaderFilter effect) {
        super("VIEWFINDER_EFFECT", effect, effect);

    }

    /**
     * Return if the current viewfinder effect is not "none".
     */
    public boolean isEffectEnabled() {
        // Compares the applied effect's name to NONE, ignoring case; needs a non-null
        // currentValue.
        return !currentValue.toString().equalsIgnoreCase("NONE");
    }
}
