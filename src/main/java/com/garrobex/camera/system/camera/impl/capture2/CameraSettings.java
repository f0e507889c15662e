/*
 * Holds one legacy camera's settings and moves them both ways between the shared settings fields
 * and android.hardware.Camera.Parameters. readParameters copies a parameter set into the fields.
 * applyTo writes the fields back, together with vendor keys for manual focus, white balance, ISO,
 * exposure time and ZSL. applyTo checks the owner's capabilities to skip features the device
 * lacks, and uses the command handler for flash and focus-lock side effects. The static helpers
 * convert rectangles between preview pixels, the driver's -1000..1000 area space and rotated view
 * coordinates, and clamp keeps each converted value inside its target range.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.impl.AbstractCameraSettings;
import com.garrobex.camera.system.camera.impl.DeviceModels;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings bound to one LegacyCameraDevice; the copy constructor shares the owner, orientation and
 * mirroring, so a copy still maps areas for the same camera.
 */
class CameraSettings extends AbstractCameraSettings {
    /**
     * Device whose capabilities gate zoom, locks, face detection and areas in readParameters and
     * applyTo; it is null only after the protected no-argument constructor.
     */
    private final LegacyCameraDevice owner;
    /**
     * Orientation in degrees, combined with the display rotation in toSensorRect and toViewRect to
     * pick a net turn that is a multiple of 90.
     */
    protected final int orientation;
    protected final boolean mirrored;

    /**
     * Driver coordinate space for focus and metering areas, from -1000 to 1000 on both axes, so
     * width and height are both 2000.
     */
    private Rect defaultArea = new Rect(-1000, -1000, 1000, 1000);
    /**
     * Computed once from defaultArea: 2000 * 2000 * 0.0019 = 7600.0, which getAreaScale returns.
     */
    private double areaScale = defaultArea.height() * defaultArea.width() * 0.0019;

    /**
     * Builds an instance with no owner, zero orientation and no mirroring; readParameters and
     * applyTo call owner.getCapabilities(), so they need an instance built with an owner.
     */
    protected CameraSettings() {
        super(true);

        owner = null;
        orientation = 0;
        mirrored = false;
    }

    /**
     * Reads the given parameters at once with ignoreInitialExposure true, so zoom starts at 1.0
     * and face detection starts OFF with level 50, whatever the parameters hold.
     */
    CameraSettings(LegacyCameraDevice owner, Camera.Parameters params, boolean isFrontFacing, int orientation, boolean mirrored) {
        super(isFrontFacing);

        this.owner = owner;
        this.orientation = orientation;
        this.mirrored = mirrored;

        this.readParameters(params, true);
    }

    /**
     * Copies the base fields through the superclass and shares owner, orientation and mirroring
     * with other; copy() uses this constructor.
     */
    CameraSettings(CameraSettings other) {
        super(other);

        this.owner = other.owner;
        this.orientation = other.orientation;
        this.mirrored = other.mirrored;
    }

    @Override
    public CameraParameters copy() {
        return new CameraSettings(this);
    }

