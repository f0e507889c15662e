/*
 * Builds the capability record for one camera from the legacy Camera.Parameters and
 * Camera.CameraInfo, filling the lists, ranges and flags inherited from BaseCameraCapabilities in
 * one constructor pass. Raw parameter strings become enums through the static converters, which
 * return null and log for unknown values, and the constructor skips those nulls. Later steps read
 * earlier results: the focus-area feature is checked after the focus modes are collected, and the
 * zoom feature after the maximum zoom ratio is set. Preview fps ranges and preview sizes are
 * sorted ascending with the two nested comparators, and the constructor ends by dumping everything
 * when debug logging is on.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Range;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraCapabilities.BurstMode;
import com.garrobex.camera.system.camera.CameraCapabilities.CameraFeature;
import com.garrobex.camera.system.camera.CameraCapabilities.ColorEffect;
import com.garrobex.camera.system.camera.CameraCapabilities.ExposureMode;
import com.garrobex.camera.system.camera.CameraCapabilities.FlashMode;
import com.garrobex.camera.system.camera.CameraCapabilities.FocusMode;
import com.garrobex.camera.system.camera.CameraCapabilities.SceneMode;
import com.garrobex.camera.system.camera.CameraCapabilities.StabilizationMode;
import com.garrobex.camera.system.camera.CameraCapabilities.WhiteBalance;
import com.garrobex.camera.system.camera.CameraListeners.IlluminationMode;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.BaseCameraCapabilities;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Container class for holding information about camera capabilities.
 */
class LegacyCameraCapabilities extends BaseCameraCapabilities {

    /** Comparator for list of fps range's */
    private FpsRangeComparator fpsRangeComparator = new FpsRangeComparator();

    /** Comparator for list of Size's */
    private SizeComparator sizeComparator = new SizeComparator();

    /** View angles in degrees, as the legacy parameters report them */
    private float horizontalViewAngle;
    private float verticalViewAngle;

    /** Burst modes reported as supported shot modes */
    private BurstMode advancedModes[] = new BurstMode[] {
            BurstMode.BURST,
            BurstMode.HDR,
            BurstMode.LOW_LIGHT,
            BurstMode.PANORAMA
    };

