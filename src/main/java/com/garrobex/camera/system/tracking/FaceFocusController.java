package com.garrobex.camera.system.tracking;

import android.graphics.Rect;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.model.FocusArea;
import com.garrobex.camera.util.Logger;

/**
 * Controls capture-time focus on currently targeted objects.
 * Waits for the object to change significantly before issuing a new focus command.
 */
public class FaceFocusController implements FaceFocusControl {

    private static final String TAG = "VOT";
    /**
     * Sentinel compared by identity. focusRect set to it means metering was explicitly cleared;
     * null means it was never set, or was cleared locally.
     */
    static final Rect EMPTY_RECT = new Rect();

    /**
     * Percent of face area to adjust when focus area is too tight.
     */
    private static final float FOCUS_DELTA_W = 0.3f;
    private static final float FOCUS_DELTA_H = 0.5f;

    /** Fraction of the focus window size the object may move before a refocus is flagged. */
    private static final float FOCUS_TOLERANCE = 0.5f;

    /** Fraction of width change required to update the focus window. */
    private static final float WINDOW_SLOP_PERCENT = 0.1f;

    /**
     * Number of face updates after a focus change before a refocus is forced.
     */
    private static final int MAX_REFOCUS_ATTEMPTS = 40;

    /** Minimum side length of the focus metering window. */
    private static final int WINDOW_SIZE = 480;

    /** Number of updates to wait before switching focus to a different face. */
    private static final int FOCUS_SWITCH_DEBOUNCE = 10;

    private final CameraController cameraController;
    /**
     * Null and EMPTY_RECT both mean no active window; movement is measured only against a real
     * one.
     */
    private Rect focusRect = null;
    /**
     * Largest centre shift seen since the window was last set; read when a focus completes.
     */
    private int maxDeltaX = 0;
    private int maxDeltaY = 0;
    /**
     * Frames left before a forced refocus. 0 means none is pending, which also allows width-driven
     * updates.
     */
    private int refocusCountdown = 0;

    private FocusArea trackedFace;
    private boolean disabled = false;
    private int debounceCount;
    private FocusState state = FocusState.IDLE;

    private enum FocusState {
        IDLE,
        TRACKING,
        DEBOUNCE_SWITCH,
        DEBOUNCE_IDLE
    }

    public FaceFocusController(final CameraController cameraController) {
        this.cameraController = cameraController;
    }

    @Override
    public void onObjectUpdate(FocusArea object, boolean forceNow) {
        // While disabled (metering locked), frames are dropped entirely, including state
        // transitions.
        if (!disabled) {
            final long currentTime = System.currentTimeMillis();
            processFrame(object, currentTime, forceNow);
        }
    }

    @Override
    public void reset() {
        clearTracking();
    }

