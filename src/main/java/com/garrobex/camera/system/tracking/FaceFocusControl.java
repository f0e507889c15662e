package com.garrobex.camera.system.tracking;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.model.FocusArea;

/**
 * Driven by ObjectSelector: onObjectUpdate gets null when the selection is lost, and forceNow true
 * once after a user pick. Camera focus callbacks arrive here too.
 */
public interface FaceFocusControl extends CameraListeners.FocusCallback {

    /**
     * Resets any face tracking state.
     */
    void reset();

    /**
     * Handle a face update. If object is null, a selected face is assumed to have been lost.
     *
     * @param object   tracked face object to be focused on
     * @param forceNow when true focus is forced now
     */
    void onObjectUpdate(FocusArea object, boolean forceNow);

    /**
     * Disables or enables mode to ignore input.
     *
     * @param disabled when true disables face follow.
     */
    void setDisabled(boolean disabled);

    /**
     * Forces a refocus to the current face.
     * Returns false with no effect if no face is tracked.
     *
     * @return false if no refocus occurred
     */
    boolean forceRefocus();

    /**
     * Gets whether there's a tracked object.
     *
     * @return true if there's a tracked object
     */
    boolean hasTrackedFace();
}
