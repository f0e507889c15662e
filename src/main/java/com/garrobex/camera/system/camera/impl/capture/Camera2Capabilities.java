/*
 * Reads a Camera2 CameraCharacteristics once, in the constructor, and turns its raw integer codes,
 * arrays and ranges into the app's CameraCapabilities enums and lists held by the base class. The
 * constructor walks the characteristics section by section and passes each raw code through a
 * static converter; a converter returns null for a code it does not know, and the caller drops
 * that null. Two vendor keys are built once by reflection in a static initializer and probed
 * later, and the HDR scene-mode constant is also read by reflection and cached in a static field,
 * which must be filled before scene modes are converted. getTorchSources, getBinningMode and
 * getCaptureTemplate are not called by the constructor, and dump logs a summary only when debug
 * logging is on.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.impl.BaseCameraCapabilities;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
### 必要なキーだけとってくる
*/
class Camera2Capabilities extends BaseCameraCapabilities {
    ///////////////////////////////////////////////////////////////////////////////
    //// statics
    //////////////////////////////////// API int constant
    private static int apiHdrSceneMode = -1;
    //////////////////////////////////// vendor keys, created through the hidden Key constructor
    private static CameraCharacteristics.Key<int[]> torchSourceKey;
    /**
     * Vendor key whose presence alone is tested in the constructor; the byte[] value it returns is
     * discarded. It stays null when the static initializer fails.
     */
    private static CameraCharacteristics.Key<byte[]> binningModeKey;
    static {
        try {
            // Gets the (name, type) constructor of CameraCharacteristics.Key by reflection so that
            // keys for vendor names can be built. If this call or either newInstance throws, the
            // catch leaves any key not yet assigned as null, and every later use of these keys
            // checks for null first.
            Constructor<CameraCharacteristics.Key> keyConstructor = CameraCharacteristics.Key.class.getConstructor(String.class, Class.class);
            torchSourceKey = keyConstructor.newInstance("com.garrobex.qcamera3.meta_data.torch_source", int[].class);
            binningModeKey = keyConstructor.newInstance("com.garrobex.qcamera3.meta_data.binning_mode", byte[].class);
        } catch (Exception any) {
            CameraLog.logDebug("CAP", "fail to create custom keys");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //// non statics
    ///////////////////////// capabilities by HARDWARE LEVEL
    private int hardwareLevel;

    /**
     * Burst modes copied into shotModes by every instance, whatever the characteristics report.
     */
    private CameraCapabilities.BurstMode[] defaultShotModes = { CameraCapabilities.BurstMode.BURST, CameraCapabilities.BurstMode.HDR, CameraCapabilities.BurstMode.LOW_LIGHT, CameraCapabilities.BurstMode.PANORAMA };

    Camera2Capabilities(CameraCharacteristics camera2Info) {
        // 1st step : get HARDWARE LEVEL
        hardwareLevel = camera2Info.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // On LEGACY hardware the HDR scene-mode constant is fetched first so that the scene-mode
        // loop below can recognise it; on other levels getSceneMode is called with useApi false,
        // so the cached value is never consulted.
        if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            initHdrSceneMode();
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
        /////////// 最初にこれらの値があれば必須とわかる情報を得ておく 次にcapability情報を抜く
        SizeF physicalSensorSize = camera2Info.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect activeArray = camera2Info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        StreamConfigurationMap streamConfigurationMap = camera2Info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int[] capabilities = camera2Info.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

        // Each raw capability code goes through getCapability; codes it does not map are logged
        // there and skipped, so supportedModes holds only the six mapped values.
        if (null != capabilities) {
            for (int c : capabilities) {
                CameraCapabilities.HardwareLevel mode = getCapability(c);
                if (null != mode)
                    supportedModes.add(mode);
            }
        }

        ////////// SENDOR INFOrmation
        exposureDefault = camera2Info.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // strictRange is true only for a back-facing lens; front and external lenses give false.
        strictRange = camera2Info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;

        // sensor physical size
        sensorSize = physicalSensorSize;
        // Each focal length is appended to zoomRatios exactly as reported, with no scaling; a null
        // array leaves the list unchanged.
        float[] focalLengths = camera2Info.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (null != focalLengths) {
            for (float focalLength : focalLengths)
                zoomRatios.add(focalLength);
        }

        ///
        activeArraySize = activeArray;

        // fps ranges, outputSizes (sizes for photo, video and preview)
        Range<Integer>[] ranges = camera2Info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Each AE target range becomes a two-element float array {lower, upper}; for example
        // Range(15, 30) is stored as {15f, 30f}.
        for (Range<Integer> range : ranges) {
            fpsRanges.add(new float[] {range.getLower(), range.getUpper()});
        }

        // image size : preview
        previewSizes.addAll(Arrays.asList(streamConfigurationMap.getOutputSizes(SurfaceTexture.class)));
        // remember output formats
        int[] outputFormats = streamConfigurationMap.getOutputFormats();
        // The local array shadows the inherited field of the same name, hence this.outputFormats;
        // every reported format code is kept in map order.
        for (int outputFormat : outputFormats) {
            this.outputFormats.add(outputFormat);
        }

        // photo sizes
        int[] sizeFormats = { ImageFormat.JPEG, ImageFormat.YUV_420_888, ImageFormat.RAW_SENSOR };
        // Only JPEG, YUV_420_888 and RAW_SENSOR are probed. A format gets a size list and an entry
        // in photoFormats only when getOutputSizes returns non-null, so a device without RAW
        // output has no RAW_SENSOR entry in either.
        for (int format : sizeFormats) {
            Size[] sizes = streamConfigurationMap.getOutputSizes(format);
            if (null != sizes) {
                // Copies into a new ArrayList so that the stored list can be resized, unlike the
                // fixed-size view that Arrays.asList returns.
                ArrayList<Size> list = new ArrayList<Size>();
                list.addAll(Arrays.asList(sizes));
                photoSizesByFormat.put(format, list);
                photoFormats.add(format);
            }
        }

        android.util.Size[] thumbnailSizes = camera2Info.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
        for (android.util.Size thumbSize : thumbnailSizes) {
            // Entries with zero height, such as a 0x0 size, are skipped; every other thumbnail
            // size is appended to videoSizes.
            if (thumbSize.getHeight() == 0)
                continue;
            videoSizes.add(thumbSize);
        }

        // scene modes
        int[] sceneModes = camera2Info.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (null != sceneModes) {
            for (int sceneMode : sceneModes) {
                // The second argument lets getSceneMode map the reflected HDR constant only on
                // LEGACY hardware; elsewhere an unmapped code returns null and is dropped.
                CameraCapabilities.SceneMode mode = getSceneMode(sceneMode, hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                if (null != mode)
                    this.sceneModes.add(mode);
            }
        }

        ///////// flash modes, need Camera.flashAvailable and AE_AVAILABLE_MODES
        flashModes.add(CameraCapabilities.FlashMode.OFF);

        // OFF is always offered; AUTO, ON and TORCH are added together, and only when the device
        // reports a flash unit.
        if (camera2Info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
            flashModes.add(CameraCapabilities.FlashMode.AUTO);
            flashModes.add(CameraCapabilities.FlashMode.ON);
            flashModes.add(CameraCapabilities.FlashMode.TORCH);

            // Local copy of the AE red-eye mode value, compared against each entry of the
            // available AE modes.
            final int CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE = 4;

            int[] AE_MODES = camera2Info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            // RED_EYE is appended for each entry equal to 4, so it is present only when the device
            // lists that AE mode.
            for (int AE_MODE : AE_MODES) {
                if (AE_MODE == CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE) {
                    flashModes.add(CameraCapabilities.FlashMode.RED_EYE);
                }
            }
        }

        // focus modes
        int[] modes = camera2Info.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Converted through getFocusMode; this list must be complete before the FOCUS_AREA check
        // below asks supportsFocusMode about AUTO.
        if (null != modes) {
            for (int mode : modes) {
                CameraCapabilities.FocusMode focusMode = getFocusMode(mode);
                if (null != focusMode)
                    focusModes.add(focusMode);
            }
        }

        // white balances
        int[] balances = camera2Info.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        // Unknown AWB codes come back as null and are left out of whiteBalanceModes.
        if (null != balances) {
            for (int balance : balances) {
                CameraCapabilities.WhiteBalance whiteBalance = getWhiteBalance(balance);
                if (null != whiteBalance)
                    whiteBalanceModes.add(whiteBalance);
            }
        }

        // color effects
        int[] effects = camera2Info.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        // Effect codes follow the same convert-then-drop-null pattern as the other mode lists.
        if (null != effects) {
            for (int effect : effects) {
                CameraCapabilities.ColorEffect colorEffect = getColorEffect(effect);
                if (null != colorEffect)
                    colorEffects.add(colorEffect);
            }
        }

        // face detect
        int[] faceModes = camera2Info.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        // Face-detect codes are converted by getFaceDetectMode, whose return type is
        // StabilizationMode; unknown codes yield null and are skipped.
        if (null != faceModes) {
            for (int fdMode : faceModes) {
                CameraCapabilities.StabilizationMode faceDetectMode = getFaceDetectMode(fdMode);
                if (null != faceDetectMode)
                    faceDetectionModes.add(faceDetectMode);
            }
        }

        // noise reduction
        int[] noises = camera2Info.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        // Noise reduction modes other than OFF, FAST and HIGH_QUALITY map to null and are dropped.
        if (null != noises) {
            for (int noise : noises) {
                CameraCapabilities.NoiseReductionMode mode = getNoiseReductionMode(noise);
                if (null != mode)
                    noiseReductionModes.add(mode);
            }
        }

        ////////////
        Range<Integer> expoTimeRange = camera2Info.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // The compensation range is in units of the compensation step, not EV; with a step of 1/3,
        // a range of -6..6 spans -2 to +2 EV.
        minExposureIndex = expoTimeRange.getLower();
        maxExposureIndex = expoTimeRange.getUpper();
        Rational expoRate = camera2Info.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Float division of the Rational; for example 1/3 gives about 0.333, where integer
        // division would give 0.
        exposureStep = (float) expoRate.getNumerator() / expoRate.getDenominator();

        maxFaces = camera2Info.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        maxMeteringAreas = camera2Info.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        maxZoomRatio = camera2Info.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // Focus areas are read only when AUTO was found in focusModes above; otherwise
        // maxFocusAreas keeps the base class value and FOCUS_AREA is not added.
        if (supportsFocusMode(CameraCapabilities.FocusMode.AUTO)) {
            maxFocusAreas = camera2Info.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            if (maxFocusAreas > 0)
                features.add(CameraCapabilities.CameraFeature.FOCUS_AREA);
        }
        if (maxMeteringAreas > 0) {
            features.add(CameraCapabilities.CameraFeature.METERING_AREA);
        }

        // ZOOM is a feature only when digital zoom goes beyond 1x; a device reporting exactly 1.0
        // gets no ZOOM.
        if (maxZoomRatio > 1f) {
            features.add(CameraCapabilities.CameraFeature.ZOOM);
        }

        if (maxFaces > 0) {
            features.add(CameraCapabilities.CameraFeature.FACE_DETECTION);
        }

        // default shot modes
        for (CameraCapabilities.BurstMode shotMode : defaultShotModes) {
            shotModes.add(shotMode);
        }

        int[] ois = camera2Info.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        // The try covers optical stabilization, exposure times, ISO and torch sources; an
        // IllegalArgumentException thrown by any of them skips the remaining steps in the block
        // and logs only the torch message.
        try {
            if (null != ois) {
                for (int o : ois) {
                    // The loop stops at the first ON entry, so OPTICAL_STABILIZATION is added at
                    // most once.
                    if (o == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                        features.add(CameraCapabilities.CameraFeature.OPTICAL_STABILIZATION);
                        break;
                    }
                }
            }

            // exposure times
            Range<Long> timeRange = camera2Info.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            // The sensor range is in nanoseconds; dividing by 1e6 stores it in milliseconds as a
            // Range of Double, e.g. 100000 ns becomes 0.1 ms. A null range leaves
            // exposureTimeRange unchanged.
            if (null != timeRange)
                exposureTimeRange = new Range<>(timeRange.getLower() / 1e6, timeRange.getUpper() / 1e6);

            // iso range
            isoRange = camera2Info.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            // flash torch source
            int[] torchSourceIds = null != torchSourceKey ? camera2Info.get(torchSourceKey) : null;
            // The vendor key is queried only when the static initializer built it; otherwise
            // torchSourceIds is null and no torch source is recorded.
            if (null != torchSourceIds) {
                // Each reported value goes through getTorchSource, which knows only 0, 1, 2 and 4;
                // other values are logged and dropped.
                for (int torchSource : torchSourceIds) {
                    CameraCapabilities.LedMode mode = getTorchSource(torchSource);
                    if (null != mode)
                        torchSources.add(mode);
                }
                // TORCH_SOURCE is advertised only when at least one value mapped, so a list made
                // only of unknown codes adds nothing.
                if (torchSources.size() > 0) {
                    features.add(CameraCapabilities.CameraFeature.TORCH_SOURCE);
                }
            }
        } catch (IllegalArgumentException bae) {
            CameraLog.logDebug("CAP", "torch sources not available");
        }

        // binning mode : get throws when the key is not supported
        try {
            if (null != binningModeKey) {
                // The returned value is discarded: reaching the next line without an exception is
                // what marks BINNING_MODE as supported.
                camera2Info.get(binningModeKey);
                features.add(CameraCapabilities.CameraFeature.BINNING_MODE);
            }
        } catch (IllegalArgumentException nbe) {
            CameraLog.logDebug("CAP", "binning mode not available");
        }

        // Runs last so that the logged values reflect every list filled above.
        dump(camera2Info);
    }

    ////////// static conversion methods
    public static CameraCapabilities.HardwareLevel getCapability(int data) {
        // Maps a REQUEST_AVAILABLE_CAPABILITIES code to a HardwareLevel value; any code outside
        // the six cases logs a warning and returns null.
        CameraCapabilities.HardwareLevel mode = null;
        switch (data) {
            case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR :
                mode = CameraCapabilities.HardwareLevel.MANUAL_SENSOR;
                break;

            case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING :
                mode = CameraCapabilities.HardwareLevel.MANUAL_POST_PROCESSING;
                break;

            case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW :
                mode = CameraCapabilities.HardwareLevel.RAW;
                break;

            case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE :
                mode = CameraCapabilities.HardwareLevel.BACKWARD_COMPATIBLE;
                break;

            case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS :
                mode = CameraCapabilities.HardwareLevel.READ_SENSOR_SETTINGS;
                break;

            case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE :
                mode = CameraCapabilities.HardwareLevel.BURST_CAPTURE;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown capability => " + data);
                break;
        }

        return mode;
    }

    /**
     * Returns the app SceneMode for a CONTROL_SCENE_MODE code, with DISABLED mapped to AUTO. A
     * code outside the switch becomes HDR only when useApi is true and the code equals the cached
     * apiHdrSceneMode; every other code is logged as an error and gives null.
     */
    public static CameraCapabilities.SceneMode getSceneMode(int mode, boolean useApi) {
        CameraCapabilities.SceneMode sceneMode;
        switch (mode) {
            case CameraCharacteristics.CONTROL_SCENE_MODE_FACE_PRIORITY :
                sceneMode = CameraCapabilities.SceneMode.FACE_PRIORITY;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_ACTION :
                sceneMode = CameraCapabilities.SceneMode.ACTION;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_PORTRAIT :
                sceneMode = CameraCapabilities.SceneMode.PORTRAIT;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_LANDSCAPE :
                sceneMode = CameraCapabilities.SceneMode.LANDSCAPE;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT :
                sceneMode = CameraCapabilities.SceneMode.NIGHT;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT_PORTRAIT :
                sceneMode = CameraCapabilities.SceneMode.NIGHT_PORTRAIT;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_THEATRE :
                sceneMode = CameraCapabilities.SceneMode.THEATRE;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_BEACH :
                sceneMode = CameraCapabilities.SceneMode.BEACH;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_SNOW :
                sceneMode = CameraCapabilities.SceneMode.SNOW;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_SUNSET :
                sceneMode = CameraCapabilities.SceneMode.SUNSET;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_STEADYPHOTO :
                sceneMode = CameraCapabilities.SceneMode.STEADYPHOTO;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_FIREWORKS :
                sceneMode = CameraCapabilities.SceneMode.FIREWORKS;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_SPORTS :
                sceneMode = CameraCapabilities.SceneMode.SPORTS;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_PARTY :
                sceneMode = CameraCapabilities.SceneMode.PARTY;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_CANDLELIGHT :
                sceneMode = CameraCapabilities.SceneMode.CANDLELIGHT;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_BARCODE :
                sceneMode = CameraCapabilities.SceneMode.BARCODE;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO :
                sceneMode = CameraCapabilities.SceneMode.HIGH_SPEED_VIDEO;
                break;

            case CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED :
                sceneMode = CameraCapabilities.SceneMode.AUTO;
                break;

            default :
                // apiHdrSceneMode is read directly rather than through getApiHdrSceneMode, so it
                // matches only if the reflection lookup has already run.
                if (useApi && mode == apiHdrSceneMode) {
                    sceneMode = CameraCapabilities.SceneMode.HDR;
                } else {
                    sceneMode = null;
                    CameraLog.logError("CAP", "unknown scene mode => " + mode);
                }
                break;
        }

        return sceneMode;
    }

    /**
     * Known CONTROL_AF_MODE codes map one to one and EDOF becomes EXTENDED_DOF; anything else logs
     * a warning and returns null.
     */
    public static CameraCapabilities.FocusMode getFocusMode(int data) {
        CameraCapabilities.FocusMode focusMode = null;
        switch (data) {
            case CameraCharacteristics.CONTROL_AF_MODE_OFF :
                focusMode = CameraCapabilities.FocusMode.OFF;
                break;

            case CameraCharacteristics.CONTROL_AF_MODE_AUTO :
                focusMode = CameraCapabilities.FocusMode.AUTO;
                break;

            case CameraCharacteristics.CONTROL_AF_MODE_MACRO :
                focusMode = CameraCapabilities.FocusMode.MACRO;
                break;

            case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO :
                focusMode = CameraCapabilities.FocusMode.CONTINUOUS_VIDEO;
                break;

            case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE :
                focusMode = CameraCapabilities.FocusMode.CONTINUOUS_PICTURE;
                break;

            case CameraCharacteristics.CONTROL_AF_MODE_EDOF :
                focusMode = CameraCapabilities.FocusMode.EXTENDED_DOF;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown focus mode => " + data);
                break;
        }
        return focusMode;
    }

    /**
     * Nine AWB codes map by name; an unknown code returns null so that the constructor leaves it
     * out of whiteBalanceModes.
     */
    public static CameraCapabilities.WhiteBalance getWhiteBalance(int data) {
        CameraCapabilities.WhiteBalance balance = null;
        switch (data) {
            case CameraCharacteristics.CONTROL_AWB_MODE_OFF :
                balance = CameraCapabilities.WhiteBalance.OFF;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_AUTO :
                balance = CameraCapabilities.WhiteBalance.AUTO;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT :
                balance = CameraCapabilities.WhiteBalance.INCANDESCENT;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT :
                balance = CameraCapabilities.WhiteBalance.FLUORESCENT;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT :
                balance = CameraCapabilities.WhiteBalance.WARM_FLUORESCENT;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT :
                balance = CameraCapabilities.WhiteBalance.DAYLIGHT;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT :
                balance = CameraCapabilities.WhiteBalance.CLOUDY_DAYLIGHT;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT :
                balance = CameraCapabilities.WhiteBalance.TWILIGHT;
                break;

            case CameraCharacteristics.CONTROL_AWB_MODE_SHADE :
                balance = CameraCapabilities.WhiteBalance.SHADE;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown white balance => " + data);
                break;
        }

        return balance;
    }

    /**
     * Maps the nine CONTROL_EFFECT_MODE codes listed below; any other value logs a warning and
     * gives null.
     */
    public static CameraCapabilities.ColorEffect getColorEffect(int data) {
        CameraCapabilities.ColorEffect effect = null;

        switch (data) {
            case CameraCharacteristics.CONTROL_EFFECT_MODE_OFF :
                effect = CameraCapabilities.ColorEffect.OFF;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_MONO :
                effect = CameraCapabilities.ColorEffect.MONO;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE :
                effect = CameraCapabilities.ColorEffect.NEGATIVE;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_SOLARIZE :
                effect = CameraCapabilities.ColorEffect.SOLARIZE;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_SEPIA :
                effect = CameraCapabilities.ColorEffect.SEPIA;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_POSTERIZE :
                effect = CameraCapabilities.ColorEffect.POSTERIZE;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_WHITEBOARD :
                effect = CameraCapabilities.ColorEffect.WHITEBOARD;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_BLACKBOARD :
                effect = CameraCapabilities.ColorEffect.BLACKBOARD;
                break;

            case CameraCharacteristics.CONTROL_EFFECT_MODE_AQUA :
                effect = CameraCapabilities.ColorEffect.AQUA;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown color effect mode => " + data);
                break;
        }

        return effect;
    }

    /**
     * Maps the OFF, SIMPLE and FULL face-detect codes onto the StabilizationMode values of the
     * same names; other codes give null.
     */
    public static CameraCapabilities.StabilizationMode getFaceDetectMode(int data) {
        CameraCapabilities.StabilizationMode faceDetectMode = null;
        switch (data) {
            case CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF :
                faceDetectMode = CameraCapabilities.StabilizationMode.OFF;
                break;

            case CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE :
                faceDetectMode = CameraCapabilities.StabilizationMode.SIMPLE;
                break;

            case CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL :
                faceDetectMode = CameraCapabilities.StabilizationMode.FULL;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown face detect mode => " + data);
                break;
        }
        return faceDetectMode;
    }

    /**
     * Maps the three NOISE_REDUCTION_MODE codes by name; other codes are logged and return null.
     */
    public static CameraCapabilities.NoiseReductionMode getNoiseReductionMode(int data) {
        CameraCapabilities.NoiseReductionMode noiseMode = null;
        switch (data) {
            case CameraCharacteristics.NOISE_REDUCTION_MODE_OFF :
                noiseMode = CameraCapabilities.NoiseReductionMode.OFF;
                break;

            case CameraCharacteristics.NOISE_REDUCTION_MODE_FAST :
                noiseMode = CameraCapabilities.NoiseReductionMode.FAST;
                break;

            case CameraCharacteristics.NOISE_REDUCTION_MODE_HIGH_QUALITY :
                noiseMode = CameraCapabilities.NoiseReductionMode.HIGH_QUALITY;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown noise reduction mode => " + data);
                break;
        }

        return noiseMode;
    }

    /**
     * Converts one vendor torch-source value, matching only 0, 1, 2 and 4 exactly; a combined
     * value such as 3 is not split here and returns null, unlike getTorchSources.
     */
    public static CameraCapabilities.LedMode getTorchSource(int torchSourceMode) {
        CameraCapabilities.LedMode mode = null;
        switch (torchSourceMode) {
            case 0 :
                mode = CameraCapabilities.LedMode.NO_LED;
                break;

            case 1 :
                mode = CameraCapabilities.LedMode.LED1;
                break;

            case 2 :
                mode = CameraCapabilities.LedMode.LED2;
                break;

            case 4 :
                mode = CameraCapabilities.LedMode.LED3;
                break;

            default :
                CameraLog.logWarning("CAP", "unknown torch source => " + torchSourceMode);
                break;
        }

        return mode;
    }

    /**
     * Treats the value as a bit mask: 0 alone gives NO_LED, otherwise bits 1, 2 and 4 add LED1,
     * LED2 and LED3. For example 5 yields [LED1, LED3], and 8 yields an empty list because none of
     * the tested bits is set.
     */
    public static List<CameraCapabilities.LedMode> getTorchSources(int torchSourceMode) {
        List<CameraCapabilities.LedMode> sources = new ArrayList<>();
        if (torchSourceMode == 0) {
            sources.add(CameraCapabilities.LedMode.NO_LED);
        } else {
            // bit mask of LEDs
            if ((torchSourceMode & 1) != 0) {
                sources.add(CameraCapabilities.LedMode.LED1);
            }
            if ((torchSourceMode & 2) != 0) {
                sources.add(CameraCapabilities.LedMode.LED2);
            }
            if ((torchSourceMode & 4) != 0) {
                sources.add(CameraCapabilities.LedMode.LED3);
            }
        }

        return sources;
    }

    public static CameraCapabilities.BinningMode getBinningMode(byte binning) {
        CameraCapabilities.BinningMode mode;
        // Only 0 means NO_BINNING; any nonzero byte, negative ones included, gives BINNING.
        if (binning == 0) {
            mode = CameraCapabilities.BinningMode.NO_BINNING;
        } else {
            mode = CameraCapabilities.BinningMode.BINNING;
        }

        return mode;
    }

    /**
     * TEMPLATE_STILL_CAPTURE is the starting value, so it is also the result for legacy hardware
     * and for any request type the switch does not name.
     */
    public static int getCaptureTemplate(CameraCapabilities.CaptureRequestType useType, boolean isLegacy) {
        int template = CameraDevice.TEMPLATE_STILL_CAPTURE;
        if (!isLegacy) {
            switch (useType) {
                case STILL_CAPTURE :
                    template = CameraDevice.TEMPLATE_STILL_CAPTURE;
                    break;

                case ZERO_SHUTTER_LAG :
                    template = CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG;
                    break;

                case MANUAL :
                    template = CameraDevice.TEMPLATE_MANUAL;
                    break;

                default :
                    CameraLog.logWarning("CAP", "unknown capture template: " + useType);
                    break;
            }
        }

        // LEVEL_LEGANCY support only TEMPLATE_STILL_CAPTURE
        return template;
    }

    // class.field access
    private static void initHdrSceneMode() {
        // Called only for its side effect of filling the static cache; the returned value is
        // ignored.
        getApiHdrSceneMode();
    }

    /**
     * Lazily reads CONTROL_SCENE_MODE_HDR by reflection and caches it in apiHdrSceneMode, where -1
     * means not yet resolved. If the lookup throws, the error is logged, the cache stays at -1,
     * and the next call tries again.
     */
    public static int getApiHdrSceneMode() {
        if (apiHdrSceneMode == -1) {
            try {
                // getInt(null) reads a static field, so no instance is needed.
                apiHdrSceneMode = Class.forName("android.hardware.camera2.CameraCharacteristics").getField("CONTROL_SCENE_MODE_HDR").getInt(null);
            } catch (Exception any) {
                CameraLog.logErrorThrowable("CAP", "cannot read CONTROL_SCENE_MODE_HDR", any);
            }
        }
        return apiHdrSceneMode;
    }

    // dump methods
    protected <T> void dump(CameraCharacteristics characteristics) {
        // When debug logging is off the method does nothing, including the extra characteristics
        // lookup below.
        if (CameraLog.isDebug()) {
            CameraLog.logInfo("CAP", "dump in CameraCapabilities ***");

            // hardware level
            CameraLog.logInfo("", "hardware level : " + (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ? "full" : hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ? "limited" : "legacy"));


            // Lets the base class log its own lists before the sensor details that follow.
            super.dumpCapabilities();

            // senser features
            CameraLog.logInfo("", "sensor orientation : " + exposureDefault);
            CameraLog.logInfo("", "sensor physical size : " + sensorSize);
            // Pixel array size is read straight from the characteristics because the constructor
            // does not store it.
            CameraLog.logInfo("", "sensor pixel array size : " + characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE));
            CameraLog.logInfo("", "sensor active array size : " + activeArraySize);

            CameraLog.logInfo("CAP", "dump completed ***************");
        }
    }
}