    /**
     * A null params is logged and ignored, leaving every field as it was. Preview and picture
     * sizes are replaced only when the driver reports one. With ignoreInitialExposure true, zoom
     * is forced to 1.0 and face detection is reset; with false, zoom is read back from the
     * driver's ratio table when zoom is supported.
     */
    void readParameters(Camera.Parameters params, boolean ignoreInitialExposure) {
        if (params == null) {
            CameraLog.logWarning("CSET", "update null Parameters");
            return;
        }

        LegacyCameraCapabilities capabilities = (LegacyCameraCapabilities) owner.getCapabilities();

        Camera.Size size = params.getPreviewSize();
        if (size != null) {
            this.setPreviewSize(new android.util.Size(size.width, size.height));
        }

        int[] range = new int[2];
        // The driver reports fps scaled by 1000, so a range of {15000, 30000} is stored as 15.0 to
        // 30.0.
        params.getPreviewFpsRange(range);

        this.setFpsRange(range[0] / 1000.0f, range[1] / 1000.0f);

        size = params.getPictureSize();
        if (size != null) {
            this.setPictureSize(new android.util.Size(size.width, size.height));
        }

        this.setPhotoFormat(params.getPictureFormat());

        // getZoom is an index into getZoomRatios, whose entries are percent values: index 2 in
        // {100, 125, 150} gives 150 / 100 = 1.5.
        if (!ignoreInitialExposure && capabilities.supportsFeature(CameraCapabilities.CameraFeature.ZOOM)) {
            List<Integer> zoomRatios = params.getZoomRatios();
            int index = params.getZoom();
            float zoom = zoomRatios.get(index) / 100.0f;
            this.zoom = zoom;
        } else {
            this.zoom = 1.0f;
        }

        // Narrowed to byte; JPEG quality values from 1 to 100 fit in the signed byte range.
        this.jpegQuality = (byte) params.getJpegQuality();

        this.exposureIndex = params.getExposureCompensation();

        // Each driver string is mapped to the shared enum by LegacyCameraCapabilities; the apply
        // helpers below do the reverse mapping in applyTo.
        this.focusMode = LegacyCameraCapabilities.focusModeFromString(params.getFocusMode());

        this.flashMode = LegacyCameraCapabilities.flashModeFromString(params.getFlashMode());
        this.whiteBalance = LegacyCameraCapabilities.whiteBalanceFromString(params.getWhiteBalance());
        this.colorEffect = LegacyCameraCapabilities.colorEffectFromString(params.getColorEffect());
        this.sceneMode = LegacyCameraCapabilities.sceneModeFromString(params.getSceneMode());

        this.aeLock = params.getAutoExposureLock();
        this.awbLock = params.getAutoWhiteBalanceLock();

        // Read manual mode settings
        String manualCctString = params.get("wb-manual-cct");
        // A missing key keeps the previous temperature, and a non-integer string throws
        // NumberFormatException.
        if (manualCctString != null) {
            whiteBalanceTemperature = Integer.parseInt(manualCctString);
        }

        // The current position is read as a diopter double; applyTo writes focusPosition back
        // under a different key, and only when the focus mode is MANUAL.
        String manualFocusDiopterValue = params.get("cur-focus-diopter");
        if (manualFocusDiopterValue != null) {
            double d = Double.parseDouble(manualFocusDiopterValue);
            focusPosition = d;
        }
        // Only a read with the flag set resets face detection; reads with false keep whatever mode
        // and level the caller set.
        if (ignoreInitialExposure) {
            this.faceDetectionMode = CameraCapabilities.StabilizationMode.OFF;

            this.faceDetectionLevel = 50;
        }
    }

