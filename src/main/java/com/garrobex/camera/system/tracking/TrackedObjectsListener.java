package com.garrobex.camera.system.tracking;

import com.garrobex.camera.system.model.FocusArea;

import java.util.Collection;

/**
 * Receives visible tracked objects, at most ten, and lock changes relayed from the camera
 * controller.
 */
public interface TrackedObjectsListener {

    /**
     * Receive updates tracked objects.
     *
     * @param trackedObjects list of currently tracked object
     */
    void onTrackedObjects(Collection<FocusArea> trackedObjects);

    /**
     * Receive state of camera metering locks change.
     *
     * @param locked true when locked
     */
    void onLockChanged(final boolean locked);
}
