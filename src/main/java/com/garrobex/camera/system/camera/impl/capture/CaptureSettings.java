/*
 * Keeps camera settings for a Camera2 device and turns them into a set of request overrides. The
 * constructor reads a template request builder's defaults into the inherited setting fields, and
 * writes defaults into the builder for some keys the template lacks. buildRequest later compares
 * the settings with that builder and fills one long-lived CaptureRequestWrapper: some keys get a
 * value only when it differs from the builder, and others are set on every call. Zoom keeps a
 * centred crop of the active array. applySettings derives from that crop the part visible at the
 * preview's aspect ratio, which the metering and coordinate helpers use to map between preview
 * pixels, view rectangles and sensor coordinates. Copies share the builder but own their own
 * override wrapper and rectangles.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities.FlashMode;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.impl.AbstractCameraSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Objects;

/**
 * Camera settings backed by a Camera2 capture request builder
 */
class CaptureSettings extends AbstractCameraSettings {
    /**
     * Custom request key built by name in the static block; it stays null if building it fails.
     * buildRequest writes it only for BINNING mode.
     */
    public static CaptureRequest.Key<Byte> binningModeKey;
    /**
     * Template builder whose values serve as the baseline that buildRequest compares against;
     * instances made by the copy constructor hold this same builder object, not a new one.
     */
    private final CaptureRequest.Builder requestBuilder;
    /**
     * Passed to Camera2Capabilities when mapping the template's scene mode and choosing the
     * capture template, and it gates the HDR branch of applySceneMode.
     */
    private final boolean hdrSceneSupported;
    /**
     * Active array rectangle; only its width and height are read, so crops are computed relative
     * to (0, 0) rather than to its own left and top.
     */
    private final Rect sensorActiveRegion;
    /**
     * Zoom crop in active-array coordinates; it starts as the full array and setZoom rewrites it
     * in place.
     */
    private final Rect scalerCropRegion;
    /**
     * Largest part of the crop that has the preview's aspect ratio; it is null until applySettings
     * runs.
     */
    protected Rect visiblePreviewRect;
    /**
     * Sensor mounting angle in degrees, combined with the caller's rotation to pick one of the
     * four placements in the rotate and unrotate helpers.
     */
    protected int sensorOrientation;
    /**
     * Single wrapper that buildRequest refills and returns on each call, so any key a call skips
     * keeps the value from an earlier call.
     */
    private final CaptureRequestWrapper overrides;
    /**
     * Second custom key, holding an LED bit mask; it is null if the static block could not build
     * it.
     */
    private static CaptureRequest.Key<Integer> torchSourceKey;

    static {
        // Both keys come from the same (String, Class) constructor, looked up by reflection. A
        // failure is only logged, and any key not yet assigned stays null, so the torch key can
        // exist without the binning key.
        try {
            Constructor<CaptureRequest.Key> torchConstructor =
                    CaptureRequest.Key.class.
                            getConstructor(String.class, Class.class);
            torchSourceKey = torchConstructor.newInstance(
                    "com.garrobex.qcamera3.meta_data.torch_source", Integer.class);
            binningModeKey = torchConstructor.newInstance(
                    "com.garrobex.qcamera3.meta_data.binning_mode", Byte.class);
        } catch (Exception e) {
            CameraLog.logDebug("CSET", "fail to create custom keys");
        }
    }

    /**
     * Builds an instance with no builder, no overrides and no regions, with high speed fixed to
     * true. setZoom and buildRequest both dereference those fields.
     */
    protected CaptureSettings() {
        super(true);
        this.requestBuilder = null;
        this.overrides = null;
        this.hdrSceneSupported = false;
        this.sensorOrientation = 0;
        this.sensorActiveRegion = null;
        this.scalerCropRegion = null;
        this.visiblePreviewRect = null;
    }

