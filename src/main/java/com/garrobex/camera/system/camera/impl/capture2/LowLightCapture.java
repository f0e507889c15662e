/*
 * Runs a burst low-light capture on the legacy camera and feeds every frame into a
 * LowLightComposer that merges them. takeCapture sizes the burst, lets the base handler start it,
 * snapshots the shot settings and builds the composer. setCaptureParameters then registers each
 * image buffer for the raw callback through reflection. Frames reach the composer through the
 * process methods, the JPEG bytes are kept aside, and onCaptureStop either hands composer and JPEG
 * to the listener or cleans the composer up. Listener events go to the handler given to
 * setCallbacks, while preview restarts and aborts are posted on the session.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.lowlight.LowLightComposer;
import com.garrobex.morpho.ImageDataFormat;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public final class LowLightCapture extends AbstractCaptureHandler {
    /**
     * Merges the burst; owned here until notifyImageReady passes it to the listener or it is
     * cleaned up.
     */
    private LowLightComposer image;
    private CaptureSettings shotParams;
    /**
     * Frame count of the current burst, used for buffer allocation, the composer and the
     * snapshot-burst-num parameter.
     */
    private int burstNum;
    private Handler handler;
    private CameraListeners.VideoCallback listener;
    /**
     * Holds the bytes passed to onJpegData, not sensor data; handed to the listener with the
     * composer.
     */
    private byte[] rawBuffer;

    public LowLightCapture(CommandHandler host) {
        super(host);
    }

    @Override
    public void onTrigger() {
        // Drops callbacks and frees any composer left from an earlier run, so a new trigger never
        // reuses stale frames or notifies an old listener.
        super.onTrigger();
        handler = null;
        listener = null;
        if (image != null) {
            image.cleanup();
            image = null;
        }
        rawBuffer = null;
    }

    @Override
    public int getMode() {
        return 5;
    }

    @Override
    public String getTag() {
        return "LowLight";
    }

    void setCallbacks(Handler handler, CameraListeners.VideoCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public boolean takeCapture(Camera camera, Size size, CaptureSettings2 params, Camera.Parameters oldParam) {
        if (params == null) {
            CameraLog.logWarning("LCH", "takeCapture null lowlight settings");
            // Reported as a start failure so the listener gets onLowLightCaptureFailure, as for
            // any other start error.
            onCaptureEvent(LegacyBurstController.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }
        final boolean is_front = session.isFrontCamera();
        final int init_sensorId = session.getCaptureController().getIso();
        // The value from selectSharpness for this camera facing and the current ISO is used as the
        // burst length, and the composer is built for the same count.
        burstNum = params.selectSharpness(is_front, init_sensorId);
        setPreviewFormat(17);
        setBufferCount(burstNum);
        // If the base handler can't start the burst, nothing else is set up, so shotParams and the
        // composer keep their earlier values.
        if (!takeCapture(camera, size, params.getLevel(), params.isAeEnabled(), params.isAwbEnabled(), burstNum, oldParam)) {
            return false;
        }
        // Taken after the burst has been started with oldParam, so the snapshot reflects those
        // parameters.
        shotParams = session.getCaptureController().querySnapSettings(oldParam);
        shotParams.setEnabled(false);
        // An existing composer is reused, and schedule runs only when a new one is built.
        if (image == null) {
            image = new LowLightComposer(ImageDataFormat.YVU420_SEMIPLANAR.name(), burstNum, size, session.getJpegRotation(), params.getFormat(),
                    params.selectFlash(is_front, init_sensorId),
                    params.selectContrast(is_front, init_sensorId),
                    params.selectIso(is_front, init_sensorId),
                    params.selectWhiteBalance(is_front, init_sensorId),
                    params.selectScene(is_front, init_sensorId),
                    params.selectEffect(is_front, init_sensorId),
                    params.selectMode(is_front, init_sensorId),
                    params.selectAwb(is_front, init_sensorId),
                    params.isAfEnabled(),
                    params.isHdr()
            );
            schedule(session);
        }
        return true;
    }

    @Override
    protected boolean setCaptureParameters(Camera camera, Camera.Parameters oldParam) {
        // Frames can only arrive in buffers registered for the raw callback; without that method
        // the capture can't receive them, so setup fails.
        Method method = CameraReflection.getAddRawImageCallbackBufferMethod();
        if (method == null) {
            CameraLog.logError("LCH", "setCaptureParameters cannot find addRawImageCallbackBuffer");
            return false;
        }
        for (byte[] buffer : getImageBuffers()) {
            try {
                CameraLog.logDebug("LCH", "setCaptureParameters add raw-callback buffer");
                // A byte[] is not an Object[], so it is wrapped explicitly as the single argument.
                method.invoke(camera, new Object[]{buffer});
            } catch (Exception ex) {
                CameraLog.logError("LCH", "setCaptureParameters invoke failed: " + ex);
                // One failed registration ends setup; buffers registered before it stay with the
                // camera.
                return false;
            }
        }
        // The camera is asked for burstNum frames at the JPEG rotation; the two vendor keys are
        // set as string values.
        oldParam.set("snapshot-burst-num", burstNum);
        oldParam.setRotation(session.getJpegRotation());
        oldParam.set("bbry-jpeg-exif-only", "true");
        oldParam.set("tct_water_mask_enable", "false");
        return true;
    }

    @Override
    public boolean abortCapture() {
        // The session is told to cancel only when the base abort succeeded and a capture had
        // started; the result is true either way.
        if (super.abortCapture() && getStartNanos() > 0) {
            cancel(session);
        }
        return true;
    }

    @Override
    public void onDelay(long id) {
        // A delay carries the start time of the capture that scheduled it, so one left over from
        // an earlier capture is ignored.
        if (getStartNanos() == id) {
            timeoutCapture();
        }
    }

    @Override
    protected void onCaptureEvent(LegacyBurstController.CaptureEvent event) {
        super.onCaptureEvent(event);
        // Nothing happens while the capture is still active; once it has ended, every stop type
        // posts the same preview restart on the session thread.
        if (getCaptureActive()) {
            return;
        }
        if (stopType == AbstractCaptureHandler.CaptureStopType.NORMAL || stopType == AbstractCaptureHandler.CaptureStopType.TIMEOUT) {
            session.post(new Runnable() {
                @Override
                public void run() {
                    session.restartPreview(true, true);
                }
            });
        } else {
            session.post(new Runnable() {
                @Override
                public void run() {
                    session.restartPreview(true, true);
                }
            });
        }
    }

    @Override
    protected void markFailed() {
        super.markFailed();
        // Posted so the session aborts low-light mode on its own thread after the base handler has
        // recorded the failure.
        session.post(new Runnable() {
            @Override
            public void run() {
                session.abortLowLightCapture();
            }
        });
    }

    @Override
    protected void onShutter2() {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // guard may return null for a listener that is no longer valid; the event is
                    // then dropped.
                    CameraListeners.VideoCallback callback = session.guard(listener);
                    if (callback != null) {
                        callback.onLowLightShutter();
                    }
                }
            });
        }
    }

    @Override
    protected void notifyCaptureState(LegacyBurstController.CaptureEvent event) {
        if (handler == null || listener == null) {
            return;
        }
        switch (event) {
            case CAPTURE_STARTED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraListeners.VideoCallback callback = session.guard(listener);
                        if (callback != null) {
                            callback.onLowLightCaptureStarted();
                        }
                    }
                });
                break;
            // A stop counts as completed only for a NORMAL stop; any other stop type falls through
            // and is reported as a failure.
            case CAPTURE_STOPPED:
                if (stopType == AbstractCaptureHandler.CaptureStopType.NORMAL) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraListeners.VideoCallback callback = session.guard(listener);
                            if (callback != null) {
                                callback.onLowLightCaptureCompleted();
                            }
                        }
                    });
                    break;
                }
                // fall through
            case CAPTURE_START_FAILED:
            case CAPTURE_STOP_FAILED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraListeners.VideoCallback callback = session.guard(listener);
                        if (callback != null) {
                            callback.onLowLightCaptureFailure();
                        }
                    }
                });
                break;
        }
    }

    private void notifyImageReady(final LowLightComposer image, final byte[] buffer) {
        if (handler != null && listener != null) {
            // Read now so the posted task delivers the settings of this capture even if shotParams
            // changes before it runs.
            final CaptureSettings params = shotParams;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CameraListeners.VideoCallback callback = session.guard(listener);
                    if (callback != null) {
                        callback.onLowLightImageCaptured(image, buffer, params);
                    } else {
                        // No one takes the composer, so it is freed here instead of being lost.
                        image.cleanup();
                    }
                }
            });
        } else {
            image.cleanup();
        }
    }

    @Override
    protected boolean useRawPathFor(int format) {
        // Every format goes through the raw-byte path.
        return true;
    }

    @Override
    protected boolean processRawBytes(byte[] data, int length) {
        if (image != null) {
            try {
                // The frame is added to the composer; an OutOfMemoryError is logged and reported
                // as false, as is a missing composer.
                image.addImage(data, length);
                return true;
            } catch (OutOfMemoryError ex) {
                CameraLog.logError("LCH", "onImageCaptured OutOfMemoryError: " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    @Override
    protected boolean processYuvBuffer(ByteBuffer buffer, int length) {
        if (image != null) {
            try {
                image.addImageBuffer(buffer, length);
                return true;
            } catch (OutOfMemoryError ex) {
                CameraLog.logError("LCH", "onImageCaptured OutOfMemoryError: " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    @Override
    protected boolean processYuvFrame(byte[] yuvData, int dataFormat, int width, int height, int rotation) {
        if (image != null) {
            try {
                image.addImageRaw(yuvData, dataFormat, width, height, rotation);
                return true;
            } catch (OutOfMemoryError ex) {
                CameraLog.logError("LCH", "onImageCaptured OutOfMemoryError: " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    @Override
    protected void onJpegData(byte[] data) {
        rawBuffer = data;
    }

    @Override
    protected void onCaptureStop(boolean success) {
        // On success the listener receives the composer and the JPEG and owns the composer from
        // then on; on failure it is cleaned up here.
        if (success && image != null) {
            notifyImageReady(image, rawBuffer);
        } else if (image != null) {
            image.cleanup();
        }
        // Cleared so a later onTrigger never cleans up a composer the listener now owns.
        image = null;
        rawBuffer = null;
        scheduleFinalize();
    }
}
