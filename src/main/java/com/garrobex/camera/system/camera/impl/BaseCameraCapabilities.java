/*
 * Holds one camera's capability tables and answers queries and validity checks against them.
 * Subclasses fill the protected fields after this constructor has created every collection empty.
 * Getters mostly hand out copies, while the selection helpers scan the lists: fps ranges by their
 * min and max, and preview, photo and thumbnail sizes by an aspect ratio matched within 0.01. The
 * isValid* methods chain single-setting checks with &&, so evaluation stops at the first failure
 * and only that check logs its warning through CameraLog.
 */
package com.garrobex.camera.system.camera.impl;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CameraSettings;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.SensorCapabilities;
import com.garrobex.camera.system.camera.ZoomLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Camera hardware capabilities.
 */
public abstract class BaseCameraCapabilities implements CameraCapabilities {

    /**
     * Filled by subclasses; nothing in this class reads it after the constructor creates it empty.
     */
    protected final EnumSet<HardwareLevel> supportedModes;

    /**
     * Each element is a {min, max} pair in frames per second, and a pair with equal ends is a
     * fixed rate. The getFixedFrameRates, getBestFpsRange, getBurstFrameRate and
     * isValidFixedFrameRate methods read index 0 and 1 of every element, so each array needs at
     * least two entries.
     */
    protected final ArrayList<float[]> fpsRanges;
    protected final ArrayList<Size> previewSizes;
    protected final TreeSet<Integer> outputFormats;
    protected final TreeSet<Integer> photoFormats;
    /**
     * Maps a photo format to its picture sizes. dumpCapabilities looks up every format in
     * photoFormats here, so each listed format is expected to have an entry.
     */
    protected final Map<Integer, ArrayList<Size>> photoSizesByFormat;
    protected final EnumSet<SceneMode> sceneModes;
    protected final EnumSet<FlashMode> flashModes;
    protected final EnumSet<FocusMode> focusModes;
    protected final EnumSet<WhiteBalance> whiteBalanceModes;
    protected final EnumSet<ColorEffect> colorEffects;
    protected final EnumSet<CameraFeature> features;
    protected final EnumSet<StabilizationMode> faceDetectionModes;
    protected final EnumSet<NoiseReductionMode> noiseReductionModes;
    protected final EnumSet<LedMode> torchSources;
    protected final EnumSet<BurstMode> shotModes;
    protected final EnumSet<ExposureMode> manualControls;
    protected final EnumSet<CameraListeners.IlluminationMode> cameraFeatures;
    /**
     * Indexed by aspect ratio in getBurstFrameRateFor (0 = 4:3, 1 = 16:9, 2 = 1:1, 3 = 3:2), and
     * also the list of allowed max preview frame rates in isValidPreviewFrameRate.
     */
    protected final ArrayList<Float> burstFrameRates;
    protected final ArrayList<Size> videoSizes;

    protected int maxFaces;
    protected int maxFocusAreas;
    protected int minExposureIndex;
    protected int maxExposureIndex;
    protected int maxMeteringAreas;
    protected float maxZoomRatio;
    protected float exposureStep;
    /**
     * These four ranges stay null until a subclass sets them; their getters return null in that
     * case.
     */
    protected Range<Double> exposureTimeRange;
    protected Range<Integer> isoRange;
    protected Range<Integer> colorTemperatureRange;
    protected Range<Double> focusPositionRange;
    protected Rect activeArraySize;
    protected SizeF sensorSize;
    /**
     * Returned as the sensor orientation and passed, together with strictRange, to
     * CameraUtils.getImageRotation.
     */
    protected int exposureDefault;
    protected boolean strictRange;

    protected ArrayList<Float> zoomRatios;

    protected float minFocusDistance;
    protected float maxFocusDistance;

    protected boolean afAeAfterFaceDetect;

    /**
     * Collections start empty, the numeric fields keep Java's zero defaults and the ranges,
     * activeArraySize and sensorSize stay null, so every query reflects only what a subclass adds
     * afterwards.
     */
    protected BaseCameraCapabilities() {

        supportedModes = EnumSet.noneOf(HardwareLevel.class);
        //initialize all settings and their values.
        fpsRanges = new ArrayList<float[]>();
        previewSizes = new ArrayList<Size>();
        outputFormats = new TreeSet<Integer>();
        photoFormats = new TreeSet<Integer>();
        photoSizesByFormat = new HashMap<Integer, ArrayList<Size>>();
        sceneModes = EnumSet.noneOf(SceneMode.class);
        flashModes = EnumSet.noneOf(FlashMode.class);
        focusModes = EnumSet.noneOf(FocusMode.class);
        whiteBalanceModes = EnumSet.noneOf(WhiteBalance.class);
        colorEffects = EnumSet.noneOf(ColorEffect.class);
        features = EnumSet.noneOf(CameraFeature.class);
        faceDetectionModes = EnumSet.noneOf(StabilizationMode.class);
        noiseReductionModes = EnumSet.noneOf(NoiseReductionMode.class);
        torchSources = EnumSet.noneOf(LedMode.class);
        shotModes = EnumSet.noneOf(BurstMode.class);
        manualControls = EnumSet.noneOf(ExposureMode.class);
        cameraFeatures = EnumSet.noneOf(CameraListeners.IlluminationMode.class);
        burstFrameRates = new ArrayList<Float>();
        videoSizes = new ArrayList<Size>();
        strictRange = true;
        zoomRatios = new ArrayList<Float>();

        afAeAfterFaceDetect = false;
    }

