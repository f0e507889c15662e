/*
 * Android service that hosts the capture processing pipeline and ties its work to the app's
 * lifecycle. The constructor wires a storage state machine and a processing controller to each
 * other and to this service. The controller reports its state changes to the state machine, which
 * calls back here to enter or leave the foreground or to release everything. While work remains
 * after a stop request, the service shows a notification that a two-minute failsafe timer removes.
 * Release stops the worker threads, waits for them and stops the service; capture requests and
 * capacity queries pass straight through to the controller.
 */
package com.garrobex.camera.system.storage;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.NotificationFactory;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureProcessingService extends Service
        implements ProcessingController.ProcessingListener,
        StorageStateMachine.StateMachineCallback {
    /**
     * Notified from onDestroy through the weak reference that ProcessingServiceConnector returns.
     */
    public interface DestroyListener {
        void onDestroyed();
    }

    public class LocalBinder extends Binder {
        CaptureProcessingService getService(){
            return CaptureProcessingService.this;
        }
    }

    /**
     * In-process binder; clients call getService on it to reach this instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Last non-null type reported by the controller, used for the foreground notification.
     */
    private CaptureMode currentType;

    private boolean inForeground;
    private Timer failsafeTimer;

    private final ProcessingController pipeline;
    // 0: destroyed, 1: created, 2: bound
    int lifecycleState = 0;
    private final StorageStateMachine processor;
    private Handler handler;

    /**
     * True only while the controller is PROCESSING and its current type is BURST.
     */
    public boolean isBurstSaveProcessing() {
        Logger.info("CSS", "isBurstSaveProcessing? " + pipeline.getState() + " type:" + pipeline.getCurrentType());
        return (pipeline.getState() == ProcessingController.ControllerState.PROCESSING && pipeline.getCurrentType() == CaptureMode.BURST);
    }

    /**
     * The no-argument Handler binds to the looper of the thread running this constructor, and the
     * controller posts its callbacks there.
     */
    public CaptureProcessingService() {
        processor = new StorageStateMachine();

        handler = new Handler();
        pipeline = new ProcessingController(handler, this);
        Logger.verbose("CSS", "CaptureProcessingService constructor");
        processor.setListener(this);
        pipeline.setCallback(processor);
        pipeline.setProcessingListener(this);
    }

    @Override
    public void onCreate() {
        Logger.verbose("CSS","onCreate " + this);
        super.onCreate();
        processor.onServiceCreated();
        // Worker threads start here, before any client can bind and queue requests.
        pipeline.startThreads();
        lifecycleState = 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose("CSS","onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: the system doesn't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose("CSS","onBind");
        processor.onServiceBound();
        lifecycleState = 2;

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.verbose("CSS","onUnbind");
        processor.onServiceDestroying();
        // Returning false means onRebind won't be called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        Logger.verbose("CSS","onDestroy");
        lifecycleState = 0;
        final WeakReference<DestroyListener> ref = ProcessingServiceConnector.getListener();
        if (null!=ref) {
            final DestroyListener listener = ref.get();
            if (null!=listener) {
                listener.onDestroyed();
            }
        }
    }

    @Override
    public void onStopRequested() {
        // Foreground is entered only while some worker still has work. If all three workers are
        // idle with empty queues, the request is skipped.
        if (!pipeline.isReadyForSleep()) {
            Logger.verbose("CSS", "onForeground");
            if (null == currentType) {
                Logger.warn("CSS", "null last processing type");
            }
            showForegroundNotification(currentType);
            startFailsafeTimer();
        }
        else {
            Logger.warn("CSS", "Skip foreground request in waiting state");
        }
    }

    /**
     * Cancels any earlier timer first, so at most one is pending. After 1000 * 60 * 2 = 120,000 ms
     * it leaves the foreground from the timer's own thread.
     */
    private void startFailsafeTimer() {
        cancelFailsafeTimer();
        failsafeTimer = new Timer();

        failsafeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.warn("CSS", "Failsafe timeout: remove finishing up notification");
                leaveForeground();
            }
        }, 1000 * 60 * 2);
    }

    private void cancelFailsafeTimer() {
        if (null != failsafeTimer) {
            failsafeTimer.cancel();
            failsafeTimer.purge();
            failsafeTimer = null;
        }
    }

    @Override
    public void onStartRequested() {
        Logger.verbose("CSS", "onBackground");
        leaveForeground();
    }

    @Override
    public void onReleaseRequested() {
        Logger.verbose("CSS", "onStop");
        // Order matters: stopThreads queues a stop only for the processing thread, which passes it
        // on to the save and scan threads. joinThreads waits for all three before the notification
        // goes and the service stops itself.
        pipeline.stopThreads();
        pipeline.joinThreads();
        leaveForeground();
        stopSelf();
    }

    public void addRequest(CaptureRequest2 request) {
        pipeline.queueRequest(request);
    }

    @Override
    public void onProcessingStarted(CaptureMode type) {
        Logger.verbose("CSS", "onProcessingStarted " + type);
        // A null type keeps the previous value, so the notification still has a type to show.
        if (null != type && type != currentType) {
            currentType = type;
        }
    }

    public void configure(int width, int height) {
        pipeline.setParams(width, height);
    }

    public boolean enqueueCapture(CaptureMode type, boolean uses16BitMode,
                                  long fullResWidth) {
        return pipeline.enqueueCapture(type, uses16BitMode, fullResWidth);
    }

    public boolean enqueueCaptureMode(int num, boolean uses16BitMode,
                                      long fullResWidth) {
        return pipeline.enqueueCaptureMode(num, uses16BitMode, fullResWidth);
    }

    public boolean enqueueTimed(long fullResWidth) {
        return pipeline.enqueueTimed(fullResWidth);
    }

    private void showForegroundNotification(CaptureMode type) {
        Logger.verbose("CSS", "setForegroundNotification " + type);
        // The same notification id, 1234, is used on every call, so a repeated call updates a
        // single notification.
        startForeground(1234,
                NotificationFactory.createNotification(this, type));
        inForeground = true;
    }

    private void leaveForeground() {
        Logger.verbose("CSS", "leaveForeground " + inForeground);
        // Only the first call after entering the foreground cancels the timer and removes the
        // notification; later calls do nothing.
        if (inForeground) {
            cancelFailsafeTimer();
            stopForeground(true);
            inForeground = false;
        }
    }
}
