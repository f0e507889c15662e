/*
 * Holds the flash-mode setting and narrows it by hardware state, using flash and torch
 * availability flags plus an auto-allowed flag fed by the capture-state listener. Changing either
 * availability flag runs refreshFlashMode, which moves the current value and notifies capability
 * listeners. isAllowed answers per-mode checks from the same flags, and getValues shrinks to the
 * NO_FLASH list when both units are off.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.ui.coordination.CaptureStateHolder;
import com.garrobex.camera.util.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FlashModeSetting extends ValueSettingModel implements CaptureStateHolder.StateListener {

    private final static List<FlashMode> NO_FLASH_LIST = Arrays.asList(FlashMode.NO_FLASH);
    public static final FlashMode DEFAULT_VALUE = FlashMode.NO_FLASH;

    private boolean flashAvailable = true;
    private boolean torchAvailable = true;

    /**
     * Set by onStateChanged; while it is false, AUTO fails isAllowed whatever the hardware state.
     */
    private boolean autoAllowed = true;

    /**
     * Callers must pass a FlashMode; any other ValueId throws ClassCastException on the cast.
     */
    @Override
    public boolean isSelectable(final ValueId value) {
        return isAllowed((FlashMode) value);
    }

    public FlashModeSetting(final FlashMode currentValue) {
        super("FLASH_MODE", currentValue, FlashMode.getDefault());
    }

    public FlashMode getSelectedFlashMode() {
        return (FlashMode) selectedValue;
    }

    public FlashMode getCurrentFlashMode() {
        return (FlashMode) currentValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            // For an unsupported selection, a single supported value wins first, then NO_FLASH if
            // it is supported; otherwise the current value is left unchanged and a warning is
            // logged.
            if (values.size() == 1) {
                setCurrentValue((ValueId) values.iterator().next());
            } else if (isSupported(DEFAULT_VALUE)) {
                setCurrentValue(DEFAULT_VALUE);
            } else {
                Logger.warn("FLASH_MODE", "no default flash mode");
            }
        } else {
            setCurrentValue(selectedValue);
        }
    }

    @Override
    public Collection<FlashMode> getValues() {
        final boolean noFlashSupported = !flashAvailable & !torchAvailable;

        if (noFlashSupported) {
            return NO_FLASH_LIST;
        } else {
            return super.getValues();
        }
    }

    public void setFlashAvailable(final boolean flashAvailable) {
        if (this.flashAvailable != flashAvailable) {
            this.flashAvailable = flashAvailable;
            refreshFlashMode();
        }
    }

    public void setTorchAvailable(final boolean torchAvailable) {
        if (this.torchAvailable != torchAvailable) {
            this.torchAvailable = torchAvailable;
            refreshFlashMode();
        }

    }

    /**
     * With both units available, the current value follows the selection. With neither, or with
     * flash missing and the current value not TORCH, it becomes OFF. With only the torch missing,
     * it is left as it is. Capability listeners are notified in every case.
     */
    private void refreshFlashMode() {
        final boolean noFlashSupported = !flashAvailable & !torchAvailable;
        if (flashAvailable && torchAvailable) {
            setCurrentValue(getSelectedValue());
        } else if (noFlashSupported) {
            setCurrentValue(FlashMode.OFF);
        } else if (!flashAvailable && getCurrentValue() != FlashMode.TORCH) {
            setCurrentValue(FlashMode.OFF);
        }
        notifyCapabilitiesListeners();
    }


    /**
     * Checks run in order. AUTO is refused while auto is disallowed; with both units available
     * every other mode passes; with neither available all modes fail; without flash, AUTO and ON
     * fail; without the torch, only TORCH fails. Example: flash off, torch on, value OFF gives
     * true.
     */
    public boolean isAllowed(final FlashMode value) {

        boolean allowed = true;

        if (value == FlashMode.AUTO && !autoAllowed) {
            allowed = false;
        } else if (flashAvailable && torchAvailable) {
            allowed = true;
        } else if (!flashAvailable && !torchAvailable) {
            allowed = false;
        } else if (!flashAvailable) {
            allowed = value != FlashMode.AUTO && value != FlashMode.ON;
        } else if (value == FlashMode.TORCH) {//!torchAvailable
            allowed = false;
        }

        return allowed;
    }

    @Override
    public void onStateChanged(final boolean allowed) {
        autoAllowed = allowed;
    }

    @Override
    public void setSupportedValues(final Collection values) {
        if (differsFromSupported(values)) {
            super.setSupportedValues(values);
        }
    }

    /**
     * Returns true if getValues is null, the sizes differ, or any passed mode is missing. When
     * both units are off, getValues is the one-item NO_FLASH list, so the comparison is made
     * against that list.
     */
    private boolean differsFromSupported(final Collection<FlashMode> collection) {
        final Collection<FlashMode> values = getValues();

        if (values == null || values.size() != collection.size()) {
            return true;
        }

        for (FlashMode m : collection) {
            if (!values.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cached TORCH is replaced by OFF before the base unlock runs, so the base sees OFF instead
     * of TORCH.
     */
    @Override
    public void unlockValue() {
        if (cachedValue == FlashMode.TORCH) {
            cachedValue = FlashMode.OFF;
        }
        super.unlockValue();
    }
}