    /**
     * Writes the fields into params without passing params to the camera. previewSize, pictureSize
     * and thumbnailSize must be set, because their dimensions are read without null checks. With
     * disableManualFocus true, both the focus mode and the manual focus keys are skipped, so
     * params keeps whatever focus values it already holds.
     */
    void applyTo(CommandHandler commandHandler, Camera.Parameters params, boolean disableManualFocus) {
        LegacyCameraCapabilities capabilities = (LegacyCameraCapabilities) owner.getCapabilities();

        // LegacyVideoSettings.resetParameters runs only when recordingHint is false, and before
        // any other key is written.
        if (!this.recordingHint) {
            LegacyVideoSettings.resetParameters(params);
        }
        // Preview frames are always requested as NV21, regardless of the stored photo format.
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewSize(this.previewSize.getWidth(), this.previewSize.getHeight());
        // Fps is scaled back by 1000, the inverse of readParameters: 15.0 to 30.0 becomes {15000,
        // 30000}; the manual exposure branch below may raise the lower bound again.
        params.setPreviewFpsRange((int)(this.minFps * 1000.0f),(int)(this.maxFps * 1000.0f));

        params.setPictureSize(this.pictureSize.getWidth(), this.pictureSize.getHeight());
        params.setPictureFormat(this.photoFormat);

        if (capabilities.supportsFeature(CameraCapabilities.CameraFeature.ZOOM)) {
            // The stored ratio rarely matches a driver entry exactly, so findZoomIndex picks the
            // first supported index at or above it.
            int zoomIndex = this.findZoomIndex(this.zoom, params.getZoomRatios());
            params.setZoom(zoomIndex);
        }

        // Written as "on" only for SIMPLE or FULL modes, and only when the device reports
        // face-detection AF/AE.
        if (capabilities.supportsFeature(CameraCapabilities.CameraFeature.FACE_DETECTION_AF_AE)) {
            ParameterHelper.setFaceDetection(params,
                    this.isFaceDetectionEnabled() ? "on" : "off");
        }

        params.setJpegQuality(this.jpegQuality);

        params.setJpegThumbnailSize(this.thumbnailSize.getWidth(), this.thumbnailSize.getHeight());

        params.setExposureCompensation(exposureIndex);

        // In a non-manual focus mode focusPosition is zeroed, so a later switch to MANUAL writes
        // 0.0 unless readParameters supplies a value first; the position type key is written as 3
        // next to the position string.
        if (!disableManualFocus) {
            this.applyFocusMode(params);
            if (this.focusMode == CameraCapabilities.FocusMode.MANUAL) {
                params.set("manual-focus-pos-type", 3);
                params.set("manual-focus-position", Double.toString(focusPosition));
            } else {
                focusPosition = 0.0;
            }
        }
        // The capture controller maps the flash enum to a driver string, taking recordingHint into
        // account; a null name leaves the flash mode in params untouched.
        String modeName = commandHandler.getCaptureController().getFlashModeName(this.flashMode, this.recordingHint);
        if (modeName != null) {
            commandHandler.applyFlashMode(params, modeName, "apply");
        }
        // A null or unmapped white balance leaves the driver's current mode in place, as the color
        // effect and scene mode helpers also do for their keys.
        this.applyWhiteBalance(params);
        // Apply manual CCT value, if appropriate
        if (this.whiteBalance == CameraCapabilities.WhiteBalance.MANUAL) {
            params.set("manual-wb-type", 0);
            params.set("manual-wb-value", this.whiteBalanceTemperature);
        }
        this.applyColorEffect(params);
        this.applySceneMode(params);

        // params.getFlashMode() reflects the flash mode applied above, so this check depends on
        // that order; with the lock requested and flash ON, autofocus is stopped and the focus
        // lock released before the lock is written.
        if (capabilities.supportsFeature(CameraCapabilities.CameraFeature.AUTO_EXPOSURE_LOCK)) {
            if (this.aeLock && Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) {
                commandHandler.stopAutoFocus();
                commandHandler.releaseFocusLock();
            }
            params.setAutoExposureLock(this.aeLock);
        }
        if (capabilities.supportsFeature(CameraCapabilities.CameraFeature.AUTO_WHITE_BALANCE_LOCK)) {
            params.setAutoWhiteBalanceLock(this.awbLock);
        }

        // An empty area list is written as null, which leaves area choice to the driver; a
        // non-empty list is mapped from preview pixels into defaultArea.
        if (capabilities.supportsFeature(CameraCapabilities.CameraFeature.METERING_AREA)) {
            params.setMeteringAreas(
                    this.meteringAreas.size() == 0 ? null :
                            toCameraAreas(this.meteringAreas, this.previewSize, defaultArea));
        }
        if (capabilities.supportsFeature(CameraCapabilities.CameraFeature.FOCUS_AREA)) {
            params.setFocusAreas(
                    this.focusAreas.size() == 0 ? null :
                            toCameraAreas(this.focusAreas, this.previewSize, defaultArea));
        }
        // Without a location all GPS keys are removed; otherwise the timestamp is converted from
        // milliseconds to seconds, so 1500000 ms becomes 1500.
        Location loc = this.location;
        if (loc == null) {
            params.removeGpsData();
        } else {
            params.setGpsTimestamp(loc.getTime() / 1000);
            params.setGpsAltitude(loc.getAltitude());
            params.setGpsLatitude(loc.getLatitude());
            params.setGpsLongitude(loc.getLongitude());
            params.setGpsProcessingMethod(loc.getProvider().toUpperCase());
        }

        // set preferred exposure parameters
        if (this.recordingHint) {
            // don't allow manual ISO and exposure in video mode; set automatic settings (0 - auto for exposure, auto for ISO)
            params.set("exposure-time", "0");
            params.set("iso", "auto");
        } else {
            // Photo mode picks one of four combinations: both set gives manual ISO with a fixed
            // exposure time, exposure time alone keeps auto ISO, ISO alone keeps auto exposure
            // time, and neither resets both to auto. Example: exposureTime 0.01 and iso 400 write
            // "0.01", "manual" and continuous-iso 400.
            if (this.exposureTime != 0.0 && this.iso != 0) {
                params.set("exposure-time", Double.toString(this.exposureTime));
                params.set("iso", "manual");
                params.set("continuous-iso", this.iso);

                // Only a variable range with a floor under 15 is raised: 7.5 to 30.0 becomes
                // {15000, 30000}, while a fixed 10 to 10 range is left alone.
                if (this.minFps != this.maxFps && this.minFps < 15) {
                    // raise the lower bound of the preview fps range to 15
                    params.setPreviewFpsRange(15 * 1000, (int)(this.maxFps * 1000.0f));
                }
            } else if (this.exposureTime != 0.0 && this.iso == 0) {
                params.set("exposure-time", Double.toString(this.exposureTime));
                params.set("iso", "auto");
            } else if (this.exposureTime == 0.0 && this.iso != 0) {
                params.set("exposure-time", "0");
                params.set("iso", "manual");
                params.set("continuous-iso", this.iso);
            } else {
                // reset parameters to auto if exposure time and iso are disabled
                params.set("exposure-time", "0");
                params.set("iso", "auto");
            }
        }

        // Only when DeviceModels.isNotPriv() holds; otherwise the zsl and camera-mode keys stay as
        // params had them.
        if (DeviceModels.isNotPriv()) {
            // Enable ZSL only in photo mode with automatic exposure time and ISO
            if (!this.recordingHint && this.exposureTime == 0.0 && this.iso == 0) {
                ParameterHelper.setZsl(params, true);
            } else {
                ParameterHelper.setZsl(params, false);
            }
        }
        // set recording hint
        params.setRecordingHint(this.recordingHint);

        // frame average metering for video, center weighted for photo
        String meteringMode = this.recordingHint ? ParameterHelper.MeteringMode.FRAME_AVERAGE.toString() : ParameterHelper.MeteringMode.CENTER_WEIGHTED.toString();
        // MeteringMode.toString supplies the driver spelling, such as "center-weighted".
        params.set("auto-exposure", meteringMode);

        // Logs every key only when debug logging is on.
        CameraUtils.dumpParameters("applyToCameraParameters", params);
    }

