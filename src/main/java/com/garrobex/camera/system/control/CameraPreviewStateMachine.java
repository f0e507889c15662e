/*
 * Tracks the camera's open, preview and capture lifecycle as one enum state, and turns client
 * requests (start, stop, restart, restart preview) and camera callbacks (opened, settings applied,
 * preview starting/started/stopped/failed, capture started/done, stopped) into transitions. A
 * request that arrives while an asynchronous step is in flight is not carried out at once. Instead
 * it is folded into a deferred state such as STOP_WHEN_OPEN or RESTART_AFTER_CAPTURE, and the
 * matching callback later acts on it. Side effects go out through the listener's openCamera,
 * closeCamera, applySettings and restartPreview, all called while this object's monitor is held.
 * Each public method that changes state is synchronized and records its name in lastAction for the
 * transition log.
 */
package com.garrobex.camera.system.control;

import com.garrobex.camera.util.Logger;

import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.*;

public class CameraPreviewStateMachine {

    private static final String TAG = "CPSM";

    /**
     * May be null. Every call on it is guarded, so transitions still happen without actions,
     * except that applySettings then counts as failed.
     */
    private final CameraStateListener listener;
    private CameraPreviewState state = CameraPreviewState.CLOSED;
    /**
     * Only used in setState's log line, to show which request or callback caused a transition.
     */
    private String lastAction;

    public CameraPreviewStateMachine(CameraStateListener listener) {
        this.listener = listener;
    }

    /**
     * From CLOSED this opens the camera. Where a stop is pending, it cancels or converts that
     * stop: STOP_WHEN_OPEN goes back to OPENING, and STOP_WHEN_READY becomes RESTART_WHEN_READY,
     * so the camera is closed and reopened once the preview reports in. Other states, including
     * OPENING and READY, are logged and ignored.
     */
    public synchronized void requestStart() {
        lastAction = "start";
        switch (state) {
            case CLOSED:
                setState(OPENING);
                if (listener != null) {
                    listener.openCamera();
                }
                break;
            case STOP_WHEN_OPEN:
                // openCamera is not called again, because the earlier open is still in flight and
                // its onCameraOpened will arrive in OPENING.
                setState(OPENING);
                break;
            case STOP_WHEN_READY:
                setState(RESTART_WHEN_READY);
                break;
            // A close is already under way or queued. RESTART makes onCameraStopped reopen the
            // camera once the close finishes; a close queued behind a capture waits for it.
            case STOPPING:
                setState(RESTART);
                break;
            case STOP_AFTER_CAPTURE:
                setState(RESTART_AFTER_CAPTURE);
                break;
            default:
                Logger.noOpLog(TAG, "shouldStart wrong state: " + state);
                break;
        }
    }

    /**
     * Closes the camera at once from READY, APPLYING_SETTINGS or PREPARING_PREVIEW. While an open,
     * a preview start or a capture is in flight, the stop is parked in STOP_WHEN_OPEN,
     * STOP_WHEN_READY or STOP_AFTER_CAPTURE, and onCameraOpened, the preview callbacks or
     * onCaptureDone carry it out.
     */
    public synchronized void requestStop() {
        lastAction = "stop";
        switch (state) {
            case RESTART:
                // closeCamera was already issued for RESTART, so only the pending reopen is
                // dropped; onCameraStopped will then end in CLOSED.
                setState(STOPPING);
                break;
            case OPENING:
            case RESTART_WHEN_OPEN:
                setState(STOP_WHEN_OPEN);
                break;
            case STARTING_PREVIEW:
            case RESTARTING_PREVIEW:
            case RESTART_WHEN_READY:
            case RESTART_PREVIEW_WHEN_READY:
                setState(STOP_WHEN_READY);
                break;
            case READY:
            case APPLYING_SETTINGS:
            case PREPARING_PREVIEW:
                setState(STOPPING);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case CAPTURING:
            case RESTART_AFTER_CAPTURE:
            case RESTART_PREVIEW_AFTER_CAPTURE:
                setState(STOP_AFTER_CAPTURE);
                break;
            default:
                Logger.noOpLog(TAG, "shouldStop wrong state: " + state);
                break;
        }
    }

    /**
     * A restart is a close followed by an open. The RESTART state is what makes onCameraStopped
     * call openCamera again. From CLOSED it behaves like requestStart.
     */
    public synchronized void requestRestart() {
        lastAction = "restart";
        switch (state) {
            case STOPPING:
                setState(RESTART);
                break;
            case STOP_AFTER_CAPTURE:
                setState(RESTART_AFTER_CAPTURE);
                break;
            case CLOSED:
                setState(OPENING);
                if (listener != null) {
                    listener.openCamera();
                }
                break;
            case STOP_WHEN_OPEN:
            case OPENING:
                // From STOP_WHEN_OPEN the pending stop is upgraded, so onCameraOpened closes the
                // camera and onCameraStopped reopens it.
                setState(RESTART_WHEN_OPEN);
                break;
            case STOP_WHEN_READY:
            case STARTING_PREVIEW:
            case RESTARTING_PREVIEW:
            case RESTART_PREVIEW_WHEN_READY:
                setState(RESTART_WHEN_READY);
                break;
            case READY:
            case APPLYING_SETTINGS:
            case PREPARING_PREVIEW:
                setState(RESTART);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case CAPTURING:
            case RESTART_PREVIEW_AFTER_CAPTURE:
                setState(RESTART_AFTER_CAPTURE);
                break;
            default:
                Logger.noOpLog(TAG, "shouldRestart wrong state: " + state);
                break;
        }
    }

