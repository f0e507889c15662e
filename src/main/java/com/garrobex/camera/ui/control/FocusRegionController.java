/*
 * Manages a touch-to-focus region on the viewfinder. requestRegionFocus builds a square around the
 * touch point, fits it inside the viewfinder bounds and sends it to the FocusManager, the settings
 * coordinator and the face indicator. A Handler timer releases the region after five seconds
 * unless a touch, a countdown or deferRelease holds it. applyFocus is the release path used by
 * restoreFocus, resetFocus, the timeout and capture completion, and it clears the focus area with
 * an empty rect. Camera-unit and capture-mode listeners, attached once the coordinator is enabled,
 * keep the mode checks current, and setFocusMode and setFocusIndicator must be called before any
 * request or callback because most paths use those objects without null checks.
 */
package com.garrobex.camera.ui.control;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.application.capture.TimerCaptureController;
import com.garrobex.camera.application.capture.VideoCaptureController;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.ui.controllers.FaceSelectionController;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.FocusCoordinator;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.viewfinder.ViewfinderPresenter;
import com.garrobex.camera.util.Logger;

public class FocusRegionController implements TimerCaptureController.CountdownListener,
                                              VideoCaptureController.VideoCaptureListener,
                                              CameraSettingsCoordinator.SettingsLoadedCallback,
                                              SettingModel.ValueListener<ValueId>,
                                              ViewfinderPresenter.RectListener {
    private boolean enabled = false;
    /**
     * Half the side of the focus square. The default of 100 gives a 200-pixel square.
     */
    private int region_size = 100;
    private FocusManager focusMode;
    private Handler handler;

    private CameraSettingsCoordinator coordinator;
    private Rect focusRegion;
    /**
     * Starts empty, so until onRectChanged supplies real bounds, isInside accepts only the point
     * (0,0).
     */
    private Rect viewfinderBounds = new Rect( 0, 0, 0, 0 );
    private ShootingMode captureMode = ShootingMode.getDefault();
    private CameraFacing cameraUnit = CameraFacing.NONE;
    private FaceSelectionController focusIndicator;
    /**
     * touchActive (a finger is down) and pressed (a countdown or capture is running) each stop
     * requestRegionFocus from starting the expiry timer.
     */
    private boolean touchActive = false;
    private boolean pressed = false;
    /**
     * One-shot flag: it delays a single timeout release by one second.
     */
    private boolean releaseDeferred;
    private FocusRegionListener listener;

    public FocusRegionController(CameraSettingsCoordinator coordinator) {
        super();

        // Handler() binds to the Looper of the constructing thread, so timeout callbacks run on
        // that thread, which must have a Looper.
        handler = new Handler();

        setCoordinator(coordinator);
    }

    public void setListener(FocusRegionListener l) {
        this.listener = l;
    }

    /**
     * If the coordinator already reports enabled, the setting listeners are attached now;
     * otherwise onLoaded attaches them later.
     */
    private void setCoordinator(CameraSettingsCoordinator l) {
        if(l != null) {
            coordinator = l;
            coordinator.addListener( this );

            if(coordinator.isEnabled())
                syncWithCoordinator();
        }
    }

    @Override
    public void onLoaded() {
        syncWithCoordinator();
    }

    /**
     * Registers for camera-unit and capture-mode changes and copies their current values, so the
     * mode checks are correct before the first change event arrives.
     */
    private void syncWithCoordinator() {

        CameraUnitModel ctrl;

        ctrl = coordinator.getCameraUnitSetting();
        if (ctrl != null) {
            ctrl.addListener( this );
            cameraUnit = ctrl.getCurrentCameraUnit();
        }

        CaptureModeModel ctrl2 = coordinator.getCaptureModeSetting();
        if (ctrl2 != null) {
            ctrl2.addListener( this );
            captureMode = ctrl2.getCurrentValue();
        }
    }

    public void setFocusMode(FocusManager fm) {
        focusMode = fm;
    }

    public void setFocusIndicator(FaceSelectionController indicator) {
        focusIndicator = indicator;
    }

    public void setRegionSize(Size s) {
        // Example: a 640x480 size gives region_size 240 and so a 480x480 square; the width is not
        // used.
        region_size = s.getHeight() / 2;

        Logger.noOpLog( "TTFM:", "setFocusRegionSize " + s );
    }

    public Rect getViewfinderBounds() {
        return new Rect( viewfinderBounds );
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public void onRectChanged(android.graphics.Rect bounds) {

            viewfinderBounds = new Rect( bounds );
    }

    /**
     * Only the change to pressed cancels the timer; clearing it does nothing here, and
     * onCaptureFinished decides whether to release.
     */
    private void setPressed(boolean v) {
        if (pressed != v) {
            pressed = v;

            if (pressed) {
                cancelExpiryTimer();
            }
        }
    }

    // TimerCaptureController.CountdownListener
    @Override
    public void onCaptureStarted(Capture burst) {
        cancelExpiryTimer();
    }

    // TimerCaptureController.CountdownListener
    @Override
    public void onCaptureCompleted(Capture burst) {
    }

    // TimerCaptureController.CountdownListener
    @Override
    public void onCountdownStart() {
        setPressed(true);
    }

    // TimerCaptureController.CountdownListener
    @Override
    public void onCountdownCancelled(Capture burst) {
        // A cancelled countdown takes the same path as a finished capture: it clears pressed and
        // may release the region.
        onCaptureFinished(burst);
    }

    @Override
    public void onCountdownTick(int remaining) {
    }

    // TimerCaptureController.CountdownListener
    @Override
    public void onCaptureFinished(Capture burst) {
        setPressed(false);

        // Only reset focus region after completed capture if touch focus is not active
        if (!focusMode.isFocusActive()) {
            // Animates only when the target is TOUCH and also clears the face lock; because force
            // is false, an active manual focus keeps its area.
            applyFocus(focusMode.getFocusTarget() == FocusManager.FocusTarget.TOUCH, true, false);
        }
    }

    // VideoCaptureListener
    @Override
    public void onVideoStarting(Capture capture) {
    }

    @Override
    public void onVideoStarted(Capture capture) {
    }

    @Override
    public void onVideoFailed(Capture capture) {

        // After a failed recording, focus is released unless the target is CENTER; restoreFocus
        // also stops motion detection.
        if(focusMode.getFocusTarget( ) != FocusManager.FocusTarget.CENTER) {
            restoreFocus(true);
        }
    }

    @Override
    public void onVideoStopping(Capture capture) {
    }

    // VideoCaptureListener
    @Override
    public void onVideoSaved( Capture capture ) {
        if(focusMode.getFocusTarget( ) != FocusManager.FocusTarget.CENTER) {
            restoreFocus(true);
        }
    }

    @Override
    public void onSnapshotStarted( Capture capture ) {
    }

    // VideoCaptureListener
    @Override
    public void onSnapshotCompleted( Capture capture ) {
    }

    // VideoCaptureListener
    @Override
    public void onSnapshotAborted(Capture capture) {
    }

    // VideoCaptureListener
    @Override
    public void onVideoSizeChanged( VideoResolution reason ) {
    }

    @Override
    public void onCurrentValueChanged(String id, ValueId newValue) {
        // Settings are matched by id string and the value is cast to that setting's type; a value
        // of another type would throw ClassCastException.
        if (id.equals("CAMERA_UNIT")) {
            cameraUnit = (CameraFacing) newValue;
        } else if (id.equals("CAPTURE_MODE")) {
            captureMode = (ShootingMode) newValue;
            // A mode change drops any pending release, because whether the timer may run depends
            // on the mode.
            cancelExpiryTimer();
        }
    }

    @Override
    public void onSelectedValueChanged(String id, ValueId newValue) {
    }

    /**
     * Releases without clearing the face lock and without overriding an active manual focus.
     */
    public void restoreFocus(boolean animate) {
        applyFocus(animate, false, false);
        coordinator.stopMotionDetection();
    }

    public void unlockFocus() {
        if(coordinator != null)
            coordinator.stopMotionDetection();
    }

    public void deferRelease() {
        releaseDeferred = true;
    }

    private void onRegionTimeout(boolean animate) {
        // releaseDeferred is set only by deferRelease. While it is set, the release waits and the
        // check repeats a second later.
        if (!releaseDeferred) {
            applyFocus(animate, false, false);
            coordinator.stopMotionDetection();
        }
        else {
            releaseDeferred = false;
            // Check again later and see if we can release
            startExpiryTimer(1000, animate);
        }
    }

    /**
     * Forced release: clears the area even while manual focus is set, and also drops the face
     * lock.
     */
    public void resetFocus() {
        applyFocus(true, true, true);
    }

    /**
     * It always cancels the timer, marks focus inactive and sends an empty rect to the indicator.
     * The area and lock are cleared only when manual focus is not set or force is true, and only
     * if face tracking is off or the mode is panorama, video or slow-motion recording.
     */
    private void applyFocus(boolean animate, boolean reset, boolean force) {
        Logger.noOpLog("TTFM:", "reset focus shouldDisplayFocus: " + animate);

        cancelExpiryTimer();

        focusMode.setFocusActive(false);

        Rect r = new Rect(0, 0, 0 ,0);

        if (!isFocusBusy() || force) {
            if (!focusIndicator.getFaceTrackingEnabled() || (captureMode == ShootingMode.PANORAMA || captureMode == ShootingMode.VIDEO_RECORD || captureMode == ShootingMode.SLOW_MOTION_RECORDING)) {
                focusMode.setFocusArea(r, animate);
                if (coordinator != null)
                    coordinator.setFocusRectAndLock(r, false);
            }
        }

        if (reset) {
            clearFocusRegion();
        }

        focusIndicator.onFaceAreaChanged(r);
    }

    public void clearFocusRegion() {
        focusIndicator.setFaceLocked(false);
    }

    private void showFocusRegion(Rect r, boolean animate) {

        // Does nothing unless all collaborators are set, the rect is non-empty and the controller
        // is enabled. requestRegionFocus passes the inverse of its animate flag, so a request that
        // may time out is sent to setFocusRectAndLock with lock false.
        if (focusIndicator != null && coordinator != null && focusMode != null && !r.isEmpty() && enabled) {

            focusMode.setBurstRunning( true );
            focusMode.setFocusActive(animate);

            coordinator.setFocusRect(r);

            focusMode.setFocusArea(r, true);

            // Set focus region and -lock if not to be timed out
            coordinator.setFocusRectAndLock(r, animate);
        }
    }

    public boolean requestRegionFocus(int x, int y, boolean animate) {
        // Returns false when the controller is disabled, when the front camera is in panorama,
        // video or slow-motion recording, or when the point is outside the bounds (the edges count
        // as inside).
        if (!enabled || (cameraUnit == CameraFacing.FRONT && (captureMode == ShootingMode.PANORAMA || captureMode == ShootingMode.VIDEO_RECORD || captureMode == ShootingMode.SLOW_MOTION_RECORDING))) {
            return false;
        }

        final int HALF_SIZE = region_size;
        boolean success = false;

        if (isInside( new Point(x, y), viewfinderBounds )) {
            Logger.verbose("TTFM:", "acceptRegionFocusRequest setting focus to " + x + "," + y);

            focusRegion = new Rect(x - HALF_SIZE, // left
                                   y - HALF_SIZE, // top
                                   x + HALF_SIZE, // right
                                   y + HALF_SIZE  // bottom
                                   );

            // Example: a touch at (50,400) with region_size 100 gives (-50,300,150,500); with
            // bounds starting at x=0, clampRect shifts it to (0,300,200,500).
            clampRect(focusRegion, viewfinderBounds);

            showFocusRegion(focusRegion, !animate);

            focusIndicator.onFaceAreaChanged(focusRegion);

            if(listener != null)
                listener.onRegionChanged();


            // The five-second release and motion detection start only for animated requests with
            // no finger down and no countdown; otherwise the region stays until some other call
            // releases it.
            if (animate && !touchActive && !pressed) {
                startExpiryTimer(5000, true);

                if(coordinator != null)
                    coordinator.startMotionDetection();
            }
            else {
                cancelExpiryTimer();
                coordinator.stopMotionDetection();
            }

            success = true;
        }
        else {

            Logger.noOpLog("TTFM:", "acceptRegionFocusRequest focus region outside VF bounds: " + x + "," + y);

            success = false;
        }

        return success;
    }

    /**
     * Replaces any pending timeout. Returns false without scheduling in panorama, video or
     * slow-motion recording, or while manual focus is set.
     */
    private boolean startExpiryTimer(int timeoutMs, final boolean animate) {

        boolean success = false;
        cancelExpiryTimer();

        if (captureMode == ShootingMode.PANORAMA || captureMode == ShootingMode.VIDEO_RECORD || captureMode == ShootingMode.SLOW_MOTION_RECORDING) {
            Logger.noOpLog("TTFM:", "startExpiryTimerTask: skipping due to " + captureMode);

            return false;
        }
        else if (!isFocusBusy()) {

            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    onRegionTimeout(animate);
                }
            }, timeoutMs);

            Logger.noOpLog("TTFM:", "Starting ROI timer: " + (timeoutMs / 1000) + "s");
            success = true;
        }

        return success;
    }

    public void cancelExpiryTimer() {
        if (handler != null) {
            // A null token removes every callback on this handler, and only startExpiryTimer posts
            // to it, so at most one timeout is pending.
            handler.removeCallbacksAndMessages(null);
            Logger.noOpLog( "TTFM:", "ROI timer canceled" );
        }
    }

    /**
     * Clamps a rectangle's bounds to inside the provided bounds, preserving the dimensions
     */
    private void clampRect(android.graphics.Rect r, android.graphics.Rect bounds) {
        // Each step moves both opposite edges by the same amount; the float deltas are cast back
        // to int by the compound assignments.
        float dx = bounds.left - r.left;
        if (dx > 0) {
            r.left += dx;
            r.right += dx;
        }

        float dy = bounds.top - r.top;
        if (dy > 0) {
            r.top += dy;
            r.bottom += dy;
        }

        dx = r.right - bounds.right;
        if (dx > 0) {
            r.right -= dx;
            r.left -= dx;
        }

        dy = r.bottom - bounds.bottom;
        if (dy > 0) {
            r.bottom -= dy;
            r.top -= dy;
        }
    }

    private boolean isInside( Point point, Rect rect ) {
        return (point.x >= rect.left && point.x <= rect.right
                && point.y >= rect.top && point.y <= rect.bottom);
    }

    public boolean isTouchFocused() {
        return focusMode != null && focusMode.getFocusTarget() == FocusManager.FocusTarget.TOUCH;
    }

    public void setTouchActive(boolean active) {
        touchActive = active;

        if (touchActive) {
            // Stop waiting on user input
            cancelExpiryTimer();
        }
        else if (enabled) {
            // Start waiting on user input
            if(focusMode.getFocusTarget() == FocusManager.FocusTarget.TOUCH && !focusMode.isFocusActive()) {
                startExpiryTimer(5000, true);
            }
        }
    }

    public boolean isTouchFocusing() {
        return focusMode != null && focusMode.getFocusTarget() == FocusManager.FocusTarget.TOUCH;
    }

    private boolean isFocusBusy() {
        boolean inProgress = false;
        if(coordinator != null) {
            FocusCoordinator focusEvents = coordinator.getFocusCoordinator();
            // Returns whatever isManualFocusSet() reports, and false when there is no coordinator
            // or focus coordinator.
            if (focusEvents != null)
                inProgress = focusEvents.isManualFocusSet();
        }

        return inProgress;
    }

    /**
     * Called after each accepted requestRegionFocus, once the region and the indicator have been
     * updated.
     */
    public interface FocusRegionListener {
        void onRegionChanged();
    }
}
