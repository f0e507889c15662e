/*
 * Declares the queries a camera backend answers about one sensor: picture, preview and thumbnail
 * sizes, frame-rate ranges, zoom, exposure, ISO and focus limits, and which modes and features it
 * supports. The nested enums supply the values that CameraParameters, CameraSettings, FrameSource
 * and CameraListeners also use, so the same values both ask what the sensor supports and request a
 * setting.
 */
package com.garrobex.camera.system.camera;

import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.util.List;
import java.util.Set;

public interface CameraCapabilities {
    /**
     * Checked one at a time through supportsFeature; BINNING_MODE sits beside the separate
     * BinningMode enum and CameraParameters.isBinningMode.
     */
    enum CameraFeature {
        ZOOM, FACE_DETECTION, FACE_DETECTION_AF_AE, FOCUS_AREA, METERING_AREA, AUTO_EXPOSURE_LOCK, AUTO_WHITE_BALANCE_LOCK, OPTICAL_STABILIZATION, TORCH_SOURCE, BINNING_MODE
    }

    /**
     * Enum for the type of capture request to send to the camera driver.
     *
     */
    enum CaptureRequestType {
        /**
         * The chosen value reaches the camera through CameraSettings.setCaptureType.
         */
        STILL_CAPTURE,
        ZERO_SHUTTER_LAG,
        MANUAL
    }

    /**
     * isWhiteBalanceSupported checks one of these; CameraParameters sets and reads it with
     * setWhiteBalance and getWhiteBalance, and separately takes an int temperature, whose
     * supported range comes from getColorTemperatureRange.
     */
    enum WhiteBalance {
        AUTO, CLOUDY_DAYLIGHT, DAYLIGHT, FLUORESCENT, INCANDESCENT, SHADE, TWILIGHT, WARM_FLUORESCENT, OFF, MANUAL
    }

    /**
     * NO_SCENE_MODE is a value distinct from AUTO, so code comparing scene modes must handle both.
     */
    enum SceneMode {
        NO_SCENE_MODE,
        AUTO,
        ACTION,
        BARCODE,
        BEACH,
        CANDLELIGHT,
        FIREWORKS,
        LANDSCAPE,
        NIGHT,
        PARTY,
        PORTRAIT,
        SNOW,
        SPORTS,
        STEADYPHOTO,
        SUNSET,
        THEATRE,
        NIGHT_PORTRAIT,
        FACE_PRIORITY,
        HIGH_SPEED_VIDEO,
        HDR,
    }

    /**
     * NO_FLASH is separate from OFF; FrameSource.getExposureMode defaults to OFF, and CameraConfig
     * carries one of these as its flashMode.
     */
    enum FlashMode {
        NO_FLASH, OFF, AUTO, ON, TORCH, RED_EYE
    }

    enum FocusMode {
        AUTO, CONTINUOUS_PICTURE, CONTINUOUS_VIDEO, EXTENDED_DOF, MACRO, OFF, FIXED, INFINITY, MANUAL
    }

    enum ColorEffect {
        OFF, MONO, NEGATIVE, SOLARIZE, SEPIA, POSTERIZE, WHITEBOARD, BLACKBOARD, AQUA
    }

    /**
     * getAspectRatios returns the supported subset as a Set, and getBurstFrameRateFor looks up a
     * burst rate for one value.
     */
    enum AspectRatio {
        ASPECT_RATIO_4_3,
        ASPECT_RATIO_16_9,
        ASPECT_RATIO_1_1,
        ASPECT_RATIO_3_2
    }

    /**
     * Besides stabilization, these values serve as the face detection mode type in
     * supportsFaceDetectionMode and in CameraParameters.setFaceDetectionMode and
     * getFaceDetectionMode.
     */
    enum StabilizationMode {
        OFF,
        SIMPLE,
        FULL
    }

    enum ExposureMode {
        EXPOSURE_TIME, ISO, FULL_MANUAL
    }

    enum NoiseReductionMode {
        OFF,
        FAST,
        HIGH_QUALITY
    }

    /**
     * CameraParameters.getTorchSources returns a list of these, and NO_LED is a value of its own.
     */
    enum LedMode {
        NO_LED, LED1, LED2, LED3
    }

    enum HardwareLevel {
        BACKWARD_COMPATIBLE,
        MANUAL_SENSOR,
        MANUAL_POST_PROCESSING,
        RAW,
        READ_SENSOR_SETTINGS,
        BURST_CAPTURE
    }

    enum BinningMode {
        NO_BINNING, BINNING
    }

    /**
     * Keys for getFpsRangeForShotMode and isFeatureSupported, which report a frame-rate range and
     * support for each mode.
     */
    enum BurstMode {
        BURST, HDR, LOW_LIGHT, PANORAMA
    }

    Size getThumbnailSize(double ratio, int maxWidth, int maxHeight);
    float[] getFpsRangeForShotMode(BurstMode mode);
    boolean isFeatureSupported(BurstMode mode);
    int getExposureIndex(double ratio);
    Size getBestPictureSize(double ratio);
    int getImageOrientation(int value);
    SizeF getSensorSize();
    List<float[]> getFpsRanges();
    /**
     * ISO ranges use Integer bounds, while the focus and exposure-time ranges use Double.
     */
    Range<Integer> getIsoRange();
    List<Size> getPreviewSizes();
    Range<Double> getFocusRange();
    /**
     * Max zoom and the focus distances are floats, while the exposure limits are ints.
     */
    float getMaxZoom();
    int getMaxFaces();
    int getMinExposureIndex();
    float getBurstFrameRate();
    float getMinFocusDistance();
    float getExposureCompensationStep();
    float[] getBestFpsRange();
    int getMaxExposureIndex();
    int getMinExposureCompensation();
    int getMaxExposureCompensation();
    float getMaxFocusDistance();
    boolean supportsFaceDetectionMode(StabilizationMode stabilizationMode);
    boolean supportsIlluminationMode(CameraListeners.IlluminationMode illuminationMode);
    Range<Double> getExposureTimeRange();
    Range<Integer> getColorTemperatureRange();
    int getSensorOrientation();
    boolean supportsFeature(CameraFeature feature);
    boolean supportsFlashMode(FlashMode flashMode);
    boolean supportsFocusMode(FocusMode focusMode);
    boolean supportsExposureMode(ExposureMode exposureMode);
    List<Float> getFixedFrameRates();
    /**
     * These getters return Sets, so the supported values carry no duplicates and no order is
     * promised.
     */
    Set<AspectRatio> getAspectRatios();
    Set<FlashMode> getFlashModes();
    Set<FocusMode> getFocusModes();
    Set<Integer> getBurstFormats();
    Size getBestPreviewSize(Size targetSize, double ratio);
    /**
     * Same as getBestPreviewSize, but with width and height caps on the result.
     */
    Size getBestPreviewSizeInBounds(Size targetSize, double ratio, int maxWidth, int maxHeight);
    float getBurstFrameRateFor(AspectRatio aspectRatio);
    boolean isWhiteBalanceSupported(WhiteBalance whiteBalance);
    List<Float> getZoomRatios();
}