    @Override
    public boolean hasTrackedFace() {
        return (trackedFace != null);
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public boolean forceRefocus() {

        boolean refocused = false;
        if (trackedFace == null) {
            Logger.warn(TAG, "Forced af-assist refocus when no face tracked");
        } else {
            // Width grows by 30% and height by 50% before the window is raised to the minimum
            // size.
            Rect faceRect = scaleRect(trackedFace.getBounds(), FOCUS_DELTA_W, FOCUS_DELTA_H);
            faceRect = expandRect(faceRect);
            if (faceRect == null || faceRect == EMPTY_RECT) {
                Logger.warn(TAG, "tracked object is empty or full-screen");
            } else {
                Logger.noOpLog(TAG, "Forced af-assist refocus on face");
                refocused = true;
                focusRect = faceRect;
                // Both flags are true here, unlike per-frame updates; movement and countdown are
                // left unchanged.
                cameraController.setMeteringAreas(focusRect, EMPTY_RECT, true, true);
            }
        }
        return refocused;
    }

    @Override
    public void onFocusStateChanged(CameraListeners.FocusState state) {
        // Only a completed focus clears or re-arms the countdown.
        if (state == CameraListeners.FocusState.SAF_FOCUSED ||
                state == CameraListeners.FocusState.CAF_FOCUSED) {
            flagRefocusIfMoved();
        }
    }

    /**
     * Clear any significant movement. Should be called after a successful focus lock.
     */
    private void flagRefocusIfMoved() {
        // A finished focus cancels the periodic forced refocus.
        refocusCountdown = 0;
        if (focusRect != null && focusRect != EMPTY_RECT) {
            float deltaX = maxDeltaX;
            float deltaY = maxDeltaY;

            float xdeltaP = deltaX / focusRect.width();
            float ydeltaP = deltaY / focusRect.height();

            // Example: a 480-wide window with a 250 px maximum shift gives 0.52, over 0.5, so the
            // next frame refocuses.
            if (xdeltaP > FOCUS_TOLERANCE || ydeltaP > FOCUS_TOLERANCE) {
                Logger.verbose(TAG, "object moved (" + deltaX + "," + deltaY + ") (" +
                        xdeltaP + "," + ydeltaP + ")% - flag for refocus");
                // Set to 1 so the decrement on the next frame forces focus.
                refocusCountdown = 1;
            }
        }
    }

    private void clearTracking() {
        // Local state only; camera metering is not touched.
        focusRect = null;
        trackedFace = null;
        debounceCount = 0;
        refocusCountdown = 0;
        state = FocusState.IDLE;
    }

    /**
     * Camera processing for face-focus control
     *
     * @param object   new face
     * @param ms       current time in ms
     * @param forceNow true if focus is to be forced now
     */
    void processFrame(FocusArea object, long ms, boolean forceNow) {

        boolean trackingNewObject = false;

        switch (state) {
            case IDLE:
                if (object != null) {
                    // With no trackedFace, isMovedSignificantly is true, so the new face is
                    // focused on this frame.
                    trackingNewObject = true;
                    setState(FocusState.TRACKING, ms);
                } else {
                    // Resets metering once; later empty frames see EMPTY_RECT and skip the camera
                    // call. A null focusRect also triggers the reset.
                    if (!hasNoFocusRect()) {
                        resetFocusRect();
                    }
                }
                break;
            case TRACKING:
                if (object == null) {
                    setState(FocusState.IDLE, ms);
                } else if (!object.matchesIndex(trackedFace)) {
                    setState(FocusState.DEBOUNCE_SWITCH, ms);
                }
                break;
            case DEBOUNCE_SWITCH:
                // Counts every non-null frame regardless of index. The 10th frame here returns to
                // TRACKING.
                debounceCount++;
                if (object == null) {
                    setState(FocusState.IDLE, ms);
                } else if (debounceCount >= FOCUS_SWITCH_DEBOUNCE) {
                    setState(FocusState.TRACKING, ms);
                } else {
                    // Held frames update neither focus nor trackedFace.
                    return;
                }
                break;
            case DEBOUNCE_IDLE:
            default:
                Logger.warn(TAG, "process unexpected state: " + state);
                break;
        }

        updateFocusRect(object, trackingNewObject, forceNow);
        // Must follow updateFocusRect, which compares the new object with the previous
        // trackedFace.
        trackedFace = object;
    }

    /**
     * Calculate and apply new focus metering area.
     *
     * @param object            tracked object to focus
     * @param newObject         when true, focus is moved to the new object immediately
     * @param forceFocus        when true, applies focus change immediately
     */
    private void updateFocusRect(final FocusArea object,
                                 boolean newObject,
                                 boolean forceFocus) {

        Rect newFocusRect = null;

        if (object != null) {

            // Counts down once per frame with an object, and reaching 0 forces a refocus. After a
            // focus change the window is reapplied every 40 frames, unless a completed focus
            // clears the countdown first.
            if (refocusCountdown > 0) {
                refocusCountdown--;
                if (refocusCountdown <= 0) {
                    Logger.verbose(TAG, "algorithm forcing refocus");
                    forceFocus = true;
                }
            }

            final Rect faceRect = expandRect(scaleRect(object.getBounds(), FOCUS_DELTA_W, FOCUS_DELTA_H));

            // Movement is measured only against a real window.
            if (focusRect != null && focusRect != EMPTY_RECT) {
                // Update movement
                int distX = Math.abs(faceRect.centerX() - focusRect.centerX());
                int distY = Math.abs(faceRect.centerY() - focusRect.centerY());
                if (distX > maxDeltaX) {
                    maxDeltaX = distX;
                }
                if (distY > maxDeltaY) {
                    maxDeltaY = distY;
                }
            }

            // Moved off old focus and not currently flagged for refocus
            final boolean refocusMove = isMovedSignificantly(object) &&
                    (refocusCountdown == 0);

            // Moved significantly or refocus forced
            if (refocusMove || forceFocus) {

                // Only update setting if position is different and we're moving
                if (faceRect.equals(focusRect) && !forceFocus) {
                    newFocusRect = null;
                } else {
                    // A new window restarts movement tracking and the 40-frame countdown.
                    focusRect = faceRect;
                    maxDeltaX = 0;
                    maxDeltaY = 0;
                    refocusCountdown = MAX_REFOCUS_ATTEMPTS;

                    newFocusRect = focusRect;
                    Logger.verbose(TAG, "update focus to " + focusRect);
                }

            } else {
                newFocusRect = null;
            }

        }

        if (newFocusRect != null) {
            Logger.info(TAG, "APPLY FACE FOCUS ROI : " + newFocusRect + ". Current mode:" + cameraController.getFocusMode());
            // The camera is told only if it lacks FACE_DETECTION_AF_AE or reports AUTO; otherwise
            // only local state moves.
            if (!cameraController.getCameraCapabilities().supportsFeature(CameraCapabilities.CameraFeature.FACE_DETECTION_AF_AE) || cameraController.getFocusMode() == CameraCapabilities.FocusMode.AUTO) {
                // A newly tracked object passes EMPTY_RECT as the second area; an existing one
                // passes null.
                cameraController.setMeteringAreas(newFocusRect, newObject ? EMPTY_RECT : null, false, true);
            }
        }
    }

    /**
     * Blow up the supplied Rect to a standard size centred on the focus point.
     *
     * @param rectangle the Rect to modify
     * @return the same Rect passed in
     */
    private Rect expandRect(final Rect rectangle) {
        // Modifies the Rect in place and only grows it, with no clipping to any bounds. Integer
        // halving can fall one short: width 301 gives dw 89 and a result of 479.
        int dw = (WINDOW_SIZE - rectangle.width()) / 2;
        int dh = (WINDOW_SIZE - rectangle.height()) / 2;
        if (dw > 0) {
            rectangle.left -= dw;
            rectangle.right += dw;
        }
        if (dh > 0) {
            rectangle.top -= dh;
            rectangle.bottom += dh;
        }

        return rectangle;
    }

    /**
     * Scale the rect by the given amounts, keeping the centre the same.
     *
     * @param rectangle rectangle to change
     * @param amtX      amount to modify X dimension (0-1.0)
     * @param amtY      amount to modify Y dimension (0-1.0)
     * @return the same Rect as was passed in
     */
    private Rect scaleRect(final Rect rectangle, float amtX, float amtY) {
        // Modifies the Rect in place. Example: (100,100,200,300) with 0.3 and 0.5 becomes
        // (85,50,215,350); the centre stays at (150,200).
        final float centreX = rectangle.left;
        final float centreY = rectangle.top;
        final float oldWidth = rectangle.width();
        final float oldHeight = rectangle.height();

        final float left = centreX - (0.5f * (amtX * oldWidth));
        final float top = centreY - (0.5f * (amtY * oldHeight));
        final float width = oldWidth + (amtX * oldWidth);
        final float height = oldHeight + (amtY * oldHeight);

        rectangle.set((int) left, (int) top, (int) (left + width), (int) (top + height));
        return rectangle;
    }

    /**
     * Return true if the supplied object is sufficiently different to the current
     * trackedFace so that changes in window position or size should be propagated.
     *
     * @param object object being compared to the current trackedFace
     * @return true if there is no tracked face or the width changed by more than WINDOW_SLOP_PERCENT
     */
    private boolean isMovedSignificantly(final FocusArea object) {

        if (trackedFace == null) {
            return true;
        }

        // Compares widths only; position is ignored. Example: width 100 to 111 gives 0.11 > 0.1.
        final float areaRatio = object.getWidth() / trackedFace.getWidth();
        return Math.abs(areaRatio - 1.0f) > WINDOW_SLOP_PERCENT;
    }

    private void setState(FocusState newState, long ms) {
        if (newState != this.state) {
            Logger.verbose(TAG, "state change: " + this.state + "->" + newState);
            this.state = newState;
            switch (this.state) {
                case IDLE:
                    // Entering IDLE clears camera metering at once.
                    resetFocusRect();
                    trackedFace = null;
                    break;
                case TRACKING:
                    break;
                case DEBOUNCE_SWITCH:
                    // The count restarts on every switch.
                    debounceCount = 0;
                    break;
                default:
                    Logger.warn(TAG, "move to unexpected state: " + this.state);
                    break;
            }
        }
    }

    private boolean hasNoFocusRect() {
        // Identity check: null does not count, so the first empty frame after start or
        // clearTracking still resets metering.
        return focusRect == EMPTY_RECT;
    }

    private void resetFocusRect() {
        focusRect = EMPTY_RECT;
        maxDeltaX = 0;
        maxDeltaY = 0;
        refocusCountdown = 0;
        cameraController.setMeteringAreas(focusRect, EMPTY_RECT, false, false);
    }
}
