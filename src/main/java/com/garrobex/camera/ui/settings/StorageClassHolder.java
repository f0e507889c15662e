/*
 * Holds one ShotParameters value together with an initialized flag and listeners, and answers
 * support queries by asking two injected checkers. setStorageClass stores the value, marks the
 * holder initialized and notifies every non-null listener; markInitialized can also be called on
 * its own.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.system.model.ShotParameters;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class StorageClassHolder extends ListenerRegistry<StorageClassHolder.StorageClassListener> {

    private com.garrobex.camera.system.control.CameraController cameraChecker;
    private FrameAnalyzer storageChecker;
    private boolean initialized;
    private ShotParameters storageClass;

    public StorageClassHolder(com.garrobex.camera.system.control.CameraController cameraChecker,
                              FrameAnalyzer storageChecker) {
        this.cameraChecker = cameraChecker;
        this.storageChecker = storageChecker;
    }

    public void markInitialized() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isSupported(ShotParameters storageClass) {
        //storageClass is supported if capability checks do not exclude it. If a checker was not
        // given, return unsupported.
        boolean supported = cameraChecker != null && cameraChecker.applyShotParameters(storageClass);
        // Because && short-circuits, the frame analyzer is consulted only after
        // applyShotParameters accepts the value, and applyShotParameters is the first call on
        // every query.
        supported = supported && (storageChecker != null && storageChecker.areParametersValid(storageClass));
        return supported;
    }

    /**
     * Listeners are notified even when the same value is set again, and a null value is stored and
     * passed on as given.
     */
    public void setStorageClass(ShotParameters storageClass) {
        this.storageClass = storageClass;
        markInitialized();
        for (StorageClassListener l : listeners) {
            if (l != null) {
                l.onStorageClassChanged(this.storageClass);
            }
        }
    }

    public ShotParameters getStorageClass() {
        return storageClass;
    }


    public interface StorageClassListener {

        void onStorageClassChanged(ShotParameters value);

    }
}