    /**
     * Only SIMPLE and FULL count as enabled; any other mode gives false, which applyTo writes as
     * "off".
     */
    boolean isFaceDetectionEnabled() {
        return faceDetectionMode == CameraCapabilities.StabilizationMode.SIMPLE
                || faceDetectionMode == CameraCapabilities.StabilizationMode.FULL;
    }

    boolean isContinuousFocus() {
        return focusMode == CameraCapabilities.FocusMode.CONTINUOUS_PICTURE
                || focusMode == CameraCapabilities.FocusMode.CONTINUOUS_VIDEO;
    }

    boolean isMirrored() {
        return mirrored;
    }

    /**
     * Returns the fixed 7600.0 computed from defaultArea, whatever the preview size.
     */
    double getAreaScale() {
        return areaScale;
    }


    /**
     * Performs the same flash name lookup as applyTo, without touching any parameters.
     */
    String describeMode(CaptureQueryHandler captureHandler) {
        return captureHandler.getFlashModeName(flashMode, recordingHint);
    }

    /**
     * True only when exposure time and ISO are both non-zero, the same case in which applyTo
     * writes manual ISO and may raise the fps floor.
     */
    boolean isManualExposureAndIso() {
        return exposureTime != 0.0 && iso != 0;
    }

    /**
     * Does nothing; values reach the driver's parameters through applyTo.
     */
    @Override
    protected void applySettings() {
    }

    /**
     * Maps a rectangle from defaultArea coordinates to preview pixels; with a 1920-pixel-wide
     * preview, left 0 gives (0 + 1000) / 2000 * 1920 = 960.
     */
    public android.graphics.Rect mapToCamera(android.graphics.Rect visionRect) {
        return normalizeRect(visionRect, this.previewSize, defaultArea);
    }

    /**
     * Converts a rectangle inside cameraRect into preview-sized sensor coordinates; highSpeed is
     * what rotateRect receives as its isFrontFacing argument.
     */
    @Override
    public android.graphics.Rect toSensorRect(android.graphics.Rect meteringRect, android.graphics.Rect cameraRect,
                                             int rotation) {
        return rotateRect(meteringRect, cameraRect, rotation, this.highSpeed,
                this.orientation, this.previewSize);
    }

    /**
     * Opposite direction to toSensorRect: maps a preview-sized rectangle back into cameraRect's
     * coordinates, using the same rotation inputs.
     */
    @Override
    public android.graphics.Rect toViewRect(android.graphics.Rect focusRect, android.graphics.Rect cameraRect,
                                                int rotation) {
        return unrotateRect(focusRect, cameraRect, rotation, this.highSpeed,
                this.orientation, this.previewSize);
    }

