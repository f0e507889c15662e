/*
 * Runs a burst for low-light capture on top of BufferedCapture, collects its frames into a
 * LowLightComposer and delivers the result through a VideoCallback. takeCapture, on an existing
 * session, or startCapture, on a new one, starts the burst from LowLightSettings and creates a
 * composer only if the burst was acquired and none is held yet. Frames get no per-frame request
 * changes. onBufferReady adds each buffer to the composer, and cleanupCaptureSession frees it or
 * posts it to the listener. onTrigger clears the callbacks and any held composer.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;
import android.view.Surface;

import com.garrobex.camera.system.camera.CameraListeners.VideoCallback;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.capture.BurstCapture.CaptureEvent;
import com.garrobex.camera.system.camera.impl.lowlight.LowLightComposer;
import com.garrobex.morpho.ImageDataFormat;

public final class LowLightCapture extends BufferedCapture {

    /**
     * Handler that listener calls are posted on; null before setCallbacks and after onTrigger, and
     * while null every notification is skipped.
     */
    private Handler handler;
    private VideoCallback listener;
    /**
     * Composer for the current burst; an existing one is reused by the next acquired start, and
     * the field is cleared by cleanupCaptureSession and onTrigger.
     */
    private LowLightComposer lowLightImage;

    public LowLightCapture(@NonNull final CommandHandler handler) {
        super(handler);
    }

    @Override
    public int getMode() {
        return 5;
    }

    @Override
    public String getTag() {
        return "LowLight";
    }

    @Override
    public void onTrigger() {
        // Queued runnables read the listener field when they run, so clearing it here silences
        // notifications that are already posted.
        super.onTrigger();
        this.handler = null;
        this.listener = null;
        // A composer still held here was never handed to a listener, so this method frees it.
        if (lowLightImage != null) {
            lowLightImage.cleanup();
            lowLightImage = null;
        }
    }

    /**
     * Must be called before the capture for shutter, state and image notifications to be
     * delivered.
     */
    void setCallbacks(@NonNull final Handler handler, @NonNull final VideoCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Null settings report CAPTURE_START_FAILED and return false. Unlike HdrCapture, the optional
     * surface is passed through and the burst length comes from getMaxBurst rather than from an
     * exposure list; getLevel is truncated to int and passed where HdrCapture passes the preview
     * frame rate.
     */
    public boolean takeCapture(@NonNull final CameraDevice camera,
                               @NonNull final CameraCaptureSession session,
                               @Nullable final Surface surface,
                               @NonNull final ImageReader imageReader,
                               @NonNull final Size sensorSize,
                               @NonNull final CaptureRequestWrapper captureSettings,
                               @Nullable final LowLightSettings lowLightSettings) {

        boolean acquired = false;

        // check required params
        if (lowLightSettings == null) {
            CameraLog.logWarning("LCH", "takeCapture null lowlight settings");
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            acquired = takeCapture(camera,
                    session,
                    surface,
                    imageReader,
                    sensorSize,
                    captureSettings,
                    (int) lowLightSettings.getLevel(),
                    lowLightSettings.isAeEnabled(),
                    lowLightSettings.isAwbEnabled(),
                    lowLightSettings.getMaxBurst(),
                    lowLightSettings.getRequestType());

            if (acquired) {
                // A composer left from an earlier acquired start is kept, along with its size and
                // settings, rather than replaced.
                if (lowLightImage == null) {
                    // Sized to the sensor here; startCapture sizes it to the recorder instead.
                    lowLightImage = new LowLightComposer(
                            ImageDataFormat.YUV420_SEMIPLANAR.name(),
                            lowLightSettings.getMaxBurst(),
                            sensorSize,
                            cameraHandler.getJpegOrientation(),
                            lowLightSettings.getFormat(),
                            lowLightSettings.getExposureFrames(),
                            lowLightSettings.getSharpness(),
                            lowLightSettings.getContrast(),
                            lowLightSettings.getIso(),
                            lowLightSettings.getFlashIndex(),
                            lowLightSettings.getWhiteBalanceIndex(),
                            lowLightSettings.getSceneIndex(),
                            lowLightSettings.getEffectIndex(),
                            lowLightSettings.isAfEnabled(),
                            lowLightSettings.isHdr()
                    );
                }
            }
        }
        return acquired;
    }

    /**
     * Opens a new session on the preview textures; recorderSize goes where HdrCapture passes null
     * and also sizes the composer, so the frames it expects match the recorder output rather than
     * the sensor.
     */
    public boolean startCapture(@NonNull final CameraDevice camera,
                                @NonNull final SurfaceTexture[] textures,
                                @NonNull final Size sensorSize,
                                @NonNull final Size recorderSize,
                                @NonNull final CaptureRequestWrapper captureSettings,
                                @Nullable final LowLightSettings lowLightSettings) {

        boolean acquired = false;

        // check required params
        if (lowLightSettings == null) {
            CameraLog.logWarning("LCH", "startCapture null lowlight settings");
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            acquired = startCaptureSession(camera,
                    textures,
                    sensorSize,
                    recorderSize,
                    captureSettings,
                    (int) lowLightSettings.getLevel(),
                    lowLightSettings.isAeEnabled(),
                    lowLightSettings.isAwbEnabled(),
                    lowLightSettings.getMaxBurst(),
                    lowLightSettings.getRequestType());

            if (acquired) {
                if (lowLightImage == null) {
                    // recorderSize, not sensorSize, is the frame size this composer is told to
                    // expect.
                    lowLightImage = new LowLightComposer(
                            ImageDataFormat.YUV420_SEMIPLANAR.name(),
                            lowLightSettings.getMaxBurst(),
                            recorderSize,
                            cameraHandler.getJpegOrientation(),
                            lowLightSettings.getFormat(),
                            lowLightSettings.getExposureFrames(),
                            lowLightSettings.getSharpness(),
                            lowLightSettings.getContrast(),
                            lowLightSettings.getIso(),
                            lowLightSettings.getFlashIndex(),
                            lowLightSettings.getWhiteBalanceIndex(),
                            lowLightSettings.getSceneIndex(),
                            lowLightSettings.getEffectIndex(),
                            lowLightSettings.isAfEnabled(),
                            lowLightSettings.isHdr()
                    );
                }
            }
        }
        return acquired;
    }

    /**
     * Every burst frame uses the same request settings, so there is nothing to vary by index.
     */
    @Override
    protected void applyBurstSettings(@NonNull CaptureRequestWrapper captureBuilder,
                                      int burstIndex) {
        // no-op.
    }

    @Override
    protected void setCaptureState(@NonNull final CaptureEvent state) {
        super.setCaptureState(state);
    }

    @Override
    protected void releaseCaptureResources() {
        // Posted, so the abort runs later on the camera handler's thread and not inside the
        // callback that failed.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraHandler.abortLowLightCapture();
            }
        });
    }

    @Override
    protected void releaseOldTargetOutputs() {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLowLightShutter();
                    }
                }
            });
        }
    }

    /**
     * Maps capture states to listener calls on the listener's handler; each runnable checks the
     * listener again because onTrigger can clear it first. States with no case here are ignored.
     */
    @Override
    protected void onStateChanged(@NonNull final CaptureEvent state) {
        if (handler != null && listener != null) {
            switch (state) {
                case CAPTURE_START_FAILED:
                case CAPTURE_STOP_FAILED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLowLightCaptureFailure();
                            }
                        }
                    });
                    break;

                case CAPTURE_STARTED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLowLightCaptureStarted();
                            }
                        }
                    });
                    break;

                case CAPTURE_STOPPED:
                    // Completion is reported only when captureMode is NORMAL; any other mode
                    // reports a failure.
                    if (captureMode == CaptureMode.NORMAL) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLowLightCaptureCompleted();
                                }
                            }
                        });
                    } else {
                        // an abnormal stop is reported as a failure
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLowLightCaptureFailure();
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * The listener receives the composer if one is set both when posting and when running; in
     * every other case the composer is freed here.
     */
    private void notifyLowLightImage(@NonNull final LowLightComposer image) {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLowLightImageCaptured(image, null, null);
                    } else {
                        image.cleanup();
                    }
                }
            });
        } else {
            image.cleanup();
        }
    }

    @Override
    protected void onBufferReady(@NonNull final byte[] buffer,
                                 final int burstIndex) {
        // Buffers arriving after the composer is gone are dropped.
        if (lowLightImage != null) {
            try {
                lowLightImage.addImage(buffer, burstIndex);
            } catch (final OutOfMemoryError e) {
                CameraLog.logError("LCH", "onImageCaptured oom: "
                        + e.getLocalizedMessage());
                releaseCaptureResources();
            }
        }
    }

    @Override
    protected void cleanupCaptureSession(boolean success) {
        // Unlike HdrCapture there is no sorting step; a successful burst is handed to the listener
        // as collected. The field is cleared on both paths before scheduleStopHandling continues
        // the base stop sequence.
        if (!success || lowLightImage == null) {
            if (lowLightImage != null) {
                lowLightImage.cleanup();
            }
        } else {
            // process whatever we have
            notifyLowLightImage(lowLightImage);
        }
        lowLightImage = null;
        scheduleStopHandling();
    }
}
