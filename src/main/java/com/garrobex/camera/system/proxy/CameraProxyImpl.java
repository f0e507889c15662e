package com.garrobex.camera.system.proxy;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Range;
import android.util.Size;

import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.model.AdvancedCapture;
import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.FrameRate;
import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.system.camera.CameraApi;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.CameraDelegate;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.system.camera.RecorderHolder;
import com.garrobex.camera.system.camera.RecordingSettings;
import com.garrobex.camera.system.camera.SensorCapabilities;
import com.garrobex.camera.system.camera.ZoomLevel;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.model.FocusArea;
import com.garrobex.camera.system.model.FrameBuffer;
import com.garrobex.camera.system.model.ImageFrame;
import com.garrobex.camera.system.model.ShotParameters;
import com.garrobex.camera.system.motion.HdrDecision;
import com.garrobex.camera.system.capture.burst.BurstCapture;
import com.garrobex.camera.system.capture.burst.BurstMedia;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.HdrComposer;
import com.garrobex.camera.system.capture.burst.ImageCapture;
import com.garrobex.camera.system.capture.burst.JpegCapture;
import com.garrobex.camera.system.capture.burst.LowLightComposer;
import com.garrobex.camera.system.capture.burst.PanoramaCapture;
import com.garrobex.camera.system.capture.burst.PanoramaComposer;
import com.garrobex.camera.system.capture.burst.VideoCaptureRequest;
import com.garrobex.camera.system.capture.burst.VideoRecordingResult;
import com.garrobex.camera.system.capture.burst.YunImageTask;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.CameraOpener;
import com.garrobex.camera.system.control.CameraPreviewStateMachine;
import com.garrobex.camera.system.control.CameraSettings;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.system.storage.CaptureProcessingTarget;
import com.garrobex.camera.system.storage.PreviewConfigurable;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.camera.util.HwJpegEncoder;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.ModeConverter;
import com.garrobex.camera.util.PerfEvent;
import com.garrobex.camera.util.PerfTracer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Acts as the CameraController for the application and also receives the delegate's exposure,
 * face, settings and recorder events. Shutter, recording, burst, panorama, HDR, low-light and
 * preview events go to the inner listener instances built in the constructor. Those listeners
 * share this class's fields, so a capture's callback field is written by a start method and read
 * and cleared by the listener.
 */
