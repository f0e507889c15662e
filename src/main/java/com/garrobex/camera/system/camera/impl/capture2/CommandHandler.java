/*
 * Runs camera commands for the legacy android.hardware.Camera API on this handler's looper thread,
 * chosen by Message.what, and reports results by posting runnables to the Handler registered for
 * each kind of callback. Commands below 1000 arrive from outside, while 1001 to 1003 are posted
 * internally to refresh the capture controller, extend a running capture and replay a burst held
 * back for exposure convergence. The lifecycle runs from onCameraOpened through applying settings,
 * preparePreview and startPreview, to the first preview frame in PreviewCallbacks, and back out
 * through stopPreview, closeCamera and onCameraClosed. Most commands check the CameraStateMachine
 * first and answer out-of-order calls with a failure callback or a warning. Camera.Parameters are
 * read through a shared cache that is dropped after most writes, and multi-frame captures go
 * through one TimeoutTimer picked per capture mode and one preview controller picked per preview
 * type.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraListeners.ActionCallback;
import com.garrobex.camera.system.camera.CameraListeners.CaptureCallback;
import com.garrobex.camera.system.camera.CameraListeners.DataCallback;
import com.garrobex.camera.system.camera.CameraListeners.ErrorCallback;
import com.garrobex.camera.system.camera.CameraListeners.ExceptionCallback;
import com.garrobex.camera.system.camera.CameraListeners.ExposureCallback;
import com.garrobex.camera.system.camera.CameraListeners.FaceDetectionCallback;
import com.garrobex.camera.system.camera.CameraListeners.FocusCallback;
import com.garrobex.camera.system.camera.CameraListeners.PhotoCallback;
import com.garrobex.camera.system.camera.CameraListeners.PreviewCallback;
import com.garrobex.camera.system.camera.CameraListeners.RecordingCallback;
import com.garrobex.camera.system.camera.CameraListeners.SettingsCallback;
import com.garrobex.camera.system.camera.CameraListeners.StateCallback;
import com.garrobex.camera.system.camera.CameraListeners.VideoCallback;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.camera.system.camera.impl.CameraCommandNames;
import com.garrobex.camera.system.camera.impl.CameraStateMachine;
import com.garrobex.camera.system.camera.impl.CaptureHandlers;
import com.garrobex.camera.system.camera.impl.DeviceModels;
import com.garrobex.camera.system.camera.impl.ImageReaderProvider;
import com.garrobex.camera.system.camera.impl.LifecycleListeners;
import com.garrobex.camera.system.camera.impl.TimeoutTimer;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.io.IOException;
import java.util.ArrayList;

/***
 * Performs camera commands on its looper thread and dispatches results to the registered callbacks.
 */
public class CommandHandler extends Handler {

    private static final String TAG = "CMH";

    /**
     * Delay before a burst command postponed for AE convergence is executed.
     */
    private static final long FIRST_CAPTURE_DELAY_MILLIS = 330;

    // camera states
    private static final int STATE_CLOSED = 1;
    /**
     * Each state constant is a distinct power of two handed to CameraStateMachine.setState, and
     * setState returns early when the new value equals the current one, so repeating a state fires
     * no listeners.
     */
    private static final int STATE_OPENED = 2;
    private static final int STATE_PREVIEW_PREPARED = 4;
    private static final int STATE_PREVIEW_SET = 8;
    private static final int STATE_STREAMING = 16;
    private static final int STATE_FRAME_RECEIVED = 32;

    // capture modes
    private static final int STILL_CAPTURE = 1;
    /**
     * These values also serve as command ids: updateFocusState stores them in commandState, and
     * isCommandCurrent compares against them. STILL_CAPTURE (1) marks a single picture and is the
     * fallback branch in cancelCapture and stopCapture.
     */
    private static final int BURST_CAPTURE = 2;
    private static final int TRIGGERED_CAPTURE = 3;
    private static final int PANO_CAPTURE = 4;
    private static final int LOW_LIGHT = 5;
    private static final int HDR_CAPTURE = 6;

    // preview types
    private static final int STANDARD_PREVIEW = 1;
    /**
     * previewType holds one of these after a successful startPreview. SPECIAL_PREVIEW builds a
     * PanoramaCapture preview controller and turns ZSL on, while any other value builds a
     * StillCapture and turns ZSL off.
     */
    private static final int SPECIAL_PREVIEW = 2;

    // local commands
    private static final int EXECUTE_CAPTURE_COMMAND = 1001;
    /**
     * Local command ids start above 1000, so handleMessage skips the CameraCommandNames lookup and
     * the start and end log lines it does for commands below 1000.
     */
    private static final int DELAY_CAPTURE = 1002;
    private static final int BURST_COMMAND_DELAYED = 1003;

    /**
     * Used only to construct the PanoramaCapture preview controller for special previews.
     */
    private final SensorManager sensorManager;
    /**
     * guard() and clearCallbacks both synchronize on this lock, so posted runnables read callback
     * fields through the same monitor that clears them.
     */
    private final Object stateLock = new Object();
    /**
     * Shared state machine passed in by the creator; every is* query below reads it rather than
     * any local flag.
     */
    private final CameraStateMachine cameraState;
    /**
     * Set in onCameraOpened and released and nulled in closeCamera; most methods that touch it
     * assume a prior state check has passed.
     */
    private Camera camera;
    /**
     * One instance serves as both shutter and JPEG callback for every takePicture call, carrying
     * the snapshot settings of the last non-recording capture.
     */
    private PictureCallbacks pictureCallbacks = new PictureCallbacks();
    /**
     * Armed as a one-shot preview callback at each startPreview to catch the first frame, and
     * reused by setOneTimePreviewCallback for frames requested on demand.
     */
    private PreviewCallbacks previewCallbacks = new PreviewCallbacks();
    /**
     * Last successfully applied CameraSettings; null until applySettings succeeds and again after
     * closeCamera. reapplySettings and the first-start branch of executeAfterPreviewStart
     * dereference it without a null check.
     */
    private CameraSettings settings;
    private FaceDetectionHandler faceListener;
    private AutoFocusHandler focusListener;
    private VideoRecorderHelper videoRecorder;
    /**
     * Holds the recording and capturing flags, the current command id (getTimeout), the locked
     * flag and the count of pending focus cancels (getFrameCount); setState clears it whenever the
     * preview is not started.
     */
    private DefaultSettings commandState;
    /**
     * Filled in onCameraOpened with the face, focus and capture-controller helpers; setState calls
     * onReady when the preview becomes started and onReleased when it stops.
     */
    private ArrayList<LifecycleListeners.StateListener> stateListeners = new ArrayList<LifecycleListeners.StateListener>();
    private boolean frontCamera;
    /**
     * Recording flag from the last preview config; decides whether the shutter sound is disabled
     * while no CameraSettings exist.
     */
    private boolean previewFlag;
    /**
     * Only JPEG is forwarded by PictureCallbacks.onPictureTaken; every apply path here sets JPEG
     * except applySettings before streaming, which copies the settings' photo format.
     */
    private int pictureFormat;
    /**
     * Rotation in degrees for captured images; cached while not streaming and written into the
     * parameters by startPreview, setDeviceRotation and setJpegRotation.
     */
    private int jpegRotation;
    /**
     * Display orientation cached while not streaming and applied by startPreview.
     */
    private int displayOrientation;
    private Size pictureSize;
    private Size previewSize;
    /**
     * Flash mode from the last applied settings or preview config; cleared to null by closeCamera.
     */
    public CameraCapabilities.FlashMode captureMode;
    private CaptureQueryHandler captureController;
    /**
     * Current handler for burst, panorama, low-light or HDR capture; replaced by
     * selectCaptureHandler, which may also set it to null.
     */
    private TimeoutTimer captureHandler;
    /**
     * The three last* fields snapshot size and format at each successful startPreview.
     */
    private Size lastPreviewSize;
    private Size lastPictureSize;
    private int lastPictureFormat;
    private int previewType;
    /**
     * Created per startPreview; getMaxImages returning 1 marks a standard preview and 2 a panorama
     * preview, and burst, low-light, HDR and panorama commands check that value.
     */
    private ImageReaderProvider previewController;
    /**
     * Created by initParametersCache; while it is null getParameters returns null and every
     * parameter write is skipped with a warning.
     */
    private ParametersCache parametersCache;
    /**
     * True when enableShutterSound(false) succeeded at the last preview start;
     * PictureCallbacks.onShutter then forwards shutter events to the image callback.
     */
    private boolean shutterSoundDisabled;
    private int cameraId;
    private boolean waterMaskEnabled;
    /**
     * Set by preparePreCapture and cleared at the start of each applySettings.
     */
    private boolean preCaptureConfig;
    /**
     * Each callback field below is paired with the Handler it is posted to; registerCallback
     * always sets both or clears both, and the notify methods post only when both are non-null.
     */
    private Handler photoHandler;
    private CameraListeners.ActionCallback photoCallback;
    private Handler imageHandler;
    private CameraListeners.ErrorCallback imageCallback;
    private Handler burstHandler;
    private CameraListeners.CaptureCallback burstCallback;
    private Handler panoramaHandler;
    private CameraListeners.PreviewCallback panoramaCallback;
    private Handler statusHandler;
    private CameraListeners.StateCallback statusCallback;
    private Handler lowLightHandler;
    private CameraListeners.VideoCallback lowLightCallback;
    private Handler hdrHandler;
    private CameraListeners.PhotoCallback hdrCallback;
    private Handler errorHandler;
    private CameraListeners.ExceptionCallback errorCallback;

    /**
     * Helpers receive this handler and are created once per instance; closeCamera resets them
     * rather than recreating them, so they outlive each open and close cycle.
     */
    public CommandHandler(final Looper looper, CameraStateMachine cameraState, SensorManager sensorManager) {
        super(looper);
        CameraLog.logInfo(TAG, "CommandHandler create");
        this.sensorManager = sensorManager;
        this.cameraState = cameraState;
        commandState = new DefaultSettings();
        faceListener = new FaceDetectionHandler(this);
        focusListener = new AutoFocusHandler(this);
        videoRecorder = new VideoRecorderHelper(this);
        captureController = new CaptureQueryHandler(this);
    }