    /**
     * Only READY restarts the preview immediately. STARTING_PREVIEW and CAPTURING defer it to
     * onPreviewStarted and onCaptureDone. Any other state, including a closed camera, is ignored.
     */
    public synchronized void requestRestartPreview() {
        lastAction = "restartPreview";
        switch (state) {
            case READY:
                setState(RESTARTING_PREVIEW);
                if (listener != null) {
                    listener.restartPreview();
                }
                break;
            case STARTING_PREVIEW:
                setState(RESTART_PREVIEW_WHEN_READY);
                break;
            case CAPTURING:
                setState(RESTART_PREVIEW_AFTER_CAPTURE);
                break;
            default:
                Logger.noOpLog(TAG, "shouldRestartPreview wrong state: " + state);
                break;
        }
    }

    /**
     * Normally OPENING moves to APPLYING_SETTINGS and waits for onSettingsApplied. If a stop or
     * restart was requested during the open, the newly opened camera is closed straight away.
     */
    public synchronized void onCameraOpened() {
        lastAction = "cameraOpened";
        switch (state) {
            case STOP_WHEN_OPEN:
                setState(STOPPING);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case OPENING:
                setState(APPLYING_SETTINGS);
                break;
            case RESTART_WHEN_OPEN:
                setState(RESTART);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            default:
                Logger.warn(TAG, "onCameraOpened wrong state: " + state);
                break;
        }
    }

    /**
     * Only in APPLYING_SETTINGS: the state moves to PREPARING_PREVIEW and the listener is asked to
     * apply settings. If that returns false, or there is no listener, the state goes back to
     * APPLYING_SETTINGS so a later call can try again. The switch has no default, so other states
     * pass silently.
     */
    public synchronized void onSettingsApplied() {
        lastAction = "settingsApplied";
        switch (state) {
            case APPLYING_SETTINGS:
                // The state is set before applySettings, so a same-thread callback from inside it
                // (synchronized is re-entrant) already sees PREPARING_PREVIEW.
                setState(PREPARING_PREVIEW);
                boolean setupOk = (listener != null);
                if (listener != null) {
                    setupOk = listener.applySettings();
                }
                if (!setupOk) {
                    Logger.warn(TAG, "onSettingsApplied revert state");
                    setState(APPLYING_SETTINGS);
                }
                break;
        }
    }

    /**
     * Marks the preview as starting from any state that can begin a preview.
     */
    public synchronized void onPreviewStarting() {
        lastAction = "previewStarting";
        switch (state) {
            case STOP_WHEN_READY:
                // The pending stop is kept, so onPreviewStarted, onPreviewStopped or
                // onPreviewFailed can still close the camera.
                break;
            case READY:
            case APPLYING_SETTINGS:
            case PREPARING_PREVIEW:
            case RESTARTING_PREVIEW:
                setState(STARTING_PREVIEW);
                break;
            default:
                Logger.warn(TAG, "onPreviewStarting wrong state: " + state);
                break;
        }
    }

    /**
     * STARTING_PREVIEW completes to READY. The other handled states carry out the request that was
     * deferred while the preview was starting.
     */
    public synchronized void onPreviewStarted() {
        lastAction = "previewStarted";
        switch (state) {
            case STARTING_PREVIEW:
                setState(READY);
                break;
            case STOP_WHEN_READY:
                setState(STOPPING);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case RESTART_WHEN_READY:
                setState(RESTART);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case RESTART_PREVIEW_WHEN_READY:
                setState(RESTARTING_PREVIEW);
                if (listener != null) {
                    listener.restartPreview();
                }
                break;
            default:
                Logger.warn(TAG, "onPreviewStarted wrong state: " + state);
                break;
        }
    }

    /**
     * A preview stop during a preview restart goes to PREPARING_PREVIEW and reapplies settings.
     * The close-type states call closeCamera, which for STOPPING, STOP_AFTER_CAPTURE and RESTART
     * repeats a close already requested.
     */
    public synchronized void onPreviewStopped() {
        lastAction = "previewStopped";
        switch (state) {
            case RESTARTING_PREVIEW:
            case RESTART_PREVIEW_WHEN_READY:
                // Saved so that a failed applySettings restores exactly RESTARTING_PREVIEW or
                // RESTART_PREVIEW_WHEN_READY rather than a fixed state.
                CameraPreviewState currentState = state;
                setState(PREPARING_PREVIEW);
                boolean setupOk = (listener != null);
                if (listener != null) {
                    setupOk = listener.applySettings();
                }
                if (!setupOk) {
                    Logger.warn(TAG, "onPreviewStopped revert state");
                    setState(currentState);
                }
                break;
            case STOP_WHEN_READY:
                // No break: after becoming STOPPING, control falls through to the shared
                // closeCamera call below.
                setState(STOPPING);
            case STOPPING:
            case STOP_AFTER_CAPTURE:
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case RESTART_WHEN_READY:
                // No break: after becoming RESTART, control falls through to closeCamera, and
                // onCameraStopped will then reopen.
                setState(RESTART);
            case RESTART:
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            default:
                Logger.warn(TAG, "onPreviewStopped wrong state: " + state);
                break;
        }
    }