    /**
     * The ratios must be ascending for binarySearch. A missing value becomes its insertion point,
     * and past the end the last index is used. With {100, 150, 200, 300}: zoom 1.75 gives 175 and
     * insertion point 2, so 200; zoom 4.0 gives 4, clamped to 3; zoom 0.5 gives 0.
     */
    private int findZoomIndex(float zoomRatio, List<Integer> ratios) {
        int arg = (int)(zoomRatio * 100.0f);
        int index = Collections.binarySearch(ratios, arg);
        if (index < 0) {
            index = -(index + 1);
            if (index == ratios.size()) {
                index--;
            }
        }
        return index;
    }

    /**
     * A null focus mode writes nothing. MANUAL uses the plain string "manual" rather than a
     * platform constant, and any unmapped mode is logged and skipped.
     */
    private void applyFocusMode(Camera.Parameters params) {
        String str = null;
        if (this.focusMode != null) {
            switch (this.focusMode) {
                case AUTO:
                    str = Camera.Parameters.FOCUS_MODE_AUTO;
                    break;
                case CONTINUOUS_PICTURE:
                    str = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    break;
                case CONTINUOUS_VIDEO:
                    str = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    break;
                case EXTENDED_DOF:
                    str = Camera.Parameters.FOCUS_MODE_EDOF;
                    break;
                case FIXED:
                    str = Camera.Parameters.FOCUS_MODE_FIXED;
                    break;
                case INFINITY:
                    str = Camera.Parameters.FOCUS_MODE_INFINITY;
                    break;
                case MACRO:
                    str = Camera.Parameters.FOCUS_MODE_MACRO;
                    break;
                case MANUAL:
                    str = "manual";
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert focus mode: " + this.focusMode);
                    break;
            }
        }
        if (str != null) {
            params.setFocusMode(str);
        }
    }

    /**
     * Follows the same pattern as applyFocusMode: MANUAL becomes "manual", and a null or unmapped
     * value leaves the driver's mode unchanged.
     */
    private void applyWhiteBalance(Camera.Parameters params) {
        String str = null;
        if (this.whiteBalance != null) {
            switch (this.whiteBalance) {
                case AUTO:
                    str = Camera.Parameters.WHITE_BALANCE_AUTO;
                    break;
                case CLOUDY_DAYLIGHT:
                    str = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
                    break;
                case DAYLIGHT:
                    str = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
                    break;
                case FLUORESCENT:
                    str = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
                    break;
                case INCANDESCENT:
                    str = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
                    break;
                case SHADE:
                    str = Camera.Parameters.WHITE_BALANCE_SHADE;
                    break;
                case TWILIGHT:
                    str = Camera.Parameters.WHITE_BALANCE_TWILIGHT;
                    break;
                case WARM_FLUORESCENT:
                    str = Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
                    break;
                case MANUAL:
                    str = "manual";
                    break;


                default:
                    CameraLog.logError("CSET", "cannot convert white balance: " + this.whiteBalance);
                    break;
            }
        }
        if (str != null) {
            params.setWhiteBalance(str);
        }
    }

    /**
     * NIGHT_PORTRAIT and HDR use plain driver strings; NO_SCENE_MODE writes nothing and, unlike
     * other unmapped values, logs nothing.
     */
    private void applySceneMode(Camera.Parameters params) {
        String str = null;
        if (this.sceneMode != null) {
            switch (this.sceneMode) {
                case AUTO:
                    str = Camera.Parameters.SCENE_MODE_AUTO;
                    break;
                case ACTION:
                    str = Camera.Parameters.SCENE_MODE_ACTION;
                    break;
                case BARCODE:
                    str = Camera.Parameters.SCENE_MODE_BARCODE;
                    break;
                case BEACH:
                    str = Camera.Parameters.SCENE_MODE_BEACH;
                    break;
                case CANDLELIGHT:
                    str = Camera.Parameters.SCENE_MODE_CANDLELIGHT;
                    break;
                case FIREWORKS:
                    str = Camera.Parameters.SCENE_MODE_FIREWORKS;
                    break;
                case LANDSCAPE:
                    str = Camera.Parameters.SCENE_MODE_LANDSCAPE;
                    break;
                case NIGHT:
                    str = Camera.Parameters.SCENE_MODE_NIGHT;
                    break;
                case PARTY:
                    str = Camera.Parameters.SCENE_MODE_PARTY;
                    break;
                case PORTRAIT:
                    str = Camera.Parameters.SCENE_MODE_PORTRAIT;
                    break;
                case SNOW:
                    str = Camera.Parameters.SCENE_MODE_SNOW;
                    break;
                case SPORTS:
                    str = Camera.Parameters.SCENE_MODE_SPORTS;
                    break;
                case STEADYPHOTO:
                    str = Camera.Parameters.SCENE_MODE_STEADYPHOTO;
                    break;
                case SUNSET:
                    str = Camera.Parameters.SCENE_MODE_SUNSET;
                    break;
                case THEATRE:
                    str = Camera.Parameters.SCENE_MODE_THEATRE;
                    break;


                case NIGHT_PORTRAIT:
                    str = "night-portrait";
                    break;
                case HDR:
                    str = "hdr";
                    break;

                case NO_SCENE_MODE:
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert scene mode: " + this.sceneMode);
                    break;

            }
        }
        if (str != null) {
            params.setSceneMode(str);
        }
    }