    /**
     * Dispatch commands on the handler thread.
     */
    @Override
    public void handleMessage(Message msg) {
        // The name is looked up only for external commands, and local ones stay unlogged.
        String commandName = null;
        int command = msg.what;
        if (command < 1000) {
            commandName = CameraCommandNames.actionName(command);
            CameraLog.logInfo(TAG, "handleMessage start command: " + commandName + " " + command);
        }
        try {
            // Case values are external command ids whose names come from CameraCommandNames for
            // logging; each case casts msg.obj to the type its target expects, so a wrong type
            // throws ClassCastException into the catch below.
            switch (command) {
                case 3:
                    preparePreview(msg.arg1, msg.obj);
                    break;
                case 5:
                    stopPreview();
                    break;
                case 2:
                    closeCamera();
                    break;

                case 31:
                    takePicture();
                    break;
                case 32:
                    // if {@link CameraSettings#isManualIso()} is true, a short delay will occur to ensure ae convergence.
                    takeBurst((CaptureSettings) msg.obj, false);
                    break;
                case 33:
                    // if {@link CameraSettings#isManualIso()} is true, a short delay will occur to ensure ae convergence.
                    startBurst((CaptureSettings) msg.obj, false);
                    break;
                case 34:
                    stopBurst();
                    break;
                case 35:
                    startVideoRecording((LegacyVideoSettings) msg.obj);
                    break;
                case 10:
                    applyPreviewSettings((CameraParameters.CameraConfig) msg.obj);
                    break;
                case 6:
                    applySettings((CameraSettings) msg.obj);
                    break;
                case 36:
                    stopVideoRecording(true);
                    break;
                case 8:
                    applyVideoSettings((LegacyVideoSettings) msg.obj);
                    break;
                case 23:
                    // arg1 equal to 1 makes the focus run external, which also makes the capture
                    // controller skip 4 updates.
                    startAutoFocus(msg.arg1 == 1);
                    break;
                case 37:
                    startPanorama((PanoramaSettings) msg.obj);
                    break;
                case 38:
                    stopPanorama(true, true);
                    break;
                case 39:
                    abortPanorama(true, true);
                    break;
                case 40:
                    takeLowLightCapture((CaptureSettings2) msg.obj);
                    break;
                case 41:
                    takeHdrCapture((HdrSettings) msg.obj);
                    break;
                case 24:
                    stopAutoFocus();
                    break;
                case 25:
                    releaseFocusLock();
                    break;
                case 28:
                    setRecordingHint(msg.arg1, (LegacyVideoSettings) msg.obj);
                    break;
                case 21:
                    setDeviceRotation(msg.arg1, msg.arg2);
                    break;
                case 22:
                    setJpegRotation(msg.arg1);
                    break;
                case 201:
                    // The caller passes a one-element array that receives freshly read parameters:
                    // the cache is dropped first so getParameters rereads the camera, and the slot
                    // gets null when no cache exists or the read fails.
                    invalidateParameters();
                    ((Camera.Parameters[]) msg.obj)[0] = getParameters();
                    break;
                case 202:
                    setPhotoWaterMask(msg.arg1);
                    break;
                case 9:
                    registerCallback(msg.arg1, (CaptureHandlers.HandlerTarget) msg.obj);
                    break;

                // local command
                case EXECUTE_CAPTURE_COMMAND: {
                    // Posted internally to make the capture controller refresh on this thread.
                    captureController.refresh();
                    break;
                }
                case DELAY_CAPTURE: {
                    // arg1 is a command id and obj a Long of milliseconds; setCaptureTimeout
                    // ignores it unless that command is still the running capture.
                    setCaptureTimeout(msg.arg1, (Long) msg.obj);
                    break;
                }
                case BURST_COMMAND_DELAYED: {
                    // burst postponed for ae convergence
                    if (msg.arg1 == 1) {
                        startBurst((CaptureSettings) msg.obj, true);
                    } else {
                        takeBurst((CaptureSettings) msg.obj, true);
                    }
                    break;
                }
                default: {
                    CameraLog.logWarning(TAG, "handleMessage unknown command");
                    break;
                }
            }
        } catch (RuntimeException re) {
            // A RuntimeException from any command is logged and forwarded to the error callback
            // instead of escaping the looper, so later commands still run and the end-of-command
            // log line below still prints.
            re.printStackTrace();
            CameraLog.logError(TAG, "handleMessage RuntimeException: " + re);
            // RuntimeExceptions failed on execution of command. Dispatch the error to associated error callback.
            notifyError(re);
        }
        if (command < 1000) {
            CameraLog.logInfo(TAG, "handleMessage end command: " + commandName);
        }
    }

    /**
     * Listener events fire only on edges of the state machine's isPreviewStarted. For example,
     * STREAMING to PREVIEW_SET in stopPreview calls onReleased once and clears commandState, while
     * PREVIEW_SET to STREAMING calls onReady. commandState.clearState runs for every change that
     * leaves the preview not started, even if it was not started before.
     */
    public void setState(int state) {
        if (cameraState.getState() == state) {
            return;
        }
        final boolean wasPreviewStarted = cameraState.isPreviewStarted();
        cameraState.setState(state);
        if (cameraState.isPreviewStarted()) {
            if (!wasPreviewStarted) {
                for (LifecycleListeners.StateListener l : stateListeners) {
                    l.onReady();
                }
            }
        } else {
            if (wasPreviewStarted) {
                for (LifecycleListeners.StateListener l : stateListeners) {
                    l.onReleased();
                }
            }
            commandState.clearState();
        }
    }

    public boolean isOpened() {
        return cameraState.isOpened();
    }

    /**
     * These queries map to the state machine one step apart and all exclude phase four:
     * isPreviewable reads isSettingsApplied, isPreviewStarted reads isPreviewPrepared, isStreaming
     * reads isPreviewStarted, and isPreviewFrameReady reads isStreaming. Keep this mapping in mind
     * when comparing names across the two classes.
     */
    public boolean isPreviewable() {
        return cameraState.isSettingsApplied() && !cameraState.isPhaseFour();
    }

    public boolean isPreviewStarted() {
        return cameraState.isPreviewPrepared() && !cameraState.isPhaseFour();
    }

    public boolean isStreaming() {
        return cameraState.isPreviewStarted() && !cameraState.isPhaseFour();
    }

    public boolean isPreviewFrameReady() {
        return cameraState.isStreaming() && !cameraState.isPhaseFour();
    }

    /**
     * Recording and capturing are tracked in commandState, not in the state machine, so they
     * survive state changes until clearState, reset or the matching stop call.
     */
    public boolean isRecording() {
        return commandState.isRecording();
    }