    @Override
    public List<Size> getPreviewSizes() {
        // A new list is returned, so callers can reorder or trim it without touching previewSizes;
        // the Size elements themselves are shared.
        return new ArrayList<Size>(previewSizes);
    }

    @Override
    public List<float[]> getFpsRanges() {
        return new ArrayList<float[]>(fpsRanges);
    }

    @Override
    public List<Float> getFixedFrameRates() {
        // Collects the rate of every fixed pair, keeping list order and duplicates; variable
        // ranges such as {15, 30} add nothing.
        List<Float> rates = new ArrayList<Float>();
        for (float[] range : fpsRanges) {
            if (range[0] == range[1]) {
                rates.add(range[0]);
            }
        }
        return rates;
    }

    @Override
    public float[] getBestFpsRange() {
        // Prefers the highest max and, on a tie, the lowest min, skipping fixed pairs. For
        // {15,30}, {30,30}, {7,30}, {10,24}: {15,30} replaces {0,0}, {30,30} is fixed, {7,30} wins
        // the tie at 30, {10,24} has a lower max, so {7,30} is returned. With no variable range
        // the result is {0,0}. The winner is the array stored in fpsRanges, not a copy.
        float[] best = {0f, 0f};
        for (final float[] range : fpsRanges) {
            float[] current = range;
            //skip fixed ranges; prefer the highest max, then the lowest min
            if (range[0] == range[1]
                    || !(best[1] < range[1] || (best[1] == range[1] && range[0] < best[0]))) {
                // The candidate is not better, so the previous best is carried forward unchanged.
                current = best;
            }
            best = current;
        }
        return best;
    }

    @Override
    public float[] getFpsRangeForShotMode(BurstMode shotMode) {
        float[] fps = getBestFpsRange();
        // Copies the pair so that raising the lower bound below cannot alter the array held in
        // fpsRanges.
        float[] fpsRange = {fps[0], fps[1]};
        // Panorama raises the lower bound to 14.5 when it is below that, so a best range of {7,
        // 30} becomes {14.5, 30}; other modes get the best range unchanged.
        if (shotMode == BurstMode.PANORAMA && (fpsRange[0] < 14.5f)) {
            fpsRange[0] = 14.5f;
        }
        return fpsRange;
    }

    @Override
    public float getBurstFrameRate() {
        float maxFps = 0f;
        // Only fixed pairs count; for {15,30}, {24,24}, {30,30} the result is 30, and with no
        // fixed pair it stays 0.
        for (final float[] fpsRange : fpsRanges) {
            if ((fpsRange[0] == fpsRange[1]) && maxFps < fpsRange[1]) {
                maxFps = fpsRange[1];
            }
        }
        return maxFps;
    }

    @Override
    public float getBurstFrameRateFor(AspectRatio ratio) {
        float burstFrameRate = 0;
        int size = burstFrameRates.size();
        // Fewer than three stored rates gives 0 for every ratio. 3:2 needs a fourth entry, and 3:2
        // without one, like any other ratio, falls back to the 4:3 rate at index 0.
        if (size >= 3) {
            if (ratio == AspectRatio.ASPECT_RATIO_4_3) {
                burstFrameRate = burstFrameRates.get(0);
            } else if (ratio == AspectRatio.ASPECT_RATIO_16_9) {
                burstFrameRate = burstFrameRates.get(1);
            } else if (ratio == AspectRatio.ASPECT_RATIO_1_1) {
                burstFrameRate = burstFrameRates.get(2);
            } else if (ratio == AspectRatio.ASPECT_RATIO_3_2 && size > 3) {
                burstFrameRate = burstFrameRates.get(3);
            } else {
                burstFrameRate = burstFrameRates.get(0);
            }
        }
        return burstFrameRate;
    }

    @Override
    public Set<Integer> getBurstFormats() {
        // Returns the photoFormats set itself, not a copy, unlike the other set getters.
        return photoFormats;
    }

    @Override
    public Set<FlashMode> getFlashModes() {
        return new HashSet<FlashMode>(flashModes);
    }

    @Override
    public Set<FocusMode> getFocusModes() {
        return new HashSet<FocusMode>(focusModes);
    }

