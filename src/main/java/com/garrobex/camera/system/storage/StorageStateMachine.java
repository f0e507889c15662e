package com.garrobex.camera.system.storage;

import com.garrobex.camera.util.Logger;

public class StorageStateMachine implements ProcessingController.RequestCallback {

    /**
     * Each of the callback correspond to an implicit action that the state machine wants to happen
     * related to process life cycle.
     */

    public interface StateMachineCallback {
        /**
         * The machine only asks for these actions; with no listener set, the transitions still
         * happen.
         */
        void onStartRequested();
        void onStopRequested();
        void onReleaseRequested();
    }

    /**
     * Basic state machine states
     */

    enum State {
        IDLE,               // process is stopped
        STARTING,           // we called start, we ware waiting for a feedback from the worker thread
        READY,              // we know the thread is waiting for incoming requests
        PROCESSING,         // we have requests to process
        STOP_AFTER_PROCESSING  // we want to stop, but asked to finish all requests prior to that
    }

    private State state = State.IDLE;
    private StateMachineCallback listener;


    public void setListener(StateMachineCallback listener) {
        this.listener = listener;
    }

    /***
     * Notify the state machine that the process has been created
     */
    public void onServiceCreated() {
        Logger.verbose("PSSM", "onServiceCreated when " + state);
        switch (state) {
            case IDLE:
                setState(State.STARTING);
                break;
            default:
                Logger.warn("PSSM", "unexpected onServiceCreated when " + state);
                break;
        }
    }

    /***
     * Notify the state machine that the process has been bound
     */
    public void onServiceBound() {
        // A bind arriving after a deferred stop cancels that stop and asks for a restart.
        Logger.verbose("PSSM", "onServiceBound when " + state);
        switch (state) {
            case STARTING:
                break;
            case READY:
                break;
            case STOP_AFTER_PROCESSING:
                setState(State.PROCESSING);
                if (listener != null) {
                    listener.onStartRequested();
                }
                break;
            default:
                Logger.warn("PSSM", "unexpected onServiceBound when " + state);
                break;
        }
    }

    /***
     * Notify the state machine that the process has been requested to release
     */
    public void onServiceDestroying() {
        // From IDLE or READY release happens at once. From STARTING or PROCESSING it waits: stop
        // is requested, and release follows when onStart sees STOP_AFTER_PROCESSING.
        Logger.verbose("PSSM", "onServiceDestroying when " + state);
        switch (state) {
            case IDLE:
                if (listener != null) {
                    listener.onReleaseRequested();
                }
                break;
            case READY:
                if (listener != null) {
                    listener.onReleaseRequested();
                }
                break;
            case STARTING:
            case PROCESSING:
                setState(State.STOP_AFTER_PROCESSING);
                if (listener != null) {
                    listener.onStopRequested();
                }
                break;
            default:
                Logger.warn("PSSM", "unexpected onServiceDestroying when " + state);
                break;
        }
    }

    /***
     * Notify the state machine that the processing thread is waiting for jobs
     */
    @Override
    public void onStart() {
        Logger.verbose("PSSM", "onThreadWaiting when " + state);
        switch (state) {
            case STARTING:
            case PROCESSING:
                setState(State.READY);
                break;
            case READY:
                break;
            case STOP_AFTER_PROCESSING:
                if (listener != null) {
                    listener.onReleaseRequested();
                }
                break;
            default:
                Logger.warn("PSSM", "unexpected onThreadWaiting when " + state);
                break;
        }
    }

    /***
     * Notify the state machine that the processing thread is processing a request
     */
    @Override
    public void onFinish() {
        Logger.verbose("PSSM", "onThreadProcessing when " + state);
        switch (state) {
            case READY:
                setState(State.PROCESSING);
                break;
            case STOP_AFTER_PROCESSING:
                break;
            case PROCESSING:
                break;
            default:
                Logger.warn("PSSM", "unexpected onThreadProcessing when " + state);
                break;
        }
    }

    /***
     * Notify the state machine that the processing thread is done
     */
    @Override
    public void onIdle() {
        Logger.verbose("PSSM", "onThreadDone when " + state);
        switch (state) {
            case READY:
                setState(State.IDLE);
                break;
            case STOP_AFTER_PROCESSING:
                setState(State.IDLE);
                if (listener != null) {
                    listener.onStartRequested();
                }
                break;
            case PROCESSING:
                setState(State.IDLE);
                break;
            default:
                Logger.warn("PSSM", "unexpected onThreadDone when " + state);
                break;
        }
    }

    /**
     * Logs only real transitions.
     */
    void setState(State state) {
        if (state != this.state) {
            Logger.noOpLog("PSSM", "setState: " + this.state + " -> " + state);
            this.state = state;
        }
    }
}
