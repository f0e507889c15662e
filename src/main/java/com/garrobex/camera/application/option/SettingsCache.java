/*
 * Builds an in-memory table of camera setting values from a raw preferences map and serves typed
 * reads and writes against it. The constructor takes one of two paths: a null or empty map fills
 * every key with its default and returns with loaded still false, while a non-empty map reads each
 * known key, passing most through their enum's lookup and falling back to defaults for absent
 * ones, and then sets loaded. The key set is fixed by the constructor; later setters only
 * overwrite keys already present, and getters return zero for any other key.
 */
package com.garrobex.camera.application.option;

import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.DisplayState;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.application.model.VolumeAction;
import com.garrobex.camera.application.model.WhiteBalanceMode;
import com.garrobex.camera.ui.settings.CalibrationModel;
import com.garrobex.camera.ui.settings.FaceDetectionModel;
import com.garrobex.camera.ui.settings.LiveHistogramSetting;
import com.garrobex.camera.ui.settings.VideoStabilizationModel;
import com.garrobex.camera.ui.settings.WaterMaskModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * class for managing a in memory cache of setting values
 */

public class SettingsCache {
    /**
     * True only when the cache was built from a non-empty map; the all-defaults path returns
     * before it is set.
     */
    private boolean loaded = false;

    //hash to stored key-values
    private Map<String, Integer> intValues = new HashMap<>();
    /**
     * Holds only the two calibration offsets; every other key lives in intValues.
     */
    private Map<String, Double> doubleValues = new HashMap<>();

    /**
     * Initialize the settings cache
     *
     * @param preferences serialized form of the settings
     */

