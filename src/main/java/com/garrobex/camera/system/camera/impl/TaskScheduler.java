/*
 * Serializes camera work onto a Handler. Callers queue messages or runnables; this thread takes
 * them one at a time, can first wait on the CameraStateMachine for a required state, forwards each
 * task to the handler, and then waits until the handler has run it before taking the next. Task
 * objects come from a fixed pool of 50 and go back to it after forwarding. addTaskAndWait also
 * blocks the caller until its task has run or 2500 ms pass. Nothing is forwarded until the thread
 * has been started with start().
 */
package com.garrobex.camera.system.camera.impl;

import android.os.Handler;
import android.os.HandlerThread;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.ArrayList;
import java.util.LinkedList;

public class TaskScheduler extends Thread {
    private final TaskPool taskPool;
    private final LinkedList<Task> taskQueue;
    private final Handler handler;
    private final Object stateLock = new Object();
    private final CameraStateMachine stateMachine;

    private boolean ended = false;

    public TaskScheduler(Handler handler, CameraStateMachine stateMachine) {
        this.handler = handler;
        this.stateMachine = stateMachine;
        setName("TaskSchedulerThread");
        // At most 50 tasks can be outstanding at once; beyond that, the add methods return false.
        taskPool = new TaskPool(50);
        taskQueue = new LinkedList<>();
    }

    /**
     * The flag named async is stored as the task's atFront and makes the scheduler wait for
     * waitState before forwarding. The task's place in the queue is set by toFront, not by this
     * flag.
     */
    public boolean addTask(int what, int arg1, int arg2, Object obj, boolean async, int waitState) {
        return addTaskInternal(what, arg1, arg2, obj, async, waitState, null, false);
    }

    /**
     * Placed ahead of everything already queued, so it is the next task taken.
     */
    public boolean addTaskToFront(int what, int arg1, int arg2, Object obj, boolean async, int waitState) {
        return addTaskInternal(what, arg1, arg2, obj, async, waitState, null, true);
    }

    public boolean addTaskAndWait(int what, int arg1, int arg2, Object obj, boolean async, int waitState) {
        Object lock = new Object();
        boolean added;
        // The caller holds lock before the task is queued. The scheduler's notifyAll on it
        // therefore can't run until this thread is inside wait, so the wake-up is not lost.
        synchronized (lock) {
            added = addTaskInternal(what, arg1, arg2, obj, async, waitState, lock, false);
            try {
                // Returns once the task has run, after 2500 ms, or on interrupt. The result says
                // only whether the task was queued.
                if (added) lock.wait(2500L);
            }
            catch (InterruptedException ex) {
                // nothing to do
            }
        }
        return added;
    }

