/*
 * Relays burst-capture callbacks to its own CaptureStateListeners and records a three-step capture
 * state: starting when a capture begins, capturing once it completes, idle when it finishes. Burst
 * progress is forwarded unchanged, and the end of a burst is ignored.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.application.capture.BurstCaptureController;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class CaptureStateTracker extends ListenerRegistry<CaptureStateTracker.CaptureStateListener> implements BurstCaptureController.BurstProgressListener
{
    private CaptureState state;

    public CaptureStateTracker()
    {
        state = CaptureState.IDLE;
    }

    @Override
    public void onBurstProgress(int pProgress)
    {
        for(CaptureStateListener listener : listeners)
        {
            listener.onBurstProgress(pProgress);
        }
    }

    @Override
    public void onBurstEnd(int pTotal)
    {

    }

    @Override
    public void onCaptureStarted(Capture capture)
    {
        // Changes state without notifying listeners; only the later completion and finish reach
        // them.
        state = CaptureState.CAPTURE_STARTING;
    }

    @Override
    public void onCaptureCompleted(Capture capture)
    {
        state = CaptureState.CAPTURING;
        for(CaptureStateListener listener : listeners)
        {
            listener.onCaptureRunning();
        }
    }

    @Override
    public void onCaptureFinished(Capture capture)
    {
        state = CaptureState.IDLE;
        for(CaptureStateListener listener : listeners)
        {
            listener.onCaptureIdle();
        }
    }

    public enum CaptureState
    {
        IDLE,
        CAPTURE_STARTING,
        CAPTURING
    }

    public interface CaptureStateListener
    {
        void onBurstProgress(int pProgress);
        void onCaptureRunning();
        void onCaptureIdle();
    }
}