    public SettingsCache(Map preferences) {
        // A map holding even one key, for example only FLASH_MODE, takes the per-key path below,
        // so every other key still receives its default and loaded becomes true.
        if (preferences == null || preferences.isEmpty()) {
            // need to set all defaults
            intValues.put("CAMERA_UNIT", CameraFacing.getDefault().getValue());
            intValues.put("CAPTURE_MODE", ShootingMode.getDefault().getValue());
            intValues.put("CAPTURE_TIMER", TimerMode.getDefault().getValue());
            intValues.put("GEOLOCATION", ToggleMode.getDefault().getValue());
            intValues.put("FOCUS_BEFORE_CAPTURE", ToggleMode.getDefault().getValue());
            // The face detection, live histogram, water mask and video stabilisation defaults come
            // from their settings models rather than from ToggleMode.
            intValues.put("FACE_DETECTION_TOGGLE", FaceDetectionModel.defaultFaceDetection.getValue());
            intValues.put("LIVE_HISTOGRAM_TOGGLE", LiveHistogramSetting.DEFAULT_VALUE.getValue());
            intValues.put("FLASH_MODE", FlashMode.getDefault().getValue());
            intValues.put("WATER_MASK_ENABLE", WaterMaskModel.defaultWaterMaskSetting().getValue());
            intValues.put("HDR_MODE", HdrMode.getDefault().getValue());
            intValues.put("ASPECT_RATIO", AspectRatio.getDefault().getValue());
            intValues.put("SCENE_MODE", SceneMode.getDefault().getValue());
            intValues.put("SDCARD", ToggleMode.getDefault().getValue());
            intValues.put("SOUND_SETTING", ToggleMode.getDefault().getValue());
            intValues.put("VIDEO_LIGHT", FlashMode2.getDefault().getValue());
            intValues.put("JPEG_QUALITY", JpegQuality.getDefault().getValue());
            intValues.put("GRID_LINES", GuideMode.getDefault().getValue());
            intValues.put("VIDEOSTABILIZATION", VideoStabilizationModel.defaultStabilization().getValue());
            intValues.put("VIDEO_FORMAT_SPEED", VideoFormat.getDefault().getValue());
            // VIEWFINDER_EFFECT and the help flags and counters that follow start at a literal
            // zero.
            intValues.put("VIEWFINDER_EFFECT", 0);
            intValues.put("PANO_FRONT_HELP_DISPLAYED", 0);
            intValues.put("PANO_REAR_HELP_DISPLAYED", 0);
            intValues.put("BURST_HELP_DISPLAYED", 0);
            intValues.put("EXPOSURE_HELP_DISPLAYED", 0);
            intValues.put("ADVANCED_SETTINGS_HELP_DISPLAYED", 0);
            intValues.put("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED", 0);
            intValues.put("VERSION_CODE", 0);
            intValues.put("LAUNCH_NUMBER", 0);
            intValues.put("SDCK", DisplayState.toInt(DisplayState.STATE_NOT_DISPLAYED));
            intValues.put("ADVANCED_MODE", CameraMode.getDefault().getValue());
            intValues.put("WHITEBALANCEMODE", WhiteBalanceMode.getDefault().getValue());
            // VOLUME_ACTION defaults to the CAPTURE code rather than to an enum getDefault().
            intValues.put("VOLUME_ACTION", VolumeAction.CAPTURE.getValue());

            doubleValues.put("VERTICAL_CALIBRATION", CalibrationModel.defaultOffset());
            doubleValues.put("HORIZONTAL_CALIBRATION", CalibrationModel.defaultOffset());
            // Returning here skips the final assignment, so isLoaded reports false for a cache
            // built from defaults.
            return;
        }

        // initialize basic settings from preferences

        if (preferences.containsKey("CAMERA_UNIT")) {
            // Each stored value must be an Integer: the cast unboxes the Object, so a value of
            // another type throws ClassCastException and aborts construction. The code passes
            // through CameraFacing.fromValue and back through getValue, so the cache holds
            // whatever code that lookup yields rather than the raw stored number.
            intValues.put("CAMERA_UNIT", CameraFacing.fromValue((int) preferences.get("CAMERA_UNIT")).getValue());
        } else {
            intValues.put("CAMERA_UNIT", CameraFacing.getDefault().getValue());
        }

        // Keys in the map that this constructor does not name are ignored and never enter the
        // cache.
        if (preferences.containsKey("CAPTURE_MODE")) {
            // Absent enum-backed keys take the same getDefault() value that the empty-map path
            // writes.
            intValues.put("CAPTURE_MODE", ShootingMode.fromValue((int) preferences.get("CAPTURE_MODE")).getValue());
        } else {
            intValues.put("CAPTURE_MODE", ShootingMode.getDefault().getValue());
        }

        if (preferences.containsKey("CAPTURE_TIMER")) {
            intValues.put("CAPTURE_TIMER", TimerMode.fromValue((int) preferences.get("CAPTURE_TIMER")).getValue());
        } else {
            intValues.put("CAPTURE_TIMER", TimerMode.getDefault().getValue());
        }

        if (preferences.containsKey("FLASH_MODE")) {
            intValues.put("FLASH_MODE", FlashMode.fromValue((int) preferences.get("FLASH_MODE")).getValue());
        } else {
            intValues.put("FLASH_MODE", FlashMode.getDefault().getValue());
        }

        if (preferences.containsKey("WATER_MASK_ENABLE")) {
            // Stored values are read through ToggleMode, while the absent-key default comes from
            // WaterMaskModel; the same split holds for face detection, live histogram and video
            // stabilisation.
            intValues.put("WATER_MASK_ENABLE", ToggleMode.fromValue((int) preferences.get("WATER_MASK_ENABLE")).getValue());
        } else {
            intValues.put("WATER_MASK_ENABLE", WaterMaskModel.defaultWaterMaskSetting().getValue());
        }

        if (preferences.containsKey("GEOLOCATION")) {
            intValues.put("GEOLOCATION", ToggleMode.fromValue((int) preferences.get("GEOLOCATION")).getValue());
        } else {
            intValues.put("GEOLOCATION", ToggleMode.getDefault().getValue());
        }

        if (preferences.containsKey("FOCUS_BEFORE_CAPTURE")) {
            intValues.put("FOCUS_BEFORE_CAPTURE", ToggleMode.fromValue((int) preferences.get("FOCUS_BEFORE_CAPTURE")).getValue());
        } else {
            intValues.put("FOCUS_BEFORE_CAPTURE", ToggleMode.getDefault().getValue());
        }

        if (preferences.containsKey("FACE_DETECTION_TOGGLE")) {
            intValues.put("FACE_DETECTION_TOGGLE", ToggleMode.fromValue((int) preferences.get("FACE_DETECTION_TOGGLE")).getValue());
        } else {
            intValues.put("FACE_DETECTION_TOGGLE", FaceDetectionModel.defaultFaceDetection.getValue());
        }

        if (preferences.containsKey("LIVE_HISTOGRAM_TOGGLE")) {
            intValues.put("LIVE_HISTOGRAM_TOGGLE", ToggleMode.fromValue((int) preferences.get("LIVE_HISTOGRAM_TOGGLE")).getValue());
        } else {
            intValues.put("LIVE_HISTOGRAM_TOGGLE", LiveHistogramSetting.DEFAULT_VALUE.getValue());
        }

        if (preferences.containsKey("HDR_MODE")) {
            intValues.put("HDR_MODE", HdrMode.fromValue((int) preferences.get("HDR_MODE")).getValue());
        } else {
            intValues.put("HDR_MODE", HdrMode.getDefault().getValue());
        }

        if (preferences.containsKey("ASPECT_RATIO")) {
            intValues.put("ASPECT_RATIO", AspectRatio.fromValue((int) preferences.get("ASPECT_RATIO")).getValue());
        } else {
            intValues.put("ASPECT_RATIO", AspectRatio.getDefault().getValue());
        }

        if (preferences.containsKey("SCENE_MODE")) {
            intValues.put("SCENE_MODE", SceneMode.fromValue((int) preferences.get("SCENE_MODE")).getValue());
        } else {
            intValues.put("SCENE_MODE", SceneMode.getDefault().getValue());
        }

        if (preferences.containsKey("SDCARD")) {
            intValues.put("SDCARD", ToggleMode.fromValue((int) preferences.get("SDCARD")).getValue());
        } else {
            intValues.put("SDCARD", ToggleMode.getDefault().getValue());
        }

        if (preferences.containsKey("SOUND_SETTING")) {
            intValues.put("SOUND_SETTING", ToggleMode.fromValue((int) preferences.get("SOUND_SETTING")).getValue());
        } else {
            intValues.put("SOUND_SETTING", ToggleMode.getDefault().getValue());
        }

        if (preferences.containsKey("VIDEO_LIGHT")) {
            // VIDEO_LIGHT and VIDEO_FORMAT_SPEED use fromCode for the lookup instead of fromValue.
            intValues.put("VIDEO_LIGHT", FlashMode2.fromCode((int) preferences.get("VIDEO_LIGHT")).getValue());
        } else {
            intValues.put("VIDEO_LIGHT", FlashMode2.getDefault().getValue());
        }

        if (preferences.containsKey("JPEG_QUALITY")) {
            intValues.put("JPEG_QUALITY", JpegQuality.fromValue((int) preferences.get("JPEG_QUALITY")).getValue());
        } else {
            intValues.put("JPEG_QUALITY", JpegQuality.getDefault().getValue());
        }

        if (preferences.containsKey("VIEWFINDER_EFFECT")) {
            // Copied as stored with no enum lookup, as are VERSION_CODE, LAUNCH_NUMBER,
            // VOLUME_ACTION, the help flags and SDCK below; the cast still requires an Integer.
            intValues.put("VIEWFINDER_EFFECT", (Integer) preferences.get("VIEWFINDER_EFFECT"));
        } else {
            intValues.put("VIEWFINDER_EFFECT", 0);
        }

        if (preferences.containsKey("GRID_LINES")) {
            intValues.put("GRID_LINES", GuideMode.fromValue((int) preferences.get("GRID_LINES")).getValue());
        } else {
            intValues.put("GRID_LINES", GuideMode.getDefault().getValue());
        }

        if (preferences.containsKey("VIDEOSTABILIZATION")) {
            intValues.put("VIDEOSTABILIZATION", ToggleMode.fromValue((int) preferences.get("VIDEOSTABILIZATION")).getValue());
        } else {
            intValues.put("VIDEOSTABILIZATION", VideoStabilizationModel.defaultStabilization().getValue());
        }

        if (preferences.containsKey("VIDEO_FORMAT_SPEED")) {
            intValues.put("VIDEO_FORMAT_SPEED", VideoFormat.fromCode((int) preferences.get("VIDEO_FORMAT_SPEED")).getValue());
        } else {
            intValues.put("VIDEO_FORMAT_SPEED", VideoFormat.getDefault().getValue());
        }

        if (preferences.containsKey("VERSION_CODE")) {
            intValues.put("VERSION_CODE", (Integer) preferences.get("VERSION_CODE"));
        } else {
            intValues.put("VERSION_CODE", 0);
        }

        if (preferences.containsKey("LAUNCH_NUMBER")) {
            // LAUNCH_NUMBER is carried over as stored; nothing in this cache increments it.
            intValues.put("LAUNCH_NUMBER", (Integer) preferences.get("LAUNCH_NUMBER"));
        } else {
            intValues.put("LAUNCH_NUMBER", 0);
        }

        if (preferences.containsKey("ADVANCED_MODE")) {
            CameraMode setting = CameraMode.fromValue((int) preferences.get("ADVANCED_MODE"));
            // A stored Simple mode is replaced by the default whenever DeviceCapabilities reports
            // Simple unsupported, so loading never yields Simple while isSimpleModeSupported() is
            // false.
            if (setting == CameraMode.Simple && !DeviceCapabilities.isSimpleModeSupported()) {
                setting = CameraMode.getDefault();
            }
            intValues.put("ADVANCED_MODE", setting.getValue());
        } else {
            intValues.put("ADVANCED_MODE", CameraMode.getDefault().getValue());
        }


        if (preferences.containsKey("WHITEBALANCEMODE")) {
            intValues.put("WHITEBALANCEMODE", WhiteBalanceMode.fromValue((int) preferences.get("WHITEBALANCEMODE")).getValue());
        } else {
            intValues.put("WHITEBALANCEMODE", WhiteBalanceMode.getDefault().getValue());
        }

        if (preferences.containsKey("VOLUME_ACTION")) {
            // The raw number is kept, so a value that matches no VolumeAction code still reaches
            // readers unchanged.
            intValues.put("VOLUME_ACTION", (Integer) preferences.get("VOLUME_ACTION"));
        } else {
            intValues.put("VOLUME_ACTION", VolumeAction.CAPTURE.getValue());
        }

        if (preferences.containsKey("PANO_FRONT_HELP_DISPLAYED")) {
            intValues.put("PANO_FRONT_HELP_DISPLAYED", (Integer) preferences.get("PANO_FRONT_HELP_DISPLAYED"));
        } else {
            // Missing help flags take ToggleMode.OFF's code.
            intValues.put("PANO_FRONT_HELP_DISPLAYED", ToggleMode.OFF.getValue());
        }

        if (preferences.containsKey("PANO_REAR_HELP_DISPLAYED")) {
            intValues.put("PANO_REAR_HELP_DISPLAYED", (Integer) preferences.get("PANO_REAR_HELP_DISPLAYED"));
        } else {
            intValues.put("PANO_REAR_HELP_DISPLAYED", ToggleMode.OFF.getValue());
        }

        if (preferences.containsKey("BURST_HELP_DISPLAYED")) {
            intValues.put("BURST_HELP_DISPLAYED", (Integer) preferences.get("BURST_HELP_DISPLAYED"));
        } else {
            intValues.put("BURST_HELP_DISPLAYED", ToggleMode.OFF.getValue());
        }

        if (preferences.containsKey("EXPOSURE_HELP_DISPLAYED")) {
            intValues.put("EXPOSURE_HELP_DISPLAYED", (Integer) preferences.get("EXPOSURE_HELP_DISPLAYED"));
        } else {
            intValues.put("EXPOSURE_HELP_DISPLAYED", ToggleMode.OFF.getValue());
        }

        if (preferences.containsKey("ADVANCED_SETTINGS_HELP_DISPLAYED")) {
            intValues.put("ADVANCED_SETTINGS_HELP_DISPLAYED", (Integer) preferences.get("ADVANCED_SETTINGS_HELP_DISPLAYED"));
        } else {
            intValues.put("ADVANCED_SETTINGS_HELP_DISPLAYED", ToggleMode.OFF.getValue());
        }

        if (preferences.containsKey("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED")) {
            intValues.put("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED", (Integer) preferences.get("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED"));
        } else {
            intValues.put("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED", ToggleMode.OFF.getValue());
        }

        if (preferences.containsKey("SDCK")) {
            intValues.put("SDCK", (Integer) preferences.get("SDCK"));
        } else {
            // SDCK holds the integer form of a DisplayState, defaulting to STATE_NOT_DISPLAYED.
            intValues.put("SDCK", DisplayState.toInt(DisplayState.STATE_NOT_DISPLAYED));
        }

        if (preferences.containsKey("VERTICAL_CALIBRATION")) {
            // PreferencesStore.setDouble saves calibration as a float, so the value must come back
            // as a Float; it is unboxed and then widened, so a saved 0.1f reads as
            // 0.10000000149011612 rather than 0.1.
            doubleValues.put("VERTICAL_CALIBRATION", (double) ((float) preferences.get("VERTICAL_CALIBRATION")));
        } else {
            doubleValues.put("VERTICAL_CALIBRATION", CalibrationModel.defaultOffset());
        }

        // Carries the same Float requirement as the vertical offset.
        if (preferences.containsKey("HORIZONTAL_CALIBRATION")) {
            doubleValues.put("HORIZONTAL_CALIBRATION", (double) ((float) preferences.get("HORIZONTAL_CALIBRATION")));
        } else {
            doubleValues.put("HORIZONTAL_CALIBRATION", CalibrationModel.defaultOffset());
        }

        // mark loaded when initialized from preferences
        loaded = true;
    }

