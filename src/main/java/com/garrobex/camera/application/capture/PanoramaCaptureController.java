/*
 * Drives a panorama sweep on top of the shared still-capture flow. finishCapture prepares the
 * camera output for a PanoramaCapture delegate, and that delegate's callbacks come back here to
 * move a capture state machine forward. Those callbacks also pass progress, direction and guidance
 * on to PanoramaProgressListeners, and hand finished frames to CaptureListeners and a single
 * PhotoCallback. A bitmask of expected swipe directions, set from device orientation, aborts
 * sweeps that go the wrong way. With the front camera, an alignment sweep is ended after its
 * second frame and restarted in the opposite direction as a selfie sweep on the same delegate. OIS
 * stays off while a sweep runs.
 */
package com.garrobex.camera.application.capture;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.GuidanceState;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.SwipeDirection;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.PanoramaCapture;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.control.FocusRegionController;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.analytics.EventLogger;

/**
 * Also acts as the PanoramaListener of every delegate it creates, so direction, overlay, guidance
 * and finish events from the sweep arrive through the interface methods below.
 */
public class PanoramaCaptureController extends AbstractStillCaptureController
        implements PanoramaCapture.PanoramaListener {

    /**
     * Extra callbacks beyond the base capture states; each notify loop sends them only to entries
     * of the shared listeners list that implement this interface.
     */
    public interface CaptureListener extends CaptureCallbacks.CaptureStateListener {
        void onCaptureRestart();

        void onSelfieMode(boolean selfieMode);

        void onPanoramaFrameCaptured(PanoramaCapture capture);

        void onCaptureProgress();

        void onFrameDone();
    }

    /**
     * Per-frame sweep feedback, kept apart from the capture listeners in panoramaListeners.
     */
    public interface PanoramaProgressListener {
        void onPanoramaProgress(Point panoramaOverlayStart, Point panoramaOverlayEnd);

        void onPanoramaDirection(SwipeDirection direction, int directionWarnings, int captureRadius);

        void onPanoramaFrame(GuidanceState state);
    }

    /**
     * Receives each delivered frame; the first frame of a front-camera alignment sweep arrives
     * here as a null bitmap.
     */
    public interface PhotoCallback {
        void onPhotoReady(Bitmap bitmap);
    }

    /**
     * IDLE until a sweep starts, CAPTURE_STARTED while frames arrive, STITCHING once the delegate
     * reports the sweep finished, RESTART_PENDING after the alignment sweep's second frame, and
     * CAPTURE_PENDING while the restarted sweep is being set up.
     */
    private enum CaptureState {
        IDLE,
        CAPTURE_PENDING,
        CAPTURE_STARTED,
        STITCHING,
        RESTART_PENDING
    }

    private final ContentResolver contentResolver;
    private final Size previewSize;
    private final CaptureSounds captureSounds;

    private final ListenerList<PanoramaProgressListener> panoramaListeners = new ListenerList<>();
    /**
     * Last direction reported by onFrameCaptured; its opposite becomes the only allowed direction
     * of a restarted sweep.
     */
    private SwipeDirection panoramaDirection;
    /**
     * Bitmask of SwipeDirection bit values a frame may report; a frame reporting any other
     * direction aborts the capture.
     */
    private long expectedDirections;
    /**
     * Read only when a new session starts, to choose between a horizontal and a vertical sweep.
     */
    private OrientationMonitor.Rotation deviceOrientation = OrientationMonitor.Rotation.Rotation0;
    /**
     * Counts onCaptureResumed events since the last onCaptureStarted; handleFrame uses it to tell
     * the first and second front-camera frames apart.
     */
    private int shotCount;
    /**
     * True from a successful prepareOutput until the capture is stopped or ended; while it is
     * true, a device rotation stops the capture.
     */
    private boolean capturing = false;
    /**
     * REAR_FACING is used for the back camera; for the front camera the alignment sweep comes
     * first and FRONT_FACING_SELFIE follows the restart.
     */
    private enum FacingState {
        NONE,
        REAR_FACING,
        FRONT_FACING_ALIGNMENT_SWEEP,
        FRONT_FACING_SELFIE
    }

    private FacingState facingState = FacingState.NONE;
    private CaptureState captureState = CaptureState.IDLE;
    private PhotoCallback photoCallback;

    public PanoramaCaptureController(CameraSettingsCoordinator coordinator,
                                     CameraController cameraController,
                                     CaptureSounds captureSounds,
                                     LocationMonitor locationMonitor,
                                     Handler mainHandler,
                                     ContentResolver contentResolver,
                                     Size previewSize, ThumbnailMonitor thumbnailMonitor,
                                     EventLogger eventLogger) {
        super(coordinator, cameraController, locationMonitor, mainHandler, thumbnailMonitor, eventLogger);
        this.captureSounds = captureSounds;
        this.contentResolver = contentResolver;
        this.previewSize = previewSize;
    }

    /**
     * Only a real change notifies, and never a change to REAR_FACING; NONE and the alignment sweep
     * report selfie mode false, and only FRONT_FACING_SELFIE reports true.
     */
    private void setFacingState(FacingState state) {
        if (facingState != state) {
            facingState = state;
            if (facingState != FacingState.REAR_FACING) {
                notifySelfieMode(facingState == FacingState.FRONT_FACING_SELFIE);
            }
        }
    }

    @Override
    protected boolean usesFocusWait() {
        return true;
    }

    public void addPanoramaListener(PanoramaProgressListener listener) {
        if (listener != null) {
            panoramaListeners.add(listener);
        }
    }

    public void removePanoramaListener(PanoramaProgressListener listener) {
        if (listener != null) {
            panoramaListeners.remove(listener);
        }
    }

    public void setPhotoCallback(PanoramaCaptureController.PhotoCallback photoCallback) {
        this.photoCallback = photoCallback;
    }

    /**
     * Clears the callback only when the given one is the one currently set, so a stale owner
     * cannot drop a newer registration.
     */
    public void clearPhotoCallback(PanoramaCaptureController.PhotoCallback photoCallback) {
        if (photoCallback == this.photoCallback) {
            this.photoCallback = null;
        }
    }

    /**
     * Only PANORAMA switches the camera to panorama mode and allows all four directions again; the
     * outcome is stored in delegateReady and returned.
     */
    @Override
    public boolean selectCaptureMode(ShootingMode mode) {
        if (mode == ShootingMode.PANORAMA) {
            cameraController.setCaptureMode(CaptureMode.PANORAMA);
            enableAllDirections();
            delegateReady = true;
        } else {
            delegateReady = false;
        }
        return delegateReady;
    }

    @Override
    public void saveSession() {

    }

    /**
     * Skips the base pending handling while a restarted sweep is being set up; the first sweep's
     * pending event, seen in IDLE, still goes through it.
     */
    @Override
    public void onCapturePending(Capture capture) {
        if (captureState != CaptureState.CAPTURE_PENDING) {
            super.onCapturePending(capture);
        }
    }

    /**
     * On a restart, listeners get onCaptureRestart instead of the base started notification; in
     * both cases the frame count resets to 0 and the state becomes CAPTURE_STARTED.
     */
    @Override
    public void onCaptureStarted(Capture capture) {
        Logger.noOpLog("PCCD","onCaptureStopped");
        // AE/AWB is locked only for the front-camera alignment sweep, before any of its frames
        // arrive.
        if (facingState == FacingState.FRONT_FACING_ALIGNMENT_SWEEP) {
            cameraController.setAeAwbLock(true);
        }
        if (facingState == FacingState.FRONT_FACING_SELFIE ||
                facingState == FacingState.FRONT_FACING_ALIGNMENT_SWEEP) {
            cameraController.setVideoStabilization(true, true);
        }
        if (captureState == CaptureState.CAPTURE_PENDING) {
            notifyCaptureRestart();
        } else {
            super.onCaptureStarted(capture);
        }
        shotCount = 0;
        captureState = CaptureState.CAPTURE_STARTED;
        // OIS stays off for the whole sweep; resetCaptureState turns it back on when the capture
        // ends.
        cameraController.setOisEnabled(false);
    }

    private void notifySelfieMode(boolean selfieMode) {
        for (CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener instanceof CaptureListener ) {
                ((CaptureListener)listener).onSelfieMode(selfieMode);
            }
        }
    }

    private void notifyCaptureRestart() {
        for (CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener instanceof CaptureListener ) {
                ((CaptureListener)listener).onCaptureRestart();
            }
        }
    }

    /**
     * The base end handling runs before the local state returns to IDLE; the change of facing to
     * NONE then reports selfie mode false after any capture that had set a facing.
     */
    @Override
    public void onCaptureEnded(Capture capture) {
        // The AE/AWB lock is set only for the alignment sweep, but it is released after either
        // front-facing sweep.
        if (facingState == FacingState.FRONT_FACING_SELFIE ||
                facingState == FacingState.FRONT_FACING_ALIGNMENT_SWEEP) {
            cameraController.setAeAwbLock(false);
        }
        super.onCaptureEnded(capture);
        resetCaptureState();
        captureState = CaptureState.IDLE;
        setFacingState(FacingState.NONE);
    }

    /**
     * A stop is either the planned end of the alignment sweep or a real stop, and only
     * RESTART_PENDING leads to a restart.
     */
    @Override
    public void onCaptureStopped(Capture capture) {
        Logger.noOpLog("PCCD","onCaptureAborted");
        if (captureState == CaptureState.RESTART_PENDING) {
            // Restart the sweep in the opposite direction; the front camera continues in selfie mode
            captureState = CaptureState.CAPTURE_PENDING;
            // startCapture(false) prepares the output again but skips the orientation-based mask,
            // which the next line replaces with the single opposite direction; if the alignment
            // sweep moved LEFT, only RIGHT is allowed.
            startCapture(false);
            setExpectedDirections(panoramaDirection.getOpposite().getBitValue());
            if (coordinator.getCameraUnitSetting().getCurrentValue() == CameraFacing.FRONT) {
                setFacingState(FacingState.FRONT_FACING_SELFIE);
            }
        } else {
            // Any other stop cancels the delegate and runs the full end path, turning OIS back on
            // and returning to IDLE.
            captureDelegate.cancel();
            onCaptureEnded(capture);
        }
    }

    private void resetCaptureState() {
        cameraController.setOisEnabled(true);
        capturing = false;
    }

    /**
     * Each new delegate is told whether the thumbnail monitor is paused at creation, and reports
     * its events back to this controller.
     */
    @Override
    protected Capture createDelegate() {
        Capture capture = new PanoramaCapture(thumbnailMonitor.isPaused());
        capture.addListener(this);
        return capture;
    }

    /**
     * Serves both the first sweep and the restart; capturing becomes true only if prepareOutput
     * succeeds, and a failure is only logged.
     */
    private void startCapture(boolean newSession) {

        Logger.noOpLog("PCCD","startCapture " + newSession);
        if (newSession) {
            // Rotations 0 and 180 expect a LEFT or RIGHT sweep; any other rotation expects UP or
            // DOWN.
            if (deviceOrientation == OrientationMonitor.Rotation.Rotation0
                    || deviceOrientation == OrientationMonitor.Rotation.Rotation180) {
                setExpectedDirections(SwipeDirection.LEFT.getBitValue()|SwipeDirection.RIGHT.getBitValue());
            } else {
                setExpectedDirections(SwipeDirection.UP.getBitValue() | SwipeDirection.DOWN.getBitValue());
            }
        }

        // The cast requires captureDelegate to be a PanoramaCapture, which createDelegate
        // provides.
        if (cameraController.prepareOutput((PanoramaCapture)captureDelegate, contentResolver, previewSize)) {
            capturing = true;
        } else {
            Logger.error("PCCD","startCapture failed");
        }
    }

    /**
     * Starts a new session, then records the facing: the back camera sweeps once, while the front
     * camera begins with the alignment sweep.
     */
    @Override
    public void finishCapture() {
        startCapture(true);
        if (coordinator.getCameraUnitSetting().getCurrentValue() == CameraFacing.BACK) {
            setFacingState(FacingState.REAR_FACING);
        } else {
            setFacingState(FacingState.FRONT_FACING_ALIGNMENT_SWEEP);
        }
    }

    /**
     * The new rotation affects only the directions of the next new session; a rotation during a
     * capture stops that capture.
     */
    public void setDeviceOrientation(OrientationMonitor.Rotation rotation) {
        deviceOrientation = rotation;
        if (capturing) {
            Logger.error("PCCD","setCaptureOrientation - device rotated during capture, stopping");
            stopCapture();
        }
    }

    @Override
    public void stopCapture() {
        // There is nothing to stop while idle. The base stop still runs when the controller
        // could not request a stop, after logging.
        if (captureState != CaptureState.IDLE) {
            if (!cameraController.stopCapture()) {
                Logger.error("PCCD","stopCapture failed");
            }
            capturing = false;
            super.stopCapture();
        }
    }

    @Override
    public void restoreState(Bundle options) {
    }

    /**
     * Clears the camera metadata handler but leaves captureState alone; scheduleRestart sets the
     * state itself.
     */
    private void abortCapture() {
        Logger.noOpLog("PCCD","abortCapture");
        cameraController.clearMetadataHandler();
    }

    /**
     * Each resumed event counts one frame; the shutter sound is muted during the alignment sweep.
     */
    @Override
    public void onCaptureResumed(Capture capture) {
        shotCount++;
        if (facingState != FacingState.FRONT_FACING_ALIGNMENT_SWEEP) {
            captureSounds.playPhotoCapture();
        }
        for (CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener instanceof CaptureListener) {
                ((CaptureListener)listener).onCaptureProgress();
            }
        }
    }

    /**
     * Back-camera bitmaps are always delivered; front-camera bitmaps go through handleFrame, which
     * depends on shotCount.
     */
    @Override
    public void onBitmapReady(Capture capture, Bitmap bitmap) {
        if (facingState == FacingState.FRONT_FACING_ALIGNMENT_SWEEP || facingState == FacingState.FRONT_FACING_SELFIE) {
            handleFrame(bitmap);
        } else {
            deliverPhoto(bitmap);
        }
    }

    /**
     * With shotCount 1, the selfie sweep delivers the bitmap and the alignment sweep delivers
     * null. With 2, the selfie sweep delivers and the alignment sweep schedules the restart
     * without delivering. Every other count, including 0 and 3 or more, delivers the bitmap.
     */
    private void handleFrame(Bitmap bitmap) {
        switch (shotCount) {
            case 1: {
                if (facingState == FacingState.FRONT_FACING_SELFIE) {
                    deliverPhoto(bitmap);
                } else {
                    deliverPhoto((Bitmap) null);
                }
                break;
            }

            case 2: {
                if (facingState == FacingState.FRONT_FACING_SELFIE) {
                    deliverPhoto(bitmap);
                } else {
                    scheduleRestart();
                }
                break;
            }

            default: {
                deliverPhoto(bitmap);
                break;
            }
        }
    }

    /**
     * Listeners hear onFrameDone before the photo callback, which receives the bitmap even when it
     * is null.
     */
    private void deliverPhoto(Bitmap bitmap) {
        for (CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener instanceof CaptureListener) {
                ((CaptureListener)listener).onFrameDone();
            }
        }
        if (photoCallback != null) {
            photoCallback.onPhotoReady(bitmap);
        }
    }

    /**
     * Marks the restart; onCaptureStopped acts on RESTART_PENDING when the stop arrives.
     */
    private void scheduleRestart() {
        abortCapture();
        captureState = CaptureState.RESTART_PENDING;
    }

    @Override
    public void onStateChanged(Capture capture, GuidanceState state) {
        for (PanoramaProgressListener listener : panoramaListeners) {
            if (listener != null) {
                listener.onPanoramaFrame(state);
            }
        }
    }

    @Override
    public void onFrameCaptured(Capture capture, SwipeDirection direction, int directionWarnings, int captureRadius) {
        // The direction is stored before the check, even when it is then rejected. For the check
        // below: with a LEFT|RIGHT mask, LEFT ORed with the mask leaves it unchanged and is
        // allowed, while UP adds a bit outside it and aborts.
        panoramaDirection = direction;
        // The direction is allowed only if its bit lies within the expected direction mask
        if ((direction.getBitValue()| expectedDirections) == expectedDirections) {
            Logger.noOpLog("PCCD","onPanoramaDirection is allowed expected" + expectedDirections);
            for (PanoramaProgressListener listener : panoramaListeners) {
                if (listener != null) {
                    listener.onPanoramaDirection(direction, directionWarnings, captureRadius);
                }
            }
        } else {
            Logger.noOpLog("PCCD","onPanoramaDirection is NOT allowed, aborting." +
                    " curr " + direction.getBitValue() + " expected " + expectedDirections);
            abortCapture();
        }
    }

    /**
     * Overlay progress reaches listeners only in CAPTURE_STARTED, so nothing is forwarded while
     * the capture is pending, restarting or stitching.
     */
    @Override
    public void onOverlayChanged(Capture capture, Point panoramaOverlayStart, Point panoramaOverlayEnd) {
        if (captureState == CaptureState.CAPTURE_STARTED) {
            for (PanoramaProgressListener listener : panoramaListeners) {
                if (listener != null) {
                    listener.onPanoramaProgress(panoramaOverlayStart, panoramaOverlayEnd);
                }
            }
        }
    }

    /**
     * Listeners get the finished delegate first; the state then moves to STITCHING, which stops
     * overlay updates.
     */
    @Override
    public void onCaptureFinished(PanoramaCapture capture) {
        for (CaptureCallbacks.CaptureStateListener listener : listeners) {
            if (listener instanceof CaptureListener ) {
                ((CaptureListener)listener).onPanoramaFrameCaptured(capture);
            }
        }

        captureState = CaptureState.STITCHING;
    }

    private void setExpectedDirections(long directionBit) {
        expectedDirections = directionBit;
    }

    /**
     * Used when panorama mode is selected; a new session in finishCapture narrows the mask to one
     * axis.
     */
    private void enableAllDirections() {
        setExpectedDirections(SwipeDirection.DOWN.getBitValue()|
                SwipeDirection.UP.getBitValue()|
                SwipeDirection.LEFT.getBitValue()|
                SwipeDirection.RIGHT.getBitValue());
    }

    /**
     * Manual focus and an existing SAF focus both skip focusing, with or without touch focus;
     * otherwise a touch-focused region uses TOUCH and anything else uses WAIT.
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
     * The same 2000 timeout is returned for every focus mode.
     */
    @Override
    protected int getFocusTimeout(FocusMode focusMode) {
        return 2000;
    }

    /**
     * Only IDLE counts as idle; STITCHING and both restart states report busy.
     */
    @Override
    public boolean isIdle() {
        return captureState == CaptureState.IDLE;
    }
}