    /**
     * OFF maps to EFFECT_NONE; a null or unmapped effect leaves the driver's effect unchanged.
     */
    private void applyColorEffect(Camera.Parameters params) {
        String str = null;
        if (this.colorEffect != null) {
            switch (this.colorEffect) {
                case OFF:
                    str = Camera.Parameters.EFFECT_NONE;
                    break;
                case MONO:
                    str = Camera.Parameters.EFFECT_MONO;
                    break;
                case NEGATIVE:
                    str = Camera.Parameters.EFFECT_NEGATIVE;
                    break;
                case SOLARIZE:
                    str = Camera.Parameters.EFFECT_SOLARIZE;
                    break;
                case SEPIA:
                    str = Camera.Parameters.EFFECT_SEPIA;
                    break;
                case POSTERIZE:
                    str = Camera.Parameters.EFFECT_POSTERIZE;
                    break;
                case WHITEBOARD:
                    str = Camera.Parameters.EFFECT_WHITEBOARD;
                    break;
                case BLACKBOARD:
                    str = Camera.Parameters.EFFECT_BLACKBOARD;
                    break;
                case AQUA:
                    str = Camera.Parameters.EFFECT_AQUA;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert color effect: " + this.colorEffect);
                    break;
            }
        }
        if (str != null) {
            params.setColorEffect(str);
        }
    }

