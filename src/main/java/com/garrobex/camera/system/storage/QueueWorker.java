/*
 * Base for a background worker that takes capture requests one at a time from a queue bounded at
 * 100 and hands them to processRequest until it meets a stop request. It reports its state to one
 * listener on each change: WAITING when it blocks on an empty queue, PROCESSING after taking a
 * request, TERMINATED once the loop ends. A pending count, guarded by its own lock, counts
 * requests accepted but not yet taken, so callers can ask whether work is still queued. A
 * terminated worker can be started again on a new thread.
 */
package com.garrobex.camera.system.storage;

import com.garrobex.camera.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

abstract class QueueWorker implements Runnable {

    protected enum ThreadState {
        NEW, STARTED, WAITING, PROCESSING, TERMINATED
    }

    private StateListener listener;

    private final BlockingQueue<CaptureRequest2> requestQueue;
    /**
     * Incremented when a request is accepted, decremented when it is taken or drained; read
     * through hasPendingRequests.
     */
    private int pendingCount;
    private Thread thread = null;
    private ThreadState state = ThreadState.NEW;
    private final Object stateLock = new Object();
    private final Object queueLock = new Object();

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public interface StateListener {
        void onWaiting();

        void onProcessing();

        void onTerminated();
    }

    QueueWorker(String threadName) {
        requestQueue = new ArrayBlockingQueue<CaptureRequest2>(100);
        thread = new Thread(this, threadName);
    }

    /**
     * A Java Thread can't be started twice, so a TERMINATED worker is reset to NEW and gets a new
     * Thread, created without the name passed to the constructor. Calling start while the thread
     * is alive only logs a warning.
     */
    public void start() {
        if (thread.isAlive()) {
            Logger.warn("ABT", "background thread already running!");
        } else {
            if (state == ThreadState.TERMINATED) {
                setState(ThreadState.NEW);
                thread = new Thread(this);
            }

            thread.start();
        }
    }

    public void run() {
        Logger.verbose("ABT", "thread started: " + thread.getName());

        setState(ThreadState.STARTED);
        onThreadStarted();
        // leftover is filled only on the interrupt path.
        LinkedList<CaptureRequest2> leftover = null;
        CaptureRequest2 request = null;

        while (true) {
            try {
                request = takeRequest();
            } catch (InterruptedException e) {
                Logger.warn("ABT", "interrupted while waiting");
                // On interrupt with an empty queue the loop ends. Otherwise all remaining requests
                // are drained at once and their number is removed from pendingCount.
                if (requestQueue.isEmpty()) {
                    break;
                }
                //Check for more requests using drainTo
                leftover = new LinkedList<CaptureRequest2>();
                requestQueue.drainTo(leftover);
                setState(ThreadState.PROCESSING);
                //Update pending count
                synchronized (queueLock) {
                    pendingCount -= leftover.size();
                }
                request = null;
            }
            //No more new requests, process drained request
            if (null == request) {
                // Drained requests run in order up to the first stop request; the rest are
                // dropped, and the loop ends either way.
                if (null != leftover) {
                    for (CaptureRequest2 leftoverRequest : leftover) {
                        if (!leftoverRequest.isStopped()) {
                            processRequest(leftoverRequest);
                        } else {
                            break;
                        }
                    }
                    break;
                }
            }
            //If new request and stop not requested, process it
            else if (!request.isStopped()) {
                processRequest(request);
            } else {
                break;
            }
        }
        // Subclass cleanup runs before TERMINATED is set, so the listener's onTerminated sees a
        // finished worker.
        onThreadFinished();

        setState(ThreadState.TERMINATED);
            Logger.noOpLog("ABT", "thread done: " + thread.getName());
    }

    protected void onThreadStarted() {
        //do nothing, relay to derived class
    }

    /**
     * Non-blocking: returns false at once when the queue already holds 100 requests, and the count
     * rises only on success.
     */
    protected boolean offerRequest(CaptureRequest2 request) {
        boolean success = false;
        synchronized (queueLock) {
            if (requestQueue.offer(request)) {
                // Request accepted
                pendingCount++;

                success = true;
            }
        }
        return success;
    }

    /**
     * Blocks while the queue is full. The count rises before the put, so hasPendingRequests
     * already reports work while the caller is blocked; on interrupt the count is taken back and
     * false is returned.
     */
    protected boolean putRequest(CaptureRequest2 request) {
        boolean success = false;
        synchronized (queueLock) {
            pendingCount++;
        }
        try {
            //Will block until put is successful
            requestQueue.put(request);
            success = true;
        } catch (InterruptedException e) {
            Logger.error("ABT", "request not queued: interrupted!");
            synchronized (queueLock) {
                pendingCount--;
            }
        }
        return success;
    }

    private CaptureRequest2 takeRequest() throws InterruptedException {
        CaptureRequest2 nextRequest = null;

        // WAITING is reported only when the queue is empty before blocking. A worker with queued
        // requests stays in PROCESSING from one request to the next without notifying the
        // listener.
        if (requestQueue.size() == 0) {
            setState(ThreadState.WAITING);
        }

        Logger.verbose("ABT", "wait for new request");
        nextRequest = requestQueue.take();
        Logger.verbose("ABT", "got new request");

        setState(ThreadState.PROCESSING);
        synchronized (queueLock) {
            pendingCount--;
        }
        return nextRequest;
    }

    ThreadState getState() {
        return state;
    }

    /**
     * Listener callbacks run on the calling thread while stateLock is held, and only on an actual
     * change; NEW and STARTED notify no one. notifyAll wakes waitForStarted.
     */
    private void setState(ThreadState newState) {
        Logger.verbose("ABT", "setState " + newState);
        synchronized (stateLock) {
            if (newState != state) {
                state = newState;
                if (null != listener) {
                    switch (state) {
                        case WAITING:
                            listener.onWaiting();
                            break;
                        case TERMINATED:
                            listener.onTerminated();
                            break;
                        case PROCESSING:
                            listener.onProcessing();
                            break;
                        case NEW:
                        case STARTED:
                            break;
                        default:
                            Logger.error("ABT", "unexpected state: " + state);
                    }
                }
            }

            stateLock.notifyAll();
        }
    }

    void joinThread() {
        Logger.verbose("ABT", "join()");
        // waitForStarted comes first because join returns at once for a thread that is not yet
        // alive.
        waitForStarted();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.verbose("ABT", "end join()");
    }

    /**
     * Waits until run has moved the state off NEW or the thread has ended; an interrupted wait
     * logs and keeps waiting.
     */
    void waitForStarted() {
        Logger.verbose("ABT", "waitForStarted");
        synchronized (stateLock) {
            Logger.verbose("ABT", "waitForStarted mState: " + state +
                    " thread: " + thread.getState());
            if (state == ThreadState.NEW
                    && thread.getState() != Thread.State.TERMINATED) {
                //Wait until the state leaves NEW or the thread has terminated
                do {
                    try {
                        stateLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Logger.verbose("ABT", "waitForStarted mState: " + state +
                                    " thread: " + thread.getState());
                } while (state == ThreadState.NEW
                        && thread.getState() != Thread.State.TERMINATED);
            } else {
                Logger.verbose("ABT", "waitForStarted already in state");
            }
        }
        Logger.verbose("ABT", "waitForStarted done");
    }

    /**
     * True while any request is queued or still being put.
     */
    protected boolean hasPendingRequests() {
        synchronized (queueLock) {
            return pendingCount > 0;
        }
    }

    protected abstract void onThreadFinished();

    protected abstract void processRequest(CaptureRequest2 request);
}
