/*
 * Holds the video stabilization toggle, defaulting to OFF when DeviceUtils.isHamburgDevice() is
 * true and to ON otherwise. lockStabilization sets the flag and selects the value, which is
 * applied only if supported. Validation falls back to OFF for an unsupported selection.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.DeviceUtils;

public class VideoStabilizationModel extends LockableSettingModel<ToggleMode> {

    private boolean stabilizationLocked = false;

    public VideoStabilizationModel(final ToggleMode videoStabilization) {
        super("VIDEOSTABILIZATION", videoStabilization, defaultStabilization());
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            setCurrentValue(ToggleMode.OFF);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    public boolean isStabilizationLocked() {
        return stabilizationLocked;
    }

    public void lockStabilization(final ToggleMode stabilization) {
        stabilizationLocked = true;
        setSelectedValue(stabilization);
   }

    public static ToggleMode defaultStabilization() {
        return DeviceUtils.isHamburgDevice() ? ToggleMode.OFF : ToggleMode.ON;
    }

}