    /**
     * Construct the capabilities object from the legacy camera parameters
     * and camera info.
     * @param cameraParameters camera parameters
     * @param cameraInfo camera info
     */
    LegacyCameraCapabilities(Camera.Parameters cameraParameters,
                       Camera.CameraInfo cameraInfo) {

        // The version check is read twice: below Marshmallow it drops a fixed 24 fps preview
        // range, and from Marshmallow on it adds the FLASH illumination mode.
        boolean isAtLeastMarshmallow = CameraUtils.isAtLeastMarshmallow();

        // The sensor orientation in degrees from CameraInfo is stored in exposureDefault.
        this.exposureDefault = cameraInfo.orientation;
        // strictRange is true only for a back-facing camera; front-facing cameras get false.
        this.strictRange = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;

        /*
         * The focal length is reported as the only zoom ratio.
         */
        this.zoomRatios.add(cameraParameters.getFocalLength());

        // Both angles are kept only to be returned by getHorizontalSpeed and getVerticalSpeed.
        this.horizontalViewAngle = cameraParameters.getHorizontalViewAngle();
        this.verticalViewAngle = cameraParameters.getVerticalViewAngle();

        // The legacy API gives fps scaled by 1000, so a range of {15000, 30000} becomes {15.0,
        // 30.0} here; a null list leaves fpsRanges as it was.
        List<int[]> fpsRanges = cameraParameters.getSupportedPreviewFpsRange();
        if(fpsRanges != null) {
            for (int[] range : fpsRanges) {
                float[] fpsRange = new float[] {
                        range[0] / 1000.0f,
                        range[1] / 1000.0f};
                // A fixed 24 to 24 fps range is skipped below Marshmallow, while {24000, 30000}
                // still passes because its upper bound is 30.
                if ((fpsRange[0] == 24.0f) && (fpsRange[1] == 24.0f) && !isAtLeastMarshmallow) {
                    continue;
                }
                this.fpsRanges.add(fpsRange);
            }
        }
        // Sorts ascending by minimum fps, then maximum; the sort runs even when nothing was added.
        Collections.sort(this.fpsRanges, fpsRangeComparator);

        List<Camera.Size> support_preview_sizes = cameraParameters.getSupportedPreviewSizes();
        if(support_preview_sizes != null) {
            for( Camera.Size size : support_preview_sizes) {
                // Each legacy Camera.Size is copied into an android.util.Size so the rest of the
                // code works with one size type.
                this.previewSizes.add(new Size(size.width, size.height));
            }
        }
        Collections.sort(this.previewSizes, sizeComparator);


        // Every supported picture format is recorded first, because the loop below gives photo
        // sizes only to formats found here.
        for(Integer pictureFormat : cameraParameters.getSupportedPictureFormats()) {
            this.outputFormats.add(pictureFormat);
        }

        /*
         * Picture sizes are reported for the JPEG and YUV formats only.
         */
        List<Camera.Size> pictureSizeList = cameraParameters.getSupportedPictureSizes();
        // JPEG is checked before YUV_420_888, so photoFormats lists them in that order; each
        // format present gets its own copy of the same picture size list, and no sizes are
        // recorded when the size list is null.
        for( int size : new int[] { ImageFormat.JPEG, ImageFormat.YUV_420_888 }) {
            if(this.outputFormats.contains(size) && (pictureSizeList != null)) {
                ArrayList<Size> photoSizes = new ArrayList<>();
                for( Camera.Size entry : pictureSizeList) {
                    photoSizes.add(new Size(entry.width, entry.height));
                }
                this.photoFormats.add(size);
                this.photoSizesByFormat.put(size,photoSizes);
            }
        }

        // The JPEG thumbnail sizes fill videoSizes; a size whose height is zero, such as 0x0, is
        // skipped.
        for(Camera.Size size : cameraParameters.getSupportedJpegThumbnailSizes()) {
            /*
             * Only report sizes with height not equal to zero.
             */
            if(size.height != 0) {
                this.videoSizes.add(new Size(size.width, size.height));
            }
        }

        /**
         * If there are at least three burst frame rates defined, then add
         * them to the current list of framerates.
         */
        List<Float> burstFrameRates = ParameterHelper.getBurstPreviewFps(cameraParameters);
        // Burst frame rates are taken only as a set of at least three: a list of two leaves
        // burstFrameRates unchanged.
        if ((burstFrameRates != null) && (burstFrameRates.size() >= 3)) {
            this.burstFrameRates.addAll(burstFrameRates);
        }

        // A null scene-mode list means the camera has no scene modes, so NO_SCENE_MODE is added;
        // an empty list adds nothing, and strings the converter does not know are dropped.
        List<String> modes = cameraParameters.getSupportedSceneModes();
        if(modes != null) {
            for (String mode : modes) {
                SceneMode capabilitiesMode = sceneModeFromString(mode);
                if (capabilitiesMode != null) {
                    this.sceneModes.add(capabilitiesMode);
                }
            }
        } else {
            this.sceneModes.add(SceneMode.NO_SCENE_MODE);
        }

        // Flash modes follow the scene-mode pattern: unknown strings are dropped and a null list
        // yields NO_FLASH.
        modes = cameraParameters.getSupportedFlashModes();
        if(modes != null) {
            for (String mode : modes) {
                FlashMode capabilitiesMode = flashModeFromString(mode);
                if (capabilitiesMode != null) {
                    this.flashModes.add(capabilitiesMode);
                }
            }
        } else {
            this.flashModes.add(FlashMode.NO_FLASH);
        }

        // Unlike scene and flash modes, a null focus-mode list adds no fallback, so focusModes can
        // stay empty.
        modes = cameraParameters.getSupportedFocusModes();
        if(modes != null) {
            for (String mode : modes) {
                FocusMode capabilitiesMode = focusModeFromString(mode);
                if (capabilitiesMode != null) {
                    this.focusModes.add(capabilitiesMode);
                }
            }
        }

        // Unknown white balance strings are dropped here; MANUAL may still be appended later from
        // the manual white balance modes.
        modes = cameraParameters.getSupportedWhiteBalance();
        if(modes != null) {
            for (String mode : modes) {
                WhiteBalance capabilitiesMode = whiteBalanceFromString(mode);
                if (capabilitiesMode != null) {
                    this.whiteBalanceModes.add(capabilitiesMode);
                }
            }
        }

        // Colour effects are collected with the same null handling as focus modes; "none" maps to
        // ColorEffect.OFF.
        modes = cameraParameters.getSupportedColorEffects();
        if(modes != null) {
            for (String mode : modes) {
                ColorEffect capabilitiesMode = colorEffectFromString(mode);
                if (capabilitiesMode != null) {
                    this.colorEffects.add(capabilitiesMode);
                }
            }
        }

        // Face detection modes are kept as StabilizationMode values: OFF always, and FULL only
        // when the camera can detect at least one face.
        this.maxFaces = cameraParameters.getMaxNumDetectedFaces();
        this.faceDetectionModes.add(StabilizationMode.OFF);
        if(this.maxFaces > 0) {
            this.faceDetectionModes.add(StabilizationMode.FULL);
        }

        // afAeAfterFaceDetect becomes true only when the face detection values contain "on"; a
        // null list leaves it at its inherited value.
        String focus_areas_on = "on";
        List<String> face_detect_mode = ParameterHelper.getFaceDetectionValues(cameraParameters);
        if(face_detect_mode != null) {
            this.afAeAfterFaceDetect = face_detect_mode.contains(focus_areas_on);
        }

        // These are exposure compensation indices, not EV; the EV of an index is the index times
        // exposureStep.
        this.minExposureIndex = cameraParameters.getMinExposureCompensation();
        this.maxExposureIndex = cameraParameters.getMaxExposureCompensation();
        this.exposureStep = cameraParameters.getExposureCompensationStep();

        this.maxMeteringAreas = cameraParameters.getMaxNumMeteringAreas();

        // getZoomRatios gives percentages indexed by zoom level, so the entry at getMaxZoom is the
        // largest; for example 400 gives a maxZoomRatio of 4.0. Without zoom support maxZoomRatio
        // keeps its inherited value.
        if(cameraParameters.isZoomSupported()) {
            List<Integer> zoom_ratios = cameraParameters.getZoomRatios();
            Integer max_ratio = zoom_ratios.get(cameraParameters.getMaxZoom());
            this.maxZoomRatio = (float) max_ratio / 100f;
        }

        // FOCUS_AREA needs AUTO focus among the collected modes and at least one focus area;
        // without AUTO, maxFocusAreas is never read from the parameters.
        if(supportsFocusMode(FocusMode.AUTO)) {
            this.maxFocusAreas = cameraParameters.getMaxNumFocusAreas();
            if(this.maxFocusAreas > 0) {
                this.features.add(CameraFeature.FOCUS_AREA);
            }
        }

        if (this.maxMeteringAreas > 0) {
            this.features.add(CameraFeature.METERING_AREA);
        }

        // ZOOM is added only for a ratio strictly above 1, so a maximum ratio of 1.0 adds no zoom
        // feature.
        if (this.maxZoomRatio > 1.0f) {
            this.features.add(CameraFeature.ZOOM);
        }

        if(this.maxFaces > 0) {
            this.features.add(CameraFeature.FACE_DETECTION);
        }

        // This reads the flag set from the face detection values above, so it must stay after that
        // step.
        if(this.afAeAfterFaceDetect) {
            this.features.add(CameraFeature.FACE_DETECTION_AF_AE);
        }

        // Exposure and white balance locks are features only when the legacy parameters report
        // them as supported.
        if(cameraParameters.isAutoExposureLockSupported()) {
            this.features.add(CameraFeature.AUTO_EXPOSURE_LOCK);
        }

        if(cameraParameters.isAutoWhiteBalanceLockSupported()) {
            this.features.add(CameraFeature.AUTO_WHITE_BALANCE_LOCK);
        }

        /*
         * Get capabilities for each of the manual controls where appropriate.
         */
        String minExposureTime;
        String maxExposureTime;
        // These locals are reused for every range below and must be reset before each new pair of
        // keys.
        double minValue = 0.0d;
        double maxValue = 0.0d;
        int minValueInt = 0;
        int maxValueInt = 0;

        // The exposure limits come from string parameters; a missing key leaves that bound at 0,
        // and a value that does not parse as a number throws NumberFormatException out of the
        // constructor.
        minExposureTime = cameraParameters.get("min-exposure-time");
        if(minExposureTime != null) {
            minValue = Double.parseDouble(minExposureTime);

            String nanosMode  = cameraParameters.get(
                    "bbry-nanosecond-exp-time");
            // Unless the nanosecond key is exactly "true", a minimum below 1.0 is raised to 1.0;
            // for example a reported 0.5 becomes 1.0, while in nanosecond mode 0.5 is kept.
            if((nanosMode == null) || !nanosMode.equals("true")){
                if(minValue < 1.0) {
                    CameraLog.logWarning("CAP",
                            "truncating reported minimum exposure time on device with rounding error");
                    minValue = 1.0;
                }
            }
        }

        maxExposureTime = cameraParameters.get("max-exposure-time");
        if(maxExposureTime != null) {
            maxValue = Double.parseDouble(maxExposureTime);
        }

        // With neither exposure key present the range is 0 to 0.
        this.exposureTimeRange = new Range<>(minValue, maxValue);

        /*
         * Get the parameters for ISO control
         */

        String minIso = cameraParameters.get("min-iso");
        // ISO bounds are read as integers; a missing key leaves that bound at 0.
        if(minIso != null) {
            minValueInt = Integer.parseInt(minIso);
        }

        String maxIso = cameraParameters.get("max-iso");
        if(maxIso != null) {
            maxValueInt = Integer.parseInt(maxIso);
        }

        // With no ISO keys the range is 0 to 0.
        this.isoRange = new Range<>(minValueInt, maxValueInt);

        /*
         * Get the parameters for COLOR Temperature control
         */

        minValueInt = 0;
        // Both integer bounds are reset, the minimum just above, so ISO values read earlier do not
        // carry into the colour temperature range when its keys are missing.
        maxValueInt = 0;

        String minColor = cameraParameters.get("min-wb-cct");
        if(minColor != null) {
            minValueInt = Integer.parseInt(minColor);
        }

        String maxColor = cameraParameters.get("max-wb-cct");
        if(maxColor != null) {
            maxValueInt = Integer.parseInt(maxColor);
        }

        // Colour temperature bounds come from the two white balance keys, 0 where a key is
        // missing.
        this.colorTemperatureRange = new Range<>(minValueInt, maxValueInt);

        /*
         * Get the parameters for Focus Position control
         */

        minValue = 0.0d;
        // Both double bounds are reset, the minimum just above, so the exposure times read earlier
        // do not carry into the focus position range.
        maxValue = 0.0d;

        String minFp = cameraParameters.get("min-focus-pos-diopter");
        if(minFp != null) {
            minValue = Double.parseDouble(minFp);
        }

        String maxFp = cameraParameters.get("max-focus-pos-diopter");
        if(maxFp != null) {
            maxValue = Double.parseDouble(maxFp);
        }

        // Focus position bounds are in diopters, 0 where a key is missing.
        this.focusPositionRange = new Range<>(minValue, maxValue);

        /*
         * Add all of the supported manual modes
         */
        List<String> exposure = ParameterHelper.getManualExposureModes(cameraParameters);
        // Each known manual exposure string adds one control; unknown strings are ignored without
        // logging, unlike the mode converters.
        if(exposure != null) {
            for (String mode : exposure) {
                if ("exp-time-priority".equals(mode)) {
                    this.manualControls.add(ExposureMode.EXPOSURE_TIME);
                } else if ("iso-priority".equals(mode)) {
                    this.manualControls.add(ExposureMode.ISO);
                } else if ("user-setting".equals(mode)) {
                    this.manualControls.add(ExposureMode.FULL_MANUAL);
                }
            }
        }

        // The break stops at the first "color-temperature" entry, so this step adds MANUAL at most
        // once.
        List<String> wb_control = ParameterHelper.getManualWbModes(cameraParameters);
        if(wb_control != null) {
            for (String mode : wb_control) {
                if ("color-temperature".equals(mode)) {
                    this.whiteBalanceModes.add(WhiteBalance.MANUAL);
                    break;
                }
            }
        }

        // All four burst modes are added on every device, whatever the parameters report.
        for(BurstMode mode : this.advancedModes) {
            this.shotModes.add(mode);
        }

        // NORMAL and LOWLIGHT are always listed; FLASH is added only from Marshmallow on.
        this.cameraFeatures.add(IlluminationMode.NORMAL);
        this.cameraFeatures.add(IlluminationMode.LOWLIGHT);

        if (isAtLeastMarshmallow) {
            this.cameraFeatures.add(IlluminationMode.FLASH);
        }

        // Runs last so the dump shows every value set above.
        dumpCapabilities();
    }

