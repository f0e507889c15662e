/*
 * Holds the camera's setting models, builds them from stored values, and links them to the
 * settings store, the camera controller and the manual exposure, shutter, ISO, white-balance and
 * focus sliders. loadSettings starts a load whose result arrives in onLoaded, which creates each
 * model, registers this object as its listener, marks settings as loaded and notifies waiting
 * callbacks; canStart then fits supported values and slider ranges to the camera's capabilities.
 * After that, each model change comes back through onCurrentValueChanged, which applies it to the
 * camera or UI, or through onSelectedValueChanged, which mostly writes it to the store. Camera
 * reports of exposure time, ISO, color temperature and focus feed the sliders' auto values and
 * decide which manual controls are marked active. saveToBundle and restoreFromBundle carry the
 * values across a restart, and a restore runs through onLoaded again.
 */
package com.garrobex.camera.ui.coordination;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Range;

import com.garrobex.camera.application.option.SettingsCache;
import com.garrobex.camera.application.option.SettingsStore;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.AdvancedCapture;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.DisplayState;
import com.garrobex.camera.application.model.FlashIndicator;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.FrameRate;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.IntOption;
import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.application.model.ManualControl;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.application.model.VolumeAction;
import com.garrobex.camera.application.model.WhiteBalanceMode;
import com.garrobex.camera.application.processing.FilterChain;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.CameraFacade;
import com.garrobex.camera.system.control.CameraSettings;
import com.garrobex.camera.system.control.LocationStateListener;
import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.system.motion.MotionAnalyzer;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.control.ExposureSlider;
import com.garrobex.camera.ui.control.FocusDistanceSlider;
import com.garrobex.camera.ui.control.FocusRegionController;
import com.garrobex.camera.ui.control.IsoSlider;
import com.garrobex.camera.ui.control.ShutterSpeedControl;
import com.garrobex.camera.ui.control.WhiteBalanceControl;
import com.garrobex.camera.ui.control.ZoomControl;
import com.garrobex.camera.ui.presenters.BackDoorPresenter;
import com.garrobex.camera.ui.presenters.TuningSettingsPresenter;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.AdvancedModeSetting;
import com.garrobex.camera.ui.settings.AspectRatioSetting;
import com.garrobex.camera.ui.settings.CalibrationModel;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.CaptureTimerModel;
import com.garrobex.camera.ui.settings.ChangeTracker;
import com.garrobex.camera.ui.settings.FaceDetectionModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.FocusBeforeCaptureSetting;
import com.garrobex.camera.ui.settings.GeolocationSetting;
import com.garrobex.camera.ui.settings.GridLinesSetting;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.HelpDisplayedStates;
import com.garrobex.camera.ui.settings.JpegEncoderSetting;
import com.garrobex.camera.ui.settings.JpegQualitySetting;
import com.garrobex.camera.ui.settings.LaunchNumberModel;
import com.garrobex.camera.ui.settings.LiveHistogramSetting;
import com.garrobex.camera.ui.settings.ModeSnapshot;
import com.garrobex.camera.ui.settings.PhotoCaptureTypeSetting;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.SdckSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.SoundSettingModel;
import com.garrobex.camera.ui.settings.StorageClassHolder;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.ui.settings.VideoLightModel;
import com.garrobex.camera.ui.settings.VideoStabilizationModel;
import com.garrobex.camera.ui.settings.ViewfinderEffectModel;
import com.garrobex.camera.ui.settings.VolumeActionModel;
import com.garrobex.camera.ui.settings.WaterMaskModel;
import com.garrobex.camera.ui.settings.WhiteBalanceModel;
import com.garrobex.camera.ui.storage.constraints.BurstLimitConstraint;
import com.garrobex.camera.ui.storage.constraints.VideoResolutionConstraint;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.ModeConverter;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the single value listener for every setting model it builds, as the store's load
 * listener, and as several camera-controller callbacks, while its ListenerRegistry base keeps the
 * SettingsLoadedCallback objects that onLoaded notifies. Most setting getters return null until
 * onLoaded has run; the zoom control, capture-state controller, sdcard, viewfinder-effect and
 * quality-mode objects exist from the constructor, and the five sliders are built on the first
 * call to their getters.
 */
