/*
 * Drives a camera2 burst whose frames arrive through an ImageReader, and turns each result into
 * either a pooled YUV frame or a JPEG byte array for the client callback. The four public entry
 * points share one setup: set the finite flag, register this object as its own sequence listener,
 * store the image format, apply throttling and pool settings, then hand off to the inherited
 * takeCapture or startCaptureSession. Results come back through onImageCaptureResult, which counts
 * images and can end the burst. State changes and shutter events are posted to the client's
 * Handler, and onTrigger clears the handler, callback and pool.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.RecorderHolder;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.model.FrameBuffer;

import java.nio.ByteBuffer;

/**
 * Implementation of burst using image reader camera api
 */
public class BurstCapture2 extends BufferedCapture implements CaptureListener.CaptureSequenceListener {

    private Handler handler;

    private CameraListeners.CaptureCallback callback;

    /**
     * Source and sink of YUV frame buffers, taken from the settings only for non-JPEG bursts; when
     * it is null, each YUV frame only fires a shutter event.
     */
    private RecorderHolder bufferPool;

    /**
     * Shortest gap in wall-clock milliseconds between two accepted YUV frames; 0 accepts every
     * frame.
     */
    private long minIntervalMs = 0;

    /**
     * Time of the last successfully copied YUV frame; it is reset to 0 for each non-JPEG burst, so
     * the first frame always passes the interval check.
     */
    private long lastCaptureMs = 0;

     public BurstCapture2(CommandHandler cameraHandler) {
        super(cameraHandler);
        setBufferCount(0);
    }

    @Override
    public void onTrigger() {
        super.onTrigger();
        this.handler = null;
        this.callback = null;
        this.bufferPool = null;
    }

    @Override
    public int getMode() {
        // Mode code from the finite flag: 3 when the flag is set, 2 when it is cleared.
        return isFinite() ? 3 : 2;
    }

    @Override
    public String getTag() {
        return "Burst";
    }

    /**
     * Both handler and callback must be non-null for any client notification; every post below
     * checks this pair first.
     */
    void setCallbacks(Handler handler, CameraListeners.CaptureCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }


