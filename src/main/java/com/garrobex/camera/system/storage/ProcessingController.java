/*
 * Runs captures through three background workers in a fixed chain: post-processing, then saving,
 * then media scanning. Each worker reports its waiting, processing and terminated states here, and
 * these are folded into one controller state. Each change of that state is posted to the callback
 * on the handler's thread. A memory usage estimator counts requests as they enter, finish
 * processing and finish saving, and answers whether another capture fits. Shutdown cascades:
 * stopping the processing worker makes each termination send a stop to the next worker, and the
 * controller becomes IDLE once all three have ended.
 */
package com.garrobex.camera.system.storage;

import android.content.Context;
import android.os.Handler;

import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.Logger;

class ProcessingController
        implements QueueWorker.StateListener, PostProcessingThread.PostProcessingListener,
        SaveThread.SaveListener {
    private final SaveThread saveThread;
    private final PostProcessingThread processingThread;
    private final MediaScannerThread scanThread;

    public interface ProcessingListener {
        void onProcessingStarted(CaptureMode type);
    }

    public interface RequestCallback {
        void onStart();

        void onFinish();

        void onIdle();
    }

    private RequestCallback callback;
    private ProcessingListener processingListener;
    private Handler handler;

    private final Object stateLock = new Object();
    private ControllerState state = ControllerState.IDLE;

    /**
     * IDLE after a full shutdown; WAITING when all workers are idle with empty queues; PENDING
     * when a request arrives while WAITING; PROCESSING whenever any worker takes a request.
     */
    protected enum ControllerState {
        IDLE, WAITING, PENDING, PROCESSING;
    }

    private CaptureMode currentType;

    public CaptureMode getCurrentType() {
        return currentType;
    }

    public ProcessingController(Handler handler, Context context) {
        this.handler = handler;

        processingThread = new PostProcessingThread();
        // The casts pick between setListener overloads, registering this controller both as the
        // worker's state listener and as its type-specific listener.
        processingThread.setListener((PostProcessingThread.PostProcessingListener) this);
        processingThread.setListener((QueueWorker.StateListener) this);

        saveThread = new SaveThread();
        saveThread.setListener((QueueWorker.StateListener) this);
        saveThread.setListener((SaveThread.SaveListener) this);

        scanThread = new MediaScannerThread();
        scanThread.setListener(this);
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void setProcessingListener(ProcessingListener listener) {
        this.processingListener = listener;
    }

    /**
     * The estimator records the request before the queue is tried. The offer doesn't block, so
     * with a full queue the method returns false at once. Moving WAITING to PENDING takes the
     * controller out of WAITING as soon as a request is accepted.
     */
    public boolean queueRequest(CaptureRequest2 request) {
        boolean success = false;

        if (null == request) {
            Logger.warn("BPC", "can't queue null request");
        } else {
            requestTracker.onCaptureAdded(request);

            synchronized (stateLock) {
                if(state==ControllerState.WAITING) {
                    setState(ControllerState.PENDING);
                }
            }
            success = processingThread.offerRequest(request);
            if (!success)
                Logger.warn("BPC", "full queue!");
        }
        return success;
    }

    public void setParams (final int width, final int height) {
        requestTracker.updateFrameSizes(width, height);
    }

    public boolean enqueueCapture(CaptureMode type, boolean uses16BitMode,
                                  long fullResWidth) {
        return requestTracker.canCapture(type, uses16BitMode, fullResWidth);
    }

    public boolean enqueueCaptureMode(int num, boolean uses16BitMode,
                                      long fullResWidth) {
        // Records num with the estimator before asking whether an HDR capture fits.
        requestTracker.updateHdrUsage(num);
        return requestTracker.canCapture(CaptureMode.HDR, uses16BitMode,
                fullResWidth);
    }

    public boolean enqueueTimed(long fullResWidth) {
        return requestTracker.canContinueBurst(fullResWidth);
    }

    /**
     * Posted when the state becomes WAITING and calls onStart; its partner below is posted on
     * PROCESSING and calls onFinish.
     */
    private final Runnable notifyWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            callback.onStart();
        }
    };
    private final Runnable notifyProcessingRunnable = new Runnable() {
        @Override
        public void run() {
            callback.onFinish();
        }
    };

    @Override
    public void onImageReady(CaptureMode type) {
        Logger.verbose("BPC", "onProcessingStarted: " + type);
        if (null != processingListener) {
            handler.post(new ProcessingStartedNotifier(type));
            currentType = type;
        }
    }

    private class ProcessingStartedNotifier implements Runnable {
        private final CaptureMode type;

        ProcessingStartedNotifier(CaptureMode type) {
            this.type = type;
        }

        @Override
        public void run() {
            processingListener.onProcessingStarted(type);
        }
    }

    @Override
    public void onRequestDone(CaptureRequest2 request) {
        Logger.verbose("BPC", "onProcessingFinished");
        requestTracker.onProcessingFinished(request);

        saveThread.putRequest(request);
        currentType = null;
    }

    @Override
    public void onRequestSaved(CaptureRequest2 request) {
        Logger.verbose("BPC", "onSavingFinished");
        requestTracker.onSaveDone(request);

        // Saved requests go on to the scan worker with the same blocking put.
        scanThread.putRequest(request);
    }

    /**
     * True only when all three workers are WAITING and none has requests counted as pending; a
     * request still being put already counts as pending.
     */
    public boolean isReadyForSleep() {
        final QueueWorker.ThreadState saveState = saveThread.getState();
        final QueueWorker.ThreadState processingState = processingThread
                .getState();
        final QueueWorker.ThreadState scanState = scanThread.getState();
        return saveState == QueueWorker.ThreadState.WAITING
                && processingState == QueueWorker.ThreadState.WAITING
                && scanState == QueueWorker.ThreadState.WAITING &&
                !saveThread.hasPendingRequests() &&
                !processingThread.hasPendingRequests() &&
                !scanThread.hasPendingRequests();
    }

    @Override
    public void onWaiting() {
        if (isReadyForSleep()) {
            setState(ControllerState.WAITING);
        }
    }

    @Override
    public void onProcessing() {
        setState(ControllerState.PROCESSING);
    }

    @Override
    public void onTerminated() {
        final QueueWorker.ThreadState saveState = saveThread.getState();
        final QueueWorker.ThreadState processingState = processingThread.getState();
        final QueueWorker.ThreadState scanState = scanThread.getState();

        Logger.verbose("BPC", "onThreadDone saving: " + saveState +
                " processing: " + processingState);
        if (processingState == QueueWorker.ThreadState.TERMINATED) {
            if (saveState != QueueWorker.ThreadState.TERMINATED) {
                if (!saveThread.putRequest(new StopRequest())) {
                    Logger.error("BPC", "failed to stop save thread!");
                }
            } else if (scanState != QueueWorker.ThreadState.TERMINATED) {
                if (!scanThread.putRequest(new StopRequest())) {
                    Logger.error("BPC", "failed to stop scanning thread!");
                }
            } else {
                setState(ControllerState.IDLE);
            }
        } else {
            Logger.error("BPC", "save thread stopped before processing thread done!!!");
        }
    }

    /**
     * Callbacks are posted rather than called, so they run on the handler's thread instead of a
     * worker thread. Setting the current state again, or entering PENDING, posts nothing.
     */
    private void setState(ControllerState newState) {
        Logger.verbose("BPC", "setState " + newState);
        synchronized (stateLock) {
            if (newState != state) {
                state = newState;

                if (null != callback) {
                    switch (state) {
                        case IDLE:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onIdle();
                                }
                            });
                            break;
                        case PROCESSING:
                            handler.post(notifyProcessingRunnable);
                            break;
                        case WAITING:
                            handler.post(notifyWaitingRunnable);
                            break;
                        case PENDING:
                            break;
                        default:
                            Logger.error("BPC", "unexpected state: " + state);
                    }
                }
            }

            // Wakes any thread waiting on stateLock, even when the state didn't change.
            stateLock.notifyAll();
        }
    }

    public void startThreads() {
        processingThread.start();
        saveThread.start();
        scanThread.start();
    }

    /**
     * Only the processing worker is stopped directly; onTerminated passes the stop along the
     * chain.
     */
    public void stopThreads() {
        Logger.verbose("BPC","stop()");
        if (!processingThread.putRequest(new StopRequest())) {
            Logger.error("BPC", "failed to stop processing thread!");
        }
    }
    /**
     * Blocks until each worker's thread has ended, in chain order.
     */
    void joinThreads() {
        Logger.verbose("BPC", "join()");
        processingThread.joinThread();
        saveThread.joinThread();
        scanThread.joinThread();
        Logger.verbose("BPC", "end join()");
    }

    private MemoryUsageEstimator requestTracker = new MemoryUsageEstimator();

    ControllerState getState() {
        return state;
    }

    /**
     * Carries no capture; its only role is the stop flag.
     */
    private static class StopRequest extends CaptureRequest2 {
        public StopRequest() {
            stopRequested = true;
        }
    }
}
