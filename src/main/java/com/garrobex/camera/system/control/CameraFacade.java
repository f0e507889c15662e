/*
 * Wires one camera controller to an object-tracking chain and exposes start, stop, preview gating,
 * selection and listener registration over it. The constructor registers the ObjectTracker hub as
 * the controller's storage listener and the facade as its focus listener. It then builds a
 * FaceFocusController on the same controller, wraps it in an ObjectSelector that the hub feeds as
 * a listener, and sets the focus controller as the controller's camera listener. start starts the
 * hub before the selector tracks the largest object, and stop runs the same two steps in reverse
 * order.
 */
package com.garrobex.camera.system.control;

import com.garrobex.camera.system.tracking.FaceFocusControl;
import com.garrobex.camera.system.tracking.FaceFocusController;
import com.garrobex.camera.system.tracking.ObjectSelector;
import com.garrobex.camera.system.tracking.ObjectTracker;
import com.garrobex.camera.system.tracking.SelectionListener;
import com.garrobex.camera.system.tracking.TrackedObjectsListener;

public class CameraFacade implements CameraController.FocusListener {

    /**
     * The hub feeds both previewController and any listener added through
     * addTrackedObjectsListener, so outside listeners receive the same updates as the selector.
     */
    private final ObjectTracker listenerHub = new ObjectTracker();
    private final CameraController cameraController;
    private final FaceFocusControl previewState;
    private final ObjectSelector previewController;

    public CameraFacade(CameraController cameraController) {
        this.cameraController = cameraController;

        this.cameraController.setStorageListener(listenerHub);
        this.cameraController.setFocusListener(this);

        // previewState has to be built before previewController, because the selector takes it in
        // its constructor.
        previewState = new FaceFocusController(this.cameraController);
        previewController = new ObjectSelector(previewState);
        listenerHub.addListener(previewController);

        this.cameraController.setCameraListener(previewState);
    }

    public void start() {
        listenerHub.start();
        startPreview();
    }

    public void stop() {
        stopPreview();
        listenerHub.stop();
    }

    /**
     * The enable argument is passed straight to setDisabled, so enable=true disables the focus
     * state. With (true, true) the hub is also released, with (true, false) only the flag changes,
     * and with (false, any) the hub is resumed.
     */
    public void updatePreview(boolean enable, boolean reset) {
        previewState.setDisabled(enable);

        if (enable && reset) {
            listenerHub.release();
        }

        if (!enable) {
            listenerHub.resume();
        }
    }

    public void setPreviewZoom(int id) {
        previewController.selectById(id);
    }

    public void startPreview() {
        previewController.trackLargest();
    }

    public void stopPreview() {
        previewController.stopTracking();
    }

    public boolean isReady() {
        return previewState.hasTrackedFace();
    }

    public boolean isActive() {
        return previewState.forceRefocus();
    }

    public void addTrackedObjectsListener(TrackedObjectsListener listener) {
        listenerHub.addListener(listener);
    }

    public void removeTrackedObjectsListener(TrackedObjectsListener listener) {
        listenerHub.removeListener(listener);
    }

    public void addFrameListener(SelectionListener listener) {
        previewController.addSelectionListener(listener);
    }

    public void removeFrameListener(SelectionListener listener) {
        previewController.removeSelectionListener(listener);
    }

    @Override
    public void onFocusShown() {
        // Nothing to do when focus is shown.
    }

    /**
     * Hiding focus resets the hub but leaves the selector's tracking mode as it was.
     */
    @Override
    public void onFocusHidden() {
        listenerHub.reset();
    }
}