    private boolean addTaskInternal(int what,
                                    final int arg1,
                                    final int arg2,
                                    final Object obj,
                                    final boolean async,
                                    final int waitState,
                                    final Object lock,
                                    final boolean toFront
    ) {
        boolean result;
        // Once ended, each add fails without taking a pool slot.
        if (isEnded()) {
            CameraLog.logWarning("SCH", "addTaskInternal task scheduler ended");
            result = false;
        } else {
            Task task = taskPool.acquireTask();
            // Null means all 50 pool tasks are taken.
            if (task != null) {
                task.setMessage(what, arg1, arg2, obj, async, waitState, lock);
                enqueueTask(task, toFront);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean addRunnable(Runnable runnable, boolean async, int waitState) {
        return addRunnableInternal(runnable, async, waitState, null);
    }

    private boolean addRunnableInternal(Runnable runnable, boolean async, int waitState, Object lock) {
        boolean result;
        if (isEnded()) {
            CameraLog.logWarning("SCH", "addRunnableInternal task scheduler ended");
            result = false;
        } else {
            Task task = taskPool.acquireTask();
            if (task != null) {
                task.setRunnable(runnable, async, waitState, lock);
                enqueueTask(task, false);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void enqueueTask(Task task, boolean toFront) {
        synchronized (taskQueue) {
            if (toFront)
                taskQueue.addFirst(task);
            else
                taskQueue.add(task);
            // Wakes the scheduler thread blocked in run() on an empty queue.
            taskQueue.notifyAll();
        }
    }

    private boolean isEnded() {
        boolean result;
        synchronized (stateLock) {
            result = ended;
        }
        return result;
    }

    public void run() {
        CameraLog.logInfo("SCH", "run task scheduler starts");
        do {
            Task task = null;

            synchronized (taskQueue) {
                // An interrupt ends this wait. If the queue is still empty, task stays null and
                // the loop comes back here through continue.
                while (!isEnded() && taskQueue.size() == 0) {
                    try {
                        taskQueue.wait();
                    }
                    catch (InterruptedException ex) {
                        CameraLog.logWarning("SCH", "run wait() interrupted");
                        break;
                    }
                }
                if (taskQueue.size() > 0) {
                    task = taskQueue.poll();
                }
            }
            if (task != null) {
                // wait for required state if task is async
                if (task.atFront) {
                    // Blocks this thread for up to 2500 ms; the task is forwarded whether or not
                    // the state arrived.
                    stateMachine.waitForStates(task.requiredState);
                }
                // insert task to slave queue; type 2 is a runnable, otherwise a message
                if (task.type == 2) {
                    // Type 2 tasks hold a Runnable in obj, set by setRunnable.
                    handler.post((Runnable) task.obj);
                } else {
                    handler.obtainMessage(task.what, task.arg1, task.arg2, task.obj).sendToTarget();
                }
            } else {
                // Reached only with an empty queue after ended is set. The cast below requires the
                // handler's looper to run on a HandlerThread, and quitSafely lets messages already
                // due finish first.
                if (isEnded()) {
                    ((HandlerThread) handler.getLooper().getThread()).quitSafely();
                    CameraLog.logInfo("SCH", "run task scheduler ends");
                    break;
                }
                continue;
            }

            // cache target for later use
            Object waitLock = task.waiter;

            // return source task to thread safe pool
            taskPool.releaseTask(task);

            // message barrier, imitate barrier sync
            synchronized (this) {
                // The post happens while this thread holds its own monitor, so the runnable's
                // notifyAll can't fire before wait() below releases that monitor. The handler runs
                // posts in order, so the barrier runs after the forwarded task, and only one task
                // is handed over per cycle.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (TaskScheduler.this) {
                            TaskScheduler.this.notifyAll();
                        }
                    }
                });
                try {
                    // Waits with no timeout, so if the handler's looper never runs the barrier,
                    // this thread stays blocked. An interrupt only logs and moves on.
                    wait();
                }
                catch (InterruptedException ex) {
                    CameraLog.logWarning("SCH", "run wait interrupted");
                }
            }

            // notify targeted task execution has been finished
            if (waitLock != null) {
                // waitLock was read before releaseTask, because unlock clears the task's waiter.
                // Waking here, after the barrier, lets an addTaskAndWait caller resume only after
                // its task has run.
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            }
        } while (true);
    }

    /**
     * Fixed set of reusable Task objects. All access goes through its synchronized methods, which
     * also guard each task's locked flag.
     */
    private static final class TaskPool {
        private final ArrayList<Task> tasks;
        private final int poolSize;
        private int nextIndex = 0;
        private int inUseCount = 0;

        private TaskPool(int poolSize) {
            this.poolSize = poolSize;
            tasks = new ArrayList<>(this.poolSize);
            for (int i = 0; i < this.poolSize; i += 1) {
                tasks.add(new Task(i+1));
            }
        }

        private synchronized Task acquireTask() {
            Task task  = null;
            // Scanning starts just past the last slot handed out, so slots are reused round-robin.
            if (inUseCount < poolSize) {
                int next = nextIndex;
                int tries;
                for (tries = 0; tries < poolSize; tries += 1) {
                    task = tasks.get(next);
                    if (!task.isLocked()) break;
                    CameraLog.logWarning("SCH", "getTask task locked: "+task.toString());
                    // Wraps around: with 50 tasks, slot 49 is followed by slot 0.
                    next = (next+1) % poolSize;
                }
                // Every slot was locked although the counter showed one free, so the counter and
                // the flags disagree.
                if (tries >= poolSize) {
                    CameraLog.logError("SCH", "getTask task pool locking is broken");
                    throw new RuntimeException("task pool locking is broken");
                }
                task.lock();
                nextIndex = (next+1) % poolSize;
                inUseCount += 1;
            } else {
                CameraLog.logError("SCH", "getTask no available task in pool");
            }
            return task;
        }

        private synchronized boolean releaseTask(Task task) {
            boolean result;
            if (task == null) {
                CameraLog.logError("SCH", "releaseTask null target");
                result = false;
            } else if (inUseCount > 0) {
                task.unlock();
                inUseCount -= 1;
                result = true;
            } else {
                CameraLog.logError("SCH", "releaseTask zero task count");
                task.unlock();
                result = false;
            }
            return result;
        }
    }

    /**
     * Holds either a message (type 1: what, arg1, arg2 and obj) or a runnable (type 2: obj).
     * taskId runs from 1 to the pool size.
     */
    public static final class Task {
        private final int taskId;
        private int type;
        private int what;
        private int arg1;
        private int arg2;
        private boolean atFront;
        /**
         * A CameraStateMachine mask, used only when atFront is true.
         */
        private int requiredState;
        /**
         * Object that an addTaskAndWait caller is blocked on; null for every other add.
         */
        private Object waiter;
        private Object obj;

        private boolean locked;

        private Task(int taskId) {
            this.taskId = taskId;
            this.locked = false;
        }

        public void setMessage(int what, int arg1, int arg2, Object obj, boolean atFront, int requiredState, Object waiter) {
            this.type = 1;
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
            this.atFront = atFront;
            this.requiredState = requiredState;
            this.waiter = waiter;
        }

        public void setRunnable(Runnable runnable, boolean atFront, int requiredState, Object waiter) {
            // what, arg1 and arg2 keep values from an earlier use; they are ignored for type 2.
            this.type = 2;
            this.obj = runnable;
            this.atFront = atFront;
            this.requiredState = requiredState;
            this.waiter = waiter;
        }

        private void lock() {
            this.locked = true;
        }

        private void unlock() {
            // Clearing obj and waiter stops a pooled task from holding callers' objects after
            // release; type and what stay for toString.
            this.obj = null;
            this.locked = false;
            this.waiter = null;
        }

        private boolean isLocked() {
            return locked;
        }

        @Override
        public String toString() {
            return String.format("JobTask id:%d, type:%d, what:%d, locked:%s", taskId, type, what, locked?"true":"false");
        }
    }
}
