package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;

/**
 * The sound setting model keeps the sound toggle setting.
 */
public class SoundSettingModel extends SettingModel<ToggleMode> {

    /**
     * Class constructor of SoundSettingModel
     *
     * @param defaultMode The toggle mode of sound
     */
    public SoundSettingModel(final ToggleMode defaultMode) {
        // The given mode is both initial selection and current value; ToggleMode.getDefault() only
        // feeds getDefaultValue.
        super("SOUND_SETTING", defaultMode, ToggleMode.getDefault());
    }

    /**
     * Return the current sound's toggle mode
     *
     * @return sound status in {@link ToggleMode}.
     */
    public ToggleMode getCurrentSoundMode() {
        // The applied value, which lags the selection while it is unsupported.
        return currentValue;
    }

}
