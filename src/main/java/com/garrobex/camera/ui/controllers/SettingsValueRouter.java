/*
 * Forwards selections from list and switch widgets to the matching setting model on the
 * coordinator, chosen by the setting key. Each integer from a widget is converted to that
 * setting's value type (JpegQuality, VideoFormat, GuideMode or ToggleMode) and set as the selected
 * value. The SD card switch is the exception and uses setUserSelectedValue. Keys with no branch,
 * and settings that the coordinator returns as null, are ignored.
 */
package com.garrobex.camera.ui.controllers;

import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.FaceDetectionModel;
import com.garrobex.camera.ui.settings.FocusBeforeCaptureSetting;
import com.garrobex.camera.ui.settings.GeolocationSetting;
import com.garrobex.camera.ui.settings.GridLinesSetting;
import com.garrobex.camera.ui.settings.JpegQualitySetting;
import com.garrobex.camera.ui.settings.LiveHistogramSetting;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.SoundSettingModel;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.ui.settings.VideoStabilizationModel;
import com.garrobex.camera.ui.settings.WaterMaskModel;
import com.garrobex.camera.util.Logger;

/**
 *  Controller for routing between listener callbacks for settings values
 *  and CameraSettingsCoordinator calls
 */
public class SettingsValueRouter implements com.garrobex.camera.ui.presenters.SelectList.OnItemSelectedListener,
        com.garrobex.camera.ui.presenters.SwitchSelectorView.OnSelectionListener {

    /**
     * Required non-null. Setting models are fetched from it on every event, not cached.
     */
    private final CameraSettingsCoordinator settings;

    public SettingsValueRouter(CameraSettingsCoordinator settings) {

        this.settings = settings;
    }

    /**
     * The list widget feeds only JPEG quality and video format speed. The int is converted by each
     * type's own fromValue or fromCode.
     */
    @Override
    public void onItemSelected(String k, int v) {
        if (k.equals("JPEG_QUALITY")) {
            final JpegQualitySetting setting = settings.getJpegQualitySetting();
            if (setting != null) {
                Logger.noOpLog("COC", "itemSelected k: " + k + ", v :" + JpegQuality.fromValue(v));
                setting.setSelectedValue(JpegQuality.fromValue(v));
            }
        } else if (k.equals("VIDEO_FORMAT_SPEED")) {
            final VideoFormatSpeedModel setting = settings.getVideoFormatSpeedSetting();
            if (setting != null) {
                setting.setSelectedValue(VideoFormat.fromCode(v));
            }
        }

    }

    @Override
    public void onSelectionChanged(String k, int v) {
        Logger.noOpLog("COC", "switchChanged k: " + k + ", v :" + v);
        switch (k) {
            case "GRID_LINES": {
                final GridLinesSetting setting = settings.getGridLinesSetting();
                if (setting != null) {
                    setting.setSelectedValue(GuideMode.fromValue(v));
                }
                break;
            }
            // The one switch that goes through setUserSelectedValue instead of setSelectedValue.
            case "SDCARD": {
                final SdCardSetting setting = settings.getSdcardSetting();
                if (setting != null) {
                    setting.setUserSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            case "GEOLOCATION": {
                final GeolocationSetting setting = settings.getGeolocationSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            case "FOCUS_BEFORE_CAPTURE": {
                final FocusBeforeCaptureSetting setting = settings.getFocusBeforeCaptureSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            case "FACE_DETECTION_TOGGLE": {
                final FaceDetectionModel setting = settings.getFaceDetectionSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            case "WATER_MASK_ENABLE": {
                final WaterMaskModel setting = settings.getWaterMaskSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            case "LIVE_HISTOGRAM_TOGGLE": {
                final LiveHistogramSetting setting = settings.getLiveHistogramSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            case "VIDEOSTABILIZATION": {
                final VideoStabilizationModel setting = settings.getStabilizationSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
            }
            // Unlike the other cases, this one has no braces, so its setting variable is scoped to
            // the whole switch block. It compiles only because no later case declares the same
            // name.
            case "SOUND_SETTING":
                final SoundSettingModel setting = settings.getSoundSetting();
                if (setting != null) {
                    setting.setSelectedValue(ToggleMode.fromValue(v));
                }
                break;
        }
    }
}
