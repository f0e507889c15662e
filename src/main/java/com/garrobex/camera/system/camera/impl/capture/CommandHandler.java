/*
 * Runs the camera2 operations for one opened camera on a single looper. Commands arrive as
 * Messages whose what code picks an operation. The device, the session and the capture calls are
 * all given this handler, so their callbacks run on the same thread and reach the shared fields
 * without locking. The usual order is onCameraOpened, then settings, then preparePreview, whose
 * session onConfigured callback starts the repeating preview; still, burst, panorama, low-light,
 * HDR, focus and recording commands then run on that session. Results reach registered listeners
 * as runnables posted to each listener's own Handler.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Surface;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.CameraCommandNames;
import com.garrobex.camera.system.camera.impl.LifecycleListeners;
import com.garrobex.camera.system.camera.impl.CameraStateMachine;
import com.garrobex.camera.system.camera.impl.CaptureHandlers;
import com.garrobex.camera.system.camera.impl.ImageReaderProvider;
import com.garrobex.camera.system.camera.impl.LoggerHolder;
import com.garrobex.camera.system.camera.impl.TimeoutTimer;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes the camera commands posted to this handler's looper.
 */
public class CommandHandler extends Handler
    implements CaptureListener.CaptureSequenceListener,
               CaptureListener.PreviewListener
{
    // YUV frame image save runnable
    private static final class YuvImageSaveRunnable implements Runnable
    {
        /**
         * Semi-planar YUV bytes handed over by onImageCaptureResult; set to null after saving so
         * the buffer, width*height*1.5 bytes in size, is released even if the runnable object
         * stays referenced.
         */
        private byte[] yuvData;
        private Size yuvSize;
        private int rotation;

        private YuvImageSaveRunnable(
            byte[] data, Size size, int rotation)
        {
            yuvData = data;
            // Copies the size into a new Size object instead of keeping the caller's reference.
            yuvSize = new Size(size.getWidth(), size.getHeight());
            this.rotation = rotation;
        }

        @Override
        public void run()
        {
            // Runs on a thread started by onImageCaptureResult, so the save does not block the
            // command looper; the rotation is the jpegRotation that was in effect when the frame
            // arrived.
            LoggerHolder.getLogger().saveJpeg(
                yuvData, "YUV420_SEMIPLANAR", yuvSize, rotation);
            yuvData = null;
            CameraLog.logDebug(TAG, "YuvImageSaveRunnable run yuv image saved");
        }
    }

    // Pre-capture callback
    private class PreCaptureCallback extends CameraCaptureSession.CaptureCallback
    {
        /**
         * Latches after the first result that carries an AE state, so each instance hands at most
         * one AE state on; triggerPreCaptureSequence builds a new instance for every trigger, so
         * the latch starts fresh each time.
         */
        private boolean aeTriggered = false;

        @Override
        public void onCaptureFailed(
            CameraCaptureSession session, CaptureRequest request,
            CaptureFailure failure)
        {
            CameraLog.logError(
                TAG, "PreCaptureSequenceCallback failed, reason:" + failure.getReason());
        }

        /**
         * Completed and progressed results both go to handleAeResult; whichever first reports an
         * AE state wins, and the latch makes the callback ignore the rest.
         */
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result)
        {
            handleAeResult(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult result)
        {
            handleAeResult(result);
        }

        private void handleAeResult(CaptureResult result)
        {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // A result without an AE state (null) is skipped and leaves the latch open, so a later
            // partial or total result can still deliver the state.
            if (aeState != null && !aeTriggered) {
                CameraLog.logInfo(TAG, "PreCaptureSequenceCallback aeState: " + aeState);
                aeTriggered = true;
                // The session tracker is marked cancelled before the AE state and the full result
                // are passed on to exposureHandler.
                stateTracker.setCancelled(true);
                exposureHandler.handleAeState(aeState, result);
            }
        }
    }

    // Session callback
    private class SessionStateCallback extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            CameraLog.logInfo(TAG, "SessionStateCallback camera configured");
            // The session is stored first because startPreview and setPreviewRepeatingRequest both
            // use captureSession; the state change and the prepared notification come before
            // startPreview, which checks isPreviewRunning against the state machine.
            captureSession = session;
            setState(8);
            resultNotifier.notifyPreviewPrepared(true);
            startPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            CameraLog.logError(TAG, "SessionStateCallback failed to configure the camera");
            // On failure the partial outputs are torn down, including the previous generation of
            // surfaces and readers (true), before the failure is reported.
            cleanupCaptureSession(true);
            resultNotifier.notifyPreviewPrepared(false);
        }

        @Override
        public void onReady(CameraCaptureSession session)
        {
            CameraLog.logInfo(TAG, "SessionStateCallback session ready");
        }

        @Override
        public void onActive(CameraCaptureSession session)
        {
            CameraLog.logInfo(TAG, "SessionStateCallback session active");
            // onActive can be called more than once per session, so the state moves to 32 and
            // streaming is announced only when isCaptureAvailable holds at that moment.
            if (isCaptureAvailable()) {
                CameraLog.logInfo(TAG, "onActive streaming start");
                setState(32);
                resultNotifier.notifyStreaming();
            }
        }

        @Override
        public void onClosed(CameraCaptureSession session)
        {
            super.onClosed(session);
            CameraLog.logInfo(TAG, "SessionStateCallback session closed");
        }
    }

    private static final String TAG = "CMH";

    /**
     * Only passed on to PanoramaCapture when a panorama preview handler is created.
     */
    private final SensorManager sensorManager;
    /**
     * Shared state machine: setState writes it and every is* availability query reads it;
     * isPhaseFour forces the preview, streaming and capture queries false alike.
     */
    private final CameraStateMachine cameraState;

    /**
     * Set on each open; front-facing cameras skip precapture metering and pin the face detection
     * minimum score to 1.
     */
    private boolean frontFacing = false;

    private CaptureCallbacks.ImageCaptureCallback imageListener;
    private CaptureCallbacks.PreviewRelay resultNotifier;
    private SessionStateCallback sessionCallback;
    private CaptureCallbacks.FocusCallback exposureHandler;
    private FaceDetectionTracker metadataHandler;
    private VideoRecorder videoRecorder;

    /**
     * Accumulated request settings for this camera: created on open, merged into by each settings
     * command, used as the base of one-shot focus and precapture requests, and set to null on
     * close.
     */
    private CaptureRequestWrapper captureSettings;
    /**
     * Extra request sets for the preview surfaces after the first; entry i drives preview surface
     * i+1 in setPreviewRepeatingBurst. Null once a command with a single settings object has been
     * applied.
     */
    private List<CaptureRequestWrapper> burstSettings;
    /**
     * Last CaptureSettings object applied; its API capture mode picks the template for still
     * capture and is compared against the next settings applied.
     */
    private CaptureSettings currentSettings = null;
    private boolean binningEnabled = false;
    /**
     * Value of binningEnabled that the current session was built with; preparePreview compares the
     * two to decide whether the session can be reused.
     */
    private boolean lastBinningEnabled = false;

    private Size previewSize;
    private Size captureSize;
    private int previewFormat;
    private int previewType;
    /**
     * Sizes and format the current session was built with; set only after createCaptureSession
     * returns without throwing, so a failed attempt is never treated as a match later.
     */
    private Size lastPreviewSize;
    private Size lastCaptureSize;
    private int lastPreviewFormat;
    /**
     * Rotation from the last rotation command; also handed to the YUV save threads.
     */
    private int jpegRotation;

    /**
     * Textures of the current session; compared by identity to decide whether the session can be
     * reused, and passed to modes that build their own outputs.
     */
    private SurfaceTexture[] previewTextures;
    private Surface[] previewSurfaces;
    private ImageReader[] imageReaders;
    /**
     * Outputs of the previous session, held until releaseOldTargetOutputs runs, which
     * preparePreview calls only after createCaptureSession has returned.
     */
    private Surface[] oldPreviewSurfaces;
    private ImageReader[] oldImageReaders;

    private Camera2Session stateTracker;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    /**
     * Handler of the multi-shot mode in progress; chosen by selectCaptureHandler and cast to the
     * concrete type that each mode needs.
     */
    private TimeoutTimer captureHandler;
    /**
     * Owner of the session's image readers; its getMaxImages result, 1 or 2, decides which capture
     * modes may run and which cast is used.
     */
    private ImageReaderProvider previewHandler;

    /**
     * Flag passed in at open and exposed through isSessionFlag and setSessionConfigured; nothing
     * else in this class reads it.
     */
    private boolean sessionFlag;

    /**
     * Listeners told when the state machine enters the preview-started state (onReady) or leaves
     * it (onReleased); on open the list holds only metadataHandler.
     */
    private ArrayList<LifecycleListeners.StateListener> stateListeners =
        new ArrayList<LifecycleListeners.StateListener>();

    // Settings callback
    private Handler settingsHandler;
    /**
     * Each listener pairs with the Handler declared above it. Notifications are posted to that
     * Handler, and the posted runnable reads the listener field again when it runs, so clearing
     * the field on close drops notifications that are still queued.
     */
    private CameraListeners.ActionCallback settingsCallback;

    // Picture callback
    private Handler pictureHandler;
    private CameraListeners.ErrorCallback pictureCallback;

    // Burst callback
    private Handler burstHandler;
    private CameraListeners.CaptureCallback burstCallback;

    // Panorama callback
    private Handler panoramaHandler;
    private CameraListeners.PreviewCallback panoramaCallback;

    // Recording callback
    private Handler recordingHandler;
    private CameraListeners.StateCallback recordingCallback;

    // Focus callback
    private Handler focusHandler;
    private CameraListeners.FocusCallback focusCallback;

    // Low light callback
    private Handler lowLightHandler;
    private CameraListeners.VideoCallback lowLightCallback;

    // HDR callback
    private Handler hdrHandler;
    private CameraListeners.PhotoCallback hdrCallback;

    /**
     * The helpers are built once per handler and receive this instance so they can call back into
     * it; they live across open and close cycles and are reset in close rather than rebuilt.
     */
    public CommandHandler(Looper looper,
                          CameraStateMachine state,
                          SensorManager sensorManager)
    {
        super(looper);

        CameraLog.logInfo(TAG, "CommandHandler create");
        this.sensorManager = sensorManager;
        this.cameraState = state;
        stateTracker = new Camera2Session();
        sessionCallback = new SessionStateCallback();
        metadataHandler = new FaceDetectionTracker(this);
        videoRecorder = new VideoRecorder(this);
        exposureHandler = new CaptureCallbacks.FocusCallback(this, true, true);
        imageListener = new CaptureCallbacks.ImageCaptureCallback(this);
        resultNotifier = new CaptureCallbacks.PreviewRelay(this);
    }

    @Override
    public void handleMessage(Message inputMessage)
    {
        // Commands run one at a time on the looper. arg1 and obj carry the parameters, and their
        // types are fixed per code: for example 3 expects a preview type in arg1 and a
        // SurfaceTexture in obj, and 1002 expects a capture type in arg1 and a Long timestamp in
        // obj.
        int action = inputMessage.what;
        String actionName = CameraCommandNames.actionName(action);

        CameraLog.logInfo(TAG, "handleMessage start command: " + actionName + " " + action);
        switch (action) {
            case 2 :
                close();
                break;
            case 3 :
                preparePreview(inputMessage.arg1, (SurfaceTexture)inputMessage.obj);
                break;
            case 4 :
                preparePreviewFromList(inputMessage.arg1, (List<SurfaceTexture>)inputMessage.obj);
                break;
            case 5 :
                stopPreview();
                break;
            case 6 :
                applySettings((CaptureSettings)inputMessage.obj);
                break;
            case 7 :
                applySettingsBurst((List<CaptureSettings>)inputMessage.obj);
                break;
            case 8 :
                applyVideoSettings((Camera2Settings)inputMessage.obj);
                break;
            case 9 :
                registerCallback(inputMessage.arg1,
                                 (CaptureHandlers.HandlerTarget)inputMessage.obj);
                break;
            case 21 :
                setDeviceRotation(inputMessage.arg1);
                break;
            case 22 :
                setJpegRotation(inputMessage.arg1);
                break;
            case 23 :
                // arg1 equal to 1 passes true; any other value passes false.
                startAutoFocus(inputMessage.arg1 == 1);
                break;
            case 24 :
                stopAutoFocus();
                break;
            case 25 :
                releaseAutoFocusHold();
                break;
            case 31 :
                takePicture();
                break;
            case 32 :
                takeBurst((BurstSettings)inputMessage.obj);
                break;
            case 33 :
                startBurst((BurstSettings)inputMessage.obj);
                break;
            case 34 :
                stopBurst();
                break;
            case 35 :
                startVideoRecording((Camera2Settings)inputMessage.obj);
                break;
            case 36 :
                // A stop command asks the recorder for post-processing, unlike the internal stops
                // in close and stopPreview.
                stopVideoRecording(true, true);
                break;
            case 37 :
                startPanorama((PanoramaSettings)inputMessage.obj);
                break;
            case 38 :
                stopPanorama(true);
                break;
            case 39 :
                abortPanorama(true);
                break;
            case 40 :
                takeLowLightCapture((LowLightSettings)inputMessage.obj);
                break;
            case 41 :
                takeHdrCapture((HdrSettings)inputMessage.obj);
                break;
            case 1002 :
                // obj is unboxed to long here, so a null obj throws NullPointerException.
                setCaptureTimestamp(inputMessage.arg1, (Long)inputMessage.obj);
                break;
            // Unknown codes are logged and dropped; the end-of-command log still runs.
            default:
                CameraLog.logWarning(TAG, "handleMessage unknown command");
                break;
        }
        CameraLog.logInfo(TAG, "handleMessage end command: " + actionName);
    }

    /**
     * Only a real change has any effect. Listeners hear onReady when the state machine moves from
     * not started to preview-started, and onReleased on the opposite move. Any change that leaves
     * the preview not started also calls stateTracker.clearState and exposureHandler.resetState,
     * even when the preview had not been started before.
     */
    public void setState(int state)
    {
        int oldState = cameraState.getState();
        if (oldState != state) {
            // Read before the write so the direction of the transition can be detected.
            boolean wasStarted = cameraState.isPreviewStarted();
            cameraState.setState(state);
            if (cameraState.isPreviewStarted()) {
                if (!wasStarted) {
                    for (LifecycleListeners.StateListener listener : stateListeners) {
                        listener.onReady();
                    }
                }
            }
            else {
                if (wasStarted) {
                    for (LifecycleListeners.StateListener listener : stateListeners) {
                        listener.onReleased();
                    }
                }
                stateTracker.clearState();
                exposureHandler.resetState();
            }
        }
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    public void setSessionConfigured(boolean configured) {
        sessionFlag = configured;
    }

    public void onCaptureSessionRequested() {
        CameraLog.logInfo(TAG, "onCaptureSessionRequested");
    }

    public boolean isCameraOpen()
    {
        return cameraState.isOpened();
    }

    /**
     * The four availability checks read successive flags of the state machine, and each one is
     * forced false while isPhaseFour holds.
     */
    public boolean isPreviewAvailable()
    {
        return (cameraState.isSettingsApplied() && !cameraState.isPhaseFour());
    }

    public boolean isPreviewRunning()
    {
        return (cameraState.isPreviewPrepared() && !cameraState.isPhaseFour());
    }

    public boolean isStreaming()
    {
        return (cameraState.isPreviewStarted() && !cameraState.isPhaseFour());
    }

    public boolean isCaptureAvailable()
    {
        return (cameraState.isStreaming() && !cameraState.isPhaseFour());
    }

    /**
     * Recording and photo shooting are read from Camera2Session rather than from the state
     * machine.
     */
    public boolean isRecording()
    {
        return stateTracker.isRecording();
    }

    public boolean isPhotoShooting()
    {
        return stateTracker.isReady();
    }

    public String getStateName()
    {
        return cameraState.getStateName();
    }

    public Camera2Session getStateTracker()
    {
        return stateTracker;
    }

    public FaceDetectionTracker getMetadataHandler() {
        return metadataHandler;
    }

    public CaptureSettings getCurrentSettings() {
        return currentSettings;
    }

    /**
     * Lets helper classes that were given this handler set the session tracker's ready flag
     * together with a mode number; isPhotoShooting reports stateTracker.isReady.
     */
    public void setStateFlag(int mode, boolean on)
    {
        stateTracker.setReady(on, mode);
    }

    /**
     * Calls startCapture on the outgoing preview handler before dropping it; does nothing when no
     * handler exists.
     */
    private void releasePreviewHandler()
    {
        if (previewHandler != null) {
            previewHandler.startCapture();
            previewHandler = null;
        }
    }

    CaptureRequestWrapper getCaptureSettings()
    {
        return captureSettings;
    }

    /**
     * Any previous preview handler is released first, so at most one exists. Type 2 gives a
     * PanoramaCapture with the sensor manager; every other value, 1 included, gives a
     * StillCapture.
     */
    private void createPreviewHandler(int previewType)
    {
        releasePreviewHandler();
        switch (previewType) {
            case 2:
                previewHandler = new PanoramaCapture(this, sensorManager);
                break;
            default:
                previewHandler = new StillCapture();
                break;
        }
    }

    /**
     * Signals the outgoing capture handler through onTrigger, then forgets it.
     */
    private void releaseCaptureHandler()
    {
        if (captureHandler != null) {
            captureHandler.onTrigger();
            captureHandler = null;
        }
    }

    /**
     * Picks the capture handler for a mode from the preview handler's reader count and the mode of
     * the handler already held. An existing handler gets onTrigger even when it is then kept.
     * Example: a continuous burst (3) after a finite burst (mode 2) with one reader keeps the same
     * BurstCapture2, while low-light (5) after a burst builds a new LowLightCapture. A reader
     * count that does not fit the command, or an unknown command, leaves captureHandler null,
     * which callers report as no capture handler.
     */
    private void selectCaptureHandler(int command)
    {
        if (previewHandler != null) {
            int readers = previewHandler.getMaxImages(), mode = -1;
            if (captureHandler != null) {
                mode = captureHandler.getMode();
                captureHandler.onTrigger();
            }
            TimeoutTimer selectedHandler = null;
            switch (command) {
                case 2:
                case 3: {
                    if (readers == 1) {
                        if (mode == 3 || mode == 2) {
                            selectedHandler = captureHandler;
                        }
                        else {
                            selectedHandler = new BurstCapture2(this);
                        }
                    }
                    break;
                }
                case 4: {
                    // The panorama preview handler also does the capture
                    if (readers == 2) {
                        selectedHandler = (TimeoutTimer)previewHandler;
                    }
                    break;
                }
                case 5: {
                    if (readers == 1) {
                        if (mode == 5) {
                            selectedHandler = captureHandler;
                        }
                        else {
                            selectedHandler = new LowLightCapture(this);
                        }
                    }
                    break;
                }
                case 6: {
                    if (readers == 1) {
                        if (mode == 6) {
                            selectedHandler = captureHandler;
                        }
                        else {
                            selectedHandler = new HdrCapture(this);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            captureHandler = selectedHandler;
        }
    }

    /**
     * Returns the primary reader only for a one-reader preview handler; with no preview handler,
     * or a two-reader one, it returns null, which triggerPhotoCapture treats as having nothing to
     * capture into.
     */
    private ImageReader getStillImageReader()
    {
        ImageReader imageReader = null;
        if (previewHandler != null) {
            if (previewHandler.getMaxImages() == 1) {
                StillCapture stillReaderOwner = (StillCapture)previewHandler;
                imageReader = stillReaderOwner.getPrimaryReader();
            }
            else {
                CameraLog.logWarning(TAG, "getStillImageReader invalid preview type:" + previewHandler.getId());
            }
        }
        return imageReader;
    }

    /**
     * The reader count stands for the preview kind: 2 for panorama, and 1 for standard in
     * isStandardPreview; both return false when no preview handler exists.
     */
    private boolean isPanoramaPreview()
    {
        boolean result = false;
        if (previewHandler != null) {
            result = (previewHandler.getMaxImages() == 2);
        }
        return result;
    }

    private boolean isStandardPreview()
    {
        boolean result = false;
        if (previewHandler != null) {
            result = (previewHandler.getMaxImages() == 1);
        }
        return result;
    }

    public boolean isFrontFacing()
    {
        return frontFacing;
    }

    /**
     * Compares mode with stateTracker.getTimeout(); the values compared elsewhere are the same 2
     * to 6 that selectCaptureHandler uses.
     */
    public boolean isMode(int mode)
    {
        return mode == stateTracker.getTimeout();
    }

    /**
     * Must run before any settings or preview command: it creates the captureSettings that
     * applySettings merges into, and it resets the listener list to hold only the face detection
     * tracker before moving to state 2.
     */
    public void onCameraOpened(CameraDevice cameraDevice,
                               boolean frontFacing,
                               boolean sessionFlag)
    {
        CameraLog.logInfo(TAG, "onCameraOpened");
        this.cameraDevice = cameraDevice;
        this.frontFacing = frontFacing;
        this.sessionFlag = sessionFlag;

        captureSettings = new CaptureRequestWrapper();
        stateListeners.clear();
        stateListeners.add(metadataHandler);

        setState(2);
    }

    /**
     * Moves to state 1 without releasing outputs or helpers.
     */
    public void onCameraClosed()
    {
        CameraLog.logInfo(TAG, "onCameraClosed");
        setState(1);
    }

    /**
     * Returns true only when a camera device was held and then closed. Recording and any
     * multi-shot mode are stopped while their listeners are still registered. Then the listeners
     * are cleared, the device is closed, both generations of outputs are released, the helpers are
     * reset, and the size, format, binning and rotation fields return to their defaults.
     */
    public boolean close()
    {
        boolean done = false;
        CameraLog.logInfo(TAG, "close");
        if (!isCameraOpen()) {
            CameraLog.logWarning(TAG, "close invalid state: " + getStateName());
        }
        else {
            // Stop recording
            if (isRecording()) {
                // Stopped without post-processing, so stopVideoRecording also clears the
                // capture-active flag.
                stopVideoRecording(false, true);
            }

            // Abort any capture mode in progress
            if (isPhotoShooting()) {
                abortCaptureMode(true);
            }

            // Cleared after the stops above so that their notifications can still be posted;
            // runnables already queued read these fields when they run and will find null.
            settingsHandler = null;
            settingsCallback = null;
            pictureHandler = null;
            pictureCallback = null;
            burstHandler = null;
            burstCallback = null;
            panoramaHandler = null;
            panoramaCallback = null;
            recordingHandler = null;
            recordingCallback = null;
            focusHandler = null;
            focusCallback = null;

            // The session reference is only dropped here; closing the device below ends the
            // session.
            captureSession = null;

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
                done = true;
            }

            // Both calls are needed: releaseTargetOutputs moves the current outputs to the old
            // slot, and releaseOldTargetOutputs then frees them.
            releaseTargetOutputs();
            releaseOldTargetOutputs();

            videoRecorder.reset();
            metadataHandler.reset();
            resultNotifier.release();
            stateTracker.reset();

            releaseCaptureHandler();
            releasePreviewHandler();

            if (burstSettings != null) {
                burstSettings.clear();
                burstSettings = null;
            }

            stateListeners.clear();

            captureSettings = null;

            previewSize = captureSize = null;
            // JPEG and type 1 are the defaults that a later open starts from.
            previewFormat = ImageFormat.JPEG;
            binningEnabled = false;
            previewType = 1;
            lastPreviewSize = lastCaptureSize = null;
            lastPreviewFormat = ImageFormat.JPEG;
            lastBinningEnabled = false;
            jpegRotation = 0;

            currentSettings = null;
            CameraLog.logInfo(TAG, "close end");
        }
        return done;
    }

    /**
     * Merges the request built from the settings into captureSettings, then acts by state. While
     * recording, the recorder gets the merged settings. While streaming, the repeating request is
     * rebuilt and the result is posted. When no preview is running, the state moves to 4. When a
     * session is prepared but not streaming, nothing is posted, and the merged values take effect
     * at the next startPreview.
     */
    private void applySettings(CaptureSettings settings)
    {
        if (settings == null) {
            CameraLog.logError(TAG, "applySettings null settings");
            notifySettingsResult(false);
        }
        else if (!isCameraOpen()) {
            CameraLog.logWarning(TAG, "applySettings invalid state: " + getStateName());
            notifySettingsResult(false);
        }
        else {
            // A single settings object ends any per-surface burst settings, so the next repeating
            // setup uses one request for every preview surface.
            if (burstSettings != null) {
                burstSettings.clear();
                burstSettings = null;
            }
            CaptureRequestWrapper captureRequest = settings.buildRequest();
            captureSettings.merge(captureRequest);
            // Sizes, format and binning are taken only while not streaming, because they shape the
            // session outputs; preparePreview compares them with the last* fields to decide
            // whether a new session is needed.
            if (!isStreaming()) {
                previewSize = settings.getPreviewSize();
                captureSize = settings.getPictureSize();
                previewFormat = settings.getPhotoFormat();
                binningEnabled = settings.isBinningMode();
            }

            applyCameraParameters(settings);

            if (isRecording()) {
                videoRecorder.applySettings(captureSettings);
            }
            else if (isStreaming()) {
                try {
                    if (captureSession != null) {
                        CameraLog.logInfo(TAG, "applySettings set a repeating request");
                        setPreviewRepeatingRequest();
                        notifySettingsResult(true);
                    }
                }
                catch (CameraAccessException e) {
                    CameraLog.logErrorThrowable(TAG, "applySettings setPreviewRepeatingRequest failed : ", e);
                    notifySettingsResult(false);
                }
            }
            else if (!isPreviewRunning()) {
                setState(4);
            }
        }
    }

    /**
     * Works like applySettings for a list. The first entry is merged into captureSettings and
     * supplies the sizes; the rest become per-surface requests. Example: three settings give two
     * burstSettings entries, driving preview surfaces 1 and 2. A one-element list goes to
     * applySettings, and a null or empty list is reported as failure.
     */
    private void applySettingsBurst(List<CaptureSettings> list)
    {
        if (list == null || list.size() == 0) {
            CameraLog.logError(TAG, "applySettings null settings");
            notifySettingsResult(false);
        }
        else if (!isCameraOpen()) {
            CameraLog.logWarning(TAG, "applySettings invalid state: " + getStateName());
            notifySettingsResult(false);
        }
        else {
            if (burstSettings != null) {
                burstSettings.clear();
                burstSettings = null;
            }
            int count = list.size();
            if (count == 1) {
                applySettings(list.get(0));
            }
            else {
                CaptureSettings firstSettings = list.get(0);
                CaptureRequestWrapper request = firstSettings.buildRequest();
                captureSettings.merge(request);
                if (!isStreaming()) {
                    previewSize = firstSettings.getPreviewSize();
                    captureSize = firstSettings.getPictureSize();
                    previewFormat = firstSettings.getPhotoFormat();
                    binningEnabled = firstSettings.isBinningMode();
                }
                burstSettings = new ArrayList<CaptureRequestWrapper>(count - 1);
                for (int i = 1; i < count; i++) {
                    burstSettings.add(list.get(i).buildRequest());
                }

                applyCameraParameters(firstSettings);

                if (isRecording()) {
                    videoRecorder.applySettings(captureSettings);
                }
                else if (isStreaming()) {
                    try {
                        if (captureSession != null) {
                            // A repeating burst is used only with at least two preview surfaces;
                            // otherwise the single request covers them all.
                            if (hasBurstSettings()) {
                                CameraLog.logInfo(TAG, "applySettings set a repeating burst");
                                setPreviewRepeatingBurst();
                            }
                            else {
                                CameraLog.logInfo(TAG, "applySettings set a repeating request");
                                setPreviewRepeatingRequest();
                            }
                            notifySettingsResult(true);
                        }
                    }
                    catch (CameraAccessException e) {
                        CameraLog.logErrorThrowable(TAG, "applySettings setPreviewRepeatingBurst" +
                            " or setPreviewRepeatingRequest failed : ", e);
                        notifySettingsResult(false);
                    }
                }
                else if (!isPreviewRunning()) {
                    setState(4);
                }
            }
        }
    }

    /**
     * When the API capture mode differs from the previously applied settings, the tracker's
     * exposure compensation becomes -100; needsPreCapture sees a value other than 2 and asks for
     * precapture on a rear camera. The first apply, with no previous settings, skips this. SIMPLE
     * or FULL face detection mode locks the tracker, and the face detection minimum score is 1 for
     * front cameras and the configured level otherwise.
     */
    private void applyCameraParameters(CaptureSettings settings)
    {
        if (currentSettings != null) {
            if (settings.getApiCaptureMode() != currentSettings.getApiCaptureMode()) {
                stateTracker.setExposureCompensation(-100);
            }
        }

        currentSettings = settings;

        CameraCapabilities.StabilizationMode mode = settings.getFaceDetectionMode();
        stateTracker.setLocked(
            (mode == CameraCapabilities.StabilizationMode.SIMPLE ||
             mode == CameraCapabilities.StabilizationMode.FULL));
        metadataHandler.setMinScore(frontFacing? 1 : settings.getFaceDetectionLevel());
    }

    /**
     * Converts a list command into the array form; a null or empty list is only logged, with no
     * preview-start failure posted, unlike the checks inside preparePreview.
     */
    private void preparePreviewFromList(int previewType, List<SurfaceTexture> textureList)
    {
        if (textureList == null || textureList.size() <= 0) {
            CameraLog.logWarning(TAG, "preparePreview no surface texture");
        }
        else {
            preparePreview(previewType,
                           textureList.toArray(new SurfaceTexture[textureList.size()]));
        }
    }

    /**
     * Builds a capture session over the preview textures plus the readers of a new preview
     * handler. If a session is already prepared on the same textures, compared by identity, with
     * the same type, sizes, format and binning, it only restarts the repeating preview. Otherwise
     * it tears down the current session while keeping the old outputs, sizes every texture to
     * previewSize, and requests a session whose onConfigured callback continues in startPreview.
     */
    private void preparePreview(int previewType, SurfaceTexture... textures)
    {
        if (!isPreviewAvailable()) {
            CameraLog.logWarning(TAG, "preparePreview invalid state: " + getStateName());
            resultNotifier.notifyPreviewStarted(false);
        }
        else if (isStreaming()) {
            CameraLog.logWarning(TAG, "preparePreview preview already streaming");
        }
        else if (textures == null || textures.length == 0) {
            CameraLog.logWarning(TAG, "preparePreview invalid surface texture");
            resultNotifier.notifyPreviewStarted(false);
        }
        else {
            boolean textureMatches = isSameTextures(previewTextures, textures);
            // All seven conditions must hold; any change, such as a new capture size applied while
            // not streaming, forces a new session.
            if (isPreviewRunning() &&
                textureMatches &&
                this.previewType == previewType &&
                lastPreviewSize.equals(previewSize) &&
                lastCaptureSize.equals(captureSize) &&
                lastPreviewFormat == previewFormat &&
                binningEnabled == lastBinningEnabled) {
                CameraLog.logInfo(TAG, "preparePreview no need to create a new capture session");
                startPreview();
                return;
            }

            // false keeps the previous generation of surfaces and readers alive; they are released
            // only after the new session has been requested.
            cleanupCaptureSession(false);
            createPreviewHandler(previewType);
            previewTextures = textures;

            int targetCount = textures.length;
            previewSurfaces = new Surface[targetCount];
            for (int i = 0; i < targetCount; i++) {
                // Every texture gets the preview size as its buffer size before its Surface is
                // created, so each preview output has the same dimensions.
                textures[i].setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                previewSurfaces[i] = new Surface(textures[i]);
            }

            // Type 1 with binning enabled creates no readers, so imageReaders stays null from the
            // cleanup and the session holds only preview surfaces; the same holds for types other
            // than 1 and 2. binningMode is 3 when the device check passes and 1 otherwise.
            if (previewType == 1) {
                if (!binningEnabled) {
                    int binningMode = shouldUseBinning() ? 3 : 1;
                    imageReaders = previewHandler.createReadersWithFormat(previewSize,
                                                                          captureSize,
                                                                          previewFormat,
                                                                          binningMode);
                }
                else {
                    CameraLog.logInfo(TAG, "preparePreview Binning enabled");
                }
            }
            else if (previewType == 2) {
                imageReaders = previewHandler.createReaders(previewSize, captureSize);
            }

            if (imageReaders != null) {
                for (ImageReader reader : imageReaders) {
                    CameraLog.logDebug(TAG, "preparePreview image reader: " +
                        reader.getWidth() + " x " + reader.getHeight() +
                        ", format:" + reader.getImageFormat());
                }
            }

            try {
                CameraLog.logInfo(TAG, "preparePreview creating a capture session for preview");
                List<Surface> surfaces = new ArrayList<Surface>(
                    previewSurfaces.length +
                    (imageReaders != null? imageReaders.length : 0));
                for (Surface surface : previewSurfaces) {
                    surfaces.add(surface);
                }
                if (imageReaders != null) {
                    for (ImageReader reader : imageReaders) {
                        surfaces.add(reader.getSurface());
                    }
                }
                // Callbacks of the new session are delivered on this handler, and the session
                // itself arrives in SessionStateCallback.onConfigured.
                cameraDevice.createCaptureSession(surfaces, sessionCallback, this);

                // The last* snapshot and the release of the old outputs happen only when the
                // request call did not throw.
                this.previewType = previewType;
                lastPreviewSize = previewSize;
                lastCaptureSize = captureSize;
                lastPreviewFormat = previewFormat;
                lastBinningEnabled = binningEnabled;
                releaseOldTargetOutputs();
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(TAG, "startPreview" +
                    " failed to create a capture session for preview", e);
                // On failure both generations of outputs are released and a preview-prepared
                // failure is reported.
                cleanupCaptureSession(true);
                resultNotifier.notifyPreviewPrepared(false);
            }
        }
    }

    /**
     * Sets state 16 before installing the repeating preview, as a burst when per-surface settings
     * exist. On CameraAccessException it falls back to state 8 and reports failure. The move into
     * streaming (32) comes later from onActive.
     */
    private void startPreview()
    {
        if (!isPreviewRunning()) {
            CameraLog.logWarning(TAG, "startPreview invalid state: " + getStateName());
            resultNotifier.notifyPreviewStarted(false);
        }
        else {
            setState(16);

            try {
                if (hasBurstSettings()) {
                    CameraLog.logInfo(TAG, "startPreview set a repeating burst");
                    setPreviewRepeatingBurst();
                }
                else {
                    CameraLog.logInfo(TAG, "startPreview set a repeating request");
                    setPreviewRepeatingRequest();
                }
                resultNotifier.notifyPreviewStarted(true);
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(TAG,
                    "startPreview failed to set a repeating request for preview", e);
                setState(8);
                resultNotifier.notifyPreviewStarted(false);
            }
        }
    }

    /**
     * While recording, stopping the preview means stopping the recording without post-processing
     * and reporting success at once; the repeating request is not touched here. While a multi-shot
     * mode runs, a stop that stopCaptureMode reports as done also counts as the preview stop.
     * Otherwise the repeating request is stopped and the state returns to 8.
     */
    private void stopPreview()
    {
        if (isRecording()) {
            CameraLog.logInfo(TAG, "stopPreview recording is in progress");
            stopVideoRecording(false, true);
            resultNotifier.notifyPreviewStopped(true);
        }
        else {
            if (isPhotoShooting()) {
                CameraLog.logInfo(TAG, "stopPreview photo shooting is in progress");
                if (stopCaptureMode(true)) {
                    resultNotifier.notifyPreviewStopped(true);
                    return;
                }
            }
            if (!isStreaming()) {
                CameraLog.logWarning(TAG, "stopPreview invalid state: " + getStateName());
                resultNotifier.notifyPreviewStopped(false);
            }
            else {
                try {
                    if (captureSession != null) {
                        captureSession.stopRepeating();
                    }
                    // With no session the state still moves to 8 and success is reported.
                    setState(8);
                    resultNotifier.notifyPreviewStopped(true);
                }
                catch (CameraAccessException e) {
                    CameraLog.logErrorThrowable(
                        TAG, "stopPreview failed to stop a repeating request", e);
                    resultNotifier.notifyPreviewStopped(false);
                }
            }
        }
    }

    /**
     * Package-level entry that replaces the preview textures: it tears down a prepared session
     * without releasing the old outputs, then prepares a new one with the same preview type if the
     * state still allows it.
     */
    void restartPreview(SurfaceTexture[] textures)
    {
        if (textures == null || textures.length == 0) {
            CameraLog.logWarning(TAG, "restartPreview invalid surface texture");
        }
        else {
            if (isPreviewRunning()) {
                cleanupCaptureSession(false);
            }
            if (isPreviewAvailable()) {
                preparePreview(previewType, textures);
            }
            else {
                CameraLog.logWarning(TAG, "restartPreview invalid state: " + getStateName());
            }
        }
    }

    /**
     * Order: close the session, move the current outputs to the old slot, optionally free them,
     * then drop the preview handler.
     */
    void cleanupCaptureSession(boolean shouldReleaseOld)
    {
        CameraLog.logInfo(TAG, "cleanupCaptureSession");
        closeCaptureSession();
        releaseTargetOutputs();
        if (shouldReleaseOld) {
            releaseOldTargetOutputs();
        }
        releasePreviewHandler();
    }

    /**
     * Any exception from abortCaptures is logged and ignored so that the rest of the cleanup runs;
     * the state drops to 4 only if a session was held.
     */
    private void closeCaptureSession()
    {
        CameraLog.logInfo(TAG, "closeCaptureSession");
        if (captureSession != null) {
            try {
                captureSession.abortCaptures();
            }
            catch (Exception e) {
                CameraLog.logErrorThrowable(TAG,
                    "closeCaptureSession failed to abort capture session ", e);
            }
            captureSession = null;
            setState(4);
        }
    }

    /**
     * Two-generation release: whatever is already in the old slot is freed first, then the current
     * outputs become the old ones. Two calls in a row free both generations, while one call keeps
     * the latest outputs alive.
     */
    private void releaseTargetOutputs()
    {
        CameraLog.logInfo(TAG, "releaseTargetOutputs");

        releaseOldTargetOutputs();

        previewTextures = null;

        oldPreviewSurfaces = previewSurfaces;
        previewSurfaces = null;
        oldImageReaders = imageReaders;
        imageReaders = null;
    }

    /**
     * Each reader's surface is released before the reader is closed.
     */
    void releaseOldTargetOutputs()
    {
        CameraLog.logInfo(TAG, "releaseOldTargetOutputs");
        if (oldPreviewSurfaces != null) {
            for (Surface surface : oldPreviewSurfaces) {
                surface.release();
            }
            oldPreviewSurfaces = null;
            CameraLog.logInfo(TAG, "releaseOldTargetOutputs old preview surfaces released");
        }
        if (oldImageReaders != null) {
            for (ImageReader imageReader : oldImageReaders) {
                imageReader.getSurface().release();
                imageReader.close();
            }
            oldImageReaders = null;
            CameraLog.logInfo(TAG,
                "releaseOldTargetOutputs old image-capture readers released");
        }
    }

    /**
     * Requires streaming or recording, and recording is checked first. A recording gets a video
     * snapshot, a running multi-shot mode refuses, a case where needsPreCapture holds starts an AE
     * precapture sequence, and otherwise a single capture starts at once.
     */
    private void takePicture()
    {
        if (!isStreaming() && !isRecording()) {
            CameraLog.logWarning(TAG, "takePicture invalid state: " + getStateName());
        }
        else if (isRecording()) {
            videoRecorder.takeVideoSnapshot();
        }
        else if (isPhotoShooting()) {
            CameraLog.logWarning(TAG, "takePicture non-single capture in progress");
        }
        else if (needsPreCapture()) {
            CameraLog.logInfo(TAG, "takePicture triggering auto-exposure precapture metering sequence");
            // Nothing else happens here; PreCaptureCallback hands the first AE state it sees to
            // exposureHandler.
            triggerPreCaptureSequence();
        }
        else {
            CameraLog.logInfo(TAG, "takePicture no need to trigger pre-capture sequence");
            triggerPhotoCapture();
        }
    }

    /**
     * The image listener is attached on every call and also serves as the capture callback, so
     * frame and result events both reach it on this handler. The template comes from the current
     * settings' API capture mode, and the still reader is the only target.
     */
    void triggerPhotoCapture()
    {
        // Set up the reader
        ImageReader imageReader = getStillImageReader();
        if (imageReader == null) {
            CameraLog.logWarning(TAG, "triggerPhotoCapture no capture reader");
        }
        else {
            // Deliver the captured image to the image listener
            imageReader.setOnImageAvailableListener(imageListener, this);

            try {
                CaptureRequest captureRequest =
                    captureSettings.build(cameraDevice,
                                          currentSettings.getApiCaptureMode(),
                                          imageReader.getSurface());
                CaptureRequestWrapper.dump(captureRequest, "single capture");
                CameraLog.logInfo(TAG, "triggerPhotoCapture triggering photo capture");
                captureSession.capture(captureRequest, imageListener, this);
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(TAG,
                    "triggerPhotoCapture failed to trigger photo capture", e);
                // Access failures are reported as a failed capture, so the picture listener still
                // gets onPictureFailure.
                onImageCaptureResult(false, null);
            }
        }
    }

    /**
     * Sends one request with the AE precapture trigger to the preview surfaces using template 1.
     * The trigger is set on a new wrapper made from captureSettings, not on captureSettings
     * itself. Failures are only logged.
     */
    private void triggerPreCaptureSequence() {
        CaptureRequestWrapper preCaptureRequest = new CaptureRequestWrapper(captureSettings);
        preCaptureRequest.setValue(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                   CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        try {
            CaptureRequest captureRequest =
                preCaptureRequest.build(cameraDevice, 1, previewSurfaces);
            captureSession.capture(captureRequest, new PreCaptureCallback(), this);
        }
        catch (CameraAccessException e) {
            CameraLog.logErrorThrowable(TAG, "triggerPreCaptureMeteringSequence" +
                " failed to trigger precapture sequence", e);
        }
    }

    /**
     * Front cameras never run precapture. For other cameras it is needed when the tracker's
     * exposure compensation is anything but 2, or when always-flash AE or single flash is
     * requested. Example: right after startAutoFocus sets the value to -100, a rear camera with
     * flash off still runs precapture.
     */
    private boolean needsPreCapture()
    {
        return !frontFacing &&
               (stateTracker.getExposureCompensation() != 2 ||
                captureSettings.matchesValue(CaptureRequest.CONTROL_AE_MODE,
                                             CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) ||
                captureSettings.matchesValue(CaptureRequest.FLASH_MODE,
                                             CaptureRequest.FLASH_MODE_SINGLE));
    }

    /**
     * Finite burst, which requires a one-reader preview. YUV requests use the secondary reader and
     * others the primary. With a reader, the handler captures within the current session; without
     * one, startFiniteBurst works from the textures and sizes, with capture-active set first and
     * cleared on failure. Any failure posts onBurstStartFailure.
     */
    private void takeBurst(BurstSettings burstSettings)
    {
        CameraLog.logInfo(TAG, "takeBurst");
        boolean started = true;

        if (!isStandardPreview()) {
            started = false;
            if (previewHandler != null) {
                CameraLog.logWarning(TAG, "takeBurst invalid preview type:" +
                    previewHandler.getMaxImages());
            }
            else {
                CameraLog.logWarning(TAG, "takeBurst no preview handler");
            }
        }

        // Start burst capture
        if (started) {
            selectCaptureHandler(2);
            // Can be null when the reader count did not fit; casting null succeeds and the null
            // check below handles it.
            BurstCapture2 handler = (BurstCapture2)captureHandler;
            if (handler != null) {
                handler.setCallbacks(burstHandler, burstCallback);
                ImageReader reader;
                if (burstSettings.getRequestType() == ImageFormat.YUV_420_888) {
                    reader = ((StillCapture)previewHandler).getSecondaryReader();
                }
                else {
                    reader = ((StillCapture)previewHandler).getPrimaryReader();
                }
                if (reader != null) {
                    // The first preview surface is passed along as the preview target.
                    started = handler.takeFiniteBurst(cameraDevice,
                                                      captureSession,
                                                      previewSurfaces[0],
                                                      reader,
                                                      captureSize,
                                                      captureSettings,
                                                      burstSettings);
                }
                else {
                    resultNotifier.setCaptureActive(true);
                    started = handler.startFiniteBurst(cameraDevice,
                                                       previewTextures,
                                                       previewSize,
                                                       captureSize,
                                                       captureSettings,
                                                       burstSettings);
                    if (!started) {
                        resultNotifier.setCaptureActive(false);
                    }
                }
                if (!started) {
                    CameraLog.logError(TAG, "takeBurst failed");
                }
            }
            else {
                started = false;
                CameraLog.logWarning(TAG, "takeBurst no capture handler");
            }
        }
        if (!started) {
            if (burstHandler != null && burstCallback != null) {
                burstHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (burstCallback != null) {
                            burstCallback.onBurstStartFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "takeBurst failed");
        }
    }

    /**
     * Same flow as takeBurst for a continuous burst (command 3), which stopBurst ends.
     */
    private void startBurst(BurstSettings burstSettings)
    {
        CameraLog.logInfo(TAG, "startBurst");
        boolean started = true;

        if (!isStandardPreview()) {
            started = false;
            if (previewHandler != null) {
                CameraLog.logWarning(TAG, "startBurst invalid preview type:" +
                    previewHandler.getMaxImages());
            }
            else {
                CameraLog.logWarning(TAG, "startBurst no preview handler");
            }
        }

        // Start burst capture
        if (started) {
            selectCaptureHandler(3);
            BurstCapture2 handler = (BurstCapture2)captureHandler;
            if (handler != null) {
                handler.setCallbacks(burstHandler, burstCallback);
                ImageReader reader;
                if (burstSettings.getRequestType() == ImageFormat.YUV_420_888) {
                    reader = ((StillCapture)previewHandler).getSecondaryReader();
                }
                else {
                    reader = ((StillCapture)previewHandler).getPrimaryReader();
                }
                if (reader != null) {
                    started = handler.takeContinuousBurst(cameraDevice,
                                                          captureSession,
                                                          previewSurfaces[0],
                                                          reader,
                                                          captureSize,
                                                          captureSettings,
                                                          burstSettings);
                }
                else {
                    resultNotifier.setCaptureActive(true);
                    started = handler.startContinuousBurst(cameraDevice,
                                                           previewTextures,
                                                           previewSize,
                                                           captureSize,
                                                           captureSettings,
                                                           burstSettings);
                    if (!started) {
                        resultNotifier.setCaptureActive(false);
                    }
                }
                if (!started) {
                    CameraLog.logError(TAG, "startBurst failed");
                }
            }
            else {
                started = false;
                CameraLog.logWarning(TAG, "startBurst no capture handler");
            }
        }
        if (!started) {
            if (burstHandler != null && burstCallback != null) {
                burstHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (burstCallback != null) {
                            burstCallback.onBurstStartFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "startBurst failed");
        }
    }

    /**
     * Acts only while photo shooting in mode 3. After resumeCapture, the preview repeating request
     * is reinstalled only if the handler reports that it is no longer bursting; otherwise nothing
     * more is done here.
     */
    private void stopBurst()
    {
        CameraLog.logInfo(TAG, "stopBurst");
        if (isPhotoShooting() && isMode(3)) {
            BurstCapture2 handler = (BurstCapture2) captureHandler;
            handler.resumeCapture();
            if (!handler.isBursting()) {
                try {
                    setPreviewRepeatingRequest();
                }
                catch (CameraAccessException e) {
                    CameraLog.logErrorThrowable(TAG, "stopBurst" +
                        " fail to set a repeating request for preview", e);
                }
            }
        }
        else {
            CameraLog.logWarning(TAG, "stopBurst burst capture not in progress");
        }
    }

    /**
     * Covers both burst modes (2 and 3). Returns true only when the handler is still bursting
     * after pauseCapture, and in that case clears capture-active here; stopCaptureMode passes this
     * result on to stopPreview.
     */
    protected boolean abortBurst()
    {
        boolean aborted = false;
        CameraLog.logInfo(TAG, "abortBurst");
        if (isPhotoShooting() && (isMode(3) || isMode(2))) {
            BurstCapture2 handler = (BurstCapture2) captureHandler;
            handler.pauseCapture();
            if (handler.isBursting()) {
                resultNotifier.setCaptureActive(false);
                aborted = true;
            }
        }
        else {
            CameraLog.logWarning(TAG, "abortBurst burst capture not in progress");
        }
        return aborted;
    }

    /**
     * Requires streaming, a two-reader preview and no multi-shot mode in progress. The
     * PanoramaCapture preview handler becomes the capture handler, receives the callbacks and
     * settings, and starts; the preview repeating request is then rebuilt. A failure at any step
     * posts onPanoramaStartFailure, and success posts onPanoramaStarted.
     */
    private void startPanorama(PanoramaSettings panoramaSettings)
    {
        CameraLog.logInfo(TAG, "startPanorama");
        boolean started = true;

        if (!isStreaming()) {
            CameraLog.logWarning(TAG, "startPanorama invalid state: " + getStateName());
            started = false;
        }
        else if (!isPanoramaPreview()) {
            started = false;
            if (previewHandler != null) {
                CameraLog.logWarning(TAG, "stopPanorama invalid preview type:" +
                    previewHandler.getMaxImages());
            }
            else {
                CameraLog.logWarning(TAG, "stopPanorama no preview handler");
            }
        }
        else if (isPhotoShooting()) {
            CameraLog.logWarning(TAG, "startPanorama photo shooting already in progress");
            started = false;
        }

        // Start panoramic capture
        if (started) {
            selectCaptureHandler(4);
            PanoramaCapture handler = (PanoramaCapture) captureHandler;
            if (handler != null) {
                handler.setCallbacks(panoramaHandler, panoramaCallback);
                handler.setPanoramaSettings(panoramaSettings);
                started = handler.startPanoramaCapture(cameraDevice, captureSession);
                if (started) {
                    try {
                        setPreviewRepeatingRequest();
                    }
                    catch (CameraAccessException e) {
                        CameraLog.logErrorThrowable(TAG,
                            "startPanorama setPreviewRepeatingRequest failed : ", e);
                        started = false;
                    }
                }
            }
            else {
                started = false;
                CameraLog.logWarning(TAG, "startPanorama no capture handler");
            }
        }
        if (started) {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (panoramaCallback != null) {
                            panoramaCallback.onPanoramaStarted();
                        }
                    }
                });
            }
        }
        else {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (panoramaCallback != null) {
                            panoramaCallback.onPanoramaStartFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "startPanorama failed");
        }
    }

    /**
     * The result of stopCapture decides the notification: when it returns false, or when no
     * panorama is active, and done is set, onPanoramaStopped is posted from here. The preview
     * repeating request is rebuilt whenever a panorama was active, even if stopCapture returned
     * false.
     */
    public void stopPanorama(boolean done)
    {
        boolean task = false;
        CameraLog.logInfo(TAG, "stopPanorama");
        if (!isPhotoShooting()) {
            CameraLog.logWarning(TAG, "stopPanorama photo shooting not in progress");
        }
        else if (!isMode(4)) {
            CameraLog.logWarning(TAG, "stopPanorama panorama capture not in active");
        }
        else {
            task = true;
        }
        if (task) {
            task = ((PanoramaCapture)captureHandler).stopCapture(true, done);
            try {
                setPreviewRepeatingRequest();
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(TAG, "stopPanorama setPreviewRepeatingRequest failed : ", e);
            }
        }
        if (!task && done) {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (panoramaCallback != null) {
                            panoramaCallback.onPanoramaStopped();
                        }
                    }
                });
            }
        }
    }

    /**
     * Mirrors stopPanorama, using abortCapture and onPanoramaAborted.
     */
    public void abortPanorama(boolean done)
    {
        boolean task = false;
        CameraLog.logInfo(TAG, "abortPanorama");
        if (!isPhotoShooting()) {
            CameraLog.logWarning(TAG, "abortPanorama photo shooting not in progress");
        }
        else if (!isMode(4)) {
            CameraLog.logWarning(TAG, "abortPanorama panorama capture not in active");
        }
        else {
            task = true;
        }
        if (task) {
            task = ((PanoramaCapture)captureHandler).abortCapture(done);
            try {
                setPreviewRepeatingRequest();
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(TAG, "abortPanorama setPreviewRepeatingRequest failed : ", e);
            }
        }
        if (!task && done) {
            if (panoramaHandler != null && panoramaCallback != null) {
                panoramaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (panoramaCallback != null) {
                            panoramaCallback.onPanoramaAborted();
                        }
                    }
                });
            }
        }
    }

    /**
     * Low-light capture reads only from the secondary reader. When that reader is missing,
     * startCapture works from the textures, with capture-active set around the attempt. Failures
     * post onLowLightCaptureFailure.
     */
    private void takeLowLightCapture(LowLightSettings lowLightSettings)
    {
        CameraLog.logInfo(TAG, "takeLowLightCapture");
        boolean started = true;

        if (!isStandardPreview()) {
            started = false;
            if (previewHandler != null) {
                CameraLog.logWarning(TAG, "takeLowLightCapture invalid preview type:" +
                    previewHandler.getMaxImages());
            }
            else {
                CameraLog.logWarning(TAG, "takeLowLightCapture no preview handler");
            }
        }

        // Start low-light capture
        if (started) {
            selectCaptureHandler(5);
            LowLightCapture handler = (LowLightCapture)captureHandler;
            if (handler != null) {
                handler.setCallbacks(lowLightHandler, lowLightCallback);
                ImageReader reader = ((StillCapture)previewHandler).getSecondaryReader();
                if (reader != null) {
                    started = handler.takeCapture(cameraDevice,
                                                  captureSession,
                                                  previewSurfaces[0],
                                                  reader,
                                                  captureSize,
                                                  captureSettings,
                                                  lowLightSettings);
                }
                else {
                    resultNotifier.setCaptureActive(true);
                    started = handler.startCapture(cameraDevice,
                                                   previewTextures,
                                                   previewSize,
                                                   captureSize,
                                                   captureSettings,
                                                   lowLightSettings);
                    if (!started) {
                        resultNotifier.setCaptureActive(false);
                    }
                }
                if (!started) {
                    CameraLog.logError(TAG, "takeLowLightCapture failed");
                }
            }
            else {
                started = false;
                CameraLog.logWarning(TAG, "takeLowLightCapture no capture handler");
            }
        }
        if (!started) {
            if (lowLightHandler != null && lowLightCallback != null) {
                lowLightHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lowLightCallback != null) {
                            lowLightCallback.onLowLightCaptureFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "takeLowLightCapture failed");
        }
    }

    /**
     * Returns true only when a capture was still in progress after abortCapture, and then clears
     * capture-active.
     */
    public boolean abortLowLightCapture()
    {
        boolean aborted = false;
        CameraLog.logInfo(TAG, "abortLowLightCapture");
        if (isPhotoShooting() && isMode(5)) {
            LowLightCapture handler = (LowLightCapture)captureHandler;
            handler.abortCapture();
            if (handler.isCaptureInProgress()) {
                resultNotifier.setCaptureActive(false);
                aborted = true;
            }
        }
        else {
            CameraLog.logWarning(TAG, "abortLowLightCapture low-light capture not in progress");
        }
        return aborted;
    }

    /**
     * Follows the low-light flow, but passes no preview surface and, in the fallback path, no
     * preview size.
     */
    private void takeHdrCapture(HdrSettings hdrSettings)
    {
        CameraLog.logInfo(TAG, "takeHdrCapture");
        boolean started = true;

        if (!isStandardPreview()) {
            started = false;
            if (previewHandler != null) {
                CameraLog.logWarning(TAG, "takeHdrCapture invalid preview type:" +
                    previewHandler.getMaxImages());
            }
            else {
                CameraLog.logWarning(TAG, "takeHdrCapture no preview handler");
            }
        }

        // Start HDR capture
        if (started) {
            selectCaptureHandler(6);
            HdrCapture handler = (HdrCapture)captureHandler;
            if (handler != null) {
                handler.setCallbacks(hdrHandler, hdrCallback);
                ImageReader reader = ((StillCapture)previewHandler).getSecondaryReader();
                if (reader != null) {
                    started = handler.takeCapture(cameraDevice,
                                                  captureSession,
                                                  reader,
                                                  captureSize,
                                                  captureSettings,
                                                  hdrSettings);
                }
                else {
                    resultNotifier.setCaptureActive(true);
                    started = handler.startCapture(cameraDevice,
                                                   previewTextures,
                                                   captureSize,
                                                   captureSettings,
                                                   hdrSettings);
                    if (!started) {
                        resultNotifier.setCaptureActive(false);
                    }
                }
                if (!started) {
                    CameraLog.logError(TAG, "takeHdrCapture failed");
                }
            }
            else {
                started = false;
                CameraLog.logWarning(TAG, "takeHdrCapture no capture handler");
            }
        }
        if (!started) {
            if (hdrHandler != null && hdrCallback != null) {
                hdrHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hdrCallback != null) {
                            hdrCallback.onHdrCaptureFailure();
                        }
                    }
                });
            }
            CameraLog.logError(TAG, "takeHdrCapture failed");
        }
    }

    /**
     * Same contract as abortLowLightCapture, for mode 6.
     */
    public boolean abortHdrCapture()
    {
        boolean aborted = false;
        CameraLog.logInfo(TAG, "abortHdrCapture");
        if (isPhotoShooting() && isMode(6)) {
            HdrCapture handler = (HdrCapture)captureHandler;
            handler.abortCapture();
            if (handler.isCaptureInProgress()) {
                resultNotifier.setCaptureActive(false);
                aborted = true;
            }
        }
        else {
            CameraLog.logWarning(TAG, "abortHdrCapture hdr capture not in progress");
        }
        return aborted;
    }

    /**
     * Forwards a timestamp to the running low-light (5) or HDR (6) handler through onDelay;
     * ignored when the type does not match the mode in progress or is any other value.
     */
    private void setCaptureTimestamp(int type, long timestamp)
    {
        if (isPhotoShooting() && isMode(type)) {
            switch (type) {
                case 5: {
                    LowLightCapture handler = (LowLightCapture)captureHandler;
                    handler.onDelay(timestamp);
                    break;
                }
                case 6: {
                    HdrCapture handler = (HdrCapture)captureHandler;
                    handler.onDelay(timestamp);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only when the burst, low-light or HDR abort reports that it was still
     * capturing. The panorama case returns false, so stopPreview goes on to stop the repeating
     * request.
     */
    private boolean stopCaptureMode(boolean done)
    {
        boolean started = false;
        if (isPhotoShooting()) {
            switch (stateTracker.getTimeout()) {
                case 2:
                case 3: {
                    started = abortBurst();
                    break;
                }
                case 4: {
                    stopPanorama(done);
                    break;
                }
                case 5: {
                    started = abortLowLightCapture();
                    break;
                }
                case 6: {
                    started = abortHdrCapture();
                    break;
                }
                default:
                    break;
            }
        }
        return started;
    }

    /**
     * Used on close: same dispatch as stopCaptureMode, but a panorama is aborted rather than
     * stopped and the results are ignored.
     */
    private void abortCaptureMode(boolean done)
    {
        if (isPhotoShooting()) {
            switch (stateTracker.getTimeout()) {
                case 2:
                case 3: {
                    abortBurst();
                    break;
                }
                case 4: {
                    abortPanorama(done);
                    break;
                }
                case 5: {
                    abortLowLightCapture();
                    break;
                }
                case 6: {
                    abortHdrCapture();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Capture-active is set before the recorder starts and cleared if the start fails; no state
     * check is made here.
     */
    private void startVideoRecording(Camera2Settings videoSettings)
    {
        CameraLog.logInfo(TAG, "startVideoRecording");
        resultNotifier.setCaptureActive(true);
        if (!videoRecorder.startRecording(cameraDevice,
                                          previewTextures,
                                          videoSettings,
                                          captureSize,
                                          captureSettings)) {
            CameraLog.logError(TAG, "startVideoRecording fail to start video recording");
            resultNotifier.setCaptureActive(false);
        }
    }

    /**
     * With post-processing, capture-active stays set here.
     */
    private void stopVideoRecording(boolean postProcessing, boolean done)
    {
        CameraLog.logInfo(TAG, "stopVideoRecording");
        if (isRecording()) {
            videoRecorder.stopRecording(postProcessing, done);
            if (!postProcessing) {
                resultNotifier.setCaptureActive(false);
            }
        }
        else {
            CameraLog.logWarning(TAG, "stopVideoRecording recording is not in progress");
        }
    }

    private void applyVideoSettings(Camera2Settings cameraSettings)
    {
        if (isRecording()) {
            if (cameraSettings == null) {
                CameraLog.logError(TAG, "applyVideoSettings invalid video settings");
            }
            else {
                videoRecorder.applyVideoSettings(cameraSettings, captureSettings);
            }
        }
        else {
            CameraLog.logWarning(TAG, "applyVideoSettings recording is not in progress");
        }
    }

    /**
     * Ignored while any stopAutoFocus cancel is outstanding, counted in the tracker's frame count.
     * Otherwise sets exposure compensation to -100, which needsPreCapture then treats as differing
     * from 2, and triggers focus through the recorder or the preview session.
     */
    private void startAutoFocus(boolean iterations)
    {
        if (!isStreaming() && !isRecording()) {
            CameraLog.logWarning(TAG, "startAutoFocus invalid state: " + getStateName());
        }
        else if (stateTracker.getFrameCount() > 0) {
            // A pending stopAutoFocus cancels this request
            CameraLog.logWarning(TAG, "startAutoFocus ignored: stopAutoFocus already called to cancel");
        }
        else {
            stateTracker.setExposureCompensation(-100);
            if (isRecording()) {
                videoRecorder.triggerAutoFocus();
            }
            else {
                triggerAutoFocus();
            }
        }
    }

    /**
     * Each stop increments the count and releaseAutoFocusHold decrements it. Example: two stops
     * and one release leave 1, so startAutoFocus stays ignored until a second release.
     */
    private void stopAutoFocus()
    {
        if (!isStreaming() && !isRecording()) {
            CameraLog.logWarning(TAG, "stopAutoFocus invalid state: " + getStateName());
        }
        else {
            // Count the pending cancel requests
            stateTracker.setFrameCount(stateTracker.getFrameCount() + 1);
            if (isRecording()) {
                videoRecorder.cancelAutoFocus();
            }
            else {
                cancelAutoFocus();
            }
        }
    }

    private void releaseAutoFocusHold()
    {
        // The count never goes below zero.
        int cancels = stateTracker.getFrameCount();
        if (cancels > 0) {
            stateTracker.setFrameCount(cancels - 1);
        }
    }

    /**
     * Sends the AF start trigger once to the preview surfaces with template 1, on a new wrapper
     * made from captureSettings; AfScanCallback gets this handler and exposureHandler and handles
     * the results.
     */
    private void triggerAutoFocus()
    {
        CaptureRequestWrapper autoFocusRequest = new CaptureRequestWrapper(captureSettings);
        autoFocusRequest.setValue(CaptureRequest.CONTROL_AF_TRIGGER,
                                  CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            CaptureRequest captureRequest = autoFocusRequest.build(cameraDevice,
                                                                   1,
                                                                   previewSurfaces);
            captureSession.capture(captureRequest,
                                   new CaptureCallbacks.AfScanCallback(this, exposureHandler),
                                   this);
        }
        catch (CameraAccessException e) {
            CameraLog.logErrorThrowable(TAG, "triggerAutoFocus" +
                " failed to trigger auto focus", e);
        }
    }

    private void cancelAutoFocus()
    {
        CaptureRequestWrapper autoFocusRequest = new CaptureRequestWrapper(captureSettings);
        autoFocusRequest.setValue(CaptureRequest.CONTROL_AF_TRIGGER,
                                  CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        try {
            CaptureRequest captureRequest = autoFocusRequest.build(cameraDevice,
                                                                   1,
                                                                   previewSurfaces);
            // No callback is given, so the result of the cancel is not observed.
            captureSession.capture(captureRequest, null, this);
        }
        catch (CameraAccessException e) {
            CameraLog.logErrorThrowable(TAG, "cancelAutoFocus" +
                " failed to cancel auto focus", e);
        }
    }

    /**
     * Stores the orientation in the JPEG orientation setting and in jpegRotation, and passes it to
     * the preview handler's setMaxImages; setJpegRotation does the same.
     */
    private void setDeviceRotation(int orientation)
    {
        if (!isCameraOpen()) {
            CameraLog.logWarning(TAG, "setDeviceRotation invalid state: " + getStateName());
        }
        else {
            CameraLog.logInfo(TAG, "setDeviceRotation rotation=" + orientation);
            captureSettings.setValue(CaptureRequest.JPEG_ORIENTATION, orientation);
            jpegRotation = orientation;
            if (previewHandler != null) {
                previewHandler.setMaxImages(orientation);
            }
        }
    }

    private void setJpegRotation(int orientation)
    {
        if (!isCameraOpen()) {
            CameraLog.logWarning(TAG, "setJpegRotation invalid state: " + getStateName());
        }
        else {
            CameraLog.logInfo(TAG, "setJpegRotation oritentation=" + orientation);
            captureSettings.setValue(CaptureRequest.JPEG_ORIENTATION, orientation);
            jpegRotation = orientation;
            if (previewHandler != null) {
                previewHandler.setMaxImages(orientation);
            }
        }
    }

    /**
     * Returns 0 when no settings exist yet or no orientation was ever set.
     */
    int getJpegOrientation()
    {
        Integer value = null;
        if (captureSettings != null) {
            value = captureSettings.getValue(CaptureRequest.JPEG_ORIENTATION);
        }
        return value != null? value.intValue() : 0;
    }

    /**
     * Registers or clears the listener for one notification type. A target with a null handler or
     * a null listener clears both, which is how a type is unregistered; a null target changes
     * nothing. Types 6 and 8 go to the face detection tracker and the video recorder, and unknown
     * types are ignored. A listener of the wrong class fails its cast with ClassCastException.
     */
    private void registerCallback(int type, CaptureHandlers.HandlerTarget target)
    {
        Handler handler = null;
        Object listener = null;
        if (target != null) {
            handler = target.getHandler();
            listener = target.getTarget();
            if (handler == null || listener == null) {
                handler = null;
                listener = null;
            }

            switch (type) {
                case 3:
                    settingsHandler = handler;
                    settingsCallback = (CameraListeners.ActionCallback)listener;
                    break;
                case 4:
                    recordingHandler = handler;
                    recordingCallback = (CameraListeners.StateCallback)listener;
                    break;
                case 5:
                    pictureHandler = handler;
                    pictureCallback = (CameraListeners.ErrorCallback)listener;
                    break;
                case 6:
                    metadataHandler.setListener(handler, (CameraListeners.FaceDetectionCallback)listener);
                    break;
                case 7:
                    focusHandler = handler;
                    focusCallback = (CameraListeners.FocusCallback)listener;
                    break;
                case 8:
                    videoRecorder.setCallbacks(
                        handler, (CameraListeners.RecordingCallback)listener);
                    break;
                case 9:
                    burstHandler = handler;
                    burstCallback = (CameraListeners.CaptureCallback)listener;
                    break;
                case 10:
                    panoramaHandler = handler;
                    panoramaCallback = (CameraListeners.PreviewCallback)listener;
                    break;
                case 11:
                    lowLightHandler = handler;
                    lowLightCallback = (CameraListeners.VideoCallback)listener;
                    break;
                case 12:
                    hdrHandler = handler;
                    hdrCallback = (CameraListeners.PhotoCallback)listener;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Compares by identity and in order: the same textures in another order count as different and
     * force a new session.
     */
    private boolean isSameTextures(SurfaceTexture[] textures1, SurfaceTexture[] textures2)
    {
        boolean isSame = false;
        if (textures1 != null &&
            textures2 != null &&
            textures1.length == textures2.length) {
            isSame = true;
            for (int i = 0, l = textures1.length; i < l; i++) {
                if (textures1[i] != textures2[i]) {
                    isSame = false;
                    break;
                }
            }
        }
        return isSame;
    }

    /**
     * Example: two preview surfaces and one extra settings entry give true; a single surface gives
     * false however many settings exist.
     */
    private boolean hasBurstSettings()
    {
        boolean result = false;
        if (previewSurfaces != null && previewSurfaces.length > 1) {
            if (burstSettings != null && burstSettings.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The targets are the preview surfaces followed by the preview handler's reader surfaces, if
     * any; the preview handler is given captureSettings before the request is built. Results go to
     * exposureHandler on this handler, and the return value is the sequence id from
     * setRepeatingRequest.
     */
    private int setPreviewRepeatingRequest() throws CameraAccessException
    {
        ImageReader[] targetReaders = previewHandler.getReaders();
        Surface[] targets;
        if (targetReaders != null && targetReaders.length > 0) {
            targets = new Surface[previewSurfaces.length + targetReaders.length];
            int index = 0;
            for (Surface target : previewSurfaces) {
                targets[index++] = target;
            }
            for (ImageReader target : targetReaders) {
                targets[index++] = target.getSurface();
            }
        }
        else {
            targets = previewSurfaces;
        }
        previewHandler.setListener(captureSettings);
        CaptureRequest captureRequest =
            captureSettings.build(cameraDevice, 1, targets);
        CaptureRequestWrapper.dump(captureRequest, "preview");
        CameraLog.logVerbose(TAG, "setPreviewRepeatingRequest set a repeating request for preview");
        return captureSession.setRepeatingRequest(captureRequest, exposureHandler, this);
    }

    /**
     * Builds one request per preview surface: surface 0 uses captureSettings, and surface i uses
     * burstSettings entry i-1, falling back to captureSettings past the end of the list. Example:
     * three surfaces with one extra entry give captureSettings, burstSettings[0], captureSettings.
     * Reader surfaces are not included.
     */
    private int setPreviewRepeatingBurst() throws CameraAccessException
    {
        int surfaceCount = previewSurfaces.length;
        int settingsCount = burstSettings.size();
        CaptureRequestWrapper[] settings = new CaptureRequestWrapper[surfaceCount];
        for (int i = 0; i < surfaceCount; i++) {
            if (i == 0) {
                settings[i] = captureSettings;
            }
            else {
                int index = i - 1;
                settings[i] = (index < settingsCount)?
                    burstSettings.get(index) : captureSettings;
            }
        }
        List<CaptureRequest> burstRequests = new ArrayList<CaptureRequest>(surfaceCount);
        for (int i = 0; i < surfaceCount; i++) {
            Surface target = previewSurfaces[i];
            CaptureRequest captureRequest =
                settings[i].build(cameraDevice, 1, target);
            burstRequests.add(captureRequest);
            CaptureRequestWrapper.dump(captureRequest, "multi-preview " + i);
        }
        CameraLog.logInfo(TAG, "setPreviewRepeatingBurst set a repeating burst for preview");
        return captureSession.setRepeatingBurst(burstRequests, exposureHandler, this);
    }

    /**
     * The focus state is held by the runnable, while the listener field is read again when the
     * runnable runs.
     */
    void postFocusState(final CameraListeners.FocusState focusState)
    {
        CameraLog.logVerbose(TAG, "postFocusState: " + focusState);
        if (focusCallback != null && focusHandler != null) {
            focusHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (focusCallback != null) {
                        focusCallback.onFocusStateChanged(focusState);
                    }
                }
            });
        }
    }

    void notifySettingsResult(final boolean success)
    {
        // Nothing is posted when no settings listener is registered.
        if (settingsCallback != null && settingsHandler != null) {
            settingsHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (settingsCallback != null) {
                        if (success) {
                            settingsCallback.onSuccess();
                        }
                        else {
                            settingsCallback.onFailure();
                        }
                    }
                }
            });
        }
    }

    /**
     * These PreviewListener callbacks forward preview lifecycle events to the listener registered
     * as type 4; the failure codes passed are always 0.
     */
    @Override
    public void onPreviewPrepared(final boolean success)
    {
        if (recordingCallback != null && recordingHandler != null) {
            recordingHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordingCallback != null) {
                        if (success) {
                            recordingCallback.onPreviewPrepared();
                        }
                        else {
                            recordingCallback.onPreviewPrepareFailure(0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPreviewStarted(final boolean success)
    {
        // On a successful start, the preview handler's stopCapture is called before the listener
        // hears about it.
        if (success && previewHandler != null) {
            previewHandler.stopCapture();
        }
        if (recordingCallback != null && recordingHandler != null) {
            recordingHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordingCallback != null) {
                        if (success) {
                            recordingCallback.onPreviewStarted();
                        }
                        else {
                            recordingCallback.onPreviewStartFailure(0, null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAborted()
    {
        // An abort is reported to the listener as onPreviewStreaming.
        if (recordingCallback != null && recordingHandler != null) {
            recordingHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordingCallback != null) {
                        recordingCallback.onPreviewStreaming();
                    }
                }
            });
        }
    }

    @Override
    public void onPreviewStopped(final boolean success)
    {
        // The preview handler is released on every stop report, whether it succeeded or not.
        if (previewHandler != null) {
            previewHandler.release();
        }
        if (recordingCallback != null && recordingHandler != null) {
            recordingHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordingCallback != null) {
                        if (success) {
                            recordingCallback.onPreviewStopped();
                        }
                        else {
                            recordingCallback.onPreviewStopFailure(0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onSequenceDone(final boolean cancelled)
    {
    }

    /**
     * Posts the shutter event to the picture listener.
     */
    @Override
    public void onCaptureStarted()
    {
        if (pictureHandler != null && pictureCallback != null) {
            pictureHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pictureCallback != null) {
                        pictureCallback.onShutter();
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless a picture listener is registered; without one, images are neither
     * delivered nor saved. JPEG bytes are copied from the first plane into a new array, so the
     * posted runnable never touches the Image. YUV_420_888 frames are copied into a buffer of
     * width*height*1.5 bytes (4000x3000 gives 18,000,000) and saved on a new thread with the
     * current jpegRotation. Other formats are logged and dropped.
     */
    @Override
    public void onImageCaptureResult(boolean success, Image image)
    {
        if (pictureHandler != null && pictureCallback != null) {
            if (success) {
                if (image == null) {
                    CameraLog.logWarning(TAG, "onImageCaptureResult null Image");
                }
                else {
                    int format = image.getFormat();
                    if (format == ImageFormat.JPEG) {
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        final byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        pictureHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (pictureCallback != null) {
                                    pictureCallback.onPictureTaken(data, null);
                                }
                            }
                        });
                    }
                    else if (format == ImageFormat.YUV_420_888) {
                        // Save captured YUV candidates
                        final int width = image.getWidth();
                        final int height = image.getHeight();
                        CameraLog.logDebug(TAG, "onImageCaptureResult" +
                            " YUV_420_888 : " + width + " x " + height);
                        final int length = (int)(width * height * 1.5);
                        byte[] data = new byte[length];
                        CameraUtils.copyYuvImage(image, data, length);
                        Size size = new Size(width, height);
                        new Thread(new YuvImageSaveRunnable(
                            data, size, jpegRotation)).start();
                    }
                    else {
                        CameraLog.logWarning(TAG, "onImageCaptureResult" +
                            " image ignored. format:" + image.getFormat());
                    }
                }
            }
            else {
                // A failed capture is reported with code 0 and no extra data.
                pictureHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pictureCallback != null) {
                            pictureCallback.onPictureFailure(0, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * The device check depends on whether this camera faces front; preparePreview turns the result
     * into binning mode 3 or 1.
     */
    private boolean shouldUseBinning()
    {
        return CameraUtils.isSupportedDevice(frontFacing);
    }

    // Returns true if binning is enabled
    public boolean isBinningEnabled()
    {
        return binningEnabled;
    }
}
