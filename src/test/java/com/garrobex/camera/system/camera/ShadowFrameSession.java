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
 * Camera2 device stand-in on top of Robolectric's session shadow: every single or burst capture puts one
 * frame into each ImageReader it targets and reports the capture as started and completed, with AE
 * converged and AF locked.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowFrameSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl session;
    private int sequence;
    private long frame;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return captureBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected int captureBurst(final List<CaptureRequest> requests, final CameraCaptureSession.CaptureCallback callback,
                               Handler handler) {
        final int id = ++sequence;
        handler.post(() -> {
            for (CaptureRequest request : requests) {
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
                    TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                            .set(CaptureResult.SENSOR_TIMESTAMP, number * 33_000_000L)
                            .setSequenceId(id)
                            .build();
                    ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
                    callback.onCaptureCompleted(session, request, result);
                }
            }
            if (callback != null) {
                callback.onCaptureSequenceCompleted(session, id, frame);
            }
        });
        return id;
    }
}