    @Override
    public float getMaxZoom() {
        return maxZoomRatio;
    }

    @Override
    public int getMinExposureIndex() {
        return minExposureIndex;
    }

    @Override
    public int getMaxExposureIndex() {
        return maxExposureIndex;
    }

    @Override
    public float getExposureCompensationStep() {
        return exposureStep;
    }

    @Override
    public int getMinExposureCompensation() {
        // The index is scaled by the step and truncated toward zero: with minExposureIndex -7 and
        // step 1/3, -2.33 becomes -2.
        return (int) (minExposureIndex * exposureStep);
    }

    @Override
    public int getMaxExposureCompensation() {
        return (int) (maxExposureIndex * exposureStep);
    }

    @Override
    public int getExposureIndex(double value) {
        int index;

        //get a approximate
        if (value >= 0) {
            // Rounds away from zero so a non-zero request never maps to index 0: with step 1/3,
            // 0.5 gives ceil(1.5) = 2 and -0.5 gives floor(-1.5) = -2.
            index = (int) Math.ceil(value / exposureStep);
        } else {
            index = (int) Math.floor(value / exposureStep);
        }

        //clamp
        if (index > maxExposureIndex) {
            // Out-of-range results are clamped to the inclusive index bounds rather than rejected,
            // so a request of 10 with max index 6 returns 6.
            index = maxExposureIndex;
        } else if (index < minExposureIndex) {
            index = minExposureIndex;
        }

        return index;
    }

    @Override
    public Range<Double> getExposureTimeRange() {
        // Returns a fresh Range with the same bounds, or null when the subclass never set one; the
        // ISO, color temperature and focus getters below follow the same pattern.
        if (exposureTimeRange != null) {
            return new Range<Double>(exposureTimeRange.getLower(),
                    exposureTimeRange.getUpper());
        } else {
            return null;
        }
    }

    @Override
    public Range<Integer> getIsoRange() {
        if (isoRange != null) {
            return new Range<Integer>(isoRange.getLower(), isoRange.getUpper());
        } else {
            return null;
        }
    }

    @Override
    public Range<Integer> getColorTemperatureRange() {
        if (colorTemperatureRange != null) {
            return new Range<Integer>(colorTemperatureRange.getLower(), colorTemperatureRange.getUpper());
        } else {
            return null;
        }
    }

    @Override
    public Range<Double> getFocusRange() {
        if (focusPositionRange != null) {
            return new Range<Double>(focusPositionRange.getLower(), focusPositionRange.getUpper());
        } else {
            return null;
        }
    }

    @Override
    public int getMaxFaces() {
        return maxFaces;
    }

    @Override
    public int getImageOrientation(int input) {
        // The input rotation is combined with the stored orientation in exposureDefault and the
        // strictRange flag by CameraUtils.
        return CameraUtils.getImageRotation(input, exposureDefault, strictRange);
    }

    @Override
    public int getSensorOrientation() {
        return exposureDefault;
    }

    @Override
    public SizeF getSensorSize() {
        // Unlike the range getters this has no null check, so sensorSize must be set by a subclass
        // before the call.
        return new SizeF(sensorSize.getWidth(), sensorSize.getHeight());
    }

    public Rect getActiveArraySize() {
        if (activeArraySize != null) {
            return new Rect(activeArraySize);
        } else {
            return null;
        }
    }

    @Override
    public List<Float> getZoomRatios() {
        return new ArrayList<Float>(zoomRatios);
    }

    @Override
    public float getMinFocusDistance() {
        return minFocusDistance;
    }

    @Override
    public float getMaxFocusDistance() {
        return maxFocusDistance;
    }

    @Override
    public Size getBestPictureSize(double aspectRatio) {
        return getMaxPhotoSize(aspectRatio, ImageFormat.JPEG);
    }

    public Size getMaxPhotoSize(double aspectRatio, Integer photoFormat) {
        Size maxSize = null;

        // A format with no entry yields null without logging.
        ArrayList<Size> pictureSizes = photoSizesByFormat.get(photoFormat);
        if (pictureSizes != null) {
            for (Size size : pictureSizes) {
                int width = size.getWidth();
                int height = size.getHeight();
                double currentAspectRatio = (double) width / height;
                // Sizes whose width/height ratio is more than 0.01 from the request are skipped;
                // 1920x1080 (1.777) fails a 4/3 request, while 640x480 (1.333) passes.
                if (Math.abs(currentAspectRatio - aspectRatio) > 0.01) {
                    continue;
                }

                // Keeps the tallest matching size; with <= a later size of equal height replaces
                // the earlier one. For 4000x3000, 1920x1080 and 640x480 at 4/3, 4000x3000 is
                // returned.
                if (maxSize == null || maxSize.getHeight() <= height) {
                    maxSize = new Size(width, height);
                }
            }
            // No size matched the ratio, so the tallest size of any ratio is taken instead; an
            // empty list still ends with null.
            if (maxSize == null) {
                CameraLog.logWarning("ACAP", "getMaxPhotoSize cannot find with the provided aspect ratio:" + aspectRatio);
                for (Size size : pictureSizes) {
                    if (maxSize == null || maxSize.getHeight() <= size.getHeight()) {
                        maxSize = new Size(size.getWidth(), size.getHeight());
                    }
                }
            }
        }
        return maxSize;
    }