    /**
     * Only keys created by the constructor can be written: setIntValue("FLASH_MODE", 1) replaces
     * the entry, while a misspelt key such as "FLASH" is logged and dropped without adding an
     * entry.
     */
    public void setIntValue(String key, int value) {
        if (intValues.containsKey(key)) {
            intValues.put(key, value);
        } else {
            Logger.error("CSM", "setIntValue invalid key " + key);
        }
    }

    /**
     * An unknown key logs an error and yields 0, which a caller cannot tell apart from a stored 0.
     */
    public int getIntValue(String key) {
        int value = 0;
        if (intValues.containsKey(key)) {
            value = intValues.get(key);
        } else {
            Logger.error("CSM", "getIntValue invalid key " + key);
        }
        return value;
    }

    /**
     * Accepts only VERTICAL_CALIBRATION and HORIZONTAL_CALIBRATION; any other key, including the
     * int keys, is logged and ignored.
     */
    public void setDoubleValue(String key, double value) {
        if (doubleValues.containsKey(key)) {
            doubleValues.put(key, value);
        } else {
            Logger.error("CSM", "setDoubleValue invalid key " + key);
        }
    }

    /**
     * Returns 0.0 with an error log for any key other than the two calibration offsets.
     */
    public double getDoubleValue(String key) {
        double value = 0.0;
        if (doubleValues.containsKey(key)) {
            value = doubleValues.get(key);
        } else {
            Logger.error("CSM", "getDoubleValue invalid key " + key);
        }
        return value;
    }

    /**
     * False means the map given to the constructor was null or empty.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
