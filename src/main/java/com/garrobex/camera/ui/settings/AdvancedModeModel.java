/*
 * Holds the camera mode setting, whose supported list is built once in the constructor: Auto
 * always, plus Pro and Simple behind two feature flags when the model is not transient. Every
 * change of the applied value, from validation or from setCurrentValue, goes through selectMode,
 * which falls back to Auto for unsupported modes and remembers the mode it replaced.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.CameraMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This is the Advanced Mode object that maintains the state information of Advance Mode and notifies
 * its listeners when there is state change. This supports the modes Auto, Pro and Simple.
 */
public class AdvancedModeModel extends SettingModel<CameraMode> {

    private static final Collection<CameraMode> pendingModes = new ArrayList<>();
    private static final Collection<CameraMode> pendingSimple = new ArrayList<>();
    private static final Collection<CameraMode> autoOnly = Arrays.asList(CameraMode.Auto);
    private CameraMode previousMode = CameraMode.Auto;
    private boolean isAdvancedTransient = false;

    public AdvancedModeModel(final boolean isTransient, final CameraMode currentMode) {
        super("ADVANCED_MODE_TRANSIENT",
                isTransient ? CameraMode.getDefault() : currentMode,
                CameraMode.getDefault());
        isAdvancedTransient = isTransient;
        // A transient model supports only Auto, and setSupportedValues below then validates the
        // selection against the list.
        final List<CameraMode> innerValues2 = new ArrayList<CameraMode>();
        innerValues2.add(CameraMode.Auto);
        if (!isTransient) {
            if (CameraFeatureFlags.isFirstFeatureEnabled()) {
                innerValues2.add(CameraMode.Pro);
            }
            if (CameraFeatureFlags.isSecondFeatureEnabled()) {
                innerValues2.add(CameraMode.Simple);
            }
        }
        super.setSupportedValues(innerValues2);
    }

    @Override
    protected void validateSelection() {
        selectMode(isModeAllowed(getSelectedValue()) ? selectedValue : CameraMode.Auto);
    }

    public boolean isModeAllowed(CameraMode mode) {
        return isSupported(mode) || mode == CameraMode.Simple;
    }

    public void selectMode(final CameraMode mode) {
        // Simple passes isModeAllowed even when unsupported, but the isSupported check still turns
        // it into Auto here.
        final CameraMode newMode = isModeAllowed(mode) && isSupported(mode) ? mode : CameraMode.Auto;
        if (currentValue != newMode) {
            // Example: with values [Auto, Pro] and Simple applied, selecting Simple gives Auto, so
            // previousMode becomes Simple and isSimpleMode returns true.
            previousMode = currentValue;
            super.setCurrentValue(isSupported(mode) ? mode : CameraMode.Auto);
        }
    }

    /**
     * Routes every outside write through selectMode so previousMode stays up to date.
     */
    @Override
    public void setCurrentValue(CameraMode value) {
        selectMode(value);
    }

    public boolean isSimpleMode() {
        return previousMode == CameraMode.Simple;
    }
}
