/*
 * Runs a one-shot timeout on a background java.util.Timer and reports it to the listener given to
 * setCallback. Only one task can be pending: schedule does nothing while one exists, and either
 * cancel or the task firing clears it. All of this happens under a shared lock, so isScheduled
 * follows the pending task. shutdown clears any pending task, then cancels and drops the Timer.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    private boolean scheduled = false;
    private TimerTask task;
    private Timer timer = new Timer();
    private OnTimeoutListener callback;
    private Object lock = new Object();

    public boolean isScheduled() {
        return scheduled;
    }

    public void schedule(long timeout) {
        synchronized (lock) {
            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // This check stops a task that fired just as it was cancelled and
                            // replaced from clearing the newer task's state. The callback still
                            // runs, outside the lock.
                            if (task == this) {
                                task = null;
                                scheduled = false;
                            }
                        }
                        callback.onTimeout();
                    }
                };
                timer.schedule(task, timeout);
                scheduled = true;
            }
        }
    }

    public void cancel() {
        cancelTask();
    }

    private void cancelTask() {
        synchronized (lock) {
            if (task != null) {
                task.cancel();
                task = null;
                scheduled = false;
            }
        }
    }

    public void shutdown() {
        synchronized (lock) {
            if (task != null) {
                task.cancel();
                task = null;
                scheduled = false;
            }
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setCallback(OnTimeoutListener callback) {
        this.callback = callback;
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }
}
