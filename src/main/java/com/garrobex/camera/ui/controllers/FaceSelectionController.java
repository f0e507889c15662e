package com.garrobex.camera.ui.controllers;

import android.graphics.Rect;

import com.garrobex.camera.system.control.CameraFacade;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.util.Logger;

/**
 * Focus and face tracking control
 */
public class FaceSelectionController {

    private CameraFacade faceDetector;
    private FocusManager focusOverlay;
    private boolean faceTrackingEnabled;

    /**
     * Both references stay null here. Every method except the face-tracking flag accessors
     * dereferences them and would throw.
     */
    protected FaceSelectionController() {
        faceDetector = null;
        focusOverlay = null;
    }

    /**
     * Create and initialize the controller.
     *
     * @param detector      Reference to the face detector control.
     * @param focusOverlay  Reference to the focus overlay presenter.
     */
    public FaceSelectionController(CameraFacade detector, FocusManager focusOverlay) {
        faceDetector = detector;
        this.focusOverlay = focusOverlay;
    }

    /**
     * Set the face ID to track next.
     *
     * @param index Detected face index.
     */
    public void onFaceSelected(int index) {
        Logger.verbose("FaC", "onFaceSelected: " + index);
        focusOverlay.onTouchDown();
        // The index is passed on as given, with no range check here. The overlay handles the touch
        // first.
        faceDetector.setPreviewZoom(index);
    }

    /**
     * Enable or disable face detection (when the focus areas change).
     *
     * @param focusRect Current focus rectangle.
     */
    public void onFaceAreaChanged(Rect focusRect) {
        // Rect.isEmpty is true when width or height is zero or negative. That means no manual
        // focus area, so face detection is turned back on.
        if (focusRect.isEmpty()) {
            // enable face detection
            faceDetector.startPreview();
        } else {
            // disable face detection
            faceDetector.stopPreview();
        }
    }

    /**
     * Lock/unlock the face tracker.
     *
     * @param lock  'true' to lock.
     */
    public void setFaceLocked(boolean lock) {
        faceDetector.updatePreview(lock, false);
    }

    /**
     * Called to clear the object focus area rectangle.
     */
    public void clearObjectFocus() {
        // Only an object focus target is cleared; other targets keep their rectangle. An empty
        // Rect is passed on as the cleared area.
        if (focusOverlay.getFocusTarget() == FocusManager.FocusTarget.OBJECT) {
            focusOverlay.onFocusAreaChanged(new Rect());
        }
    }

    /**
     * Update the drawing of focus rectangle from calculated
     * preview rectangle.
     *
     * @param focusRect Calculated preview rectangle.
     */
    public void setFocusArea(Rect focusRect) {
        focusOverlay.onFocusAreaChanged(focusRect);
    }

    /**
     * The flag is only stored; nothing in this class reads it.
     */
    public boolean getFaceTrackingEnabled() {
        return faceTrackingEnabled;
    }

    public void setFaceTrackingEnabled(boolean enabled) {
        faceTrackingEnabled = enabled;
    }
}
