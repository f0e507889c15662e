/*
 * Limits the formats the video format/speed model offers when the SD card is selected ON and reads
 * as slow. setAllowedFormats gives it a copy of the permitted formats; until that copy holds at
 * least one format, checks change nothing, including the one the constructor runs. Each check
 * either narrows the list to the permitted 720p formats, tagging the model with the
 * vis_sdcard_constraint string id and optionally reporting SDCardTooSlow, or restores the full
 * permitted list with speed 0. Storage-class changes re-check silently, while selected-value
 * changes re-check with notifications.
 */
package com.garrobex.camera.ui.storage.constraints;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.SdCardClass;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class VideoResolutionConstraint implements SettingModel.ValueListener<ToggleMode>,
        SdCardSetting.SdCardStorageListener {

    /**
     * The order of this list sets the order of the restricted list built from it.
     */
    private static final Collection<VideoFormat> SLOW_SD_FORMATS = Arrays.asList(VideoFormat.FORMAT_720P_60FPS,
            VideoFormat.FORMAT_720P_30FPS,
            VideoFormat.FORMAT_720P_24FPS
    );
    /**
     * Copied in setAllowedFormats, so later changes to the caller's collection do not reach it; it
     * stays null until that method is first called.
     */
    private Collection<VideoFormat> allowedFormats;
    private CameraSettingsCoordinator coordinator;

    public VideoResolutionConstraint(final CameraSettingsCoordinator coordinator) {
        this.coordinator = coordinator;

        this.coordinator.getSdcardSetting().addStorageClassListener(this);

        checkConstraints(false);
    }

    public void checkConstraints(final boolean canShowToasts) {
        applyRestrictions(coordinator.getSdcardSetting(),
                coordinator.getVideoFormatSpeedSetting(),
                canShowToasts);
    }

    private void applyRestrictions(final SdCardSetting sdCardModel,
                                   final VideoFormatSpeedModel videoFormatModel,
                                   final boolean canShowToast) {
        // All four conditions must hold; otherwise the video model is left unchanged.
        if (videoFormatModel != null
                && sdCardModel != null
                && allowedFormats != null
                && allowedFormats.size() > 0) {
            if (isSlowSdCard(sdCardModel)) {
                Logger.noOpLog("SDVC", "Slow SD - Restricting to 720p");
                // Keep only the 720p formats that are also in the allowed formats.
                ArrayList<VideoFormat> supportedFormats = new ArrayList<VideoFormat>();
                // Example: permitted {FORMAT_720P_30FPS, FORMAT_720P_60FPS, a non-720p format}
                // gives [FORMAT_720P_60FPS, FORMAT_720P_30FPS]; if no permitted format is 720p,
                // the list set on the model is empty.
                for (VideoFormat format : SLOW_SD_FORMATS) {
                    if (allowedFormats.contains(format)) {
                        supportedFormats.add(format);
                    }
                }
                // Speed gets a string resource id in this branch and 0 in the unrestricted branch.
                videoFormatModel.setSpeed(R.string.vis_sdcard_constraint);
                videoFormatModel.setSupportedValues(supportedFormats);
                if (canShowToast) {
                    ErrorNotifier.reportMinor(ErrorCode.SDCardTooSlow);
                }
            } else {
                Logger.noOpLog("SDVC", "No recording restrictions");
                videoFormatModel.setSpeed(0);
                videoFormatModel.setSupportedValues(allowedFormats);
            }
        }
    }

    /**
     * Slow means selected ON with a null class or a class declared before CLASS_10, and OFF is
     * never slow; unlike BurstLimitConstraint, CLASS_10 itself is not restricted here.
     */
    private boolean isSlowSdCard(final SdCardSetting sdCardModel) {
        Logger.noOpLog("SDVC", "SDVC sdCardModel UserSelectedState: " +
                sdCardModel.getSelectedMode());
        Logger.noOpLog("SDVC", "SDVC sdCardModel getStorageClass: " +
                sdCardModel.getStorageClass());

        boolean result = true;

        if (sdCardModel != null && sdCardModel.getSelectedMode() == ToggleMode.ON) {
            if (sdCardModel.getStorageClass() != null
                    && (sdCardModel.getStorageClass().ordinal() >= SdCardClass.CLASS_10.ordinal())) {
                result = false;
            }
        } else {
            result = false;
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
        Logger.noOpLog("SDVC", "Changed value of: " + settingName + " value: " + value);
        checkConstraints(true);
    }

    /**
     * Storage-class changes re-check without notifications.
     */
    @Override
    public void onStorageClassChanged(final SdCardClass storageClass) {
        Logger.noOpLog("SDVC", String.format("Storage class has changed: %s", storageClass));
        checkConstraints(false);
    }

    /**
     * Replaces the permitted list with a copy and re-applies restrictions at once, without
     * notifications.
     */
    public void setAllowedFormats(final Collection<VideoFormat> allowedFormats) {
        this.allowedFormats = new ArrayList<VideoFormat>(allowedFormats);
        checkConstraints(false);
    }
}
