/*
 * Tracks the video recording lifecycle as a four-state machine and passes each capture event on to
 * registered RecordingListeners. Video callbacks move the state IDLE, RECORD_STARTING, RECORDING,
 * RECORD_STOPPING and back to IDLE, and a failure takes the saved path straight to IDLE. Snapshot
 * and size callbacks only notify listeners and leave the state alone. Callers read the state
 * through isRecording, isIdle, isActive and getState.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.application.capture.VideoCaptureController;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class RecordingStatePresenter extends ListenerRegistry<RecordingStatePresenter.RecordingListener> implements VideoCaptureController.VideoCaptureListener {

    public interface RecordingListener {
        void onMessage(VideoResolution reason);
        void onRecordingStarting(Capture capture);
        void onRecordingStarted(Capture capture);
        void onFrameCaptured(Capture capture);
        void onRecordingCompleted(Capture capture);
        void onSnapshotCaptured(Capture capture);
        void onReset();
    }

    public enum RecordingState {IDLE, RECORD_STARTING, RECORDING, RECORD_STOPPING};
    private RecordingState state = RecordingState.IDLE;

    public boolean isRecording() {
        return state == RecordingState.RECORDING;
    }

    public boolean isIdle() {
        return state == RecordingState.IDLE;
    }

    public boolean isActive() {
        // True while starting or recording; RECORD_STOPPING counts as neither active nor idle.
        return state == RecordingState.RECORD_STARTING || state == RecordingState.RECORDING;
    }

    // VideoCaptureListener
    @Override
    public void onVideoStarting(Capture capture) {
        // onVideoStarting enters RECORD_STARTING; RECORDING is entered from onVideoStarted.
        state = RecordingState.RECORD_STARTING;

        // Every dispatch loop in this class skips null registry entries.
        for (RecordingListener l : listeners) {
            if (l != null)
                l.onRecordingStarting(capture);
        }
    }

    @Override
    public void onVideoStarted(Capture capture) {
        Logger.noOpLog("VUIM:", "onRecordingStarted");

        state = RecordingState.RECORDING;

        for (RecordingListener l : listeners) {
            if (l != null)
                l.onRecordingStarted(capture);
        }
    }

    @Override
    public void onVideoFailed(Capture capture) {
        Logger.error("VUIM:", "onRecordingFailed");

        // A failure reuses the saved path, so the state returns to IDLE and listeners get
        // onRecordingCompleted; there is no separate failure callback.
        onVideoSaved(capture);
    }

    @Override
    public void onVideoStopping(Capture capture) {
        Logger.noOpLog("VUIM:", "onRecordingStopping");

        // Only an active recording moves to RECORD_STOPPING; a stop during RECORD_STARTING leaves
        // the state as it is until onVideoSaved sets IDLE.
        if (state == RecordingState.RECORDING) {
            state = RecordingState.RECORD_STOPPING;
        }
    }

    @Override
    public void onVideoSaved(Capture capture) {
        Logger.noOpLog("VUIM:", "onRecordingCompleted");

        state = RecordingState.IDLE;

        for (RecordingListener l : listeners) {
            if (l != null)
                l.onRecordingCompleted(capture);
        }
    }

    @Override
    public void onSnapshotStarted(Capture capture) {
        for (RecordingListener l : listeners) {
            if (l != null)
                l.onFrameCaptured(capture);
        }
    }

    @Override
    public void onSnapshotCompleted(Capture capture) {
        for (RecordingListener l : listeners) {
            if (l != null)
                l.onSnapshotCaptured(capture);
        }
    }

    @Override
    public void onSnapshotAborted(Capture capture) {
        Logger.error("VUIM:", "onSnapshotFailed");

        // An aborted snapshot is reported with the same onSnapshotCaptured call as a completed
        // one.
        for (RecordingListener l : listeners) {
            if (l != null)
                l.onSnapshotCaptured(capture);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoResolution reason) {
        // The resolution value is forwarded to listeners as an onMessage argument.
        for (RecordingListener l : listeners) {
            if (l != null)
                l.onMessage(reason);
        }
    }

    public RecordingState getState() {
        return state;
    }

    /**
     * Sends onReset only; the recording state is not changed.
     */
    public void notifyAllReset() {
        for(RecordingListener l : listeners) {
            if (l != null)
                l.onReset();
        }
    }
}