    /** The horizontal view angle, which panorama settings take as their horizontal speed. */
    public float getHorizontalSpeed() {
        // Returns the horizontal view angle in degrees as read from the legacy parameters.
        return horizontalViewAngle;
    }

    /**
     * Returns the vertical view angle in degrees as read from the legacy parameters.
     */
    public float getVerticalSpeed() {
        return verticalViewAngle;
    }

    /**
     * Orders sizes ascending by width, then height: 640x480 sorts before 640x720, which sorts
     * before 1280x720. It uses the raw Comparator type, so anything other than a Size given to it
     * throws ClassCastException.
     */
    private static class SizeComparator implements Comparator {
        @Override
        public int compare(Object l, Object r) {
            // The cast lets the raw comparator hand typed sizes to compareSizes.
            return compareSizes((Size) l, (Size) r);
        }

        public int compareSizes(Size l, Size r) {
            if (l.getWidth() == r.getWidth()) {
                // Subtraction gives the sign of the order; pixel dimensions are small enough that
                // it does not overflow.
                return l.getHeight() - r.getHeight();
            }
            return l.getWidth() - r.getWidth();
        }
    }

    /**
     * Orders fps ranges ascending by minimum, then maximum.
     */
    private static class FpsRangeComparator implements Comparator<float[]> {
        @Override
        public int compare(float[] l, float[] r) {
            return compareFpsRanges(l, r);
        }