    /**
     * Ready here means a capture command was marked started by updateFocusState and not yet
     * finished.
     */
    public boolean isCapturing() {
        return commandState.isReady();
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Bursts are throttled to their capture interval on every device, as on the Camera2 side.
     */
    public boolean isThrottleOnlyOnArgon() {
        return false;
    }

    public boolean isVideoPreview() {
        // True only while the last applied settings carry the recording hint; false before any
        // settings exist.
        return settings != null && settings.isRecordingHint();
    }

    public boolean isSpecialPreview() {
        return previewType == SPECIAL_PREVIEW;
    }

    public String describeState() {
        return cameraState.getStateName();
    }

    public DefaultSettings getCommandState() {
        return commandState;
    }

    public FaceDetectionHandler getFaceListener() {
        return faceListener;
    }


    public CaptureQueryHandler getCaptureController() {
        return captureController;
    }

    /**
     * Return camera settings of last applied settings.
     *
     * @return settings or null if no settings have been applied to the Camera
     */
    public CameraSettings getSettings() {
        return settings;
    }

    public CameraCapabilities.FlashMode getCaptureMode() {
        return captureMode;
    }

    /**
     * Returns a string describing the modes of the settings.
     *
     * @return the string identifying the current settings mode
     */
    public String describeSettings() {
        // Returns null before any settings have been applied; otherwise the settings describe
        // themselves with the capture controller's help.
        return settings == null ? null : settings.describeMode(captureController);
    }

    /**
     * Returns its argument unchanged after taking stateLock; posted runnables pass callback fields
     * through it and then check the result for null, because clearCallbacks may have cleared them.
     */
    public <T> T guard(final T reference) {
        synchronized (stateLock) {
            return reference;
        }
    }

    /**
     * Marks a capture command as started or finished.
     */
    public void updateFocusState(int commandId, boolean start) {
        // start marks the given capture mode as the current command and sets the capturing flag.
        // Finishing clears it and sets the capture controller's skip count to 1; takePicture and
        // onPictureTaken form one such pair with STILL_CAPTURE.
        commandState.setReady(start, commandId);
        if (!start) {
            captureController.setSkipCount(1);
        }
    }

    /**
     * Releases the current preview controller.
     */
    private void releasePreviewController() {
        // The outgoing controller gets its startCapture call before the reference is dropped; with
        // no controller this does nothing.
        if (previewController != null) {
            previewController.startCapture();
            previewController = null;
        }
    }

    /**
     * Replaces the preview controller with one matching the preview type.
     */
    private void createPreviewController(int previewStyle) {
        // The previous controller is always released first, so at most one preview controller
        // exists at a time.
        releasePreviewController();
        switch (previewStyle) {
            case SPECIAL_PREVIEW: {
                // The PanoramaCapture is also reused as the capture handler for PANO_CAPTURE,
                // which selectCaptureHandler obtains by casting the preview controller.
                previewController = new PanoramaCapture(this, sensorManager);
                break;
            }
            default: {
                previewController = new StillCapture();
                break;
            }
        }
    }

    /**
     * Shuts down the capture handler.
     */
    private void releaseCaptureHandler() {
        // The handler's onTrigger is called before it is dropped; closeCamera uses this after
        // captures have been stopped.
        if (captureHandler != null) {
            captureHandler.onTrigger();
            captureHandler = null;
        }
    }

    /**
     * Creates a capture handler if the capture settings select a handler that is different from the one currently
     * set.
     */
    private void selectCaptureHandler(int captureMode) {
        // Nothing changes without a preview controller. Otherwise the current handler always gets
        // onTrigger and is then kept only for a matching mode: burst and triggered share one
        // BurstCapture, and low-light and HDR keep theirs. For example, with a standard preview
        // (maxImages 1) and a current HdrCapture, BURST_CAPTURE creates a new BurstCapture, while
        // a second HDR_CAPTURE keeps the same HdrCapture. A mode that does not fit the preview's
        // maxImages leaves selected null.
        if (previewController != null) {
            int maxImages = previewController.getMaxImages();
            int mode = -1;
            if (captureHandler != null) {
                mode = captureHandler.getMode();
                captureHandler.onTrigger();
            }
            TimeoutTimer selected = null;
            switch (captureMode) {
                case BURST_CAPTURE:
                case TRIGGERED_CAPTURE: {
                    if (maxImages == 1) {
                        selected = (mode == TRIGGERED_CAPTURE || mode == BURST_CAPTURE) ? captureHandler : new BurstCapture(this);
                    }
                    break;
                }
                case PANO_CAPTURE: {
                    if (maxImages == 2) {
                        // A panorama uses the panorama preview controller itself as the capture
                        // handler, and this is valid only when maxImages is 2.
                        selected = (TimeoutTimer) previewController;
                    }
                    break;
                }
                case LOW_LIGHT: {
                    if (maxImages == 1) {
                        selected = (mode == LOW_LIGHT) ? captureHandler : new LowLightCapture(this);
                    }
                    break;
                }
                case HDR_CAPTURE: {
                    if (maxImages == 1) {
                        selected = (mode == HDR_CAPTURE) ? captureHandler : new HdrCapture(this);
                    }
                    break;
                }
            }
            // The field is overwritten even with null, which callers report as having no capture
            // handler.
            captureHandler = selected;
        }
    }

    private boolean isPanoramaReady() {
        // Both checks return false when no preview controller exists, for example before
        // startPreview or after closeCamera.
        return previewController != null && previewController.getMaxImages() == 2;
    }

    private boolean isStandardPreview() {
        return previewController == null ? false : previewController.getMaxImages() == 1;
    }

    public boolean isCommandCurrent(int commandId) {
        // getTimeout returns the id stored by updateFocusState, so this checks which capture mode
        // is currently running.
        return commandId == commandState.getTimeout();
    }

    /**
     * Called once the camera has been opened, allowing this handler to initiate communication with the camera.
     */
    public void onCameraOpened(Camera camera, String cameraId, boolean front, CameraCapabilities capabilities) {
        // Order matters here: the camera and id are stored, the listeners registered, the one-time
        // parameters written, and only then does the state move to OPENED, which fires no listener
        // events because the preview is not started. A non-numeric cameraId throws
        // NumberFormatException before the listeners are registered.
        CameraLog.logInfo(TAG, "onCameraOpened");
        this.camera = camera;
        this.cameraId = Integer.parseInt(cameraId);
        this.frontCamera = front;
        stateListeners.clear();
        stateListeners.add(faceListener);
        stateListeners.add(focusListener);
        stateListeners.add(captureController);
        // Needs initParametersCache to have run already; otherwise getParameters returns null and
        // only the video-capability cache is cleared.
        initializeParameters(getParameters());
        captureController.cancel(capabilities);
        setState(STATE_OPENED);
    }

    public void onCameraClosed() {
        CameraLog.logInfo(TAG, "onCameraClosed");
        // Only the state changes here; resources are released by closeCamera.
        setState(STATE_CLOSED);
    }

    /**
     * Returns true only when a Camera object was actually released; when not opened it only logs a
     * warning and returns false. Recording and captures are stopped while the camera is still
     * usable, and callbacks are cleared before stopPreview, so the preview-stopped notification
     * finds no status callback and posts nothing. The state is not set to closed here; that is
     * left to onCameraClosed.
     */
    public boolean closeCamera() {
        boolean released = false;
        CameraLog.logInfo(TAG, "close");
        if (!isOpened()) {
            CameraLog.logWarning(TAG, "close invalid state: " + describeState());
        } else {
            if (isRecording()) {
                stopVideoRecording(true);
            }
            if (isCapturing()) {
                stopCapture(true);
            }
            clearCallbacks();
            stopPreview();
            videoRecorder.reset();
            faceListener.reset();
            focusListener.reset();
            captureController.reset();
            commandState.reset();
            releaseCaptureHandler();
            releasePreviewController();
            // The cache holds the camera reference, so it is dropped before the camera is released
            // and getParameters returns null from here on.
            if (parametersCache != null) {
                parametersCache.invalidate();
                parametersCache = null;
            }
            if (camera != null) {
                camera.release();
                camera = null;
                released = true;
            }
            stateListeners.clear();
            // reset the cached state
            previewSize = null;
            pictureSize = null;
            captureMode = null;
            pictureFormat = ImageFormat.JPEG;
            previewType = STANDARD_PREVIEW;
            lastPreviewSize = null;
            lastPictureSize = null;
            lastPictureFormat = ImageFormat.JPEG;
            displayOrientation = 0;
            jpegRotation = 0;
            waterMaskEnabled = false;
            settings = null;
            CameraLog.logInfo(TAG, "close end");
        }
        return released;
    }

    /**
     * Only the handler and callback pairs held directly here are cleared; listeners stored in the
     * face, focus, video and capture-controller helpers are dropped through their reset calls in
     * closeCamera.
     */
    private void clearCallbacks() {
        synchronized (stateLock) {
            photoHandler = null;
            photoCallback = null;
            imageHandler = null;
            imageCallback = null;
            burstHandler = null;
            burstCallback = null;
            panoramaHandler = null;
            panoramaCallback = null;
            statusHandler = null;
            statusCallback = null;
            lowLightHandler = null;
            lowLightCallback = null;
            hdrHandler = null;
            hdrCallback = null;
            errorHandler = null;
            errorCallback = null;
        }
    }

    /**
     * Writes the preview, picture and thumbnail sizes, the water-mask flag (from config.lock) and
     * ZSL (from config.enabled) in one setParameters call. On success the sizes, flash mode and
     * recording flag are cached and the state moves to PREVIEW_PREPARED without a success
     * callback; a null config, a closed camera or a rejected write posts onFailure.
     */
    private void applyPreviewSettings(CameraParameters.CameraConfig config) {
        if (config == null) {
            notifyCaptureResult(false);
        } else if (!isOpened()) {
            CameraLog.logWarning(TAG, "applySettings invalid state: " + describeState());
            notifyCaptureResult(false);
        } else {
            Camera.Parameters p = getParameters();
            p.setPreviewSize(config.previewSize.getWidth(), config.previewSize.getHeight());
            p.setPictureSize(config.pictureSize.getWidth(), config.pictureSize.getHeight());
            p.setJpegThumbnailSize(config.thumbnailSize.getWidth(), config.thumbnailSize.getHeight());
            p.set("tct_water_mask_enable", config.lock ? "true" : "false");
            Log.i(TAG, "Command1Handler:applyPreviewRelatedSettings: mWaterMask = " + config.lock);
            waterMaskEnabled = config.lock;
            ParameterHelper.setZsl(p, config.enabled);
            // clean=true drops the cache whether or not the write succeeds, so the next read
            // reflects what the camera actually accepted.
            if (!applyParameters(p, true)) {
                CameraLog.logError(TAG, "applySettings setParameters failed");
                notifyCaptureResult(false);
            } else {
                previewSize = config.previewSize;
                pictureSize = config.pictureSize;
                captureMode = config.flashMode;
                pictureFormat = ImageFormat.JPEG;
                previewFlag = config.recording;
                setState(STATE_PREVIEW_PREPARED);
            }
        }
    }

    /**
     * A capture in flight makes this ignore the settings with no callback at all. While streaming,
     * the preview size cannot change: with a 1920x1080 preview, settings asking for 1280x720 post
     * onFailure and nothing is written. After a successful write, a streaming camera gets
     * onSuccess, while a non-streaming one caches sizes and format silently.
     */
    private void applySettings(CameraSettings settings) {
        if (settings == null) {
            CameraLog.logError(TAG, "applySettings null settings");
            notifyCaptureResult(false);
        } else if (!isOpened()) {
            CameraLog.logWarning(TAG, "applySettings invalid state: " + describeState());
            notifyCaptureResult(false);
        } else if (isCapturing()) {
            // Do not apply settings while capture is in-flight
            CameraLog.logError(TAG, "applySettings ignoring new settings while capture in progress");
        } else {
            preCaptureConfig = false;
            Size settingsSize;
            if (isStreaming()) {
                settingsSize = settings.getPreviewSize();
                if ((settingsSize.getWidth() != previewSize.getWidth())
                        || (settingsSize.getHeight() != previewSize.getHeight())) {
                    CameraLog.logWarning(TAG, "applySettings couldn't set new preview size after preview starts: " + settingsSize);
                    notifyCaptureResult(false);
                    return;
                }
            }
            captureMode = settings.getFlashMode();
            Camera.Parameters p = getParameters();
            settings.applyTo(this, p, false);
            waterMaskEnabled = settings.isWaterMaskEnabled();
            Log.i(TAG, "Command1Handler:applySettings: mWaterMaskEnabled = " + waterMaskEnabled);
            // The water-mask key is written after applyTo, so this value wins over anything
            // applyTo set for the same key.
            p.set("tct_water_mask_enable", waterMaskEnabled ? "true" : "false");
            if (!applyParameters(p, true)) {
                CameraLog.logError(TAG, "applySettings setParameters failed");
                notifyCaptureResult(false);
            } else {
                if (isStreaming()) {
                    notifyCaptureResult(true);
                } else {
                    previewSize = settings.getPreviewSize();
                    pictureSize = settings.getPictureSize();
                    pictureFormat = settings.getPhotoFormat();
                }
                updateSettings(settings);
                // The first successful settings move the state to PREVIEW_PREPARED; later ones
                // leave the state alone.
                if (!isPreviewStarted()) {
                    setState(STATE_PREVIEW_PREPARED);
                }
            }
        }
    }

    private void updateSettings(CameraSettings newSettings) {
        // Only what differs from the previous settings is changed live: face detection and
        // focus-move reporting are switched only when their setting changed. Without streaming,
        // the previous settings mode is carried into the new settings through setFaceDetectionMode.
        if (isStreaming() && (settings != null)) {
            // check if we should enable the face listener
            boolean facing = newSettings.isFaceDetectionEnabled();
            if (facing != settings.isFaceDetectionEnabled()) {
                if (facing) {
                    camera.setFaceDetectionListener(faceListener);
                    camera.startFaceDetection();
                } else {
                    camera.stopFaceDetection();
                }
            }
            // check if we need to restart continuous autofocus
            if (newSettings.getFocusMode() != settings.getFocusMode()) {
                setFocusMoveEnabled(newSettings.isContinuousFocus());
            }
            // Reached only when live changes were possible, after face detection and focus-move
            // reporting have been adjusted.
            focusListener.markDone();
        } else if (settings != null) {
            newSettings.setFaceDetectionMode(settings.getFaceDetectionMode());
        }
        settings = newSettings;
        // getFaceDetectionMode returns a StabilizationMode here; commandState is locked for SIMPLE
        // or FULL and unlocked for any other value, including null.
        CameraCapabilities.StabilizationMode style = newSettings.getFaceDetectionMode();
        commandState.setLocked(
                style == CameraCapabilities.StabilizationMode.SIMPLE || style == CameraCapabilities.StabilizationMode.FULL
        );
        faceListener.setMinScore(newSettings.getFaceDetectionLevel());
    }

    /**
     * The checks run in order: not previewable posts a start failure, already streaming only logs,
     * and a null surface posts a failure. An IOException from attaching the surface also posts a
     * start failure, and then the state stays unchanged.
     */
    private void preparePreview(int style, Object renderMedia) {
        if (!isPreviewable()) {
            CameraLog.logWarning(TAG, "preparePreview invalid state: " + describeState());
            notifyPreviewResult(false, null);
        } else if (isStreaming()) {
            CameraLog.logWarning(TAG, "preparePreview preview already streaming");
        } else if (renderMedia == null) {
            CameraLog.logWarning(TAG, "preparePreview invalid surface source");
            notifyPreviewResult(false, null);
        } else {
            try {
                if (renderMedia instanceof SurfaceHolder) {
                    camera.setPreviewDisplay((SurfaceHolder) renderMedia);

                } else if (renderMedia instanceof SurfaceTexture) {
                    camera.setPreviewTexture((SurfaceTexture) renderMedia);
                }
                // The state moves and onPreviewPrepared is posted before startPreview runs, so the
                // application always sees prepared before either started or start failure.
                setState(STATE_PREVIEW_SET);
                // dispatch an immediate result to the application thread
                notifyPreviewStatus(true);
                // style is the message's arg1, STANDARD_PREVIEW or SPECIAL_PREVIEW.
                startPreview(style);
            } catch (IOException e) {
                CameraLog.logErrorThrowable(TAG, "preparePreview could not set preview texture", e);
                notifyPreviewResult(false, null);
            }
        }
    }

    private void startPreview(int style) {
        // After preparePreview set PREVIEW_SET this check is expected to pass; failing it posts a
        // start failure with a null exception.
        if (!isPreviewStarted()) {
            CameraLog.logWarning(TAG, "startPreview invalid state: " + describeState());
            notifyPreviewResult(false, null);
        } else {
            createPreviewController(style);
            Camera.Parameters parameters = getParameters();
            // On devices where DeviceModels.isNotPriv() is false, ZSL is turned on for a special
            // preview and off otherwise, and the value is written only when it differs from the
            // current one.
            if (!DeviceModels.isNotPriv()) {
                boolean enabled = ParameterHelper.isZslEnabled(parameters);
                if (style == SPECIAL_PREVIEW) {
                    if (!enabled) {
                        ParameterHelper.setZsl(parameters, true);
                    }
                } else {
                    if (enabled) {
                        ParameterHelper.setZsl(parameters, false);
                    }
                }
            }
            // Rotation and orientation cached by setDeviceRotation or setJpegRotation while not
            // streaming take effect here.
            camera.setDisplayOrientation(displayOrientation);
            parameters.setRotation(jpegRotation);
            parameters.set("tct_water_mask_rotation", jpegRotation);
            Log.i(TAG, "Command1Handler:startPreview WaterMask: " + waterMaskEnabled);
            parameters.set("tct_water_mask_enable", waterMaskEnabled ? "true" : "false");
            // A rejected write is reported through notifyError inside applyParameters, and the
            // preview still starts.
            applyParameters(parameters, true);
            try {
                // The one-shot callback is armed before startPreview so the first delivered frame
                // moves the state to FRAME_RECEIVED and posts onPreviewStreaming.
                camera.setOneShotPreviewCallback(previewCallbacks);
                camera.startPreview();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                CameraLog.logError(TAG, "startPreview Camera.startPreview() failed :" + exception);
                notifyPreviewResult(false, exception);
                return;
            }

            // These fields are recorded only after the camera preview has actually started.
            previewType = style;
            lastPreviewSize = previewSize;
            lastPictureSize = pictureSize;
            lastPictureFormat = pictureFormat;
            // The state moves before notifyPreviewResult, which on success also calls the preview
            // controller's stopCapture.
            setState(STATE_STREAMING);
            notifyPreviewResult(true, null);
            // Focus and face-detection setup need CameraSettings, so without them only the
            // shutter-sound decision is made, driven by the preview config's recording flag.
            if (settings != null) {
                executeAfterPreviewStart(false, false);
            } else {
                shutterSoundDisabled = false;
                if (previewFlag || DeviceInfo.isEcidInGroupA()) {
                    // Camera.enableShutterSound returns false when the device does not allow the
                    // sound to be turned off; the flag then stays false and onShutter events are
                    // not forwarded.
                    shutterSoundDisabled = camera.enableShutterSound(false);
                }
                if (!shutterSoundDisabled) {
                    CameraLog.logDebug(TAG, "executeAfterPreviewStart cannot disable shutter sound");
                }
            }
            // enable preview frame data if required
            if (previewController != null) {
                // Readers are sized from the cached preview and picture sizes after the preview is
                // running.
                previewController.createReaders(previewSize, pictureSize);
            }
        }
    }

    void resetPreview() {
        // Stops and restarts the camera preview without changing the state machine. A failing
        // stopPreview is reported and the restart is still attempted, with onCapture true so
        // settings and capture defaults are rewritten.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "resetPreview invalid state: " + describeState());
        } else {
            try {
                camera.stopPreview();
            } catch (RuntimeException re) {
                re.printStackTrace();
                CameraLog.logError(TAG, "resetPreview Camera.stopPreview() failed :" + re);
                notifyError(re);
            }
            restartPreview(true, true);
        }
    }

