/*
 * Takes still photos with an optional self-timer and a chosen photo type. The timer length follows
 * the capture timer setting once the settings coordinator is enabled. When the timer is not
 * TIMEOUT_0, startCapture runs a once-per-second CountdownTask on a java.util.Timer that notifies
 * CountdownListeners, plays rising countdown sounds and finally posts the focus-aware capture to
 * the main handler. At that point the photo type given to setPhotoType picks the scene mode, and
 * finishCapture calls the matching camera method, falling back to a normal picture when low-light
 * or HDR fails for lack of memory. cancelCapture tears down a pending countdown and its delegate.
 */
package com.garrobex.camera.application.capture;

import android.os.Bundle;
import android.os.Handler;

import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.FlashIndicator;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.camera.CameraListeners.IlluminationMode;
import com.garrobex.camera.system.capture.burst.BurstShot;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.Capture.SceneMode;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.system.motion.HdrDecision;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.control.FocusRegionController;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.CaptureTimerModel;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.analytics.EventLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens for settings being loaded and for timer setting changes, both of which keep timeout
 * current.
 */
public class TimerCaptureController extends AbstractStillCaptureController
        implements CameraSettingsCoordinator.SettingsLoadedCallback,
        SettingModel.ValueListener<TimerMode> {

    /**
     * Countdown callbacks go only to entries of the shared listeners list that implement this
     * interface; ticks arrive on the timer's background thread, not through the main handler.
     */
    public interface CountdownListener extends CaptureCallbacks.CaptureStateListener {
        void onCountdownTick(int remainingSeconds);
        void onCountdownStart();
        void onCountdownCancelled(Capture capture);
    }

    public interface PhotoTypeListener {
        void onPhotoTypeChanged(FlashIndicator photoType);
    }

    private final CaptureSounds captureSounds;
    /**
     * Supplies the HDR decision whenever the back-camera, HDR-default-ON shortcut in finishCapture
     * does not apply.
     */
    private final FrameAnalyzer sensorMonitor;
    private final ArrayList<PhotoTypeListener> photoTypeListeners = new ArrayList<>();
    /**
     * Set together with countdownTimer by startCapture; cancelCapture treats both being set as a
     * scheduled countdown, and it clears them.
     */
    private CountdownTask countdownTask;
    private Timer countdownTimer;
    /**
     * TIMEOUT_0 means no countdown; onLoaded and later setting changes replace it with the
     * setting's value.
     */
    private TimerMode timeout = TimerMode.TIMEOUT_0;
    /**
     * Chosen through setPhotoType and turned into a scene mode only when the capture actually
     * starts.
     */
    private FlashIndicator photoType = FlashIndicator.NORMAL;

    public TimerCaptureController(CameraSettingsCoordinator coordinator,
                                  CameraController cameraController,
                                  CaptureSounds captureSounds,
                                  LocationMonitor locationMonitor,
                                  Handler mainHandler,
                                  FrameAnalyzer motionMonitor,
                                  ThumbnailMonitor thumbnailMonitor,
                                  EventLogger eventLogger) {
        super(coordinator, cameraController, locationMonitor, mainHandler, thumbnailMonitor, eventLogger);

        this.captureSounds = captureSounds;
        this.sensorMonitor = motionMonitor;
        // If the coordinator is already enabled, onLoaded runs at once during construction.
        coordinator.addListener(this);
        if (coordinator.isEnabled()) {
            onLoaded();
        }
    }

    // SettingsLoadedCallback implementation
    @Override
    public void onLoaded() {
        CaptureTimerModel cts = coordinator.getCaptureTimerSetting();
        if (cts != null) {
            captureSounds.preloadCountdownSounds();
            setTimeout(cts.getCurrentTimeout());
            cts.addListener(this);
        }
    }

    @Override
    public void onCurrentValueChanged(String feature, TimerMode timeout) {
        if (feature.equals("CAPTURE_TIMER")) {
            setTimeout(timeout);
        }
    }

    @Override
    public void onSelectedValueChanged(String feature, TimerMode timeout) {

    }

    /**
     * A repeated value does nothing; sounds are preloaded only when the new value is a real
     * countdown.
     */
    private void setTimeout(TimerMode newTimeout) {
        if (timeout != newTimeout) {
            timeout = newTimeout;
            if (timeout != TimerMode.TIMEOUT_0) {
                captureSounds.preloadCountdownSounds();
            }
        }
    }

    /**
     * Checks the selected timeout rather than the current one, and only once the coordinator is
     * enabled.
     */
    public void preloadTimerSounds() {
        if (coordinator.isEnabled()) {
            CaptureTimerModel cts = coordinator.getCaptureTimerSetting();
            if (cts != null && cts.getSelectedTimeout() != TimerMode.TIMEOUT_0) {
                captureSounds.preloadCountdownSounds();
            }
        }
    }

    /**
     * Creates the delegate lazily with the viewfinder effect options, as startCapture does, before
     * restoring it from the bundle.
     */
    @Override
    public void restoreState(Bundle options) {
        Logger.verbose("PCCD","setCaptureOptions");
        if (captureDelegate == null) {
            captureDelegate = createDelegate();
            captureDelegate.setOptions(coordinator.getViewfinderEffectSetting().getCurrentValue());
        }
        captureDelegate.restoreFromBundle(options);
    }

    /**
     * Each run reports the tick, decrements, and plays a sound for the new value. With 3 seconds
     * the ticks are 3, 2, 1, 0, playing high, high, highest and then nothing; on the fourth run
     * the count reaches -1, the task and timer stop, and the capture is posted.
     */
    private class CountdownTask extends TimerTask {
        private int remainingSeconds;
        private final Timer timer;

        public CountdownTask(int initialTimerValue, Timer timer) {
            remainingSeconds = initialTimerValue;
            this.timer = timer;
        }

        @Override
        public void run() {
            for (CaptureCallbacks.CaptureStateListener listener : listeners) {
                if (listener instanceof CountdownListener) {
                    ((CountdownListener)listener).onCountdownTick(remainingSeconds);
                }
            }
            --remainingSeconds;
            playCountdownSound(remainingSeconds);

            if (remainingSeconds < 0) {
                cancel();
                timer.cancel();
                // This runs on the timer's background thread, so the capture is posted to
                // mainHandler rather than started here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startFocusAwareCapture();
                    }
                });
            }
        }
    }

    /**
     * Values 7 to 9 play low, 4 to 6 medium, 1 to 3 high and 0 the highest tone; anything above 9
     * or below 0 is silent, so longer countdowns start quiet.
     */
    private void playCountdownSound(int remainingTime) {
        switch (remainingTime) {
            case 9:
            case 8:
            case 7:
                captureSounds.playCountdownLow();
                break;
            case 6:
            case 5:
            case 4:
                captureSounds.playCountdownMedium();
                break;

            case 3:
            case 2:
            case 1:
                captureSounds.playCountdownHigh();
                break;

            case 0:
                captureSounds.playCountdownHighest();
                break;
            default:
        }
    }

    /**
     * Only HDR and LOWLIGHT wait for focus; NORMAL, or no delegate at all, does not.
     */
    @Override
    protected boolean usesFocusWait() {
        switch (currentSceneMode()) {
            case HDR:
            case LOWLIGHT:
                return true;
        }
        return false;
    }

    private SceneMode currentSceneMode() {
        return captureDelegate != null ? captureDelegate.getCaptureMode() : SceneMode.NORMAL;
    }

    /**
     * The base start runs first; the sound and image-info flag then follow the delegate's scene
     * mode. The LOWLIGHT and HDR branches cast the delegate to BurstShot, so those modes need such
     * a delegate.
     */
    @Override
    public void onCaptureStarted(Capture capture) {
        super.onCaptureStarted(capture);
        switch (currentSceneMode()) {
            case LOWLIGHT:
                captureSounds.playLowLight();
                ((BurstShot)captureDelegate).getImageInfo().enableLowLight();
                break;
            case HDR:
                captureSounds.playHdr();
                ((BurstShot)captureDelegate).getImageInfo().enableHdr();
                break;
            default:
                captureSounds.playPhotoCapture();
                break;
        }
    }

    @Override
    public void saveSession() {

    }

    /**
     * Latency is logged, and a failed capture is reported as a minor error, before the base end
     * handling.
     */
    @Override
    public void onCaptureEnded(Capture capture) {
        LatencyLogger.logCaptureCompleted();
        if (capture.isFailed()) {
            ErrorNotifier.reportMinor(capture.getCoordination());
        }
        super.onCaptureEnded(capture);
    }

    /**
     * With a countdown, listeners get onCountdownStart and the delegate is returned at once
     * without being started, leaving the countdown task to start it later. Without one, the base
     * start runs immediately.
     */
    @Override
    public Capture startCapture() {
        Logger.verbose("PCCD","startCapture " + captureDelegate);
        if (captureDelegate == null) {
            captureDelegate = createDelegate();
            captureDelegate.setOptions(coordinator.getViewfinderEffectSetting().getCurrentValue());
        }
        Capture result;
        if (isCountdownActive()) {
            for (CaptureCallbacks.CaptureStateListener listener : listeners) {
                if (listener instanceof CountdownListener) {
                    ((CountdownListener)listener).onCountdownStart();
                }
            }
            countdownTimer = new Timer("CaptureCountDownTimer");
            countdownTask = new CountdownTask(timeout.getDelaySeconds(), countdownTimer);
            // The first run has no delay and later runs come every 1000 ms, so the first tick
            // shows the full delay.
            countdownTimer.schedule(countdownTask, 0, 1000);
            result = captureDelegate;
        } else {
            result = super.startCapture();
        }

        return result;
    }

    public boolean isCountdownActive() {
        return timeout != TimerMode.TIMEOUT_0;
    }

    /**
     * The photo type is read at this moment, after any countdown, so a type changed during the
     * countdown still applies; if a cancel has cleared the delegate, nothing happens.
     */
    @Override
    protected void startFocusAwareCapture() {
        if (captureDelegate != null) {
            captureDelegate.setCaptureMode(toSceneMode(photoType));
            super.startFocusAwareCapture();
        }
    }

    /**
     * HDR and LOWLIGHT map to their own scene modes; every other indicator gives NORMAL.
     */
    private SceneMode toSceneMode(FlashIndicator photoType) {
        switch (photoType) {
            case HDR:
                return SceneMode.HDR;
            case LOWLIGHT:
                return SceneMode.LOWLIGHT;
            default:
                return SceneMode.NORMAL;
        }
    }

    @Override
    protected void finishCapture() {
        if (captureDelegate != null) {
            captureDelegate.restoreFromBundle(null);
        }
        // Read once, before the fallback below switches the delegate to NORMAL, so the fallback
        // check still sees the requested mode.
        SceneMode currentMode = currentSceneMode();
        CameraController.ErrorCode result;
        switch (currentMode) {
            case LOWLIGHT:
                result = cameraController.takeLowLightPicture(captureDelegate);
                break;
            case HDR:
                HdrModeSetting setting = coordinator.getHdrSetting();
                // A missing HDR setting counts as not ON.
                boolean hdrOn = setting != null && setting.getDefaultValue() == HdrMode.ON;
                // When HDR defaults to ON and the camera is the back camera, normal exposure is
                // used; otherwise the frame analyzer decides.
                HdrDecision hdrDecision = hdrOn && cameraController.isBackCamera() ?
                        HdrDecision.USE_NORMAL_EV : sensorMonitor.getHdrResult();
                result = cameraController.takeHdrPicture(captureDelegate, hdrDecision, hdrOn);
                break;
            default:
                result = cameraController.takePicture(captureDelegate, false);
                break;
        }
        // Low memory in LOWLIGHT or HDR falls back to a normal capture on the same delegate and
        // stops the thumbnail monitor. The capture is marked failed if that fallback fails or any other
        // path fails.
        if (result == CameraController.ErrorCode.MEMORY_ERROR &&
                captureDelegate != null &&
                (currentMode == SceneMode.LOWLIGHT || currentMode == SceneMode.HDR)) {
            Logger.warn("PCCD","startCaptureInternal: trigger normal capture due to low memory");
            captureDelegate.setCaptureMode(SceneMode.NORMAL);
            result = cameraController.takePicture(captureDelegate, false);
            thumbnailMonitor.stop();
        }
        if (result != CameraController.ErrorCode.NO_ERROR && captureDelegate != null) {
            onCaptureAborted(captureDelegate);
        }

    }

    /**
     * The base cancel runs first. The rest runs only while startCapture has left both countdown
     * fields set: the timer is stopped and purged, and the delegate is cancelled and dropped so
     * the next start creates a new one. CountdownListeners then receive the cancelled capture,
     * which may be null.
     */
    @Override
    protected void cancelCapture() {
        super.cancelCapture();
        if (countdownTask != null && countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTask = null;
            countdownTimer = null;
            Capture capture = captureDelegate;
            if (capture != null) {
                capture.cancel();
                captureDelegate = null;
            }
            for (CaptureCallbacks.CaptureStateListener listener : listeners) {
                if (listener instanceof CountdownListener) {
                    ((CountdownListener)listener).onCountdownCancelled(capture);
                }
            }
        }
    }

    /**
     * After SAF focus, a NORMAL shot with flash illumination still waits for focus, while touch
     * focus or any other case skips it. Without SAF focus, touch focus gives TOUCH and everything
     * else WAIT.
     */
    @Override
    protected FocusMode getFocusMode() {
        if (focusCoordinator != null && focusCoordinator.isManualFocusSet()) {
            return FocusMode.NONE;
        }

        FocusMode result;
        FocusRegionController frc = coordinator.getCaptureStateController();
        if (focusState == FocusState.SAF_FOCUSED) {
            if (frc != null && frc.isTouchFocused()) {
                result = FocusMode.NONE;
            } else if (currentSceneMode() == SceneMode.NORMAL &&
                    cameraController.getCurrentFeature() == IlluminationMode.FLASH) {
                result = FocusMode.WAIT;
            } else {
                result = FocusMode.NONE;
            }
        } else {
            if (frc != null && frc.isTouchFocused()) {
                result = FocusMode.TOUCH;
            } else {
                result = FocusMode.WAIT;
            }
        }
        return result;
    }

    /**
     * Listeners hear only real changes; the new type takes effect at the next
     * startFocusAwareCapture.
     */
    public void setPhotoType(FlashIndicator photoType) {
        if (this.photoType != photoType) {
            Logger.noOpLog("PCCD","setPhotoType current photoType " + photoType);
            this.photoType = photoType;
            for (PhotoTypeListener listener : photoTypeListeners) {
                if (listener != null) {
                    listener.onPhotoTypeChanged(this.photoType);
                }
            }
        }
    }

    /**
     * Null and already-present listeners are ignored, so each listener is notified at most once
     * per change.
     */
    public void addPhotoTypeListener(PhotoTypeListener listener) {
        if (listener != null && !photoTypeListeners.contains(listener)) {
            photoTypeListeners.add(listener);
        }
    }

    public void removePhotoTypeListener(PhotoTypeListener listener) {
        if (listener != null && photoTypeListeners.contains(listener)) {
            photoTypeListeners.remove(listener);
        }
    }
}
