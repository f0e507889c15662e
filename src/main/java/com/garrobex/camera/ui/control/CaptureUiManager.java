/*
 * Maps the panorama capture controller's callbacks onto a capture state (IDLE, CAPTURE_PENDING,
 * CAPTURE_STARTED, STITCHING) and forwards them as UI events to the CaptureEventListeners. The
 * callback names and the states they set differ. onCaptureStarted marks the capture pending, and
 * onCaptureCompleted marks it started and sends the current device rotation.
 * onPanoramaFrameCaptured moves to stitching, and onCaptureFinished returns to idle. State changes
 * go to a separate list of StateChangeListeners, which hear only real changes.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.application.capture.PanoramaCaptureController;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.PanoramaCapture;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Gets capture events and relays them to UI listeners, tracking the current capture state
 * for the registered state listeners.
 */
public class CaptureUiManager extends ListenerRegistry<CaptureUiManager.CaptureEventListener> implements PanoramaCaptureController.CaptureListener {

    /**
     * Kept apart from the inherited listeners list; it holds only StateChangeListeners, filled
     * through addStateListener.
     */
    protected final ListenerList<StateChangeListener> stateListeners = new ListenerList<>();

    public enum CaptureState {
        IDLE,
        CAPTURE_PENDING,
        CAPTURE_STARTED,
        STITCHING
    }

    private CaptureState currentState = CaptureState.IDLE;

    private final OrientationMonitor monitor;

    public interface CaptureEventListener {
        void onStitchingProgress(PanoramaCapture info);
        void onCaptureInfoReady(OrientationMonitor.Rotation rotation);
        void onLivePreviewChanged(boolean enabled);
        void onIntermediateCaptureStart();
        void onStitchingCompleted(PanoramaCapture info);
        void onIntermediateCapture();
        void onCaptureReset();
    }

    public CaptureUiManager(OrientationMonitor monitor) {
        this.monitor = monitor;
    }

    public boolean isCaptureStarted() {
        return currentState == CaptureState.CAPTURE_STARTED;
    }

    /*
     * CaptureStateListener: a capture reports started while it is pending, completed once the
     * sweep runs, and finished when it has ended.
     */
    @Override
    public void onCaptureStarted(Capture info) {
        Logger.noOpLog("PUIM:", "onCapturePending");
        // Only the state changes here; no CaptureEventListener is told about the pending capture.
        setState(CaptureState.CAPTURE_PENDING);
    }

    @Override
    public void onSelfieMode(boolean enabled) {
        // Selfie mode only toggles the live preview in the listeners; the capture state is left as
        // it is.
        for(CaptureEventListener ls : listeners) {
            ls.onLivePreviewChanged(enabled);
        }
    }

    @Override
    public void onCaptureRestart() {
        // A restart is passed on only as onCaptureReset; currentState is not touched.
        for(CaptureEventListener ls : listeners) {
            ls.onCaptureReset();
        }
    }

    @Override
    public void onCaptureCompleted(Capture info) {
        Logger.noOpLog("PUIM:", "onCaptureStarted");
        setState(CaptureState.CAPTURE_STARTED);

        // The rotation is read once, when the sweep begins, and the same value goes to every
        // listener.
        OrientationMonitor.Rotation rotation = monitor.getRotation();
        for (CaptureEventListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureInfoReady(rotation);
            }
        }

    }

    @Override
    public void onCaptureProgress() {
        Logger.noOpLog("PUIM:", "onIntermediateCaptureStart");
        for (CaptureEventListener listener : listeners) {
            if (listener != null) {
                listener.onIntermediateCaptureStart();
            }
        }
    }

    @Override
    public void onFrameDone() {
        Logger.noOpLog("PUIM:", "onIntermediateCapture");
        for (CaptureEventListener listener : listeners) {
            if (listener != null) {
                listener.onIntermediateCapture();
            }
        }
    }

    @Override
    public void onPanoramaFrameCaptured(PanoramaCapture info) {
        Logger.noOpLog("PUIM:", "onPanoramaStitching");
        // Each captured frame calls setState again, but after the first one the state is already
        // STITCHING, so state listeners hear it once.
        setState(CaptureState.STITCHING);
        for (CaptureEventListener listener : listeners) {
            if (listener != null) {
                listener.onStitchingProgress(info);
            }
        }
    }

    @Override
    public void onCaptureFinished(Capture info) {
        Logger.noOpLog("PUIM:", "onCaptureCompleted");
        setState(CaptureState.IDLE);
        // Only panorama captures report stitching completion; other capture types only return the
        // state to idle.
        if (info instanceof PanoramaCapture) {
            for (CaptureEventListener listener : listeners) {
                if (listener != null) {
                    listener.onStitchingCompleted((PanoramaCapture) info);
                }
            }
        }
    }

    public CaptureState getCurrentState() {
        return currentState;
    }


    /**
     * Repeated calls with the same state are dropped. Two onCaptureStarted calls in a row notify
     * state listeners once, with CAPTURE_PENDING.
     */
    private void setState(CaptureState state) {
        if (currentState != state) {
            currentState = state;
            for (StateChangeListener l : stateListeners) {
                l.onCaptureStateChanged(currentState);
            }
        }
    }

    public void addStateListener(StateChangeListener listener) {
        // Null and already registered listeners are ignored, so no listener is notified twice for
        // one change.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(StateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public interface StateChangeListener {
        void onCaptureStateChanged(CaptureUiManager.CaptureState currentState);
    }
}
