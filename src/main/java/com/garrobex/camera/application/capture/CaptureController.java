/*
 * Routes shutter presses, mode changes and setting changes from the camera UI to one of several
 * per-mode capture controllers, and tracks the single capture in flight. setCaptureMode makes the
 * photo, video, slow motion or panorama controller the active one once that controller accepts the
 * mode, and tells the others the same mode. Bursts run apart from that choice, through
 * triggerBurst and stopLongCapture while in PHOTO mode. Each started capture passes through
 * startSession, which stores it as the current session, subscribes captureListener and hands it to
 * the session store. Its completion, failure, abort and cancel callbacks all lead to
 * onSessionClosed, which clears the session, applies any rotation deferred during the capture and
 * lets auto-flash analysis resume. Shared flags tie focus visibility, long presses and deferred
 * still photos to these callbacks.
 */
package com.garrobex.camera.application.capture;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.AdvancedCapture;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.FlashIndicator;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.capture.burst.BurstCapture;
import com.garrobex.camera.system.capture.burst.BurstShot;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.CameraFacade;
import com.garrobex.camera.system.datastore.SessionStore;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.system.motion.MotionAnalyzer;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.control.IsoSlider;
import com.garrobex.camera.ui.control.ShutterSpeedControl;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.FocusCoordinator;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.AudioFocusHelper;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.analytics.EventTracker;

/**
 * The {@link CaptureController} is responsible for coordinating the capture
 * operations.
 */