    @Override
    public Size getBestPreviewSize(Size current, double aspectRatio) {
        // Uses fixed bounds of 2559 wide and 2047 high for the candidate sizes.
        return findBestPreviewSize(current, 2559, 2047, aspectRatio);
    }

    @Override
    public Size getBestPreviewSizeInBounds(Size current, double aspectRatio, int width, int height) {
        return findBestPreviewSize(current, width, height, aspectRatio);
    }

    private Size findBestPreviewSize(Size current, int maxWidth, int maxHeight, double aspectRatio) {
        Size result = null;
        double previousDifference = Double.MAX_VALUE;
        // The shorter side of current is used as the target height, so 1080x1920 and 1920x1080
        // both aim for 1080.
        int currentHeight = Math.min(current.getWidth(), current.getHeight());
        double difference;

        for (Size size : previewSizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            // Sizes wider or taller than the bounds are dropped before the ratio test.
            if (width > maxWidth || height > maxHeight) {
                continue;
            }

            double currentAspectRatio = (double) width / height;
            if (Math.abs(currentAspectRatio - aspectRatio) > 0.01) {
                continue;
            }

            // Picks the height nearest the target. On a tie the later size replaces the earlier
            // only if it is below the target: for target 900 with heights 1000 then 800, both 100
            // away, 800 wins; in the order 800 then 1000, 800 is kept.
            difference = Math.abs(height - currentHeight);
            if (difference < previousDifference) {
                previousDifference = difference;
                result = new Size(width, height);
            } else if (difference == previousDifference && height < currentHeight) {
                //if same difference, choose the smaller height
                result = new Size(width, height);
            }
        }

        if (result == null) {
            CameraLog.logWarning("ACAP", "getBestPreviewSize cannot find with the provided aspect ratio:" + aspectRatio);
            //choose smallest diff for height as current
            previousDifference = Double.MAX_VALUE;
            // This fallback ignores both the ratio and the width and height bounds, and the strict
            // < keeps the first of equally near sizes; null results only when previewSizes is
            // empty.
            for (Size size : previewSizes) {
                int width = size.getWidth();
                int height = size.getHeight();

                if (Math.abs(height - currentHeight) < previousDifference) {
                    result = new Size(width, height);
                    previousDifference = Math.abs(height - currentHeight);
                }
            }
        }
        return result;
    }

    @Override
    public Size getThumbnailSize(double aspectRatio, int maxWidth, int maxHeight) {
        // Thumbnail sizes are picked from videoSizes, not from the photo sizes.
        return findBestVideoSize(aspectRatio, maxWidth, maxHeight);
    }

    private Size findBestVideoSize(double aspectRatio, int maxWidth, int maxHeight) {
        Size result = null;
        double previousDifference = Double.MAX_VALUE;
        double difference;

        for (Size size : videoSizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            // A zero height is skipped before the ratio division, as are sizes outside the bounds.
            if (height == 0 || width > maxWidth || height > maxHeight) {
                continue;
            }

            double currentAspectRatio = (double) width / height;
            if (Math.abs(currentAspectRatio - aspectRatio) > 0.01) {
                continue;
            }

            // Heights above maxHeight are already filtered, so the nearest height is the tallest
            // one that fits: with maxHeight 480, 640x480 beats 320x240. There is no fallback, so
            // null means no size fits both the bounds and the ratio.
            difference = Math.abs(height - maxHeight);
            if (difference < previousDifference) {
                previousDifference = difference;
                result = new Size(width, height);
            } else if (difference == previousDifference && height < maxHeight) {
                //if same difference, choose the smaller height
                result = new Size(width, height);
            }
        }
        return result;
    }

    @Override
    public Set<AspectRatio> getAspectRatios() {
        return getAspectRatiosForFormat(ImageFormat.JPEG);
    }