        public int compareFpsRanges(float[] l, float[] r) {
            if (l[0] == r[0]) {
                // The float difference is truncated to int, so ranges whose bounds differ by less
                // than 1 fps compare as equal; for example 15.0 against 15.5 gives (int) -0.5,
                // which is 0.
                return (int) (l[1] - r[1]);
            }
            return (int) (l[0] - r[0]);
        }
    }

    /**
     * Converts the supplied string into a scene mode.
     * @param value to be converted
     * @return scene mode.
     */
    static public SceneMode sceneModeFromString(String value) {
        // Matches the exact lowercase legacy string; a null or unknown value falls through to the
        // error log and returns null.
        SceneMode result = null;

        if ("auto".equals(value)) {
            result = SceneMode.AUTO;
        } else if ("action".equals(value)) {
            result = SceneMode.ACTION;
        } else if ("barcode".equals(value)) {
            result = SceneMode.BARCODE;
        } else if ("beach".equals(value)) {
            result = SceneMode.BEACH;
        } else if ("candlelight".equals(value)) {
            result = SceneMode.CANDLELIGHT;
        } else if ("fireworks".equals(value)) {
            result = SceneMode.FIREWORKS;
        } else if ("hdr".equals(value)) {
            result = SceneMode.HDR;
        } else if ("landscape".equals(value)) {
            result = SceneMode.LANDSCAPE;
        } else if ("night".equals(value)) {
            result = SceneMode.NIGHT;
        } else if ("night-portrait".equals(value)) {
            result = SceneMode.NIGHT_PORTRAIT;
        } else if ("party".equals(value)) {
            result = SceneMode.PARTY;
        } else if ("portrait".equals(value)) {
            result = SceneMode.PORTRAIT;
        } else if ("snow".equals(value)) {
            result = SceneMode.SNOW;
        } else if ("sports".equals(value)) {
            result = SceneMode.SPORTS;
        } else if ("steadyphoto".equals(value)) {
            result = SceneMode.STEADYPHOTO;
        } else if ("sunset".equals(value)) {
            result = SceneMode.SUNSET;
        } else if ("theatre".equals(value)) {
            result = SceneMode.THEATRE;
        } else {
            // Unknown scene modes are logged as errors, like flash modes, while the other
            // converters log warnings.
            CameraLog.logError("CAP", "unknown scene mode => " + value);
        }

        return result;
    }

