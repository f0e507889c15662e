/*
 * Runs still captures through one Capture delegate, holding each shot until focus settles or a
 * timer expires and then handing it to the subclass's finishCapture. selectCaptureMode must accept
 * PHOTO before startCapture does anything. startCapture reuses or creates the delegate and calls
 * startFocusAwareCapture, which either fires at once or arms a focus wait. The wait ends in
 * onFocusStateChanged or in FocusTimeoutTask, and both reach startCaptureNow on the main thread;
 * focusWaiting and timeoutTask let only the first of them capture. Capture callbacks are forwarded
 * to the registered CaptureStateListeners, and ending or aborting the current shot clears the
 * delegate.
 */
package com.garrobex.camera.application.capture;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.capture.burst.BurstShot;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.CaptureRecord;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.CameraFacade;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.FocusCoordinator;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractStillCaptureController extends ListenerRegistry< CaptureCallbacks.CaptureStateListener >
        implements CaptureCallbacks, Capture.CaptureListener
{

    /**
     * Subclasses pick the mode through getFocusMode. NONE skips the focus-lock query but still
     * waits while focusState reports CAF_SCANNING or SAF_SCANNING. TOUCH fixes the timeout at 1250
     * ms, and any other mode uses the exposure-based timeout.
     */
    enum FocusMode { NONE, TOUCH, WAIT }

    protected final CameraSettingsCoordinator coordinator;

    protected final CameraController cameraController;

    /**
     * The shot in progress, or null when idle; onCaptureEnded clears it, and startCapture replaces
     * it when it is null or cancelled.
     */
    protected Capture captureDelegate;

    protected final LocationMonitor locationMonitor;

    protected final Handler mainHandler;

    protected FocusCoordinator focusCoordinator;

    /**
     * Last value from onFocusStateChanged, null until the first callback, which
     * startFocusAwareCapture logs as an unknown state; it is also handed to the delegate as its
     * camera params.
     */
    protected FocusState focusState;

    /**
     * The ordinal is stored as the capture record's sequence: 0 when no wait was armed, 1 when
     * focus arrived first, 2 when the timer fired first.
     */
    private enum TimeoutPhase { NO_TIMEOUT, BEFORE_TIMEOUT, AFTER_TIMEOUT }

    /**
     * Read only to log how long the focus wait lasted.
     */
    private long focusStartTime;

    /**
     * True from arming the timer until focus arrives, the timeout runs, or cancelCapture runs;
     * both the focus callback and the timeout runnable do nothing while it is false.
     */
    private boolean focusWaiting;

    private Timer focusTimer;

    private FocusTimeoutTask timeoutTask;

    /**
     * Optional lock set through setFocusLock; when present its preview is refreshed before each
     * shot, and once it reports ready its active flag replaces the lockFocus call.
     */
    protected CameraFacade focusLock = null;

    protected final ThumbnailMonitor thumbnailMonitor;

    protected final EventLogger eventLogger;

    /**
     * Set only by selectCaptureMode; startCapture returns null while it is false.
     */
    protected boolean delegateReady = false;

    /**
     * focusLock and focusCoordinator are injected later through their setters, and the delegate is
     * created lazily by startCapture.
     */
    AbstractStillCaptureController(CameraSettingsCoordinator coordinator, CameraController cameraController, LocationMonitor locationMonitor, Handler mainHandler, ThumbnailMonitor thumbnailMonitor, EventLogger eventLogger) {
        this.coordinator = coordinator;
        this.cameraController = cameraController;
        this.locationMonitor = locationMonitor;
        this.mainHandler = mainHandler;
        this.focusWaiting = false;
        this.thumbnailMonitor = thumbnailMonitor;
        this.eventLogger = eventLogger;
    }

    /**
     * When a subclass returns true, CAF_FOCUSED no longer ends a wait, lockFocus gets false as its
     * last argument, the thumbnail monitor is restarted before each shot, and it is suppressed
     * after each shot ends.
     */
    protected boolean usesFocusWait()
    {
        return false;
    }

    protected FocusMode getFocusMode()
    {
        return FocusMode.NONE;
    }

    @Override
    public boolean selectCaptureMode(ShootingMode mode)
    {
        // Any mode other than PHOTO disables the controller without touching the camera's capture
        // mode.
        if (mode == ShootingMode.PHOTO) {
            cameraController.setCaptureMode(CaptureMode.IMAGE_JPG);
            delegateReady = true;
        } else {
            delegateReady = false;
        }
        return delegateReady;
    }

    @Override
    public void onCaptureCompleted(Capture capture)
    {

    }

    @Override
    public void onCaptureProgress(Capture capture, Object info)
    {

    }

    @Override
    public void onCaptureStarted(Capture capture)
    {
        // This start event reaches listeners as onCaptureCompleted.
        for (final CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureCompleted(capture);
            }
        }
    }

    @Override
    public void onCaptureCancelled(Capture capture)
    {

    }

    public void onCaptureEnded(Capture capture)
    {
        eventLogger.logEvent(capture);

        // Clearing the delegate makes isIdle true and forces the next startCapture to build a
        // fresh delegate.
        captureDelegate = null;
        for (final CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureFinished(capture);
            }
        }
        if (usesFocusWait()) {
            thumbnailMonitor.suppress();
        }
    }

    @Override
    public void onBitmapStored(Capture capture)
    {

    }

    @Override
    public void onCapturePending(Capture capture)
    {
        // A pending capture reaches listeners as onCaptureStarted.
        for (final CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureStarted(capture);
            }
        }
    }

    @Override
    public void onCaptureSaved(Capture capture)
    {

    }

    @Override
    public void onBitmapReceived(Capture capture)
    {

    }

    @Override
    public void onCaptureMediaScanned(Capture capture, Uri imageUri, Uri mediaUri)
    {

    }

    @Override
    public void onCaptureFinished(Capture capture, Uri uri)
    {
        onCaptureEnded(capture);
    }

    @Override
    public void onCaptureAborted(Capture capture)
    {
        // Aborts from any capture other than the current delegate are ignored, so an older shot
        // failing late cannot end or clear a newer one.
        if (capture == captureDelegate) {
            Logger.logError("SCCD", "onCaptureFailed");
            onCaptureEnded(capture);
        }
    }

    /**
     * A failed save ends the capture like a failed shot.
     */
    @Override
    public void onCaptureSaveFailed(Capture capture)
    {
        onCaptureAborted(capture);
    }

    @Override
    public void onCaptureProcessed(Capture capture)
    {

    }

    @Override
    public Capture startCapture()
    {
        if (!delegateReady) {
            Logger.logError("SCCD", "startCapture mDelegateInitialized was not initialized");
            return null;
        }

        // A live delegate is reused, so a second startCapture before it ends re-runs the focus
        // logic on the same shot.
        if (captureDelegate == null || captureDelegate.isCancelled()) {
            captureDelegate = createDelegate();
        }

        startFocusAwareCapture();
        return captureDelegate;
    }

    protected Capture createDelegate()
    {
        // The new shot takes the thumbnail monitor's paused flag, and this controller subscribes
        // to it so its callbacks reach the methods here.
        Capture capture = new BurstShot(thumbnailMonitor.isPaused());
        capture.addListener(this);
        return capture;
    }

    @Override public void stopCapture() { cancelCapture(); }

    @Override public void saveSession() { }

    protected void cancelCapture() {
        Logger.noOpLog("SCCD", "cancelCapture");
        // Clearing focusWaiting after cancelling the timer turns a timeout runnable already posted
        // to mainHandler, and any later focus change, into a no-op; the delegate itself is not
        // cancelled.
        cancelFocusTimer();
        focusWaiting = false;
    }

    /**
     * The focus wait is considered only when auto focus is supported, with focus-before-capture
     * enabled, and with no focus coordinator or one that reports no manual focus set. Every other
     * case captures at once with NO_TIMEOUT.
     */
    protected void startFocusAwareCapture()
    {
        // Location is set before any focus decision so it applies whether the shot fires now or
        // after the wait.
        Location location = locationMonitor.getLocation();
        cameraController.setLocation(location);
        TimeoutPhase timeoutPhase = TimeoutPhase.NO_TIMEOUT;

        if (cameraController.supportsAutoFocus()) {

            if (focusLock != null) {
                focusLock.updatePreview(true, false);
            }

            if (coordinator.isFocusBeforeCaptureEnabled() && (focusCoordinator == null || !focusCoordinator.isManualFocusSet())) {
                FocusMode focusMode = getFocusMode();
                // When focusLock is ready, its active flag decides. Otherwise lockFocus decides,
                // and its second argument is false while CAF is focused or scanning and true
                // otherwise.
                boolean waitForFocus = (focusMode == FocusMode.NONE) ? false : ((focusLock != null && focusLock.isReady()) ? focusLock.isActive()
                        : (focusState == FocusState.CAF_FOCUSED) || (focusState == FocusState.CAF_SCANNING) ? cameraController.lockFocus(true, false, false, !usesFocusWait())
                        : cameraController.lockFocus(true, true, false, !usesFocusWait()));
                // Example: focusMode NONE with focusState SAF_SCANNING still arms the wait, while
                // NONE with CAF_FOCUSED fires at once with NO_TIMEOUT.
                if (focusState == FocusState.CAF_SCANNING || focusState == FocusState.SAF_SCANNING || waitForFocus)
                {
                    focusWaiting = true; // this unsets when focus comes back or timeout expires
                    // Any earlier timer is cancelled first so only one timeout task is pending;
                    // each wait gets a fresh Timer thread, and the early return leaves the shot to
                    // onFocusStateChanged or FocusTimeoutTask.
                    cancelFocusTimer();
                    focusTimer = new Timer("CaptureFocusTimer");
                    timeoutTask = new FocusTimeoutTask();
                    focusTimer.schedule(timeoutTask, getFocusTimeout(focusMode)); // timeout
                    Logger.verbose("SCCD", "startFocusAwareCaptureInternal: delaying until focused");
                    focusStartTime = System.currentTimeMillis();
                    return;
                } else {
                    if (focusState == null) {
                        Logger.logError("SCCD", "startFocusAwareCaptureInternal: unable to determine focus state!");
                    }
                }
            }
        }
        startCaptureNow(timeoutPhase);
    }

    private void startCaptureNow(TimeoutPhase waited)
    {
        // A shot cancelled during the focus wait is dropped here with only a log line, so
        // finishCapture is not reached for it.
        if (captureDelegate != null && !captureDelegate.isCancelled()) {
            if (usesFocusWait()) {
                thumbnailMonitor.stop();
                thumbnailMonitor.start();
            }
            captureDelegate.setCameraParams(focusState);
            ((CaptureRecord)captureDelegate.getMetadataProvider()).setSequence(waited.ordinal());
            LatencyLogger.logCaptureTriggered();
            finishCapture();
        } else {
            Logger.verbose("SCCD", "startCaptureNow: capture cancelled");
        }
    }

    /**
     * Subclass hook that triggers the shot; startCaptureNow calls it only on a live delegate,
     * after camera params and sequence are set.
     */
    abstract void finishCapture();

    public void setFocusLock(CameraFacade focusLock) {
        this.focusLock = focusLock;
    }

    public void setFocusCoordinator(FocusCoordinator focusCoordinator) {
        this.focusCoordinator = focusCoordinator;
    }

    private void cancelFocusTimer()
    {
        // Timer.cancel discards the scheduled task and ends the timer thread, and purge drops
        // cancelled tasks; nulling timeoutTask also makes an already posted runnable from the old
        // task return without capturing.
        if ((timeoutTask != null) && (focusTimer != null)) {
            focusTimer.cancel();
            focusTimer.purge();
            focusTimer = null;
            timeoutTask = null;
        }
    }

    @Override
    public void onFocusStateChanged(FocusState state)
    {
        focusState = state;

        // Only a finished focus ends the wait: SAF_FOCUSED or SAF_UNFOCUSED in every case,
        // CAF_FOCUSED only when usesFocusWait is false. A failed single autofocus still captures,
        // with a warning.
        if (focusWaiting && (((focusState == FocusState.CAF_FOCUSED) && !usesFocusWait()) || (focusState == FocusState.SAF_FOCUSED) || (focusState == FocusState.SAF_UNFOCUSED))) {
            cancelFocusTimer();
            focusWaiting = false;

            Logger.noOpLog("SCCD", "onFocusStateChanged: initiating capture. Focus delay took: " + (System.currentTimeMillis() - focusStartTime));
            if (focusState == FocusState.SAF_UNFOCUSED) {
                Logger.logWarning("SCCD","precapture focus failed.");
            }

            startCaptureNow(TimeoutPhase.BEFORE_TIMEOUT);
        }
    }

    /**
     * The result is in milliseconds for Timer.schedule. TOUCH always gets 1250. Otherwise the
     * value is 20 times the getCurrentExposureTime value, clamped between 20 frame periods at the upper fps
     * bound and 1500. With an upper bound of 30 the floor is 666. An input of 50 gives 1000 and an
     * input of 100 gives 1500. Anything above 1500 returns 1500, even when the floor is higher.
     */
    protected int getFocusTimeout(FocusMode focusMode) {
        float exposureTime;
        float maxTimeout = 1500;
        int timeout;
        if (focusMode == FocusMode.TOUCH) {
            timeout = 1250;
        } else {
            exposureTime = cameraController.getCurrentExposureTime();
            float exposureTimeout = exposureTime * 20;
            // Index 1 of the fps range is its upper bound; with 60 the floor is 333, so an
            // exposure input of 10 (200) is raised to 333.
            float minTimeout = (1000.0f / cameraController.getCameraCapabilities().getBestFpsRange()[1]) * 20;
            float clampedTimeout = maxTimeout;
            if (!(exposureTimeout > maxTimeout)) {
                clampedTimeout = exposureTimeout < minTimeout ? minTimeout : exposureTimeout;
            }
            timeout = (int) clampedTimeout;
            Logger.noOpLog("SCCD", String.format("getFocusTimeout exptime:%f timeout:%d", exposureTime, timeout));
        }
        return timeout;
    }

    /**
     * This runs on the Timer thread. The capture is posted to mainHandler so startCaptureNow runs
     * on the main thread. The posted work ends the wait and cancels the Timer only while this
     * task is still the pending one.
     */
    private class FocusTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Logger.verbose("SCCD", "CaptureFocusTimeoutTask:Run initiating focus-timeout capture");
            // The wait is ended on the main thread, and only if a focus change has not ended it
            // first.
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (!focusWaiting || timeoutTask != FocusTimeoutTask.this) {
                        return;
                    }
                    focusWaiting = false;
                    cancelFocusTimer();
                    startCaptureNow(TimeoutPhase.AFTER_TIMEOUT);
                }
            });
        }

    }

    /**
     * Reflects only whether a delegate is held, so a pending focus wait counts as busy because the
     * delegate is already set.
     */
    @Override
    public boolean isIdle() {
        return captureDelegate == null;
    }
}