    /**
     * Creates the builder from the given template and seeds the inherited settings from it. It
     * throws NullPointerException for a null camera or a null active region and passes on
     * CameraAccessException from createCaptureRequest. The crop starts as the full active array.
     */
    public CaptureSettings(CameraDevice camera, int template, boolean isHighSpeed,
                           boolean hdrSceneSupported, int sensorOrientation,
                           Rect sensorActiveRegion)
            throws CameraAccessException {
        super(isHighSpeed);
        if (camera == null) {
            CameraLog.logError("CSET", "null camera");
            throw new NullPointerException("camera should not be null");
        }
        if (sensorActiveRegion == null) {
            CameraLog.logError("CSET", "null sensor active region");
            throw new NullPointerException("sensor active region should not be null");
        }
        // The builder is created only here and buildRequest only reads it, so it keeps the
        // template values plus the defaults written during construction.
        requestBuilder = camera.createCaptureRequest(template);
        overrides = new CaptureRequestWrapper();
        this.hdrSceneSupported = hdrSceneSupported;
        this.sensorOrientation = sensorOrientation;
        this.sensorActiveRegion = sensorActiveRegion;
        this.scalerCropRegion =
                new Rect(0, 0, this.sensorActiveRegion.width(), this.sensorActiveRegion.height());

        // extract defaults from capture request
        Range<Integer> fpsRange = requestBuilder.get(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        // A template without an fps range leaves the inherited fps fields untouched.
        if (fpsRange != null) {
            setFpsRange(fpsRange.getLower(), fpsRange.getUpper());
        }
        // getOrSetValue also writes the default into the builder. If the template lacks the key,
        // buildRequest sees 0 as the baseline and sends no override as long as jpegQuality stays
        // 0.
        jpegQuality = getOrSetValue(CaptureRequest.JPEG_QUALITY, (byte) 0);
        // Set directly, not through setZoom, so the crop stays the full array and
        // visiblePreviewRect stays null until setZoom or applySettings runs. mapToPreview
        // and non-empty focus or metering areas need it set.
        zoom = 1.0f;
        // The same write-back applies here: a missing exposure compensation becomes 0 in the
        // builder.
        exposureIndex = getOrSetValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        // This is null when the template's AE mode is missing or is not one of the four modes
        // handled in getFlashMode2.
        flashMode = getFlashMode2();
        // A missing key leaves the inherited field unchanged; the same holds for white balance,
        // scene, effect and noise reduction below.
        Integer focusMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        if (focusMode != null) {
            this.focusMode = Camera2Capabilities.getFocusMode(focusMode);
        }
        Integer wb = requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
        if (wb != null) {
            this.whiteBalance = Camera2Capabilities.getWhiteBalance(wb);
        }
        Integer scene = requestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
        if (scene != null) {
            this.sceneMode = Camera2Capabilities.getSceneMode(scene, this.hdrSceneSupported);
        }
        Integer colorEffect = requestBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE);
        if (colorEffect != null) {
            this.colorEffect = Camera2Capabilities.getColorEffect(colorEffect);
        }
        faceDetectionMode = CameraCapabilities.StabilizationMode.OFF;
        faceDetectionLevel = 50;
        Integer noiseReductionMode = requestBuilder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        if (noiseReductionMode != null) {
            this.noiseReductionMode = Camera2Capabilities.getNoiseReductionMode(noiseReductionMode);
        }
        // Fixed to still capture whatever template was passed in; getApiCaptureMode turns it back
        // into a template constant.
        captureType = CameraCapabilities.CaptureRequestType.STILL_CAPTURE;
        // oisEnabled is true only when the template's optical stabilization mode is exactly ON. A
        // missing value is first written to the builder as 0.
        if (getOrSetValue(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, 0) ==
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
            this.oisEnabled = true;
        } else {
            this.oisEnabled = false;
        }
        // Missing lock keys are written to the builder as false, so unlocked is the baseline that
        // buildRequest compares against.
        aeLock = getOrSetValue(
                CaptureRequest.CONTROL_AE_LOCK, false);
        awbLock = getOrSetValue(
                CaptureRequest.CONTROL_AWB_LOCK, false);

        // An IllegalArgumentException from reading the custom key is swallowed, leaving
        // torchSources at what the superclass set.
        try {
            Integer torchSource = requestBuilder.get(torchSourceKey);
            if (torchSource != null) {
                List<CameraCapabilities.LedMode> ledModes =
                        Camera2Capabilities.getTorchSources(torchSource);
                // The LED list from the template is appended to torchSources. applyLedMode turns it
                // back into a bit mask.
                if (ledModes != null) torchSources.addAll(ledModes);
            }
        } catch (IllegalArgumentException e) {
        }

        try {
            // The byte-valued binning key is handled the same way; a failed read leaves
            // binningMode as inherited.
            Byte binningMode = requestBuilder.get(binningModeKey);
            if (binningMode != null) {
                this.binningMode = Camera2Capabilities.getBinningMode(binningMode);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Copies the inherited settings and the rectangles and gives the copy its own wrapper built
     * from this one's, but reuses the same builder object.
     */
    public CaptureSettings(CaptureSettings copy) {
        super(copy);
        requestBuilder = copy.requestBuilder;
        overrides = new CaptureRequestWrapper(copy.overrides);
        hdrSceneSupported = copy.hdrSceneSupported;
        sensorOrientation = copy.sensorOrientation;
        // The rectangles are copied because setZoom rewrites scalerCropRegion in place; without
        // the copies, zooming one instance would change the other.
        sensorActiveRegion = new Rect(copy.sensorActiveRegion);
        scalerCropRegion = new Rect(copy.scalerCropRegion);
        visiblePreviewRect = new Rect(copy.visiblePreviewRect);
    }

    /**
     * Returns a CaptureSettings made by the copy constructor, so the result shares this instance's
     * builder.
     */
    @Override
    public CameraParameters copy() {
        return new CaptureSettings(this);
    }

    /**
     * Returns the builder's value for key, or stores defValue in the builder and returns it.
     * Because of that write, later reads of the same key, including the comparisons in
     * buildRequest, see defValue.
     */
    private <T> T getOrSetValue(CaptureRequest.Key<T> key, T defValue) {
        T value = requestBuilder.get(key);
        if (value != null) {
            return value;
        }
        requestBuilder.set(key, defValue);
        return defValue;
    }

    /**
     * Maps the builder's AE mode back to a FlashMode. Plain ON means flash OFF. Always-flash means
     * TORCH only when FLASH_MODE also holds torch, and ON otherwise. Any other AE value, including
     * AE OFF, or a missing value gives null.
     */
    private FlashMode getFlashMode2() {
        Integer flashMode = requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        if (flashMode != null) {
            switch (flashMode) {
                case CaptureRequest.CONTROL_AE_MODE_ON:
                    return FlashMode.OFF;
                case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:
                    return FlashMode.AUTO;
                case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                    Integer flashError = requestBuilder.get(CaptureRequest.FLASH_MODE);
                    if (flashError ==
                            CaptureRequest.FLASH_MODE_TORCH) {
                        return FlashMode.TORCH;
                    }  else {
                        return FlashMode.ON;
                    }
                case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                    return FlashMode.RED_EYE;
            }
        }
        return null;
    }

    /**
     * Rewrites scalerCropRegion in place rather than replacing it, then refreshes
     * visiblePreviewRect through applySettings.
     */
    @Override
    public void setZoom(float zoomRatio) {
        // The crop below is computed from this.zoom after this call, so the super call
        // has to come first.
        super.setZoom(zoomRatio);
        // Uses zoom as a divisor of the active array size, clamped to the full size, then
        // centres the crop. Example: active 4000x3000 and zoom 2 give a 2000x1500 crop
        // offset to (1000, 750). A value of 0 divides to infinity and clamps to the full array;
        // values below 1 also give the full array; a negative value gives an empty crop.
        scalerCropRegion.set(
                0,
                0,
                clamp(this.sensorActiveRegion.width() / this.zoom,
                        0, this.sensorActiveRegion.width()),
                clamp(this.sensorActiveRegion.height() / this.zoom,
                        0, this.sensorActiveRegion.height()));
        // Integer halves of the leftover width and height centre the crop, dropping any half
        // pixel. Example: zoom 3 on a width of 4000 gives a 1333 crop, a leftover of 2667 and an
        // offset of 1333.
        scalerCropRegion.offsetTo(
                (this.sensorActiveRegion.width() - scalerCropRegion.width()) / 2,
                (this.sensorActiveRegion.height() - scalerCropRegion.height()) / 2);
        // Without this call, visiblePreviewRect would still describe the previous crop.
        applySettings();
    }

    /**
     * Fits the preview aspect ratio inside the current crop and needs previewSize set. Example: a
     * 2000x1500 crop at (1000, 750) with a 1920x1080 preview gives (1000, 937, 3000, 2063).
     */
    @Override
    protected void applySettings() {
        visiblePreviewRect = cropToAspect(scalerCropRegion, previewSize);
        CameraLog.logVerbose("CSET", "visible preview rect:" + visiblePreviewRect);
    }

    /**
     * Maps a rectangle in sensor coordinates to preview pixels through the static toSensorRect
     * overload taking (Rect, Size, Rect), which the argument types select over the instance
     * method.
     */
    public Rect mapToPreview(Rect sensorRect) {
        return toSensorRect(sensorRect, previewSize, visiblePreviewRect);
    }

    /**
     * Maps a view rectangle inside previewArea to preview pixels, passing highSpeed as the
     * upsidedown argument together with sensorOrientation and previewSize.
     */
    @Override
    public Rect toSensorRect(Rect rect, Rect previewArea, int orientationHint) {
        return rotateRectForOrientation(rect, previewArea, orientationHint, highSpeed, sensorOrientation, previewSize);
    }

    /**
     * Maps preview pixels back into view coordinates inside previewArea, using the same arguments
     * as toSensorRect.
     */
    @Override
    public Rect toViewRect(Rect rect, Rect previewArea, int orientationHint) {
        return unrotateRectForOrientation(rect, previewArea, orientationHint, highSpeed, sensorOrientation, previewSize);
    }

    /**
     * Chooses the Camera2 template constant for the current captureType, taking HDR scene support
     * into account.
     */
    public int getApiCaptureMode() {
        return Camera2Capabilities.getCaptureTemplate(captureType, hdrSceneSupported);
    }

    /**
     * Fills the shared overrides with this object's settings and returns that same wrapper. JPEG
     * quality, exposure compensation, the two locks, the fps range and optical stabilization get
     * null when the builder already holds the same value. The mode mappings, crop region, GPS
     * location and thumbnail size are set on every call.
     */
    CaptureRequestWrapper buildRequest() {
        overrides.setValue(CaptureRequest.JPEG_QUALITY,
                Objects.equals(requestBuilder.get(CaptureRequest.JPEG_QUALITY), jpegQuality)
                        ? null
                        : jpegQuality);
        // The crop is set on every call, even at zoom 1, where it equals the full active array.
        overrides.setValue(CaptureRequest.SCALER_CROP_REGION, scalerCropRegion);
        overrides.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), exposureIndex)
                        ? null
                        : exposureIndex);
        // applySceneMode runs after applyFlashMode and sets CONTROL_MODE in every branch, so its
        // value is the last one set for that key in a call.
        applyFocusMode();
        applyFlashMode();
        applyWhiteBalance();
        applyColorEffect();
        applySceneMode();
        applyFaceDetection();
        applyNoiseReduction();
        overrides.setValue(CaptureRequest.CONTROL_AE_LOCK,
                Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK), aeLock)
                        ? null
                        : aeLock);
        overrides.setValue(CaptureRequest.CONTROL_AWB_LOCK,
                Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK), awbLock)
                        ? null
                        : awbLock);
        // Example: with a 1000x750 preview and visible rect (1000, 937, 3000, 2063), an area whose
        // left edge is 500 starts at sensor x 2000.
        overrides.setValue(CaptureRequest.CONTROL_AE_REGIONS,
                (meteringAreas.size() == 0) ? null
                        : toMeteringRectangles(meteringAreas, previewSize, visiblePreviewRect));
        overrides.setValue(CaptureRequest.CONTROL_AF_REGIONS,
                (focusAreas.size() == 0) ? null
                        : toMeteringRectangles(focusAreas, previewSize, visiblePreviewRect));
        // The fps range is only written when recordingHint is false; otherwise the previous
        // override stays.
        if (!recordingHint) {
            Range<Integer> curFpsRange =
                    requestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            // The override is left null when both fps fields are 0, or when the builder range
            // already has minFps as its lower bound and maxFps as its upper. Otherwise a range is
            // built with the same pairing.
            boolean isChanged =
                    (maxFps == 0 && minFps == 0) ||
                            (curFpsRange != null &&
                                    curFpsRange.getLower() == minFps &&
                                    curFpsRange.getUpper() == maxFps);
            overrides.setValue(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    isChanged
                            ? null
                            : new Range<>((int) minFps, (int) maxFps));
        }
        Integer opticalModeTemp = requestBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE);
        // True when the builder's optical stabilization mode already matches oisEnabled. A missing
        // builder value always gets an explicit override.
        boolean opticalModeChanged =
                opticalModeTemp != null && (
                        opticalModeTemp == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON &&
                                this.oisEnabled ||
                                opticalModeTemp == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF &&
                                        !this.oisEnabled
                );
        // Example: a builder value of OFF with oisEnabled true makes opticalModeChanged false, so
        // LENS_OPTICAL_STABILIZATION_MODE_ON is sent.
        overrides.setValue(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                opticalModeChanged
                        ? null
                        : this.oisEnabled
                        ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                        : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
        );
        // oisEnabled sends 0 for video stabilization; otherwise the override is null.
        overrides.setValue(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                oisEnabled ? 0 : null);
        // The location is passed on as it is on every call, including when it is null.
        overrides.setValue(CaptureRequest.JPEG_GPS_LOCATION, location);

        // The LED mask is written only when torchSources is non-empty.
        applyLedMode();
        // Only BINNING writes the binning key, as byte 1; any other mode leaves the wrapper's
        // existing entry for it untouched.
        if (binningMode == CameraCapabilities.BinningMode.BINNING) {
            overrides.setValue(binningModeKey, (byte) 1);
        }
        // Passed through on every call, like the GPS location.
        overrides.setValue(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbnailSize);

        return overrides;
    }

    /**
     * Maps focusMode to an AF constant; a null mode, or one without a case (which is logged),
     * sends null for CONTROL_AF_MODE.
     */
    private void applyFocusMode() {
        Integer focusMode = null;
        if (this.focusMode != null) {
            switch (this.focusMode) {
                case OFF:
                    focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                    break;

                case AUTO:
                    focusMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                    break;

                case CONTINUOUS_PICTURE:
                    focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                    break;

                case CONTINUOUS_VIDEO:
                    focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                    break;

                case MACRO:
                    focusMode = CaptureRequest.CONTROL_AF_MODE_MACRO;
                    break;

                case EXTENDED_DOF:
                    focusMode = CaptureRequest.CONTROL_AF_MODE_EDOF;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert focus mode: " + this.focusMode);
            }
        }
        overrides.setValue(CaptureRequest.CONTROL_AF_MODE, focusMode);
    }

    /**
     * Turns flashMode into an AE mode and a FLASH_MODE. ON gives always-flash with a single flash,
     * and OFF gives AE on with the flash off. AUTO and RED_EYE set only the AE mode, while TORCH
     * sets only FLASH_MODE torch and sends a null AE mode. CONTROL_MODE AUTO is set only when an
     * AE mode was chosen.
     */
    private void applyFlashMode() {
        Integer flashMode = null;
        Integer flashError = null;
        if (this.flashMode != null) {
            switch (this.flashMode) {
                case ON:
                    flashMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                    flashError = CaptureRequest.FLASH_MODE_SINGLE;
                    break;

                case AUTO:
                    flashMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                    break;

                case TORCH:
                    flashError = CaptureRequest.FLASH_MODE_TORCH;
                    break;

                case OFF:
                    flashMode = CaptureRequest.CONTROL_AE_MODE_ON;
                    flashError = CaptureRequest.FLASH_MODE_OFF;
                    break;

                case RED_EYE:
                    flashMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert flash mode: " + this.flashMode);
            }
        }
        if (flashMode != null) {
            overrides.setValue(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }
        overrides.setValue(CaptureRequest.CONTROL_AE_MODE, flashMode);
        overrides.setValue(CaptureRequest.FLASH_MODE, flashError);
    }

    /**
     * Maps whiteBalance to an AWB constant; null or an unhandled value (which is logged) sends
     * null.
     */
    private void applyWhiteBalance() {
        Integer whiteBalance = null;
        if (this.whiteBalance != null) {
            switch (this.whiteBalance) {
                case AUTO:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_AUTO;
                    break;

                case CLOUDY_DAYLIGHT:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                    break;

                case DAYLIGHT:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
                    break;

                case FLUORESCENT:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
                    break;

                case INCANDESCENT:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
                    break;

                case SHADE:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_SHADE;
                    break;

                case TWILIGHT:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
                    break;

                case WARM_FLUORESCENT:
                    whiteBalance = CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert white balance: " + this.whiteBalance);
            }
        }
        overrides.setValue(CaptureRequest.CONTROL_AWB_MODE, whiteBalance);
    }

    /**
     * Chooses CONTROL_MODE and CONTROL_SCENE_MODE. Every named scene selects USE_SCENE_MODE with
     * that scene, and AUTO maps to the DISABLED scene under USE_SCENE_MODE. NO_SCENE_MODE and
     * unhandled values select CONTROL_MODE AUTO and do not write the scene key on that call.
     */
    private void applySceneMode() {
        boolean customControl = false;

        Integer sceneMode = null;
        if (this.sceneMode != null) {
            switch (this.sceneMode) {
                case ACTION:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_ACTION;
                    break;

                case AUTO:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
                    break;

                case BARCODE:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_BARCODE;
                    break;

                // Leaves customControl false, so only CONTROL_MODE AUTO is written.
                case NO_SCENE_MODE:
                    CameraLog.logInfo("CSET", "no scene mode: " + this.sceneMode);
                    break;

                case BEACH:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_BEACH;
                    break;

                case CANDLELIGHT:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_CANDLELIGHT;
                    break;

                case FIREWORKS:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_FIREWORKS;
                    break;

                case LANDSCAPE:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_LANDSCAPE;
                    break;

                case NIGHT:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_NIGHT;
                    break;

                case PARTY:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_PARTY;
                    break;

                case PORTRAIT:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_PORTRAIT;
                    break;

                case SNOW:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_SNOW;
                    break;

                case SPORTS:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_SPORTS;
                    break;

                case STEADYPHOTO:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_STEADYPHOTO;
                    break;

                case SUNSET:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_SUNSET;
                    break;

                case THEATRE:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_THEATRE;
                    break;

                case NIGHT_PORTRAIT:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_NIGHT_PORTRAIT;
                    break;

                case FACE_PRIORITY:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY;
                    break;

                case HIGH_SPEED_VIDEO:
                    customControl = true;
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO;
                    break;

                // HDR uses the API's HDR scene only when hdrSceneSupported is set and
                // getApiHdrSceneMode does not return -1. Otherwise it logs and still selects
                // USE_SCENE_MODE with a null scene.
                case HDR:
                    if (hdrSceneSupported) {
                        int hdrMode = Camera2Capabilities.getApiHdrSceneMode();
                        if (hdrMode != -1) {
                            customControl = true;
                            sceneMode = hdrMode;
                        }
                    }
                    if (sceneMode == null) {
                        CameraLog.logError("CSET", "cannot convert HDR scene mode: " + this.sceneMode);
                        customControl = true;
                    }
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert scene mode: " + this.sceneMode);
                    break;
            }
        } else {
            // A null sceneMode is treated like a custom scene and sends a null scene mode.
            customControl = true;
        }
        if (customControl) {
            overrides.setValue(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            overrides.setValue(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
        } else {
            overrides.setValue(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }
    }

    /**
     * Maps colorEffect to an effect constant; null or an unhandled value (which is logged) sends
     * null.
     */
    private void applyColorEffect() {
        Integer colorEffect = null;
        if (this.colorEffect != null) {
            switch (this.colorEffect) {
                case OFF:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
                    break;

                case MONO:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_MONO;
                    break;

                case NEGATIVE:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE;
                    break;

                case SOLARIZE:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE;
                    break;

                case SEPIA:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_SEPIA;
                    break;

                case POSTERIZE:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE;
                    break;

                case WHITEBOARD:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD;
                    break;

                case BLACKBOARD:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD;
                    break;

                case AQUA:
                    colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_AQUA;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert color effect: " + this.colorEffect);
            }
        }
        overrides.setValue(CaptureRequest.CONTROL_EFFECT_MODE, colorEffect);
    }

    /**
     * Maps faceDetectionMode to a statistics face detection constant; null or an unhandled value
     * (which is logged) sends null.
     */
    private void applyFaceDetection() {
        Integer faceDetectionMode = null;
        if (this.faceDetectionMode != null) {
            switch (this.faceDetectionMode) {
                case OFF:
                    faceDetectionMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF;
                    break;

                case SIMPLE:
                    faceDetectionMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE;
                    break;

                case FULL:
                    faceDetectionMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert face detection mode: " + this.faceDetectionMode);
            }
        }
        overrides.setValue(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectionMode);
    }

    /**
     * Maps noiseReductionMode the same way; null or an unhandled value (which is logged) sends
     * null.
     */
    private void applyNoiseReduction() {
        Integer noiseReductionMode = null;
        if (this.noiseReductionMode != null) {
            switch (this.noiseReductionMode) {
                case OFF:
                    noiseReductionMode = CaptureRequest.NOISE_REDUCTION_MODE_OFF;
                    break;

                case FAST:
                    noiseReductionMode = CaptureRequest.NOISE_REDUCTION_MODE_FAST;
                    break;

                case HIGH_QUALITY:
                    noiseReductionMode = CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY;
                    break;

                default:
                    CameraLog.logError("CSET", "cannot convert noise reduction mode: " + this.noiseReductionMode);
            }
        }
        overrides.setValue(CaptureRequest.NOISE_REDUCTION_MODE, noiseReductionMode);
    }

    /**
     * Writes the torch source key only when torchSources is non-empty; an empty list leaves any
     * earlier value in the wrapper.
     */
    private void applyLedMode() {
        if (torchSources.size() != 0) {
            int mode = 0;
            // torch source is a bit mask of the selected LEDs
            for (CameraCapabilities.LedMode led : torchSources) {
                // Example: LED1 and LED3 give 1 | 4 = 5. A duplicate sets the same bit again, and
                // a list holding only NO_LED writes 0.
                switch (led) {
                    case LED1:
                        mode |= 1;
                        break;
                    case LED2:
                        mode |= 2;
                        break;
                    case LED3:
                        mode |= 4;
                        break;
                    case NO_LED:
                        break;
                }
            }
            overrides.setValue(torchSourceKey, mode);
        }
    }

    /**
     * Returns the largest rectangle with size's aspect ratio that fits inside rect, centred on
     * rect's centre and rounded outward to whole pixels.
     */
    private static Rect cropToAspect(Rect rect, Size size) {
        float rectRatio = rect.width() * 1.f / rect.height();
        float sizeRatio = size.getWidth() * 1.f / size.getHeight();

        float w, h;
        // A sizeRatio below rectRatio means the target is narrower, so height is the limiting
        // side: a 2000x1500 rect with a 1:1 size gives 1500x1500, and a wider target keeps the
        // width instead.
        if (sizeRatio < rectRatio) {
            h = rect.height();
            w = h * sizeRatio;
        } else {
            w = rect.width();
            h = w / sizeRatio;
        }

        RectF cropFrame = new RectF(0, 0, w, h);
        float centerX = rect.exactCenterX();
        float centerY = rect.exactCenterY();
        // Moves the frame so its centre matches rect's exact centre, which may fall on a half
        // pixel.
        cropFrame.offset(centerX - cropFrame.centerX(), centerY - cropFrame.centerY());

        Rect result = new Rect();
        // roundOut floors left and top and ceils right and bottom, so each axis can come out one
        // pixel larger than w or h.
        cropFrame.roundOut(result);
        return result;
    }

    /**
     * Maps each area from preview pixels into the visible crop in sensor coordinates. Edges are
     * taken as fractions of the preview size, scaled into visibleRect, clamped to its last pixel
     * and offset by its origin. Weights are clamped to the range 0 to 1000, and an empty list
     * returns null.
     */
    private static MeteringRectangle[] toMeteringRectangles(
            List<CameraParameters.MeteringArea> areas, Size previewSize, Rect visibleRect) {
        MeteringRectangle[] meteringRectangles = null;
        int areaCount = areas.size();
        if (areaCount > 0) {
            double previewWidth = previewSize.getWidth();
            double previewHeight = previewSize.getHeight();
            meteringRectangles = new MeteringRectangle[areaCount];
            for (int i = 0; i < areaCount; ++i) {
                CameraParameters.MeteringArea area = areas.get(i);
                Rect rect = area.rect;

                double l = rect.left / previewWidth;
                double t = rect.top / previewHeight;
                double r = rect.right / previewWidth;
                double b = rect.bottom / previewHeight;

                // Example: with a visible width of 2000, a right edge at the full preview width
                // scales to 2000 and clamps to 1999, so the rectangle ends one pixel inside
                // visibleRect.
                int left = visibleRect.left +
                        clamp(l * visibleRect.width(), 0, visibleRect.width() - 1);
                int top = visibleRect.top +
                        clamp(t * visibleRect.height(), 0, visibleRect.height() - 1);
                int right = visibleRect.left +
                        clamp(r * visibleRect.width(), 0, visibleRect.width() - 1);
                int bottom = visibleRect.top +
                        clamp(b * visibleRect.height(), 0, visibleRect.height() - 1);
                int weight = clamp(area.weight, 0, 1000);

                // MeteringRectangle takes a width and a height, so right and bottom are turned
                // back into sizes; edges that clamp to the same value give a size of zero.
                meteringRectangles[i] = new MeteringRectangle(
                        left, top, right - left, bottom - top, weight);
            }
        }
        return meteringRectangles;
    }

    /**
     * Works as the inverse of toMeteringRectangles, without weights. Sensor edges become fractions
     * of visibleRect and are scaled to preview pixels, clamped to the range 0 to size minus 1.
     * Example: visibleRect (1000, 937, 3000, 2063) with a 1000x750 preview maps a left edge of
     * 2000 to 500.
     */
    private static Rect toSensorRect(Rect rect, Size previewSize, Rect visibleRect) {
        int previewWidth = previewSize.getWidth();
        int previewHeight = previewSize.getHeight();

        double visibleRectWidth = visibleRect.width();
        double visibleRectHeight = visibleRect.height();

        // normalize relative to the visible rect
        double l = (rect.left - visibleRect.left) / visibleRectWidth;
        double t = (rect.top - visibleRect.top) / visibleRectHeight;
        double r = (rect.right - visibleRect.left) / visibleRectWidth;
        double b = (rect.bottom - visibleRect.top) / visibleRectHeight;

        int l2 = clamp(l * previewWidth, 0, previewWidth - 1);
        int t2 = clamp(t * previewHeight, 0, previewHeight - 1);
        int r2 = clamp(r * previewWidth, 0, previewWidth - 1);
        int b2 = clamp(b * previewHeight, 0, previewHeight - 1);

        return new Rect(l2, t2, r2, b2);
    }


    /**
     * Maps a rectangle in view coordinates inside previewArea to preview pixels. Offsets from
     * previewArea's left and top are scaled to the preview size, a combined rotation is derived
     * from rotation and sensorOrientation, and one of four placements positions the rectangle. The
     * result is clamped to previewSize, and a null rect or previewArea returns null.
     */
    private static Rect rotateRectForOrientation(Rect rect, Rect previewArea, int rotation,
                                                 boolean upsidedown, int sensorOrientation, Size previewSize) {
        Rect result = null;
        if (rect != null && previewArea != null) {
            result = new Rect();

            int pavl = previewArea.left, pavt = previewArea.top;
            int pavWidth = previewArea.width(), pavHeight = previewArea.height();
            int pvWidth = previewSize.getWidth(), pvHeight = previewSize.getHeight();

            // scale dx dy to preview size
            double scaleX;
            double scaleY;

            // The swap makes scaleX use the preview's width rather than its height. With rotation
            // 0 and sensorOrientation 90 the parities differ and no swap happens, so a 1920x1080
            // preview against a 1080-wide view gives a scaleX of 1.
            if (rotation % 180 == sensorOrientation % 180) {
                // take swapping values into account
                int tmp = pvHeight;
                pvHeight = pvWidth;
                pvWidth = tmp;
            }

            scaleX = (double) pvHeight / pavWidth;
            scaleY = (double) pvWidth / pavHeight;

            // Distances are absolute offsets from previewArea's left and top edges, multiplied by
            // the scale.
            double l = Math.abs(pavl - rect.left) * scaleX;
            double t = Math.abs(pavt - rect.top) * scaleY;
            double r = Math.abs(pavl - rect.right) * scaleX;
            double b = Math.abs(pavt - rect.bottom) * scaleY;

            double width = Math.abs(r - l);
            double height = Math.abs(b - t);

            // Example: rotation 0 with sensorOrientation 90 gives (360 - 90) % 360 = 270. Rotation
            // 90 with 90 takes the equal branch and gives 0, or 180 when upsidedown.
            int adjustedRotation;
            if (rotation == sensorOrientation) {
                if (upsidedown) {
                    adjustedRotation = 180;
                } else {
                    adjustedRotation = 0;
                }
            } else {
                adjustedRotation = (360 - (rotation + sensorOrientation) % 360) % 360;
                if (adjustedRotation == 0 && upsidedown) {
                    adjustedRotation = 180;
                }
            }

            // Worked case 270: previewArea (0, 0, 1080, 1920), a 1920x1080 preview and rect (100,
            // 200, 300, 400), not upsidedown, give left 200, top 100 and a swapped 200x200 size,
            // so the result is (200, 100, 400, 300).
            switch (adjustedRotation) {
                case 0:
                    if (upsidedown) {
                        result.left = (int)(l);
                    } else {
                        result.left = (int)(pvHeight - l - 1 - width);
                    }
                    result.top = (int)t;
                    break;
                case 90:
                    result.left = (int)(pvWidth - t - 1 - height);
                    if (upsidedown) {
                        result.top = (int) l;
                    } else {
                        result.top = (int) (pvHeight - l - 1 - width);
                    }

                    double tmp = width;
                    width = height;
                    height = tmp;
                    break;
                case 180:
                    if (upsidedown) {
                        result.left = (int)(pvHeight - l - 1 - width);
                    } else {
                        result.left = (int)(l);
                    }
                    result.top = (int)(pvWidth - t - 1 - height);
                    break;
                case 270:
                    result.left = (int)t;
                    if (upsidedown) {
                        result.top = (int) (pvHeight - l - 1 - width);
                    } else {
                        result.top = (int) (l);
                    }
                    tmp = width;
                    width = height;
                    height = tmp;
                    break;
                // A rotation that is not a multiple of 90 gives a zero-size rectangle at (0, 0)
                // after clamping.
                default:
                    width = 0;
                    height = 0;
                    break;
            }

            // Clamping uses previewSize's own width and height, not the possibly swapped pvWidth
            // and pvHeight.
            result.left = clamp(result.left, 0, previewSize.getWidth() - 1);
            result.top = clamp(result.top, 0, previewSize.getHeight() - 1);
            result.right = clamp(result.left + width, 0, previewSize.getWidth() - 1);
            result.bottom = clamp(result.top + height, 0, previewSize.getHeight() - 1);
        }
        return result;
    }

    /**
     * Reverses rotateRectForOrientation: maps a rectangle in preview pixels to view coordinates
     * and offsets it by previewArea's left and top, with no clamping. A null rect or previewArea
     * returns null.
     */
    private static Rect unrotateRectForOrientation(Rect rect, Rect previewArea, int rotation,
                                                   boolean upsidedown, int sensorOrientation, Size previewSize) {
        Rect result = null;
        if (rect != null && previewArea != null) {
            result = new Rect();

            int pavWidth = previewArea.width(), pavHeight = previewArea.height();
            int pvWidth = previewSize.getWidth(), pvHeight = previewSize.getHeight();

            // scale dx dy to preview area size
            double scaleX;
            double scaleY;

            // Uses the same parity test as the forward mapping, but swaps the view dimensions
            // instead of the preview ones.
            if (rotation % 180 == sensorOrientation % 180) {
                // take swapping values into account
                int tmp = pavHeight;
                pavHeight = pavWidth;
                pavWidth = tmp;
            }

            scaleX = (double) pavHeight / pvWidth;
            scaleY = (double) pavWidth / pvHeight;

            double l = rect.left * scaleX;
            double t = rect.top * scaleY;
            double r = rect.right * scaleX;
            double b = rect.bottom * scaleY;

            double width = Math.abs(r - l);
            double height = Math.abs(b - t);

            // There is no separate branch for equal angles: rotation 90 with sensorOrientation 90
            // gives (360 - 180) % 360 = 180, and upsidedown only changes the placement within each
            // case.
            int adjustedRotation = (360 - (rotation + sensorOrientation) % 360) % 360;

            // Worked case 270, reversing the forward example: preview rect (200, 100, 400, 300)
            // with both scales at 1 gives left 100 and top 200, so the view rect (100, 200, 300,
            // 400) comes back.
            switch (adjustedRotation) {
                case 0:
                    if (upsidedown) {
                        result.left = (int)(l);
                    } else {
                        result.left = (int)(pavHeight - l - 1 - width);
                    }
                    result.top = (int)t;
                    break;
                case 90:
                    if (upsidedown) {
                        result.left = (int)(t);
                    } else {
                        result.left = (int)(pavWidth - t - 1 - height);
                    }
                    result.top = (int)(pavHeight - l - 1 - width);

                    double tmp = width;
                    width = height;
                    height = tmp;
                    break;
                case 180:
                    if (upsidedown) {
                        result.left = (int)(pavHeight - l - 1 - width);
                    } else {
                        result.left = (int)(l);
                    }
                    result.top = (int)(pavWidth - t - 1 - height);
                    break;
                case 270:
                    if (upsidedown) {
                        result.left = (int)(pavWidth - t - 1 - height);
                    } else {
                        result.left =(int)(t);
                    }
                    result.top = (int) (l);
                    tmp = width;
                    width = height;
                    height = tmp;
                    break;
                default:
                    width = 0;
                    height = 0;
                    break;
            }

            // The offsets are added last because the switch works in coordinates relative to
            // previewArea; width and height are truncated to int here.
            result.left = previewArea.left + result.left;
            result.top = previewArea.top + result.top;
            result.right = result.left + (int)width;
            result.bottom = result.top + (int)height;
        }
        return result;
    }

    /**
     * Clamps x to the range and truncates it toward zero: 1999.8 with a max of 1999 gives 1999,
     * and 12.9 gives 12. A NaN input becomes 0 through the int cast.
     */
    private static int clamp(double x, int min, int max) {
        return (int) Math.min(Math.max(x, min), max);
    }
}