    /**
     * Converts the supplied string into a flash mode.
     * @param value to be converted
     * @return flash mode.
     */
    static public FlashMode flashModeFromString(String value) {
        // Only the five listed flash strings are recognised; anything else returns null.
        FlashMode result = null;

        if ("auto".equals(value)) {
            result = FlashMode.AUTO;
        } else if ("off".equals(value)) {
            result = FlashMode.OFF;
        } else if ("on".equals(value)) {
            result = FlashMode.ON;
        } else if ("red-eye".equals(value)) {
            result = FlashMode.RED_EYE;
        } else if ("torch".equals(value)) {
            result = FlashMode.TORCH;
        } else {
            CameraLog.logError("CAP", "unknown flash mode => " + value);
        }

        return result;
    }

    /**
     * Converts the supplied string into a focus mode.
     * @param value to be converted
     * @return focus mode.
     */
    static public FocusMode focusModeFromString(String value) {
        // "edof" maps to EXTENDED_DOF; unknown focus strings return null after a warning.
        FocusMode result = null;

        if ("auto".equals(value)) {
            result = FocusMode.AUTO;
        } else if ("continuous-picture".equals(value)) {
            result = FocusMode.CONTINUOUS_PICTURE;
        } else if ("continuous-video".equals(value)) {
            result = FocusMode.CONTINUOUS_VIDEO;
        } else if ("edof".equals(value)) {
            result = FocusMode.EXTENDED_DOF;
        } else if ("fixed".equals(value)) {
            result = FocusMode.FIXED;
        } else if ("infinity".equals(value)) {
            result = FocusMode.INFINITY;
        } else if ("macro".equals(value)) {
            result = FocusMode.MACRO;
        } else if ("manual".equals(value)) {
            result = FocusMode.MANUAL;
        } else {
            CameraLog.logWarning("CAP", "unknown focus mode => " + value);
        }

        return result;
    }

