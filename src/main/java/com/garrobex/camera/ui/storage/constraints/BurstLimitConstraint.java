/*
 * Computes a burst limit from the SD card setting and writes it back as the SD card model's
 * selected index, or -1 when no limit applies. This happens only when the device has burst
 * limiting enabled. The constructor subscribes to storage-class changes and runs one check without
 * notifications. Storage-class changes re-check silently, while selected-value changes re-check
 * and may report SDCardTooSlowForBurst together with the limit.
 */
package com.garrobex.camera.ui.storage.constraints;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.SdCardClass;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.Logger;

public class BurstLimitConstraint implements SettingModel.ValueListener<ToggleMode>,
        SdCardSetting.SdCardStorageListener {

    private CameraSettingsCoordinator coordinator;

    public BurstLimitConstraint(final CameraSettingsCoordinator coordinator) {
        this.coordinator = coordinator;

        this.coordinator.getSdcardSetting().addStorageClassListener(this);

        checkConstraints(false);
    }

    /**
     * canShowToasts decides only whether a notification is reported, since the limit is written
     * either way; with burst limiting disabled, the model is not touched at all.
     */
    public void checkConstraints(final boolean canShowToasts) {
        Logger.verbose("BSDVC", "checkConstraints show:" + canShowToasts +
                ". limit:" + DeviceCapabilities.isBurstLimitEnabled());

        if (DeviceCapabilities.isBurstLimitEnabled()) {
            applyBurstLimit(coordinator.getSdcardSetting(), canShowToasts);
        }
    }

    private void applyBurstLimit(final SdCardSetting sdCardModel,
                                 final boolean canShowToast) {
        // For example, SD set ON with CLASS_4 writes index 30, and SD set OFF writes -1.
        if (sdCardModel != null) {
            if (isBurstAllowed(sdCardModel)) {
                int burstLimitPerSetting = burstLimitFor(sdCardModel.getStorageClass());
                sdCardModel.setSelectedIndex(burstLimitPerSetting);
                Logger.verbose("BSDVC", "BURST LIMITED TO " + burstLimitPerSetting);
                if (canShowToast) {
                    ErrorNotifier.reportMinorWithMessage(ErrorCode.SDCardTooSlowForBurst, ("" + burstLimitPerSetting));
                }
            } else {
                sdCardModel.setSelectedIndex(-1);
            }
        }
    }

    /**
     * True when the SD card is selected ON and its class is null or not declared after CLASS_10; a
     * null class passes this test and then maps to -1 in burstLimitFor.
     */
    private boolean isBurstAllowed(final SdCardSetting sdCardModel) {
        Logger.noOpLog("BSDVC", "SDVC sdCardModel UserSelectedState: " +
                sdCardModel.getSelectedMode());
        Logger.noOpLog("BSDVC", "SDVC sdCardModel getStorageClass: " +
                sdCardModel.getStorageClass());

        boolean result = true;

        if (sdCardModel != null && sdCardModel.getSelectedMode() == ToggleMode.ON) {
            if (sdCardModel.getStorageClass() != null
                    && (sdCardModel.getStorageClass().ordinal() > SdCardClass.CLASS_10.ordinal())) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * CLASS_0 and CLASS_2 give 10, CLASS_4 and CLASS_6 give 30, and CLASS_10 gives 100; null or
     * any other class gives -1.
     */
    private int burstLimitFor(final SdCardClass storageClass) {
        int result = -1;
        if (storageClass != null) {
            switch (storageClass) {
                case CLASS_0:
                case CLASS_2:
                    result = 10;
                    break;
                case CLASS_4:
                case CLASS_6:
                    result = 30;
                    break;
                case CLASS_10:
                    result = 100;
                    break;
            }
        }
        return result;
    }

    /**
     * Current-value changes are ignored; only selected-value changes trigger a re-check.
     */
    @Override
    public void onCurrentValueChanged(String settingName, ToggleMode value) {

    }

    /**
     * Selected-value changes re-check with notifications allowed.
     */
    @Override
    public void onSelectedValueChanged(String settingName, ToggleMode value) {
        Logger.verbose("BSDVC", "Changed value of: " + settingName + " value: " + value);
        checkConstraints(true);
    }

    /**
     * Storage-class changes re-check without notifications.
     */
    @Override
    public void onStorageClassChanged(final SdCardClass storageClass) {
        Logger.noOpLog("BSDVC",
                String.format("Storage class has changed: %s", storageClass));
        checkConstraints(false);
    }
}
