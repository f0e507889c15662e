/*
 * Replaces the capture methods of Camera2's session so captures complete without hardware. Single
 * and burst captures post all their deliveries to the given handler as one task, while repeating
 * requests post a task that re-posts itself each frame. All paths share one counter for sequence
 * ids and one for frame numbers, and a repeating loop runs only while its id still matches the
 * repeating field, which stopping, aborting, closing or a newer repeating request change.
 */
package com.garrobex.camera.system.camera;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/**
 * Camera2 device stand-in on top of Robolectric's session shadow: every single or burst capture, and each
 * frame of a repeating request, puts one frame into each ImageReader it targets and reports the capture as
 * started and completed, with AE converged and AF locked.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowFrameSession extends ShadowCameraCaptureSessionImpl {
    /**
     * The real session is passed back in every callback, as a device would report it.
     */
    @RealObject
    private CameraCaptureSessionImpl session;
    /**
     * Shared by one-off and repeating captures, so each call gets its own id starting at 1.
     */
    private int sequence;
    /**
     * Counts every frame delivered; frame 3 gets the timestamp 3 * 33,000,000 ns = 99,000,000 ns.
     */
    private long frame;
    /**
     * The id of the repeating request in force, or 0 for none; volatile because it is cleared
     * outside the handler's task.
     */
    private volatile int repeating;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // A single capture is a burst of one request.
        return captureBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected int captureBurst(final List<CaptureRequest> requests, final CameraCaptureSession.CaptureCallback callback,
                               Handler handler) {
        // The id is taken at call time and returned before any frame is delivered.
        final int id = ++sequence;
        handler.post(() -> {
            for (CaptureRequest request : requests) {
                deliver(request, callback, id);
            }
            if (callback != null) {
                // The frame counter at this point is the number of the last frame delivered.
                callback.onCaptureSequenceCompleted(session, id, frame);
            }
        });
        return id;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        return setRepeatingBurst(Collections.singletonList(request), callback, handler);
    }

    /** The requests repeat, a frame each 33 ms, until stopped, replaced, aborted or the session closes. */
    @Implementation
    protected int setRepeatingBurst(final List<CaptureRequest> requests,
                                    final CameraCaptureSession.CaptureCallback callback, final Handler handler) {
        final int id = ++sequence;
        // Overwriting the id ends any earlier repeating loop at its next run.
        repeating = id;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CaptureRequest request : requests) {
                    // Checked before each request, so a stop in mid-burst skips the rest of that
                    // burst.
                    if (repeating == id) {
                        deliver(request, callback, id);
                    }
                }
                if (repeating == id) {
                    // The task schedules itself again only while it is still the current repeating
                    // request.
                    SolidFrames.nextFrame(handler, this);
                }
            }
        });
        return id;
    }

    @Implementation
    protected void stopRepeating() {
        // Clearing the id stops the loop at its next run; frames already posted are not recalled.
        repeating = 0;
    }

    @Implementation
    protected void abortCaptures() {
        repeating = 0;
    }

    @Implementation
    @Override
    protected void close() {
        // The repeating loop is ended before the base close runs.
        repeating = 0;
        super.close();
    }

    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int id) {
        // Frame numbers start at 1 and also set the timestamp.
        long number = ++frame;
        if (callback != null) {
            callback.onCaptureStarted(session, request, number * 33_000_000L, number);
        }
        for (Surface surface : request.getTargets()) {
            // ImageReader surfaces on the stand-in queue a frame when a canvas is posted.
            if (surface.getClass().getName().endsWith("FakeSurface")) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
        if (callback != null) {
            // The result echoes the request's AF mode, as a device's does.
            Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_MODE, afMode != null ? afMode : CaptureResult.CONTROL_AF_MODE_OFF)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.SENSOR_TIMESTAMP, number * 33_000_000L)
                    .setSequenceId(id)
                    .build();
            // The frame number is set by reflection so the result's getFrameNumber matches the
            // number reported to onCaptureStarted.
            ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
            callback.onCaptureCompleted(session, request, result);
        }
    }
}
