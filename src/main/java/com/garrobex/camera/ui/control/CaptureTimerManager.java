/*
 * Turns the self-timer controller's countdown and capture callbacks into a three-state machine
 * (IDLE, TIMER_WAITING, CAPTURING) and passes timer ticks, capture-button enablement and capture
 * progress to the registered TimerListeners. A countdown start moves to waiting. A capture start
 * moves to capturing and disables the button, and a capture finish returns to idle and enables it
 * again. A focus-shown event or a cancel also drops back to idle. Each finished capture also feeds
 * a rapid-capture counter that can call the single RapidCaptureListener.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.application.capture.TimerCaptureController;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * tracks the state of the capture timer, and provides events to update the UI
 */
public class CaptureTimerManager extends ListenerRegistry<CaptureTimerManager.TimerListener> implements TimerCaptureController.CountdownListener, CameraController.FocusListener {


    public interface TimerListener {
        void onTimerUpdate(int value);
        void onCaptureButtonEnabledChanged(boolean enabled);
        void onCaptureProgress();
    }

    public interface RapidCaptureListener {
        void onRapidCaptureDetected();
    }

    public enum TimerState {
        IDLE,
        TIMER_WAITING,
        CAPTURING
    }

    private TimerState state = TimerState.IDLE;
    /**
     * Last tick value passed to listeners; it changes only while waiting, and a cancel sends
     * listeners 0 without clearing it.
     */
    private int timerValue;

    /**
     * System.nanoTime() of the previous finished capture; 0 means no capture has finished yet.
     */
    private long lastCaptureTime;
    /**
     * Consecutive finish-to-finish gaps under 1.5 s since the last notification or reset.
     */
    private int rapidCaptureCount;

    private RapidCaptureListener rapidListener;

    public boolean isTimerWaiting() {
        return state == TimerState.TIMER_WAITING;
    }

    @Override
    public void onCountdownStart() {
        setState(TimerState.TIMER_WAITING);
    }

    @Override
    public void onCaptureStarted(Capture Capture) {
        // The button is disabled here and enabled again only in onCaptureFinished, so a cancel
        // during capture leaves it disabled.
        setState(TimerState.CAPTURING);
        for(TimerListener ls : listeners) {
            if (ls != null) {
                ls.onCaptureButtonEnabledChanged(false);
            }
        }
    }

    @Override
    public void onCaptureCompleted(Capture Capture) {
        for(TimerListener ls : listeners) {
            if (ls != null) {
                ls.onCaptureProgress();
            }
        }
    }

    @Override
    public void onCaptureFinished(Capture Capture) {
        setState(TimerState.IDLE);
        for(TimerListener ls : listeners) {
            if (ls != null) {
                ls.onCaptureButtonEnabledChanged(true);
            }
        }
        trackCaptureRate();
    }

    @Override
    public void onCountdownTick(int value) {
        // we might have canceled, and some ticks came through
        if (state == TimerState.TIMER_WAITING) {
            timerValue = value;
            for(TimerListener ls : listeners) {
                if (ls != null) {
                    ls.onTimerUpdate(timerValue);
                }
            }
        }
    }

    /**
     * Only the state changes here; no listener is told, so the button and timer display keep their
     * last values.
     */
    @Override
    public void onFocusShown() {
        // reset the state
        setState(TimerState.IDLE);
    }

    @Override
    public void onFocusHidden() {
    }

    /**
     * Fires on the third finish in a row whose gaps are each under 1.5 s. Finishes at 0 s, 1 s and
     * 2 s raise the count to 1 and then 2, so the listener is called and the count restarts at 0.
     * A gap of 1.5 s or more resets the count. The timestamp is updated on every call, so each gap
     * is measured from the previous finish.
     */
    private void trackCaptureRate() {
        if (lastCaptureTime != 0) {
            long currentTime = System.nanoTime();
            // count consecutive captures less than 1.5s apart
            if (currentTime - lastCaptureTime < 1500000000L) { // 1500 milliseconds
                rapidCaptureCount++;
                if (rapidCaptureCount >= 2) {
                    // notify after repeated rapid captures
                    if (rapidListener != null) {
                        rapidListener.onRapidCaptureDetected();
                    }
                    rapidCaptureCount = 0;
                }
            } else {
                rapidCaptureCount  = 0;
            }
            lastCaptureTime = currentTime;
        } else {
            lastCaptureTime = System.nanoTime();
        }
    }

    @Override
    public void onCountdownCancelled(Capture Capture) {
        // A cancel while waiting clears the displayed countdown with a 0 tick. A cancel during
        // capture only returns to idle and does not enable the button again. In idle it does
        // nothing.
        if (state == TimerState.TIMER_WAITING) {
            setState(TimerState.IDLE);

            for(TimerListener ls : listeners) {
                if (ls != null) {
                    ls.onTimerUpdate(0);
                }
            }
        } else if (state == TimerState.CAPTURING) {
            setState(TimerState.IDLE);
        }
    }

    public  TimerState getState() {
        return state;
    }

    private void setState(TimerState state) {
        Logger.verbose("PCUIM:", "setState " + state);
        this.state = state;
    }

    public void setRapidCaptureListener(RapidCaptureListener rapidListener) {
        this.rapidListener = rapidListener;
    }
}
