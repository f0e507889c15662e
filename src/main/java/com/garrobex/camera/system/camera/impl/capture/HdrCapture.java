/*
 * Runs an exposure-bracketed burst on top of BufferedCapture and feeds each frame into an
 * HdrComposer to be merged. takeCapture, on an existing session, and startCapture, on a new one,
 * both check the HDR settings and normalize the exposure compensation list. They start a burst
 * with one frame per list entry and create the composer only if the burst was acquired. During the
 * burst, applyBurstSettings sets each frame's AE compensation from the list by burst index, and
 * onBufferReady passes each buffer to the composer. When the burst ends, cleanupCaptureSession
 * either frees the composer or sorts it and posts it to the listener; setCallbacks must come first
 * for any notification to be delivered.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraListeners.PhotoCallback;
import com.garrobex.camera.system.camera.impl.DeviceModels;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.capture.BurstCapture.CaptureEvent;
import com.garrobex.camera.system.camera.impl.hdr.HdrComposer;
import com.garrobex.morpho.ImageDataFormat;

import java.util.List;

public final class HdrCapture extends BufferedCapture {

    /**
     * Handler that listener calls are posted on; null until setCallbacks and again after
     * onTrigger, and while null every notification is skipped.
     */
    private Handler handler;
    private PhotoCallback listener;
    /**
     * Composer for the running burst, created only when a burst is acquired; set back to null once
     * cleanupCaptureSession hands it off or frees it.
     */
    private HdrComposer hdrImage;
    /**
     * Normalized exposure compensation values; the list size sets the burst length and entry i is
     * applied to frame i, so the list must not change while a burst runs.
     */
    private List<Integer> ecValues;

    public HdrCapture(@NonNull final CommandHandler handler) {
        super(handler);
    }

    @Override
    public int getMode() {
        return 6;
    }

    @Override
    public String getTag() {
        return "Hdr";
    }

    @Override
    public void onTrigger() {
        // The runnables posted later read the listener field when they run, not when they are
        // posted, so clearing it here turns any still-queued notification into a no-op.
        super.onTrigger();
        this.handler = null;
        this.listener = null;
        // A composer still held here was never handed to a listener, so this method frees it.
        if (hdrImage != null) {
            hdrImage.cleanup();
            hdrImage = null;
        }
    }

    /**
     * Must be called before a capture starts for shutter, state and image notifications to reach
     * the listener.
     */
    void setCallbacks(@NonNull final Handler handler, @NonNull final PhotoCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Returns whether the base burst was acquired. A null settings object or an empty or null
     * exposure list reports CAPTURE_START_FAILED and returns false without using the session.
     * Example: an exposure list with three entries gives maxBurst 3 and a composer that expects
     * three inputs.
     */
    public boolean takeCapture(@NonNull final CameraDevice camera,
                               @NonNull final CameraCaptureSession session,
                               @NonNull final ImageReader imageReader,
                               @NonNull final Size sensorSize,
                               @NonNull final CaptureRequestWrapper captureSettings,
                               @Nullable final HdrSettings hdrSettings) {

        boolean acquired = false;

        // check required params
        if (hdrSettings == null) {
            CameraLog.logWarning("HCH", "takeCapture null hdr settings");
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            // The field is assigned before it is checked, so a rejected call still replaces the
            // list from the previous capture.
            ecValues = hdrSettings.getExposureIndexes();
            if (ecValues == null || ecValues.size() == 0) {
                CameraLog.logWarning("HCH", "takeCapture invalid ec values");
                setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
            } else {
                // Only the normalized values are logged, used as burst length and applied per
                // frame, so the raw indexes from the settings are not used after this line.
                ecValues = DeviceModels.normalizeIds(ecValues);
                for (final Integer ev : ecValues) {
                    CameraLog.logDebug("HCH", "takeCapture ec value = " + ev);
                }

                // initialize capture session
                final int maxBurst = ecValues.size();
                // The preview frame rate is truncated by the int cast, e.g. 29.97 becomes 29; the
                // null third argument is the extra surface that LowLightCapture passes in the same
                // position.
                acquired = takeCapture(camera,
                        session,
                        null,
                        imageReader,
                        sensorSize,
                        captureSettings,
                        (int) hdrSettings.getPreviewFrameRate(),
                        hdrSettings.isAeLocked(),
                        hdrSettings.isAwbLocked(),
                        maxBurst,
                        hdrSettings.getRequestType());

                // Allocating the composer only after acquisition means a burst that never started
                // costs no composer memory.
                if (acquired) {
                    // Inputs are declared YUV420 semi-planar, maxBurst frames at sensor size,
                    // rotated by the current JPEG orientation; the other arguments pass the HDR
                    // tuning values through unchanged.
                    hdrImage = new HdrComposer(ImageDataFormat.YUV420_SEMIPLANAR.name(),
                            maxBurst,
                            sensorSize,
                            cameraHandler.getJpegOrientation(),
                            hdrSettings.getNumberOfCores(),
                            hdrSettings.getGhostDetectionSensitivity(),
                            hdrSettings.getGhostRemovalStrength(),
                            hdrSettings.getReliableRectRateThreshold(),
                            hdrSettings.getGhostRateThreshold(),
                            hdrSettings.getFmColorCorrectionLevel(),
                            hdrSettings.getFmColorCorrectionLevelAlt(),
                            hdrSettings.getScaleFactor(),
                            hdrSettings.isWaterMaskEnabled(),
                            hdrSettings.shouldSaveInputImages()
                    );
                }
            }
        }
        return acquired;
    }

    /**
     * Same checks and composer setup as takeCapture, but the base class opens a new capture
     * session on the given preview textures instead of reusing a session and image reader.
     */
    public boolean startCapture(@NonNull final CameraDevice camera,
                                @NonNull final SurfaceTexture[] textures,
                                @NonNull final Size sensorSize,
                                @NonNull final CaptureRequestWrapper captureSettings,
                                @Nullable final HdrSettings hdrSettings) {

        boolean acquired = false;

        // check required params
        if (hdrSettings == null) {
            CameraLog.logWarning("HCH", "startCapture null hdr settings");
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            ecValues = hdrSettings.getExposureIndexes();
            if (ecValues == null || ecValues.size() == 0) {
                CameraLog.logWarning("HCH", "startCapture invalid ec values");
                setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
            } else {
                ecValues = DeviceModels.normalizeIds(ecValues);
                for (final Integer ev : ecValues) {
                    CameraLog.logDebug("HCH", "startCapture ec value = " + ev);
                }

                // initialize capture session
                final int maxBurst = ecValues.size();
                acquired = startCaptureSession(camera,
                        textures,
                        null,
                        sensorSize,
                        captureSettings,
                        (int) hdrSettings.getPreviewFrameRate(),
                        hdrSettings.isAeLocked(),
                        hdrSettings.isAwbLocked(),
                        maxBurst,
                        hdrSettings.getRequestType());

                if (acquired) {
                    hdrImage = new HdrComposer(ImageDataFormat.YUV420_SEMIPLANAR.name(),
                            maxBurst,
                            sensorSize,
                            cameraHandler.getJpegOrientation(),
                            hdrSettings.getNumberOfCores(),
                            hdrSettings.getGhostDetectionSensitivity(),
                            hdrSettings.getGhostRemovalStrength(),
                            hdrSettings.getReliableRectRateThreshold(),
                            hdrSettings.getGhostRateThreshold(),
                            hdrSettings.getFmColorCorrectionLevel(),
                            hdrSettings.getFmColorCorrectionLevelAlt(),
                            hdrSettings.getScaleFactor(),
                            hdrSettings.isWaterMaskEnabled(),
                            hdrSettings.shouldSaveInputImages()
                    );
                }
            }
        }
        return acquired;
    }

    /**
     * Called once per burst frame; burstIndex stays within ecValues because the burst length came
     * from its size. Example: a list of -2, 0, 2 gives frame 1 a compensation of 0.
     */
    @Override
    protected void applyBurstSettings(@NonNull CaptureRequestWrapper captureBuilder,
                                      int burstIndex) {
        captureBuilder.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                ecValues.get(burstIndex));
    }

    /**
     * Only delegates; the overrides of the base state handling are in onStateChanged.
     */
    @Override
    protected void setCaptureState(@NonNull final CaptureEvent state) {
        super.setCaptureState(state);
    }

    /**
     * The abort is posted to the camera handler, so it runs later on that handler's thread and not
     * inside the frame callback that hit the error.
     */
    @Override
    protected void releaseCaptureResources() {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraHandler.abortHdrCapture();
            }
        });
    }

    /**
     * The shutter callback is sent when the base class releases its old outputs; nothing is posted
     * if callbacks are not set.
     */
    @Override
    protected void releaseOldTargetOutputs() {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHdrShutter();
                    }
                }
            });
        }
    }

    /**
     * Maps capture states to listener calls posted on the listener's handler; each runnable checks
     * the listener again because onTrigger may clear it before the runnable runs. States with no
     * case here produce no call.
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
                                listener.onHdrCaptureFailure();
                            }
                        }
                    });
                    break;

                case CAPTURE_STARTED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onHdrCaptureStarted();
                            }
                        }
                    });
                    break;

                case CAPTURE_STOPPED:
                    // A stop counts as completion only when captureMode is NORMAL; every other
                    // mode reports a failure.
                    if (captureMode == CaptureMode.NORMAL) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onHdrCaptureCompleted();
                                }
                            }
                        });
                    } else {
                        // an abnormal stop is reported as a failure
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onHdrCaptureFailure();
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Hands the composer off: the listener receives it if one is set both when posting and when
     * running; in every other case the composer is freed here.
     */
    private void notifyHdrImage(@NonNull final HdrComposer image) {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHdrImageCaptured(image, null, null);
                    } else {
                        image.cleanup();
                    }
                }
            });
        } else {
            image.cleanup();
        }
    }

    /**
     * Buffers that arrive after the composer has been cleared or freed are dropped without error.
     */
    @Override
    protected void onBufferReady(@NonNull final byte[] buffer,
                                 final int burstIndex) {
        if (hdrImage != null) {
            try {
                hdrImage.addImage(buffer, burstIndex);
            } catch (final OutOfMemoryError e) {
                CameraLog.logError("HCH", "onImageCaptured oom: "
                        + e.getLocalizedMessage());
                releaseCaptureResources();
            }
        }
    }

    /**
     * A burst that failed, or one with no composer, frees any composer it holds; otherwise the
     * composer goes to the listener. hdrImage is cleared on both paths, so a later onTrigger
     * cannot free a composer the listener now owns, and scheduleStopHandling then continues the
     * base stop sequence.
     */
    @Override
    protected void cleanupCaptureSession(boolean success) {
        if (!success || hdrImage == null) {
            if (hdrImage != null) {
                hdrImage.cleanup();
            }
        } else {
            // process whatever we have
            hdrImage.sortInputImages(ecValues);
            notifyHdrImage(hdrImage);
        }

        hdrImage = null;
        scheduleStopHandling();
    }
}
