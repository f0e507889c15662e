/*
 * Runs a burst capture on top of the still-capture base class. finishCapture starts one burst
 * through CameraController.takeBurst with the BurstCapture made by createDelegate. That capture
 * calls onBurstShutter for each frame, which counts frames, informs BurstProgressListeners and, on
 * the first frame, starts a repeating Timer that plays the burst sound. onCaptureEnded clears the
 * active flag, reports the final count, stops the timer and plays the end sound, while saveSession
 * cancels a burst still in progress. burstActive is also read on the Timer's thread.
 */
package com.garrobex.camera.application.capture;

import android.os.Bundle;
import android.os.Handler;

import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.capture.burst.BurstCapture;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.control.FocusRegionController;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.analytics.EventLogger;

import java.util.Timer;
import java.util.TimerTask;

public class BurstCaptureController extends AbstractStillCaptureController implements BurstCapture.BurstListener {
    private final CaptureSounds captureSounds;
    private int burstCount;
    private boolean burstActive;
    /**
     * Non-null only between the first shutter of a burst and cancelSoundTimer; while it is set,
     * later shutters do not start another timer.
     */
    private Timer soundTimer;
    private SoundTimerTask soundTask;

    private class SoundTimerTask extends TimerTask {

        @Override
        public void run() {
        // Checks burstActive on each run, so the sound stops once the burst ends even if the timer
        // has not been cancelled yet.
        if (captureSounds != null && burstActive) {
            captureSounds.playBurst();
        }
    }

    }

    public BurstCaptureController(
            CameraSettingsCoordinator uiCoordinator,
            CameraController cameraController,
            CaptureSounds captureSounds,
            LocationMonitor locationMonitor,
            Handler resultHandler,
            ThumbnailMonitor thumbnailMonitor,
            EventLogger eventLogger) {
        super(uiCoordinator, cameraController, locationMonitor, resultHandler, thumbnailMonitor, eventLogger);
        this.captureSounds = captureSounds;
        delegateReady = true;
    }

    @Override
    protected boolean usesFocusWait() {
        return true;
    }

    @Override
    protected Capture createDelegate() {
        // The capture is created with the thumbnail monitor's paused state, and this controller
        // registers as its listener to receive shutter and end callbacks.
        Capture delegate = new BurstCapture(thumbnailMonitor.isPaused());
        delegate.addListener(this);
        return delegate;
    }

    @Override
    protected void finishCapture() {
        // Guards against starting a second burst while one is running; the count resets so the new
        // burst numbers its frames from 1.
        if (!burstActive) {
            burstActive = true;
            burstCount = 0;
            // The cast requires captureDelegate to hold a BurstCapture, which is what
            // createDelegate produces.
            cameraController.takeBurst((BurstCapture) captureDelegate);
            if (captureSounds != null) {
                captureSounds.preloadBurstSounds();
            }
        }
    }

    @Override
    public void saveSession() {
        // Logs the count before anything resets it; a burst still active is cancelled on the
        // camera and the sound timer is stopped before the base class saves.
        LatencyLogger.logBurstEnd(burstCount);
        if (burstActive) {
            cameraController.cancelCapture();
        }
        cancelSoundTimer();
        super.saveSession();
    }

    public boolean isBurstActive() {
        return burstActive;
    }

    @Override
    protected FocusMode getFocusMode() {
        FocusMode focusMode = FocusMode.NONE;
        // NONE when manual focus is set or the camera is already SAF_FOCUSED; otherwise
        // TOUCH if touch-focused, else WAIT.
        if (focusCoordinator.isManualFocusSet()) {
            // Leave the focus mode at NONE
        } else {
            // A null controller is treated as not touch-focused.
            FocusRegionController frc = coordinator.getCaptureStateController();
            if (focusState != CameraListeners.FocusState.SAF_FOCUSED) {
                if ((frc != null) && frc.isTouchFocused()) {
                    focusMode = FocusMode.TOUCH;
                } else {
                    focusMode = FocusMode.WAIT;
                }
            } else {
                if ((frc != null) && frc.isTouchFocused()) {
                    // Leave the focus mode at NONE
                } else {
                    // Leave the focus mode at NONE
                }
            }
        }
        return focusMode;
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void restoreState(Bundle savedState) {
    }

    @Override
    public void onCaptureStarted(Capture capture) {
        Logger.debug("BCCD", "onCaptureStarted");
        super.onCaptureStarted(capture);
    }

    @Override
    public void onBurstShutter(Capture capture) {
        if (capture == null) {
            Logger.error("BCCD", "onShutter capture object was null");
        } else {
            if (captureSounds != null && (soundTimer == null) && (soundTimer == null)) {
                captureSounds.playBurstStart();
                soundTimer = new Timer("BurstCaptureSoundPlaybackTimer");
                soundTask = new SoundTimerTask();
                // The first repeat sound plays 185 ms after the start sound and then every 135 ms,
                // on the timer's own thread.
                soundTimer.schedule(soundTask, 185, 135);
            }
            burstCount++;
            Logger.debug("BCCD", "onShutter " + burstCount);
            // Only listeners that implement BurstProgressListener get the running count, for
            // example 3 on the third shutter.
            for (CaptureCallbacks.CaptureStateListener stateListener : listeners) {
                if (stateListener instanceof BurstProgressListener) {
                    ((BurstProgressListener) stateListener).onBurstProgress(burstCount);
                }
            }

        }
    }

    @Override
    public void onCaptureEnded(Capture capture) {
        // Cleared first so a timer run that overlaps this method plays no further burst sound.
        burstActive = false;
        LatencyLogger.logCaptureCompleted();
        if (capture.isFailed()) {
            ErrorNotifier.reportMinor(capture.getCoordination());
        }
        super.onCaptureEnded(capture);
        // Burst listeners hear of the end after the base class has handled it, and they receive
        // the final count before it is reset below.
        for (CaptureCallbacks.CaptureStateListener stateListener : listeners) {
            if (stateListener instanceof BurstProgressListener) {
                ((BurstProgressListener) stateListener).onBurstEnd(burstCount);
            }
        }
        cancelSoundTimer();
        // The end sound plays only if at least one shutter fired.
        if ((captureSounds != null) && (burstCount > 0)) {
            captureSounds.playBurstEnd();
        }
        burstCount = 0;
    }

    private void cancelSoundTimer() {
        if (soundTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the fields are nulled and the
            // next burst creates a new one.
            soundTimer.cancel();
            soundTimer.purge();
            soundTask = null;
            soundTimer = null;
        }
    }

    /**
     * Number of shutters so far in the current burst; 0 once a burst has ended.
     */
    public int getBurstCount() {
        return burstCount;
    }

    /**
     * Extends CaptureStateListener so it can sit in the same listener list and be picked out there
     * by instanceof.
     */
    public interface BurstProgressListener extends CaptureCallbacks.CaptureStateListener {
        void onBurstProgress(int count);

        void onBurstEnd(int count);

    }
}