public class CameraProxyImpl
        implements CameraController,
        CameraListeners.ExposureCallback,
        CameraListeners.FaceDetectionCallback,
        CameraListeners.SettingsCallback,
        RecorderHolder.RecorderListener {
    private static final String TAG = "CP";

    /**
     * Capture type given to every burst's settings in takeBurst.
     */
    private static final CameraCapabilities.CaptureRequestType STILL_CAPTURE_TYPE =
            CameraCapabilities.CaptureRequestType.STILL_CAPTURE;

    /**
     * Bound to the main looper. All delegate listeners registered in onCameraOpened run on it, and
     * it carries the posted preview-stage steps, the deferred panorama failure and the HDR memory
     * report.
     */
    private final Handler mainHandler;
    private final CaptureProcessingTarget captureSaver;
    private final CameraApi cameraFactory;
    private final CameraPreviewStateMachine stateMachine;
    private final CameraOpener sessionController;
    private final PreviewConfigurable previewConfigurable;
    private final int sensorOrientation;
    private final AudioManager audioManager;
    /**
     * Notified by setReady only when readiness actually changes: onFocusShown on becoming ready,
     * onFocusHidden on dropping back.
     */
    private final ListenerList<FocusListener> readyListeners =
            new ListenerList<>();
    private final ShutterListener shutterListener;
    private final RecordingListener recordingListener;
    private final BurstListener burstListener;
    private final PanoramaListener panoramaListener;
    private final LowLightCaptureListener lowLightListener;
    private final HdrCaptureListener hdrListener;
    private final PreviewListener previewListener;
    /**
     * Shared file namer: it supplies the output path for recordings that have no Uri, the last
     * video and image paths for the finished video task, and deletes the last file when recording
     * fails.
     */
    private final CaptureFileNamer storage = CaptureFileNamer.getInstance();
    /**
     * Distinct facings found by initializeCameraIds, in camera-id order. onCameraOpenFailure
     * removes a facing that fails to open, and the settings provider receives this list.
     */
    private final List<CameraFacing> cameraIds = new ArrayList<>();
    private CameraDelegate cameraDelegate;
    /**
     * First focus-callback slot, written by setCameraListener and cleared by removeCameraListener.
     */
    private WeakReference<CameraListeners.FocusCallback> focusListenerRef;
    /**
     * Second focus-callback slot, filled by clearCameraListener when it is empty or its referent
     * was collected.
     */
    private WeakReference<CameraListeners.FocusCallback> focusListenerRef2;
    private WeakReference<CameraListeners.FocusCallback> focusListenerRef3;
    private CameraFacing cameraFacing = CameraFacing.BACK;
    /**
     * Facing of the camera that is currently open, or NONE after onCameraClosed;
     * SettingsFrameListener uses it to flag frames from the front camera.
     */
    private CameraFacing previousFacing = CameraFacing.NONE;
    private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_4_3;
    /**
     * Null only until the constructor's resetCameraState sets it to CLOSED; it then moves through
     * OPENING, OPEN and CLOSING.
     */
    private CameraController.CameraState cameraState;
    private final CameraSettings settings = new CameraSettings();
    private WeakReference<StorageListener> faceListenerRef;
    /**
     * Mode in effect when a burst started; every terminal BurstListener callback restores
     * captureMode from it.
     */
    private CaptureMode previousCaptureMode;
    private CaptureMode captureMode = CaptureMode.IMAGE_JPG;
    /**
     * Starts at 16:9 and is overwritten by updateVideoSize when the picked video size's ratio
     * differs from it by more than 0.001.
     */
    private float videoAspectRatio = 1.7777778f;
    /**
     * Requested video quality; the quality actually used is appliedVideoQuality, which
     * updateVideoSize may replace with a fallback.
     */
    private CameraCapabilities2.VideoQuality videoQuality =
            CameraCapabilities2.VideoQuality.QUALITY_1080P;
    private CameraCapabilities2.VideoQuality appliedVideoQuality =
            videoQuality;
    private CameraCapabilities2.HighSpeedMode highSpeedMode =
            CameraCapabilities2.HighSpeedMode.HIGH_SPEED_OFF;
    private FrameRate speedSetting = FrameRate.SPEED_30;
    private int displayOrientation = 0;
    private Size videoSize;
    /**
     * Image format for bursts. It is null until cameraOpenedInternal picks one, and
     * resetCameraState clears it again, so takeBurst refuses to start while it is null.
     */
    private Integer burstFormat;
    /**
     * Cached from the capabilities in cameraOpenedInternal; takeBurst only logs it and passes its
     * own fixed rate of 8.0 to the burst settings.
     */
    private float burstFrameRate = 8.0f;
    private ListenerList<CaptureListener> captureListeners = new ListenerList<>();
    private boolean ready;
    /**
     * This flag, lowLightIso, flashEnabled, currentExposureTime and operatingMode are reset to
     * their defaults by setReady(false).
     */
    private boolean isoLowForHdr = false;
    private boolean lowLightIso = false;
    private boolean muted = false;
    private boolean flashEnabled = true;
    private float currentExposureTime = 0.0f;
    private CameraListeners.IlluminationMode operatingMode = CameraListeners.IlluminationMode.NORMAL;
    private boolean faceDetectionEnabled;
    /**
     * Last state reported by the delegate; lockFocus ignores a lock request while it is
     * SAF_SCANNING or SAF_FOCUSED.
     */
    private CameraListeners.FocusState focusState = CameraListeners.FocusState.INACTIVE;
    private WeakReference<ModeListener> modeListenerRef;
    private WeakReference<OrientationListener> previewProviderCallbackRef;
    private WeakReference<MotionCallback> settingsProviderRef;
    private WeakReference<PreviewSurface> previewProviderRef;
    /**
     * A new preview surface held back while another is in use; onCameraOpened or
     * cameraOpenedInternal moves it into previewProviderRef.
     */
    private WeakReference<PreviewSurface> nextPreviewProviderRef;
    /**
     * Encoder choice passed, together with the hardware encoder instance, to every JPEG
     * post-capture task.
     */
    private JpegEncoder jpegQuality = JpegEncoder.getDefault();
    /**
     * Callbacks of the capture in flight, one field per kind. A start method sets one and the
     * matching listener reads it and sets it back to null when it ends, so at most one capture of
     * each kind is tracked.
     */
    private VideoCaptureRequest videoCallback;
    private Capture pictureCallback;
    private Capture videoSnapshotCallback;

    /**
     * Stays null until EncoderInitTask finishes on the main thread, which is why its uses check
     * for null before releasing buffers.
     */
    private HwJpegEncoder jpegEncoder;

    private boolean videoStabilization = false;
    private boolean waterMaskEnabled = false;
    /**
     * Set when applyCameraSettings switches the recording hint from false to true, and cleared
     * once applyCameraParameters has also pushed the video settings successfully, or when the mode
     * leaves VIDEO.
     */
    private boolean pendingVideoSettings = false;
    private BurstCapture burstCallback;
    private PanoramaCapture panoramaCallback;
    private Capture hdrCallback;
    private Capture lowLightCallback;
    private boolean faceDetectionSettingOn = true;
    private boolean faceDetected = false;
    /**
     * Open only while recording to a content Uri; closeVideoDescriptor closes it when a video
     * capture finishes or fails to start.
     */
    private ParcelFileDescriptor videoFileDescriptor;
    private ShaderFilter filterEffect;
    /**
     * True from notifyCaptureStarted until onCaptureFinished; cancelPendingCapture does nothing
     * unless it is set.
     */
    private boolean captureInProgress;
    private WeakReference<CameraController.RecordingListener> stageListenerRef;
    /**
     * Last sensitivity delivered to onExposureInfo while an orientation listener was registered.
     * Capture tasks copy it into their exposure info; it is reset to 0 when a preview starts and
     * when the listener is removed.
     */
    private int reportedSensitivity;

    /**
     * Wires the collaborators: the opener reports open results to this object, the state machine
     * drives this object, and the preview configurable gets this object as its listener. The
     * encoder loads in the background, and the camera state begins as CLOSED.
     */
    public CameraProxyImpl(
            CameraApi cameraFactory,
            CaptureProcessingTarget captureSaver,
            PreviewConfigurable previewConfigurable,
            Handler backgroundHandler_camera,
            int sensorOrientation,
            AudioManager audioManager) {
        this.cameraFactory = cameraFactory;
        // The auto-scene-mode switch in ModeConverter is set once from the API version of the
        // factory, before any settings are converted.
        ModeConverter.setUseAutoSceneMode(isCamera1Api());
        mainHandler = new Handler(Looper.getMainLooper());
        this.captureSaver = captureSaver;
        sessionController = new CameraOpener(cameraFactory,
                backgroundHandler_camera, this);
        stateMachine = new CameraPreviewStateMachine(this);
        this.previewConfigurable = previewConfigurable;
        this.previewConfigurable.setListener(this);
        this.sensorOrientation = sensorOrientation;
        this.audioManager = audioManager;
        this.shutterListener = new ShutterListener();
        this.recordingListener = new RecordingListener();
        this.burstListener = new BurstListener();
        this.panoramaListener = new PanoramaListener();
        this.lowLightListener = new LowLightCaptureListener();
        this.hdrListener = new HdrCaptureListener();
        this.previewListener = new PreviewListener();
        // Runs asynchronously, so captures that start before it completes are built with a null
        // hardware encoder.
        new EncoderInitTask().execute(new Void[0]);

        resetCameraState();
    }

    @Override
    public void initializeCameraIds() {
        cameraFactory.initialize();

        String[] cameraIds = cameraFactory.getCameraIdList();
        Logger.debug(TAG, " cameraIds: " + Arrays.toString(cameraIds));
        if (cameraIds != null) {
            for (String id : cameraIds) {
                CameraFacing cameraFacing = getFacingForCameraId(id);
                if (cameraFacing != null && cameraFacing != CameraFacing.NONE) {
                    if (!this.cameraIds.contains(cameraFacing)) {
                        this.cameraIds.add(cameraFacing);
                    }
                }
            }

            // If the current facing is not among the found ones, the first found facing takes its
            // place; a null id list or an empty result leaves the facing unchanged.
            if (!this.cameraIds.contains(cameraFacing) && !this.cameraIds.isEmpty()) {
                cameraFacing = this.cameraIds.get(0);
            }
        }
    }

    public boolean isCameraOpen() {
        return cameraState == CameraState.OPEN;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public boolean isCamera1Api() {
        return cameraFactory.getApiVersion() == CameraApi.CameraApiVersion.CAM_API_CAMERA1;
    }

    /**
     * Listeners are notified only on a real change. Null entries found during the loop are
     * compacted afterwards. Dropping to not-ready resets the HDR and low-light ISO flags, flash,
     * exposure time, illumination mode and focus state to their defaults.
     */
    private void setReady(boolean ready) {
        Logger.info(TAG, "4289520 CameraProxyImpl:setReady: " + ready);
        if (ready != this.ready) {
            this.ready = ready;

            boolean hasEmpty = false;
            for (FocusListener listener : readyListeners) {
                if (listener != null) {
                    if (this.ready) {
                        listener.onFocusShown();
                    } else {
                        listener.onFocusHidden();
                    }
                } else {
                    hasEmpty = true;
                }
            }

            if (hasEmpty) {
                readyListeners.purgeCollected();
            }

            if (!this.ready) {
                isoLowForHdr = false;
                lowLightIso = false;
                flashEnabled = true;
                currentExposureTime = 0.0f;

                operatingMode = CameraListeners.IlluminationMode.NORMAL;
                focusState = CameraListeners.FocusState.INACTIVE;
            }
        }
    }

    @Override
    public boolean supportsFacing(CameraFacing cameraFacing) {
        boolean changed = false;
        if (cameraFacing != this.cameraFacing) {
            changed = true;
            this.cameraFacing = cameraFacing;
            stateMachine.requestRestart();
        }
        return changed;
    }

    @Override
    public void setZoom(float zoomRatio) {
        if (settings.setZoomLevel(zoomRatio)) {
            Logger.debug(TAG, "setZoom: " + String.valueOf(zoomRatio));
            applyCameraSettings(settings);
        }
    }

    /**
     * Clears the metering and focus areas by passing an empty rectangle for both, with every lock
     * flag off. Traced through applyFocusAndExposureAreas: no metering area, AE lock off, focus
     * mode continuous for the current capture mode, and cancelAutoFocus, unless muted, in which
     * case nothing is changed.
     */
    private void resetExposureArea() {
        Rect rect = new Rect(0, 0, 0, 0);
        applyFocusAndExposureAreas(rect, rect, true, false, false, false);
    }

    @Override
    public void setAeAwbLock(boolean locked) {
        Logger.debug(TAG, "setAutoExposureAutoWhiteBalanceLock: " + locked);

        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            params.setAeLock(locked);
            params.setAwbLock(locked);
            applyCameraParameters(params);
        }
    }

    @Override
    public void setFocusAreas(Rect focusArea, Rect exposureArea, boolean isDriveLeft, boolean locked) {
        applyFocusAndExposureAreas(focusArea, exposureArea, isDriveLeft, false, true, locked);
    }

    @Override
    public void setMeteringAreas(Rect focusArea, Rect exposureArea, boolean isDriveLeft, boolean locked) {
        applyFocusAndExposureAreas(focusArea, exposureArea, isDriveLeft, locked, false, false);
    }

    @Override
    public Rect mapFocusRect(Rect touch) {
        Rect mapped = new Rect(0, 0, 0, 0);
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                CameraParameters.MeteringArea area = toCameraArea(touch, params);
                if (area != null) {
                    mapped = area.rect;
                }
            }
        }

        return mapped;
    }

    /**
     * Writes AE lock, metering areas and focus mode into the current parameters, sends them when
     * either part changed, and then triggers or cancels autofocus. The flag names describe their
     * effects: applyFocusLock keeps continuous focus on a non-empty area, forceFocus lets a muted
     * camera proceed and forces AUTO focus mode, and applyExposureLocks becomes the AE lock.
     * isDriveLeft is handed to autoFocus.
     */
    private void applyFocusAndExposureAreas(
            Rect focusArea,
            Rect exposureArea,
            boolean isDriveLeft,
            boolean applyFocusLock,
            boolean forceFocus,
            boolean applyExposureLocks) {
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                boolean exposureChange = false;
                boolean forceAutoFocus = false;
                // While muted, only forced requests go on, and those always use AUTO focus mode
                // and an explicit autoFocus.
                if (muted) {
                    if (!forceFocus) {
                        return;
                    }
                    forceAutoFocus = true;
                }

                List<CameraParameters.MeteringArea> exposureAreas = null;
                // When both exposure time and ISO are non-zero, exposure is manual: the AE lock is
                // turned off and no metering area is written, but the parameters are still sent.
                if (params.getExposureTime() != 0.0 && params.getIso() != 0) {
                    // manual exposure time and iso take precedence over metering areas
                    applyExposureLocks = false;
                    exposureChange = true;
                } else if (exposureArea != null
                        && captureMode != CaptureMode.VIDEO
                        && captureMode != CaptureMode.PANORAMA) {
                    // A non-null exposure area counts as a change even when it is empty, so an
                    // empty area clears earlier metering areas and the lock on the camera. VIDEO
                    // and PANORAMA skip this branch and also unlock.
                    exposureChange = true;
                    Logger.debug(TAG, "setExposureArea: " + exposureArea);

                    if (!exposureArea.isEmpty()) {
                        CameraParameters.MeteringArea area = toCameraArea(exposureArea, params);
                        exposureAreas = new ArrayList<>();
                        exposureAreas.add(area);
                        exposureChange = true;
                    } else {
                        applyExposureLocks = false;
                    }
                } else {
                    applyExposureLocks = false;
                }

                // Both are written on every path, so any path that leaves exposureAreas null
                // removes metering areas set earlier.
                params.setAeLock(applyExposureLocks);
                params.setMeteringAreas(exposureAreas);

                boolean focusChange;
                // Focus is touched only for a non-null area on a camera that supports AUTO focus;
                // otherwise only the exposure part can be sent.
                if (focusArea != null && supportsAutoFocus()) {
                    Logger.debug(TAG, "setFocusArea: " + focusArea);

                    if (focusArea.isEmpty()) {
                        params.setFocusAreas(null);

                        if (forceAutoFocus) {
                            params.setFocusMode(CameraCapabilities.FocusMode.AUTO);
                            focusChange = true;
                        } else {
                            params.setFocusMode(captureMode == CaptureMode.VIDEO
                                    ? CameraCapabilities.FocusMode.CONTINUOUS_VIDEO
                                    : CameraCapabilities.FocusMode.CONTINUOUS_PICTURE);
                            focusChange = true;
                        }
                    } else {
                        CameraParameters.MeteringArea area = toCameraArea(focusArea, params);
                        List<CameraParameters.MeteringArea> focusAreas = new ArrayList<>();
                        focusAreas.add(area);
                        params.setFocusAreas(focusAreas);

                        if (forceAutoFocus) {
                            params.setFocusMode(CameraCapabilities.FocusMode.AUTO);
                            focusChange = true;
                        } else if (!applyFocusLock) {
                            params.setFocusMode(CameraCapabilities.FocusMode.AUTO);
                            focusChange = true;
                        } else {
                            params.setFocusMode(captureMode == CaptureMode.VIDEO
                                    ? CameraCapabilities.FocusMode.CONTINUOUS_VIDEO
                                    : CameraCapabilities.FocusMode.CONTINUOUS_PICTURE);
                            focusChange = true;
                        }
                    }
                } else {
                    focusChange = false;
                }

                // Parameters are sent before autofocus is triggered, so the trigger runs with the
                // new focus mode and areas.
                if (focusChange || exposureChange) {
                    applyCameraParameters(params);
                }

                // The trigger depends on the request. A forced request always calls autoFocus, an
                // empty area cancels autofocus, and a non-empty area calls autoFocus unless the
                // focus lock is set without isDriveLeft. For example, setMeteringAreas(r, r,
                // false, true) leaves continuous focus running and triggers nothing.
                if (focusChange) {
                    if (forceAutoFocus) {
                        cameraDelegate.autoFocus(isDriveLeft);
                    } else if (focusArea.isEmpty()) {
                        cameraDelegate.cancelAutoFocus();
                    } else if (!applyFocusLock || isDriveLeft) {
                        cameraDelegate.autoFocus(isDriveLeft);
                    }
                }
            }
        }
    }

    @Override
    public boolean lockFocus(boolean lockFocus, boolean autoFocus, boolean autoFocusForce, boolean force) {
        boolean changed = false;
        Logger.debug(TAG, "lockFocus: " + lockFocus + "," + autoFocus + "," + autoFocusForce + "," + force);

        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null && supportsAutoFocus() && !muted) {
                if (lockFocus) {
                    if (focusState == CameraListeners.FocusState.SAF_SCANNING
                            || focusState == CameraListeners.FocusState.SAF_FOCUSED) {
                        Logger.debug(TAG, "lockFocus ignored, already " + focusState);
                        return changed;
                    }

                    if (autoFocus) {
                        params.setFocusMode(CameraCapabilities.FocusMode.AUTO);
                        applyCameraParameters(params);
                    }

                    CameraCapabilities.FlashMode fm = params.getFlashMode();
                    if (fm != null
                            && fm != CameraCapabilities.FlashMode.OFF
                            && fm != CameraCapabilities.FlashMode.NO_FLASH) {
                        cameraDelegate.autoFocus(force);
                    } else {
                        cameraDelegate.autoFocus(force);
                    }
                } else {
                    if (autoFocusForce) {
                        params.setFocusMode(CameraCapabilities.FocusMode.MANUAL);
                        applyCameraParameters(params);
                    } else if (autoFocus) {
                        params.setFocusMode(captureMode == CaptureMode.VIDEO
                                ? CameraCapabilities.FocusMode.CONTINUOUS_VIDEO
                                : CameraCapabilities.FocusMode.CONTINUOUS_PICTURE);
                        applyCameraParameters(params);
                    }

                    cameraDelegate.cancelAutoFocus();
                }
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean supportsAutoFocus() {
        return cameraDelegate != null
                ? cameraDelegate.getCapabilities().supportsFocusMode(CameraCapabilities.FocusMode.AUTO)
                : false;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void applySettings(CameraCapabilities.FocusMode focusMode, boolean isDriving, boolean applyImmediate) {
        if (cameraDelegate != null) {
            if (focusMode == CameraCapabilities.FocusMode.CONTINUOUS_PICTURE
                    && captureMode == CaptureMode.VIDEO) {
                focusMode = CameraCapabilities.FocusMode.CONTINUOUS_VIDEO;
            } else if (focusMode == CameraCapabilities.FocusMode.CONTINUOUS_VIDEO
                    && captureMode != CaptureMode.VIDEO) {
                focusMode = CameraCapabilities.FocusMode.CONTINUOUS_PICTURE;
            }

            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                if (params.getFocusMode() != focusMode) {
                    Logger.debug(TAG, "setFocusMode: " + focusMode);

                    params.setFocusMode(focusMode);

                    // clear metering and focus areas when switching to manual focus
                    if (focusMode == CameraCapabilities.FocusMode.MANUAL
                            && isDriving) {
                        params.setMeteringAreas(null);
                        params.setAeLock(false);
                        params.setFocusAreas(null);
                    }

                    // apply to camera
                    if (applyImmediate) {
                        applyCameraParameters(params);
                    }
                }
            }
        }
    }

    @Override
    public CameraCapabilities.FocusMode getFocusMode() {
        return cameraDelegate != null
                ? cameraDelegate.getParameters().getFocusMode()
                : null;
    }

    @Override
    public void setFocusPosition(double position) {
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                if (params.getFocusPosition() != position) {
                    Logger.debug(TAG, "setManualFocusPosition: " + position);

                    params.setFocusPosition(position);
                    applyCameraParameters(params);
                }
            }
        }
    }

    @Override
    public double getFocusPosition() {
        return cameraDelegate != null
                ? cameraDelegate.refreshParameters().getFocusPosition()
                : -1.0;
    }

    @Override
    public void setWhiteBalance(CameraCapabilities.WhiteBalance mode, boolean apply) {
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                if (params.getWhiteBalance() != mode) {
                    Logger.debug(TAG, "setWhiteBalanceMode: " + mode);

                    params.setWhiteBalance(mode);
                    if (apply) {
                        applyCameraParameters(params);
                    }
                }
            }
        }
    }

    @Override
    public void setWhiteBalanceTemperature(int temperature) {
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                if (params.getWhiteBalanceTemperature() != temperature) {
                    Logger.debug(TAG, "setWhiteBalanceTemperature: " + temperature);

                    params.setWhiteBalanceTemperature(temperature);
                    applyCameraParameters(params);
                }
            }
        }
    }

    /**
     * Converts the stops to an exposure index through the capabilities. It writes only when the
     * index changes, so values that round to the same index are not sent.
     */
    @Override
    public void setExposureCompensation(double exposureStops) {
        if (cameraDelegate != null) {
            CameraCapabilities capabilities =
                    cameraDelegate.getCapabilities();
            int index = capabilities.getExposureIndex(exposureStops);

            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                if (params.getExposureIndex() != index) {
                    Logger.debug(TAG, "setExposure index: " + index);
                    params.setExposureIndex(index);
                    applyCameraParameters(params);
                }
            }
        }
    }

    @Override
    public void setIso(int iso) {
        if (cameraDelegate != null) {
            CameraCapabilities capabilities =
                    cameraDelegate.getCapabilities();
            if (capabilities.supportsExposureMode(CameraCapabilities.ExposureMode.ISO)) {
                CameraParameters params = cameraDelegate.getParameters();
                if (params != null) {
                    if (params.getIso() != iso) {
                        Logger.debug(TAG, "setManualIsoValue: " + iso);

                        params.setIso(iso);
                        if (params.getExposureTime() != 0.0 && iso != 0) {
                            params.setMeteringAreas(null);
                            params.setAeLock(false);
                        }
                        applyCameraParameters(params);
                    }
                }
            }
        }
    }

    @Override
    public double getExposureTime() {
        return cameraDelegate != null
                ? cameraDelegate.getParameters().getExposureTime()
                : -1.0;
    }

    @Override
    public int getIso() {
        return cameraDelegate != null
                ? cameraDelegate.getParameters().getIso()
                : -1;
    }

    @Override
    public void setExposureTime(double exposureTime) {
        if (cameraDelegate != null) {
            CameraCapabilities capabilities =
                    cameraDelegate.getCapabilities();
            if (capabilities.supportsExposureMode(CameraCapabilities.ExposureMode.EXPOSURE_TIME)) {
                CameraParameters params = cameraDelegate.getParameters();
                if (params != null) {
                    if (params.getExposureTime() != exposureTime) {
                        Logger.debug(TAG, "setManualExposureTime: " + exposureTime);

                        params.setExposureTime(exposureTime);
                        if (exposureTime != 0.0 && params.getIso() != 0) {
                            params.setMeteringAreas(null);
                            params.setAeLock(false);
                        }
                        applyCameraParameters(params);
                    }
                }
            }
        }
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        boolean changed = false;
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            refreshPreviewSize();
            changed = true;
        }
        return changed;
    }

    @Override
    public void setPictureOptions(JpegQuality jpegQuality) {
        settings.setPictureOptions(jpegQuality);
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            if (params != null) {
                params.setJpegQuality(jpegQuality.getValue());
                applyCameraParameters(params);
            }
        }
    }

    /**
     * Recomputes the preview size and asks the state machine for a preview restart; it does
     * nothing while the camera is not open.
     */
    private void refreshPreviewSize() {
        if (isCameraOpen()) {
            updatePreviewSize();
            stateMachine.requestRestartPreview();
        }
    }

    public void setDesiredVideoQuality(
            CameraCapabilities2.VideoQuality videoQuality) {
        Logger.info(TAG, "setDesiredVideoQuality " + videoQuality);
        if (videoQuality != this.videoQuality) {
            this.videoQuality = videoQuality;
            updateVideoSize();

            if (captureMode == CaptureMode.VIDEO) {
                refreshPreviewSize();
            }
        }
    }

    /**
     * Chooses the video quality and size. The requested quality is used if the camera supports it;
     * otherwise the supported quality with the tallest video size is used. For example, supported
     * {720P: 1280x720, 1080P: 1920x1080} with 4K requested gives 1080P. An empty or null set
     * reports ResourcesUnavailable and keeps the previous size.
     */
    private void updateVideoSize() {
        CameraCapabilities2 capabilities = getVideoCapabilities();
        if (capabilities != null) {
            Set<CameraCapabilities2.VideoQuality> videoQualities = capabilities.getSupportedQualities();
            if (videoQualities == null || videoQualities.size() == 0) {
                Logger.error(TAG, "no supported video quality");
                ErrorNotifier.reportMajor(
                        com.garrobex.camera.application.coordination.ErrorCode.ResourcesUnavailable);
            } else {
                CameraCapabilities2.VideoQuality pick = videoQuality;
                Size pickedVideoSize = null;
                if (videoQualities.contains(videoQuality)) {
                    pickedVideoSize = capabilities.getVideoSize(videoQuality);
                } else {
                    pick = null;
                    // fall back to the quality with the largest video height
                    for (CameraCapabilities2.VideoQuality candidate :
                            videoQualities) {
                        Size videoSize = capabilities.getVideoSize(candidate);
                        // The first candidate seeds the pick; later candidates replace it only
                        // with a non-null, strictly taller size.
                        if (pickedVideoSize == null
                                || (videoSize != null
                                && videoSize.getHeight() > pickedVideoSize.getHeight())) {
                            pick = candidate;
                            pickedVideoSize = videoSize;
                        }
                    }
                }

                Logger.info(TAG, "setting video size for quality: " + pick);
                appliedVideoQuality = pick;
                videoSize = pickedVideoSize;

                // Only a real change in shape restarts the preview: 1920x1080 gives 1.7777778,
                // equal to the default ratio, while 1440x1080 gives 1.3333 and triggers a refresh.
                float newVideoAspectRatio =
                        (float) videoSize.getWidth()
                                / videoSize.getHeight();
                float videoAspectRatioDiff =
                        Math.abs(newVideoAspectRatio - videoAspectRatio);
                if (videoAspectRatioDiff > 0.001) {
                    videoAspectRatio = newVideoAspectRatio;
                    refreshPreviewSize();
                }
            }
        }
    }

    /**
     * Decides whether face detection and face overlays are allowed. In VIDEO it needs device
     * support for face detection during video. It is never allowed in PANORAMA on the back camera,
     * never while muted, and never when setFaceDetectionSetting(false) was called.
     */
    @Override
    public boolean isFaceDetectionAllowed() {
        return (DeviceInfo.isMercury()
                || captureMode != CaptureMode.VIDEO)
                && (captureMode != CaptureMode.PANORAMA
                || cameraFacing != CameraFacing.BACK)
                && !muted
                && faceDetectionSettingOn;
    }

    @Override
    public void setCaptureMode(CaptureMode mode) {
        CaptureMode prevMode = captureMode;
        captureMode = mode;

        if (prevMode == CaptureMode.VIDEO) {
            resetTorchForVideoMode();
        }
        if (needsPreviewRestart(mode, prevMode)) {
            refreshPreviewSize();
        } else {
            applyCameraSettings(settings);
        }
        if (captureMode == CaptureMode.VIDEO
                || captureMode == CaptureMode.PANORAMA) {
            if (jpegEncoder != null) {
                jpegEncoder.releaseBuffers();
            }
        }
    }

    /**
     * Returns true when the mode changes and either side is VIDEO or PANORAMA. For example,
     * IMAGE_JPG to BURST gives false, and PANORAMA to IMAGE_JPG gives true.
     */
    private boolean needsPreviewRestart(CaptureMode newMode, CaptureMode prevMode) {
        boolean needsRestart = false;
        if (newMode != prevMode) {
            if (newMode == CaptureMode.VIDEO) {
                needsRestart = true;
            } else if (newMode == CaptureMode.PANORAMA) {
                needsRestart = true;
            } else if (prevMode == CaptureMode.VIDEO) {
                needsRestart = true;
            } else if (prevMode == CaptureMode.PANORAMA) {
                needsRestart = true;
            }
        }
        return needsRestart;
    }

    @Override
    public boolean isBackCamera() {
        return cameraFacing == CameraFacing.BACK;
    }

    @Override
    public void setCameraFacing(CameraFacing cameraFacing) {
        this.cameraFacing = cameraFacing;
        stateMachine.requestStart();
    }

    @Override
    public void setCameraConfig(CameraParameters.CameraConfig muteConfig) {
        muteConfig.stateCallback = previewListener;
        cameraFactory.configure(muteConfig);
    }

    @Override
    public void reset() {
        if (cameraState != CameraState.CLOSED) {
            stateMachine.requestStop();
            sessionController.cancel();
        }
    }

    @Override
    public void openCamera() {
        cameraState = CameraState.OPENING;
        LatencyLogger.logCameraOpened(cameraFacing.name());
        sessionController.open(getCameraIdForFacing(cameraFacing));
    }

    /**
     * FRONT maps to the front id; every other facing, including NONE, maps to the back id.
     */
    private String getCameraIdForFacing(CameraFacing cameraFacing) {
        String id;
        switch (cameraFacing) {
            case FRONT:
                id = cameraFactory.getFrontCameraId();
                break;
            default:
                id = cameraFactory.getBackCameraId();
                break;
        }
        return id;
    }

    private CameraFacing getFacingForCameraId(String cameraId) {
        CameraFacing cameraFacing = CameraFacing.NONE;
        if (cameraId.equals(cameraFactory.getFrontCameraId())) {
            cameraFacing = CameraFacing.FRONT;
        } else if (cameraId.equals(cameraFactory.getBackCameraId())) {
            cameraFacing = CameraFacing.BACK;
        }
        return cameraFacing;
    }

    @Override
    public void closeCamera() {
        setReady(false);
        sessionController.cancel();

        if (previewListener.isPreviewActive()) {
            previewListener.stopPreview();
        } else if (cameraDelegate != null) {
            cameraState = CameraState.CLOSING;
            cameraFactory.closeCamera(cameraDelegate.getId(), mainHandler,
                    (CameraListeners.TagCallback) this);
            cameraDelegate = null;
        } else {
            Logger.warn(TAG, "stopCameraInternal camera not open!");
        }
    }

    @Override
    public boolean applySettings() {
        if (previewProviderRef != null) {
            PreviewSurface previewProvider = previewProviderRef.get();
            if (previewProvider != null) {
                return previewProvider.isReady();
            }
        }
        return false;
    }

    @Override
    public void restartPreview() {
        previewListener.stopPreview();
    }

    @Override
    public void startPreview(Object tag) {
        previewListener.startPreview(tag);
    }

    @Override
    public void stopPreview() {
        previewListener.stopPreview();
    }

    @Override
    public void stopPreviewSilently() {
        previewListener.stopPreviewSilently();
    }

    @Override
    public boolean takeVideoSnapshot(Capture callback) {
        boolean result = false;
        com.garrobex.camera.application.coordination.ErrorCode errorCode;
        if (cameraDelegate != null
                && captureMode == CaptureMode.VIDEO
                && (stateMachine.isState(CameraPreviewStateMachine.CameraPreviewState.CAPTURING)
                || stateMachine.isState(CameraPreviewStateMachine.CameraPreviewState.READY))) {
            if (captureSaver.canCapture(CaptureMode.IMAGE_JPG, false)) {
                Logger.debug(TAG, "takeVideoSnapshot");
                videoSnapshotCallback = callback;
                HwJpegEncoder.lockEncoder();
                cameraDelegate.takePicture();
                return true;
            }
            errorCode = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
            Logger.error(TAG, "NotEnoughMemory for video snapshot");
        } else {
            errorCode = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
            Logger.warn(TAG, "takeVideoSnapshot skipped in state: " + cameraState);
        }

        if (callback != null) {
            callback.onCaptureFailed(errorCode);
        }
        return result;
    }

    //
    // POST CAPTURE
    //

    private boolean isFilterActive() {
        return filterEffect != null && filterEffect.getValue() != 0;
    }

    @Override
    public CameraController.ErrorCode takePicture(Capture callback, boolean isFlashOn) {
        callback.setMirrored(!isBackCamera() && faceDetected && faceDetectionEnabled);
        CameraController.ErrorCode result;
        com.garrobex.camera.application.coordination.ErrorCode warning;
        if (cameraDelegate != null && stateMachine.isReady()) {
            if (captureSaver.canCapture(CaptureMode.IMAGE_JPG, isFilterActive())) {
                Logger.debug(TAG, "takePicture");
                pictureCallback = callback;
                HwJpegEncoder.lockEncoder();
                PerfTracer.beginSection(PerfEvent.CAPTURE_START);
                cameraDelegate.takePicture();
                notifyCaptureStarted(callback);
                return CameraController.ErrorCode.NO_ERROR;
            }
            warning = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
            result = CameraController.ErrorCode.MEMORY_ERROR;
            Logger.error(TAG, "NotEnoughMemory for picture");
        } else {
            Logger.error(TAG, "takePicture skipped state: " + stateMachine.getState());
            warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureSkipped;
            result = CameraController.ErrorCode.STATE_ERROR;
        }

        if (callback != null) {
            if (warning == com.garrobex.camera.application.coordination.ErrorCode.CaptureSkipped) {
                callback.onCaptureSkipped(warning);
            } else {
                callback.onCaptureFailed(warning);
            }
        }
        return result;
    }

    @Override
    public CameraController.ErrorCode takeLowLightPicture(Capture callback) {
        Logger.debug(TAG, "takeLowLightPicture");

        callback.setMirrored(!isBackCamera() && faceDetected && faceDetectionEnabled);
        CameraController.ErrorCode result;
        com.garrobex.camera.application.coordination.ErrorCode warning;
        if (cameraDelegate != null && stateMachine.isReady()) {
            if (captureSaver.canCapture(CaptureMode.LOW_LIGHT, isFilterActive())) {
                // The zoom and watermark flag are copied into the low-light settings object from
                // the delegate before it is started.
                ZoomLevel zoom = cameraDelegate.getLowLightSettings();
                zoom.setZoom(settings.getZoom());
                // the composer stamps the watermark itself
                zoom.setActive(settings.isWaterMaskEnabled());

                HwJpegEncoder.lockEncoder();
                if (cameraDelegate.startLowLight(zoom)) {
                    lowLightCallback = callback;
                    notifyCaptureStarted(callback);
                    return CameraController.ErrorCode.NO_ERROR;
                }
                warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
                result = CameraController.ErrorCode.GENERAL_ERROR;
                HwJpegEncoder.unlockEncoder();
            } else {
                warning = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
                result = CameraController.ErrorCode.MEMORY_ERROR;
                Logger.error(TAG, "NotEnoughMemory for low light");
            }
        } else {
            Logger.error(TAG, "takeLowLightPicture skipped state: " + stateMachine.getState());
            warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureSkipped;
            result = CameraController.ErrorCode.STATE_ERROR;
        }

        if (callback != null) {
            switch (warning) {
                case NotEnoughMemoryForCapture:
                    break;
                case CaptureSkipped:
                    callback.onCaptureSkipped(warning);
                    break;
                default:
                    callback.onCaptureFailed(warning);
                    break;
            }
        }
        return result;
    }


    @Override
    public CameraController.ErrorCode takeHdrPicture(Capture callback,
                                                       HdrDecision capture,
                                                       boolean hdrOn) {
        Logger.debug(TAG, "takeHdrPicture " + capture);

        callback.setMirrored(!isBackCamera() && faceDetected && faceDetectionEnabled);
        CameraController.ErrorCode result;
        com.garrobex.camera.application.coordination.ErrorCode warning;
        if (cameraDelegate != null && stateMachine.isReady()) {
            SensorCapabilities params = cameraDelegate.getHdrSettings();
            params.setZoom(settings.getZoom());
            params.updateWaterMaskEnabled(settings.isWaterMaskEnabled());

            // One exposure step in EV from the HDR settings; the tables below are multiples of it.
            double zeroEvStep = params.getEvStep();
            Double[] values = new Double[3];

            // On the front camera the first two frames are always 0 EV. Only the third frame goes
            // up or down by one step, depending on the mode, flash and the low-light ISO flag.
            if (cameraFacing == CameraFacing.FRONT) {
                switch (capture) {
                    case USE_DECREASED_EV:
                        values[0] = 0.0;
                        values[1] = 0.0;
                        values[2] = -zeroEvStep;
                        break;
                    case USE_INCREASED_EV:
                        values[0] = 0.0;
                        values[1] = 0.0;
                        values[2] = zeroEvStep;
                        break;
                    case USE_NORMAL_EV:
                        if (hdrOn && !isLowLightIso()) {
                            values[0] = 0.0;
                            values[1] = 0.0;
                            values[2] = zeroEvStep;
                        } else {
                            values[0] = 0.0;
                            values[1] = 0.0;
                            values[2] = -zeroEvStep;
                        }
                        break;
                    default:
                        if (!isLowLightIso()) {
                            values[0] = 0.0;
                            values[1] = 0.0;
                            values[2] = zeroEvStep;
                        } else {
                            values[0] = 0.0;
                            values[1] = 0.0;
                            values[2] = -zeroEvStep;
                        }
                        break;
                }
            } else {
                // Back camera: the first frame is 0 EV. DECREASED and INCREASED add one frame a
                // step down or up and leave the third entry null, so only two frames are taken.
                // For example, with a step of 1.0, USE_NORMAL_EV gives [0, -1, +1] and
                // USE_DECREASED_EV gives [0, -1]. Other decisions use fixed values of -1.0 and
                // +1.0.
                switch (capture) {
                    case USE_DECREASED_EV:
                        values[0] = 0.0;
                        values[1] = -zeroEvStep;
                        break;
                    case USE_INCREASED_EV:
                        values[0] = 0.0;
                        values[1] = zeroEvStep;
                        break;
                    case USE_NORMAL_EV:
                        values[0] = 0.0;
                        values[1] = -zeroEvStep;
                        values[2] = zeroEvStep;
                        break;
                    default:
                        values[0] = 0.0;
                        values[1] = -1.0;
                        values[2] = 1.0;
                        break;
                }
            }

            // The camera's EV range is its min and max exposure index times the compensation step.
            // For example, indexes -12..12 with a step of 1/6 give -2.0..2.0 EV, so a value of 3.0
            // is clamped to 2.0 before conversion.
            CameraCapabilities caps = cameraDelegate.getCapabilities();
            double maxEv = caps.getMaxExposureIndex() * caps.getExposureCompensationStep();
            double minEv = caps.getMinExposureIndex() * caps.getExposureCompensationStep();

            List<Integer> ecIndexes = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    double value = values[i];
                    if (value > maxEv) {
                        value = maxEv;
                    } else if (value < minEv) {
                        value = minEv;
                    }
                    values[i] = value;

                    ecIndexes.add(caps.getExposureIndex(values[i]));
                    Logger.debug(TAG, "takeHdrPicture ev value: " + values[i]);
                }
            }

            Logger.debug(TAG, "takeHdrPicture ecIndexes: " + ecIndexes);

            // The memory check uses the number of frames, not just the mode. On success the
            // encoder stays locked until HdrCaptureListener ends the capture; a failed start
            // unlocks it again.
            if (captureSaver.canCaptureMode(ecIndexes.size(), isFilterActive())) {
                params.setExposureIndexes(ecIndexes);
                HwJpegEncoder.lockEncoder();
                if (cameraDelegate.startHdr(params)) {
                    hdrCallback = callback;
                    notifyCaptureStarted(callback);
                    return CameraController.ErrorCode.NO_ERROR;
                }
                warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
                result = CameraController.ErrorCode.GENERAL_ERROR;
                HwJpegEncoder.unlockEncoder();
            } else {
                warning = hdrOn
                        ? com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForHdrOnCapture
                        : com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
                result = CameraController.ErrorCode.MEMORY_ERROR;
                Logger.error(TAG, "NotEnoughMemory for hdr");
            }
        } else {
            Logger.error(TAG, "takeHdrPicture skipped state: " + stateMachine.getState());
            warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureSkipped;
            result = CameraController.ErrorCode.STATE_ERROR;
        }

        // Memory shortage with HDR on is reported as a minor error posted to the main thread, not
        // to the callback; without HDR it is not reported at all.
        if (callback != null) {
            switch (warning) {
                case NotEnoughMemoryForCapture:
                    break;
                case CaptureSkipped:
                    callback.onCaptureSkipped(warning);
                    break;
                case NotEnoughMemoryForHdrOnCapture:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorNotifier.reportMinor(
                                    com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForHdrOnCapture);
                        }
                    });
                    break;
                default:
                    callback.onCaptureFailed(warning);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean prepareStorage(VideoCaptureRequest task, ContentResolver contentResolver) {
        boolean result = false;
        if (captureMode == CaptureMode.VIDEO) {
            result = startVideoRecordingInternal(task, contentResolver);
        }
        return result;
    }

    @Override
    public boolean prepareOutput(PanoramaCapture callback, ContentResolver resolver, Size primarySize) {
        com.garrobex.camera.application.coordination.ErrorCode warning;
        if (cameraDelegate != null) {
            if (captureSaver.canCapture(CaptureMode.PANORAMA, isFilterActive())) {
                CameraSettings2 panoramaSettings = cameraDelegate.getPanoramaSettings();
                panoramaSettings.setOrientation(displayOrientation);
                panoramaSettings.setPictureSize(primarySize);
                panoramaSettings.setSaveOutputMode(
                        CameraSettings2.SaveOutputMode.SAVE_OUTPUT_CLIPPING);
                panoramaSettings.setContentResolver(resolver);
                panoramaSettings.setZoom(settings.getZoom());

                // The front camera uses type 3 and a 90-degree limit. The back camera uses type 0
                // and 180 degrees when the display orientation is 90 or 270, otherwise 360; for
                // example, orientation 90 gives 180.
                if (cameraFacing == CameraFacing.FRONT) {
                    panoramaSettings.setPanoramaType(3);
                    panoramaSettings.setMaxAngle(90);
                } else {
                    panoramaSettings.setPanoramaType(0);
                    int panoramaMaxDegree = displayOrientation == 90
                            || displayOrientation == 270 ? 180 : 360;
                    panoramaSettings.setMaxAngle(panoramaMaxDegree);
                }

                Logger.info(TAG, "STARTING PANORAMA => displayOrientation:"
                        + panoramaSettings.getMaxAngle());
                HwJpegEncoder.lockEncoder();
                if (cameraDelegate.startPanorama(panoramaSettings)) {
                    panoramaCallback = callback;
                    notifyCaptureStarted(callback);
                    return true;
                }
                warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
                HwJpegEncoder.unlockEncoder();
            } else {
                warning = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
                Logger.error(TAG, "NotEnoughMemory for panorama");
            }
        } else {
            warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
        }

        if (callback != null) {
            callback.onCaptureFailed(warning);
        }
        return false;
    }

    @Override
    public void stopPanorama() {
        if (cameraDelegate != null) {
            cameraDelegate.cancelPanorama();
        }
    }

    /**
     * Fills the delegate's recording settings and starts the recorder. On success the task becomes
     * videoCallback and RecordingListener reports the rest. The output goes to a content Uri when
     * the task has one and a resolver is given, otherwise to a path from the file namer. Every
     * failure path closes an opened descriptor.
     */
    private boolean startVideoRecordingInternal(VideoCaptureRequest task, ContentResolver contentResolver) {
        Logger.verbose(TAG, "startVideoRecording");
        com.garrobex.camera.application.coordination.ErrorCode warning;

        if (cameraDelegate != null) {
            if (captureSaver.canCapture(CaptureMode.VIDEO, isFilterActive())) {
                // This local shadows the settings field, which is why the location below is read
                // through this.settings.
                RecordingSettings settings = cameraDelegate.getRecordingSettings();
                settings.setUseQualityProfile(true);
                CameraCapabilities2 caps = getVideoCapabilities();

                Size previewSize = null;
                // The recording's preview size is the best size for the surface's size at the
                // applied video quality; without capabilities or a surface reference it stays null
                // and an error is logged.
                if (caps != null && previewProviderRef != null) {
                    PreviewSurface surface = previewProviderRef.get();
                    if (surface != null) {
                        Size displaySize = surface.getPreviewSize();
                        previewSize = caps.getBestPreviewSize(displaySize, appliedVideoQuality);
                        Logger.info(TAG, "previewSize: " + previewSize + ", displaySize : " + displaySize);
                    }
                } else {
                    Logger.error(TAG, "capabilities null!");
                }

                settings.setPreviewSize(previewSize);

                if (task.getUri() == null || contentResolver == null) {
                    String pathToVideo = storage.createOutputFile();
                    Logger.info(TAG, "should record to: " + pathToVideo);
                    settings.setOutputPath(pathToVideo);
                } else {
                    Uri videoFile = task.getUri();
                    Logger.debug(TAG, "video Uri" + videoFile);
                    // The descriptor is opened for writing and kept in a field, because the
                    // recorder writes through it until onCaptureFinished closes it.
                    try {
                        videoFileDescriptor = contentResolver.openFileDescriptor(
                                videoFile, "w");
                        settings.setOutputFile(videoFileDescriptor.getFileDescriptor());
                    } catch (IOException e) {
                        Logger.error(TAG, "IOE on Uri: " + e.getLocalizedMessage());
                        closeVideoDescriptor();
                        task.onCaptureFailed(
                                com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                        return false;
                    } catch (Throwable t) {
                        closeVideoDescriptor();
                        throw t;
                    }
                }
                settings.setOrientation(displayOrientation);
                settings.setMaxDuration(task.getDurationLimit());
                settings.setMaxFileSize(task.getSizeLimit());
                settings.setLocation(this.settings.getLocation());

                settings.setAudioSource(5);
                // The audio parameters are pushed just before recording starts, so they match the
                // orientation and facing in effect at that moment.
                updateAudioRotation();
                boolean result = cameraDelegate.startRecording(settings);

                Logger.debug(TAG, "startVideoRecording result: " + result);

                if (result) {
                    videoCallback = task;
                    notifyCaptureStarted(task);
                    return true;
                }
                warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;

                closeVideoDescriptor();
            } else {
                warning = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
                Logger.error(TAG, "NotEnoughMemory for video");
            }
        } else {
            warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
        }

        if (task != null) {
            task.onCaptureFailed(warning);
        }
        return false;
    }

    /**
     * Sends orientation, rotation and camera facing to the audio system as one parameter string.
     * Orientations 0 and 180 are portrait, others landscape. For example, 90 on the front camera
     * gives "orientation=landscape;rotation=90;camera=front".
     */
    private void updateAudioRotation() {
        Logger.debug(TAG, "setRotationForAudioSystem: " + displayOrientation);
        if (audioManager != null) {
            String cameraOrientation = "orientation=";

            int rotation;
            if (displayOrientation % 180 == 0) {
                cameraOrientation += "portrait";
                rotation = displayOrientation;
            } else {
                cameraOrientation += "landscape";
                rotation = displayOrientation;
            }

            String camera = "camera=";
            if (cameraFacing == CameraFacing.FRONT) {
                camera += "front";
            } else {
                camera += "back";
            }
            String audioConfig = cameraOrientation
                    + ";" + "rotation=" + rotation + ";" + camera;
            Logger.debug(TAG, "audioConfig: " + audioConfig);
            audioManager.setParameters(audioConfig);
        }
    }

    /**
     * Starts a burst. A burstCount of zero or less sets no maximum, so the burst runs until
     * stopped, as takeBurst(callback) does. While it runs, captureMode is BURST and the previous mode is
     * restored by BurstListener.
     */
    public boolean takeBurst(BurstCapture callback, int burstCount) {
        Logger.debug(TAG, "takeBurst");
        com.garrobex.camera.application.coordination.ErrorCode warning;

        if (cameraDelegate != null) {
            if (captureSaver.canCapture(CaptureMode.BURST, isFilterActive())) {
                com.garrobex.camera.system.camera.CameraSettings burstSettings = cameraDelegate.getBurstSettings();

                // A camera without a usable burst format returns false before any callback is
                // notified.
                if (burstFormat == null) {
                    Logger.warn(TAG, "Burst not supported");
                    return false;
                }

                // create burst settings for active parameters
                float maxFrameRate = cameraDelegate.getCapabilities()
                        .getBurstFrameRateFor(ModeConverter.toCameraAspectRatio(aspectRatio));
                burstSettings.setImageFormat(burstFormat);
                burstSettings.setFrameRate(8.0f);
                burstSettings.setCaptureType(STILL_CAPTURE_TYPE);
                burstSettings.setMaxFrameRate(maxFrameRate);
                if (burstCount > 0) {
                    burstSettings.setBurstCount(burstCount);
                }

                // uncompressed formats use the preview buffer pool
                if ((burstFormat.intValue() == ImageFormat.YUV_420_888
                        || burstFormat.intValue() == ImageFormat.NV21
                        || burstFormat.intValue() == ImageFormat.YUY2)
                        && captureSaver != null) {
                    burstSettings.setBufferPool(previewConfigurable);
                }

                Logger.debug(TAG,
                        "takeBurst start: (" + burstFrameRate + ", " + burstFormat + ")");

                // On a successful start the mode becomes BURST, the previous mode is saved for
                // BurstListener to restore, and the preview is made non-interactive. A failed
                // start unlocks the encoder again.
                HwJpegEncoder.lockEncoder();
                if (cameraDelegate.startBurst(burstSettings)) {
                    burstCallback = callback;
                    previousCaptureMode = captureMode;
                    captureMode = CaptureMode.BURST;
                    previewListener.setPreviewInteractive(false);
                    notifyCaptureStarted(callback);
                    return true;
                }
                warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
                HwJpegEncoder.unlockEncoder();
            } else {
                // When storage is short, the error depends on the saver's service state:
                // NotEnoughMemoryForLastBurst when it is ready, otherwise
                // NotEnoughMemoryForCapture.
                if (captureSaver.isServiceReady()) {
                    warning = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForLastBurst;
                } else {
                    warning = com.garrobex.camera.application.coordination.ErrorCode.NotEnoughMemoryForCapture;
                }
                Logger.error(TAG, "NotEnoughMemory for burst. code:" + warning);
            }
        } else {
            warning = com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed;
            Logger.warn(TAG, "Can't start burst, camera not open");
        }

        if (callback != null) {
            callback.onCaptureFailed(warning);
        }
        return false;
    }

    @Override
    public boolean takeBurst(BurstCapture callback) {
        return takeBurst(callback, 0);
    }

    @Override
    public void cancelCapture() {
        previewListener.setPreviewInteractive(true);
        if (cameraDelegate != null) {
            cameraDelegate.stopBurst();
        }
    }

    /**
     * Shared start bookkeeping for every capture kind except the video snapshot. It tells the
     * state machine, sets captureInProgress, tells the face listener where face detection is
     * allowed, and gives the callback's metadata provider the current camera parameters.
     */
    private void notifyCaptureStarted(Capture callback) {
        Logger.debug(TAG, "captureStarted");
        stateMachine.onCaptureStarted();
        captureInProgress = true;
        if (isFaceDetectionAllowed()) {
            notifyFaceDetectionStarted();
        }

        if (callback != null && callback.getMetadataProvider() != null && cameraDelegate != null) {
            callback.getMetadataProvider().applyCameraState(cameraDelegate.getParameters());
        }
    }

    /**
     * Counterpart of notifyCaptureStarted, called by each capture kind's terminal listener
     * callback and by cancelPendingCapture. It unlocks the encoder that the start methods locked,
     * and it closes the video descriptor only while the mode is VIDEO.
     */
    private void onCaptureFinished() {
        captureInProgress = false;

        if (captureMode == CaptureMode.VIDEO) {
            closeVideoDescriptor();
        }

        HwJpegEncoder.unlockEncoder();

        if (isFaceDetectionAllowed()) {
            notifyFaceDetectionStopped();
        }

        stateMachine.onCaptureDone();
    }

    @Override
    public boolean stopCapture() {
        Logger.verbose(TAG, "stopCapture");
        if (cameraDelegate != null) {
            if (captureMode == CaptureMode.VIDEO) {
                cameraDelegate.stopRecording();
                return true;
            } else if (captureMode == CaptureMode.PANORAMA) {
                cameraDelegate.stopPanorama();
                return true;
            }
        }
        return false;
    }

    /**
     * In VIDEO the size depends on the applied video quality and the ratio argument is ignored;
     * other modes use the photo capabilities with the ratio. It returns null when no camera is
     * open.
     */
    public Size getBestPreviewSize(Size canvasSize, double ratio) {
        switch (captureMode) {
            case VIDEO: {
                CameraCapabilities2 capabilities = getVideoCapabilities();
                if (capabilities != null) {
                    return capabilities.getBestPreviewSize(canvasSize, appliedVideoQuality);
                }
                break;
            }
            default: {
                Logger.debug(TAG, "getBestPreviewSize : " + captureMode);
                CameraCapabilities caps = getCameraCapabilities();
                if (caps != null) {
                    return caps.getBestPreviewSize(canvasSize, ratio);
                }
                break;
            }
        }

        Logger.error(TAG, "getBestPreviewSize: null Capabilities");
        return null;
    }

    private CameraCapabilities2 getVideoCapabilities() {
        return cameraDelegate != null
                ? cameraDelegate.getVideoCapabilities()
                : null;
    }

    @Override
    public CameraCapabilities getCameraCapabilities() {
        return cameraDelegate != null
                ? cameraDelegate.getCapabilities()
                : null;
    }

    @Override
    public void addCaptureCallback(CaptureListener callback) {
        // Null and duplicate listeners are ignored, so each listener gets onCaptureStart and
        // onCaptureEnd once per open and close.
        if (callback != null && !captureListeners.contains(callback)) {
            captureListeners.add(callback);
        }
    }

    @Override
    public void removeCaptureCallback(CaptureListener callback) {
        captureListeners.remove(callback);
    }

    @Override
    public boolean canCapture(AdvancedCapture capture) {
        if (cameraDelegate != null) {
            if (capture == AdvancedCapture.SLOW_MOTION_VIDEO) {
                return cameraDelegate.getVideoCapabilities().isHighSpeedSupported(
                        CameraCapabilities2.VideoQuality.QUALITY_720P,
                        CameraCapabilities2.HighSpeedMode.SLOW_MOTION_120);
            }
            try {
                CameraCapabilities.BurstMode feature =
                        AdvancedCapture.toCaptureMode(capture);
                return cameraDelegate.getCapabilities().isFeatureSupported(feature);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "isFeatureSupported invalid argument " + e);
            }
        }
        return false;
    }

    //
    // internal
    //
    void applyCameraSettings(CameraSettings settings) {
        if (isCameraOpen()) {
            CameraCapabilities capabilities = getCameraCapabilities();
            if (capabilities != null) {
                settings.setPictureSize(capabilities.getBestPictureSize(aspectRatio.getRatio()));
            }

            if (cameraDelegate != null) {
                CameraParameters oldParams = cameraDelegate.getParameters();
                boolean oldRecordingHint = oldParams.isRecordingHint();
                boolean isVideo;
                if (captureMode == CaptureMode.VIDEO) {
                    isVideo = true;
                } else {
                    isVideo = false;
                }
                oldParams.setRecordingHint(isVideo);

                // The pending flag marks a switch of the hint from false to true. For example,
                // going from IMAGE_JPG to VIDEO changes the hint from false to true, so
                // applyCameraParameters also sends the video settings; any non-video mode clears
                // the flag.
                if (isVideo) {
                    if (oldRecordingHint != isVideo) {
                        pendingVideoSettings = true;
                    }
                } else {
                    pendingVideoSettings = false;
                }

                boolean applied;
                // Either way the capture fields and the flash mode go out, so a flash change
                // reaches the camera while it streams.
                if (!isReady() && oldParams.getFlashMode() == CameraCapabilities.FlashMode.TORCH) {
                    applied = applyCameraParameters(settings.applyToRequest(oldParams, captureMode));
                } else {
                    applied = applyCameraParameters(settings.applyToRequest(oldParams, captureMode));
                }

                if (!applied) {
                    Logger.warn(TAG, "Settings not applied");
                }
            } else {
                Logger.error(TAG, "applyCameraSettings: null delegate");
            }
        }
    }

    /**
     * Sends parameters to the delegate and returns whether it accepted them. While the preview is
     * PREPARED or STARTING nothing is sent and false is returned, so changes made then are
     * dropped. A flash mode the camera does not support is replaced by null first, and pending
     * video settings follow a successful send.
     */
    private boolean applyCameraParameters(CameraParameters params) {
        boolean result = false;
        if (previewListener.canApplySettings()) {
            if (cameraDelegate != null) {
                CameraCapabilities caps = getCameraCapabilities();
                if (caps != null) {
                    CameraCapabilities.FlashMode flashMode = params.getFlashMode();
                    if (flashMode != null && !caps.supportsFlashMode(flashMode)) {
                        params.setFlashMode(null);
                    }
                }
                result = cameraDelegate.applyParameters(params);

                // The flag is cleared only when the video settings are also accepted, so a failure
                // retries them on the next successful send.
                if (result && pendingVideoSettings && applyVideoSettings()) {
                    pendingVideoSettings = false;
                }
            }
            Logger.debug(TAG, "applySettingsInternal");
        }
        return result;
    }

    /**
     * Stores the frame rate for the current video speed in the settings through
     * setExposureCompensation. SPEED_24 gives the SPEED_24 rate; every other speed gives the
     * SPEED_30 rate.
     */
    private void resetTorchForVideo() {
        float defaultFrameRate = ModeConverter.frameRateToFps(FrameRate.SPEED_30);
        float frameRate = speedSetting == FrameRate.SPEED_24
                ? ModeConverter.frameRateToFps(FrameRate.SPEED_24)
                : defaultFrameRate;

        settings.setExposureCompensation(frameRate);
    }

    @Override
    public void setVideoFlashMode(CameraCapabilities.FlashMode flashMode) {
        if (settings.setVideoFlashMode(flashMode)) {
            Logger.debug(TAG, "setVideoLightMode setting mode: "
                    + flashMode.toString());
            applyCameraSettings(settings);
        }
    }

    @Override
    public void setPhotoFlashMode(CameraCapabilities.FlashMode flashMode) {
        CameraCapabilities.FlashMode oldFlashMode = settings.getPhotoFlashMode();
        if (flashMode != oldFlashMode) {
            // turn torch off before switching to another flash mode
            if (oldFlashMode == CameraCapabilities.FlashMode.TORCH) {
                settings.setPhotoFlashMode(CameraCapabilities.FlashMode.OFF);
                applyCameraSettings(settings);
                if (flashMode == CameraCapabilities.FlashMode.OFF) {
                    Logger.debug(TAG, "setFlashMode setting mode: " + flashMode.toString());
                }
            }
            if (settings.setPhotoFlashMode(flashMode)) {
                Logger.debug(TAG, "setFlashMode setting mode: " + flashMode.toString());
                applyCameraSettings(settings);
            }
        }
    }

    /**
     * Called when leaving VIDEO. If the camera cannot turn its flash OFF, any flash mode is
     * cleared to null; otherwise a TORCH is switched to OFF. Other flash modes are left as they
     * are.
     */
    private void resetTorchForVideoMode() {
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            CameraCapabilities.FlashMode flashMode = params.getFlashMode();
            CameraCapabilities capabilities = cameraDelegate.getCapabilities();
            if (flashMode != null && !capabilities.supportsFlashMode(CameraCapabilities.FlashMode.OFF)) {
                params.setFlashMode(null);
                applyCameraParameters(params);
            } else if (flashMode == CameraCapabilities.FlashMode.TORCH) {
                params.setFlashMode(CameraCapabilities.FlashMode.OFF);
                applyCameraParameters(params);
            }
        }
    }

    @Override
    public void setPreviewSize(int width, int height) {
        this.displayOrientation = height;
        if (cameraDelegate != null) {
            cameraDelegate.setRotation(width, height);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        this.displayOrientation = orientation;

        if (cameraDelegate != null) {
            cameraDelegate.setRotation(orientation);
        }
    }

    @Override
    public void setLocation(Location location) {
        if (settings.setLocation(location)) {
            applyCameraSettings(settings);
        }
    }

    @Override
    public void startFaceDetection() {
        if (!faceDetectionEnabled && cameraDelegate != null) {
            faceDetectionEnabled = true;
            CameraCapabilities caps = cameraDelegate.getCapabilities();
            if (!caps.supportsFeature(CameraCapabilities.CameraFeature.FACE_DETECTION)) {
                Logger.info(TAG, "face detection not supported");
            } else {
                CameraCapabilities.StabilizationMode stabilization;
                if (caps.supportsFaceDetectionMode(CameraCapabilities.StabilizationMode.SIMPLE)) {
                    stabilization = CameraCapabilities.StabilizationMode.SIMPLE;
                } else if (caps.supportsFaceDetectionMode(CameraCapabilities.StabilizationMode.FULL)) {
                    stabilization = CameraCapabilities.StabilizationMode.FULL;
                } else {
                    Logger.info(TAG, "startFaceDetection no mode supported");
                    return;
                }

                if (caps.getMaxFaces() <= 0) {
                    Logger.warn(TAG, "startFaceDetection max faces <= 0");
                } else {
                    CameraParameters params = cameraDelegate.getParameters();
                    params.setFaceDetectionMode(stabilization);
                    params.setMaxFaces(50);

                    applyCameraParameters(params);

                    notifyFaceDetectionStopped();
                }
            }
        }
    }

    @Override
    public void stopFaceDetection() {
        if (faceDetectionEnabled && cameraDelegate != null) {
            faceDetectionEnabled = false;
            faceDetected = false;
            if (!cameraDelegate.getCapabilities().supportsFeature(CameraCapabilities.CameraFeature.FACE_DETECTION)) {
                Logger.info(TAG, "face detection not supported");
            } else {
                CameraParameters params = cameraDelegate.getParameters();
                params.setFaceDetectionMode(CameraCapabilities.StabilizationMode.OFF);

                applyCameraParameters(params);

                if (faceListenerRef != null) {
                    StorageListener listener = faceListenerRef.get();
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            }
        }
    }

    /**
     * The front-camera panorama case also gets an onReady after the enabled notice.
     */
    public void notifyFaceDetectionStarted() {
        if (faceListenerRef != null) {
            StorageListener listener = faceListenerRef.get();
            if (listener != null) {
                listener.onEnabledChanged(true);
                if (captureMode == CaptureMode.PANORAMA
                        && this.cameraFacing == CameraFacing.FRONT) {
                    listener.onReady();
                }
            }
        }
    }

    public void notifyFaceDetectionStopped() {
        if (faceListenerRef != null) {
            StorageListener listener = faceListenerRef.get();
            if (listener != null) {
                listener.onEnabledChanged(false);
            }
        }
    }

    @Override
    public void setShaderFilter(ShaderFilter shaderFilter) {
        if (this.filterEffect != shaderFilter) {
            Logger.verbose(TAG, "setFilterEffect " + shaderFilter);
            this.filterEffect = shaderFilter;

            setSceneMode(this.filterEffect.getSettingValue());
        }
    }

    @Override
    public void setSceneMode(SceneMode tempSceneMode) {
        Logger.verbose(TAG, "setSceneMode " + tempSceneMode);
        if (settings.setSceneMode(tempSceneMode)) {
            applyCameraSettings(settings);
            if (cameraDelegate != null) {
                cameraDelegate.refreshParameters();
            }
        }
    }

    @Override
    public void setMotionListener(MotionCallback settingsProvider) {
        if (settingsProvider != null
                && (settingsProviderRef == null
                || settingsProviderRef.get() != settingsProvider)) {
            settingsProviderRef = new WeakReference<>(settingsProvider);
        }
    }

    @Override
    public void removeMotionListener(MotionCallback settingsProvider) {
        if (settingsProviderRef != null && settingsProviderRef.get() == settingsProvider) {
            settingsProviderRef = null;
        }
    }

    @Override
    public void setOisEnabled(boolean enable) {
        if (cameraDelegate != null) {
            CameraCapabilities capabilities = cameraDelegate.getCapabilities();
            if (capabilities != null
                    && capabilities.supportsFeature(CameraCapabilities.CameraFeature.OPTICAL_STABILIZATION)) {
                Logger.debug(TAG, "setOisEnabled: " + enable);
                CameraParameters parameters = cameraDelegate.getParameters();

                if (parameters != null) {
                    parameters.setOisEnabled(enable);
                    applyCameraParameters(parameters);
                }
            } else {
                Logger.debug(TAG, "setOisEnabled - camera does not support OIS, ignoring");
            }
        }
    }

    @Override
    public void setOrientationListener(OrientationListener listener) {
        if (listener != null) {
            if (cameraDelegate != null) {
                // start reporting exposure settings
                cameraDelegate.setListener(mainHandler, (CameraListeners.ExposureCallback) this);
                if (previewProviderCallbackRef == null
                        || previewProviderCallbackRef.get() != listener) {
                    previewProviderCallbackRef = new WeakReference<>(listener);
                }
            }
        } else {
            if (cameraDelegate != null) {
                cameraDelegate.setListener((Handler) null, (CameraListeners.ExposureCallback) null);
            }
            previewProviderCallbackRef = null;
            reportedSensitivity = 0;
        }
    }

    @Override
    public void setMetadataHandler(ModeListener listener) {
        modeListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void clearMetadataHandler() {
        modeListenerRef = null;
    }

    @Override
    public void setPreviewSurface(PreviewSurface previewProvider) {
        Logger.verbose(TAG, "setPreviewProvider " + previewProvider);
        this.nextPreviewProviderRef = null;
        if (previewProvider == null) {
            this.previewProviderRef = null;
        } else {
            if (previewProviderRef == null) {
                this.previewProviderRef = new WeakReference<>(previewProvider);
            } else {
                if (previewProviderRef.get() != previewProvider) {
                    // new preview surface while old surface in use, wait to apply new one
                    Logger.verbose(TAG, "set next PreviewProvider ");

                    this.nextPreviewProviderRef = new WeakReference<>(previewProvider);
                }
            }
            if (canProceedCameraOpened()) {
                cameraOpenedInternal();
            }
        }
    }

    @Override
    public void onCameraOpened(CameraDelegate cameraController) {
        if (cameraController == null) {
            Logger.warn(TAG, "onCameraOpened: null camera");
        } else {
            LatencyLogger.logCameraOpened(cameraController.getId());
            this.cameraState = CameraState.OPEN;
            this.cameraDelegate = cameraController;
            previousFacing = this.cameraFacing;

            if (nextPreviewProviderRef != null) {
                Logger.debug(TAG, "setting next PreviewProvider "
                        + nextPreviewProviderRef.get());
                this.previewProviderRef = nextPreviewProviderRef;
                nextPreviewProviderRef = null;
            }

            for (CaptureListener listener : captureListeners) {
                if (listener != null) {
                    listener.onCaptureStart();
                }
            }

            Logger.info(TAG, "onCameraConnected");

            cameraDelegate.setListener(mainHandler, shutterListener);
            cameraDelegate.setListener(mainHandler, previewListener);
            cameraDelegate.setListener(mainHandler, (CameraListeners.FocusCallback) this);
            cameraDelegate.setListener(mainHandler, (CameraListeners.FaceDetectionCallback) this);
            cameraDelegate.setListener(mainHandler, (CameraListeners.SettingsCallback) this);
            cameraDelegate.setListener(mainHandler, recordingListener);
            cameraDelegate.setListener(mainHandler, burstListener);
            cameraDelegate.setListener(mainHandler, panoramaListener);
            cameraDelegate.setListener(mainHandler, lowLightListener);
            cameraDelegate.setListener(mainHandler, hdrListener);

            stateMachine.onCameraOpened();

            if (canProceedCameraOpened()) {
                cameraOpenedInternal();
            } else {
                Logger.verbose(TAG, "onCameraOpened canProceedCameraOpenedInternal false");
            }
        }
    }

    /**
     * Applies settings after an open once the conditions in canProceedCameraOpened hold. In order
     * it sets the video size, the aspect ratio and preview size from the settings provider,
     * publishes the facing list, sets frame-rate ranges and the video frame rate, and copies the
     * camera's scene mode and exposure index into the settings. When the provider's canStart
     * accepts, the settings are sent and the state machine moves on. Without a live provider only
     * the video size is updated.
     */
    public void cameraOpenedInternal() {
        if (cameraDelegate == null) {
            Logger.warn(TAG, "cameraOpenedInternal: null mCameraDelegate");
        } else {
            Logger.info(TAG, "cameraOpenedInternal");

            if (nextPreviewProviderRef != null) {
                Logger.debug(TAG, "setting next PreviewProvider "
                        + nextPreviewProviderRef.get());
                this.previewProviderRef = nextPreviewProviderRef;
                nextPreviewProviderRef = null;
            }

            // Taken before any setting changes, so the scene mode and exposure index copied below
            // are the ones the camera opened with.
            CameraParameters oldParams = cameraDelegate.getParameters();
            updateVideoSize();

            if (settingsProviderRef != null) {
                MotionCallback settingsProvider = settingsProviderRef.get();
                if (settingsProvider != null) {
                    CameraParameters oldSessionParams = cameraDelegate.getParameters();
                    CameraCapabilities capabilities = cameraDelegate.getCapabilities();
                    CameraCapabilities2 videoCapabilities = cameraDelegate.getVideoCapabilities();

                    aspectRatio = settingsProvider.getOptions();
                    updatePreviewSize();
                    // The provider receives the facing list built in initializeCameraIds, minus any
                    // camera removed after an open failure.
                    settingsProvider.shouldPersist(cameraIds);

                    // update settings based on new capabilities
                    if (!capabilities.getZoomRatios().isEmpty()) {
                        // Frame-rate ranges are set only for cameras that report zoom ratios.
                        float[] availableRange = capabilities.getBestFpsRange();
                        settings.setPhotoOffset(availableRange);
                        settings.setPanoramaOffset(capabilities.getFpsRangeForShotMode(
                                CameraCapabilities.BurstMode.PANORAMA));
                    }

                    resetTorchForVideo();

                    // update internal state from hardware state set at start
                    settings.setSceneMode(ModeConverter.toAppSceneSetting(oldParams.getSceneMode()));
                    settings.setOrientation(oldParams.getExposureIndex());

                    // update UI based on new capabilities and settings
                    if (settingsProvider.canStart(settings, capabilities, videoCapabilities)) {
                        // apply new hardware settings
                        applyCameraParameters(settings.applyToRequest(oldSessionParams, captureMode));
                        Logger.info(TAG, "cameraOpenedInternal calling onSettingsApplied");
                        stateMachine.onSettingsApplied();
                    } else {
                        Logger.warn(TAG, "cameraOpenedInternal: update settings failed!");
                    }

                    // cache non-changing values
                    burstFormat = chooseBurstFormat(capabilities);
                    burstFrameRate = getBurstFrameRate(capabilities);
                    previewConfigurable.setPreviewSize(settings.getPictureSize());
                } else {
                    Logger.warn(TAG, "cameraOpenedInternal: null settingsProvider");
                }
            } else {
                Logger.warn(TAG, "cameraOpenedInternal: null mSettingsProviderRef");
            }

            Logger.info(TAG, "cameraOpenedInternal end");
        }
    }

    @Override
    public void startPanorama() {
        if (canProceedCameraOpened()) {
            cameraOpenedInternal();
        }
    }

    /**
     * True only when the state machine is APPLYING_SETTINGS, a live preview surface is set, and
     * the settings provider is alive and enabled.
     */
    private boolean canProceedCameraOpened() {
        boolean canProceedCameraOpenedInternal = stateMachine.isState(CameraPreviewStateMachine.CameraPreviewState.APPLYING_SETTINGS)
                && previewProviderRef != null && previewProviderRef.get() != null
                && settingsProviderRef != null;
        if (canProceedCameraOpenedInternal) {
            MotionCallback settingsProvider = settingsProviderRef.get();
            canProceedCameraOpenedInternal =
                    settingsProvider != null && settingsProvider.isEnabled();

        }
        return canProceedCameraOpenedInternal;
    }

    /**
     * Prefers uncompressed formats in the order NV21, YUV_420_888, YUY2, then JPEG. For example,
     * {JPEG, YUV_420_888} gives YUV_420_888; a set with none of these gives null, which disables
     * bursts.
     */
    private Integer chooseBurstFormat(CameraCapabilities capabilities) {
        Set<Integer> formats = capabilities.getBurstFormats();
        Logger.verbose("BURST", "getBestBurstCaptureImageFormat " + formats);
        if (formats.contains(ImageFormat.NV21)) {
            return ImageFormat.NV21;
        } else if (formats.contains(ImageFormat.YUV_420_888)) {
            return ImageFormat.YUV_420_888;
        } else if (formats.contains(ImageFormat.YUY2)) {
            return ImageFormat.YUY2;
        } else if (formats.contains(ImageFormat.JPEG)) {
            return ImageFormat.JPEG;
        }

        return null;
    }

    private float getBurstFrameRate(CameraCapabilities capabilities) {
        return capabilities.getBurstFrameRate();
    }

    /**
     * Picks the preview size for the surface at the video ratio in VIDEO, otherwise at the photo
     * ratio, and hands it to the settings, the recording settings and the surface. It also derives
     * the video, picture and thumbnail sizes. Nothing changes when the surface is missing or no
     * size is found.
     */
    private void updatePreviewSize() {
        if (previewProviderRef == null) {
            Logger.warn(TAG, "updatePreviewSize failed: null preview provider");
        } else {
            PreviewSurface previewProvider = previewProviderRef.get();
            if (previewProvider == null) {
                Logger.warn(TAG, "updatePreviewSize failed: null preview provider");
            } else {
                float targetRatio;
                if (captureMode == CaptureMode.VIDEO) {
                    targetRatio = videoAspectRatio;
                } else {
                    targetRatio = aspectRatio.getRatio();
                }

                Size best = getBestPreviewSize(previewProvider.getPreviewSize(),
                        targetRatio);

                if (best != null) {
                    CameraCapabilities cameraParameters = getCameraCapabilities();
                    Size vfSize;
                    // sensor rotated by 90 or 270 degrees swaps the viewfinder dimensions
                    if (cameraParameters != null && cameraParameters.getSensorOrientation() % 180 != 0) {
                        vfSize = new Size(best.getHeight(), best.getWidth());
                    } else {
                        vfSize = best;
                    }

                    if (cameraParameters != null) {
                        Logger.info(TAG, "debug-4164622 capabilities.getSensorOrientation():" + cameraParameters.getSensorOrientation());
                    } else {
                        Logger.info(TAG, "debug-4164622 capabilities.is Null");
                    }

                    Logger.info(TAG, "debug-4164622 updatePreviewSize raw: "
                            + best + " vfSize: " + vfSize + " target area: " + previewProvider.getPreviewSize());

                    if (captureMode == CaptureMode.VIDEO) {
                        cameraDelegate.getRecordingSettings().setPreviewSize(best);
                    }

                    settings.setPreviewSize(best);

                    if (cameraDelegate != null) {
                        cameraDelegate.refreshParameters();
                    }
                    previewProvider.setSizes(best, vfSize);

                    if (cameraParameters != null) {
                        settings.setVideoSize(cameraParameters.getBestPictureSize(videoAspectRatio));
                        settings.setPictureSize(cameraParameters.getBestPictureSize(aspectRatio.getRatio()));
                        // The thumbnail keeps the target ratio within a 512 by 512 bound.
                        settings.setThumbnailSize(cameraParameters.getThumbnailSize(targetRatio, 512, 512));
                    }
                }
            }
        }
    }

    @Override
    public void onCameraAlreadyOpened(String cameraId) {
        Logger.warn(TAG, "onCameraAlreadyOpened " + cameraId);
    }

    @Override
    public void onCameraDisconnected(String cameraId) {
        Logger.error(TAG, "onCameraDisconnected " + cameraId);

        resetCameraState();
        cancelPendingCapture(
                com.garrobex.camera.application.coordination.ErrorCode.CameraClosed);
        cleanUpAfterClose(true);
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        Logger.error(TAG, "onCameraUnAvailable " + cameraId);
        resetCameraState();
        cleanUpAfterClose(true);

        ErrorNotifier.reportCritical(com.garrobex.camera.application.coordination.ErrorCode.NoCameraAvailable);
    }

    @Override
    public void onCameraDisabled(String cameraId) {
        Logger.error(TAG, "onCameraDisabled " + cameraId);
        resetCameraState();
        cleanUpAfterClose(true);

        ErrorNotifier.reportCritical(com.garrobex.camera.application.coordination.ErrorCode.CameraDisabled);
    }

    @Override
    public void onCameraServerDied(String cameraId) {
        Logger.error(TAG, "onCameraServerDied " + cameraId);
        resetCameraState();
        cancelPendingCapture(
                com.garrobex.camera.application.coordination.ErrorCode.CameraClosed);
        cleanUpAfterClose(true);

        ErrorNotifier.reportCritical(com.garrobex.camera.application.coordination.ErrorCode.CameraServerDied);
    }

    @Override
    public void onCameraOpenFailure(String cameraId, int error) {
        Logger.error(TAG, "onCameraOpenFailure " + cameraId + " e: " + error);
        cameraState = CameraState.CLOSED;
        stateMachine.onCameraStartFailed();

        if (error == 1) {
            // drop the failing camera and fall back to the remaining ones
            cameraIds.remove(cameraFacing);

            if (settingsProviderRef != null) {
                MotionCallback settingsProvider = settingsProviderRef.get();
                if (settingsProvider != null) {
                    settingsProvider.shouldPersist(cameraIds);
                }
            } else {
                if (!cameraIds.isEmpty()) {
                    setCameraFacing(cameraIds.get(0));
                } else {
                    Logger.error(TAG, "No camera available.");
                    ErrorNotifier.reportCritical(com.garrobex.camera.application.coordination.ErrorCode.NoCameraAvailable);
                }
            }
        }
    }

    /**
     * Leaves captureInProgress and the capture callbacks alone, so cancelPendingCapture can still
     * run after it.
     */
    private void resetCameraState() {
        cameraDelegate = null;
        burstFormat = null;
        cameraState = CameraState.CLOSED;
        faceDetectionEnabled = false;
    }

    /**
     * Ends the capture session for every listener and stops the preview state. With delegate true
     * it also drops readiness and cancels any pending open; onCameraClosed passes false because
     * closeCamera already did both.
     */
    private void cleanUpAfterClose(boolean delegate) {
        for (CaptureListener listener : captureListeners) {
            if (listener != null) {
                listener.onCaptureEnd();
            }
        }

        if (previewListener != null) {
            previewListener.onPreviewStopped();
        }

        if (delegate) {
            setReady(false);
            sessionController.cancel();
        }

        stateMachine.onCameraStopped(delegate);
    }

    @Override
    public void onCameraClosed(String cameraId) {
        Logger.verbose(TAG, "onCameraClosed " + cameraId);
        LatencyLogger.logCameraClosed(cameraId);
        previousFacing = CameraFacing.NONE;

        if (jpegEncoder != null) {
            jpegEncoder.releaseBuffers();
        }

        resetCameraState();
        cancelPendingCapture(
                com.garrobex.camera.application.coordination.ErrorCode.CameraClosed);
        cleanUpAfterClose(false);
    }

    /**
     * Fails the callback that belongs to the current capture mode and then runs onCaptureFinished
     * once. In the image modes only the first of picture, HDR and low-light that is set is failed.
     */
    private void cancelPendingCapture(final com.garrobex.camera.application.coordination.ErrorCode error) {
        Logger.verbose(TAG, "checkCaptureCancelled " + captureInProgress);
        if (captureInProgress) {
            switch (captureMode) {
                case VIDEO:
                    if (videoCallback != null) {
                        videoCallback.onCaptureFailed(error);
                        videoCallback = null;
                    }
                    if (videoSnapshotCallback != null) {
                        videoSnapshotCallback.onCaptureFailed(error);
                        videoSnapshotCallback = null;
                    }
                    break;
                case IMAGE_JPG:
                case IMAGE_RAW:
                    if (pictureCallback != null) {
                        pictureCallback.onCaptureFailed(error);
                        pictureCallback = null;
                    } else if (hdrCallback != null) {
                        hdrCallback.onCaptureFailed(error);
                        hdrCallback = null;
                    } else if (lowLightCallback != null) {
                        lowLightCallback.onCaptureFailed(error);
                        lowLightCallback = null;
                    }
                    break;
                case BURST:
                    if (burstCallback != null) {
                        burstCallback.onCaptureFailed(error);
                        burstCallback = null;
                    }
                    break;
                case PANORAMA:
                    if (panoramaCallback != null) {
                        // Panorama failure is posted to the main thread and checks the field again
                        // when it runs, since a panorama listener callback may clear it first.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (panoramaCallback != null) {
                                    panoramaCallback.onCaptureFailed(error);
                                    panoramaCallback = null;
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

            onCaptureFinished();
        }
    }

    @Override
    public void onCameraCloseFailure(String cameraId, int error) {
        Logger.error(TAG, "onCameraCloseFailure " + cameraId + " error: " + error);
    }

    @Override
    public void setCameraListener(CameraListeners.FocusCallback callback) {
        if (focusListenerRef == null || focusListenerRef.get() != callback) {
            focusListenerRef = new WeakReference<>(callback);
        }
    }

    @Override
    public void removeCameraListener(CameraListeners.FocusCallback listener) {
        if (focusListenerRef != null) {
            if (focusListenerRef.get() == listener) {
                focusListenerRef = null;
            }
        }
    }

    @Override
    public void clearCameraListener(CameraListeners.FocusCallback callback) {
        if (focusListenerRef2 == null || focusListenerRef2.get() == null) {
            focusListenerRef2 = new WeakReference<>(callback);
        } else {
            focusListenerRef3 = new WeakReference<>(callback);
        }
    }

    @Override
    public void setStorageListener(StorageListener listener) {
        faceListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void setFocusListener(FocusListener listener) {
        if (listener != null && !readyListeners.contains(listener)) {
            readyListeners.add(listener);
        }
    }

    @Override
    public void removeFocusListener(FocusListener listener) {
        readyListeners.remove(listener);
    }

    @Override
    public void setRecordingListener(CameraController.RecordingListener stageListener) {
        if (stageListenerRef == null
                || stageListenerRef.get() != stageListener) {
            stageListenerRef = new WeakReference<>(stageListener);
        }
    }

    @Override
    public void removeRecordingListener(CameraController.RecordingListener stageListener) {
        if (stageListenerRef != null && stageListenerRef.get() == stageListener) {
            stageListenerRef = null;
        }
    }

    @Override
    public void setIlluminationMode(CameraListeners.IlluminationMode mode) {
        this.operatingMode = mode;
    }

    @Override
    public CameraListeners.IlluminationMode getCurrentFeature() {
        return operatingMode;
    }

    @Override
    public boolean hasFeature(CameraListeners.IlluminationMode mode) {
        return cameraDelegate != null
                ? cameraDelegate.getCapabilities().supportsIlluminationMode(mode)
                : false;
    }

    @Override
    public void setIsoLowForHdr(boolean isoLowForHdr) {
        this.isoLowForHdr = isoLowForHdr;
    }

    @Override
    public void setLowLightIso(boolean lowLightIso) {
        this.lowLightIso = lowLightIso;
    }

    @Override
    public void setCurrentExposureTime(float currentExposureTime) {
        this.currentExposureTime = currentExposureTime;
    }

    @Override
    public float getCurrentExposureTime() {
        return currentExposureTime;
    }

    @Override
    public boolean isIsoLowForHdr() {
        return isoLowForHdr;
    }

    private boolean isLowLightIso() {
        return lowLightIso;
    }

    @Override
    public void updateFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
        if (modeListenerRef != null && modeListenerRef.get() != null) {
            modeListenerRef.get().onModeChanged(flashEnabled);
        }
    }

    @Override
    public void updateFlashActive(boolean active) {
        if (modeListenerRef != null && modeListenerRef.get() != null) {
            modeListenerRef.get().onLockChanged(active);
        }
    }

    @Override
    public void onExposureInfo(double exposure, int sensitivity, int gain, double ev) {
        if (previewProviderCallbackRef != null) {
            OrientationListener listener = previewProviderCallbackRef.get();
            if (listener != null) {
                listener.onOrientationChanged(exposure, sensitivity, gain, ev);
                this.reportedSensitivity = sensitivity;
            }
        }
    }

    @Override
    public boolean isRecording() {
        return cameraDelegate != null
                ? cameraDelegate.getRecordingSettings().isRecording()
                : false;
    }

    /**
     * Focus state is stored for lockFocus and forwarded to the first two callback slots only.
     */
    @Override
    public void onFocusStateChanged(CameraListeners.FocusState state) {
        Logger.debug(TAG, "onFocusStateChanged " + state);

        this.focusState = state;

        if (focusListenerRef != null) {
            CameraListeners.FocusCallback listener = focusListenerRef.get();
            if (listener != null) {
                listener.onFocusStateChanged(state);
            }
        }
        if (focusListenerRef2 != null) {
            CameraListeners.FocusCallback listener = focusListenerRef2.get();
            if (listener != null) {
                listener.onFocusStateChanged(state);
            }
        }
    }

    @Override
    public void onFrame(FrameBuffer data) {
        Logger.verbose(TAG, "onBufferReturned " + data);
        if (data != null) {
            ImageCapture task = createYunTask(data);
            if (burstCallback != null) {
                burstCallback.saveTo(task);
            }

            if (data.isValid()) {
                if (captureSaver != null) {
                    captureSaver.processCapture(task);
                }
            } else {
                Logger.debug(TAG, "onBufferReturned: buffer not updated");
                if (previewConfigurable != null) {
                    previewConfigurable.setStatusCallback(data);
                }
            }
        }
    }

    //
    // begin post capture tasks
    //

    private JpegCapture createImageTask(byte[] picture) {
        JpegCapture postCaptureTask = new JpegCapture(picture);
        if (captureMode == CaptureMode.BURST) {
            postCaptureTask.disableEffects();
        }
        postCaptureTask.setEncoder(jpegQuality, jpegEncoder);
        if (captureMode != CaptureMode.BURST && filterEffect != null) {
            postCaptureTask.setFilter(filterEffect);
        }
        postCaptureTask.setQuality(settings.getPictureOptions());

        postCaptureTask.setExposureMode(settings.getPhotoFlashMode());
        postCaptureTask.setLocation(settings.getLocation());

        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            postCaptureTask.setExposureInfo(params.getIso(), reportedSensitivity, params.getExposureTime());
            postCaptureTask.setManualWhiteBalance(params.getWhiteBalance() == CameraCapabilities.WhiteBalance.MANUAL);
        }

        if (captureMode == CaptureMode.BURST) {
            int deviceOrientation = 0;
            if (cameraDelegate != null) {
                deviceOrientation = cameraDelegate.getCapabilities().getImageOrientation(displayOrientation);
            } else {
                Logger.warn(TAG, "mCameraDelegate null state: " + stateMachine);
            }
            postCaptureTask.setOrientation(deviceOrientation);
        }
        postCaptureTask.setFrame(settings.getPictureSize().getWidth(),
                settings.getPictureSize().getHeight(), -1);
        return postCaptureTask;
    }

    /**
     * Same construction as createImageTask, except that BURST also turns off EXIF.
     */
    private BurstMedia createBurstTask(byte[] picture) {
        BurstMedia postCaptureTask = new BurstMedia(picture);
        if (captureMode == CaptureMode.BURST) {
            postCaptureTask.disableEffects();
            postCaptureTask.disableExifEnabled();
        }
        postCaptureTask.setEncoder(jpegQuality, jpegEncoder);
        if (captureMode != CaptureMode.BURST && filterEffect != null) {
            postCaptureTask.setFilter(filterEffect);
        }
        postCaptureTask.setQuality(settings.getPictureOptions());

        postCaptureTask.setExposureMode(settings.getPhotoFlashMode());
        postCaptureTask.setLocation(settings.getLocation());

        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            postCaptureTask.setExposureInfo(params.getIso(), reportedSensitivity, params.getExposureTime());
            postCaptureTask.setManualWhiteBalance(params.getWhiteBalance() == CameraCapabilities.WhiteBalance.MANUAL);
        }

        if (captureMode == CaptureMode.BURST) {
            int deviceOrientation = 0;
            if (cameraDelegate != null) {
                deviceOrientation = cameraDelegate.getCapabilities().getImageOrientation(displayOrientation);
            } else {
                Logger.warn(TAG, "mCameraDelegate null state: " + stateMachine);
            }
            postCaptureTask.setOrientation(deviceOrientation);
        }
        postCaptureTask.setFrame(settings.getPictureSize().getWidth(),
                settings.getPictureSize().getHeight(), -1);
        return postCaptureTask;
    }

    /**
     * Builds the task for an uncompressed frame with the image orientation for the current display
     * orientation, 0 when no camera is open, and the filter outside BURST.
     */
    private ImageCapture createYunTask(FrameBuffer data) {
        YunImageTask task = new YunImageTask(data, previewConfigurable);
        int deviceOrientation = 0;
        if (cameraDelegate != null) {
            deviceOrientation = cameraDelegate.getCapabilities().getImageOrientation(displayOrientation);
        } else {
            Logger.warn(TAG, "mCameraDelegate null state: " + stateMachine);
        }

        Logger.debug(TAG, "getYunImagePostCaptureTask, orientation: " + deviceOrientation);

        task.setOrientation(deviceOrientation);
        if (captureMode != CaptureMode.BURST && filterEffect != null) {
            task.setFilter(filterEffect);
        }
        task.setLocation(settings.getLocation());
        return task;
    }

    @Override
    public void onFacesDetected(List<CameraListeners.FocusArea> list) {
        if (list.size() > 0) {
            faceDetected = true;
        } else {
            faceDetected = false;
        }
        if (isReady()
                && isFaceDetectionAllowed()
                && faceDetectionEnabled
                && faceListenerRef != null
                && faceListenerRef.get() != null) {
            StorageListener listener = faceListenerRef.get();
            if (cameraDelegate != null) {
                CameraParameters params = cameraDelegate.getParameters();
                if (params != null) {
                    Collection<FocusArea> areas = new ArrayList<>(list.size());
                    for (CameraListeners.FocusArea face : list) {
                        areas.add(new FocusArea(toCameraRect(face.getRect(), params)));
                    }
                    listener.onItemsChanged(areas);
                }
            }
        }
    }

    //
    // private
    //
    @Override
    public CameraState getState() {
        return cameraState;
    }

    /**
     * Builds the on-screen canvas from the preview surface's size and offset and maps the
     * rectangle to sensor space with weight 1. For example, offset (0,120) and size 1080x1440 give
     * the canvas (0,120,1080,1560). Without a surface the area is empty.
     */
    private CameraParameters.MeteringArea toCameraArea(Rect rect, CameraParameters params) {
        Rect areaRect = new Rect();

        if (previewProviderRef != null) {
            PreviewSurface previewProvider = previewProviderRef.get();
            if (previewProvider != null) {
                Size canvasSize = previewProvider.getPictureSize();
                Point canvasOffset = previewProvider.getPreviewOffset();

                Rect canvasRect = new Rect(
                        canvasOffset.x,
                        canvasOffset.y,
                        canvasOffset.x + canvasSize.getWidth(),
                        canvasOffset.y + canvasSize.getHeight());

                areaRect = params.toSensorRect(rect, canvasRect, sensorOrientation);
            }
        }
        return new CameraParameters.MeteringArea(areaRect, 1);
    }

    /**
     * The reverse of toCameraArea: sensor rectangles are mapped into the same canvas, or an empty
     * rectangle without a surface.
     */
    private Rect toCameraRect(Rect area, CameraParameters params) {
        Rect previewRect = new Rect();

        if (previewProviderRef != null) {
            PreviewSurface previewProvider = previewProviderRef.get();
            if (previewProvider != null) {
                Size canvasSize = previewProvider.getPictureSize();
                Point canvasOffset = previewProvider.getPreviewOffset();

                Rect canvasRect = new Rect(
                        canvasOffset.x,
                        canvasOffset.y,
                        canvasOffset.x + canvasSize.getWidth(),
                        canvasOffset.y + canvasSize.getHeight());

                previewRect = params.toViewRect(area, canvasRect, sensorOrientation);
            }
        }
        return previewRect;
    }

    @Override
    public void setFrameCallback(FrameListener callback, Handler backgroundHandler) {
        if (cameraDelegate != null) {
            cameraDelegate.setListener(backgroundHandler, new SettingsFrameListener(callback));
        }
    }

    /**
     * Turns raw preview frames into ImageFrame objects. Without an open camera it falls back to an
     * orientation of 90 and the size stored in the settings, and it marks the frame as
     * front-facing when the open camera is the front one.
     */
    private class SettingsFrameListener implements CameraListeners.DataCallback {
        final FrameListener callback;

        public SettingsFrameListener(FrameListener callback) {
            this.callback = callback;
        }

        @Override
        public void onFrame(int magIndex, byte[] frame) {
            int deviceOrientation = 90;
            Size frameSize = settings.getPreviewSize();
            if (cameraDelegate != null) {
                deviceOrientation = cameraDelegate.getCapabilities().getImageOrientation(displayOrientation);
                frameSize = cameraDelegate.getParameters().getPreviewSize();
            }
            callback.onFrame(new ImageFrame(
                    magIndex,
                    frameSize,
                    frame,
                    deviceOrientation,
                    previousFacing == CameraFacing.FRONT));
        }
    }

    /**
     * Closes the recording descriptor if one is open and forgets it, so repeated calls are
     * harmless; a close error is only logged.
     */
    private void closeVideoDescriptor() {
        try {
            if (videoFileDescriptor != null) {
                videoFileDescriptor.close();
                videoFileDescriptor = null;
            }
        } catch (IOException ioe) {
            Logger.error(TAG, "ioe: " + ioe.getLocalizedMessage());
        }
    }

    /**
     * The HDR and low-light composers share applyCaptureSettings; the panorama composer below gets
     * only its location, set by PanoramaListener.
     */
    protected HdrComposer createPictureCaptureInfo(FrameSource image, byte[] source) {
        HdrComposer captureInfo = new HdrComposer(image, source);
        applyCaptureSettings(captureInfo);
        return captureInfo;
    }

    protected LowLightComposer createLowLightCaptureInfo(FrameSource image, byte[] source) {
        LowLightComposer captureInfo = new LowLightComposer(image, source);
        applyCaptureSettings(captureInfo);
        return captureInfo;
    }

    protected PanoramaComposer createPanoramaCaptureInfo(FrameSource image, byte[] source) {
        return new PanoramaComposer(image, source);
    }

    /**
     * Fills a composed capture with the current quality, encoder, filter, location, picture size
     * and exposure info. The flash mode is always OFF for these shots.
     */
    private void applyCaptureSettings(JpegCapture postCaptureTask) {
        postCaptureTask.setQuality(settings.getPictureOptions());
        postCaptureTask.setEncoder(jpegQuality, jpegEncoder);
        postCaptureTask.setExposureMode(CameraCapabilities.FlashMode.OFF);
        if (filterEffect != null) {
            postCaptureTask.setFilter(filterEffect);
        }
        postCaptureTask.setLocation(settings.getLocation());

        postCaptureTask.setFrame(settings.getPictureSize().getWidth(),
                settings.getPictureSize().getHeight(), -1);
        if (cameraDelegate != null) {
            CameraParameters params = cameraDelegate.getParameters();
            postCaptureTask.setExposureInfo(params.getIso(), reportedSensitivity, params.getExposureTime());
            postCaptureTask.setManualWhiteBalance(params.getWhiteBalance() == CameraCapabilities.WhiteBalance.MANUAL);
        }
    }

    @Override
    public void setVideoStabilization(boolean enabled, boolean reapply) {
        videoStabilization = enabled;
        if (reapply && captureMode == CaptureMode.VIDEO && cameraDelegate != null
                && cameraDelegate.getRecordingSettings().isVideoStabilizationEnabled() != videoStabilization) {
            Logger.debug(TAG, "setVideoStabilization : " + videoStabilization);
            applyVideoSettings();
        }
    }

    @Override
    public void setWaterMaskEnabled(boolean enabled, boolean reapply) {
        waterMaskEnabled = enabled;
        if (cameraDelegate != null) {
            cameraDelegate.setWaterMaskEnabled(enabled);
        }

        if (settings.setWaterMaskEnabled(waterMaskEnabled)) {
            applyCameraSettings(settings);
        }
    }

    @Override
    public boolean isVideoStabilizationSupported() {
        return cameraDelegate != null
                ? cameraDelegate.getVideoCapabilities().isFeatureSupported(CameraCapabilities2.VideoFeature.VIDEO_STABILIZATION)
                : false;
    }

    @Override
    public void openCamera(
            CameraCapabilities2.VideoQuality selectedQuality,
            FrameRate selectedSpeed,
            CameraCapabilities2.HighSpeedMode selectedHighSpeed) {
        Logger.info(TAG, "setVideoQualityAndSpeed: " + selectedQuality + ", " + selectedSpeed);

        boolean videoQualityOrSpeedChanged = false;
        if (selectedSpeed != speedSetting
                || selectedQuality != videoQuality) {
            videoQualityOrSpeedChanged = true;
        }

        if (selectedSpeed != speedSetting) {
            speedSetting = selectedSpeed;

            resetTorchForVideo();
        }
        if (selectedQuality != videoQuality) {
            videoQuality = selectedQuality;

            updateVideoSize();
        }
        if (selectedHighSpeed != highSpeedMode) {
            highSpeedMode = selectedHighSpeed;
        }

        if (cameraDelegate != null) {
            RecordingSettings oldSettings =
                    cameraDelegate.getRecordingSettings();
            if (highSpeedMode != oldSettings.getHighSpeedMode()
                    || appliedVideoQuality != oldSettings.getVideoQuality()
                    || videoSize != oldSettings.getVideoSize()) {
                applyVideoSettings();
            }
        }

        if (videoQualityOrSpeedChanged) {
            if (captureMode == CaptureMode.VIDEO) {
                refreshPreviewSize();
            }
        }
    }

    @Override
    public void setJpegEncoder(JpegEncoder jpegEncoder) {
        Logger.debug(TAG, "setJpegEncoder: " + jpegEncoder);
        this.jpegQuality = jpegEncoder;
    }

    /**
     * Copies stabilization, applied quality, video size and high-speed mode into the recorder
     * settings and applies them. Outside VIDEO it returns false, so a pending flag in
     * applyCameraParameters stays set.
     */
    private boolean applyVideoSettings() {
        boolean result = false;

        if (cameraDelegate != null) {
            if (captureMode == CaptureMode.VIDEO) {
                RecordingSettings settings =
                        cameraDelegate.getRecordingSettings();
                settings.setVideoStabilization(videoStabilization);
                Logger.debug(TAG, "applyVideoSettings videoStabilization : " + videoStabilization);
                settings.setVideoQuality(appliedVideoQuality);
                Logger.info(TAG, "applyVideoSettings VideoQuality: " + appliedVideoQuality);
                settings.setVideoSize(videoSize);
                Logger.debug(TAG, "applyVideoSettings VideoSize: " + videoSize);
                settings.setHighSpeedMode(highSpeedMode);
                Logger.debug(TAG, "applyVideoSettings HighSpeed: " + highSpeedMode);

                result = cameraDelegate.applyRecordingSettings(settings);
            }
        }
        return result;
    }

    @Override
    public boolean applyShotParameters(ShotParameters params) {
        boolean isSupported = false;

        if (cameraDelegate != null) {
            CameraCapabilities capabilities =
                    cameraDelegate.getCapabilities();
            SensorCapabilities sensorCapabilities = cameraDelegate.getHdrSettings();
            isSupported = true;

            double ev = params.getScale();
            if (ev < 0.0 || ev > capabilities.getMaxExposureIndex() * capabilities.getExposureCompensationStep()) {
                isSupported = false;
            }
            if (params.getPreviewWidth() <= 0) {
                isSupported = false;
            }

            Range<Integer> limit = sensorCapabilities.getIsoRange();
            int value = params.getPreviewHeight();
            if (value < limit.getLower()
                    || value > limit.getUpper()) {
                isSupported = false;
            }
            limit = sensorCapabilities.getExposureTimeRange();
            value = params.getPictureWidth();
            if (value < limit.getLower()
                    || value > limit.getUpper()) {
                isSupported = false;
            }
            limit = sensorCapabilities.getFrameDurationRange();
            value = params.getPictureHeight();
            if (value < limit.getLower()
                    || value > limit.getUpper()) {
                isSupported = false;
            }
            limit = sensorCapabilities.getWhiteBalanceRange();
            value = params.getVideoWidth();
            if (value < limit.getLower()
                    || value > limit.getUpper()) {
                isSupported = false;
            }
            limit = sensorCapabilities.getGainRange();
            value = params.getVideoHeight();
            if (value < limit.getLower()
                    || value > limit.getUpper()) {
                isSupported = false;
            }
            value = params.getThumbWidth();
            if (value < limit.getLower()
                    || value > limit.getUpper()) {
                isSupported = false;
            }
            double focusDistance = params.getZoomRatio();
            if (focusDistance < 0.0
                    || focusDistance > 10.0) {
                isSupported = false;
            }
        }

        return isSupported;
    }

    @Override
    public void setFaceDetectionSetting(boolean on) {
        this.faceDetectionSettingOn = on;
    }

    /**
     * Connects HDR events to hdrCallback. Failure and completion run onCaptureFinished, which
     * unlocks the encoder locked in takeHdrPicture.
     */
    private class HdrCaptureListener implements CameraListeners.PhotoCallback {
        //
        // hdr
        //

        @Override
        public void onHdrCaptureStarted() {
            Logger.verbose(TAG, "onHdrCaptureStarted");
            if (hdrCallback != null) {
                hdrCallback.onCaptureStarted();
            }
        }

        @Override
        public void onHdrCaptureFailure() {
            Logger.verbose(TAG, "onHdrCaptureFailure");
            if (hdrCallback != null) {
                hdrCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                hdrCallback = null;
            }
            onCaptureFinished();
        }

        @Override
        public void onHdrCaptureCompleted() {
            Logger.verbose(TAG, "onHdrCaptureCompleted");
            onCaptureFinished();
        }

        @Override
        public void onHdrShutter() {
            Logger.verbose(TAG, "onHdrShutter");
        }

        @Override
        public void onHdrImageCaptured(FrameSource image, byte[] source, CaptureSettings settings) {
            Logger.verbose(TAG, "onHdrImageCaptured");
            LatencyLogger.logImageReceived();
            HdrComposer captureInfo = createPictureCaptureInfo(image, source);
            if (captureInfo != null) {
                if (hdrCallback != null) {
                    if (!hdrCallback.hasEnhancedBitmap()) {
                        Bitmap thumbnail = captureInfo.createThumbnailBitmap(image.getThumbnailData(), 0);
                        if (thumbnail != null) {
                            hdrCallback.storeBitmap(thumbnail);
                        }
                    }

                    if (hdrCallback.isPreviewShown()) {
                        captureInfo.useSecondarySource();
                    }

                    hdrCallback.setExposureInfo(settings);
                    captureInfo.setCaptureId(hdrCallback.getCaptureId());
                    hdrCallback.saveTo(captureInfo);
                    hdrCallback = null;
                }

                if (captureSaver != null) {
                    captureSaver.processCapture(captureInfo);
                }
            } else {
                Logger.error(TAG, "HDR null captureInfo");
            }
        }
    }

    /**
     * Mirrors HdrCaptureListener for low-light captures, with lowLightCallback and the low-light
     * composer.
     */
    private class LowLightCaptureListener implements CameraListeners.VideoCallback {
        //
        // low light
        //

        @Override
        public void onLowLightCaptureStarted() {
            Logger.verbose(TAG, "onLowLightCaptureStarted");
            if (lowLightCallback != null) {
                lowLightCallback.onCaptureStarted();
            }
        }

        @Override
        public void onLowLightCaptureFailure() {
            Logger.verbose(TAG, "onLowLightCaptureFailure");
            if (lowLightCallback != null) {
                lowLightCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                lowLightCallback = null;
            }
            onCaptureFinished();
        }

        @Override
        public void onLowLightCaptureCompleted() {
            Logger.verbose(TAG, "onLowLightCaptureCompleted");
            onCaptureFinished();
        }

        @Override
        public void onLowLightShutter() {
            Logger.verbose(TAG, "onLowLightShutter");
        }

        @Override
        public void onLowLightImageCaptured(FrameSource image, byte[] source, CaptureSettings settings) {
            Logger.verbose(TAG, "onLowLightImageCaptured");
            LatencyLogger.logImageReceived();
            LowLightComposer captureInfo =
                    createLowLightCaptureInfo(image, source);
            if (captureInfo != null) {
                if (lowLightCallback != null) {
                    if (!lowLightCallback.hasEnhancedBitmap()) {
                        Bitmap thumbnail = captureInfo.createThumbnailBitmap(image.getThumbnailData(), 0);
                        if (thumbnail != null) {
                            lowLightCallback.storeBitmap(thumbnail);
                        }
                    }

                    if (lowLightCallback.isPreviewShown()) {
                        captureInfo.useSecondarySource();
                    }
                    lowLightCallback.setExposureInfo(settings);
                    captureInfo.setCaptureId(lowLightCallback.getCaptureId());
                    lowLightCallback.saveTo(captureInfo);
                    lowLightCallback = null;
                }

                if (captureSaver != null) {
                    captureSaver.processCapture(captureInfo);
                }
            } else {
                Logger.error(TAG, "LowLight null captureInfo");
            }
        }
    }

    /**
     * Connects panorama events to panoramaCallback. The stop and failure callbacks clear the
     * callback and run onCaptureFinished, while progress, direction, offset and warning events are
     * only passed on.
     */
    private class PanoramaListener implements CameraListeners.PreviewCallback {
        //
        // panorama
        //

        @Override
        public void onPanoramaStarted() {
            if (panoramaCallback != null) {
                panoramaCallback.onCaptureStarted2();
            }
        }

        @Override
        public void onPanoramaStartFailure() {
            if (panoramaCallback != null) {
                panoramaCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                panoramaCallback = null;
            }

            onCaptureFinished();
        }

        @Override
        public void onPanoramaStopped() {
            Logger.debug(TAG, "onPanoramaStopped");
            if (panoramaCallback != null) {
                panoramaCallback.onCaptureStopped();
                panoramaCallback = null;
            }

            onCaptureFinished();
        }

        @Override
        public void onPanoramaStopFailure() {
            Logger.info(TAG, "onPanoramaStopFailure");
            if (panoramaCallback != null) {
                panoramaCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                panoramaCallback = null;
            }

            onCaptureFinished();
        }

        @Override
        public void onPanoramaDirectionDetected(CameraListeners.FocusWarning direction) {
        }

        @Override
        public void onPanoramaAborted() {
            onCaptureFinished();
            if (panoramaCallback != null) {
                PanoramaCapture callback = panoramaCallback;
                panoramaCallback = null;
                callback.cancel();
            }
        }

        @Override
        public void onPanoramaDirectionChanged(CameraListeners.FocusWarning direction) {
            if (panoramaCallback != null) {
                panoramaCallback.onStateChanged(ModeConverter.toAppAlignmentError(direction));
            }
        }

        @Override
        public void onPanoramaProgress(CameraListeners.Direction motion, int progress, int maxProgress) {
            if (panoramaCallback != null) {
                panoramaCallback.onFrameCaptured(
                        ModeConverter.toAppDirection(motion),
                        progress,
                        maxProgress);
            }
        }

        @Override
        public void onPanoramaOffset(Point bestOffset, Point bestPatchSize) {
            if (panoramaCallback != null) {
                panoramaCallback.onOverlayMoved(bestOffset, bestPatchSize);
            }
        }

        @Override
        public void onPanoramaWarning() {
            if (panoramaCallback != null) {
                panoramaCallback.onCaptureResumed();
            }
        }

        @Override
        public void onPanoramaIntermediateCaptureEnd(Bitmap intermediatePanoramaImage) {
            Logger.info(TAG, "onPanoramaIntermediateCaptureEnd");
            if (panoramaCallback != null) {
                panoramaCallback.addFrame(intermediatePanoramaImage);
                panoramaCallback.storeBitmap(intermediatePanoramaImage);
            }
        }

        @Override
        public void onPanoramaStitching() {
            Logger.info(TAG, "onPanoramaStitching");
            if (panoramaCallback != null) {
                panoramaCallback.finishCapture();
            }
        }

        @Override
        public void onPanoramaImageCaptured(FrameSource image, byte[] source, int width, int height, CaptureSettings settings) {
            Logger.info(TAG, "onPanoramaImageCaptured");
            PanoramaComposer captureInfo = createPanoramaCaptureInfo(image, source);
            captureInfo.setLocation(CameraProxyImpl.this.settings.getLocation());

            if (panoramaCallback != null) {
                if (cameraFacing == CameraFacing.BACK
                        && !panoramaCallback.hasEnhancedBitmap()) {
                    panoramaCallback.cropForProgress(width, height);
                }
                panoramaCallback.setExposureInfo(settings);
                panoramaCallback.saveTo(captureInfo);
                panoramaCallback = null;
            }

            if (captureSaver != null) {
                captureSaver.processCapture(captureInfo);
            }
        }
    }

    /**
     * Connects burst events to burstCallback. Every terminal event makes the preview interactive,
     * restores captureMode from previousCaptureMode and finishes the capture.
     */
    private class BurstListener implements CameraListeners.CaptureCallback {
        //
        // burst
        //

        @Override
        public void onBurstStarted() {
            Logger.debug(TAG, "onBurstStarted");
            if (burstCallback != null) {
                previewListener.setPreviewInteractive(false);
                burstCallback.onCaptureStarted();
            }
        }

        @Override
        public void onBurstStartFailure() {
            Logger.error(TAG, "onBurstStartFailure");
            if (burstCallback != null) {
                previewListener.setPreviewInteractive(true);
                burstCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                burstCallback = null;
            }
            captureMode = previousCaptureMode;

            onCaptureFinished();
        }

        @Override
        public void onBurstStopped() {
            Logger.debug(TAG, "onBurstStopped");

            // The capture is finished while the mode is still BURST, before the previous mode is
            // restored.
            onCaptureFinished();
            if (burstCallback != null) {
                previewListener.setPreviewInteractive(true);
                burstCallback.stopBurst();
                burstCallback = null;
            }
            captureMode = previousCaptureMode;
        }

        @Override
        public void onBurstStopFailure() {
            Logger.error(TAG, "onBurstStopFailure");
            if (burstCallback != null) {
                previewListener.setPreviewInteractive(true);
                burstCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                burstCallback = null;
            }
            captureMode = previousCaptureMode;

            onCaptureFinished();
        }

        @Override
        public void onShutter() {
            Logger.debug(TAG, "onShutter burst");
            if (burstCallback != null) {
                burstCallback.onShutter();
            }
        }

        @Override
        public void onImageCaptured(byte[] data, CaptureSettings settings) {
            Logger.debug(TAG, "onImageCaptured burst");

            if (burstCallback != null) {
                if (burstCallback.isInProgress()) {
                    BurstMedia burstMedia = createBurstTask(data);
                    burstCallback.setExposureInfo(settings);
                    burstCallback.saveTo(burstMedia);

                    burstMedia.setBurstInfo(
                            burstCallback.hashCode(),
                            burstCallback.getCaptureId());

                    if (captureSaver != null) {
                        Logger.debug(TAG, "onImageCaptured burst will post process");
                        captureSaver.processCapture(burstMedia);

                        com.garrobex.camera.application.coordination.ErrorCode code =
                                captureSaver.checkStorageStatus(burstCallback.getCaptureId());
                        if (code != com.garrobex.camera.application.coordination.ErrorCode.None) {
                            Logger.verbose(TAG, "STOP BURST. Code:" + code);
                            cancelCapture();
                            if (code != com.garrobex.camera.application.coordination.ErrorCode.SDCardTooSlowForBurst) {
                                ErrorNotifier.reportMinor(code);
                            }
                        }
                    }
                } else {
                    burstCallback = null;
                }
            }
        }
    }

    //
    // video/recorder
    //

    private class RecordingListener implements CameraListeners.RecordingCallback {
        @Override
        public void onRecordingStarted() {
            Logger.debug(TAG, "onRecordingStarted");

            if (cameraDelegate != null) {
                cameraDelegate.refreshParameters();
            }

            if (videoCallback != null) {
                videoCallback.setStartTime(System.currentTimeMillis());
                videoCallback.onCaptureStarted();
            }
        }

        @Override
        public void onRecordingAlreadyStarted() {
            Logger.warn(TAG, "onRecordingAlreadyStarted");
        }

        @Override
        public void onRecordingStartFailure(CameraListeners.AudioStatus e) {
            Logger.warn(TAG, "onRecordingStartFailure");
            switch (e) {
                case MICROPHONE_IN_USE:
                    ErrorNotifier.reportMajor(
                            com.garrobex.camera.application.coordination.ErrorCode.MicrophoneIsLocked);
                    break;
                default:
                    ErrorNotifier.reportMajor(
                            com.garrobex.camera.application.coordination.ErrorCode.RecordingFailed);
                    break;
            }

            if (cameraDelegate != null) {
                cameraDelegate.refreshParameters();
            }

            storage.deleteLastFile();

            if (videoCallback != null) {
                videoCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                videoCallback = null;
            }
            onCaptureFinished();
        }

        @Override
        public void onRecordingStopped() {
            Logger.debug(TAG, "onRecordingStopped");

            if (videoCallback != null) {
                videoCallback.setEndTime(System.currentTimeMillis());
            }

            if (cameraDelegate != null) {
                cameraDelegate.refreshParameters();
            }

            VideoRecordingResult task = buildVideoTask();

            Boolean shouldSave = true;
            if (videoCallback != null) {
                shouldSave = videoCallback.shouldSave();
                videoCallback.saveTo(task);
                videoCallback = null;
            }

            if (captureSaver != null && shouldSave) {
                captureSaver.processCapture(task);
            }

            onCaptureFinished();
        }

        /**
         * Only the 60 and 120 fps high-speed modes count; slow-motion and OFF do not.
         */
        private boolean isHighSpeedMode() {
            return highSpeedMode == CameraCapabilities2.HighSpeedMode.HIGH_SPEED_60
                    || highSpeedMode == CameraCapabilities2.HighSpeedMode.HIGH_SPEED_120;
        }

        /**
         * Uses the task's Uri path when that file exists, otherwise the file namer's last video
         * path. Frame-rate measuring is turned on only for high-speed recordings on devices that
         * support the high-speed tag.
         */
        private VideoRecordingResult buildVideoTask() {
            String videoPath = videoCallback != null
                    && videoCallback.getUri() != null
                    && new File(videoCallback.getUri().getPath()).exists()
                    ? videoCallback.getUri().getPath()
                    : storage.getLastVideoPath();
            VideoRecordingResult task = new VideoRecordingResult(videoPath);
            task.setFilePath(storage.getLastImagePath());
            task.setLocation(settings.getLocation());
            task.setRotation(videoSize.getWidth());
            task.setOrientation(videoSize.getHeight());
            if (videoCallback != null) {
                task.setDurationMillis(videoCallback.getEffectiveDuration());
            }

            if (isHighSpeedMode() && DeviceUtils.isHighSpeedTagSupported()) {
                task.setMeasureFrameRate(true);
            } else {
                task.setMeasureFrameRate(false);
            }

            return task;
        }

        @Override
        public void onRecordingStopFailure() {
            Logger.error(TAG, "onRecordingStopFailure");

            storage.deleteLastFile();

            if (videoCallback != null) {
                videoCallback.onCaptureFailed(
                        com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                videoCallback = null;
            }
            onCaptureFinished();
        }

        @Override
        public void onRecordingError(CameraListeners.RecorderError errorType) {
            boolean stop = false;
            switch (errorType) {
                case MAX_DURATION_REACHED:
                    ErrorNotifier.reportMinor(
                            com.garrobex.camera.application.coordination.ErrorCode.MaxDurationReached);
                    Logger.info(TAG, "onRecordingError max duration");
                    break;
                case MAX_FILESIZE_REACHED:
                    ErrorNotifier.reportMinor(
                            com.garrobex.camera.application.coordination.ErrorCode.MaxFileSizeReached);
                    Logger.info(TAG, "onRecordingError max file size");
                    break;
                default:
                    stop = true;
                    break;
            }

            if (stop) {
                Logger.error(TAG, "onRecordingError: " + errorType);
                ErrorNotifier.reportMajor(
                        com.garrobex.camera.application.coordination.ErrorCode.RecordingFailed);

                storage.deleteLastFile();

                if (videoCallback != null) {
                    videoCallback.onCaptureFailed(
                            com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                    videoCallback = null;
                }
                onCaptureFinished();
            } else {
                onRecordingStopped();
            }
        }

        @Override
        public void onRecordingUpdate(int value) {
            if (videoCallback != null) {
                videoCallback.onCaptureProgress(Integer.valueOf(value));
            }
        }
    }

    /**
     * Handles single pictures and video snapshots; captureMode decides which callback an event
     * belongs to.
     */
    private class ShutterListener implements CameraListeners.ErrorCallback {
        //
        // capture
        //

        @Override
        public void onShutter() {
            Logger.debug(TAG, "onShutter");
            switch (captureMode) {
                case VIDEO:
                    if (videoSnapshotCallback != null) {
                        videoSnapshotCallback.onCaptureStarted();
                    }
                    break;
                case IMAGE_JPG:
                case IMAGE_RAW:
                    if (pictureCallback != null) {
                        pictureCallback.onCaptureStarted();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPictureTaken(byte[] data, CaptureSettings settings) {
            LatencyLogger.logImageReceived();
            PerfTracer.endSection(PerfEvent.CAPTURE_START);
            JpegCapture imagePostCaptureTask = createImageTask(data);
            switch (captureMode) {
                case VIDEO:
                    if (videoSnapshotCallback != null) {
                        videoSnapshotCallback.setExposureInfo(settings);
                        videoSnapshotCallback.saveTo(imagePostCaptureTask);
                    }
                    // A snapshot unlocks the encoder directly and does not call onCaptureFinished,
                    // which keeps a running recording's capture state. If no recording is running,
                    // the recording hint is set back to true.
                    videoSnapshotCallback = null;
                    HwJpegEncoder.unlockEncoder();
                    if (videoCallback == null && cameraDelegate != null) {
                        Logger.debug(TAG, "Reset recording hint to true after taking video picture");
                        cameraDelegate.setRecordingHint(true);
                    }
                    break;
                case IMAGE_JPG:
                case IMAGE_RAW:
                    if (pictureCallback != null) {
                        pictureCallback.setExposureInfo(settings);
                        imagePostCaptureTask.setCaptureId(pictureCallback.getCaptureId());
                        pictureCallback.saveTo(imagePostCaptureTask);
                        // The EXIF thumbnail goes to the callback, which listens to the task now,
                        // before the task is queued for saving.
                        imagePostCaptureTask.prepareExifThumbnail();
                    }
                    pictureCallback = null;
                    onCaptureFinished();
                    break;
                default:
                    break;
            }

            if (captureSaver != null) {
                captureSaver.processCapture(imagePostCaptureTask);
            }
        }

        @Override
        public void onPictureFailure(int error, RuntimeException exception) {
            if (captureMode == CaptureMode.IMAGE_JPG
                    || captureMode == CaptureMode.IMAGE_RAW) {
                if (pictureCallback != null) {
                    pictureCallback.onCaptureFailed(
                            com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                    pictureCallback = null;
                }
            } else if (captureMode == CaptureMode.VIDEO) {
                if (videoSnapshotCallback != null) {
                    videoSnapshotCallback.onCaptureFailed(
                            com.garrobex.camera.application.coordination.ErrorCode.CaptureFailed);
                    videoSnapshotCallback = null;
                }
                HwJpegEncoder.unlockEncoder();
                return;
            }
            onCaptureFinished();
        }
    }

    /**
     * Tracks the preview through STOPPED, STARTING, PREPARED, STARTED and STOPPING, and connects
     * preview events to the preview surface and the state machine. Its state also decides, through
     * canApplySettings, when parameters may be sent.
     */
    private class PreviewListener implements CameraListeners.StateCallback {
        //
        // lifecycle
        //

        private PreviewState state = PreviewState.STOPPED;

        public void setPreviewInteractive(boolean enabled) {
            if (previewProviderRef != null) {
                PreviewSurface previewProvider = previewProviderRef.get();
                if (previewProvider != null) {
                    previewProvider.setActive(enabled);
                }
            }
        }

        /**
         * Settings are applied before the state becomes STARTING, since applyCameraParameters
         * refuses to send anything once it is. Panorama mode starts the delegate's panorama
         * preview instead of the normal one.
         */
        public void startPreview(Object tag) {
            Logger.debug(TAG, "startPreview");
            if (!isCameraOpen()) {
                Logger.error(TAG, "camera not open: " + String.valueOf(cameraState));
            } else if (cameraDelegate != null) {
                applyCameraSettings(settings);

                state = PreviewState.STARTING;
                stateMachine.onPreviewStarting();

                reportedSensitivity = 0;

                if (captureMode == CaptureMode.PANORAMA) {
                    cameraDelegate.startPanoramaPreview(tag);
                } else {
                    cameraDelegate.startPreview(tag);
                }
            }
        }

        public void stopPreview() {
            stopPreview(true);
        }

        public void stopPreviewSilently() {
            stopPreview(false);
        }

        /**
         * Readiness drops first, so listeners see the camera as not ready before the delegate
         * stops; notify is passed on to the delegate.
         */
        private void stopPreview(boolean notify) {
            setReady(false);
            Logger.debug(TAG, "stopPreview");

            if (!isCameraOpen()) {
                Logger.warn(TAG, "stopPreview camera not open: " + String.valueOf(cameraState));
            } else if (cameraDelegate != null) {
                state = PreviewState.STOPPING;
                cameraDelegate.stopPreview(notify);

                if (previewProviderRef != null) {
                    PreviewSurface previewProvider = previewProviderRef.get();
                    if (previewProvider != null) {
                        previewProvider.stop();
                    }
                }
            }
        }

        /**
         * STOPPING counts as inactive, so closeCamera then closes the device instead of stopping
         * the preview again.
         */
        public boolean isPreviewActive() {
            return state == PreviewState.STARTING
                    || state == PreviewState.PREPARED
                    || state == PreviewState.STARTED;
        }

        /**
         * False only in PREPARED and STARTING, the states in which parameter changes are refused.
         */
        public boolean canApplySettings() {
            return state != PreviewState.PREPARED
                    && state != PreviewState.STARTING;
        }

        @Override
        public void onPreviewPrepared() {
            Logger.debug(TAG, "onPreviewPrepared");
            state = PreviewState.PREPARED;

            if (previewProviderRef != null) {
                PreviewSurface previewProvider = previewProviderRef.get();
                if (previewProvider != null) {
                    previewProvider.start();
                }
            }

            resetExposureArea();
        }

        @Override
        public void onPreviewPrepareFailure(int error) {
            Logger.error(TAG, "onPreviewPrepareFailure error: " + error);
            ErrorNotifier.reportMajor(
                    com.garrobex.camera.application.coordination.ErrorCode.ResourcesUnavailable);
            state = PreviewState.STOPPED;

            if (previewProviderRef != null) {
                PreviewSurface previewProvider = previewProviderRef.get();
                if (previewProvider != null) {
                    previewProvider.release();
                }
            }
        }

        @Override
        public void onPreviewStarted() {
            PerfTracer.endSection(PerfEvent.CAMERA_APP_START_TIME);
            LatencyLogger.logPreviewStarted();
            state = PreviewState.STARTED;

            stateMachine.onPreviewStarted();
            if (previewProviderRef != null) {
                PreviewSurface previewProvider = previewProviderRef.get();
                if (previewProvider != null) {
                    previewProvider.pause();
                }
            }
        }

        @Override
        public void onPreviewStartFailure(int error, RuntimeException exception) {
            PerfTracer.endSection(PerfEvent.CAMERA_APP_START_TIME);
            Logger.warn(TAG, "onPreviewStartFailure error: " + error);
            state = PreviewState.STOPPED;

            stateMachine.onPreviewFailed();
            if (previewProviderRef != null) {
                PreviewSurface previewProvider = previewProviderRef.get();
                if (previewProvider != null) {
                    previewProvider.release();
                }
            }
        }

        @Override
        public void onPreviewStreaming() {
            if (state == PreviewState.STARTED) {
                if (previewProviderRef != null) {
                    PreviewSurface previewProvider = previewProviderRef.get();
                    if (previewProvider != null) {
                        previewProvider.resume();
                    }
                }

                LatencyLogger.logPreviewVisible();
                advancePreviewStage(PreviewStage.STAGE_0);
            }
        }

        @Override
        public void onPreviewStopped() {
            Logger.debug(TAG, "onPreviewStopped");
            stopFaceDetection();
            markPreviewStopped();
        }

        @Override
        public void onPreviewStopFailure(int error) {
            Logger.warn(TAG, "onPreviewStopFailure error: " + error);
            markPreviewStopped();
        }

        /**
         * Idempotent: only the first stop event after a start releases the surface and tells the
         * state machine.
         */
        private void markPreviewStopped() {
            if (state != PreviewState.STOPPED) {
                state = PreviewState.STOPPED;

                if (previewProviderRef != null) {
                    PreviewSurface previewProvider = previewProviderRef.get();
                    if (previewProvider != null) {
                        previewProvider.release();
                    }
                }

                stateMachine.onPreviewStopped();
            }
        }

        // runs the post-start steps one stage per main loop iteration
        private void advancePreviewStage(PreviewStage nextStage) {
            // Each stage posts the next one to the main handler, so the steps run on separate loop
            // passes and stop if the preview leaves STARTED. STAGE_4 leaves the next stage at
            // STAGE_0, which ends the chain.
            if (state == PreviewState.STARTED) {
                Logger.info(TAG, "4289520 previewStreamingStarted stage " + nextStage);
                PreviewStage stage = PreviewStage.STAGE_0;
                switch (nextStage) {
                    case STAGE_0:
                        stage = PreviewStage.STAGE_1;
                        break;
                    case STAGE_1:
                        if (stageListenerRef != null) {
                            CameraController.RecordingListener stageListener = stageListenerRef.get();
                            if (stageListener != null) {
                                stageListener.onRecordingStarted();
                            }
                        }

                        stage = PreviewStage.STAGE_2;
                        break;
                    case STAGE_2:
                        // Readiness is set only when the state machine is READY. Settings are
                        // pushed again now that the preview is STARTED and can accept them, and
                        // the picture size becomes the saver's capture size.
                        if (stateMachine.isState(CameraPreviewStateMachine.CameraPreviewState.READY)) {
                            setReady(true);
                        }

                        applyCameraSettings(settings);

                        Size cameraSize = settings.getPictureSize();
                        captureSaver.setCaptureSize(cameraSize.getWidth(), cameraSize.getHeight());

                        stage = PreviewStage.STAGE_3;
                        break;
                    case STAGE_3:
                        // Face detection follows the eligibility rules in isFaceDetectionAllowed and is
                        // stopped when they do not hold.
                        if (isFaceDetectionAllowed()) {
                            startFaceDetection();
                        } else {
                            stopFaceDetection();
                        }
                        stage = PreviewStage.STAGE_4;
                        break;
                    case STAGE_4:
                        if (stageListenerRef != null) {
                            CameraController.RecordingListener stageListener = stageListenerRef.get();
                            if (stageListener != null) {
                                stageListener.onRecordingStopped();
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (stage != PreviewStage.STAGE_0) {
                    final PreviewStage nextStageCannon = stage;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            advancePreviewStage(nextStageCannon);
                        }
                    });
                }
            } else {
                Logger.error(TAG, "previewStreamingStarted invalid preview state " + state);
            }
        }
    }

    /**
     * Steps of the post-start chain in advancePreviewStage, in the order they run.
     */
    private enum PreviewStage {
        STAGE_0,
        STAGE_1,
        STAGE_2,
        STAGE_3,
        STAGE_4
    }

    /**
     * Preview lifecycle states kept by PreviewListener.
     */
    private enum PreviewState {
        STOPPED,
        STARTING,
        PREPARED,
        STARTED,
        STOPPING
    }

    /**
     * Creates the hardware JPEG encoder and loads its libraries on a background thread, then
     * stores it on the main thread in onPostExecute.
     */
    private class EncoderInitTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return initEncoder((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object encoder) {
            setEncoder((HwJpegEncoder) encoder);
        }

        protected HwJpegEncoder initEncoder(Void... notInUse) {
            HwJpegEncoder encoder = new HwJpegEncoder();
            HwJpegEncoder.loadLibraries();
            return encoder;
        }

        protected void setEncoder(HwJpegEncoder encoder) {
            jpegEncoder = encoder;
        }
    }
}
