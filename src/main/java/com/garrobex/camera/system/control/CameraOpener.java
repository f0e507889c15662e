/*
 * Opens a camera through a CameraApi driver, making up to five attempts with a 350 ms wait on the
 * given Handler after each failure. It passes itself to the driver as the callback and forwards
 * each outcome to the caller's callback. Along the way it moves a small state machine among IDLE,
 * OPENING, RETRY_ON_TIMER and CANCELLING. It is also the Runnable posted for the delay, and run
 * only retries while that delay has not been cancelled.
 */
package com.garrobex.camera.system.control;

import android.os.Handler;

import com.garrobex.camera.system.camera.CameraApi;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraDelegate;
import com.garrobex.camera.util.Logger;

public class CameraOpener implements CameraListeners.ParameterChangeCallback, Runnable {
    private final CameraApi cameraDriver;
    private final Handler handler;
    private final CameraListeners.ParameterChangeCallback listener;

    private OpenState state = OpenState.IDLE;
    private String cameraId;
    /**
     * retryCount counts attempts made since the last open from IDLE; errorCode keeps the latest
     * failure code so that cancel can report it.
     */
    private int retryCount;
    private int errorCode;

    public CameraOpener(final CameraApi driver, final Handler handler,
                 final CameraListeners.ParameterChangeCallback callback) {

        this.listener = callback;
        this.cameraDriver = driver;
        this.handler = handler;
        this.retryCount = 0;
    }

    public void open(String cameraId) {
        Logger.noOpLog("CO", "open " + state);
        if (state == OpenState.IDLE) {
            this.retryCount = 0;
            this.cameraId = cameraId;
            this.errorCode = 0;
            setState(OpenState.OPENING);
        } else {
            Logger.warn("CO", "open from " + state);
        }
        // When open is called while not IDLE, the state and stored cameraId stay as they were, but
        // another attempt is still made with the id just passed.
        attemptOpen(cameraId);
    }

    private void setState(final OpenState opening) {
        if (opening != this.state) {
            Logger.verbose("CO", "setState " + state + " -> " + opening);
            switch (opening) {
                // Returning to IDLE resets the attempt counter, so the next open starts from zero.
                case IDLE:
                    this.retryCount = 0;
                    break;
            }
            this.state = opening;
        }
    }

    private void attemptOpen(String cameraId) {
        // Counted before the driver call, so the first attempt leaves retryCount at 1.
        ++retryCount;
        cameraDriver.open(cameraId, handler, this);
    }

    public void cancel() {
        Logger.noOpLog("CO", "cancel " + state);
        // While an attempt is in flight, cancel only marks CANCELLING, so the driver's next
        // failure is reported at once. A pending retry is dropped by leaving RETRY_ON_TIMER, which
        // makes the delayed run do nothing, and the last failure is reported immediately.
        switch (state) {
            case OPENING:
                setState(OpenState.CANCELLING);
                break;
            case RETRY_ON_TIMER:
                setState(OpenState.IDLE);
                this.listener.onCameraOpenFailure(cameraId, errorCode);
                break;
        }
    }

    @Override
    public void onCameraOpened(final CameraDelegate camera) {
        Logger.noOpLog("CO", "onCameraOpened " + state);
        // Forwarded even when CANCELLING, and before the state returns to IDLE.
        this.listener.onCameraOpened(camera);
        setState(OpenState.IDLE);
    }

    @Override
    public void onCameraAlreadyOpened(final String device) {
        Logger.noOpLog("CO", "onCameraAlreadyOpened " + state);
        setState(OpenState.IDLE);
        this.listener.onCameraAlreadyOpened(device);
    }

    @Override
    public void onCameraDisconnected(final String device) {
        Logger.noOpLog("CO", "onCameraDisconnected " + state);
        setState(OpenState.IDLE);
        this.listener.onCameraDisconnected(device);
    }

    @Override
    public void onCameraServerDied(final String device) {
        Logger.noOpLog("CO", "onCameraServerDied " + state);
        // The only driver callback here that leaves the state unchanged.
        listener.onCameraServerDied(device);
    }

    @Override
    public void onCameraUnavailable(final String device) {
        Logger.noOpLog("CO", "onCameraUnAvailable " + state);
        setState(OpenState.IDLE);
        listener.onCameraUnavailable(device);
    }

    @Override
    public void onCameraDisabled(final String device) {
        Logger.noOpLog("CO", "onCameraDisabled " + state);
        setState(OpenState.IDLE);
        listener.onCameraDisabled(device);
    }

    @Override
    public void onCameraOpenFailure(final String device, final int errorCode) {
        this.errorCode = errorCode;
        // Trace for one open: failures at retryCount 1 to 4 each schedule a retry, while the fifth
        // failure, or any failure after cancel, goes to the listener. So one open makes at most
        // five attempts.
        if ((retryCount < 5) && (state != OpenState.CANCELLING)) {
            Logger.noOpLog("CO", "onCameraOpenFailure " + state + " error: " + errorCode);
            setState(OpenState.RETRY_ON_TIMER);
            handler.postDelayed(this, 350);
        } else {
            setState(OpenState.IDLE);
            this.listener.onCameraOpenFailure(device, errorCode);
        }
    }

    @Override
    public void run() {
        // The state check lets a cancel or a terminal callback that arrived during the 350 ms wait
        // stop the retry.
        if (state == OpenState.RETRY_ON_TIMER) {
            setState(OpenState.OPENING);
            attemptOpen(cameraId);
        }
    }

    enum OpenState {
        IDLE,
        OPENING,
        RETRY_ON_TIMER,
        CANCELLING
    }
}