    public Set<AspectRatio> getAspectRatiosForFormat(Integer photoFormat) {
        EnumSet<AspectRatio> aspectRatios = null;
        ArrayList<Size> pictureSizes = photoSizesByFormat.get(photoFormat);
        // Null, not an empty set, signals that the format has no size table.
        if (pictureSizes == null) {
            return null;
        }

        aspectRatios = EnumSet.noneOf(AspectRatio.class);
        // Each enum value is tested against its numeric ratio; any value not named below keeps
        // 1.0, which is how 1:1 is matched. One matching size is enough to add the ratio.
        for (AspectRatio ar : AspectRatio.values()) {
            double aspectRatio = 1.0;
            if (ar == AspectRatio.ASPECT_RATIO_16_9) {
                aspectRatio = 16.0 / 9;
            } else if (ar == AspectRatio.ASPECT_RATIO_4_3) {
                aspectRatio = 4.0 / 3;
            } else if (ar == AspectRatio.ASPECT_RATIO_3_2) {
                // 3:2 is offered only when DeviceModels.isMercury() returns true; otherwise it is
                // never added.
                if (!DeviceModels.isMercury()) {
                    continue;
                }
                aspectRatio = 3.0 / 2;
            }
            for (Size size : pictureSizes) {
                if (Math.abs(((double) size.getWidth() / size.getHeight()) - aspectRatio) <= 0.01) {
                    aspectRatios.add(ar);
                    break;
                }
            }
        }
        return aspectRatios;
    }

    public boolean isSupportedSceneMode(SceneMode sceneMode) {
        // The null test keeps the answer false for a null mode; the other supports/isSupported
        // methods with the same form behave alike.
        return sceneMode != null && sceneModes.contains(sceneMode);
    }

    @Override
    public boolean supportsFlashMode(FlashMode flash) {
        return flash != null && flashModes.contains(flash);
    }

    @Override
    public boolean supportsFocusMode(FocusMode focus) {
        return focus != null && focusModes.contains(focus);
    }

    @Override
    public boolean isWhiteBalanceSupported(WhiteBalance whiteBalance) {
        return whiteBalance != null && whiteBalanceModes.contains(whiteBalance);
    }

    @Override
    public boolean supportsFaceDetectionMode(StabilizationMode faceDetect) {
        return faceDetect != null && faceDetectionModes.contains(faceDetect);
    }

    public boolean isSupportedNoiseReduction(NoiseReductionMode mode) {
        return mode != null && noiseReductionModes.contains(mode);
    }

    public boolean isSupportedPhotoFormat(Integer photoFormat) {
        // photoFormats is a TreeSet of Integer using natural ordering, so a null format throws
        // NullPointerException instead of returning false.
        return photoFormats.contains(photoFormat);
    }

    public boolean isSupportedTorchSource(LedMode source) {
        return torchSources.contains(source);
    }

    @Override
    public boolean isFeatureSupported(BurstMode mode) {
        return shotModes.contains(mode);
    }

    @Override
    public boolean supportsIlluminationMode(CameraListeners.IlluminationMode mode) {
        return cameraFeatures.contains(mode);
    }

    @Override
    public boolean supportsExposureMode(ExposureMode manualControl) {
        return manualControls.contains(manualControl);
    }

    @Override
    public boolean supportsFeature(CameraFeature cameraFeature) {
        return cameraFeature != null && features.contains(cameraFeature);
    }

    public boolean isValidSettings(CameraSettings data) {
        // Checks the fixed rate against fixed fps pairs, the image format against photoFormats and
        // the max frame rate against burstFrameRates, stopping at the first failure.
        return isValidFixedFrameRate(data.getFixedFrameRate())
                && isValidPhotoFormat(data.getImageFormat())
                && isValidPreviewFrameRate(data.getMaxFrameRate());
    }

    public boolean isValidPreviewSettings(CameraSettings2 data) {
        // Only the fixed frame rate is checked for the preview settings.
        return isValidFixedFrameRate(data.getFixedFrameRate());
    }

    public boolean isValidZoomLevel(ZoomLevel zoomLevel) {
        return isValidFixedFrameRate(zoomLevel.getLevel());
    }

    public boolean isValidSensorCapabilities(SensorCapabilities data) {
        return isSupportedPhotoFormat(data.getPhotoFormat())
                && isValidPreviewFrameRate(data.getPreviewFrameRate());
    }

    public boolean isValidParameters(CameraParameters data) {
        // Runs sixteen checks in this order; && stops at the first failing one, so a request with
        // several problems logs only the first.
        return isValidZoom(data)
                && isValidExposure(data)
                && isValidFocusMode(data)
                && isValidFlashMode(data)
                && isValidPhotoSizeAndFormat(data)
                && isValidPreviewSize(data)
                && isValidMeteringAreas(data)
                && isValidFocusAreas(data)
                && isValidSceneMode(data)
                && isValidWhiteBalance(data)
                && isValidOpticalStabilization(data)
                && isValidFaceDetection(data)
                && isValidNoiseReduction(data)
                && isValidTorchSources(data)
                && isValidBinning(data)
                && isValidManualControl(data);
    }