public class CaptureController implements CameraController.CaptureListener, CameraController.FocusListener,
    OrientationMonitor.RotationListener, AbstractSlider.SliderListener,
    CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<ValueId> {

    /**
     * Source of the capture mode, HDR, flash, ISO and shutter speed settings subscribed to in
     * onLoaded, and of the Pro manual state that decides whether pending-shot analysis may resume.
     */
    private final CameraSettingsCoordinator uiCoordinator;
    /**
     * Checked for burst support in triggerBurst, and given rotation degrees by applyOrientation
     * and resetOrientation.
     */
    private final CameraController cameraDevice;
    private final OrientationMonitor orientationMonitor;
    private final EventLogger eventLogger;
    /**
     * triggerPendingShot checks whether its histogram is enabled to choose between finishing and
     * only stopping auto-flash analysis.
     */
    private final FrameAnalyzer frameAnalyzer;
    /**
     * Only passed on to the photo, burst and panorama controllers; not used directly here.
     */
    private final Handler handler;
    private final MotionAnalyzer motionAnalyzer;

    /**
     * All built once in the constructor and sharing one event logger; activeMode is the photo,
     * video, slow motion or panorama controller, never the burst controller, which only
     * triggerBurst and stopLongCapture start.
     */
    private final TimerCaptureController photoController;
    private final VideoCaptureController videoController;
    private final BurstCaptureController burstController;
    private final PanoramaCaptureController panoramaController;
    private final SlowMotionCaptureController slowMotionController;

    /**
     * Set only by setCaptureMode; startCapture and restoreState call it directly, so a mode must
     * have been accepted before they run.
     */
    private CaptureCallbacks activeMode;
    private ShootingMode captureMode;
    /**
     * Paused while a capture runs; triggerPendingShot finishes or stops it once the controller is
     * resumed and idle.
     */
    private AutoFlashAnalyzer autoFlashAnalyzer;
    /**
     * Read in onLoaded and may stay null; isFlashOrHdrOn and the flash/HDR branch of
     * onCurrentValueChanged compare default values, not current ones.
     */
    private HdrModeSetting hdrSettings;
    private FlashModeSetting flashSettings;

    /**
     * Null means idle, which decides whether a rotation is applied at once and whether
     * triggerBurst starts a burst or only marks a long press. It is cleared only when the same
     * capture ends.
     */
    private Capture captureSession;
    private SessionStore sessionStore;

    /** True between onFocusShown and onFocusHidden **/
    private boolean resumed;

    /**
     * Set when the rotation changes mid-capture; onSessionClosed then resets the orientation, and
     * applyOrientation or resetOrientation clears it.
     */
    private boolean rotationPending;
    private boolean burstEnabled;
    /**
     * True when triggerBurst was called without the frame analyzer; together with
     * stillPhotoPending it lets a finished burst be followed by a still photo.
     */
    private boolean shouldTriggerSingleShot = false;
    /**
     * Set by stopLongCapture when a press ended before any burst frame was taken while the burst
     * controller was still active.
     */
    private boolean stillPhotoPending = false;
    /**
     * While true, a completed BurstShot starts another burst and onSessionClosed holds off
     * triggerPendingShot.
     */
    private boolean longCaptureActive = false;

    public CaptureController(CameraSettingsCoordinator uiCoordinator,
                             CameraController cameraDevice,
                             CaptureSounds captureSounds,
                             OrientationMonitor orientationMonitor,
                             LocationMonitor locationMonitor,
                             EventTracker eventTracker,
                             ContentResolver contentResolver,
                             Size screen,
                             Handler handler,
                             FrameAnalyzer frameAnalyzer,
                             MotionAnalyzer motionAnalyzer,
                             ThumbnailMonitor thumbnailMonitor,
                             AudioFocusHelper audioFocusHelper) {
        // Starts paused, so triggerPendingShot does nothing until onFocusShown.
        this.resumed = false;
        this.uiCoordinator = uiCoordinator;
        this.cameraDevice = cameraDevice;
        this.handler = handler;
        this.frameAnalyzer = frameAnalyzer;
        this.motionAnalyzer = motionAnalyzer;
        this.orientationMonitor = orientationMonitor;

        eventLogger = new EventLogger(uiCoordinator, eventTracker);
        photoController = new TimerCaptureController(uiCoordinator, cameraDevice, captureSounds,
            locationMonitor, handler, frameAnalyzer, thumbnailMonitor, eventLogger);
        videoController = new VideoCaptureController(uiCoordinator, cameraDevice, captureSounds, audioFocusHelper,
            contentResolver, locationMonitor, thumbnailMonitor, eventLogger);
        burstController = new BurstCaptureController(uiCoordinator, cameraDevice, captureSounds, locationMonitor,
            handler, thumbnailMonitor, eventLogger);
        panoramaController = new PanoramaCaptureController(uiCoordinator, cameraDevice, captureSounds, locationMonitor,
            handler, contentResolver, screen, thumbnailMonitor, eventLogger);
        slowMotionController = new SlowMotionCaptureController(uiCoordinator, cameraDevice, captureSounds,
            audioFocusHelper, contentResolver, locationMonitor, thumbnailMonitor, eventLogger);

        uiCoordinator.addListener(this);

        // Takes the photo controller, so it is built only after the five controllers exist.
        autoFlashAnalyzer = new AutoFlashAnalyzer(photoController, this.cameraDevice, uiCoordinator,
            frameAnalyzer, motionAnalyzer);
        frameAnalyzer.addListener(autoFlashAnalyzer);
        // Both analyzers ask it for the preview frames they analyze.
        frameAnalyzer.setReceiver(autoFlashAnalyzer);
        motionAnalyzer.setAutoFrameAnalyzer(autoFlashAnalyzer);

        // onLoaded is the settings-loaded callback, so when settings are not yet enabled the
        // subscriptions wait until it runs later.
        if (uiCoordinator.isEnabled()) {
            onLoaded();
        }
    }

    /**
     * Update the {@link CameraFacade} used by the photo, burst and
     * panorama controllers
     *
     * @param camera the new common camera facade
     */
    public void setCameraFacade(CameraFacade camera) {
        photoController.setFocusLock(camera);
        burstController.setFocusLock(camera);
        panoramaController.setFocusLock(camera);
    }

    /**
     * Update the {@link FocusCoordinator} used by the photo, burst and
     * panorama controllers
     *
     * @param coordinator the new common focus coordinator
     */
    public void setFocusCoordinator(FocusCoordinator coordinator) {
        photoController.setFocusCoordinator(coordinator);
        burstController.setFocusCoordinator(coordinator);
        panoramaController.setFocusCoordinator(coordinator);
    }

    @Override
    public void onLoaded() {
        // Each setting may be absent, so every subscription is guarded; the model's current mode
        // is applied at once so activeMode is set as soon as settings load.
        CaptureModeModel captureModeModel = uiCoordinator.getCaptureModeSetting();
        if (captureModeModel != null){
            captureModeModel.addListener(this);
            setCaptureMode(captureModeModel.getCurrentCaptureMode());
        }

        hdrSettings = uiCoordinator.getHdrSetting();
        flashSettings = uiCoordinator.getFlashModeSetting();

        // Both exposure controls report through onAutoModeChanged; position, scale and active
        // changes are ignored.
        IsoSlider isoSlider = uiCoordinator.getIsoControl();
        ShutterSpeedControl shutterSpeedControl = uiCoordinator.getShutterSpeedControl();

        if (isoSlider != null) {
            isoSlider.addListener(this);
        }

        if (shutterSpeedControl != null) {
            shutterSpeedControl.addListener(this);
        }

        if (hdrSettings != null) {
            hdrSettings.addListener(this);
        }

        if (flashSettings != null) {
            flashSettings.addListener(this);
        }
    }

    /**
     * Add a listener to the photo capture
     *
     * @param listener the listener for photo capture status
     */
    public void addPhotoTypeListener(TimerCaptureController.PhotoTypeListener listener) {
        photoController.addPhotoTypeListener(listener);
    }

    /**
     * Remove a listener from the photo capture
     *
     * @param listener the listener to remove
     */
    public void removePhotoTypeListener(TimerCaptureController.PhotoTypeListener listener) {
        photoController.removePhotoTypeListener(listener);
    }

    /**
     * Add a listener to any capture state change
     *
     * @param listener the listener for all capture status
     */
    public void addCaptureStateListener(CaptureCallbacks.CaptureStateListener listener) {
        // Capture state comes only from the photo, burst and panorama controllers; the video
        // controllers report through addVideoCaptureListener.
        photoController.addListener(listener);
        burstController.addListener(listener);
        panoramaController.addListener(listener);
    }

    /**
     * Remove a listener from the capture state
     *
     * @param listener the listener to remove
     */
    public void removeCaptureStateListener(CaptureCallbacks.CaptureStateListener listener) {
        photoController.removeListener(listener);
        burstController.removeListener(listener);
        panoramaController.removeListener(listener);
    }

    /**
     * Add a listener to the photo capture timer countdown
     *
     * @param listener the listener for countdown status
     */
    public void addCountdownListener(TimerCaptureController.CountdownListener listener) {
        photoController.addListener(listener);
    }

    /**
     * Remove a listener from the photo capture timer countdown
     *
     * @param listener the listener to remove
     */
    public void removeCountdownListener(TimerCaptureController.CountdownListener listener) {
        photoController.removeListener(listener);
    }

    /**
     * Add a video capture listener to the video and slow motion controllers
     *
     * @param listener the listener to add
     */
    public void addVideoCaptureListener(VideoCaptureController.VideoCaptureListener listener) {
        // Video and slow motion share one listener type, so one listener hears both kinds of
        // recording.
        videoController.addListener(listener);
        slowMotionController.addListener(listener);
    }

    /**
     * Remove a video capture listener
     *
     * @param listener the listener to remove
     */
    public void removeVideoCaptureListener(VideoCaptureController.VideoCaptureListener listener) {
        videoController.removeListener(listener);
        slowMotionController.removeListener(listener);
    }

    /**
     * Set the listener to the video recording
     *
     * @param listener the listener for video record status
     */
    public void setRecordingStateListener(VideoCaptureController.RecordingStateListener listener) {
        // Only the regular video controller takes a recording listener; slow motion recording does
        // not report here.
        videoController.setRecordingListener(listener);
    }

    /**
     * Remove the listener from the video recording
     */
    public void clearRecordingStateListener() {
        // The cast gives the null a type, selecting the RecordingStateListener form of
        // setRecordingListener if it is overloaded.
        videoController.setRecordingListener((VideoCaptureController.RecordingStateListener) null);
    }

    /**
     * Add a listener to the burst capture
     *
     * @param listener the listener for burst capture start/stop
     */
    public void addBurstListener(BurstCaptureController.BurstProgressListener listener) {
        burstController.addListener(listener);
    }

    /**
     * Remove a listener from the burst capture
     *
     * @param listener the listener to remove
     */
    public void removeBurstListener(BurstCaptureController.BurstProgressListener listener) {
        burstController.removeListener(listener);
    }

    /**
     * Add a listener based on capture progress
     *
     * @param listener the listener for capture status
     */
    public void addPanoramaCaptureListener(PanoramaCaptureController.CaptureListener listener) {
        panoramaController.addListener(listener);
    }

    /**
     * Remove a listener based on capture progress
     *
     * @param listener the listener to remove
     */
    public void removePanoramaCaptureListener(PanoramaCaptureController.CaptureListener listener) {
        panoramaController.removeListener(listener);
    }

    /**
     * Add a listener based on panorama progress
     *
     * @param listener the listener for panorama events
     */
    public void addPanoramaListener(PanoramaCaptureController.PanoramaProgressListener listener) {
        panoramaController.addPanoramaListener(listener);
    }

    /**
     * Remove a listener based on panorama progress
     *
     * @param listener the listener to remove
     */
    public void removePanoramaListener(PanoramaCaptureController.PanoramaProgressListener listener) {
        panoramaController.removePanoramaListener(listener);
    }

    /**
     * Add a callback to a photo capture
     *
     * @param callback the callback for a photo capture
     */
    public void addPhotoCallback(PanoramaCaptureController.PhotoCallback callback) {
        panoramaController.setPhotoCallback(callback);
    }

    /**
     * Remove a callback based on photo capture
     *
     * @param callback the callback to remove
     */
    public void removePhotoCallback(PanoramaCaptureController.PhotoCallback callback) {
        panoramaController.clearPhotoCallback(callback);
    }

    /**
     * Start a capture with the active capture mode and hand it
     * to the session store
     */
    public void startCapture() {
        // A photo started while a burst is still in progress, as in isBurstInProgress, is skipped.
        if (captureMode == ShootingMode.PHOTO && burstController.isBurstActive()){
            Logger.noOpLog("CAPCO", "startCapture skipping: " +
                captureMode + " capture since burst is still in progress");
        } else {
            // startSession handles a null result by logging it and letting pending-shot analysis
            // resume.
            startSession(activeMode.startCapture());
        }
    }

    /**
     * Makes the capture current and subscribes captureListener, so its end reaches
     * onSessionClosed. Without a session store it is still tracked, but only an error is logged.
     */
    private void startSession(Capture capture) {
        if (capture != null) {
            // A photo whose self-timer is counting is stored and listened to but not yet marked
            // pending.
            if (captureMode != ShootingMode.PHOTO || !photoController.isCountdownActive()) {
                capture.onCapturePending();
            }
            captureSession = capture;
            captureSession.addListener(captureListener);

            if (sessionStore != null) {
                sessionStore.addCapture(captureSession);
            } else {
                Logger.error("CAPCO", "null session store!");
            }
        } else {
            triggerPendingShot();
            Logger.warn("CAPCO", "null capture!");
        }
    }

    /**
     * A callback from a capture other than the current one leaves captureSession alone but still
     * runs the rotation and pending-shot steps.
     */
    private void onSessionClosed(Capture capture) {
        if (captureSession == capture && capture != null) {
            capture.removeListener(captureListener);
            captureSession = null;
        }

        // A rotation that arrived during the capture is applied now that the capture has ended.
        if (rotationPending) {
            resetOrientation();
        }
        // Analysis resumes unless a long press continues a burst, or Pro manual mode is active
        // with neither flash nor HDR on by default; e.g. manual Pro with flash default ON still
        // triggers.
        if (!longCaptureActive && (
                !uiCoordinator.isProModeManualActive() || isFlashOrHdrOn()))
        triggerPendingShot();
    }

    /**
     * Cancel the capture.
     */
    public void stopCapture() {
        // Even when cancelling, the capture stays marked to be saved; stopSession(false) discards
        // it.
        stopSession(true);
    }

    /**
     * A capture that has not started is cancelled outright; one already started is not cancelled
     * here and ends through its own listener callbacks.
     */
    public void stopSession(boolean shouldSave) {
        if (captureSession != null){
            captureSession.setShouldSave(shouldSave);
        }
        if (captureSession != null && !captureSession.hasStarted()) {
            captureSession.cancel();
        }
        if (activeMode != null) {
            activeMode.stopCapture();
        }
    }

    @Override
    public void onCurrentValueChanged(String key, ValueId value) {
        switch (key) {
            case "CAPTURE_MODE":
                // A refused mode is written back into the model so it shows the mode actually
                // active; e.g. from PHOTO, a mode with no branch in setCaptureMode returns false
                // and the model is set back to PHOTO.
                if (setCaptureMode((ShootingMode) value)) {
                    break;
                }

                CaptureModeModel captureModeModel = uiCoordinator.getCaptureModeSetting();
                if (captureModeModel != null) {
                    captureModeModel.setCaptureMode(captureMode);
                }
                break;
                case "HDR_MODE":
                case "FLASH_MODE":
                    // Turning flash or HDR on lets pending-shot analysis resume even in Pro manual
                    // mode.
                    if(value == HdrMode.ON || value == FlashMode.ON || value == FlashMode.TORCH){
                        triggerPendingShot();
                    }

                    // When one of HDR or flash goes off and the other's default is off too, manual
                    // Pro mode ends the analysis with the normal result instead of resuming it.
                    if((value == HdrMode.OFF && flashSettings.getDefaultValue() == FlashMode.OFF) ||
                            (value == FlashMode.OFF && hdrSettings.getDefaultValue() == HdrMode.OFF)){
                        if(uiCoordinator.isProModeManualActive()){
                            autoFlashAnalyzer.finishAnalysis();
                            autoFlashAnalyzer.applyNormalResult();
                        }
                    }
                    break;
                default:
                    break;
        }
    }

    @Override
    public void onSelectedValueChanged(String key, ValueId value) {
        // Do nothing
    }

    /**
     * The burst controller hears focus changes as well, since it is never activeMode.
     */
    public void onFocusStateChanged(CameraListeners.FocusState state) {
        if (activeMode != null) {
            activeMode.onFocusStateChanged(state);
        }
        burstController.onFocusStateChanged(state);
    }

    /**
     * With the histogram enabled the analysis is finished; without it, it is only stopped, and
     * only in PHOTO mode, so other modes without the histogram see no effect.
     */
    private void triggerPendingShot() {
        if (autoFlashAnalyzer != null && resumed) {
            if (frameAnalyzer.isHistogramEnabled()){
                autoFlashAnalyzer.finishAnalysis();
            } else if (captureMode == ShootingMode.PHOTO) {
                autoFlashAnalyzer.stopAnalysis();
            }
        }
    }

    /**
     * Sets the current capture mode for the model
     *
     * @param mode the new capture mode to switch to
     *
     * @return true if the new capture mode was set
     */
    public boolean setCaptureMode(ShootingMode mode) {
        // Starts true, so asking for the current mode returns true and changes nothing. A real
        // switch stops the current capture first, even if the new mode is then refused and the old
        // one stays active.
        boolean result = true;

        if (captureMode != mode) {
            if (activeMode != null) {
                activeMode.stopCapture();
            }

            if (mode == ShootingMode.PHOTO) {
                // The target controller must accept first; e.g. if photoController refuses PHOTO,
                // captureMode, activeMode and the other controllers stay unchanged and false is
                // returned.
                if (photoController.selectCaptureMode(mode)) {
                    videoController.selectCaptureMode(mode);
                    panoramaController.selectCaptureMode(mode);
                    slowMotionController.selectCaptureMode(mode);

                    captureMode = mode;
                    activeMode = photoController;
                }
                else {
                    result = false;
                }
            } else if (mode == ShootingMode.VIDEO_RECORD) {
                if (videoController.selectCaptureMode(mode)) {
                    photoController.selectCaptureMode(mode);
                    // Switching to a recording mode resets the photo controller's flash indicator
                    // to NORMAL; switching to panorama does not.
                    photoController.setPhotoType(FlashIndicator.NORMAL);
                    panoramaController.selectCaptureMode(mode);
                    slowMotionController.selectCaptureMode(mode);

                    captureMode = mode;
                    activeMode = videoController;
                }
                else {
                    result = false;
                }
            } else if (mode == ShootingMode.SLOW_MOTION_RECORDING) {
                if (slowMotionController.selectCaptureMode(mode)) {
                    photoController.selectCaptureMode(mode);
                    photoController.setPhotoType(FlashIndicator.NORMAL);
                    panoramaController.selectCaptureMode(mode);
                    videoController.selectCaptureMode(mode);

                    captureMode = mode;
                    activeMode = slowMotionController;
                }
                else {
                    result = false;
                }
            } else if (mode == ShootingMode.PANORAMA) {
                if(panoramaController.selectCaptureMode(mode)) {
                    photoController.selectCaptureMode(mode);
                    videoController.selectCaptureMode(mode);
                    slowMotionController.selectCaptureMode(mode);

                    captureMode = mode;
                    activeMode = panoramaController;
                }
                else {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Takes a snapshot of the current recording and adds it to the session store
     *
     */
    public void saveSession() {
        // Only recording modes produce a snapshot; in PHOTO or PANORAMA the session stays null and
        // only the error is logged.
        Capture session = null;
        if (captureMode == ShootingMode.VIDEO_RECORD) {
            session = videoController.createSnapshot();
        } else if (captureMode == ShootingMode.SLOW_MOTION_RECORDING){
            session = slowMotionController.createSnapshot();
        }
        if (sessionStore != null && session != null) {
            sessionStore.addCapture(session);
        } else {
            Logger.error("CAPCO", "null session store or capture object!");
        }
    }

    /**
     * Does nothing outside PHOTO, with burst disabled, or when the device cannot capture bursts.
     * When idle it starts a burst and holds auto-flash at its normal result; while a capture runs
     * it only marks the press as long, so the completing BurstShot calls back here.
     */
    public void triggerBurst(boolean useFrameAnalyzer) {
        if (captureMode == ShootingMode.PHOTO && burstEnabled &&
                cameraDevice.canCapture(AdvancedCapture.BURST)) {

            if (captureSession == null){
                LatencyLogger.logBurstStart();
                startSession(burstController.startCapture());

                if (autoFlashAnalyzer != null){
                    autoFlashAnalyzer.applyNormalResult();
                    autoFlashAnalyzer.pauseAnalysis();
                }
            } else {
                setLongCaptureActive(true);
            }
            // Restarts from onCaptureCompleted pass true, which clears any still-photo request
            // from the first press.
            if (useFrameAnalyzer) {
                shouldTriggerSingleShot = false;
            } else {
                shouldTriggerSingleShot = true;
            }
        }
    }

    /**
     * If a burst capture is current it is saved. Zero frames taken means the press acts as a tap:
     * a still photo starts now, or, while the burst is still active, is deferred and taken in
     * onCaptureCompleted only if shouldTriggerSingleShot is also set.
     */
    public void stopLongCapture() {
        if (captureSession instanceof BurstCapture) {
            burstController.saveSession();
            if (burstController.getBurstCount() == 0) {
                Logger.noOpLog("CAPCO", "stopLongCapture w/ no bursts taken; trigger a still photo capture");
                if (burstController.isBurstActive()) {
                    stillPhotoPending = true;
                    Logger.noOpLog("CAPCO", "stopLongCapture - set mStillPhotoCapturePending true");
                } else {
                    Logger.noOpLog("CAPCO", "stopLongCapture - starting photo capture now");
                    startSession(photoController.startCapture());
                }
            }
        }

        setLongCaptureActive(false);
    }

    /**
     * Applied at once only when idle; during a capture it waits in rotationPending until
     * onSessionClosed. The panorama controller gets every rotation right away.
     */
    @Override
    public void onRotationChanged(OrientationMonitor.Rotation newRotation, OrientationMonitor.Rotation lastRotation) {
        Logger.noOpLog("CAPCO", "onRotationChanged: " + newRotation);
        if (captureSession == null){
            resetOrientation();
        } else {
            rotationPending = true;
        }
        panoramaController.setDeviceOrientation(newRotation);
    }

    @Override
    public void onCaptureStart() {
        applyOrientation();
    }

    @Override
    public void onCaptureEnd() {
        //Unused.
    }

    @Override
    public void onFocusShown(){
        // Set before triggerPendingShot, which does nothing while paused; the Pro manual rule
        // matches onSessionClosed.
        resumed = true;
        if(!uiCoordinator.isProModeManualActive() || isFlashOrHdrOn()){
            triggerPendingShot();
        }
        if (videoController != null) {
            videoController.clearSnapshot();
        }
    }

    /**
     * Runs at each capture start, passing the current and the natural rotation in degrees and
     * replacing any deferred rotation.
     */
    protected void applyOrientation() {
        cameraDevice.setPreviewSize(orientationMonitor.getRotation().getDegrees(),
            orientationMonitor.getNaturalRotation().getDegrees());
        rotationPending = false;
    }

    /**
     * Only the natural rotation is passed, used when idle or once a capture ends.
     */
    protected void resetOrientation() {
        cameraDevice.setOrientation(orientationMonitor.getNaturalRotation().getDegrees());
        rotationPending = false;
    }

    @Override
    public void onFocusHidden() {
        // Dropping the long-press flag keeps onCaptureCompleted from restarting a burst after
        // focus is lost; analysis is disabled, not just paused.
        resumed = false;
        setLongCaptureActive(false);

        if (autoFlashAnalyzer != null) {
            autoFlashAnalyzer.disableAnalysis();
        }
    }

    /**
     * Enables the ability of the burst capture
     *
     * @param enabled true will enable burst capture. false will disable it
     */
    public void setBurstEnabled(boolean enabled) {
        burstEnabled = enabled;
    }

    /**
     * Sets the current session store for saving the sessions
     *
     * @param store the object for holding the session captures
     */
    public void setSessionStore(SessionStore store) {
        // Until set, captures still run but are not stored; startSession and saveSession log an
        // error instead.
        sessionStore = store;
    }

    public void restoreState(Bundle saveState) {
        activeMode.restoreState(saveState);
    }

    /**
     * Inform the capture controller to pause all processing
     */
    public void pauseCapture() {
        // The active mode saves its session only when idle, so a capture in progress is not saved
        // here.
        if (autoFlashAnalyzer != null) {
            autoFlashAnalyzer.pauseAnalysis();
        }

        if (activeMode != null && activeMode.isIdle()) {
            activeMode.saveSession();
        }
    }

    /**
     * Inform the model to resume the capture processing
     */
    public void resumeCapture() {
        // Only the active controller is re-selected; the others keep what setCaptureMode last told
        // them.
        if (activeMode != null) {
            activeMode.selectCaptureMode(captureMode);
        }

        if (captureMode == ShootingMode.PHOTO && photoController != null) {
            photoController.preloadTimerSounds();
        }
    }

    /*
     * Returns true if burst is still in progress
     */
    public boolean isBurstInProgress() {
        return burstController.isBurstActive();
    }

    @Override
    public void onPositionChanged(int id, double position) {}

    @Override
    public void onScaleChanged(int id, float scale) {}

    @Override
    public void onAutoModeChanged(int id, boolean autoEnabled, boolean fireChange) {
        // Acts only in Pro camera mode, and the control id is not checked, so ISO and shutter
        // speed behave alike.
        if (uiCoordinator.getAdvancedModeSetting().getCurrentValue() == CameraMode.Pro){
            if(uiCoordinator.isProModeManualActive()){
                autoFlashAnalyzer.finishAnalysis();
                autoFlashAnalyzer.applyNormalResult();
            } else {
                triggerPendingShot();
            }
        }
    }

    @Override
    public void onActiveChanged(int id, boolean active) {}

    /**
     * False when either setting was missing at onLoaded; e.g. HDR OFF with flash TORCH gives true.
     */
    private boolean isFlashOrHdrOn(){
        return hdrSettings != null && flashSettings != null &&
                (hdrSettings.getDefaultValue() == HdrMode.ON || flashSettings.getDefaultValue() == FlashMode.ON ||
                        flashSettings.getDefaultValue() == FlashMode.TORCH);
    }

    private void setLongCaptureActive(boolean active) {
        longCaptureActive = active;
    }

    /**
     * Attached to each capture in startSession; four end states (completed, save failed, aborted,
     * cancelled) lead to onSessionClosed, and a started capture pauses auto-flash analysis.
     */
    private final Capture.CaptureListener captureListener = new Capture.CaptureListener() {
        @Override
        public void onCapturePending(Capture capture) {
            //unused
        }

        @Override
        public void onBitmapReceived(Capture capture) {
            //unused
        }

        @Override
        public void onCaptureStarted(Capture capture) {
            if(autoFlashAnalyzer != null) {
                autoFlashAnalyzer.pauseAnalysis();
            }
        }

        @Override
        public void onBitmapStored(Capture capture) {
            //unused
        }

        @Override
        public void onCaptureCompleted(Capture capture) {
            // Closing first clears captureSession, so triggerBurst below finds no capture in
            // flight and starts a new burst rather than only marking a long press.
            onSessionClosed(capture);

            boolean isLongClick = longCaptureActive;
            // e.g. press held: triggerBurst set the flag while the shot ran, the shot completes,
            // the flag is reset and triggerBurst(true) starts the next burst with no still photo
            // requested.
            if (capture instanceof BurstShot && isLongClick) {
                // more captures
                setLongCaptureActive(false);
                triggerBurst(true);
            } else if (capture instanceof BurstCapture) {
                Logger.noOpLog("CAPCO", "onCaptureCompleted mShouldTriggerSinglePhotoCapture" +
                        shouldTriggerSingleShot + " mStillPhotoCapturePending " + stillPhotoPending);
                // A still photo follows only if the press lacked the frame analyzer and
                // stopLongCapture deferred the photo; both flags are then reset for the next
                // burst.
                if (shouldTriggerSingleShot) {
                    if (stillPhotoPending) {
                        startSession(photoController.startCapture());
                    }
                }
                shouldTriggerSingleShot = false;
                stillPhotoPending = false;
            }
        }

        @Override
        public void onCaptureSaveFailed(Capture capture) {
            onSessionClosed(capture);
        }

        @Override
        public void onCaptureProcessed(Capture capture) {
            //unused
        }

        @Override
        public void onCaptureSaved(Capture capture) {
            //unused
        }

        @Override
        public void onCaptureMediaScanned(Capture capture, Uri mediaStoreUri, Uri thumbnailUri) {
            //unused
        }

        @Override
        public void onCaptureAborted(Capture capture) {
            onSessionClosed(capture);
        }

        @Override
        public void onCaptureCancelled(Capture capture) {
            onSessionClosed(capture);
        }

        @Override
        public void onCaptureFinished(Capture capture, Uri uri) {
            //unused
        }

        @Override
        public void onCaptureProgress(Capture capture, Object data) {
            //unused
        }
    };
}