    /**
     * Converts the supplied string into a white balance mode.
     * @param value to be converted
     * @return white balance mode.
     */
    static public WhiteBalance whiteBalanceFromString(String value) {
        // "manual" maps to MANUAL here as well as through the manual white balance modes in the
        // constructor.
        WhiteBalance result = null;

        if ("auto".equals(value)) {
            result = WhiteBalance.AUTO;
        } else if ("cloudy-daylight".equals(value)) {
            result = WhiteBalance.CLOUDY_DAYLIGHT;
        } else if ("daylight".equals(value)) {
            result = WhiteBalance.DAYLIGHT;
        } else if ("fluorescent".equals(value)) {
            result = WhiteBalance.FLUORESCENT;
        } else if ("incandescent".equals(value)) {
            result = WhiteBalance.INCANDESCENT;
        } else if ("shade".equals(value)) {
            result = WhiteBalance.SHADE;
        } else if ("twilight".equals(value)) {
            result = WhiteBalance.TWILIGHT;
        } else if ("warm-fluorescent".equals(value)) {
            result = WhiteBalance.WARM_FLUORESCENT;
        } else if ("manual".equals(value)) {
            result = WhiteBalance.MANUAL;
        } else {
            CameraLog.logWarning("CAP", "unknown white balance => " + value);
        }

        return result;
    }

    /**
     * Converts the supplied string into a colour effect.
     * @param value to be converted
     * @return colour effect.
     */
    static public ColorEffect colorEffectFromString(String value) {
        // "none" maps to ColorEffect.OFF; unknown effects return null after a warning.
        ColorEffect result = null;

        if ("aqua".equals(value)) {
            result = ColorEffect.AQUA;
        } else if ("blackboard".equals(value)) {
            result = ColorEffect.BLACKBOARD;
        } else if ("mono".equals(value)) {
            result = ColorEffect.MONO;
        } else if ("negative".equals(value)) {
            result = ColorEffect.NEGATIVE;
        } else if ("none".equals(value)) {
            result = ColorEffect.OFF;
        } else if ("posterize".equals(value)) {
            result = ColorEffect.POSTERIZE;
        } else if ("sepia".equals(value)) {
            result = ColorEffect.SEPIA;
        } else if ("solarize".equals(value)) {
            result = ColorEffect.SOLARIZE;
        } else if ("whiteboard".equals(value)) {
            result = ColorEffect.WHITEBOARD;
        } else {
            CameraLog.logWarning("CAP", "unknown color effect mode => " + value);
        }

        return result;
    }

    @Override
    protected void dumpCapabilities() {
        // The base dump and its framing lines run only when debug logging is on.
        if (CameraLog.isDebug()) {
            CameraLog.logInfo("CAP", "dump in CameraCapabilities ***");
            super.dumpCapabilities();
            CameraLog.logInfo("CAP", "dump completed ***************");
        }
    }
}
