/*
 * Tracks camera auto-focus state from the legacy Camera callbacks and from the host's focus start,
 * cancel and mode changes. Each state becomes a FocusState posted to a listener on its Handler.
 * Every path runs through handleAfState, which stores the last state as the focus position in the
 * shared DefaultSettings. It posts only when the state changes, and only between onReady and
 * onReleased. A single-shot focus start can switch the flash off through the host, and the done
 * flag puts the previous flash mode back once, on the first of onAutoFocus or onFocusCancelled.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.os.Handler;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.impl.LifecycleListeners;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

/**
 * Monitors auto-focus status updates
 */
public class AutoFocusHandler implements Camera.AutoFocusCallback,
        Camera.AutoFocusMoveCallback, LifecycleListeners.StateListener {

    /**
     * Sentinel stored as the focus position; it differs from every state 1 to 7, so the first real
     * state after a reset is always posted.
     */
    private static final int AF_STATE_UNSET = -100;
    private static final int FOCUS_STATE_INACTIVE = 1;
    private static final int FOCUS_STATE_CAF_SCANNING = 2;
    private static final int FOCUS_STATE_CAF_FOCUSED = 3;
    private static final int FOCUS_STATE_CAF_UNFOCUSED = 4;
    private static final int FOCUS_STATE_SAF_SCANNING = 5;
    private static final int FOCUS_STATE_SAF_FOCUSED = 6;
    private static final int FOCUS_STATE_SAF_UNFOCUSED = 7;

    private final DefaultSettings settings;
    private final CommandHandler host;

    private Handler handler = null;
    private CameraListeners.FocusCallback listener = null;

    private boolean focusMode;
    /**
     * False only while the flash has been switched off for a focus and not yet restored.
     */
    private boolean done;
    /**
     * Gate for handleAfState: states are stored and posted only while this is true.
     */
    private boolean pending;
    /**
     * Set by onFocusStarted; onFocusCancelled reads it to choose CAF_SCANNING and then clears it.
     */
    private boolean started;

    AutoFocusHandler(CommandHandler host) {
        this.host = host;
        this.settings = host.getCommandState();
        // reset leaves pending false, so no state is posted until onReady.
        reset();
    }

    void reset() {
        handler = null;
        listener = null;
        started = false;
        clearPending();
    }

    @Override
    public void onReady() {
        // Opens the gate; markDone keeps a flash revert left over from before from running
        // afterwards.
        pending = true;
        markDone();
    }

    @Override
    public void onReleased() {
        clearPending();
    }

    private void clearPending() {
        pending = false;
        markDone();
    }

    /**
     * Marks the completion of one operation.
     */
    void markDone() {
        done = true;
    }

    void setListener(Handler handler,
                     CameraListeners.FocusCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    boolean isStarted() {
        return started;
    }

    @Override
    public void onAutoFocusMoving(boolean moving, Camera camera) {

        CameraLog.logVerbose("FCH", "onAutoFocusMoving : " + moving);

        if (!focusMode) {
            CameraLog.logWarning("FCH", "onAutoFocusMoving focus mode not matched");
        }

        handleAfState(moving ? FOCUS_STATE_CAF_SCANNING : FOCUS_STATE_CAF_FOCUSED);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        CameraLog.logVerbose("FCH", "onAutoFocus : " + success);

        handleAfState(success ? FOCUS_STATE_SAF_FOCUSED : FOCUS_STATE_SAF_UNFOCUSED);

        // The first completion after a start that switched the flash off restores it; later calls
        // skip this because done is then true.
        if (!done) {
            revertAfAssist();
            done = true;
        }
    }

    void applyFocusMode(boolean continuous) {

        CameraLog.logVerbose("FCH", "onFocusModeChanged : "
                + (continuous ? "continuous" : "non-continuous"));

        focusMode = continuous;
        // Resetting the position first makes the next state differ from it, so that state is
        // posted even if it equals the previous one.
        settings.setFocusPosition(AF_STATE_UNSET);

        handleAfState(continuous ? FOCUS_STATE_CAF_SCANNING : FOCUS_STATE_INACTIVE);
    }

    boolean isContinuous() {
        return focusMode;
    }

    void onFocusStarted(boolean continuous, boolean afAssistHandled) {

        CameraLog.logVerbose("FCH", "onAutoFocusStarted : "
                + (continuous ? "continuous" : "non-continuous"));

        started = true;
        settings.setFocusPosition(AF_STATE_UNSET);

        // A continuous start posts no state here.
        if(!continuous) {
            handleAfState(FOCUS_STATE_SAF_SCANNING);
        }

        // When the caller has already handled the AF assist, done stays true and the flash is left
        // alone; otherwise the flash goes off until onAutoFocus or onFocusCancelled restores it.
        done = afAssistHandled;
        if (!done) {
            applyAfAssistOff();
        }
    }

    void onFocusCancelled(boolean continuous) {

        CameraLog.logVerbose("FCH", "onAutoFocusCancelled : "
                + (continuous ? "continuous" : "non-continuous"));

        int osd = settings.getFocusPosition();
        boolean needsFlash = started;
        started = false;
        settings.setFocusPosition(AF_STATE_UNSET);

        int af;
        // Example: continuous with last state SAF_FOCUSED (6) gives CAF_FOCUSED (3). Last state
        // CAF_FOCUSED (3) with no start gives 3 again, which is posted because the position was
        // just reset to -100. A non-continuous cancel always goes to INACTIVE.
        if (continuous) {
            if (osd == FOCUS_STATE_SAF_FOCUSED) {
                af = FOCUS_STATE_CAF_FOCUSED;
            } else if (osd == FOCUS_STATE_SAF_UNFOCUSED) {
                af = FOCUS_STATE_CAF_UNFOCUSED;
            } else {
                af = needsFlash ? FOCUS_STATE_CAF_SCANNING : osd;
            }
        } else {
            af = FOCUS_STATE_INACTIVE;
        }

        handleAfState(af);

        if (!done) {
            revertAfAssist();
            done = true;
        }
    }

    void handleAfState(int af) {

        // Unknown values still pass this check and are stored; the switch below only logs them.
        if(!pending || (af == settings.getFocusPosition())) {
            return;
        }

        settings.setFocusPosition(af);

        switch (af) {
            case FOCUS_STATE_INACTIVE:
            case FOCUS_STATE_CAF_SCANNING:
            case FOCUS_STATE_CAF_FOCUSED:
            case FOCUS_STATE_CAF_UNFOCUSED:
            case FOCUS_STATE_SAF_SCANNING:
            case FOCUS_STATE_SAF_FOCUSED:
            case FOCUS_STATE_SAF_UNFOCUSED:
                postFocusState(toFocusState(af));
                break;
            default:
                CameraLog.logWarning("FCH", "handleAfState: unknown state : " + af);
                break;
        }
    }

    private static CameraListeners.FocusState toFocusState(int af) {
        CameraListeners.FocusState state;
        switch (af) {
            case FOCUS_STATE_INACTIVE:
                state = CameraListeners.FocusState.INACTIVE;
                break;
            case FOCUS_STATE_CAF_SCANNING:
                state = CameraListeners.FocusState.CAF_SCANNING;
                break;
            case FOCUS_STATE_CAF_FOCUSED:
                state = CameraListeners.FocusState.CAF_FOCUSED;
                break;
            case FOCUS_STATE_CAF_UNFOCUSED:
                state = CameraListeners.FocusState.CAF_UNFOCUSED;
                break;
            case FOCUS_STATE_SAF_SCANNING:
                state = CameraListeners.FocusState.SAF_SCANNING;
                break;
            case FOCUS_STATE_SAF_FOCUSED:
                state = CameraListeners.FocusState.SAF_FOCUSED;
                break;
            case FOCUS_STATE_SAF_UNFOCUSED:
                state = CameraListeners.FocusState.SAF_UNFOCUSED;
                break;
            default:
                state = CameraListeners.FocusState.INACTIVE;
                break;
        }
        return state;
    }

    private void applyAfAssistOff() {
        Camera.Parameters parameters = host.getParameters();
        host.applyFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF, "disableAfAssist");
        host.applyParameters(parameters, false);
        CommandHandler.noOp();
    }

    private void revertAfAssist() {
        final String oldMode = host.describeSettings();
        // With no mode to restore, the flash stays as applyAfAssistOff left it; the caller still
        // sets done.
        if(oldMode == null) {
            CameraLog.logWarning("FCH", "af-assist cannot revert Flash => null");
            return;
        }
        Camera.Parameters parameters = host.getParameters();
        host.applyFlashMode(parameters, oldMode, "revertAfAssist");
        host.applyParameters(parameters, false);
        CommandHandler.noOp();
    }

    private void postFocusState(final CameraListeners.FocusState state) {

        CameraLog.logVerbose("FCH", "postFocusState: " + state);

        // Without both a handler and a listener the state is dropped, though it has already been
        // stored.
        if ((listener == null) || (handler == null)) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // The listener field is read when the runnable runs, so a later reset or
                // setListener changes the target; a null from guard skips delivery.
                CameraListeners.FocusCallback fch = host.guard(listener);
                if(fch != null) {
                    fch.onFocusStateChanged(state);
                }
            }
        });
    }
}
