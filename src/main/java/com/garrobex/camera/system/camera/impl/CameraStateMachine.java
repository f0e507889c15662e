/*
 * Tracks the camera lifecycle as a single power-of-two state value guarded by this object's
 * monitor, plus a separate phase number guarded by stateLock. setState stores a new value, posts a
 * change callback when one is registered, and wakes threads blocked in waitForStates. The is*
 * predicates compare numerically, so they rely on the states being ordered from unopened (1) to
 * streaming started (32). waitForStates lets another thread, such as TaskScheduler, block briefly
 * until the state falls within a mask.
 */
package com.garrobex.camera.system.camera.impl;

import android.os.Handler;
import android.os.SystemClock;

import com.garrobex.camera.system.camera.CameraListeners.CameraState;
import com.garrobex.camera.system.camera.CameraListeners.StatusCallback;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

public class CameraStateMachine {
    /**
     * Guards only phase. State and the wait/notify in waitForStateCheck use this object's monitor
     * instead, so phase calls never block behind state waiters.
     */
    private Object      stateLock = new Object();

    // state bits: 1 unopened, 2 opened, 4 settings applied, 8 preview prepared,
    // 16 preview started, 32 preview streaming started
    private int         state = 1;
    /**
     * Starts at 1 and is reset to 1; only the values 2 and 4 have dedicated checks.
     */
    private int         phase = 1;

    private Handler     handler;
    private StatusCallback stateCallback;

    public synchronized boolean isOpened() {
        return state >= 2;
    }

    public synchronized boolean isSettingsApplied() {
        return state >= 4;
    }

    public synchronized boolean isPreviewPrepared() {
        return state >= 8;
    }

    public synchronized boolean isPreviewStarted() {
        return state >= 16;
    }

    /**
     * True for PREVIEW_STARTED (16) but false once the state reaches PREVIEW_STREAMING_STARTED
     * (32).
     */
    public synchronized boolean isStreaming() {
        return state >= 16 && state < 32;
    }

    public synchronized void setState(int state) {
        CameraLog.logInfo("CSM", "setState state = "+stateNameOf(state));
        // The callback is posted before the field changes but runs later on the handler thread,
        // carrying the new value. notifyAll below runs even when the state is unchanged, which
        // still wakes a waiter and uses up its one retry.
        if (this.state != state) {
            notifyState(state);
            this.state = state;
        }
        notifyAll();
    }

    public synchronized int getState() {
        return state;
    }

    public boolean waitForStates(int states) {
        CameraLog.logDebug("CSM", "waitForStates states = "+stateNameOf(states));
        // Accepts any state whose bit is in the mask; for example, states 2|4 = 6 accepts OPENED
        // or SETTINGS_APPLIED. It waits at most once, for 2500 ms, and returns false on timeout or
        // interrupt.
        return waitForStateCheck(1, states, 2500L, 1);
    }

    // stateCheck: 1 all bits within states, 2 no bit of states, 3 any bit below states, 4 any bit at or above states
    private boolean waitForStateCheck(int stateCheck, int states, long timeout, int retryCount) {
        boolean success = true;
        // Used only to log whether an interrupt came after the deadline.
        long endTime = SystemClock.uptimeMillis()+timeout;
        synchronized (this) {
            int retries = 0;
            do {
                switch (stateCheck) {
                case 1:
                    // Example: with states 6, state 4 gives 4|6 = 6, a success; state 8 gives 14,
                    // so the loop keeps waiting.
                    if ((state | states) == states)
                        return success;
                    break;
                case 2:
                    if ((state & states) == 0)
                        return success;
                    break;
                case 3:
                    // With a single-bit states value such as 8, the mask is 7, so state 1, 2 or 4
                    // passes.
                    if ((state & (states-1)) != 0)
                        return success;
                    break;
                case 4:
                    if ((state & negateMask(states)) != 0)
                        return success;
                    break;
                default:
                    CameraLog.logWarning("CSM", "waitForStateCheckSucceeded unknown state check:" + stateCheck);
                    break;
                }
                // With retryCount 1 the condition is checked at most twice: once now and once
                // after a single wait, whether that wait ended by notifyAll or by timeout.
                if (retries >= retryCount) {
                    CameraLog.logWarning("CSM", "waitForStateCheckSucceeded exceed max-retry:" + retries);
                    success = false;
                    break;
                }
                try {
                    // Any setState call ends this wait early, even if the new state still doesn't
                    // match; the check then runs once more and gives up.
                    this.wait(timeout);
                    CameraLog.logWarning("CSM", "waitForStateCheckSucceeded wake-up");
                    retries += 1;
                }
                catch (InterruptedException ex) {
                    if (SystemClock.uptimeMillis() > endTime) {
                        CameraLog.logWarning("CSM", "waitForStateCheckSucceeded timeout");
                    }
                    success = false;
                    break;
                }
            } while (true);
        }
        return success;
    }

    public static int negateMask(int states) {
        // Selects the bits at or above a single-bit states value: negateMask(16) = ~15, so states
        // 16 and 32 pass and 8 does not.
        return ~(states-1);
    }

    public String getStateName() {
        return stateNameOf(getState());
    }

    private static String stateNameOf(int state) {
        String result;
        switch (state) {
            case 1:
                result = "UNOPENED";
                break;
            case 2:
                result = "OPENED";
                break;
            case 4:
                result = "SETTINGS_APPLIED";
                break;
            case 8:
                result = "PREVIEW_PREPARED";
                break;
            case 16:
                result = "PREVIEW_STARTED";
                break;
            case 32:
                result = "PREVIEW_STREAMING_STARTED";
                break;
            default:
                // Masks that combine several states land here; for example, 6 is logged as 110.
                result = Integer.toBinaryString(state);
                break;
        }
        return result;
    }

    private void notifyState(final int state) {
        // Posts only when both handler and callback are set. The callback is read again when the
        // runnable runs on the handler thread.
        if ((handler != null) && (stateCallback != null)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateCallback != null)
                        stateCallback.onStateChanged(toCameraState(state));
                }
            });
        }
    }

    private static CameraState toCameraState(int state) {
        switch (state) {
            case 1:
                return CameraState.UNOPENED;
            case 2:
                return CameraState.OPENED;
            case 4:
                return CameraState.SETTINGS_APPLIED;
            case 8:
                return CameraState.PREVIEW_PREPARED;
            case 16:
                return CameraState.PREVIEW_STARTED;
            case 32:
                return CameraState.PREVIEW_STREAMING_STARTED;
            default:
                // Any combined or unknown value, such as 6, maps to UNKNOWN.
                return CameraState.UNKNOWN;
        }
    }

    public boolean isPhaseTwo() {
        boolean result;
        synchronized (stateLock) {
            result = phase == 2;
        }
        return result;
    }

    public boolean isPhaseFour() {
        boolean result;
        synchronized (stateLock) {
            result = phase == 4;
        }
        return result;
    }

    public void setPhase(int phase) {
        synchronized (stateLock) {
            this.phase = phase;
        }
    }

    public int  getPhase() {
        synchronized (stateLock) {
            return phase;
        }
    }

    public void resetPhase() {
        synchronized (stateLock) {
            phase = 1;
        }
    }
}