public class CameraSettingsCoordinator extends ListenerRegistry<CameraSettingsCoordinator.SettingsLoadedCallback>
        implements SettingsStore.LoadListener,
        CameraController.CaptureListener,
        CameraController.MotionCallback,
        CameraController.OrientationListener,
        CameraController.ModeListener,
        LocationStateListener, ZoomControl.ZoomListener, SettingModel.ValueListener<ValueId> {

    /**
     * Tag passed to every Logger and latency call made from this class.
     */
    private static final String KEY = "CSC";

    /**
     * Integer keys that restoreFromBundle reads from a Bundle into a fresh SettingsCache before
     * handing it to onLoaded. A key left out of this list is not restored from the bundle,
     * whatever saveToBundle wrote under it, and onLoaded then reads whatever the cache holds for
     * it.
     */
    private static final String INT_SETTING_KEYS[] = {
            "CAMERA_UNIT",
            "CAPTURE_MODE",
            "CAPTURE_TIMER",
            "FLASH_MODE",
            "GEOLOCATION",
            "FOCUS_BEFORE_CAPTURE",
            "FACE_DETECTION_TOGGLE",
            "WATER_MASK_ENABLE",
            "LIVE_HISTOGRAM_TOGGLE",
            "HDR_MODE",
            "LAUNCH_NUMBER",
            "ASPECT_RATIO",
            "SDCK",
            "SDCARD",
            "SOUND_SETTING",
            "VIDEO_LIGHT",
            "VIDEO_FORMAT_SPEED",
            "VIEWFINDER_EFFECT",
            "JPEG_QUALITY",
            "VIDEOSTABILIZATION",
            "JPEG_ENCODER",
            "BACK_DOOR_DUMP",
            "ARTIFICIAL_HORIZON",
            "VERSION_CODE",
            "SAVE_INPUT_IMAGE_LOG",
            "ISO_GATE_VALUE",
            "WIDTH_BORDER_RATE",
            "HEIGHT_BORDER_RATE",
            "OVER_EXPOSED_THRESHOLD",
            "OVER_EXPOSED_RATE_THRESHOLD",
            "UNDER_EXPOSED_THRESHOLD",
            "UNDER_EXPOSED_RATE_THRESHOLD",
            "GHOST_DETECTION_SENSITIVITY_LEVEL",
            "GHOST_REMOVAL_STRENGTH_LEVEL_",
            "VALID_INPUT_IMAGE_RECT_RATE_THRESHOLD",
            "GHOST_RATE_THRESHOLD",
            "COLOR_CONTRAST_FOR_COLOR_CORRECTION_",
            "COLOR_SATURATION_FOR_COLOR_CORRECTION",
            "ADVANCED_MODE_TRANSIENT",
            "ADVANCED_MODE",
            "WHITEBALANCEMODE",
            "BURST_HELP_DISPLAYED",
            "EXPOSURE_HELP_DISPLAYED",
            "PANO_FRONT_HELP_DISPLAYED",
            "PANO_REAR_HELP_DISPLAYED",
            "ADVANCED_SETTINGS_HELP_DISPLAYED",
            "ADVANCED_SETTINGS_RESET_HELP_DISPLAYED",
            "VOLUME_ACTION",
            "GRID_LINES"
    };

    /**
     * Double keys restored the same way as the integer keys; saveToBundle writes the two
     * calibration keys among them, which CalibrationModel reads back from the cache in onLoaded.
     */
    private static final String DOUBLE_SETTING_KEYS[] = {
            "EV_BRACKET_DELTAtA",
            "ZOOM_RATIO",
            "VERTICAL_CALIBRATION",
            "HORIZONTAL_CALIBRATION"
    };

    /**
     * Shared empty rectangle that stopMotionDetection passes to the motion analyzer to clear its
     * focus area.
     */
    private static final Rect ZERO_RECT = new Rect(0, 0, 0, 0);

    // The settings themselves
    private WaterMaskModel waterMaskSetting;
    private HdrModeSetting hdrSetting;
    private AspectRatioSetting aspectRatioSetting;
    private SoundSettingModel soundSetting;
    private JpegQualitySetting jpegQualitySetting;
    private GridLinesSetting gridLinesSetting;
    private VideoStabilizationModel stabilizationSetting;
    /**
     * Pairs the version code read from storage (first) with the build constant (second); onLoaded
     * persists the constant when the two differ, and checkVisInitialization also reads the pair to
     * decide whether the stored stabilization value is kept.
     */
    private ChangeTracker versionChecker;
    private LaunchNumberModel launchNumberSetting;
    private AdvancedModeModel advancedModeSetting;
    private AdvancedModeSetting proModeSetting;
    private WhiteBalanceModel whiteBalanceSetting;
    private VolumeActionModel volumeActionSetting;
    private LiveHistogramSetting liveHistogramSetting;
    private VideoLightModel videoLightSetting;
    private VideoFormatSpeedModel videoFormatSpeedSetting;
    private JpegEncoderSetting jpegEncoderSetting;
    private SdckSetting sdckSetting;
    private VideoResolutionConstraint videoResolutionConstraint;
    private BurstLimitConstraint burstLimitConstraint;
    private CalibrationModel displayCalibration;
    private FocusCoordinator focusCoordinator;
    /**
     * True when the camera reports FULL_MANUAL exposure; when false, moving the shutter or ISO
     * slider out of auto resets the other slider to its default.
     */
    private boolean fullManual;
    /**
     * Largest zoom the camera supports, set in canStart; applyZoom uses it as the upper bound for
     * every cap it passes to the zoom control. It keeps the Java default of 0 until canStart runs.
     */
    private float maxZoom;
    /**
     * Exposure-lock flag from the last setFocusRectAndLock call; while it is true,
     * onFocusStateChanged does not forward focus areas to the motion analyzer.
     */
    private boolean shouldLockExposure;
    /**
     * Focus rectangle in the caller's coordinates; onFocusStateChanged maps it through the
     * controller before the motion analyzer sees it.
     */
    private Rect focusRect;
    /**
     * Camera exposure-time and ISO ranges, filled by canStart only when the matching exposure mode
     * is supported. While a range is null, applyExposureLimits never marks its control active from
     * the range checks.
     */
    private Range<Double> exposureTimeRange;
    private Range<Integer> isoRange;
    /**
     * Set by startMotionDetection only while detection is allowed; stopMotionDetection clears it
     * and sends ZERO_RECT only when it was set, so a second stop in a row sends nothing.
     */
    private boolean motionDetectionActive;
    private double lastExposureValue;
    /**
     * Created in onLoaded once the models exist; handlers and canStart call it without a null
     * check, so they rely on settings having loaded first.
     */
    private CaptureSettingsCoordinator uiUpdater;
    private CameraUnitModel cameraUnitSetting;
    private CaptureModeModel captureModeSetting;
    private CaptureTimerModel captureTimerSetting;
    private ExposureSlider exposureControl;
    private ShutterSpeedControl shutterSpeedControl;
    private IsoSlider isoControl;
    private WhiteBalanceControl whiteBalanceControl;
    private FocusDistanceSlider focusControl;
    private AbstractSlider.SliderListener exposureListener;
    private AbstractSlider.SliderListener shutterSpeedListener;
    private AbstractSlider.SliderListener isoListener;
    private AbstractSlider.SliderListener whiteBalanceListener;
    private AbstractSlider.SliderListener focusListener;
    private FlashModeSetting flashModeSetting;
    private GeolocationSetting geolocationSetting;
    private FocusBeforeCaptureSetting focusBeforeCaptureSetting;
    private FaceDetectionModel faceDetectionSetting;
    /**
     * While true, camera-unit changes reset the sliders but are not passed to the controller.
     */
    private boolean activityPaused = false;
    /**
     * Set at the end of onLoaded; canStart, isEnabled and reinitializeSettings check it before
     * touching the models.
     */
    private boolean settingsLoaded = false;
    private boolean cameraReady = false;
    private BackDoorPresenter.BackDoorListener presenter = null;
    private ModeSnapshot debugSettings = null;
    private HelpDisplayedStates helpDisplayedSettings = null;
    private StorageClassHolder pendingSettings = null;
    private TuningSettingsPresenter.TuningListener modePresenter = null;
    /**
     * Model chosen by setSettingsModelToCheck; applySceneDependentSettings compares it by identity
     * with the HDR and flash models to decide which stored value to restore.
     */
    private SettingModel lastSettingsModel = null;
    private boolean motionDetectionAllowed = true;
    private boolean settingsEnabled = true;
    /**
     * Last result of isProModeAllManual seen by applyExposureLimits, kept so the exposure slider
     * is changed only when that result flips.
     */
    private boolean exposureSuppressed = false;
    private ManualControl exposureCompensationMode = ManualControl.EXPOSURE_COMPENSATION;
    /**
     * Set by onPermissionGranted and cleared by onPermissionDenied; canStart registers the
     * orientation listener again when it is set.
     */
    private boolean listeningForCamera = false;
    /**
     * Copied from restoreFromBundle's andApplySettings argument before onLoaded runs; while set,
     * onLoaded starts the advanced mode as Auto and collectSupportedVideoFormats leaves out 4K in
     * video recording.
     */
    private boolean restoringState = false;
    /**
     * While true, exposure slider moves are not sent to the controller; resetExposureState clears
     * it.
     */
    private boolean exposureChangesBlocked = false;
    private final SettingsStore settingsStore;
    private final CameraController cameraController;
    private final FilterChain effectProvider;
    private final FrameAnalyzer frameAnalyzer;
    private final MotionAnalyzer motionAnalyzer;
    private final CameraFacade faceDetectionController;
    private final ZoomControl zoomController;
    private SdCardSetting sdcardSetting;
    private final FocusRegionController captureStateController;
    private final ViewfinderEffectModel viewfinderEffectSetting;
    /**
     * Receives the flash and HDR models as listeners in onLoaded and is told of the advanced mode
     * and of the shutter and ISO sliders' auto states.
     */
    private CaptureStateHolder settingsTracker;
    private PhotoCaptureTypeSetting qualityModeSetting;

    public void setFocusRect(Rect focusRect) {
        this.focusRect = focusRect;
    }

    /**
     * Stores the collaborators and calls reset on the store before anything else; the setting
     * models that depend on stored values are built later by onLoaded, so only the zoom control,
     * sdcard setting, capture-state controller, viewfinder effect, capture-state holder and
     * quality-mode setting exist after construction.
     */
    public CameraSettingsCoordinator(SettingsStore settingsStore,
                                     CameraController cameraController,
                                     FilterChain effectProvider,
                                     FrameAnalyzer frameAnalyzer, MotionAnalyzer motionAnalyzer,
                                     CameraFacade faceDetectionController) {
        this.settingsStore = settingsStore;
        this.settingsStore.reset();

        this.cameraController = cameraController;
        this.effectProvider = effectProvider;
        this.frameAnalyzer = frameAnalyzer;
        this.motionAnalyzer = motionAnalyzer;
        this.faceDetectionController = faceDetectionController;
        zoomController = new ZoomControl();
        // The coordinator listens to its own zoom control so onZoomChanged can pass each new ratio
        // to the controller.
        zoomController.addListener(this);

        sdcardSetting = new SdCardSetting(ToggleMode.OFF);
        captureStateController = new FocusRegionController(this);
        // Filter index 0 is the starting viewfinder effect; resetSettings and reinitializeSettings
        // return to the same index.
        ShaderFilter effect = this.effectProvider.getFilter(0);
        viewfinderEffectSetting = new ViewfinderEffectModel(effect);
        settingsTracker = new CaptureStateHolder();
        // Gives the motion analyzer a reference back to this coordinator before any detection
        // starts.
        motionAnalyzer.setCoordinator(this);
        qualityModeSetting = new PhotoCaptureTypeSetting(FlashIndicator.NORMAL);
    }

    /**
     * Registers for the load callback before starting the load, so a result delivered during
     * startLoad still reaches onLoaded; onLoaded removes the registration after a non-null result.
     * With a null store nothing is loaded and the models stay null.
     */
    public void loadSettings() {
        Logger.noOpLog(KEY, "loadSettings");
        if (settingsStore != null) {
            settingsStore.addListener(this);
            settingsStore.startLoad();
        }
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    /**
     * Returns false and changes nothing until onLoaded has set settingsLoaded. Once loaded, it
     * fits each model's supported values to the camera, pushes stabilization, face detection,
     * picture size, water mask, flash and JPEG options to the camera settings or controller, sizes
     * the manual sliders from the capability ranges, and returns true.
     */
    @Override
    public boolean canStart(CameraSettings cameraSettings, CameraCapabilities capabilities,
                                  CameraCapabilities2 videoCapabilities) {
        Logger.noOpLog(KEY, "updateSettings");
        boolean result;
        if (settingsLoaded) {
            flashModeSetting.setSupportedValues(ModeConverter.toAppFlashSettings(capabilities.getFlashModes()));
            aspectRatioSetting.setSupportedValues(ModeConverter.toAppAspectRatios(capabilities.getAspectRatios()));
            videoLightSetting.setSupportedValues(ModeConverter.toAppTorchSettings(capabilities.getFlashModes()));
            // The video formats accepted by the resolution constraint come from the camera's
            // high-speed modes for each quality merged with its fixed frame rates.
            videoResolutionConstraint.setAllowedFormats(
                    collectSupportedVideoFormats(videoCapabilities, capabilities.getFixedFrameRates()));
            // One OFF/ON list is handed to five toggle models as their supported values.
            Collection<ToggleMode> toggleValues = new ArrayList<>(2);
            toggleValues.add(ToggleMode.OFF);
            toggleValues.add(ToggleMode.ON);
            geolocationSetting.setSupportedValues(toggleValues);
            focusBeforeCaptureSetting.setSupportedValues(toggleValues);
            faceDetectionSetting.setSupportedValues(toggleValues);
            waterMaskSetting.setSupportedValues(toggleValues);
            liveHistogramSetting.setSupportedValues(toggleValues);
            // Stabilization is locked to its stored value first, then updateVideoStabilization
            // narrows the supported values to what the current video format allows.
            checkVisInitialization();
            updateVideoStabilization(videoFormatSpeedSetting.getCurrentValue());
            if (cameraController != null) {
                ToggleMode stabilization = stabilizationSetting.getCurrentValue();
                cameraController.setVideoStabilization(ToggleMode.isOn(stabilization), false);
                ToggleMode faceDetection = faceDetectionSetting.getCurrentValue();
                cameraController.setFaceDetectionSetting(ToggleMode.isOn(faceDetection));
            }
            // Photo and video recording are always offered; panorama and slow motion are added
            // only when the controller reports that it can capture them.
            ArrayList<ShootingMode> captureModes = new ArrayList<>(4);
            captureModes.add(ShootingMode.PHOTO);
            captureModes.add(ShootingMode.VIDEO_RECORD);
            if (cameraController != null) {
                if (cameraController.canCapture(AdvancedCapture.PANORAMA)) {
                    captureModes.add(ShootingMode.PANORAMA);
                }
                if (cameraController.canCapture(AdvancedCapture.SLOW_MOTION_VIDEO)) {
                    captureModes.add(ShootingMode.SLOW_MOTION_RECORDING);
                }
            }
            captureModeSetting.setSupportedValues(captureModes);
            // The picture size is the camera's best match for the numeric ratio of the selected
            // aspect ratio.
            cameraSettings.setPictureSize(
                    capabilities.getBestPictureSize(aspectRatioSetting.getSelectedAspectRatio().getRatio()));
            cameraSettings.setWaterMaskEnabled(ToggleMode.isOn(waterMaskSetting.getSelectedValue()));
            // maxZoom is set before the applyZoom calls below because applyZoom caps with it. For
            // example a camera maximum of 8.0 in photo mode gives a cap of min(8.0, 4.0) = 4.0,
            // while a maximum of 2.5 gives 2.5.
            maxZoom = capabilities.getMaxZoom();
            if (captureModeSetting.getSelectedValue() == ShootingMode.PHOTO) {
                applyZoom(4.0f);
            } else {
                // Outside photo mode the cap comes from the stored video format, read as code 2
                // when nothing is stored.
                applyZoom(getZoomForFormat(VideoFormat.fromCode(settingsStore.getInt("VIDEO_FORMAT_SPEED", 2))));
            }
            // The zoom is reset after the new cap is set, and the reset level is what the camera
            // settings receive.
            zoomController.resetZoom();
            cameraSettings.setZoomLevel(zoomController.getZoom());
            // The exposure range is the min and max exposure index times the compensation step;
            // for example indices -12 and 12 with a step of 1/6 give -2.0 to 2.0 stops.
            getExposureControl().setRange(
                    capabilities.getMinExposureIndex() * capabilities.getExposureCompensationStep(),
                    capabilities.getMaxExposureIndex() * capabilities.getExposureCompensationStep());
            // Each manual slider gets the camera's range, or 0 to 0 when that manual mode is not
            // supported.
            if (capabilities.supportsFocusMode(CameraCapabilities.FocusMode.MANUAL)) {
                Range<Double> range = capabilities.getFocusRange();
                getFocusControl().setRange(range.getLower().doubleValue(), range.getUpper().doubleValue());
            } else {
                getFocusControl().setRange(0.0, 0.0);
            }
            if (capabilities.isWhiteBalanceSupported(CameraCapabilities.WhiteBalance.MANUAL)) {
                Range<Integer> range = capabilities.getColorTemperatureRange();
                getWhiteBalanceControl().setRange(range.getLower().intValue(), range.getUpper().intValue());
            } else {
                getWhiteBalanceControl().setRange(0.0, 0.0);
            }
            if (capabilities.supportsExposureMode(CameraCapabilities.ExposureMode.EXPOSURE_TIME)) {
                exposureTimeRange = capabilities.getExposureTimeRange();
                getShutterSpeedControl().setRange(exposureTimeRange.getLower().doubleValue(),
                        exposureTimeRange.getUpper().doubleValue());
            } else {
                getShutterSpeedControl().setRange(0.0, 0.0);
            }
            if (capabilities.supportsExposureMode(CameraCapabilities.ExposureMode.ISO)) {
                isoRange = capabilities.getIsoRange();
                getIsoControl().setRange(isoRange.getLower().intValue(), isoRange.getUpper().intValue());
            } else {
                getIsoControl().setRange(0.0, 0.0);
            }
            // HDR and flash restoration runs after the sliders are sized, since it reads their
            // auto states through isProModeManualActive.
            applySceneDependentSettings();
            fullManual = capabilities.supportsExposureMode(CameraCapabilities.ExposureMode.FULL_MANUAL);
            cameraController.setShaderFilter(viewfinderEffectSetting.getCurrentValue());
            cameraSettings.setPhotoFlashMode(ModeConverter.toCameraFlash(flashModeSetting.getSelectedFlashMode()));
            cameraSettings.setVideoFlashMode(ModeConverter.toCameraFlashFromTorch(videoLightSetting.getSelectedValue()));
            cameraSettings.setPictureOptions(jpegQualitySetting.getCurrentValue());
            uiUpdater.onModeChanged();
            // When the advanced-mode model does not allow Pro mode, all five sliders go back to
            // their defaults.
            if (!isAdvancedModeAllowed(CameraMode.Pro)) {
                resetAllControls();
            }
            // Re-registers the orientation listener on a restart when permission was already
            // granted.
            if (listeningForCamera) {
                onPermissionGranted();
            }
            // Simple mode relocks its settings to their defaults on each successful start.
            CameraMode mode = (CameraMode) advancedModeSetting.getCurrentValue();
            if (mode == CameraMode.Simple) {
                applyAdvancedMode(mode);
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Hands the available camera facings to the camera-unit model as its supported values; returns
     * false before onLoaded has created that model.
     */
    @Override
    public boolean shouldPersist(Collection<CameraFacing> cameraIds) {
        if (cameraUnitSetting != null) {
            cameraUnitSetting.setSupportedValues(cameraIds);
            return true;
        }
        return false;
    }

    /*
     * Interface implemented to receive notification when the settings are loaded from the cache
     */
    public interface SettingsLoadedCallback {
        /**
         * Called from onLoaded after settingsLoaded is set, once for each non-null cache applied,
         * so a restore notifies callbacks again.
         */
        public void onLoaded();
    }

    public void setFocusCoordinator(FocusCoordinator focusCoordinator) {
        this.focusCoordinator = focusCoordinator;
    }

    public FocusCoordinator getFocusCoordinator() {
        return focusCoordinator;
    }

    public CameraUnitModel getCameraUnitSetting() {
        return cameraUnitSetting;
    }

    public CaptureTimerModel getCaptureTimerSetting() {
        return captureTimerSetting;
    }

    public FlashModeSetting getFlashModeSetting() {
        return flashModeSetting;
    }

    public HdrModeSetting getHdrSetting() {
        return hdrSetting;
    }

    public HelpDisplayedStates getHelpDisplayedSettings() {
        return helpDisplayedSettings;
    }

    public SdckSetting getSdckSetting() {
        return sdckSetting;
    }

    public LaunchNumberModel getLaunchNumberSetting() {
        return launchNumberSetting;
    }

    public AspectRatioSetting getAspectRatioSetting() {
        return aspectRatioSetting;
    }

    public CaptureModeModel getCaptureModeSetting() {
        return captureModeSetting;
    }

    public GeolocationSetting getGeolocationSetting() {
        return geolocationSetting;
    }

    public FocusBeforeCaptureSetting getFocusBeforeCaptureSetting() {
        return focusBeforeCaptureSetting;
    }

    public FaceDetectionModel getFaceDetectionSetting() {
        return faceDetectionSetting;
    }

    public WaterMaskModel getWaterMaskSetting() {
        return waterMaskSetting;
    }

    public LiveHistogramSetting getLiveHistogramSetting() {
        return liveHistogramSetting;
    }

    public SdCardSetting getSdcardSetting() {
        return sdcardSetting;
    }

    public SoundSettingModel getSoundSetting() {
        return soundSetting;
    }

    public ZoomControl getZoomController() {
        return zoomController;
    }

    public AdvancedModeModel getAdvancedModeSetting() {
        return advancedModeSetting;
    }

    public AdvancedModeSetting getProModeSetting() {
        return proModeSetting;
    }

    public WhiteBalanceModel getWhiteBalanceSetting() {
        return whiteBalanceSetting;
    }

    public VolumeActionModel getVolumeActionSetting() {
        return volumeActionSetting;
    }

    /**
     * Builds the slider and its listener on the first call; later calls return the same instance,
     * so the listener is attached only once.
     */
    public ExposureSlider getExposureControl() {
        if (exposureControl == null) {
            exposureControl = new ExposureSlider();
            exposureListener = new AbstractSlider.SliderListener() {

                @Override
                public void onPositionChanged(int id, double exposureStops) {
                    if (cameraController != null) {
                        Logger.noOpLog(KEY, "ExposureValueChanged:" + exposureStops);
                        if (!exposureChangesBlocked) {
                            cameraController.setExposureCompensation(exposureStops);
                        }

                    }
                }

                @Override
                public void onScaleChanged(int id, float value) {

                }

                @Override
                public void onAutoModeChanged(int id, boolean isOn, boolean isSceneMode) {

                }

                @Override
                public void onActiveChanged(int id, boolean isActive) {

                }
            };
            exposureControl.addListener(exposureListener);
        }
        return exposureControl;
    }

    /**
     * Built lazily like the exposure slider, with one listener attached on the first call.
     */
    public ShutterSpeedControl getShutterSpeedControl() {
        if (shutterSpeedControl == null) {
            shutterSpeedControl = new ShutterSpeedControl();
            shutterSpeedListener = new AbstractSlider.SliderListener() {

                @Override
                public void onPositionChanged(int id, double position) {
                    if (cameraController != null) {
                        // Position 0 means auto and sends an exposure time of 0.0; any other
                        // position is converted from the slider's current position by getValueFor,
                        // not from the value passed in.
                        if (position == 0.0) {
                            cameraController.setExposureTime(0.0);
                        } else {
                            double exposureTime =
                                    shutterSpeedControl.getValueFor(shutterSpeedControl.getPosition());
                            Logger.noOpLog(KEY, "ShutterSpeedValueChanged model value: "
                                    + position + " converted value " + exposureTime);
                            cameraController.setExposureTime(exposureTime);
                        }

                    }
                }

                @Override
                public void onScaleChanged(int id, float value) {
                }

                // Reports the auto state to settingsTracker.setFlashEnabled after asking the UI
                // updater to refresh; leaving auto resets the ISO slider to its default unless the
                // camera supports full manual exposure.
                @Override
                public void onAutoModeChanged(int id, boolean isOn, boolean isSceneMode) {
                    uiUpdater.onModeChanged();
                    settingsTracker.setFlashEnabled(isOn);
                    if (!isOn && !fullManual) {
                        getIsoControl().resetToDefault();
                    }
                }

                @Override
                public void onActiveChanged(int id, boolean isActive) {

                }
            };
            shutterSpeedControl.addListener(shutterSpeedListener);
        }

        return shutterSpeedControl;
    }

    /**
     * Built lazily, with one listener attached on the first call.
     */
    public IsoSlider getIsoControl() {
        if (isoControl == null) {
            isoControl = new IsoSlider();
            isoListener = new AbstractSlider.SliderListener() {

                @Override
                public void onPositionChanged(int id, double position) {
                    if (cameraController != null) {
                        // Position 0 sends ISO 0; any other position is converted from the
                        // slider's current position by positionToIso.
                        if (position == 0.0) {
                            cameraController.setIso(0);
                        } else {
                            int sensitivity = isoControl.positionToIso(isoControl.getPosition());
                            Logger.noOpLog(KEY, "ISOValueChanged model value: "
                                    + position + " converted value " + sensitivity);
                            cameraController.setIso(sensitivity);
                        }
                    }
                }

                @Override
                public void onScaleChanged(int id, float value) {
                }

                // Mirror of the shutter rule: leaving auto on ISO resets the shutter slider unless
                // full manual is supported, and the auto state goes to
                // settingsTracker.setZoomEnabled.
                @Override
                public void onAutoModeChanged(int id, boolean isOn, boolean isSceneMode) {
                    uiUpdater.onModeChanged();
                    settingsTracker.setZoomEnabled(isOn);
                    if (!isOn && !fullManual) {
                        getShutterSpeedControl().resetToDefault();
                    }
                }

                @Override
                public void onActiveChanged(int id, boolean isActive) {

                }
            };
            isoControl.addListener(isoListener);
        }
        return isoControl;
    }

    /**
     * Built lazily, with one listener attached on the first call.
     */
    public WhiteBalanceControl getWhiteBalanceControl() {
        if (whiteBalanceControl == null) {
            whiteBalanceControl = new WhiteBalanceControl();
            whiteBalanceListener = new AbstractSlider.SliderListener() {

                @Override
                public void onPositionChanged(int id, double position) {
                    Logger.noOpLog(KEY, "WhiteBalanceValueChanged:" + position);
                    // The position is truncated to an int before mapping; for example 4999.7
                    // becomes 4999.
                    applyWhiteBalance((int) position);
                }

                @Override
                public void onScaleChanged(int id, float value) {

                }

                @Override
                public void onAutoModeChanged(int id, boolean isOn, boolean isSceneMode) {

                }

                @Override
                public void onActiveChanged(int id, boolean isActive) {

                }
            };
            whiteBalanceControl.addListener(whiteBalanceListener);
        }

        return whiteBalanceControl;
    }

    /**
     * Passes the reset to the focus-region controller built in the constructor.
     */
    public void resetCaptureState() {
        captureStateController.resetFocus();
    }

    public PhotoCaptureTypeSetting getQualityModeSetting() {
        return qualityModeSetting;
    }

    /**
     * Values -6 through 0 pick fixed white-balance modes with the flag true; any other value picks
     * MANUAL with the flag false and then sends the value as a color temperature, so 5000 sends
     * MANUAL followed by temperature 5000. Nothing is sent without a controller.
     */
    private void applyWhiteBalance(int value) {
        if (cameraController != null) {
            switch (value) {
                case -6:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.MANUAL, true);
                    break;
                case -5:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.SHADE, true);
                    break;
                case -4:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.CLOUDY_DAYLIGHT, true);
                    break;
                case -3:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.DAYLIGHT, true);
                    break;
                case -2:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.FLUORESCENT, true);
                    break;
                case -1:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.INCANDESCENT, true);
                    break;
                case 0:
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.AUTO, true);
                    break;
                default:
                    // Manual white balance adjustment
                    cameraController.setWhiteBalance(CameraCapabilities.WhiteBalance.MANUAL, false);
                    cameraController.setWhiteBalanceTemperature(value);
                    break;
            }
        }
    }

    /**
     * Built lazily like the other sliders; canStart sets its range from the camera's focus range
     * or to 0 to 0.
     */
    public FocusDistanceSlider getFocusControl() {
        if (focusControl == null) {
            focusControl = new FocusDistanceSlider();
            focusListener = new AbstractSlider.SliderListener() {

                @Override
                public void onPositionChanged(int id, double position) {

                }

                @Override
                public void onScaleChanged(int id, float value) {

                }

                @Override
                public void onAutoModeChanged(int id, boolean isOn, boolean isSceneMode) {

                }

                @Override
                public void onActiveChanged(int id, boolean isActive) {

                }
            };
            focusControl.addListener(focusListener);
        }

        return focusControl;
    }

    public VideoLightModel getVideoLightSetting() {
        return videoLightSetting;
    }

    public FocusRegionController getCaptureStateController() {
        return captureStateController;
    }

    public VideoFormatSpeedModel getVideoFormatSpeedSetting() {
        return videoFormatSpeedSetting;
    }

    public ViewfinderEffectModel getViewfinderEffectSetting() {
        return viewfinderEffectSetting;
    }

    public FilterChain getEffectProvider() {
        return effectProvider;
    }

    public VideoStabilizationModel getStabilizationSetting() {
        return stabilizationSetting;
    }

    public JpegQualitySetting getJpegQualitySetting() {
        return jpegQualitySetting;
    }

    public GridLinesSetting getGridLinesSetting() {
        return gridLinesSetting;
    }

    /*
     * Real value changed implementations
     */
    @Override
    public void onCurrentValueChanged(String key, ValueId value) {
        // Current-value changes pass false as isFromSettingsActivity, so handlers apply the value
        // to the camera or UI instead of writing it to the store; the help-displayed and SDCK keys
        // pass true here as well, so they are written either way. Keys without a case are ignored.
        LatencyLogger.logSettingChange(key, value.getValue());
        switch (key) {
            case "CAMERA_UNIT":
                handleCameraUnitChanged((CameraFacing) value, false);
                break;

            case "CAPTURE_MODE":
                handleCaptureModeChanged((ShootingMode) value, false);
                break;

            case "CAPTURE_TIMER":
                handleCaptureTimerChanged((TimerMode) value, false);
                break;

            case "FLASH_MODE":
                handleFlashModeChanged((FlashMode) value, false);
                break;

            case "GEOLOCATION":
                handleGeolocationChanged((ToggleMode) value, false);
                break;

            case "FOCUS_BEFORE_CAPTURE":
                handleFocusBeforeCaptureChanged((ToggleMode) value, false);
                break;

            case "FACE_DETECTION_TOGGLE":
                handleFaceDetectionChanged((ToggleMode) value, false);
                break;

            case "WATER_MASK_ENABLE":
                handleWaterMaskChanged((ToggleMode) value, false);
                break;

            case "LIVE_HISTOGRAM_TOGGLE":
                handleLiveHistogramChanged((ToggleMode) value, false);
                break;

            case "HDR_MODE":
                handleHdrModeChanged((HdrMode) value, false);
                break;

            case "PANO_FRONT_HELP_DISPLAYED":
                handlePanoFrontHelpChanged((ToggleMode) value, true);
                break;

            case "PANO_REAR_HELP_DISPLAYED":
                handlePanoRearHelpChanged((ToggleMode) value, true);
                break;

            case "BURST_HELP_DISPLAYED":
                handleBurstHelpChanged((ToggleMode) value, true);
                break;

            case "EXPOSURE_HELP_DISPLAYED":
                handleExposureHelpChanged((ToggleMode) value, true);
                break;

            case "ADVANCED_SETTINGS_HELP_DISPLAYED":
                handleAdvancedSettingsHelpChanged((ToggleMode) value, true);
                break;

            case "ADVANCED_SETTINGS_RESET_HELP_DISPLAYED":
                handleAdvancedSettingsResetHelpChanged((ToggleMode) value, true);
                break;

            case "ASPECT_RATIO":
                handleAspectRatioChanged((AspectRatio) value, false);
                break;

            case "SCENE_MODE":
                handleSceneModeChanged((SceneMode) value, false);
                break;

            case "SDCARD":
                handleSdcardChanged((ToggleMode) value, false);
                break;

            case "SOUND_SETTING":
                handleSoundSettingChanged((ToggleMode) value, false);
                break;

            case "VIDEO_LIGHT":
                handleVideoLightChanged((FlashMode2) value, false);
                break;

            case "VIDEO_FORMAT_SPEED":
                // The video-format handler also takes the current capture mode, which decides
                // whether the camera is reopened.
                handleVideoFormatWithSpeedChanged(getCaptureModeSetting().getCurrentValue(), (VideoFormat) value, false);
                break;

            case "VIEWFINDER_EFFECT":
                handleViewfinderEffectChanged((ShaderFilter) value, false);
                break;

            case "JPEG_QUALITY":
                handleJpegQualityChanged((JpegQuality) value, false);
                break;

            case "GRID_LINES":
                handleGuideTypeChanged((GuideMode) value, false);
                break;

            case "VIDEOSTABILIZATION":
                handleVideoStabilizationChanged((ToggleMode) value, false);
                break;

            case "JPEG_ENCODER":
                handleJpegEncoderChanged((JpegEncoder) value, false);
                break;

            case "LAUNCH_NUMBER":
                handleLaunchNumberChanged((IntOption) value, false);
                break;

            case "SDCK":
                handleSdckChanged((DisplayState) value, true);
                break;

            case "ADVANCED_MODE_TRANSIENT":
                handleAdvancedModeChanged((CameraMode) value, false);
                break;

            case "WHITEBALANCEMODE":
                handleWhiteBalanceModeChanged((WhiteBalanceMode) value, false);
                break;

            case "VOLUME_ACTION":
                handleVolumeActionChanged((VolumeAction) value, false);
                break;

            case "ADVANCED_MODE_PERSISTED":
                handleAdvancedModePersisted((CameraMode) value, false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSelectedValueChanged(String key, ValueId value) {
        // Selected-value changes pass true, so handlers write the new value to the store; several
        // still act on the camera or sliders on this path, such as camera unit, capture mode,
        // flash, aspect ratio, video light, stabilization, video format and JPEG settings. Unlike
        // the current-value path, these changes are not sent to LatencyLogger.
        Logger.noOpLog(KEY, "onSettingsUserSelectedValueChanged k:" + key + " v:" + value);

        switch (key) {
            case "CAMERA_UNIT":
                handleCameraUnitChanged((CameraFacing) value, true);
                break;

            case "CAPTURE_MODE":
                handleCaptureModeChanged((ShootingMode) value, true);
                break;

            case "CAPTURE_TIMER":
                handleCaptureTimerChanged((TimerMode) value, true);
                break;

            case "FLASH_MODE":
                handleFlashModeChanged((FlashMode) value, true);
                break;
            case "GRID_LINES":
                handleGuideTypeChanged((GuideMode) value, true);
                break;

            case "GEOLOCATION":
                handleGeolocationChanged((ToggleMode) value, true);
                break;

            case "FOCUS_BEFORE_CAPTURE":
                handleFocusBeforeCaptureChanged((ToggleMode) value, true);
                break;

            case "FACE_DETECTION_TOGGLE":
                handleFaceDetectionChanged((ToggleMode) value, true);
                break;

            case "WATER_MASK_ENABLE":
                handleWaterMaskChanged((ToggleMode) value, true);
                break;

            case "LIVE_HISTOGRAM_TOGGLE":
                handleLiveHistogramChanged((ToggleMode) value, true);
                break;

            case "HDR_MODE":
                handleHdrModeChanged((HdrMode) value, true);
                break;

            case "PANO_FRONT_HELP_DISPLAYED":
                handlePanoFrontHelpChanged((ToggleMode) value, true);
                break;

            case "PANO_REAR_HELP_DISPLAYED":
                handlePanoRearHelpChanged((ToggleMode) value, true);
                break;

            case "BURST_HELP_DISPLAYED":
                handleBurstHelpChanged((ToggleMode) value, true);
                break;

            case "EXPOSURE_HELP_DISPLAYED":
                handleExposureHelpChanged((ToggleMode) value, true);
                break;

            case "ADVANCED_SETTINGS_HELP_DISPLAYED":
                handleAdvancedSettingsHelpChanged((ToggleMode) value, true);
                break;

            case "ADVANCED_SETTINGS_RESET_HELP_DISPLAYED":
                handleAdvancedSettingsResetHelpChanged((ToggleMode) value, true);
                break;

            case "ASPECT_RATIO":
                handleAspectRatioChanged((AspectRatio) value, true);
                break;

            case "SCENE_MODE":
                handleSceneModeChanged((SceneMode) value, true);
                break;

            case "SDCARD":
                handleSdcardChanged((ToggleMode) value, true);
                break;

            case "SOUND_SETTING":
                handleSoundSettingChanged((ToggleMode) value, true);
                break;

            case "VIDEO_LIGHT":
                handleVideoLightChanged((FlashMode2) value, true);
                break;

            case "VIEWFINDER_EFFECT":
                handleViewfinderEffectChanged((ShaderFilter) value, true);
                break;

            case "JPEG_QUALITY":
                handleJpegQualityChanged((JpegQuality) value, true);
                break;

            case "VIDEOSTABILIZATION":
                handleVideoStabilizationChanged((ToggleMode) value, true);
                break;

            case "VIDEO_FORMAT_SPEED":
                handleVideoFormatWithSpeedChanged(getCaptureModeSetting().getCurrentValue(), (VideoFormat) value, true);
                break;

            case "JPEG_ENCODER":
                handleJpegEncoderChanged((JpegEncoder) value, true);
                break;

            case "LAUNCH_NUMBER":
                handleLaunchNumberChanged((IntOption) value, true);
                break;

            case "SDCK":
                handleSdckChanged((DisplayState) value, true);
                break;

            case "ADVANCED_MODE_TRANSIENT":
                handleAdvancedModeChanged((CameraMode) value, true);
                break;

            case "WHITEBALANCEMODE":
                handleWhiteBalanceModeChanged((WhiteBalanceMode) value, true);
                break;

            case "VOLUME_ACTION":
                handleVolumeActionChanged((VolumeAction) value, true);
                break;

            case "ADVANCED_MODE_PERSISTED":
                handleAdvancedModePersisted((CameraMode) value, true);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the camera's reported exposure time, ISO, color temperature and focus value as the
     * sliders' auto values, passes exposure time and ISO to the motion analyzer, then re-evaluates
     * which manual controls are active. It uses the slider fields directly, so the getters must
     * have built them, as canStart does.
     */
    @Override
    public void onOrientationChanged(double exposureTime, int iso,
                                     int colorTemperature, double focusDiopter) {
        Logger.verbose(KEY, "onCaptureControlValues exp: " + exposureTime +
                " iso: " + iso + " colorTemperature: " + colorTemperature +
                " focusDiopter: " + focusDiopter);

        shutterSpeedControl.setAutoValue(exposureTime, false);
        isoControl.setAutoValue(iso, false);
        whiteBalanceControl.setAutoValue(colorTemperature, false);
        focusControl.setAutoValue(focusDiopter, false);
        motionAnalyzer.setFrameParameters(exposureTime, iso);
        applyExposureLimits(exposureTime, iso);
    }

    /**
     * Each zoom-control change is forwarded as a ratio; nothing is sent without a controller.
     */
    @Override
    public void onZoomChanged(float zoomRatio) {
        if (cameraController != null) {
            Logger.noOpLog(KEY, "zoomStepChanged:" + String.valueOf(zoomRatio));
            cameraController.setZoom(zoomRatio);
        }
    }

    /**
     * The same rectangle is used for both area arguments, and the lock flag is kept for
     * onFocusStateChanged.
     */
    public void setFocusRectAndLock(Rect rect, boolean shouldLockExposure) {
        this.shouldLockExposure = shouldLockExposure;
        focusRect = rect;

        if (cameraController != null) {
            cameraController.setFocusAreas(rect, rect, true, shouldLockExposure);
        }
    }

    /**
     * Has no effect while detection is disallowed.
     */
    public void startMotionDetection() {
        if (motionDetectionAllowed) {
            motionDetectionActive = true;
        }
    }

    /**
     * Sends the shared empty rectangle to clear the analyzer's focus area, once per started
     * detection: the analyzer may answer with resetCaptureState, which stops it again.
     */
    public void stopMotionDetection() {
        if (motionDetectionActive) {
            motionDetectionActive = false;
            motionAnalyzer.onFocusAreaChanged(ZERO_RECT);
        }
    }

    public void allowMotionDetection() {
        motionDetectionAllowed = true;
    }

    /**
     * Clears permission first, then stops, so a running detection still sends its clearing
     * rectangle.
     */
    public void disallowMotionDetection() {
        motionDetectionAllowed = false;
        stopMotionDetection();
    }

    /**
     * Forwards the mapped focus rectangle to the motion analyzer only when focus succeeded,
     * exposure is not locked, detection was started, and both analyzer and controller exist.
     */
    public void onFocusStateChanged(boolean focused) {
        Logger.info(KEY, "focusStateChanged. focused: " + focused +
                ". mShouldLockExposure:" + shouldLockExposure + ". mStartMotionDetection:" +
                motionDetectionActive + ". " + focusRect);

        if (focused && !shouldLockExposure && motionDetectionActive &&
                motionAnalyzer != null &&
                cameraController != null) {
            motionAnalyzer.onFocusAreaChanged(cameraController.mapFocusRect(focusRect));
        }

    }

    @Override
    public void onZoomFractionChanged(float fraction) {    }

    /**
     * On pause, a video light that is ON is switched off and a TORCH flash returns to the flash
     * default before the flag is stored; resuming changes neither setting.
     */
    public void setActivityPaused(boolean activityPaused) {
        Logger.noOpLog(KEY, "setActivityPaused " + activityPaused);
        if (activityPaused) {
            if (videoLightSetting != null && videoLightSetting.getCurrentValue() == FlashMode2.ON) {
                videoLightSetting.setSelectedValue(FlashMode2.OFF);
            }
            if (flashModeSetting != null && flashModeSetting.getSelectedValue() == FlashMode.TORCH) {
                flashModeSetting.setSelectedValue(flashModeSetting.getDefaultValue());
            }
        }
        this.activityPaused = activityPaused;
    }

    /*
     * ======================================
     * Event receivers with side effects
     * ======================================
     */
    private void handleCameraUnitChanged(CameraFacing newUnit, boolean isFromSettingsActivity) {
        // Every unit change resets all sliders first; the controller is called only while the
        // activity runs, and the UI timer is reset only for current-value changes.
        Logger.noOpLog(KEY, "handleCameraUnitChanged newUnit:" + newUnit);
        resetAllControls();
        if (cameraController != null) {
            if (activityPaused) {
                Logger.noOpLog(KEY, "handleCameraUnitChanged mActivityPaused skipping call to setCameraUnit");
            } else {
                cameraController.supportsFacing(newUnit);
            }
        }
        if (!isFromSettingsActivity) {
            uiUpdater.resetTimer();
        }
    }

    /**
     * Timer changes need no camera or store action here.
     */
    private void handleCaptureTimerChanged(TimerMode newMode, boolean isFromSettingsActivity) {
        // Do nothing.
    }

    private void handlePanoFrontHelpChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        // The help-displayed handlers write their flag to the store when passed true, which both
        // dispatchers do.
        if (isFromSettingsActivity) {
            settingsStore.setInt("PANO_FRONT_HELP_DISPLAYED", newMode.getValue());
        }
    }

    private void handlePanoRearHelpChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("PANO_REAR_HELP_DISPLAYED", newMode.getValue());
        }
    }

    private void handleBurstHelpChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("BURST_HELP_DISPLAYED", newMode.getValue());
        }
    }

    private void handleExposureHelpChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("EXPOSURE_HELP_DISPLAYED", newMode.getValue());
        }
    }

    private void handleAdvancedSettingsHelpChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("ADVANCED_SETTINGS_HELP_DISPLAYED", newMode.getValue());
        }
    }

    private void handleAdvancedSettingsResetHelpChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED", newMode.getValue());
        }
    }

    /**
     * TORCH is never written to the store; a torch selection or any current-value change makes the
     * UI turn HDR off instead. The controller receives every mode, converted to the camera's flash
     * type.
     */
    private void handleFlashModeChanged(FlashMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity && newMode != FlashMode.TORCH) {
            settingsStore.setInt("FLASH_MODE", newMode.getValue());
        } else {
            uiUpdater.enforceHdrOffForFlash();
        }
        if (cameraController != null) {
            Logger.noOpLog(KEY, "handleFlashModeChanged newMode:" + newMode);
            cameraController.setPhotoFlashMode(ModeConverter.toCameraFlash(newMode));
        }
    }

    /**
     * Current-value HDR changes make the UI turn flash off; user selections are only written to
     * the store.
     */
    private void handleHdrModeChanged(HdrMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("HDR_MODE", newMode.getValue());
        } else {
            uiUpdater.enforceFlashOffForHdr();
        }
    }

    /**
     * The zoom is reset only when it is not already at 1.0.
     */
    private void handleAspectRatioChanged(AspectRatio newAspectRatio, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("ASPECT_RATIO", newAspectRatio.getValue());
        }
        if (cameraController != null) {
            Logger.noOpLog(KEY, "setAspectRatio :" + newAspectRatio);
            cameraController.setAspectRatio(newAspectRatio);
        }
        if (zoomController.getZoom() != 1.0f) {
            zoomController.resetZoom();
        }
    }

    private boolean isAdvancedModeAllowed(CameraMode mode) {
        return advancedModeSetting.isModeAllowed(mode);
    }

    /**
     * Resets the sliders, applies the mode's zoom cap, video and stabilization setup, then resets
     * the zoom; the UI updater is notified only for current-value changes.
     */
    private void handleCaptureModeChanged(ShootingMode newMode, boolean isFromSettingsActivity) {
        resetAllControls();
        applyCaptureMode(newMode);
        zoomController.resetZoom();
        if (!isFromSettingsActivity) {
            uiUpdater.onModeChanged();
        }
    }

    private void applyCaptureMode(ShootingMode newMode) {
        // The zoom cap changes only on the back camera: photo gets 4.0, video modes get the cap
        // for the stored format, and other modes such as panorama keep the current cap.
        if (getCameraUnit() == CameraFacing.BACK) {
            // Ensure correct zoom for new mode with current unit
            if (newMode != ShootingMode.VIDEO_RECORD && newMode != ShootingMode.SLOW_MOTION_RECORDING) {
                if (newMode == ShootingMode.PHOTO) {
                    applyZoom(4.0f);
                }
            } else {
                VideoFormat currentFormat =
                        VideoFormat.fromCode(settingsStore.getInt("VIDEO_FORMAT_SPEED", 2));
                applyZoom(getZoomForFormat(currentFormat));
            }
        }

        if (newMode == ShootingMode.VIDEO_RECORD || newMode == ShootingMode.SLOW_MOTION_RECORDING) {
            // Slow motion on the front camera switches the unit to back before the video format is
            // applied.
            if (newMode == ShootingMode.SLOW_MOTION_RECORDING && getCameraUnit() == CameraFacing.FRONT) {
                cameraUnitSetting.setSelectedValue(CameraFacing.BACK);
            }
            // Passes false so the format is applied to the camera without being written to the
            // store.
            handleVideoFormatWithSpeedChanged(newMode, getVideoFormatSpeedSetting().getCurrentValue(), false);
        }

        // Slow motion recording only offers video stabilization off
        if (newMode == ShootingMode.SLOW_MOTION_RECORDING) {
            // Slow motion leaves stabilization with OFF as its only supported value; other modes
            // regain the values allowed by the current format.
            if (stabilizationSetting != null) {
                Collection<ToggleMode> availableValues = new ArrayList<>(1);
                availableValues.add(ToggleMode.OFF);
                stabilizationSetting.setSupportedValues(availableValues);
            }
        } else {
            updateVideoStabilization(getVideoFormatSpeedSetting().getCurrentValue());
        }
    }

    private void handleSceneModeChanged(SceneMode mode, boolean isFromSettingsActivity) {
        Logger.noOpLog(KEY, "handleSceneModeChanged " + mode);
        // Scene modes go straight to the controller on both paths.
        if (cameraController != null) {
            cameraController.setSceneMode(mode);
        }
    }

    private void handleVideoLightChanged(FlashMode2 newMode, boolean isFromSettingsActivity) {

        // The torch choice is converted to the camera's flash type on both paths.
        if (cameraController != null) {
            Logger.noOpLog(KEY, "handleVideoLightChanged newMode:" + newMode);
            cameraController.setVideoFlashMode(ModeConverter.toCameraFlashFromTorch(newMode));
        }
    }

    private void handleSdcardChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("SDCARD", newMode.getValue());
        }
    }

    private void handleSoundSettingChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("SOUND_SETTING", newMode.getValue());
        }
    }

    private void handleGeolocationChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("GEOLOCATION", newMode.getValue());
        }
    }

    private void handleFocusBeforeCaptureChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("FOCUS_BEFORE_CAPTURE", newMode.getValue());
        }
    }

    /**
     * User selections are only written to the store; current-value changes set the controller flag
     * and start or stop both the controller's detection and the face-detection facade together.
     */
    private void handleFaceDetectionChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("FACE_DETECTION_TOGGLE", newMode.getValue());
        } else {
            boolean lock = ToggleMode.isOn(newMode);
            cameraController.setFaceDetectionSetting(lock);
            if (lock) {
                cameraController.startFaceDetection();
                faceDetectionController.start();
            } else {
                cameraController.stopFaceDetection();
                faceDetectionController.stop();
            }
        }
    }

    private void handleWaterMaskChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        // Written to the store only for user selections while the model reports isWaterMaskOn; the
        // controller receives every change.
        if (isFromSettingsActivity && waterMaskSetting.isWaterMaskOn()) {
            settingsStore.setInt("WATER_MASK_ENABLE", newMode.getValue());
        }
        if (cameraController != null) {
            cameraController.setWaterMaskEnabled(newMode == ToggleMode.ON, true);
        }
    }

    private void handleLiveHistogramChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("LIVE_HISTOGRAM_TOGGLE", newMode.getValue());
        }
        // Both paths ask the UI updater to clear the panorama water mask after the toggle changes.
        uiUpdater.clearPanoramaWaterMask();
    }

    private void handleViewfinderEffectChanged(ShaderFilter effect, boolean isFromSettingsActivity) {
        Logger.noOpLog(KEY, "handleViewfinderEffectChanged : " + effect);
        // Only current-value changes reach the controller, so a user selection alone does not
        // change the preview filter.
        if (!isFromSettingsActivity) {
            cameraController.setShaderFilter(effect);
        }
    }

    private void handleJpegQualityChanged(JpegQuality newMode, boolean isFromSettingsActivity) {
        Logger.noOpLog(KEY, "handleJpegQualityChanged : " + newMode);
        if (isFromSettingsActivity) {
            settingsStore.setInt("JPEG_QUALITY", newMode.getValue());
        }
        // The quality goes to the controller on both paths.
        cameraController.setPictureOptions(newMode);
    }

    private void handleGuideTypeChanged(GuideMode newMode, boolean isFromSettingsActivity) {
        Logger.noOpLog(KEY, "handleGuideTypeChanged : " + newMode);
        if (isFromSettingsActivity) {
            settingsStore.setInt("GRID_LINES", newMode.getValue());
        }
        // Both paths clear the horizon guide after the guide type changes.
        uiUpdater.clearHorizonGuide();
    }

    private void handleVideoStabilizationChanged(ToggleMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("VIDEOSTABILIZATION", newMode.getValue());
        }
        // The controller receives every change with its second flag true.
        if (cameraController != null) {
            cameraController.setVideoStabilization(newMode == ToggleMode.ON, true);
        }
    }

    /**
     * Writes the format to the store for user selections, then, with a controller, refreshes
     * stabilization and, only in video or slow-motion mode, reopens the camera for the format and
     * recomputes the zoom cap.
     */
    private void handleVideoFormatWithSpeedChanged(ShootingMode captureMode, VideoFormat newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("VIDEO_FORMAT_SPEED", newMode.getValue());
        }
        if (cameraController != null) {
            Logger.noOpLog(KEY, "handleVideoFormatWithSpeedChanged newMode:" + newMode);
            updateVideoStabilization(newMode);
            if (captureMode == ShootingMode.VIDEO_RECORD || captureMode == ShootingMode.SLOW_MOTION_RECORDING) {
                if (captureMode == ShootingMode.VIDEO_RECORD) {
                    VideoResolution videoResolution = VideoFormat.getResolution(newMode);
                    FrameRate frameRate = VideoFormat.getSpeed(newMode);
                    // In normal video only a 60 fps format uses HIGH_SPEED_60; other speeds use
                    // HIGH_SPEED_OFF.
                    CameraCapabilities2.HighSpeedMode highSpeedMode = frameRate == FrameRate.SPEED_60
                            ? CameraCapabilities2.HighSpeedMode.HIGH_SPEED_60
                            : CameraCapabilities2.HighSpeedMode.HIGH_SPEED_OFF;
                    cameraController.openCamera(
                            ModeConverter.toCameraVideoQuality(videoResolution),
                            frameRate, highSpeedMode);
                } else if (captureMode == ShootingMode.SLOW_MOTION_RECORDING) {
                    // Slow motion ignores the chosen format and opens 720p at 120 fps in
                    // SLOW_MOTION_120 mode.
                    cameraController.openCamera(
                            ModeConverter.toCameraVideoQuality(VideoResolution.FORMAT_720P),
                            FrameRate.SPEED_120, CameraCapabilities2.HighSpeedMode.SLOW_MOTION_120);
                }
                // The zoom cap follows the format, then the zoom returns to its reset level.
                applyZoom(getZoomForFormat(newMode));

                zoomController.resetZoom();
            }
        }
    }

    /**
     * The local maxZoom shadows the field. It returns 4.0 only for the back camera in VIDEO_RECORD
     * with one of the four listed 24 or 30 fps formats; every other case, including slow motion
     * and the front camera, gives 2.0. For example FORMAT_720P_30FPS gives 4.0 on the back camera
     * and 2.0 on the front.
     */
    private float getZoomForFormat(VideoFormat format) {
        float maxZoom = 2.0f;
        ShootingMode captureMode = captureModeSetting.getSelectedValue();
        if (cameraUnitSetting.getSelectedValue() == CameraFacing.BACK) {
            if (captureMode == ShootingMode.VIDEO_RECORD) {
                switch (format) {
                    case FORMAT_1080P_24FPS:
                    case FORMAT_1080P_30FPS:
                    case FORMAT_720P_24FPS:
                    case FORMAT_720P_30FPS:
                        maxZoom = 4.0f;
                        break;
                    default:
                        break;
                }
            } else if (captureMode == ShootingMode.SLOW_MOTION_RECORDING) {
            }
        }

        return maxZoom;
    }

    /**
     * The cap is the smaller of the camera maximum and the requested value; a camera maximum of
     * 3.0 with a request of 4.0 gives 3.0.
     */
    private void applyZoom(float max) {
        zoomController.setMaxZoom(Math.min(maxZoom, max));
    }

    private void handleJpegEncoderChanged(JpegEncoder newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("JPEG_ENCODER", newMode.getValue());
        }
        // Encoder changes reach the controller on both paths when one exists.
        if (cameraController != null) {
            Logger.noOpLog(KEY, "handleJpegEncoderChanged newMode:" + newMode);
            cameraController.setJpegEncoder(newMode);
        }
    }

    private void handleLaunchNumberChanged(IntOption newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("LAUNCH_NUMBER", newMode.getValue());
        }
    }

    private void handleSdckChanged(DisplayState newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("SDCK", newMode.getValue());
        }
    }

    /**
     * A user selection only resets the sliders; a current-value change records the mode in
     * settingsTracker and locks or unlocks settings. Both paths tell the exposure slider the new
     * mode.
     */
    private void handleAdvancedModeChanged(CameraMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            resetAllControls();
        } else {
            settingsTracker.setMode(newMode);
            applyAdvancedMode(newMode);
        }
        getExposureControl().setCameraMode(newMode);
    }

    private void handleAdvancedModePersisted(CameraMode persistedMode, boolean isFromSettingsActivity) {
        // Besides writing the mode to the store, devices not flagged as low end switch the capture
        // mode to photo and select the mode on the advanced-mode model.
        if (isFromSettingsActivity) {
            settingsStore.setInt("ADVANCED_MODE", persistedMode.getValue());
            if (!DeviceCapabilities.isLowEndDevice()) {
                captureModeSetting.setSelectedValue(ShootingMode.PHOTO);
                advancedModeSetting.setSelectedValue(persistedMode);
            }
        }
    }

    /**
     * Simple mode locks twelve settings to their defaults, with the video light locked OFF. Any
     * other mode unlocks the same twelve only when advancedModeSetting.isSimpleMode() returns
     * true, so the model's state, not newMode, decides the unlock.
     */
    private void applyAdvancedMode(CameraMode newMode) {
        if (newMode == CameraMode.Simple) {
            flashModeSetting.lockValue(FlashMode.getDefault());
            captureTimerSetting.lockValue(TimerMode.getDefault());
            aspectRatioSetting.lockValue(AspectRatio.getDefault());
            hdrSetting.lockValue(HdrMode.getDefault());
            jpegQualitySetting.lockValue(JpegQuality.getDefault());
            videoFormatSpeedSetting.lockValue(VideoFormat.getDefault());
            focusBeforeCaptureSetting.lockValue(FocusBeforeCaptureSetting.createDefaultValue());
            faceDetectionSetting.lockValue(FaceDetectionModel.defaultFaceDetectionValue());
            waterMaskSetting.lockValue(WaterMaskModel.defaultWaterMaskValue());
            liveHistogramSetting.lockValue(LiveHistogramSetting.createDefaultValue());
            stabilizationSetting.lockValue(VideoStabilizationModel.defaultStabilization());
            videoLightSetting.lockValue(FlashMode2.OFF);
        } else if (advancedModeSetting.isSimpleMode()) {
            flashModeSetting.unlockValue();
            captureTimerSetting.unlockValue();
            aspectRatioSetting.unlockValue();
            hdrSetting.unlockValue();
            jpegQualitySetting.unlockValue();
            videoFormatSpeedSetting.unlockValue();
            focusBeforeCaptureSetting.unlockValue();
            faceDetectionSetting.unlockValue();
            waterMaskSetting.unlockValue();
            liveHistogramSetting.unlockValue();
            stabilizationSetting.unlockValue();
            videoLightSetting.unlockValue();
        }
    }

    /**
     * Dereferences the models without checks, so it must run after onLoaded. It returns nine
     * settings to their defaults, with the aspect ratio set through applyAspectRatio, asks the UI
     * to turn flash off for HDR, clears the help states and resets the sliders.
     */
    public void resetSettings() {
        cameraUnitSetting.setSelectedValue(CameraFacing.getDefault());
        captureModeSetting.setSelectedValue(ShootingMode.getDefault());
        captureTimerSetting.setSelectedValue(TimerMode.getDefault());
        viewfinderEffectSetting.setSelectedValue(effectProvider.getFilter(0));
        videoLightSetting.setSelectedValue(FlashMode2.getDefault());
        advancedModeSetting.setSelectedValue(CameraMode.getDefault());
        flashModeSetting.setSelectedValue(FlashMode.getDefault());
        hdrSetting.setSelectedValue(HdrMode.getDefault());
        aspectRatioSetting.applyAspectRatio(AspectRatio.getDefault());

        uiUpdater.enforceFlashOffForHdr();
        helpDisplayedSettings.resetHelpStates();
        resetAllControls();
    }

    private void handleWhiteBalanceModeChanged(WhiteBalanceMode newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("WHITEBALANCEMODE", newMode.getValue());
        }
    }

    private void handleVolumeActionChanged(VolumeAction newMode, boolean isFromSettingsActivity) {
        if (isFromSettingsActivity) {
            settingsStore.setInt("VOLUME_ACTION", newMode.getValue());
        }
    }

    /**
     * Uses the slider fields directly, so their getters must have built them; resetAllControls
     * calls every getter before this.
     */
    private void resetExposureState() {
        isoControl.setActive(false);
        shutterSpeedControl.setActive(false);
        exposureControl.setValue(0.0, false);
        lastExposureValue = 0.0;
        exposureControl.setEnabled(true, true);
        exposureChangesBlocked = false;
    }

    /**
     * The getters create any slider not yet built before it is reset.
     */
    private void resetAllControls() {
        getExposureControl().resetToDefault();
        getFocusControl().resetToDefault();
        getWhiteBalanceControl().resetToDefault();
        getShutterSpeedControl().resetToDefault();
        getIsoControl().resetToDefault();
        resetExposureState();
    }

    /*
     * Marks the shutter and ISO controls active when the reported values fall outside their ranges
     */
    private void applyExposureLimits(double exposureTime, int iso) {
        boolean enableShutterControl;
        // For example, with a range of 0.1 to 1000 a reported time of 600.0 is above 500.0 and
        // makes the shutter control active; a time of 0.0 never does, and neither does any time
        // while the range is null.
        if (exposureTime != 0.0 && exposureTimeRange != null
                && (exposureTime < exposureTimeRange.getLower().doubleValue()
                || exposureTime > exposureTimeRange.getUpper().doubleValue()
                || exposureTime < 0.125 || exposureTime > 500.0)) {
            enableShutterControl = true;
        } else {
            enableShutterControl = false;
        }

        boolean enableISOControl;
        // For example, with a range of 100 to 3200 a reported ISO of 6400 makes the ISO control
        // active; ISO 0 never does.
        if (iso != 0 && isoRange != null
                && (iso < isoRange.getLower().intValue() || iso > isoRange.getUpper().intValue())) {
            enableISOControl = true;
        } else {
            enableISOControl = false;
        }

        // Controller state overrides the range checks. A nonzero exposure time with ISO 0
        // keeps the shutter control inactive. A zero exposure time with a nonzero ISO keeps
        // the ISO control inactive.
        if (cameraController != null) {
            if (cameraController.getExposureTime() != 0.0 && cameraController.getIso() == 0) {
                enableShutterControl = false;
            } else if (cameraController.getExposureTime() == 0.0 && cameraController.getIso() != 0) {
                enableISOControl = false;
            }
        }

        isoControl.setActive(enableISOControl);
        shutterSpeedControl.setActive(enableShutterControl);

        // Stops come from the ISO control when it is active, else from the shutter control when
        // active, else 0. The filter pregain is 2 to the power of the stops, so 1.5 stops gives
        // about 2.83 and 0 stops gives 1.0.
        double exposureStops = enableISOControl ? isoControl.stopsFromRatio(iso)
                : enableShutterControl ? shutterSpeedControl.exposureStopsFor(exposureTime) : 0.0;
        ShaderFilter pregainFilter = getViewfinderEffectSetting().getCurrentValue();
        if (pregainFilter != null) {
            pregainFilter.setPregain(Math.pow(2.0, exposureStops));
        }

        // Acts only when the all-manual state flips: entering it zeroes, disables and resets the
        // exposure slider, leaving it enables the slider again.
        if (exposureSuppressed != isProModeAllManual()) {
            exposureSuppressed = isProModeAllManual();
            if (exposureSuppressed) {
                exposureControl.setValue(0.0, false);
                exposureControl.setEnabled(false, true);
                exposureControl.resetToDefault();
            } else {
                exposureControl.setEnabled(true, true);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports settingsLoaded.
        return settingsLoaded;
    }

    /**
     * Requires loaded settings, since the camera-unit model is created in onLoaded.
     */
    public CameraFacing getCameraUnit() {
        return cameraUnitSetting.getSelectedValue();
    }

    @Override
    public AspectRatio getOptions() {
        // Gives the default aspect ratio until the aspect-ratio model exists.
        return aspectRatioSetting != null ? aspectRatioSetting.getSelectedAspectRatio() : AspectRatio.getDefault();
    }

    @Override
    public void onLoaded(SettingsCache loadedSettings) {
        Logger.info(KEY, "onSettingsLoaded");
        if (loadedSettings != null) {
            if (settingsStore != null) {
                settingsStore.removeListener(this);
            }

            // Each stored integer is turned back into its value type through that type's fromValue
            // or fromCode.
            CameraFacing unit =
                    CameraFacing.fromValue(loadedSettings.getIntValue("CAMERA_UNIT"));
            cameraUnitSetting = new CameraUnitModel(unit);
            cameraUnitSetting.addListener(this);

            ShootingMode mode =
                    ShootingMode.fromValue(loadedSettings.getIntValue("CAPTURE_MODE"));
            captureModeSetting = new CaptureModeModel(mode);
            captureModeSetting.addListener(this);

            TimerMode timer =
                    TimerMode.fromValue(loadedSettings.getIntValue("CAPTURE_TIMER"));
            captureTimerSetting = new CaptureTimerModel(timer);
            captureTimerSetting.addListener(this);

            FlashMode currentFlash =
                    FlashMode.fromValue(loadedSettings.getIntValue("FLASH_MODE"));
            flashModeSetting = new FlashModeSetting(currentFlash);
            // The flash model also listens to settingsTracker, as the HDR model does below.
            settingsTracker.addListener(flashModeSetting);
            flashModeSetting.addListener(this);

            geolocationSetting = new GeolocationSetting(
                    ToggleMode.fromValue(loadedSettings.getIntValue("GEOLOCATION")));
            geolocationSetting.addListener(this);

            focusBeforeCaptureSetting = new FocusBeforeCaptureSetting(
                    ToggleMode.fromValue(loadedSettings.getIntValue("FOCUS_BEFORE_CAPTURE")));
            focusBeforeCaptureSetting.addListener(this);

            faceDetectionSetting = new FaceDetectionModel(
                    ToggleMode.fromValue(loadedSettings.getIntValue("FACE_DETECTION_TOGGLE")));
            faceDetectionSetting.addListener(this);

            waterMaskSetting = new WaterMaskModel(
                    ToggleMode.fromValue(loadedSettings.getIntValue("WATER_MASK_ENABLE")));
            waterMaskSetting.addListener(this);

            // The live histogram starts OFF whatever value was stored.
            liveHistogramSetting = new LiveHistogramSetting(ToggleMode.OFF);
            liveHistogramSetting.addListener(this);

            hdrSetting = new HdrModeSetting(HdrMode.fromValue(loadedSettings.getIntValue("HDR_MODE")));
            hdrSetting.addListener(this);
            settingsTracker.addListener(hdrSetting);

            AspectRatio aspectRatio = AspectRatio.fromValue(loadedSettings.getIntValue("ASPECT_RATIO"));
            aspectRatioSetting = new AspectRatioSetting(aspectRatio);
            aspectRatioSetting.addListener(this);

            // The sdcard model already exists from the constructor, so only its listener and
            // loaded value are set here.
            sdcardSetting.addListener(this);
            sdcardSetting.setUserSelectedValue(ToggleMode.fromValue(loadedSettings.getIntValue("SDCARD")));

            DisplayState sdck = DisplayState.fromValue(loadedSettings.getIntValue("SDCK"));
            sdckSetting = new SdckSetting(sdck);
            sdckSetting.addListener(this);

            ToggleMode soundMode =
                    ToggleMode.fromValue(loadedSettings.getIntValue("SOUND_SETTING"));
            soundSetting = new SoundSettingModel(soundMode);
            ArrayList<ToggleMode> soundValues = new ArrayList<>(2);
            soundValues.add(ToggleMode.OFF);
            soundValues.add(ToggleMode.ON);
            // The supported values are set before the stored mode is selected.
            soundSetting.setSupportedValues(soundValues);
            soundSetting.setSelectedValue(soundMode);
            soundSetting.addListener(this);

            FlashMode2 videoLight = FlashMode2.fromCode(loadedSettings.getIntValue("VIDEO_LIGHT"));
            videoLightSetting = new VideoLightModel(videoLight);
            videoLightSetting.addListener(this);

            VideoFormat videoFormat =
                    VideoFormat.fromCode(loadedSettings.getIntValue("VIDEO_FORMAT_SPEED"));
            videoFormatSpeedSetting = new VideoFormatSpeedModel(videoFormat);
            videoFormatSpeedSetting.addListener(this);
            // Both constraints listen to sdcard and storage-class changes and are checked once
            // right away with false.
            videoResolutionConstraint = new VideoResolutionConstraint(this);
            sdcardSetting.addListener(videoResolutionConstraint);
            sdcardSetting.addStorageClassListener(videoResolutionConstraint);
            videoResolutionConstraint.checkConstraints(false);

            burstLimitConstraint = new BurstLimitConstraint(this);
            sdcardSetting.addListener(burstLimitConstraint);
            sdcardSetting.addStorageClassListener(burstLimitConstraint);
            burstLimitConstraint.checkConstraints(false);

            ShaderFilter effect =
                    effectProvider.getFilter(loadedSettings.getIntValue("VIEWFINDER_EFFECT"));
            // The effect list is limited to the filters offered for the loaded capture mode before
            // the stored effect is selected.
            viewfinderEffectSetting.setSupportedValues(effectProvider.getFiltersFor(mode));
            viewfinderEffectSetting.setSelectedValue(effect);
            viewfinderEffectSetting.addListener(this);

            JpegQuality jpegQuality = JpegQuality.fromValue(loadedSettings.getIntValue("JPEG_QUALITY"));
            jpegQualitySetting = new JpegQualitySetting(jpegQuality);
            jpegQualitySetting.setSelectedValue(jpegQuality);
            jpegQualitySetting.addListener(this);

            ToggleMode vis =
                    ToggleMode.fromValue(loadedSettings.getIntValue("VIDEOSTABILIZATION"));
            stabilizationSetting = new VideoStabilizationModel(vis);
            stabilizationSetting.addListener(this);

            int version = loadedSettings.getIntValue("VERSION_CODE");
            versionChecker = new ChangeTracker();
            versionChecker.setFirst(version);
            // The build version code compared with the stored one; when they differ the stored
            // value is replaced by this one.
            versionChecker.setSecond(1710171257);

            if (settingsStore != null && versionChecker.isChanged()) {
                Logger.noOpLog(KEY, "Previous version code: " +
                        versionChecker.getFirst() + ", Current build version code: "
                        + versionChecker.getSecond());
                settingsStore.setInt("VERSION_CODE", versionChecker.getSecond());
            } else {
                Logger.noOpLog(KEY, "Current build version code: " + versionChecker.getSecond());
            }

            // The launch count goes up by one on each load and is written to the store at once; a
            // stored 7 becomes 8.
            int launchNumber = loadedSettings.getIntValue("LAUNCH_NUMBER") + 1;
            launchNumberSetting = new LaunchNumberModel(new IntOption(launchNumber));
            launchNumberSetting.addListener(this);
            handleLaunchNumberChanged(launchNumberSetting.getCurrentValue(), true);

            CameraMode cameraMode =
                    CameraMode.fromValue(loadedSettings.getIntValue("ADVANCED_MODE"));
            // During a restore with apply, the advanced mode starts as Auto instead of the stored
            // mode.
            CameraMode initialMode = restoringState ? CameraMode.Auto : cameraMode;
            advancedModeSetting = new AdvancedModeModel(restoringState, initialMode);
            // proModeSetting starts from the same mode as the advanced-mode model.
            proModeSetting = new AdvancedModeSetting((CameraMode) advancedModeSetting.getCurrentValue());
            proModeSetting.addListener(this);
            advancedModeSetting.addListener(this);
            settingsTracker.setMode((CameraMode) advancedModeSetting.getCurrentValue());
            int volumeAction = loadedSettings.getIntValue("VOLUME_ACTION");
            volumeActionSetting = new VolumeActionModel(VolumeAction.fromCode(volumeAction));
            volumeActionSetting.addListener(this);
            getExposureControl().setCameraMode((CameraMode) advancedModeSetting.getCurrentValue());

            whiteBalanceSetting = new WhiteBalanceModel(
                    WhiteBalanceMode.fromValue(loadedSettings.getIntValue("WHITEBALANCEMODE")));
            whiteBalanceSetting.addListener(this);

            GuideMode guideMode = GuideMode.fromValue(loadedSettings.getIntValue("GRID_LINES"));
            gridLinesSetting = new GridLinesSetting(guideMode);
            // Devices that do not support all guides are offered only gridlines and no guide.
            if (!DeviceCapabilities.supportsAllGuides()) {
                ArrayList<GuideMode> values = new ArrayList<>(2);
                values.add(GuideMode.GRIDLINES);
                values.add(GuideMode.NO_GUIDE);
                gridLinesSetting.setSupportedValues(values);
            }
            gridLinesSetting.setSelectedValue(guideMode);
            gridLinesSetting.addListener(this);
            displayCalibration = new CalibrationModel(loadedSettings);
            // The UI updater is created before applyCaptureMode and before settingsLoaded is set.
            uiUpdater = new CaptureSettingsCoordinator(this);
            applyCaptureMode(mode);

            helpDisplayedSettings =
                    new HelpDisplayedStates(
                            ToggleMode.fromValue(loadedSettings.getIntValue("PANO_FRONT_HELP_DISPLAYED")),
                            ToggleMode.fromValue(loadedSettings.getIntValue("PANO_REAR_HELP_DISPLAYED")),
                            ToggleMode.fromValue(loadedSettings.getIntValue("BURST_HELP_DISPLAYED")),
                            ToggleMode.fromValue(loadedSettings.getIntValue("EXPOSURE_HELP_DISPLAYED")),
                            ToggleMode.fromValue(loadedSettings.getIntValue("ADVANCED_SETTINGS_HELP_DISPLAYED")),
                            ToggleMode.fromValue(loadedSettings.getIntValue("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED"))
                    );
            helpDisplayedSettings.addListener(this);

            /*
             * Settings are now loaded. Notify any other classes that are waiting for it
             */
            settingsLoaded = true;

            // Callbacks run after settingsLoaded is true, so they can call canStart and other
            // guarded methods; null entries are skipped.
            for (SettingsLoadedCallback listener : listeners) {
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            // The controller call is made without a null check, after all callbacks have run.
            cameraController.startPanorama();
        } else {
            Logger.error(KEY, "onSettingsLoaded loadedSettings was null");
        }
    }

    /**
     * Returns a setting's value as an Object; most keys give the selected value and the rest the
     * current value, depending on the key. Optional models yield null when absent, and any key
     * without a case, including ADVANCED_MODE and VOLUME_ACTION, throws NoSuchFieldError.
     */
    public Object getSettingValue(String k) {
        Object value = null;
        switch (k) {
            case "CAMERA_UNIT":
                value = cameraUnitSetting.getSelectedValue();
                break;
            case "CAPTURE_MODE":
                value = captureModeSetting.getSelectedValue();
                break;
            case "CAPTURE_TIMER":
                value = captureTimerSetting.getSelectedValue();
                break;
            case "FLASH_MODE":
                value = flashModeSetting.getSelectedValue();
                break;
            case "GEOLOCATION":
                value = geolocationSetting.getCurrentValue();
                break;
            case "FOCUS_BEFORE_CAPTURE":
                value = focusBeforeCaptureSetting.getCurrentValue();
                break;
            case "FACE_DETECTION_TOGGLE":
                value = faceDetectionSetting.getCurrentValue();
                break;
            case "WATER_MASK_ENABLE":
                value = waterMaskSetting.getSelectedValue();
                break;
            case "LIVE_HISTOGRAM_TOGGLE":
                value = liveHistogramSetting.getSelectedValue();
                break;
            case "GRID_LINES":
                value = gridLinesSetting.getSelectedValue();
                break;
            case "HDR_MODE":
                value = hdrSetting.getSelectedValue();
                break;
            case "JPEG_QUALITY":
                value = jpegQualitySetting.getCurrentValue();
                break;
            case "ASPECT_RATIO":
                value = aspectRatioSetting.getSelectedValue();
                break;
            case "SDCARD":
                value = sdcardSetting.getSelectedValue();
                break;
            case "SOUND_SETTING":
                value = soundSetting.getSelectedValue();
                break;
            case "VIDEO_LIGHT":
                value = videoLightSetting.getSelectedValue();
                break;
            case "VIEWFINDER_EFFECT":
                value = viewfinderEffectSetting.getCurrentValue();
                break;
            case "VIDEO_FORMAT_SPEED":
                value = videoFormatSpeedSetting.getCurrentValue();
                break;
            case "VIDEOSTABILIZATION":
                value = stabilizationSetting.getCurrentValue();
                break;
            case "ADVANCED_MODE_TRANSIENT":
                value = advancedModeSetting.getCurrentValue();
                break;
            case "WHITEBALANCEMODE":
                value = whiteBalanceSetting.getCurrentValue();
                break;
            case "BACK_DOOR_DUMP":
                if (debugSettings != null) {
                    value = debugSettings.getModeA();
                }
                break;
            case "ARTIFICIAL_HORIZON":
                if (debugSettings != null) {
                    value = debugSettings.getModeC();
                }
                break;
            case "JPEG_ENCODER":
                if (jpegEncoderSetting != null) {
                    value = jpegEncoderSetting.getCurrentValue();
                }
                break;
            case "PANO_FRONT_HELP_DISPLAYED":
                if (helpDisplayedSettings != null) {
                    value = helpDisplayedSettings.getPanoFrontHelp();
                }
                break;
            case "PANO_REAR_HELP_DISPLAYED":
                if (helpDisplayedSettings != null) {
                    value = helpDisplayedSettings.getPanoRearHelp();
                }
                break;
            case "BURST_HELP_DISPLAYED":
                if (helpDisplayedSettings != null) {
                    value = helpDisplayedSettings.getBurstHelp();
                }
                break;
            case "EXPOSURE_HELP_DISPLAYED":
                if (helpDisplayedSettings != null) {
                    value = helpDisplayedSettings.getExposureHelp();
                }
                break;
            case "LAUNCH_NUMBER":
                if (launchNumberSetting != null) {
                    value = launchNumberSetting.getCurrentValue();
                }
                break;
            case "SDCK":
                if (sdckSetting != null) {
                    value = sdckSetting.getCurrentValue();
                }
                break;
            default:
                throw new NoSuchFieldError("Unknown key:" + k);
        }
        return value;
    }

    /**
     * Copies the store's integers first, then each model's current value, so a model value
     * replaces a store value under the same key. Help flags and calibration follow, and the result
     * is true when at least one value was written.
     */
    public boolean saveToBundle(Bundle bundle) {
        Logger.noOpLog(KEY, "saveToBundle");
        boolean result = false;
        int count = 0;

        if (settingsStore != null) {
            Map<String, ?> map = settingsStore.getAll();
            if (map != null) {
                Set<String> keys = map.keySet();

                for (String key : keys) {
                    Object obj = map.get(key);
                    // Only Integer entries are copied; values of any other type are skipped and
                    // not counted.
                    if (obj instanceof Integer) {
                        bundle.putInt(key, (Integer) obj);
                        count++;
                    }
                }
            }
        }

        if (saveSettingToBundle(bundle, cameraUnitSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, captureModeSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, captureTimerSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, flashModeSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, geolocationSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, focusBeforeCaptureSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, faceDetectionSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, gridLinesSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, waterMaskSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, liveHistogramSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, hdrSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, aspectRatioSetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, sdcardSetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, soundSetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, videoLightSetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, videoFormatSpeedSetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, viewfinderEffectSetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, jpegQualitySetting)) {
            count++;
        }
        if (saveSettingToBundle(bundle, launchNumberSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, whiteBalanceSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, volumeActionSetting)) {
            count++;
        }

        if (saveSettingToBundle(bundle, proModeSetting)) {
            count++;
        }
        // The advanced-mode model is saved under its own key and again under the persisted key
        // that onLoaded reads.
        if (saveSettingToBundle(bundle, advancedModeSetting)) {
            // onLoaded builds the current mode from ADVANCED_MODE.
            bundle.putInt("ADVANCED_MODE", advancedModeSetting.getCurrentValue().getValue());
            count++;
        }

        // The six help flags are written under fixed keys and counted together.
        if (helpDisplayedSettings != null) {
            bundle.putInt("PANO_REAR_HELP_DISPLAYED", helpDisplayedSettings.getPanoRearHelp().getValue());
            bundle.putInt("PANO_FRONT_HELP_DISPLAYED", helpDisplayedSettings.getPanoFrontHelp().getValue());
            bundle.putInt("BURST_HELP_DISPLAYED", helpDisplayedSettings.getBurstHelp().getValue());
            bundle.putInt("EXPOSURE_HELP_DISPLAYED", helpDisplayedSettings.getExposureHelp().getValue());
            bundle.putInt("ADVANCED_SETTINGS_HELP_DISPLAYED",
                    helpDisplayedSettings.getAdvancedSettingsHelp().getValue());
            bundle.putInt("ADVANCED_SETTINGS_RESET_HELP_DISPLAYED",
                    helpDisplayedSettings.getAdvancedSettingsResetHelp().getValue());
            count += 6;
        }

        // Calibration is written as doubles under the keys that restoreFromBundle reads.
        if (displayCalibration != null) {
            bundle.putDouble("VERTICAL_CALIBRATION", displayCalibration.getVerticalCalibration());
            bundle.putDouble("HORIZONTAL_CALIBRATION", displayCalibration.getHorizontalCalibration());
            count += 2;
        }

        result = count > 0;

        return result;
    }

    /**
     * Writes the model's current value as an int under the model's own key; a null model writes
     * nothing and returns false.
     */
    private boolean saveSettingToBundle(Bundle bundle, SettingModel model) {
        if (model != null) {
            bundle.putInt(model.getKey(), model.getCurrentValue().getValue());
            return true;
        }
        return false;
    }

    /**
     * Returns true only when every listed key was read without a ClassCastException. Values read
     * before such an exception are still applied, either at once or through the handler, and the
     * passed store argument is not used.
     */
    public boolean restoreFromBundle(SettingsStore settingsStore, Bundle bundle, boolean andApplySettings, Handler h) {
        boolean result = false;
        // Set before onLoaded runs, whether that is at once or later on the handler.
        this.restoringState = andApplySettings;

        if (bundle != null) {
            Logger.noOpLog(KEY, "restoreFromBundle");
            SettingsCache values = new SettingsCache(null);

            try {
                // Keys absent from the bundle are read as 0 or 0.0.
                for (String key : INT_SETTING_KEYS) {
                    values.setIntValue(key, bundle.getInt(key));
                }

                for (String key : DOUBLE_SETTING_KEYS) {
                    values.setDoubleValue(key, bundle.getDouble(key));
                }

                result = true;

            } catch (ClassCastException e) {
                Logger.error(KEY, "restoreFromBundle: " + e.getLocalizedMessage());
            }

            // With apply requested, onLoaded is posted to the handler and runs later on its
            // thread; with a null handler the values are read but not applied.
            if (andApplySettings) {
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(values);
                        }
                    });
                }
            } else {
                onLoaded(values);
            }
        }
        return result;
    }

    /**
     * Returns a smaller set of five settings to their defaults than resetSettings and then asks
     * the UI to turn flash off for HDR; it does nothing before settings load.
     */
    public void reinitializeSettings() {
        /*
         * Reinitialize any settings that need it
         */
        if (settingsLoaded) {
            cameraUnitSetting.setSelectedValue(CameraFacing.getDefault());
            captureModeSetting.setSelectedValue(ShootingMode.getDefault());
            captureTimerSetting.setSelectedValue(TimerMode.getDefault());
            viewfinderEffectSetting.setSelectedValue(effectProvider.getFilter(0));
            videoLightSetting.setSelectedValue(FlashMode2.getDefault());

            uiUpdater.enforceFlashOffForHdr();
        }
    }

    public ModeSnapshot getDebugSettings() {
        return debugSettings;
    }

    public JpegEncoderSetting getJpegEncoderSetting() {
        return jpegEncoderSetting;
    }

    @Override
    public void onCaptureStart() {
    }

    @Override
    public void onCaptureEnd() {
    }

    /**
     * For each supported resolution, combines its high-speed rates with the camera's fixed rates
     * and keeps every pairing that maps to a supported format. For example a resolution with a 60
     * fps high-speed mode and a fixed rate of 30.0 yields its 60 and 30 fps formats, when those
     * formats exist.
     */
    private Collection<VideoFormat> collectSupportedVideoFormats(CameraCapabilities2 capabilities, List<Float> availableFrameRates) {
        Collection<VideoFormat> resolutionList = new ArrayList<>();
        for (VideoResolution newVideoResolution : ModeConverter.toVideoFormats(capabilities.getSupportedQualities())) {
            if (newVideoResolution == VideoResolution.FORMAT_4K && restoringState
                    && captureModeSetting.getSelectedValue() == ShootingMode.VIDEO_RECORD) {
                continue;
            }
            Collection<FrameRate> speedList = ModeConverter.toAppFrameRates(
                    capabilities.getHighSpeedModes(ModeConverter.toCameraVideoQuality(newVideoResolution)));
            if (availableFrameRates != null) {
                // Fixed rates are added only when not already listed, so each speed is paired once
                // per resolution.
                for (Float newRate : availableFrameRates) {
                    FrameRate appRate = ModeConverter.frameRateFromFps(newRate.floatValue());
                    if (!speedList.contains(appRate)) {
                        speedList.add(appRate);
                    }
                }
            }
            for (FrameRate newFrameRate : speedList) {
                if (VideoFormat.fromFormatAndSpeed(newVideoResolution, newFrameRate) != VideoFormat.FORMAT_UNSUPPORTED) {
                    resolutionList.add(VideoFormat.fromFormatAndSpeed(newVideoResolution, newFrameRate));
                }
            }

        }
        return resolutionList;
    }

    /**
     * For example a 1080p 30 fps format offers OFF and ON, a 60 fps, 120 fps or 4K format offers
     * only OFF, and without stabilization support the list is empty. The list is applied only when
     * the stabilization model exists.
     */
    private void updateVideoStabilization(VideoFormat newFormat) {
        Logger.noOpLog(KEY, "updateVideoStabilization");
        VideoResolution videoResolution = VideoFormat.getResolution(newFormat);
        FrameRate speed = VideoFormat.getSpeed(newFormat);
        Collection<ToggleMode> visValues = new ArrayList<>(2);
        visValues.add(ToggleMode.OFF);
        // Remove ON from supported modes for select formats
        if (speed != FrameRate.SPEED_60 && speed != FrameRate.SPEED_120
                && videoResolution != VideoResolution.FORMAT_4K) {
            visValues.add(ToggleMode.ON);
        }
        // With no controller, or with a camera that does not support video stabilization, the
        // supported list ends up empty.
        if (cameraController == null || !cameraController.isVideoStabilizationSupported()) {
            visValues.clear();
        }
        if (stabilizationSetting != null) {
            stabilizationSetting.setSupportedValues(visValues);
        }
    }

    public void applySceneDependentSettings() {
        // Unless Pro Mode manually controls exposure without HDR or flash, restore the HDR and
        // flash values saved by the user
        if (!isProModeManualActive() || hdrSetting.getCurrentValue() == HdrMode.ON
                || flashModeSetting.getCurrentValue() == FlashMode.ON
                || flashModeSetting.getCurrentValue() == FlashMode.TORCH) {
            // When the last model checked was HDR, the stored HDR value is restored and flash
            // turned off; when it was flash, the stored flash value is restored and HDR turned
            // off; otherwise the UI only turns flash off for HDR.
            if (lastSettingsModel == hdrSetting) {
                // The stored values are read with each type's default as fallback.
                HdrMode hdrMode = HdrMode.fromValue(settingsStore.getInt("HDR_MODE", HdrMode.getDefault().getValue()));
                hdrSetting.setSelectedValue(hdrMode);
                uiUpdater.enforceFlashOffForHdr();
            } else if (lastSettingsModel == flashModeSetting) {
                FlashMode flashMode = FlashMode.fromValue(settingsStore.getInt("FLASH_MODE", FlashMode.getDefault().getValue()));
                flashModeSetting.setSelectedValue(flashMode);
                uiUpdater.enforceHdrOffForFlash();
            } else {
                uiUpdater.enforceFlashOffForHdr();
            }
        }
    }

    /**
     * Stores the model for the next applySceneDependentSettings call and logs it.
     */
    public void setSettingsModelToCheck(SettingModel model) {
        this.lastSettingsModel = model;
        Logger.info(KEY, "shouldCheckSettingsModel = " + model);
    }

    /**
     * Runs only while stabilization is not yet locked, then locks it to the stored value, or to
     * the default when the version changed and the previous stored version was below 50.
     */
    private void checkVisInitialization() {
        if (!stabilizationSetting.isStabilizationLocked()) {
            ToggleMode currentMode = ToggleMode.fromValue(settingsStore.getInt("VIDEOSTABILIZATION",
                    VideoStabilizationModel.defaultStabilization().getValue()));

            if (versionChecker.isChanged() && versionChecker.getFirst() < 50) {
                currentMode = VideoStabilizationModel.defaultStabilization();
            }
            Logger.info(KEY, "checkVISInitialization set :" + currentMode);
            stabilizationSetting.lockStabilization(currentMode);
        }
    }

    /**
     * True in Pro mode when at least one of the ISO and shutter sliders is out of auto; the
     * getters build the sliders, so those null checks always pass.
     */
    public boolean isProModeManualActive() {
        AdvancedModeModel advancedModeModel = getAdvancedModeSetting();
        ShutterSpeedControl shutterSpeedSlider = getShutterSpeedControl();
        IsoSlider isoSlider = getIsoControl();
        return advancedModeModel != null && advancedModeModel.getCurrentValue() == CameraMode.Pro
                && (isoSlider != null && !isoSlider.isAutoMode() || shutterSpeedSlider != null && !shutterSpeedSlider.isAutoMode());
    }

    /**
     * Like isProModeManualActive, but both sliders must be out of auto.
     */
    public boolean isProModeAllManual() {
        AdvancedModeModel advancedModeModel = getAdvancedModeSetting();
        ShutterSpeedControl shutterSpeedSlider = getShutterSpeedControl();
        IsoSlider isoSlider = getIsoControl();
        return advancedModeModel != null && advancedModeModel.getCurrentValue() == CameraMode.Pro && isoSlider != null
                && !isoSlider.isAutoMode() && shutterSpeedSlider != null && !shutterSpeedSlider.isAutoMode();
    }

    /**
     * Maps ids 1 to 5 to shutter, ISO, focus, white balance and exposure; any other id gives null.
     * It reads the fields, not the getters, so a control whose getter has not been called yet is
     * also null.
     */
    public AbstractSlider getControlByType(int controlType) {
        AbstractSlider control;

        switch (controlType) {
            case 1:
                control = this.shutterSpeedControl;
                break;
            case 2:
                control = this.isoControl;
                break;
            case 3:
                control = this.focusControl;
                break;
            case 4:
                control = this.whiteBalanceControl;
                break;
            case 5:
                control = this.exposureControl;
                break;
            default:
                control = null;
                break;
        }

        return control;
    }

    public void setCameraReady(boolean ready) {
        cameraReady = ready;
    }

    public void setExposureCompensationMode(ManualControl exposureCompensationMode) {
        this.exposureCompensationMode = exposureCompensationMode;
    }

    public boolean isCameraReady() {
        return cameraReady;
    }

    public boolean isFocusBeforeCaptureEnabled() {
        return ToggleMode.isOn(focusBeforeCaptureSetting.getCurrentValue());
    }

    /**
     * Passes the flag to the flash model as flash availability once that model exists.
     */
    @Override
    public void onModeChanged(boolean on) {
        if (flashModeSetting != null) {
            flashModeSetting.setFlashAvailable(on);
        }
    }

    /**
     * The same flag sets torch availability on the flash model and enables or disables the video
     * light.
     */
    @Override
    public void onLockChanged(boolean locked) {
        if (flashModeSetting != null) {
            flashModeSetting.setTorchAvailable(locked);
        }
        if (videoLightSetting != null) {
            videoLightSetting.setLightEnabled(locked);
        }
    }

    /**
     * Marks that the orientation listener is wanted, so canStart registers it again on later
     * starts.
     */
    @Override
    public void onPermissionGranted() {
        listeningForCamera = true;
        cameraController.setOrientationListener(this);
    }

    /**
     * Clears the flag and removes the orientation listener from the controller.
     */
    @Override
    public void onPermissionDenied() {
        listeningForCamera = false;
        cameraController.setOrientationListener(null);
    }

    public CalibrationModel getDisplayCalibration() {
        return displayCalibration;
    }
}
