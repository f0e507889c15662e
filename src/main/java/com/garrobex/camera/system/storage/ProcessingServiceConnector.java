/*
 * Forwards captures to a locally bound CaptureProcessingService and queues them while the binding
 * is not ready. The state moves from IDLE to BINDING on startService and to READY when the
 * connection delivers a LocalBinder. stopService moves it to DESTROYING, and a disconnect or
 * onDestroyed returns it to IDLE. Captures that arrive before READY wait in pendingRequests and
 * are handed over, with a content resolver filled in, once connected; a requested capture size is
 * replayed the same way. Memory checks go to the service when one is held, adding the bytes of
 * requests still queued here.
 */
package com.garrobex.camera.system.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.capture.burst.ImageCapture;
import com.garrobex.camera.system.control.StorageController;
import com.garrobex.camera.util.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * An implementation of CaptureProcessingTarget that forwards to a
 * CaptureProcessingService instance. The service will be started/stopped
 * automatically according to the contract between {{startService()}} and
 * {{stopService()}}
 */
public class ProcessingServiceConnector implements ImageCapture.SaveCallback,
        CaptureProcessingService.DestroyListener, CaptureProcessingTarget {

    private static final String LOG_TAG = "CPSP";

    private final Context context;
    private final Intent serviceIntent;
    private CaptureProcessingService service;
    /**
     * One of the four constants below; starts at 0, which is IDLE.
     */
    private int state;
    private StorageController storageInfo;

    /**
     * Requests held while the service is not READY, in arrival order; emptied on connection.
     */
    private final LinkedList<CaptureRequest2> pendingRequests = new LinkedList<>();
    /**
     * Last requested capture size, with 0 meaning none; replayed on connection and reset by
     * stopService.
     */
    private int requestedWidth = 0;
    private int requestedHeight = 0;

    private final static int IDLE = 0;
    private final static int BINDING = 1;
    private final static int READY = 2;
    private final static int DESTROYING = 3;

    /**
     * Static, so it always refers to the most recently constructed connector; being weak, it does
     * not keep that connector alive.
     */
    private static WeakReference<CaptureProcessingService.DestroyListener> sListenerRef;


    public ProcessingServiceConnector(Context context) {
        this.context = context;
        this.serviceIntent = new Intent(this.context, CaptureProcessingService.class);
        sListenerRef = new WeakReference<>(this);
    }

    /**
     * Acts only from IDLE or DESTROYING. bindService with flags 0 does not create the service, so
     * startService runs first to create it.
     */
    public void startService() {
        if (state == IDLE || state == DESTROYING) {
            Logger.info(LOG_TAG, "startService");
            setState(BINDING);
            context.startService(serviceIntent);
            context.bindService(serviceIntent, serviceConnection, 0);
        } else {
            Logger.info(LOG_TAG, "startService ignored state:" + state);
        }
    }

    /**
     * Unbinds only when BINDING or READY. The stored size is cleared in every case, so a later
     * connection does not reapply it.
     */
    public void stopService() {
        if (state != IDLE && state != DESTROYING) {
            Logger.info(LOG_TAG, "stopService");
            setState(DESTROYING);
            context.unbindService(serviceConnection);
        }
        requestedWidth = 0;
        requestedHeight = 0;
    }

    @Override
    public void setCaptureSize(final int width, final int height) {
        // Without a service, the size is only stored, and onServiceConnected applies it later.
        if (service != null) {
            service.configure(width, height);
        }
        requestedWidth = width;
        requestedHeight = height;
    }

    @Override
    public void processCapture(ImageCapture capture) {
        Logger.verbose(LOG_TAG, "processCapture");

        // The connector stays a listener of the capture until its save fails or its URI is set.
        capture.addListener(this);
        // The resolver is null when no service is held; drainPendingRequests fills it in later.
        CaptureRequest2 pendingRequest = new CaptureRequest2(capture, service != null ? service.getContentResolver() : null);

        // In READY, the request goes straight to the service. In IDLE, it is queued and binding
        // starts. In BINDING or DESTROYING, it is only queued, and onServiceConnected or
        // onDestroyed picks it up.
        if (state == READY) {
            service.addRequest(pendingRequest);
        } else if (state == IDLE) {
            Logger.verbose(LOG_TAG, "service not yet connected!");
            pendingRequests.add(pendingRequest);
            startService();
        } else {
            Logger.verbose(LOG_TAG, "service in transition state:" + state);
            pendingRequests.add(pendingRequest);
        }
    }

    @Override
    public boolean canCapture(CaptureMode mode, boolean withFilter) {
        // With no service held, both checks allow the capture.
        return service == null || service.enqueueCapture(mode, withFilter, pendingBytes());
    }

    @Override
    public boolean canCaptureMode(int mode, boolean withFilter) {
        return service == null || service.enqueueCaptureMode(mode, withFilter, pendingBytes());
    }

    @Override
    public ErrorCode checkStorageStatus(int numbersStarted) {
        ErrorCode result = ErrorCode.None;
        // The memory check comes first; when it fails, the burst limit and free space are not
        // checked. storageInfo must be set through setStorageInfo before this branch runs.
        if (service != null && !service.enqueueTimed(pendingBytes())) {
            result = ErrorCode.BurstSavingHintForNotEnoughMemory;
        } else {

            if (storageInfo.getSettingsView() != null) {
                // A selected index above 0 acts as a shot limit. Example: a limit of 3 stops the
                // burst once 3 shots have started, while index 0 means no limit.
                int burstLimit = storageInfo.getSettingsView().getSelectedIndex();
                if (burstLimit > 0 && numbersStarted >= burstLimit) {
                    return ErrorCode.SDCardTooSlowForBurst;
                }
            }

            if (storageInfo.getStorageManager() != null
                    && !storageInfo.getStorageManager().isCurrentAvailable()) {
                result = ErrorCode.StorageOutOfSpace;
            }
        }
        return result;
    }

    @Override
    public boolean isServiceReady() {
        return service != null && service.isBurstSaveProcessing();
    }

    /**
     * Sums getCaptureTimestamp over the requests still queued here, which the service has not yet
     * received; returns 0 when the queue is empty.
     */
    private long pendingBytes() {
        long total = 0;
        if (!pendingRequests.isEmpty()) {
            for (CaptureRequest2 request : pendingRequests) {
                total += request.getCaptureTimestamp();
            }
        }
        return total;
    }

    @Override
    public void onPrepared(ImageCapture capture) {
        // ignored
    }

    @Override
    public void onPrepareFailed(ImageCapture capture) {
        // ignored
    }

    @Override
    public void onSaved(ImageCapture capture) {
        // ignored
    }

    @Override
    public void onSaveFailed(ImageCapture capture) {
        capture.removeListener(this);
    }

    @Override
    public void onUriSet(ImageCapture capture) {
        capture.removeListener(this);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // ignored
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className,
                final IBinder iBinder) {
            Logger.verbose(LOG_TAG, "service connected");
            // A binder of any other type is only logged, which leaves the state at BINDING and the
            // queue untouched.
            if (iBinder instanceof CaptureProcessingService.LocalBinder) {
                CaptureProcessingService.LocalBinder binder = (CaptureProcessingService.LocalBinder) iBinder;
                service = binder.getService();
                setState(READY);
                // Both dimensions must be nonzero for the stored size to be applied.
                if (requestedWidth != 0 && requestedHeight != 0) {
                    service.configure(requestedWidth, requestedHeight);
                }
                drainPendingRequests();
            } else {
                Logger.wtf(LOG_TAG, "trying to connect to wrong service!");
            }
        }

        public void onServiceDisconnected(final ComponentName className) {
            Logger.verbose(LOG_TAG, "service disconnected");
            // Only the state changes here; the service field is cleared in onDestroyed.
            setState(IDLE);
        }
    };


    public void setState(int state) {
        Logger.verbose(LOG_TAG, "setState: " + state);
        this.state = state;
    }

    @Override
    public void onDestroyed() {
        Logger.verbose(LOG_TAG, "service destroyed");
        setState(IDLE);

        if (service != null) {
            service = null;
        }

        if (!pendingRequests.isEmpty()) {
            startService();
        }
    }

    /**
     * Hands the queued requests to the service in order, filling in any missing resolver, then
     * empties the queue; does nothing when no service is held.
     */
    private void drainPendingRequests() {
        if (service != null) {
            for (CaptureRequest2 request : pendingRequests) {
                if (request.getResolver() == null) {
                    request.setContentResolver(service.getContentResolver());
                }
                service.addRequest(request);
            }
            pendingRequests.clear();
        }
    }

    /**
     * Lets package code reach the latest connector as a DestroyListener; the referent may already
     * have been collected, so get() can return null.
     */
    static WeakReference<CaptureProcessingService.DestroyListener> getListener() {
        return sListenerRef;
    }

    public void setStorageInfo(StorageController storageInfo) {
        this.storageInfo = storageInfo;
    }
}