    private boolean isValidZoom(CameraParameters data) {
        boolean valid = true;
        float zoom = data.getZoom();
        //check on zoom: Ignore if only at 1.0f.
        if (supportsFeature(CameraFeature.ZOOM)) {
            // Negated comparisons make a NaN zoom invalid as well as anything outside [1.0,
            // maxZoomRatio]; without the ZOOM feature only exactly 1.0 passes.
            if (!(zoom >= 1.0f) || !(zoom <= maxZoomRatio)) {
                CameraLog.logWarning("ACAP", "checkZoom unsupported zoom-ratio: " + zoom);
                valid = false;
            }
        } else {
            if (!(zoom == 1.0f)) {
                CameraLog.logWarning("ACAP", "checkZoom zoom not supported");
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidExposure(CameraParameters data) {
        boolean valid = true;
        int index = data.getExposureIndex();
        // Bounds are inclusive: with -6..6, both -6 and 6 pass and 7 fails.
        if (index < minExposureIndex || index > maxExposureIndex) {
            CameraLog.logWarning("ACAP", "checkExposure unsupported exposure-index: " + index);
            valid = false;
        }
        return valid;
    }

    private boolean isValidFocusMode(CameraParameters data) {
        boolean valid = true;
        FocusMode focusMode = data.getFocusMode();
        // A null focus mode means none was requested and passes; the flash, white balance and
        // noise reduction checks treat null the same way.
        if (focusMode != null) {
            if (!supportsFocusMode(focusMode)) {
                CameraLog.logWarning("ACAP", "checkFocusMode unsupported focus-mode: "
                        + focusMode.name());
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidFlashMode(CameraParameters data) {
        boolean valid = true;
        FlashMode flash = data.getFlashMode();
        if (flash != null) {
            if (!supportsFlashMode(flash)) {
                CameraLog.logWarning("ACAP", "checkFlashMode unsupported flash-mode: "
                        + flash.name());
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidSceneMode(CameraParameters data) {
        boolean valid = true;
        SceneMode sceneMode = data.getSceneMode();
        if (sceneMode != null) {
            // NO_SCENE_MODE passes even when sceneModes does not contain it.
            if (!isSupportedSceneMode(sceneMode) && sceneMode != SceneMode.NO_SCENE_MODE) {
                CameraLog.logWarning("ACAP", "checkSceneMode unsupported scene-mode: "
                        + sceneMode.name());
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidWhiteBalance(CameraParameters data) {
        boolean valid = true;
        WhiteBalance wb = data.getWhiteBalance();
        if (wb != null) {
            if (!isWhiteBalanceSupported(wb)) {
                CameraLog.logWarning("ACAP", "checkWhiteBalanceMode unsupported wb-mode: "
                        + wb.name());
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidPreviewSize(CameraParameters data) {
        boolean valid = true;
        Size size = data.getPreviewSize();
        // The requested size must equal a listed preview size in both dimensions, so a null or
        // unlisted size fails.
        valid = previewSizes.contains(size);
        if (!valid) {
            if (size != null) {
                CameraLog.logWarning("ACAP", "checkPreviewSize unsupported preview-size: "
                        + size.getWidth() + "x" + size.getHeight());
            } else {
                CameraLog.logWarning("ACAP", "checkPreviewSize unsupported preview-size: no value");
            }
        }
        return valid;
    }

    private boolean isValidMeteringAreas(CameraParameters data) {
        boolean valid = true;
        // Both area lists must be non-null; a count equal to the maximum passes, and an empty list
        // passes whenever the maximum is zero or more.
        int count = data.getMeteringAreas().size();
        if (count > maxMeteringAreas) {
            CameraLog.logWarning("ACAP", "checkMeteringAreas exceed the max metering-areas: "
                    + count);
            valid = false;
        }
        return valid;
    }

    private boolean isValidFocusAreas(CameraParameters data) {
        boolean valid = true;
        int count = data.getFocusAreas().size();
        if (count > maxFocusAreas) {
            CameraLog.logWarning("ACAP", "checkMeteringAreas exceed the max focus-areas: "
                    + count);
            valid = false;
        }
        return valid;
    }

    private boolean isValidOpticalStabilization(CameraParameters data) {
        boolean valid = true;
        if (data.isOpticalStabilization() != false) {
            if (!supportsFeature(CameraFeature.OPTICAL_STABILIZATION)) {
                CameraLog.logWarning("ACAP", "checkOpticalImageStabilization ois not supported");
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidFaceDetection(CameraParameters data) {
        boolean valid = true;
        StabilizationMode fd = data.getFaceDetectionMode();
        // Unlike the other mode checks, a null face-detection mode fails here, since
        // supportsFaceDetectionMode returns false for null.
        valid = supportsFaceDetectionMode(fd);
        if (!valid) {
            CameraLog.logWarning("ACAP", "checkFaceDetection unsupported fd-mode: "
                    + ((fd == null) ? "no value" : fd.name()));
        }
        return valid;
    }

    private boolean isValidNoiseReduction(CameraParameters data) {
        boolean valid = true;
        NoiseReductionMode nr = data.getNoiseReductionMode();
        if (nr != null) {
            if (!isSupportedNoiseReduction(nr)) {
                CameraLog.logWarning("ACAP", "checkNoiseReduction unsupported nr-mode: "
                        + nr.name());
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Check if a given max preview frame rate is supported.
     * 
     * @param maxPreviewFrameRate max preview frame rate
     * @return true if valid.
     */
    private boolean isValidPreviewFrameRate(float maxPreviewFrameRate) {
        boolean valid = true;
        // Passes only when the rate is listed in burstFrameRates, or when the rate is 0 and the
        // list is empty. With {30, 15}, 30 passes and 0 fails; with an empty list only 0 passes.
        if ((maxPreviewFrameRate != 0f || !burstFrameRates.isEmpty())
                && burstFrameRates.contains(maxPreviewFrameRate) == false) {
            CameraLog.logWarning("ACAP",
                    "checkBurstMaxPreviewFrameRate unsupported max preview frame rate: "
                            + maxPreviewFrameRate);
            valid = false;
        }
        return valid;
    }

    /**
     * check if a given frame rate is valid.
     * 
     * @param fixedFrameRate to check validity.
     * @return true if valid.
     */
    private boolean isValidFixedFrameRate(float fixedFrameRate) {
        boolean valid = false;
        // Zero means no fixed rate was requested. Any other value must equal the rate of a fixed
        // pair: with {15,30} and {30,30}, 30 passes but 15 fails, since 15 is only the lower end
        // of a variable range.
        if (fixedFrameRate == 0f) {
            valid = true;
        } else {
            for (final float[] fpsRange : fpsRanges) {
                if (fpsRange[0] == fpsRange[1] && fixedFrameRate == fpsRange[1]) {
                    valid = true;
                }
            }
            if (!valid) {
                CameraLog.logWarning("ACAP", "checkFixedFrameRate unsupported fixed frame rate: "
                        + fixedFrameRate);
            }
        }
        return valid;
    }

    private boolean isValidExposureCompensationIndexes(List<Integer> indexes) {
        boolean valid = false;
        if (indexes != null && indexes.size() != 0) {
            valid = true;
            for (Integer index : indexes) {
                if (index < minExposureIndex || index > maxExposureIndex) {
                    CameraLog.logWarning("ACAP",
                            "checkExposureCompensationIndexes unsupported exposure-index: " + index);
                    valid = false;
                    break;
                }
            }
        } else {
            CameraLog.logWarning("ACAP", "checkExposureCompensationIndexes unsupported indexes");
        }
        return valid;
    }

    private boolean isValidPhotoFormat(Integer photoFormat) {
        boolean valid = true;
        if (!isSupportedPhotoFormat(photoFormat)) {
            CameraLog.logWarning("ACAP", "checkPhotoFormat unsupported photo format: "
                    + photoFormat);
            valid = false;
        }
        return valid;
    }

    private boolean isValidPhotoSizeAndFormat(CameraParameters data) {
        boolean valid = false;
        Integer photoFormat = data.getPhotoFormat();
        Size size = data.getPictureSize();
        //see if format is supported.
        if (isSupportedPhotoFormat(photoFormat)) {
            //check if size is valid for provided format.
            ArrayList<Size> pictureSizes = photoSizesByFormat.get(photoFormat);
            // The result starts false, so an unsupported format or a format without a size table
            // fails just like a size missing from that format's list.
            if (pictureSizes != null) {
                valid = pictureSizes.contains(size);
            }
        }
        if (!valid) {
            CameraLog.logWarning("ACAP", "checkPhotoFormatAndSize unsupported photo format: "
                    + photoFormat + " photo size: " + size);
        }
        return valid;
    }

    private boolean isValidTorchSources(CameraParameters data) {
        boolean valid = false;
        List<LedMode> sources = data.getTorchSources();
        if (sources.size() == 0) {
            //this is ok
            valid = true;
        } else {
            // A non-empty list needs the TORCH_SOURCE feature, and then every source must be
            // supported; the loop stops at the first one that is not.
            if (supportsFeature(CameraFeature.TORCH_SOURCE)) {
                valid = true;
                //check if they are supported.
                for (LedMode source : sources) {
                    if (!isSupportedTorchSource(source)) {
                        valid = false;
                        CameraLog.logWarning("ACAP",
                                "checkTorchSources torch source not supported : " + source);
                        break;
                    }
                }
            } else {
                CameraLog.logWarning("ACAP",
                        "checkTorchSources torch source feature not supported");
            }
        }
        return valid;
    }

    private boolean isValidBinning(CameraParameters data) {
        boolean valid = true;
        if (data.isBinningMode()) {
            if (supportsFeature(CameraFeature.BINNING_MODE)) {
                //to support binning, the dimension have to be half of the active array boundary.
                Size size = data.getPreviewSize();
                // Integer division sets the limits: an active array of 4000x3000 allows at most
                // 2000x1500, so 1920x1080 passes and 2048x1536 fails.
                if (size.getWidth() > (activeArraySize.width() / 2)
                        || size.getHeight() > (activeArraySize.height() / 2)) {
                    CameraLog.logWarning("ACAP", "checkBinningMode invalid preview size :" + size);
                    valid = false;
                }
            } else {
                CameraLog.logWarning("ACAP", "checkBinningMode binning mode not supported");
                valid = false;
            }
        }
        return valid;
    }

    protected void dumpCapabilities() {
        //Only log if debug mode is set
        if (CameraLog.isDebug()) {
            // One builder is reused for both format lines and is cleared before the photo formats
            // are appended.
            StringBuilder builder = new StringBuilder();
            for (Integer format : outputFormats) {
                builder.append(format)
                        .append(" ");
            }
            CameraLog.logInfo("", "output formats : " + builder);

            CameraLog.logInfo("", "preview sizes : ");
            for (Size size : previewSizes) {
                CameraLog.logInfo("", size.getWidth() + " x " + size.getHeight());
            }

            builder.delete(0, builder.length());
            for (Integer format : photoFormats) {
                builder.append(format)
                        .append(" ");
            }
            CameraLog.logInfo("", "photo formats : " + builder);

            for (Integer format : photoFormats) {
                ArrayList<Size> pictureSizes = photoSizesByFormat.get(format);
                CameraLog.logInfo("", "photo sizes of photo format:" + format);
                for (Size size : pictureSizes) {
                    CameraLog.logInfo("", size.getWidth() + " x " + size.getHeight());
                }
            }

            CameraLog.logInfo("", "preview fps ranges : ");
            for (float[] fpsRange : fpsRanges) {
                CameraLog.logInfo("", "min:" + fpsRange[0] + " max:" + fpsRange[1]);
            }

            CameraLog.logInfo("", "max faces : " + maxFaces);
            CameraLog.logInfo("", "af ae after facedetect: " + afAeAfterFaceDetect);
            CameraLog.logInfo("", "max focus areas : " + maxFocusAreas);
            CameraLog.logInfo("", "max exposure Areas : " + maxMeteringAreas);
            CameraLog.logInfo("", "max zoom ratio : " + maxZoomRatio);
            CameraLog.logInfo("", "optical image stabilization : "
                    + (supportsFeature(CameraFeature.OPTICAL_STABILIZATION)
                    ? "supported" : "not supported"));
            CameraLog.logInfo("", "exposure time range: " + exposureTimeRange);
            CameraLog.logInfo("", "iso range: " + isoRange);
            CameraLog.logInfo("", "wb range: " + colorTemperatureRange);
            CameraLog.logInfo("", "focus pos range: " + focusPositionRange);
        }
    }

    private boolean isValidManualControl(CameraParameters data) {
        //when is it invalid?
        //when control is set but not supported
        //value is set but not in supported range.
        double exposureTime = data.getExposureTime();
        // Zero exposure time and zero ISO mean no manual value was requested. A non-zero value
        // needs both the matching ExposureMode and a value inside the inclusive range.
        if (exposureTime != 0.0d) {
            if (!supportsExposureMode(ExposureMode.EXPOSURE_TIME)) {
                CameraLog.logWarning("ACAP", "checkManualControl manual exposure time not supported");
                return false;
            } else if (!exposureTimeRange.contains(exposureTime)) {
                CameraLog.logWarning("ACAP", "checkManualControl invalid exposure time = " + exposureTime);
                return false;
            }
        }

        int iso = data.getIso();
        if (iso != 0) {
            if (!supportsExposureMode(ExposureMode.ISO)) {
                CameraLog.logWarning("ACAP", "checkManualControl manual iso not supported");
                return false;
            } else if (!isoRange.contains(iso)) {
                CameraLog.logWarning("ACAP", "checkManualControl invalid iso = " + iso);
                return false;
            }
        }

        // Manual white balance and manual focus have no support check here, only a range check:
        // the temperature must lie in colorTemperatureRange and the focus position in
        // focusPositionRange.
        if (data.getWhiteBalance() == CameraCapabilities.WhiteBalance.MANUAL) {
            int cct = data.getWhiteBalanceTemperature();
            if (!colorTemperatureRange.contains(cct)) {
                CameraLog.logWarning("ACAP", "checkManualControl invalid cct = " + cct);
                return false;
            }
        }

        if (data.getFocusMode() == CameraCapabilities.FocusMode.MANUAL) {
            double focusPos = data.getFocusPosition();
            if (!focusPositionRange.contains(focusPos)) {
                CameraLog.logWarning("ACAP", "checkManualControl invalid focus position = " + focusPos);
                return false;
            }
        }

        // Reached only when no manual setting returned false above.
        return true;
    }
}