    /**
     * Converts list of metering areas to list of Camera.Area with mapping on rectangle defined by bounds
     * @param meteringAreaList list of metering areas
     * @param previewSize used to normalize the area rectangles
     * @param bounds camera specific bounds rectangle
     * @return list of camera areas, or null if the list is empty
     */
    private static List<Camera.Area> toCameraAreas(List<CameraParameters.MeteringArea> meteringAreaList, Size previewSize, Rect bounds) {
        List<Camera.Area> cameraAreaList = null;
        int size = meteringAreaList.size();

        if (size > 0) {
            double previewWidth = previewSize.getWidth();
            double previewHeight = previewSize.getHeight();

            cameraAreaList = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                CameraParameters.MeteringArea meteringArea = meteringAreaList.get(i);
                Rect rect = meteringArea.rect;
                // Each edge is scaled from preview pixels to the 2000-wide bounds and clamped
                // below the bounds size before the origin is added, so edges stay within
                // -1000..999. With a 1920x1080 preview, left 960 gives 0.5 * 2000 = 1000, then
                // 1000 - 1000 = 0; right 1920 gives 2000, clamped to 1999, so 999.
                double left_d = (rect.left / previewWidth);
                double top_d = (rect.top / previewHeight);
                double right_d = (rect.right / previewWidth);
                double bottom_d = (rect.bottom / previewHeight);
                Rect cameraAreaRect = new Rect(bounds.left + clamp(left_d * bounds.width(), 0, bounds.width() - 1),
                        bounds.top + clamp(top_d * bounds.height(), 0, bounds.height() - 1),
                        bounds.left + clamp(right_d *  bounds.width(), 0, bounds.width() - 1),
                        bounds.top + clamp(bottom_d * bounds.height(), 0, bounds.height() - 1));
                // Weights outside 1..1000 are clamped: 0 becomes 1 and 5000 becomes 1000.
                int weight = clamp(meteringArea.weight, 1, 1000);
                Camera.Area cameraArea = new Camera.Area(cameraAreaRect, weight);
                cameraAreaList.add(cameraArea);
            }
        }
        return cameraAreaList;
    }

    /**
     * Maps in the opposite direction to toCameraAreas: each edge is shifted by the bounds origin,
     * divided by the bounds size, scaled to the image and clamped one pixel inside it. With a
     * 1080-high image, top 1000 gives 2000 / 2000 * 1080 = 1080, clamped to 1079.
     */
    private static Rect normalizeRect(Rect rect, Size imageSize, Rect nativeBounds) {
        int imageWidth = imageSize.getWidth();
        int imageHeight = imageSize.getHeight();
        double nativeWidth = nativeBounds.width();
        double nativeHeight = nativeBounds.height();

        double left_d = (rect.left - nativeBounds.left) / nativeWidth;
        double top_d = (rect.top - nativeBounds.top) / nativeHeight;
        double right_d = (rect.right - nativeBounds.left) / nativeWidth;
        double bottom_d = (rect.bottom - nativeBounds.top) / nativeHeight;

        int left = clamp(left_d * imageWidth, 0, imageWidth - 1);
        int top = clamp(top_d * imageHeight, 0, imageHeight - 1);
        int right = clamp(right_d * imageWidth, 0, imageWidth - 1);
        int bottom = clamp(bottom_d * imageHeight, 0, imageHeight - 1);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Returns null when either rectangle is null. Otherwise visionRect is taken relative to
     * nativeRect's origin and scaled to the camera size, then turned by the net angle r and
     * mirrored according to the flag.
     */
    private static Rect rotateRect(Rect visionRect, Rect nativeRect, int rotation, boolean isFrontFacing,
                                   int orientation, Size cameraSize) {

        if (visionRect != null && nativeRect != null) {
            Rect rect = new Rect();

            int visionLeft = nativeRect.left;
            int visionTop = nativeRect.top;
            int visionWidth = nativeRect.width();
            int visionHeight = nativeRect.height();

            int cameraWidth = cameraSize.getWidth();
            int cameraHeight = cameraSize.getHeight();

            int nativeWidth = 0;
            int nativeHeight = 0;
            // Rotation 0 with orientation 90 leaves different remainders, so a 1920x1080 camera is
            // treated as 1080 wide and 1920 high.
            if (rotation % 180 != orientation % 180) {
                nativeHeight = cameraWidth;
                nativeWidth = cameraHeight;
            } else {
                nativeHeight = cameraHeight;
                nativeWidth = cameraWidth;
            }
            double scale_x = nativeWidth / (double)visionWidth;
            double scale_y = nativeHeight / (double)visionHeight;

            // Math.abs turns offsets into distances from nativeRect's origin, so a rectangle
            // starting left of or above it is reflected rather than going negative.
            double left = Math.abs(visionLeft - visionRect.left) * scale_x;
            double top = Math.abs(visionTop - visionRect.top) * scale_y;
            double right = Math.abs(visionLeft - visionRect.right) * scale_x;
            double bottom = Math.abs(visionTop - visionRect.bottom) * scale_y;

            double width = Math.abs(right - left);
            double height = Math.abs(bottom - top);

            // Rotation 0 with orientation 90 gives (360 - 90) % 360 = 270; equal angles give 0 or
            // 180 depending on the flag.
            int r = rotation == orientation ? (isFrontFacing ? 0 : 180) : (360 - ((rotation + orientation) % 360)) % 360;
            // a front camera whose rotations add up to a full turn is handled as 180 degrees
            if (rotation != orientation && r == 0 && isFrontFacing) {
                // Rotation 270 with orientation 90 sums to 360 and gives r = 0, which becomes 180
                // here when the flag is set.
                r = 180;
            }
            double rotatedWidth = 0;
            double rotatedHeight = 0;
            // Each branch sets only left and top; an r other than 0, 90, 180 or 270 matches none,
            // so the result keeps left 0, top 0 and zero size.
            if (r == 0) {
                // Subtracting width and 1 from nativeWidth flips the rectangle horizontally, so
                // its far edge lands where the near edge was.
                rect.left = (!isFrontFacing ? (int)(nativeWidth - left - 1 - width) : (int)left);
                rect.top = (int)(top);
                rotatedWidth = width;
                rotatedHeight = height;
            } else if (r == 90) {
                rect.left  = (int)(nativeHeight - top - 1 - height);
                rect.top = (!isFrontFacing ? (int)(nativeWidth - left - 1 - width) : (int)left);
                rotatedWidth = height;
                rotatedHeight = width;
            } else if (r == 180) {
                rect.left = (isFrontFacing ? (int)(nativeWidth - left - 1 - width) : (int)left);
                rect.top = (int)(nativeHeight - top - 1 - height);
                rotatedWidth = width;
                rotatedHeight = height;
            } else if (r == 270) {
                rect.left = (int)(top);
                rect.top = (isFrontFacing ? (int)(nativeWidth - left - 1 - width) : (int)left);
                rotatedWidth = height;
                rotatedHeight = width;
            }
            // Clamping uses the unswapped camera size, so every edge ends within 0..width-1 and
            // 0..height-1 even after a 90-degree turn.
            rect.left = clamp(rect.left, 0, cameraWidth - 1);
            rect.top = clamp(rect.top, 0, cameraHeight - 1);
            rect.right = clamp(rect.left + rotatedWidth, 0, cameraWidth - 1);
            rect.bottom = clamp(rect.top + rotatedHeight, 0, cameraHeight - 1);

            return rect;
        }
        return null;
    }

    /**
     * Returns null when either rectangle is null. Otherwise focusRect is scaled from the camera
     * size to cameraRect's size, the net turn is undone, and the result is offset by cameraRect's
     * origin. Unlike rotateRect, equal angles are not special-cased and the result is not clamped.
     */
    private static Rect unrotateRect(Rect focusRect, Rect nativeRect, int rotation, boolean isFrontFacing,
                                     int orientation, Size cameraSize) {
        if (focusRect != null && nativeRect != null) {
            Rect rect = new Rect();

            int visionWidth = nativeRect.width();
            int visionHeight = nativeRect.height();

            int cameraWidth = cameraSize.getWidth();
            int cameraHeight = cameraSize.getHeight();

            int nativeWidth = 0;
            int nativeHeight = 0;
            // Width and height are swapped when rotation and orientation differ by 90 degrees,
            // matching the swap in rotateRect.
            if (rotation % 180 != orientation % 180) {
                nativeHeight = visionWidth;
                nativeWidth = visionHeight;
            } else {
                nativeHeight = visionHeight;
                nativeWidth = visionWidth;
            }

            double scale_x = nativeWidth / (double)cameraWidth;
            double scale_y = nativeHeight / (double)cameraHeight;

            double left = focusRect.left * scale_x;
            double top = focusRect.top * scale_y;
            double right = focusRect.right * scale_x;
            double bottom = focusRect.bottom * scale_y;

            double width = Math.abs(right - left);
            double height = Math.abs(bottom - top);

            // Rotation 90 with orientation 90 gives (360 - 180) % 360 = 180; rotation 270 with
            // orientation 90 gives 0.
            int r = (360 - ((rotation + orientation) % 360)) % 360;

            double rotatedWidth = 0;
            double rotatedHeight = 0;
            if (r == 0) {
                rect.left = (!isFrontFacing ? (int)(nativeWidth - left - 1 - width) : (int)left);
                rect.top = (int)(top);
                rotatedWidth = width;
                rotatedHeight = height;
            } else if (r == 90) {
                // Here the flag chooses which side is flipped in the 90 and 270 cases, instead of
                // mirroring the top edge as rotateRect does.
                rect.left  = (isFrontFacing ? (int)(top) : (int)(nativeHeight - top - 1 - height));
                rect.top = (int)(nativeWidth - left - 1 - width);
                rotatedWidth = height;
                rotatedHeight = width;
            } else if (r == 180) {
                rect.left = (isFrontFacing ? (int)(nativeWidth - left - 1 - width) : (int)left);
                rect.top = (int)(nativeHeight - top - 1 - height);
                rotatedWidth = width;
                rotatedHeight = height;
            } else if (r == 270) {
                rect.left = (isFrontFacing ? (int)(nativeHeight - top - 1 - height) : (int)top);
                rect.top = (int)(left);
                rotatedWidth = height;
                rotatedHeight = width;
            }
            // translate
            rect.left += nativeRect.left;
            rect.top += nativeRect.top;
            // Right and bottom come from the truncated sizes after the offset, so a rectangle
            // reaching past cameraRect is returned as it is.
            rect.right = rect.left + (int)rotatedWidth;
            rect.bottom = rect.top + (int)rotatedHeight;
            return rect;
        }
        return null;
    }

    /**
     * Clamps in double, then truncates toward zero on the cast: 1999.7 within 0..1999 gives 1999,
     * and 12.9 gives 12.
     */
    private static int clamp(double a, int min, int max) {
        return (int)Math.min(Math.max(a, min), max);
    }
}
