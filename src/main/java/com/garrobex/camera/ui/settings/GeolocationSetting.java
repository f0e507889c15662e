/*
 * Geolocation on/off setting with an OFF default. Revalidation sets the current value to the
 * selection when it is supported and to OFF otherwise; the setting also relays location-service
 * state to one listener field.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.Logger;

public class GeolocationSetting extends SettingModel<ToggleMode> {

    private static final ToggleMode DEFAULT_VALUE = ToggleMode.OFF;

    private GeolocationListener listener;

    public GeolocationSetting(final ToggleMode currentValue) {
        super("GEOLOCATION", currentValue, DEFAULT_VALUE);
    }


    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            setCurrentValue(DEFAULT_VALUE);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    public ToggleMode getSelectedMode() {
        return selectedValue;
    }

    public ToggleMode getCurrentMode() {
        return currentValue;
    }

    /**
     * When the listener field is null this only logs; otherwise the enabled flag is passed on
     * unchanged, and no stored value is touched.
     */
    public void updateLocationServiceState(final boolean enabled) {
        Logger.noOpLog("GEOLOCATION", "updateLocationServiceState enabled = "+ enabled);
        if (listener != null) {
            listener.onEnabledChanged(enabled);
        }
    }

    public interface GeolocationListener {
        void onEnabledChanged(boolean enabled);
    }

}
