/*
 * Capture controllers are driven through these calls and report each capture's progress through
 * CaptureStateListener.
 */
package com.garrobex.camera.application.capture;

import android.os.Bundle;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.capture.burst.Capture;

/**
 * Operations a capture controller exposes for selecting its mode and starting, stopping and saving
 * a capture.
 */
public interface CaptureCallbacks {

    public boolean isIdle();

    public boolean selectCaptureMode(ShootingMode mode);

    public void stopCapture();

    public void saveSession();

    /**
     * BurstProgressListener in BurstCaptureController extends this interface to receive burst
     * frame counts as well.
     */
    public interface CaptureStateListener {
        public void onCaptureStarted(Capture capture);

        public void onCaptureCompleted(Capture capture);

        public void onCaptureFinished(Capture capture);

    }

    void restoreState(Bundle savedState);

    void onFocusStateChanged(CameraListeners.FocusState focusState);

    Capture startCapture();
}