    /**
     * Applies camera settings to parameters object without restarting preview
     *
     * @param resetIso set with auto ISO
     */
    void reapplySettings(boolean resetIso) {
        // Needs non-null settings. The cache is dropped first so applyTo works on freshly read
        // parameters, and resetIso writes 0 to the continuous-iso key.
        invalidateParameters();
        Camera.Parameters p = getParameters();
        settings.applyTo(this, p, true);
        if (resetIso) {
            p.set("continuous-iso", 0);
        }
        if (!applyParameters(p, true)) {
            CameraLog.logError(TAG, "reApplySettings setParameters failed");
        }
    }

    /**
     * Restarts preview if start is true.
     *
     * @param start     start preview
     * @param onCapture executing capture command or not
     */
    void restartPreview(boolean start, boolean onCapture) {
        // With start false this only checks the state. Exceptions from startPreview or the
        // follow-up setup go to the error callback and leave the state unchanged.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "restartPreview invalid state: " + describeState());
        } else {
            if (start) {
                CameraLog.logDebug(TAG, "restartPreview Camera.startPreview");
                try {
                    camera.startPreview();
                    executeAfterPreviewStart(true, onCapture);
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    CameraLog.logError(TAG, "restartPreview Camera api call failed :" + re);
                    notifyError(re);
                }
            }
        }
    }

    /**
     * With start false (first start from startPreview), running focus is cancelled and focus-move
     * reporting follows the settings. With start and onCaptureCommand, parameters are reread and
     * settings, rotation and capture defaults are reapplied. With start alone, after a still
     * picture, only face detection and shutter sound are redone; without settings, face detection
     * is skipped and the preview config's recording flag decides the shutter sound. The first two
     * paths need settings.
     */
    private void executeAfterPreviewStart(boolean start, boolean onCaptureCommand) {
        if (!start) {
            cancelFocus();
            setFocusMoveEnabled(settings.isContinuousFocus());
        } else if (onCaptureCommand) {
            // Dropping the cache makes the reread reflect the camera after the restart, before
            // settings, rotation and capture defaults are layered on.
            invalidateParameters();
            Camera.Parameters p = getParameters();
            settings.applyTo(this, p, true);
            p.setRotation(jpegRotation);
            p.set("tct_water_mask_rotation", jpegRotation);
            resetCaptureParameters(p);
            if (!applyParameters(p, true)) {
                CameraLog.logError(TAG, "executeAfterPreviewStart setParameters failed");
            }
        }
        // restart face-detection if needed
        if (settings != null && settings.isFaceDetectionEnabled()) {
            camera.setFaceDetectionListener(faceListener);
            // Stopping first means a detection session left running is not started twice, since
            // Camera.startFaceDetection throws when detection is already running.
            camera.stopFaceDetection();
            camera.startFaceDetection();
        }

        shutterSoundDisabled = false;
        // The sound is disabled for mirrored settings or, without settings, for a recording
        // preview config, and always on devices where DeviceInfo.isEcidInGroupA() is true.
        if ((settings != null ? settings.isMirrored() : previewFlag) || DeviceInfo.isEcidInGroupA()) {
            shutterSoundDisabled = camera.enableShutterSound(false);
        }

        if (!shutterSoundDisabled) {
            CameraLog.logDebug(TAG, "executeAfterPreviewStart cannot disable shutter sound");
        }
    }

    void resetParameters() {
        // Only the capture-specific keys are reset; nothing is written when the camera is not
        // opened.
        if (isOpened()) {
            Camera.Parameters p = getParameters();
            resetCaptureParameters(p);
            if (!applyParameters(p, true)) {
                CameraLog.logError(TAG, "resetParameters setParameters failed");
            }
        }
    }

    private void stopPreview() {
        // When not streaming this only posts onPreviewStopFailure(0). Otherwise focus, recording
        // and captures are stopped first, then the camera preview, preview callbacks and surfaces
        // are detached, the state moves to PREVIEW_SET, the stop is posted, parameters are reset,
        // and any postponed burst is dropped.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "stopPreview invalid state: " + describeState());
            notifyPreviewStopped(false);
        } else {
            cancelFocus();
            if (isRecording()) {
                CameraLog.logInfo(TAG, "stopPreview recording is in progress");
                stopVideoRecording(true);
            }
            if (isCapturing()) {
                CameraLog.logInfo(TAG, "stopPreview photo shooting is in progress");
                cancelCapture(true);
            }
            camera.stopPreview();
            // Passing null clears any buffered preview callback left from earlier frame requests.
            camera.setPreviewCallbackWithBuffer(null);
            try {
                // An IOException while detaching surfaces is only printed, and the stop continues.
                camera.setPreviewDisplay(null);
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            setState(STATE_PREVIEW_SET);
            // dispatch an immediate result to the application thread
            notifyPreviewStopped(true);
            Camera.Parameters p = getParameters();
            if (p != null) {
                // A special preview turns ZSL off on devices where DeviceModels.isNotPriv() is
                // false; otherwise a video preview has its video parameters reset. The capture
                // defaults are reset in every case.
                if (isSpecialPreview() && !DeviceModels.isNotPriv()) {
                    ParameterHelper.setZsl(p, false);
                } else if (isVideoPreview()) {
                    LegacyVideoSettings.resetParameters(p);
                }
            }
            resetCaptureParameters(p);
            applyParameters(p, true);
            // A burst postponed by delayCapture must not fire after the preview is gone.
            removeMessages(BURST_COMMAND_DELAYED);
        }
    }

    private void takePicture() {
        // Allowed while streaming, or during recording as a video snapshot. A snapshot needs
        // videoRecorder.isRecordingAudio() to be true, and a picture outside recording needs no
        // other capture running. Each refusal posts onPictureFailure(0, null).
        if (!isStreaming() && !isRecording()) {
            CameraLog.logWarning(TAG, "takePicture invalid state: " + describeState());
            notifyImageError((RuntimeException) null);
        } else if (isRecording() && !videoRecorder.isRecordingAudio()) {
            CameraLog.logWarning(TAG, "takePicture video snapshot not supported");
            notifyImageError((RuntimeException) null);
        } else if (!isRecording() && isCapturing()) {
            CameraLog.logWarning(TAG, "takePicture non-single capture in progress");
            notifyImageError((RuntimeException) null);
        } else {
            // Only a normal still picture gets the pre-capture configuration and fresh snapshot
            // settings; a video snapshot reuses whatever settings pictureCallbacks already holds
            // and does not mark a capture as running.
            if (!isRecording()) {
                Camera.Parameters params = getParameters();
                preparePreCapture(params, false, true);
                pictureCallbacks.setSettings(captureController.querySnapSettings(params));
            }
            try {
                // pictureCallbacks receives both the shutter event and the JPEG, while the raw and
                // postview callbacks are not requested.
                camera.takePicture(pictureCallbacks, null, null, pictureCallbacks);
                if (!isRecording()) {
                    // Marked after takePicture returns, so a throwing call leaves no capture
                    // flagged; onPictureTaken clears the flag again.
                    updateFocusState(STILL_CAPTURE, true);
                }
            } catch (RuntimeException re) {
                re.printStackTrace();
                CameraLog.logError(TAG, "takePicture failed: " + re);
                notifyImageError(re);
            }
        }
    }

    private void takeBurst(CaptureSettings settings, boolean initLaunched) {
        CameraLog.logInfo(TAG, "takeBurst");
        boolean launched = true;
        // Bursts need a standard preview (maxImages 1). Without one, or without a capture handler,
        // a burst-start failure is posted; a false result from takeFiniteBurst is only logged.
        if (!isStandardPreview()) {
            if (previewController != null) {
                CameraLog.logWarning(TAG, "takeBurst invalid preview type:" + previewController.getMaxImages());
            } else {
                CameraLog.logWarning(TAG, "takeBurst no preview handler");
            }
            launched = false;
        }
        if (launched) {
            // this.settings must be non-null here; a null value throws and reaches the error
            // callback through handleMessage. With manual exposure and ISO, the first attempt is
            // postponed by delayCapture and the replay arrives with initLaunched true.
            if (initLaunched || !this.settings.isManualExposureAndIso()) {
                selectCaptureHandler(BURST_CAPTURE);
                // The cast holds because BURST_CAPTURE selects either a new BurstCapture or the
                // existing burst or triggered handler.
                BurstCapture handler = (BurstCapture) captureHandler;
                if (handler != null) {
                    handler.setListener(burstHandler, burstCallback);
                    // On devices where DeviceModels.isHamburg() is true, the cache is dropped so
                    // the burst starts from freshly read parameters.
                    if (DeviceModels.isHamburg()) {
                        invalidateParameters();
                    }
                    Camera.Parameters params = getParameters();
                    if (!handler.takeFiniteBurst(camera, pictureSize, settings, params)) {
                        CameraLog.logError(TAG, "takeBurst failed");
                    }
                } else {
                    CameraLog.logWarning(TAG, "takeBurst no capture handler");
                    launched = false;
                }
            } else {
                CameraLog.logInfo(TAG, "takeBurst delayed for ae convergence");
                delayCapture(settings, false);
                // The postponed path returns early, so no failure callback is posted for it.
                return;
            }
        }
        if (!launched) {
            if (burstHandler != null && burstCallback != null) {
                burstHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CaptureCallback callback = (CaptureCallback) guard(burstCallback);
                        if (callback != null) {
                            callback.onBurstStartFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "takeBurst failed");
        }
    }

    /**
     * Same flow as takeBurst, but it selects TRIGGERED_CAPTURE, starts a continuous burst, and
     * postpones with arg1 1 so the replay comes back to startBurst.
     */
    private void startBurst(CaptureSettings settings, boolean initLaunched) {
        CameraLog.logInfo(TAG, "startBurst");
        boolean launched = true;
        if (!isStandardPreview()) {
            if (previewController != null) {
                CameraLog.logWarning(TAG, "startBurst invalid preview type:" + previewController.getMaxImages());
            } else {
                CameraLog.logWarning(TAG, "startBurst no preview handler");
            }
            launched = false;
        }
        if (launched) {
            if (initLaunched || !this.settings.isManualExposureAndIso()) {
                selectCaptureHandler(TRIGGERED_CAPTURE);
                BurstCapture handler = (BurstCapture) captureHandler;
                if (handler != null) {
                    handler.setListener(burstHandler, burstCallback);
                    if (DeviceModels.isHamburg()) {
                        invalidateParameters();
                    }
                    Camera.Parameters params = getParameters();
                    if (!handler.takeContinuousBurst(camera, pictureSize, settings, params)) {
                        CameraLog.logError(TAG, "startBurst failed");
                    }
                } else {
                    CameraLog.logWarning(TAG, "startBurst no capture handler");
                    launched = false;
                }
            } else {
                CameraLog.logInfo(TAG, "startBurst delayed for ae convergence");
                delayCapture(settings, true);
                return;
            }
        }
        if (!launched) {
            if (burstHandler != null && burstCallback != null) {
                burstHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CaptureCallback callback = (CaptureCallback) guard(burstCallback);
                        if (callback != null) {
                            callback.onBurstStartFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "startBurst failed");
        }
    }

    /**
     * Exposure time 0 and auto ISO are written with clean=false, so the cached Parameters object
     * keeps these values. After 330 ms the message replays the burst with initLaunched true. For
     * example, startBurst at time t leads to startBurst(settings, true) at about t+330 ms, unless
     * stopBurst or stopPreview removes the message first.
     */
    private void delayCapture(CaptureSettings settings, boolean continuous) {
        Camera.Parameters params = getParameters();
        params.set("exposure-time", "0");
        params.set("iso", "auto");
        applyParameters(params, false);
        Message newMessage = Message.obtain();
        newMessage.what = BURST_COMMAND_DELAYED;
        newMessage.arg1 = continuous ? 1 : 0;
        newMessage.obj = settings;
        sendMessageDelayed(newMessage, FIRST_CAPTURE_DELAY_MILLIS);
    }

    private boolean isBurstActive() {
        // False whenever the current capture handler is not a BurstCapture, including when it is
        // null.
        return captureHandler instanceof BurstCapture ? ((BurstCapture) captureHandler).isStarted() : false;
    }

    private void stopBurst() {
        CameraLog.logInfo(TAG, "stopBurst");
        // && binds tighter than ||, so this reads as "capturing with TRIGGERED_CAPTURE current" or
        // "a BurstCapture reports started". A burst still waiting in the delay queue is cancelled
        // in the next branch, which posts onBurstStopped itself.
        if (isCapturing() && isCommandCurrent(TRIGGERED_CAPTURE) || isBurstActive()) {
            ((BurstCapture) captureHandler).stopBurst();
        } else if (hasMessages(BURST_COMMAND_DELAYED)) {
            // There is a very brief period where burst should be considered active but it is waiting on a message to set
            // current command. If we stop it we need to stop the current delayed setup and issue a onStopped callback.
            if (burstHandler != null && burstCallback != null) {
                burstHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CaptureCallback callback = (CaptureCallback) guard(burstCallback);
                        if (callback != null) {
                            callback.onBurstStopped();
                        }
                    }
                });
            }
            removeMessages(BURST_COMMAND_DELAYED);
        } else {
            CameraLog.logWarning(TAG, "stopBurst burst capture not in progress");
        }
    }

    /**
     * Accepts either burst id as current. A postponed burst is removed without any callback, and
     * the return value is always false.
     */
    protected boolean abortBurst() {
        CameraLog.logInfo(TAG, "abortBurst");
        if (isCapturing() && (isCommandCurrent(TRIGGERED_CAPTURE) || isCommandCurrent(BURST_CAPTURE))
                || isBurstActive()) {
            ((BurstCapture) captureHandler).abortBurst();
        } else if (hasMessages(BURST_COMMAND_DELAYED)) {
            removeMessages(BURST_COMMAND_DELAYED);
        } else {
            CameraLog.logWarning(TAG, "abortBurst burst capture not in progress");
        }
        return false;
    }

    private void startPanorama(PanoramaSettings settings) {
        CameraLog.logInfo(TAG, "startPanorama");
        boolean launched = true;
        // The preview must be streaming with a panorama preview controller (maxImages 2) and no
        // other capture running; any refusal, a missing handler, or a false startCapture result
        // posts onPanoramaStartFailure.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "startPanorama invalid state: " + describeState());
            launched = false;
        } else if (!isPanoramaReady()) {
            if (previewController != null) {
                CameraLog.logWarning(TAG, "stopPanorama invalid preview type:" + previewController.getMaxImages());
            } else {
                CameraLog.logWarning(TAG, "stopPanorama no preview handler");
            }
            launched = false;
        } else if (isCapturing()) {
            CameraLog.logWarning(TAG, "startPanorama photo shooting already in progress");
            launched = false;
        }
        if (launched) {
            selectCaptureHandler(PANO_CAPTURE);
            PanoramaCapture handler = (PanoramaCapture) captureHandler;
            if (handler != null) {
                handler.setCallbacks(panoramaHandler, panoramaCallback);
                handler.setSettings(settings);
                launched = handler.startCapture(camera);
            } else {
                CameraLog.logWarning(TAG, "startPanorama no capture handler");
                launched = false;
            }
        }
        if (launched) {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PreviewCallback callback = (PreviewCallback) guard(panoramaCallback);
                        if (callback != null) {
                            callback.onPanoramaStarted();
                        }
                    }
                });
            }
        } else {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PreviewCallback callback = (PreviewCallback) guard(panoramaCallback);
                        if (callback != null) {
                            callback.onPanoramaStartFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "startPanorama failed");
        }
    }

    /**
     * Ends a running panorama through endCapture. When no panorama was running or endCapture
     * returns false, and fullSize is true, onPanoramaStopped is posted here so the application
     * still receives a stop event.
     */
    public void stopPanorama(boolean fullSize, boolean notify) {
        boolean completed = false;
        CameraLog.logInfo(TAG, "stopPanorama");
        if (!isCapturing()) {
            CameraLog.logWarning(TAG, "stopPanorama photo shooting not in progress");
        } else if (!isCommandCurrent(PANO_CAPTURE)) {
            CameraLog.logWarning(TAG, "stopPanorama panorama capture not in active");
        } else {
            completed = true;
        }
        if (completed) {
            completed = ((PanoramaCapture) captureHandler).endCapture(true, fullSize, notify);
        }
        if (!completed && fullSize) {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PreviewCallback callback = (PreviewCallback) guard(panoramaCallback);
                        if (callback != null) {
                            callback.onPanoramaStopped();
                        }
                    }
                });
            }
        }
    }

    /**
     * Mirrors stopPanorama, but calls abortCapture and posts onPanoramaAborted when nothing was
     * aborted and fullSize is true.
     */
    public void abortPanorama(boolean fullSize, boolean notify) {
        boolean launched = false;
        CameraLog.logInfo(TAG, "abortPanorama");
        if (!isCapturing()) {
            CameraLog.logWarning(TAG, "abortPanorama photo shooting not in progress");
        } else if (!isCommandCurrent(PANO_CAPTURE)) {
            CameraLog.logWarning(TAG, "abortPanorama panorama capture not in active");
        } else {
            launched = true;
        }
        if (launched) {
            launched = ((PanoramaCapture) captureHandler).abortCapture(fullSize, notify);
        }
        if (!launched && fullSize) {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PreviewCallback callback = (PreviewCallback) guard(panoramaCallback);
                        if (callback != null) {
                            callback.onPanoramaAborted();
                        }
                    }
                });
            }
        }
    }

    private void takeLowLightCapture(CaptureSettings2 settings) {
        CameraLog.logInfo(TAG, "takeLowLightCapture");
        boolean launched = true;
        // Needs a standard preview; a refusal or a missing handler posts onLowLightCaptureFailure,
        // while a false takeCapture result is only logged.
        if (!isStandardPreview()) {
            if (previewController != null) {
                CameraLog.logWarning(TAG, "takeLowLightCapture invalid preview type:" + previewController.getMaxImages());
            } else {
                CameraLog.logWarning(TAG, "takeLowLightCapture no preview handler");
            }
            launched = false;
        }
        if (launched) {
            selectCaptureHandler(LOW_LIGHT);
            LowLightCapture handler = (LowLightCapture) captureHandler;
            if (handler != null) {
                handler.setCallbacks(lowLightHandler, lowLightCallback);
                Camera.Parameters params = getParameters();
                int pictureWidth = pictureSize.getWidth();
                int pictureHeight = pictureSize.getHeight();
                // swapped dimensions for portrait jpeg rotation
                Size jpegSize = new Size(pictureHeight, pictureWidth);
                // Width and height swap unless the rotation is a multiple of 180: a 4000x3000
                // picture with rotation 90 is passed as 3000x4000, and with rotation 0 or 180 it
                // stays 4000x3000.
                if (!handler.takeCapture(camera, jpegRotation % 180 == 0 ? pictureSize : jpegSize, settings, params)) {
                    CameraLog.logError(TAG, "takeLowLightCapture failed");
                }
            } else {
                CameraLog.logWarning(TAG, "takeLowLightCapture no capture handler");
                launched = false;
            }
        }
        if (!launched) {
            if (lowLightHandler != null && lowLightCallback != null) {
                lowLightHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoCallback callback = (VideoCallback) guard(lowLightCallback);
                        if (callback != null) {
                            callback.onLowLightCaptureFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "takeLowLightCapture failed");
        }
    }

    /**
     * Acts only while LOW_LIGHT is the current command, and always returns false.
     */
    public boolean abortLowLightCapture() {
        CameraLog.logInfo(TAG, "abortLowLightCapture");
        if (isCapturing() && isCommandCurrent(LOW_LIGHT)) {
            ((LowLightCapture) captureHandler).abortCapture();
        } else {
            CameraLog.logWarning(TAG, "abortLowLightCapture low-light capture not in progress");
        }
        return false;
    }

    private void takeHdrCapture(HdrSettings settings) {
        CameraLog.logInfo(TAG, "takeHdrCapture");
        boolean launched = true;
        // Same structure as takeLowLightCapture, with the HDR handler and onHdrCaptureFailure.
        if (!isStandardPreview()) {
            if (previewController != null) {
                CameraLog.logWarning(TAG, "takeHdrCapture invalid preview type:" + previewController.getMaxImages());
            } else {
                CameraLog.logWarning(TAG, "takeHdrCapture no preview handler");
            }
            launched = false;
        }
        if (launched) {
            selectCaptureHandler(HDR_CAPTURE);
            HdrCapture handler = (HdrCapture) captureHandler;
            if (handler != null) {
                handler.setListener(hdrHandler, hdrCallback);
                Camera.Parameters params = getParameters();
                int pictureWidth = pictureSize.getWidth();
                int pictureHeight = pictureSize.getHeight();
                // swapped dimensions for portrait jpeg rotation
                Size jpegSize = new Size(pictureHeight, pictureWidth);
                if (!handler.takeCapture(camera, jpegRotation % 180 == 0 ? pictureSize : jpegSize, settings, params)) {
                    CameraLog.logError(TAG, "takeHdrCapture failed");
                }
            } else {
                CameraLog.logWarning(TAG, "takeHdrCapture no capture handler");
                launched = false;
            }
        }
        if (!launched) {
            if (hdrHandler != null && hdrCallback != null) {
                hdrHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PhotoCallback callback = (PhotoCallback) guard(hdrCallback);
                        if (callback != null) {
                            callback.onHdrCaptureFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "takeHdrCapture failed");
        }
    }

    /**
     * Acts only while HDR_CAPTURE is the current command, and always returns false.
     */
    public boolean abortHdrCapture() {
        CameraLog.logInfo(TAG, "abortHdrCapture");
        if (isCapturing() && isCommandCurrent(HDR_CAPTURE)) {
            ((HdrCapture) captureHandler).abortCapture();
        } else {
            CameraLog.logWarning(TAG, "abortHdrCapture hdr capture not in progress");
        }
        return false;
    }

    /**
     * Updates time to continue an active capture.
     *
     * @param commandId command type to update if active
     * @param millis    time to continue capture
     */
    private void setCaptureTimeout(int commandId, long millis) {
        // Only low-light and HDR captures accept a delay; any other id, or a command that is no
        // longer current, is ignored.
        if (isCapturing() && isCommandCurrent(commandId)) {
            switch (commandId) {
                case LOW_LIGHT: {
                    ((LowLightCapture) captureHandler).onDelay(millis);
                    break;
                }
                case HDR_CAPTURE: {
                    ((HdrCapture) captureHandler).onDelay(millis);
                    break;
                }
            }
        }
    }

    /**
     * Used by stopPreview and chosen by the current command id: bursts, low-light and HDR are
     * aborted, a panorama is ended through stopPanorama with notify false, and a still picture
     * just has its capturing flag cleared. Every branch leaves pending false with the methods
     * shown here.
     */
    private boolean cancelCapture(boolean abandoned) {
        boolean pending = false;
        if (isCapturing()) {
            switch (commandState.getTimeout()) {
                case BURST_CAPTURE:
                case TRIGGERED_CAPTURE: {
                    pending = abortBurst();
                    break;
                }
                case PANO_CAPTURE: {
                    stopPanorama(abandoned, false);
                    break;
                }
                case LOW_LIGHT: {
                    pending = abortLowLightCapture();
                    break;
                }
                case HDR_CAPTURE: {
                    pending = abortHdrCapture();
                    break;
                }
                default: {
                    updateFocusState(STILL_CAPTURE, false);
                    break;
                }
            }
        }
        return pending;
    }

    /**
     * Used by closeCamera; unlike cancelCapture, a panorama is aborted rather than ended, with
     * fullSize taken from completed.
     */
    private void stopCapture(boolean completed) {
        if (isCapturing()) {
            switch (commandState.getTimeout()) {
                case BURST_CAPTURE:
                case TRIGGERED_CAPTURE: {
                    abortBurst();
                    break;
                }
                case PANO_CAPTURE: {
                    abortPanorama(completed, false);
                    break;
                }
                case LOW_LIGHT: {
                    abortLowLightCapture();
                    break;
                }
                case HDR_CAPTURE: {
                    abortHdrCapture();
                    break;
                }
                default: {
                    updateFocusState(STILL_CAPTURE, false);
                    break;
                }
            }
        }
    }

    private void applyVideoSettings(LegacyVideoSettings settings) {
        // Applies only in a video preview, meaning the applied settings carry the recording hint;
        // each refusal only logs, with no callback.
        if (settings == null) {
            CameraLog.logError(TAG, "applyVideoSettings null video settings");
        } else if (!isOpened()) {
            CameraLog.logWarning(TAG, "applyVideoSettings invalid state: " + describeState());
        } else if (!isVideoPreview()) {
            CameraLog.logWarning(TAG, "applyVideoSettings not in video preview");
        } else {
            Camera.Parameters params = getParameters();
            settings.applyParameters(params, false);
            if (!applyParameters(params, true)) {
                CameraLog.logError(TAG, "applyVideoSettings setParameters failed");
            }
            if (CameraLog.isDebug()) {
                // The dump reads the parameters again, which are fresh because applyParameters
                // dropped the cache.
                CameraUtils.dumpParameters("applyVideoSettings", getParameters());
            }
        }
    }

    private void startVideoRecording(LegacyVideoSettings settings) {
        // Needs streaming, no capture and no recording. The first two refusals dispatch
        // RECORDING_START_FAILED, while an existing recording posts RECORDING_STARTED_ALREADY
        // instead.
        boolean started = true;
        if (settings == null) {
            CameraLog.logError(TAG, "startVideoRecording null video settings");
            videoRecorder.dispatchEvent(VideoRecorderHelper.RecordingEvent.RECORDING_START_FAILED);
        } else {
            CameraLog.logInfo(TAG, "startVideoRecording speed : " + settings.getHighSpeedMode());
            if (!isStreaming()) {
                CameraLog.logWarning(TAG, "startVideoRecording invalid state: " + describeState());
                videoRecorder.dispatchEvent(VideoRecorderHelper.RecordingEvent.RECORDING_START_FAILED);
                started = false;
            } else if (isCapturing()) {
                CameraLog.logWarning(TAG, "startVideoRecording photo shooting in progress");
                videoRecorder.dispatchEvent(VideoRecorderHelper.RecordingEvent.RECORDING_START_FAILED);
                started = false;
            } else if (isRecording()) {
                CameraLog.logWarning(TAG, "startVideoRecording recording already in progress");
                videoRecorder.postEvent(VideoRecorderHelper.RecordingEvent.RECORDING_STARTED_ALREADY);
                started = false;
            }
            if (started) {
                Camera.Parameters params = getParameters();
                settings.applyParameters(params, true);
                if (!applyParameters(params, true)) {
                    CameraLog.logError(TAG, "startVideoRecording setParameters failed");
                }
                if (CameraLog.isDebug()) {
                    CameraUtils.dumpParameters("startVideoRecording", getParameters());
                }
                try {
                    // Camera.unlock hands the camera to the media recorder; if it throws, the
                    // error and a start failure are reported and recording stops here.
                    camera.unlock();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    CameraLog.logWarning(TAG, "startVideoRecording fail to unlock camera");
                    notifyError(re);
                    videoRecorder.dispatchEvent(VideoRecorderHelper.RecordingEvent.RECORDING_START_FAILED);
                    return;
                }
                if (!videoRecorder.startRecording(camera, cameraId, settings)) {
                    CameraLog.logError(TAG, "startVideoRecording fail to start video recording");
                    try {
                        // Camera.reconnect takes the camera back after a failed recorder start; an
                        // IOException is only logged.
                        camera.reconnect();
                    } catch (IOException re) {
                        CameraLog.logError(TAG, "startVideoRecording fail to reconnect camera :" + re);
                    }
                }
                Log.i(TAG, "debug-4766896 after startRecording");
                // The cache is dropped after the recorder start, so the next read comes from the
                // camera.
                invalidateParameters();
                Log.i(TAG, "debug-4766896 after invalidateCameraParameters");
            }
        }
    }

    private void stopVideoRecording(boolean completed) {
        CameraLog.logInfo(TAG, "stopVideoRecording");
        // completed is passed through to the recorder, and the stored request is cleared
        // afterwards.
        if (isRecording()) {
            videoRecorder.stopRecording(completed);
            videoRecorder.clearRequest();
        } else {
            CameraLog.logWarning(TAG, "stopVideoRecording recording is not in progress");
        }
    }

    private void startAutoFocus(boolean callExternal) {
        // Refused while a stopAutoFocus cancel is still counted, until releaseFocusLock brings the
        // count back to 0. A running focus is cancelled first, and in non-continuous mode this
        // thread sleeps 100 ms before refocusing, which delays every queued command.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "startAutoFocus invalid state: " + describeState());
        } else if (commandState.getFrameCount() > 0) {
            CameraLog.logWarning(TAG, "startAutoFocus ignored: stopAutoFocus already called to cancel");
        } else {
            camera.setAutoFocusMoveCallback(null);
            if (focusListener.isStarted()) {
                camera.cancelAutoFocus();
                if (!focusListener.isContinuous()) {
                    // if not continuous, wait briefly before refocusing
                    com.garrobex.camera.system.camera.CameraUtils.sleepMillis(100);
                }
            }
            focusListener.onFocusStarted(settings != null && settings.isContinuousFocus(), callExternal);
            if (callExternal) {
                // An external focus run makes the capture controller skip 4 updates.
                captureController.setSkipCount(4);
            }
            CameraLog.logInfo(TAG, "calling autoFocus() in focus mode: " + (settings != null ? settings.getFocusMode() : null));
            camera.autoFocus(focusListener);
        }
    }

    public void stopAutoFocus() {
        // Each call adds one pending cancel that releaseFocusLock later removes. In continuous
        // mode focus-move reporting is turned back on, and onFocusCancelled runs even when
        // cancelAutoFocus throws.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "stopAutoFocus invalid state: " + describeState());
        } else {
            // count a pending cancel request (decremented in releaseFocusLock)
            commandState.setFrameCount(commandState.getFrameCount() + 1);
            boolean continuous = settings != null && settings.isContinuousFocus();
            if (continuous) {
                camera.setAutoFocusMoveCallback(focusListener);
            }
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
                re.printStackTrace();
                CameraLog.logError(TAG, "cancelAutoFocus RuntimeException: " + re);
                notifyError(re);
            } finally {
                focusListener.onFocusCancelled(continuous);
            }
        }
    }

    public void releaseFocusLock() {
        // Never goes below 0: a count of 2 becomes 1, and 0 stays 0.
        int count = commandState.getFrameCount();
        if (count > 0) {
            commandState.setFrameCount(count - 1);
        }
    }

    private void cancelFocus() {
        // Pairs stopAutoFocus with releaseFocusLock so a cancel made here leaves no pending count.
        // When not streaming, stopAutoFocus adds nothing but releaseFocusLock still removes one
        // pending cancel if any exists.
        if (focusListener.isStarted()) {
            stopAutoFocus();
            releaseFocusLock();
            camera.setAutoFocusMoveCallback(null);
        }
    }

    private void setFocusMoveEnabled(boolean enabled) {
        // The focus listener is told the mode whether reporting was turned on or off.
        if (enabled) {
            camera.setAutoFocusMoveCallback(focusListener);
        } else {
            camera.setAutoFocusMoveCallback(null);
        }
        focusListener.applyFocusMode(enabled);
    }

    private void setOneTimePreviewCallback(Handler callbackHandler, DataCallback frameCallback) {
        // Reached through registerCallback id 15. The target stays stored in previewCallbacks, so
        // the one-shot callback armed by a later startPreview also delivers its frame there.
        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "setOnetimePreviewCallback invalid state: " + describeState());
        } else if (callbackHandler == null || frameCallback == null) {
            CameraLog.logWarning(TAG, "setOnetimePreviewCallback null handler or callback");
        } else {
            previewCallbacks.setCallback(callbackHandler, frameCallback);
            camera.setOneShotPreviewCallback(previewCallbacks);
        }
    }

    private void setRecordingHint(int hint, LegacyVideoSettings settings) {
        // arg1 equal to 1 turns the recording hint on, and any other value turns it off. Video
        // stabilization is written only when settings were sent with the message.
        if (!isOpened() || !isStreaming()) {
            CameraLog.logWarning(TAG, "setRecordingHint invalid state: " + describeState());
        } else {
            Camera.Parameters p = getParameters();
            p.setRecordingHint(hint == 1);
            if (settings != null) {
                p.setVideoStabilization(settings.isVideoStabilizationEnabled());
            }
            if (!applyParameters(p, true)) {
                CameraLog.logError(TAG, "setRecordingHint failed");
            }
        }
    }

    /**
     * While not streaming the values are only cached for startPreview. While streaming they are
     * applied at once and the rotation is passed to the preview controller through setMaxImages.
     * The cached values are updated even when the parameter write fails.
     */
    private void setDeviceRotation(int displayRotation, int jpegRotation) {
        if (!isOpened()) {
            CameraLog.logWarning(TAG, "setDeviceRotation invalid state: " + describeState());
        } else {
            CameraLog.logInfo(TAG, "Debug-4164622 setDeviceRotation displayOrientation:" + displayRotation + " , jpegOrientation:" + jpegRotation);
            if (!isStreaming()) {
                displayOrientation = displayRotation;
                this.jpegRotation = jpegRotation;
            } else {
                camera.setDisplayOrientation(displayRotation);
                Camera.Parameters p = getParameters();
                p.setRotation(jpegRotation);
                p.set("tct_water_mask_rotation", jpegRotation);
                if (!applyParameters(p, true)) {
                    CameraLog.logError(TAG, "setDeviceRotation fail to set rotation");
                }
                displayOrientation = displayRotation;
                this.jpegRotation = jpegRotation;
                if (previewController != null) {
                    previewController.setMaxImages(jpegRotation);
                }
            }
        }
    }

    /**
     * Same as setDeviceRotation but for the image rotation only; the display orientation is left
     * untouched.
     */
    private void setJpegRotation(int jpegOrientation) {
        if (!isOpened()) {
            CameraLog.logWarning(TAG, "setJpegRotation invalid state: " + describeState());
        } else {
            CameraLog.logInfo(TAG, "setJpegRotation oritentation=" + jpegOrientation);
            if (!isStreaming()) {
                jpegRotation = jpegOrientation;
            } else {
                Camera.Parameters p = getParameters();
                p.setRotation(jpegOrientation);
                p.set("tct_water_mask_rotation", jpegOrientation);
                if (!applyParameters(p, true)) {
                    CameraLog.logError(TAG, "setJpegRotation fail to set rotation");
                }
                jpegRotation = jpegOrientation;
                if (previewController != null) {
                    previewController.setMaxImages(jpegOrientation);
                }
            }
        }
    }

    /**
     * 1 enables the water mask and any other value disables it; the cached flag is written again
     * by every startPreview.
     */
    private void setPhotoWaterMask(int enable) {
        if (!isOpened()) {
            CameraLog.logWarning(TAG, "setPhotoWaterMask invalid state: " + describeState());
        } else {
            CameraLog.logInfo(TAG, "setPhotoWaterMask value =" + enable);
            Camera.Parameters p = getParameters();
            Log.i(TAG, "Command1Handler:setPhotoWaterMask: " + enable);
            p.set("tct_water_mask_enable", enable == 1 ? "true" : "false");
            if (!applyParameters(p, true)) {
                CameraLog.logError(TAG, "setPhotoWaterMask fail to set rotation");
            }
            waterMaskEnabled = (enable == 1);
            Log.i(TAG, "Command1Handler:setPhotoWaterMask2: " + waterMaskEnabled);
        }
    }

    int getJpegRotation() {
        return jpegRotation;
    }

    /**
     * Registers the handler and callback for the given callback id.
     */
    private void registerCallback(int commandId, CaptureHandlers.HandlerTarget destination) {
        // A null target leaves the current registration unchanged, while a target missing its
        // handler or its callback clears that slot. Ids 6, 7, 8, 14 and 16 store the pair in a
        // helper, id 15 requests one preview frame, and unknown ids are ignored. A callback of the
        // wrong type throws ClassCastException, which handleMessage reports as an error.
        if (destination == null) {
            return;
        }
        Handler handler = destination.getHandler();
        Object callback = destination.getTarget();
        // both handler and callback are required
        if (handler == null || callback == null) {
            handler = null;
            callback = null;
        }
        CameraLog.logInfo(TAG, "handleMessage excuting command callbackId: " + commandId);
        switch (commandId) {
            case 3: {
                photoHandler = handler;
                photoCallback = (ActionCallback) callback;
                break;
            }
            case 4: {
                statusHandler = handler;
                statusCallback = (StateCallback) callback;
                break;
            }
            case 5: {
                imageHandler = handler;
                imageCallback = (ErrorCallback) callback;
                break;
            }
            case 9: {
                burstHandler = handler;
                burstCallback = (CaptureCallback) callback;
                break;
            }
            case 6: {
                faceListener.setListener(handler, (FaceDetectionCallback) callback);
                break;
            }
            case 10: {
                panoramaHandler = handler;
                panoramaCallback = (PreviewCallback) callback;
                break;
            }
            case 7: {
                focusListener.setListener(handler, (FocusCallback) callback);
                break;
            }
            case 8: {
                videoRecorder.setListener(handler, (RecordingCallback) callback);
                break;
            }
            case 11: {
                lowLightHandler = handler;
                lowLightCallback = (VideoCallback) callback;
                break;
            }
            case 12: {
                hdrHandler = handler;
                hdrCallback = (PhotoCallback) callback;
                break;
            }
            case 13: {
                errorHandler = handler;
                errorCallback = (ExceptionCallback) callback;
                break;
            }
            case 14: {
                captureController.setCallback(handler, (SettingsCallback) callback);
                break;
            }
            case 15: {
                setOneTimePreviewCallback(handler, (DataCallback) callback);
                break;
            }
            case 16: {
                captureController.setExposureCallback(handler, (ExposureCallback) callback);
                break;
            }
            default: {
                // do nothing
                break;
            }
        }
    }

    public void notifyError(final RuntimeException re) {
        // Posts nothing unless both the error handler and callback are registered; the exception
        // is delivered on the error handler's thread.
        if (errorCallback != null && errorHandler != null) {
            errorHandler.post(new Runnable() {
                @Override
                public void run() {
                    ExceptionCallback callback = (ExceptionCallback) guard(errorCallback);
                    if (callback != null) {
                        callback.onException(re);
                    }
                }
            });
        }
    }

    void notifyCaptureResult(final boolean success) {
        // Reports the result of settings commands as onSuccess or onFailure on the photo handler.
        if (photoCallback != null && photoHandler != null) {
            photoHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActionCallback callback = (ActionCallback) guard(photoCallback);
                    if (callback != null) {
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    void notifyPreviewStatus(final boolean success) {
        // Used once the preview surface is attached, before startPreview runs.
        if (statusCallback != null && statusHandler != null) {
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    StateCallback callback = (StateCallback) guard(statusCallback);
                    if (callback != null) {
                        if (success) {
                            callback.onPreviewPrepared();
                        } else {
                            callback.onPreviewPrepareFailure(0);
                        }
                    }
                }
            });
        }
    }

    void notifyPreviewResult(final boolean success, final RuntimeException re) {
        // On success the preview controller's stopCapture runs on this thread before anything is
        // posted; a failure carries code 0 and the exception, which may be null.
        if (success) {
            if (previewController != null) {
                previewController.stopCapture();
            }
        }
        if (statusCallback != null && statusHandler != null) {
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    StateCallback callback = (StateCallback) guard(statusCallback);
                    if (callback != null) {
                        if (success) {
                            callback.onPreviewStarted();
                        } else {
                            callback.onPreviewStartFailure(0, re);
                        }
                    }
                }
            });
        }
    }

    void notifyPreviewStarted() {
        // Posted only from PreviewCallbacks when the first frame arrives.
        if (statusCallback != null && statusHandler != null) {
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    StateCallback callback = (StateCallback) guard(statusCallback);
                    if (callback != null) {
                        callback.onPreviewStreaming();
                    }
                }
            });
        }
    }

    void notifyPreviewStopped(final boolean success) {
        // The preview controller is released on both the success and failure paths whenever one
        // exists.
        if (previewController != null) {
            previewController.release();
        }
        if (statusCallback != null && statusHandler != null) {
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    StateCallback callback = (StateCallback) guard(statusCallback);
                    if (callback != null) {
                        if (success) {
                            callback.onPreviewStopped();
                        } else {
                            callback.onPreviewStopFailure(0);
                        }
                    }
                }
            });
        }
    }

    void notifyShutter() {
        if (imageCallback != null && imageHandler != null) {
            imageHandler.post(new Runnable() {
                @Override
                public void run() {
                    ErrorCallback callback = (ErrorCallback) guard(imageCallback);
                    if (callback != null) {
                        callback.onShutter();
                    }
                }
            });
        }
    }

    void notifyImageCaptured(final int format, final byte[] data,
                            final com.garrobex.camera.system.camera.CaptureSettings captureSettings) {
        // Only non-null JPEG data is forwarded; null data or another format is only logged and no
        // failure callback is posted. The byte array is handed to the callback without a copy.
        if (imageCallback != null && imageHandler != null) {
            if (data == null) {
                CameraLog.logWarning(TAG, "onImageCaptureSucceeded null image data");
            } else {
                if (format == ImageFormat.JPEG) {
                    imageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorCallback callback = (ErrorCallback) guard(imageCallback);
                            if (callback != null) {
                                callback.onPictureTaken(data, captureSettings);
                            }
                        }
                    });
                } else {
                    CameraLog.logWarning(TAG, "onImageCaptureSucceeded image ignored. format:" + format);
                }
            }
        }
    }

    void notifyImageError(final RuntimeException re) {
        // Failure code is always 0; re is null for state refusals in takePicture.
        if (imageCallback != null && imageHandler != null) {
            imageHandler.post(new Runnable() {
                @Override
                public void run() {
                    ErrorCallback callback = (ErrorCallback) guard(imageCallback);
                    if (callback != null) {
                        callback.onPictureFailure(0, re);
                    }
                }
            });
        }
    }

    /**
     * Convenience method to set capture settings to default.
     *
     * @param params to adjust capture settings
     */
    private void resetCaptureParameters(Camera.Parameters params) {
        // Restores the capture-specific keys after special captures; null parameters are ignored.
        if (params != null) {
            params.remove("snapshot-burst-num");
            params.set("ae-bracket-hdr", "Off");
            params.set("capture-burst-exposures", "0,0,0");
            params.set("bbry-jpeg-exif-only", "false");
        }
    }

    private void initializeParameters(Camera.Parameters params) {

        // The video-capability cache is cleared before anything else so each open re-evaluates
        // profiles for this camera.
        VideoCapabilities.clearCache();
        // Set camera parameters which need to be setup only once
        if (params != null) {
            boolean hasCustomVideoSize = false;
            // When the camera has no Full HD profile, the 4k video key is enabled, the profile is
            // loaded from the reread parameters, handed to CamcorderProfileSelector, and the key
            // is written back as false. A RuntimeException in either step leaves the camera open
            // without a custom profile.
            if (!VideoCapabilities.hasFullHdProfile(cameraId)) {
                try {
                    hasCustomVideoSize = true;
                    String videoSize = params.get("bbry-allow-4k-video");
                    if (videoSize == null || !videoSize.equals("true")) {
                        params.set("bbry-allow-4k-video", "true");
                    }
                } catch (RuntimeException re) {
                    hasCustomVideoSize = false;
                }
            }
            params.set("bbry-report-pdaf-status", "true");
            if (!applyParameters(params, true)) {
                CameraLog.logError(TAG, "initializeParameters failed");
            } else if (hasCustomVideoSize) {
                // applyParameters dropped the cache, so this reads what the camera reports with
                // the key enabled, while params is the object written again afterwards with the
                // key set to false.
                Camera.Parameters gotParams = getParameters();
                if (gotParams != null) {
                    try {
                        CamcorderProfile profile = VideoCapabilities.load4kProfile(cameraId, gotParams);
                        if (profile != null) {
                            CamcorderProfileSelector.setProfile(profile, frontCamera);
                            params.set("bbry-allow-4k-video", "false");
                            if (!applyParameters(params, true)) {
                                CameraLog.logError(TAG, "initializeParameters 4k reset failed");
                            }
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
    }

    void applyFlashMode(Camera.Parameters params, String mode, String description) {
        if (params != null) {
            params.setFlashMode(mode);
            CameraLog.logDebug(TAG, "flash-" + mode + " " + description);
        }
    }

    /**
     * Returns false for a null camera or null parameters without touching the cache. Otherwise a
     * rejected write is reported through notifyError, and clean drops the cache even on failure.
     * With clean false the cached object, which callers change in place, keeps their edits, as
     * delayCapture relies on.
     */
    boolean applyParameters(Camera.Parameters params, boolean clean) {
        boolean applied = true;
        if (camera == null || params == null) {
            applied = false;
            CameraLog.logWarning(TAG, "setParameters null camera or null parameters");
        } else {
            try {
                camera.setParameters(params);
            } catch (RuntimeException re) {
                applied = false;
                re.printStackTrace();
                CameraLog.logError(TAG, "setParameters failed: " + re);
                notifyError(re);
            } finally {
                if (clean) {
                    invalidateParameters();
                }
            }
        }
        return applied;
    }

    void initParametersCache(Camera camera) {
        parametersCache = new ParametersCache(camera);
    }

    /**
     * Returns the shared cached object itself, so edits made by a caller stay in the cache until
     * it is invalidated. Returns null when no cache exists or the camera read fails.
     */
    Camera.Parameters getParameters() {
        return parametersCache != null ? parametersCache.getCachedParameters() : null;
    }

    void invalidateParameters() {
        if (parametersCache != null) {
            parametersCache.invalidate();
        }
    }

    /**
     * Prepares the parameters for a capture, either applying them directly or letting the capture controller
     * determine the capture configuration.
     */
    public void preparePreCapture(Camera.Parameters params, boolean zslEnabled, boolean noResetConfig) {
        // With ZSL the parameters are written as given and the cache kept; otherwise the capture
        // controller works out the configuration. takePicture always takes the second path.
        if (params == null) {
            CameraLog.logError(TAG, "tried to set pre-capture config with null params");
        } else {
            preCaptureConfig = true;
            if (zslEnabled) {
                applyParameters(params, false);
            } else {
                captureController.determineCaptureConfig(params, true, true);
            }
        }
    }

    static void noOp() {
        //no-op
    }

    /**
     * Lazily reads the camera's parameters and keeps them until invalidate; both methods are
     * synchronized on the cache, so a read and an invalidate never interleave.
     */
    private static class ParametersCache {

        private Camera camera;
        private Camera.Parameters cachedParameters;

        public ParametersCache(Camera camera) {
            this.camera = camera;
        }

        public synchronized void invalidate() {
            cachedParameters = null;
        }

        public synchronized Camera.Parameters getCachedParameters() {
            Camera.Parameters params = null;

            // A failed or null read logs an error and returns null, leaving the cache empty so the
            // next call tries the camera again.
            if (cachedParameters == null) {
                try {
                    cachedParameters = camera.getParameters();
                } catch (RuntimeException ee) {
                    cachedParameters = null;
                    CameraLog.logError(TAG, ee.getLocalizedMessage());
                }
                if (cachedParameters == null) {
                    CameraLog.logError(TAG, "getParameters Camera object returned null parameters");
                    return params;
                }
            }

            params = cachedParameters;
            return params;
        }
    }

    /**
     * Handles one-shot preview frames. The first frame while isPreviewFrameReady holds moves the
     * state to FRAME_RECEIVED and posts onPreviewStreaming, and any stored frame callback gets the
     * data posted to its handler.
     */
    private class PreviewCallbacks implements Camera.PreviewCallback {

        private Handler callbackHandler;
        private DataCallback frameCallback;

        private void setCallback(Handler callbackHandler, DataCallback frameCallback) {
            this.callbackHandler = callbackHandler;
            this.frameCallback = frameCallback;
        }

        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            if (isPreviewFrameReady()) {
                CameraLog.logInfo(TAG, "onPreviewFrame streaming start");
                setState(STATE_FRAME_RECEIVED);
                notifyPreviewStarted();
            }
            if (callbackHandler != null && frameCallback != null) {
                // The preview format is read on the callback thread before posting; the frame
                // bytes are passed on without a copy.
                final int format = getParameters().getPreviewFormat();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (frameCallback != null) {
                            frameCallback.onFrame(format, data);
                        }
                    }
                });
            }
        }

    }

    /**
     * Receives the shutter event and the JPEG for each takePicture, carrying the capture settings
     * set by the last non-recording takePicture.
     */
    private class PictureCallbacks implements Camera.PictureCallback, Camera.ShutterCallback {

        private com.garrobex.camera.system.camera.CaptureSettings settings;

        private void setSettings(com.garrobex.camera.system.camera.CaptureSettings settings) {
            this.settings = settings;
        }

        @Override
        public void onShutter() {
            // Shutter events reach the application only when the system shutter sound was disabled
            // or a recording is running.
            if (shutterSoundDisabled || isRecording()) {
                notifyShutter();
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The cached pictureFormat, not the data, decides whether the image is forwarded.
            if (pictureFormat == ImageFormat.JPEG) {
                CameraLog.logDebug(TAG, "onPictureTaken JPEG received");
                notifyImageCaptured(pictureFormat, data, settings);
            } else {
                CameraLog.logWarning(TAG, "onPictureTaken non JPEG image : " + pictureFormat);
            }
            // Outside recording the camera preview is restarted after the still picture, since
            // Camera.takePicture stops it, and the capture flag is cleared; a video snapshot
            // leaves both alone.
            if (!isRecording()) {
                restartPreview(true, false);
                updateFocusState(STILL_CAPTURE, false);
            }
        }

    }

}
