/*
 * Keeps six on/off help-display flags and tells registered value listeners when one changes. Each
 * setter compares the new value with the stored flag and, only on a real change, stores it and
 * calls onSelectedValueChanged with its own string key on every non-null listener. resetHelpStates
 * pushes OFF through the setters, so listeners hear only about flags that were not already OFF.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel.ValueListener;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class HelpDisplayedStates extends ListenerRegistry <SettingModel.ValueListener>{

    /**
     * All six fields start from the constructor arguments and change only through their setters.
     */
    private ToggleMode panoFrontHelp;
    private ToggleMode panoRearHelp;
    private ToggleMode burstHelp;
    private ToggleMode exposureHelp;
    private ToggleMode advancedSettingsHelp;
    private ToggleMode advancedSettingsResetHelp;

    /**
     * Values are stored as given; a null here makes the matching setter throw NullPointerException
     * on its first call, since that setter calls equals on the stored flag.
     */
    public HelpDisplayedStates(final ToggleMode panoFront,
                               final ToggleMode panoRear,
                               final ToggleMode burst,
                               final ToggleMode exposure,
                               final ToggleMode advancedSettings,
                               final ToggleMode advancedSettingsReset) {
        panoFrontHelp = panoFront;
        panoRearHelp = panoRear;
        burstHelp = burst;
        exposureHelp = exposure;
        advancedSettingsHelp = advancedSettings;
        advancedSettingsResetHelp = advancedSettingsReset;
    }

    /**
     * The reset flag for advanced settings is cleared before the advanced-settings flag, so
     * listeners see those two keys in that order.
     */
    public void resetHelpStates() {
        setPanoFrontHelp(ToggleMode.OFF);
        setPanoRearHelp(ToggleMode.OFF);
        setBurstHelp(ToggleMode.OFF);
        setExposureHelp(ToggleMode.OFF);
        setAdvancedSettingsResetHelp(ToggleMode.OFF);
        setAdvancedSettingsHelp(ToggleMode.OFF);
    }

    public ToggleMode getPanoFrontHelp() {
        return panoFrontHelp;
    }

    /**
     * Example: with ON stored and OFF passed, the flag becomes OFF and each listener gets
     * PANO_FRONT_HELP_DISPLAYED with OFF; a second call with OFF does nothing. A null value counts
     * as a change.
     */
    public void setPanoFrontHelp(final ToggleMode value) {
        if (!panoFrontHelp.equals(value)) {
            panoFrontHelp = value;
            for (final ValueListener l : listeners) {
                if (l != null) {
                    l.onSelectedValueChanged("PANO_FRONT_HELP_DISPLAYED", panoFrontHelp);
                }
            }
        }
    }

    public void setPanoRearHelp(final ToggleMode value) {
        if (!panoRearHelp.equals(value)) {
            panoRearHelp = value;
            for (final ValueListener l : listeners) {
                if (l != null) {
                    l.onSelectedValueChanged("PANO_REAR_HELP_DISPLAYED", panoRearHelp);
                }
            }
        }
    }

    public ToggleMode getPanoRearHelp() {
        return panoRearHelp;
    }

    /**
     * Listeners can tell the six flags apart only by these literal keys, so each setter must keep
     * its own distinct key.
     */
    public void setBurstHelp(final ToggleMode value) {
        if (!burstHelp.equals(value)) {
            burstHelp = value;
            for (final ValueListener l : listeners) {
                if (l != null) {
                    l.onSelectedValueChanged("BURST_HELP_DISPLAYED", burstHelp);
                }
            }
        }
    }

    public ToggleMode getBurstHelp() {
        return burstHelp;
    }

    public void setExposureHelp(final ToggleMode value) {
        if (!exposureHelp.equals(value)) {
            exposureHelp = value;
            for (final ValueListener l : listeners) {
                if (l != null) {
                    l.onSelectedValueChanged("EXPOSURE_HELP_DISPLAYED", exposureHelp);
                }
            }
        }
    }

    public ToggleMode getExposureHelp() {
        return exposureHelp;
    }

    public void setAdvancedSettingsHelp(final ToggleMode value) {
        if (!advancedSettingsHelp.equals(value)) {
            advancedSettingsHelp = value;
            for (final ValueListener l : listeners) {
                if (l != null) {
                    l.onSelectedValueChanged("ADVANCED_SETTINGS_HELP_DISPLAYED", advancedSettingsHelp);
                }
            }
        }
    }

    public ToggleMode getAdvancedSettingsHelp() {
        return advancedSettingsHelp;
    }

    public void setAdvancedSettingsResetHelp (final ToggleMode value) {
        if (!advancedSettingsResetHelp.equals(value)) {
            advancedSettingsResetHelp = value;
            for (final ValueListener l : listeners) {
                if (l != null) {
                    l.onSelectedValueChanged("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED", advancedSettingsResetHelp);
                }
            }
        }
    }

    public ToggleMode getAdvancedSettingsResetHelp() {
        return advancedSettingsResetHelp;
    }
}