    /**
     * A failed open returns to CLOSED from every state waiting on that open, dropping any pending
     * restart, so a new requestStart is needed.
     */
    public synchronized void onCameraStartFailed() {
        lastAction = "startFailed";
        switch (state) {
            case OPENING:
            case RESTART_WHEN_OPEN:
            case STOP_WHEN_OPEN:
                setState(CLOSED);
                break;
            default:
                Logger.warn(TAG, "onCameraStartFailed wrong state: " + state);
                break;
        }
    }

    /**
     * With stopTimeout set, the state becomes CLOSED from any state, skipping the reopen a RESTART
     * would otherwise do.
     */
    public synchronized void onCameraStopped(boolean stopTimeout) {
        lastAction = "cameraStopped";
        if (stopTimeout) {
            setState(CLOSED);
            return;
        }
        switch (state) {
            case STOPPING:
            case STOP_AFTER_CAPTURE:
                setState(CLOSED);
                break;
            case RESTART:
                setState(OPENING);
                if (listener != null) {
                    listener.openCamera();
                }
                break;
            default:
                Logger.warn(TAG, "onCameraStopped wrong state: " + state);
                break;
        }
    }

    /**
     * A preview failure is recovered by a full close and reopen (RESTART). If a stop was pending,
     * the camera is only closed.
     */
    public synchronized void onPreviewFailed() {
        lastAction = "previewFailed";
        switch (state) {
            case STARTING_PREVIEW:
            case RESTARTING_PREVIEW:
            case RESTART_WHEN_READY:
            case RESTART_PREVIEW_WHEN_READY:
                setState(RESTART);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case STOP_WHEN_READY:
                setState(STOPPING);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            default:
                Logger.warn(TAG, "onPreviewFailed wrong state: " + state);
                break;
        }
    }

    /**
     * True only in READY. CAPTURING and the preview-restart states count as not ready.
     */
    public boolean isReady() {
        return state == READY;
    }

    /**
     * A capture may start only from READY; everywhere else it is logged and the state is
     * unchanged.
     */
    public synchronized void onCaptureStarted() {
        lastAction = "captureStarted";
        switch (state) {
            case READY:
                setState(CAPTURING);
                break;
            default:
                Logger.warn(TAG, "onCaptureStarted wrong state: " + state);
                break;
        }
    }

    /**
     * Returns to READY, or carries out the restart, preview restart or stop that was requested
     * while the capture ran.
     */
    public synchronized void onCaptureDone() {
        lastAction = "captureDone";
        switch (state) {
            case CAPTURING:
                setState(READY);
                break;
            case RESTART_PREVIEW_AFTER_CAPTURE:
                setState(RESTARTING_PREVIEW);
                if (listener != null) {
                    listener.restartPreview();
                }
                break;
            case RESTART_AFTER_CAPTURE:
                setState(RESTART);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            case STOP_AFTER_CAPTURE:
                setState(STOPPING);
                if (listener != null) {
                    listener.closeCamera();
                }
                break;
            default:
                Logger.warn(TAG, "onCaptureDone wrong state: " + state);
                break;
        }
    }

    /**
     * Logs every requested transition, including ones to the same state, before the equality
     * check.
     */
    void setState(CameraPreviewState newState) {
        Logger.info(TAG, String.format("4289520 action: %s state: %s->%s",
                lastAction, state, newState));
        if (newState == state) {
            return;
        }
        state = newState;
    }

    public CameraPreviewState getState() {
        return state;
    }

    /**
     * The parameter shadows the field, so the comparison is against this.state.
     */
    public boolean isState(CameraPreviewState state) {
        return state == this.state;
    }

    /**
     * applySettings reports whether setup succeeded. On false the machine returns to the state it
     * held before the call.
     */
    protected interface CameraStateListener {

        void closeCamera();

        void openCamera();

        boolean applySettings();

        void restartPreview();
    }

    /**
     * States ending in WHEN_OPEN, WHEN_READY or AFTER_CAPTURE hold a request that is deferred
     * until the open, the preview start or the capture finishes.
     */
    public enum CameraPreviewState {

        CLOSED, OPENING, STOP_WHEN_OPEN, RESTART_WHEN_OPEN, APPLYING_SETTINGS,
        STARTING_PREVIEW, STOP_WHEN_READY, RESTART_WHEN_READY, RESTART_PREVIEW_WHEN_READY,
        READY, STOPPING, RESTART,
        CAPTURING, STOP_AFTER_CAPTURE, RESTART_AFTER_CAPTURE,
        RESTARTING_PREVIEW, PREPARING_PREVIEW, RESTART_PREVIEW_AFTER_CAPTURE
    }
}