    public boolean takeFiniteBurst(CameraDevice device, CameraCaptureSession session, Surface surface2,
                                    ImageReader surface2Camera, Size videoSize, CaptureRequestWrapper requestBuilder,
                                    BurstSettings burstSettings) {
        if (burstSettings == null) {
            CameraLog.logWarning("BCH", "takeFiniteBurst null burst settings");
            setCaptureState(BurstCapture.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }

        // The finite-named entry points clear the finite flag. In that state onImageCaptureResult
        // ends the burst after getBurstCount images, and onSequenceDone logs the sequence outcome.
        setFinite(false);
        setCaptureListener(this);
        // The settings' image format is applied here; JPEG output bypasses throttling and the
        // pool.
        setImageFormat(burstSettings.getImageFormat());
        applyBurstSettings(burstSettings);

        // Uses the caller's existing session and ImageReader; the fixed frame rate is truncated to
        // int before it is passed on.
        return takeCapture(device, session, surface2, surface2Camera, videoSize, requestBuilder,
                (int) burstSettings.getFixedFrameRate(),
                burstSettings.isAeLocked(), burstSettings.isAwbLocked(), burstSettings.getBurstCount(), burstSettings.getRequestType());
    }

    public boolean startFiniteBurst(CameraDevice device, SurfaceTexture[] surface2,
                                    Size previewSize, Size videoSize, CaptureRequestWrapper requestBuilder,
                                    BurstSettings burstSettings) {

        if (burstSettings == null) {
            CameraLog.logWarning("BCH", "startFiniteBurst null burst settings");
            setCaptureState(BurstCapture.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }

        setFinite(false);
        setCaptureListener(this);
        setImageFormat(burstSettings.getImageFormat());
        applyBurstSettings(burstSettings);

        // Unlike takeFiniteBurst, this builds the session from the given SurfaceTextures and
        // preview size through the inherited startCaptureSession.
        return startCaptureSession(device, surface2, previewSize, videoSize, requestBuilder,
                (int) burstSettings.getFixedFrameRate(),
                burstSettings.isAeLocked(), burstSettings.isAwbLocked(), burstSettings.getBurstCount(), burstSettings.getRequestType());
    }

    public boolean takeContinuousBurst(CameraDevice device, CameraCaptureSession session, Surface surface2,
                                       ImageReader surface2Camera, Size videoSize, CaptureRequestWrapper requestBuilder,
                                       BurstSettings burstSettings) {
        if (burstSettings == null) {
            CameraLog.logWarning("BCH", "takeContinuousBurst null burst settings");
            setCaptureState(BurstCapture.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }

        // Setting the flag turns off the count-based stop, so this burst only ends when something
        // outside stops it.
        setFinite(true);
        setCaptureListener(this);
        setImageFormat(burstSettings.getImageFormat());
        applyBurstSettings(burstSettings);

        return takeCapture(device, session, surface2, surface2Camera, videoSize, requestBuilder,
                (int) burstSettings.getFixedFrameRate(),
                burstSettings.isAeLocked(), burstSettings.isAwbLocked(), burstSettings.getBurstCount(), burstSettings.getRequestType());
    }

    public boolean startContinuousBurst(CameraDevice device, SurfaceTexture[] surface2,
                                        Size previewSize, Size videoSize, CaptureRequestWrapper requestBuilder,
                                        BurstSettings burstSettings) {

        if (burstSettings == null) {
            CameraLog.logWarning("BCH", "startContinuousBurst null burst settings");
            setCaptureState(BurstCapture.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }

        setFinite(true);
        setCaptureListener(this);
        setImageFormat(burstSettings.getImageFormat());
        applyBurstSettings(burstSettings);

        return startCaptureSession(device, surface2, previewSize, videoSize, requestBuilder,
                (int) burstSettings.getFixedFrameRate(),
                burstSettings.isAeLocked(), burstSettings.isAwbLocked(), burstSettings.getBurstCount(), burstSettings.getRequestType());
    }



    public void resumeCapture() {
        finishCapture();
    }


    public void pauseCapture() {
        abortCapture();
    }

    @Override
    protected void cleanupCaptureSession(boolean updateState) {
        // The updateState argument is ignored; stopping always goes through onCaptureStopped.
        onCaptureStopped();
    }

    // JPEG bursts skip the frame rate throttling and the output buffer pool
    private void applyBurstSettings(BurstSettings burstSettings) {

        // Returning early also leaves minIntervalMs, lastCaptureMs and bufferPool as the previous
        // burst or onTrigger left them.
        if (burstSettings.getImageFormat() == ImageFormat.JPEG) {
            return;
        }
        int targetFps = (int)burstSettings.getTargetFps();
        if (targetFps == 0) {
            minIntervalMs = 0;
        } else {
            // Integer division gives the frame gap: a target of 30 fps yields 1000 / 30 = 33 ms,
            // and 15 fps yields 66 ms.
            minIntervalMs = (1000 / targetFps);
        }

        lastCaptureMs = 0;
        bufferPool = burstSettings.getBufferPool();
    }

    @Override
    protected void applyBurstSettings(CaptureRequestWrapper requestBuilder, int requestType) {


    }

    @Override
    protected void setCaptureState(BurstCapture.CaptureEvent captureEvent) {
        super.setCaptureState(captureEvent);
    }

    @Override
    protected void onBufferReady(byte[] buffer, int size) {
    }

    @Override
    protected void releaseCaptureResources() {
        // Posted through cameraHandler rather than called inline, so abortBurst runs later,
        // outside the callback that asked for the release.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraHandler.abortBurst();
            }
        });
    }

    @Override
    protected void releaseOldTargetOutputs() {
        // Only posts an onShutter notification to the client. It fires once per accepted YUV
        // frame, on every YUV frame when no pool is set, and once at start for JPEG bursts.
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because onTrigger may null the callback
                    // between posting and running.
                    if (callback != null) {
                        callback.onShutter();
                    }
                }
            });
        }
    }

    @Override
    protected void onStateChanged(BurstCapture.CaptureEvent state) {
        if (handler != null && callback != null) {
            switch (state) {
                case CAPTURE_STARTED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onBurstStarted();
                            }
                        }
                    });
                    break;
                case CAPTURE_START_FAILED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onBurstStartFailure();
                            }
                        }
                    });
                    break;
                case CAPTURE_STOPPED:
                    if (captureMode == CaptureMode.NORMAL) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onBurstStopped();
                                }
                            }
                        });
                        break;
                    }
                    // a stop outside normal mode is reported as a failed stop
                case CAPTURE_STOP_FAILED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onBurstStopFailure();
                            }
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onCaptureStarted() {
        // A JPEG burst emits one shutter event when the capture starts; a YUV burst emits its
        // shutter events per accepted frame in processYuvFrame.
        if (getImageFormat() == ImageFormat.JPEG) {
            releaseOldTargetOutputs();
        }
    }


    @Override
    public void onSequenceDone(boolean success) {
        // Only acts when the finite flag is cleared; on failure it posts an abort of the burst
        // through releaseCaptureResources.
        if (!isFinite()) {
            if (success) {
                CameraLog.logDebug("BCH", "onImageCaptureSequenceCompleted finite burst capture completed");
            } else {
                CameraLog.logWarning("BCH", "onImageCaptureSequenceCompleted finite burst capture failed");
                releaseCaptureResources();
            }
        }
    }

    @Override
    public void onImageCaptureResult(boolean success, Image image) {

        if (success) {
            if (image == null) {
                CameraLog.logWarning("BCH", "onImageCaptureResult null Image");
                return;
            }
            // Frames that arrive after the capture stopped, or while it is aborting, are dropped
            // but still closed below.
            if (isCaptureInProgress() && !isAborting()) {
                int format = image.getFormat();
                if (format == ImageFormat.YUV_420_888) {
                    processYuvFrame(image, bufferPool);
                } else if (format == ImageFormat.JPEG) {
                    sendJpeg(image);
                } else {
                    CameraLog.logWarning("BCH", "onImageCaptureResult unknown image format:" + format);
                }
                // The count grows for every accepted result, including throttled, pool-less or
                // unknown-format frames. For example, with getBurstCount() of 5 the fifth result
                // calls onBurstComplete before the new count is stored.
                int capturedCount = getCapturedCount() + 1;
                if (!isFinite() && capturedCount >= getBurstCount()) {
                    onBurstComplete();
                }
                setCapturedCount(capturedCount);
            }
            // Closing returns the Image to its ImageReader; any data needed later has already been
            // copied out by sendJpeg or processYuvFrame.
            image.close();
        } else {
            CameraLog.logError("BCH", "onImageCaptureResult capture failed");
        }
    }

    private boolean sendJpeg(Image image) {

        boolean taken = false;

        if (handler != null && callback != null) {

            // JPEG data sits in a single plane. It is copied into a new array because the Image is
            // closed as soon as onImageCaptureResult returns, before the posted Runnable runs.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            // Set when the bytes are handed off for posting, not when the client receives them.
            taken = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onImageCaptured(bytes, null);
                    }
                }
            });
        }
        return taken;
    }

    // Copies a YUV frame into a pooled buffer, throttled to the target frame rate
    private boolean processYuvFrame(Image image, RecorderHolder bufferPool) {

        boolean processed = false;
        if (bufferPool == null) {
            releaseOldTargetOutputs();
        } else if ( image.getFormat() == ImageFormat.YUV_420_888) {
            long currentTime = System.currentTimeMillis();
            // Wall-clock throttle: with minIntervalMs of 33, a frame 20 ms after the last accepted
            // one is skipped, and a frame 40 ms after it is copied.
            if ((currentTime - lastCaptureMs) >= minIntervalMs) {

                FrameBuffer buffer = bufferPool.getFrameBuffer();

                // When the pool gives no buffer, the frame is dropped and lastCaptureMs stays
                // unchanged.
                if (buffer == null) {
                    CameraLog.logDebug("BCH", "processImage yuv buffer not available");
                } else {
                    processed = CameraUtils.copyYuvImage(image, buffer.data, buffer.data.length);

                    if (processed) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        Image.Plane[] planes = image.getPlanes();
                        // Records the layout as two row strides equal to the width, plus the pixel
                        // strides of the Y plane and the first chroma plane.
                        buffer.set(ImageFormat.YUV_420_888,
                                width, height, new int[]{width, width},
                                new int[]{planes[0].getPixelStride(),
                                        planes[1].getPixelStride()});
                    }

                    // The buffer is handed back to the pool whether or not the copy succeeded.
                    bufferPool.setFrameBuffer(buffer);

                    if (processed) {
                        releaseOldTargetOutputs();
                        // Only a successful copy restarts the throttle interval, so after a failed
                        // copy the next frame is tried at once.
                        lastCaptureMs = currentTime;
                    }
                }
            }
        }
        return processed;
    }

}
