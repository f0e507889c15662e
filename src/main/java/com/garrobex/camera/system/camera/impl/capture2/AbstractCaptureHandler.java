/*
 * Base class for burst captures that stage camera frames in a small ring of reusable byte buffers
 * and hand them to subclass hooks. takeCapture configures the camera parameters, allocates the
 * ring, installs a callback set and starts the burst. Camera picture callbacks then flow through
 * ImageCaptureCallbacks.onImageData, which counts frames and sends JPEGs to a worker thread
 * (CaptureCallbackRunnable) or YUV frames to processYuvFrame or processYuvBuffer. Stops are posted
 * to the session thread, recorded once through stopWithType, and completed when onCaptureEvent
 * sees the stopped state and clears buffers and flags. bufferLock is shared by the JPEG workers
 * and freeImageBuffers.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.morpho.ImageDataFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract public class AbstractCaptureHandler extends LegacyBurstController {

    private static final String TAG = "AMH";

    /**
     * Number of buffers in the ring; a subclass may set 0 through setBufferCount, in which case
     * allocateImageBuffers allocates nothing.
     */
    private int bufferCount = 2;
    /**
     * Next ring slot to fill, advanced modulo bufferCount, so with the default of 2 it alternates
     * 0, 1, 0, 1.
     */
    private int bufferIndex = 0;
    /** Size (bytes) of the YUV420 image */
    private int bufferSize;

    /**
     * One array of bufferSize bytes per slot; null before allocateImageBuffers and after
     * freeImageBuffers.
     */
    private byte[][] imageBuffers;

    /** Size of the captured image */
    private Size imageSize;

    /**
     * Callback set passed to triggerBurst; takeCapture creates an ImageCaptureCallbacks only when
     * none is set, so a subclass that calls setCallbacks first supplies its own.
     */
    private CaptureCallbacks callbacks;

    /**
     * Frames accepted in the current capture; reset to 0 when a burst is triggered, incremented
     * before use so the first frame is 1, and capped at burstCount by processImageData.
     */
    private int capturedCount = 0;
    /**
     * Shared by the JPEG worker threads and freeImageBuffers, so the ring is not released while a
     * worker is decoding into one of its slots.
     */
    private Object bufferLock = new Object();
    private int burstCount;
    /**
     * True for a continuous burst; it lets takeCapture start with a burst count of 0 and makes
     * finalizeCapture call stopContinuousBurst.
     */
    private boolean needsFinalize = false;
    /**
     * Set by markFailed; while it is true onImageData drops every frame, and a successful
     * takeCapture clears it.
     */
    private boolean failed;

    /**
     * captureActive is set once triggerBurst succeeds and captureStopped once a stop is recorded;
     * both are cleared together only when onCaptureEvent reaches the stopped state, which is what
     * lets takeCapture start again.
     */
    private boolean captureActive = false;
    private boolean captureStopped = false;

    /**
     * Kind of the most recent stop, written by stopWithType and read by subclasses once the
     * capture stops; starting a new capture does not reset it.
     */
    protected CaptureStopType stopType = CaptureStopType.NORMAL;


    public enum CaptureStopType {
        NORMAL, ABORT, TIMEOUT
    }

    /**
     * Decodes one burst JPEG into the current ring slot as YUV420 semiplanar and passes the slot
     * to processRawBytes; processImageData starts each one on its own thread.
     */
    private class CaptureCallbackRunnable implements Runnable {

        private int format;
        private byte[] jpegData;
        /**
         * 1-based position of this frame in the burst, equal to capturedCount at the time the
         * thread was started.
         */
        private int index;

        public CaptureCallbackRunnable(int format, byte[] jpegData, int index) {
            this.format = format;
            this.jpegData = jpegData;
            this.index = index;
        }

        @Override
        public void run() {
            synchronized (bufferLock) {
                // A capture already stopped has freed its buffers, so its late frame is dropped.
                if (format == ImageFormat.JPEG && imageBuffers != null) {
                    int width = imageSize.getWidth();
                    int height = imageSize.getHeight();
                    CameraLog.logDebug(TAG, String.
                                    format(">>> CaptureCallbackRunnable jpeg width=%d height=%d",
                                            width, height));
                    // The decode overwrites a reused slot, so every bufferCount frames the same
                    // array is written again: with 2 buffers, frame 3 lands where frame 1 was.
                    CameraUtils.decodeJpegToYuv420(jpegData, width, height,
                            session.getJpegRotation(),
                            imageBuffers[bufferIndex], bufferSize,
                            ImageDataFormat.YUV420_SEMIPLANAR.name());
                    if (!processRawBytes(imageBuffers[bufferIndex], index)) {
                        markFailed();
                    } else {
                        // The slot advances only after processRawBytes accepts the frame; after a
                        // failure markFailed makes onImageData drop the rest of the burst.
                        bufferIndex = (bufferIndex + 1) % bufferCount;
                        // index is 1-based, so the worker for the last frame (the 5th of a burst
                        // of 5) is the one that posts the normal stop.
                        if (index == getBurstCount()) {
                            scheduleStop();
                        }
                        jpegData = null;
                    }
                }
            }
        }

    }
    
    /**
     * default camera callbacks that feed the received images into this handler
     */
    protected class ImageCaptureCallbacks implements CaptureCallbacks {

        private ShutterListener shutterListener = new ShutterListener();

        private int width;
        private int height;
        /**
         * Row stride and height after YuvUtils alignment; computed only for a non-JPEG preview
         * format and left at 0 for JPEG.
         */
        private int stride;
        private int paddedHeight;
        /**
         * JPEG callbacks received, counted apart from capturedCount because a YUV capture receives
         * JPEG callbacks as well as raw frames.
         */
        private int jpegCount = 0;

        private JpegPictureCallback jpegCallback = null;
        private RawPictureCallback rawCallback = null;

        ImageCaptureCallbacks(int previewFormat, Size imageSize) {
            this.width = imageSize.getWidth();
            this.height = imageSize.getHeight();

            // A JPEG preview format needs only the JPEG callback; any other format also installs
            // the raw callback, which reports NV21 frames, and computes the padded geometry the
            // YUV path uses.
            if (previewFormat == ImageFormat.JPEG) {
                jpegCallback = new JpegPictureCallback();
            } else {
                jpegCallback = new JpegPictureCallback();
                rawCallback = new RawPictureCallback();

                stride = YuvUtils.alignWidth(imageSize.getWidth());
                paddedHeight = YuvUtils.alignHeight(height);
            }
        }

        /**
         * Nothing to undo here; stopWithType calls this before every stop attempt.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Camera.PictureCallback getRawCallback() {
            return rawCallback;
        }

        @Override
        public Camera.PictureCallback getJpegCallback() {
            return jpegCallback;
        }

        @Override
        public Camera.ShutterCallback getShutterCallback() {
            return shutterListener;
        }

        /**
         * Common entry for both picture callbacks: it drops frames after a stop or failure, routes
         * frames matching the preview format to processImageData, hands the first JPEG to
         * onJpegData and ends the burst once enough frames of both kinds arrived.
         */
        private void onImageData(int format, byte[] data) {
            if (!getCaptureActive() || getCaptureStopped() || getFailed()) {
                CameraLog.logError(TAG, "onImageCaptureResult capture aborted or expired");
                return;
            }

            if (data == null || data.length == 0) {
                CameraLog.logError(TAG, "onImageCaptureResult null Image :" + format);
                return;
            }

            // In a YUV capture the JPEG callbacks are only counted below; in a JPEG capture the
            // same frame is both processed and counted.
            if (format == getPreviewFormat()) {
                processImageData(format, data);
            }

            if (format == ImageFormat.JPEG) {
                ++jpegCount;
                // only a copy of the first jpeg is passed on
                if (jpegCount == 1) {
                    int length = data.length;
                    byte[] byteArray = new byte[length];
                    System.arraycopy(data, 0, byteArray, 0, length);
                    onJpegData(byteArray);
                }
            }

            // Both counts must reach burstCount: in a YUV burst of 3, three raw frames and three
            // JPEGs must arrive before the stop is scheduled.
            if (jpegCount >= getBurstCount() &&
                    capturedCount >= getBurstCount()) {
                scheduleStop();
                if (getStartNanos() > 0) {
                    AbstractCaptureHandler.this.cancel(session);
                }
                // The preview restarts right away, while the posted stop runs later on the session
                // thread.
                session.restartPreview(true, true);
            }
        }

        /**
         * saves the data and increments capturedCount.
         *
         * @param data
         *            raw data from camera preview
         */
        private void processImageData(int format, byte[] data) {

            // we may receive more than we requested
            if (capturedCount < getBurstCount()) {
                // Incremented before use, so the first frame is numbered 1 and the last equals
                // burstCount.
                ++capturedCount;
                CameraLog.logDebug(TAG, "processData received image " + capturedCount);
                if (format == ImageFormat.JPEG) {
                    // Decoding runs off the camera callback thread; each JPEG gets its own thread,
                    // and the threads share the ring under bufferLock.
                    Thread captureHandler =
                            new Thread(createCaptureRunnable(format, data, capturedCount));
                    captureHandler.start();
                } else {
                    // YUV420SP format
                    boolean result = false;

                    // The YUV path releases the current slot and advances the index without
                    // writing into the ring; it works from data or from a fresh direct buffer
                    // instead.
                    imageBuffers[bufferIndex] = null;

                    bufferIndex = (bufferIndex + 1) % bufferCount;
                    // Unpadded YUV420 size: for 1920x1080 this is 1920 * 1080 * 3 / 2 = 3,110,400
                    // bytes.
                    int size = width * height * 3 / 2;


                    // The subclass chooses per frame between taking the camera bytes with their
                    // padded geometry and receiving them in a direct buffer.
                    if (useRawPathFor(capturedCount)) {

                        try {
                            // Running out of memory here marks the capture failed and returns
                            // before the shared failure log below.
                            result = processYuvFrame(data, stride,
                                    paddedHeight, size, capturedCount);

                        } catch (OutOfMemoryError e) {
                            CameraLog.logError(TAG, "processData OutOfMemoryError");
                            markFailed();
                            return;
                        }
                    } else {
                        ByteBuffer unpaddedBuffer = null;
                        try {
                            // A new native-order direct buffer of size bytes is allocated for
                            // every frame.
                            unpaddedBuffer = ByteBuffer.allocateDirect(size);
                            unpaddedBuffer.order(ByteOrder.nativeOrder());
                            unpaddedBuffer.position(0);
                        } catch (OutOfMemoryError e) {
                            CameraLog.logError(TAG, "processData OutOfMemoryError");
                            markFailed();
                            return;
                        }

                        // YuvUtils.addPadding fills the direct buffer from data using the width,
                        // height, stride and padded height; a false result skips processYuvBuffer.
                        result = YuvUtils.addPadding(data, width, height, stride,
                                paddedHeight,
                                unpaddedBuffer);

                        if (!result) {
                            CameraLog.logError(TAG, "processData fail to remove padding data");
                        } else {
                            result = processYuvBuffer(unpaddedBuffer, capturedCount);
                        }
                    }

                    // A false result from either path marks the capture failed, so onImageData
                    // drops the remaining frames.
                    if (!result) {
                        CameraLog.logError(TAG, "processData fail to add data");
                        markFailed();
                    }
                }
            }
        }

        private class ShutterListener implements Camera.ShutterCallback {
            @Override
            public void onShutter() {
                onShutter2();
            }
        }

        private class JpegPictureCallback implements Camera.PictureCallback {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onImageData(ImageFormat.JPEG, data);
            }
        }

        /**
         * Raw data is always reported as NV21, which matches getPreviewFormat only in an NV21
         * capture.
         */
        private class RawPictureCallback implements Camera.PictureCallback {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onImageData(ImageFormat.NV21, data);
            }
        }

    }

    /**
     * session is inherited; it must be set here because every posted stop and preview restart goes
     * through it.
     */
    protected AbstractCaptureHandler(CommandHandler session) {
        this.session = session;
    }
    
    /**
     * Buffers and the callback set are dropped after the parent's trigger handling, so the next
     * takeCapture builds a fresh ImageCaptureCallbacks.
     */
    @Override
    public void onTrigger() {
        super.onTrigger();
        freeImageBuffers();
        callbacks = null;
    }


    /**
     * called when the capture is being stopped
     */
    abstract protected void onCaptureStop(boolean allowComposing);

    abstract protected void onJpegData(byte[] data);

    abstract protected void onShutter2();

    /**
     * A false return from a processing hook marks the capture failed; processYuvBuffer gets the
     * direct buffer, processRawBytes the decoded JPEG slot, and processYuvFrame the camera bytes
     * with padded geometry when useRawPathFor returns true.
     */
    abstract protected boolean processYuvBuffer(ByteBuffer unpaddedBuffer, int capturedCount);

    abstract protected boolean processRawBytes(byte[] imageBuffer, int capturedCount);

    abstract protected boolean processYuvFrame(byte[] data, int stride,
                                               int paddedHeight, int size,
                                               int capturedCount);

    abstract protected boolean useRawPathFor(int capturedCount);
    
    /**
     * called when the capture starts or stops
     */
    abstract protected void notifyCaptureState(CaptureEvent e);

    /**
     * allocate buffers for preview
     * 
     * @param width
     *            image width
     * @param height
     *            image height
     * @return true indicates sucess, false indicates a failure due to not being
     *         able to allocate enough memory
     */
    public boolean allocateImageBuffers(int width, int height) {
        // A count of 0 or less skips allocation, leaves imageBuffers as it is and returns true.
        if (bufferCount > 0) {
            if (getPreviewFormat() == ImageFormat.NV21) {
                // NV21 takes its size from YuvUtils; other formats use the plain 3/2 ratio, so
                // 640x480 gives 460,800 bytes.
                bufferSize = YuvUtils.getYuv420BufferSize(width, height);
            } else {
                bufferSize = width * height * 3 / 2;
            }

            boolean ok = true;

            try {
                imageBuffers = new byte[bufferCount][];
                for (int i = 0; i < bufferCount; ++i) {
                    imageBuffers[i] = new byte[bufferSize];
                }
            } catch (OutOfMemoryError e) {
                CameraLog.logError(TAG, "allocateImageBuffers OutOfMemoryError");
                ok = false;
                // A partly allocated ring is discarded, so a failed allocation never leaves some
                // slots filled.
                freeImageBuffers();
            }

            // The index resets on success and on failure, so the next capture starts at slot 0.
            bufferIndex = 0;
            CameraLog.logDebug(TAG, String
                    .format(
                            "allocateImageBuffers buffer size = %s , num = %d, iamge size = %d x %d",
                            bufferSize, bufferCount, width, height));
            return ok;
        } else {
            bufferIndex = 0;
            CameraLog.logDebug(TAG, String
                    .format(
                            "allocateImageBuffers buffer size = %s , num = %d, iamge size = %d x %d",
                            bufferSize, bufferCount, width, height));
            return true;
        }
    }

    /**
     * just throw away references to the buffers for now
     */
    public void freeImageBuffers() {
        CameraLog.logDebug(TAG, "freeImageBuffers");
        // Taking bufferLock makes a JPEG worker that is already decoding finish with its slot
        // before the ring is released.
        synchronized (bufferLock) {
            if (imageBuffers != null) {
                for (int i = 0; i < bufferCount; ++i) {
                    imageBuffers[i] = null;
                }
                imageBuffers = null;
            }
            bufferIndex = 0;
        }
    }

    protected byte[][] getImageBuffers() {
        return imageBuffers;
    }

    /**
     * Starts a burst only if the arguments are valid, the preconditions hold and no capture is
     * active; each outcome is reported through onCaptureEvent, and only a started burst returns
     * true.
     */
    protected boolean takeCapture(Camera camera, Size previewSize,
                                  float minFps,
                                  boolean lockExposure, boolean lockWB,
                                  int burstCount, Camera.Parameters params) {

        boolean ok = false;
        // Stored before validation, so getBurstCount reflects this request even when the start
        // fails.
        this.burstCount = burstCount;

        // A burst count of 0 is accepted only when needsFinalize is already set, as for a
        // continuous capture.
        if ((needsFinalize || this.burstCount > 0) && camera != null &&
                previewSize != null && params != null) {

            if (checkPreConditions()) {

                // Requiring both the stopped state and an inactive capture means the previous
                // capture must have reached its stopped event.
                if (isStopped() && !getCaptureActive()) {
                    camera.stopFaceDetection();
                    // disable flash
                    session.applyFlashMode(params, Camera.Parameters.FLASH_MODE_OFF,
                            "multicapture");
                    // set the preview min FPS
                    if (minFps > 0) {
                        // Camera.Parameters fps ranges are in thousandths of a frame per second,
                        // so 15 fps becomes the fixed range 15000 to 15000.
                        int minimum = (int) (minFps * 1000);
                        params.setPreviewFpsRange(minimum, minimum);
                    }
                    // lock auto-exposure on a per frame basis - if needed
                    if (lockExposure) {
                        params.setAutoExposureLock(true);
                    }
                    if (lockWB) {
                        params.setAutoWhiteBalanceLock(true);
                    }
                    // A copy of the preview size; the JPEG workers decode to these dimensions.
                    imageSize = new Size(previewSize.getWidth(),
                                                previewSize.getHeight());

                    // allocate the buffers before starting burst mode
                    if (!allocateImageBuffers(imageSize.getWidth(),
                            imageSize.getHeight())) {
                        onCaptureEvent(CaptureEvent.CAPTURE_START_FAILED);
                    } else {
                        // An existing callback set, such as one a subclass installed through
                        // setCallbacks, is kept.
                        if (callbacks == null) {
                            callbacks = new ImageCaptureCallbacks(getPreviewFormat(), imageSize);
                        }

                        ok = triggerBurst(camera, callbacks, params);
                        if (!ok) {
                            onCaptureEvent(CaptureEvent.CAPTURE_START_FAILED);
                        } else {
                            // The flags are set only after triggerBurst succeeds, and onImageData
                            // drops frames until captureActive is true.
                            captureActive = true;
                            captureStopped = false;
                            failed = false;
                            capturedCount = 0;

                            session.getCaptureController().setSkipCount(1);


                            // Now call the onCaptureEvent(PREPARED)
                            onCaptureEvent(CaptureEvent.CAPTURE_PREPARED);

                            // STARTED is posted rather than fired now, so a stop recorded or a
                            // state change in between suppresses it.
                            session.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (!getCaptureStopped() && isPrepared()) {
                                        onCaptureEvent(CaptureEvent.CAPTURE_STARTED);
                                    } else {
                                        CameraLog.logVerbose(TAG, "burst already stopped");
                                    }
                                }
                            });
                        }
                    }
                } else {
                    CameraLog.logWarning(TAG, "takeCapture " + getTag() +
                            " capture already in progress: " + getStateName());
                    onCaptureEvent(CaptureEvent.CAPTURE_STARTED_ALREADY);
                }
            } else {
                onCaptureEvent(CaptureEvent.CAPTURE_START_FAILED);
            }
        } else {
            CameraLog.logWarning(TAG, "takeCapture invalid parameters");
            onCaptureEvent(CaptureEvent.CAPTURE_START_FAILED);
        }

        return ok;
    }

    /**
     * stop immediately
     */
    protected boolean abortCapture() {
        return stopWithType(CaptureStopType.ABORT);
    }

    protected boolean timeoutCapture() {
        return stopWithType(CaptureStopType.TIMEOUT);
    }

    protected void stopNormally() {
        stopWithType(CaptureStopType.NORMAL);
    }

    /**
     * Only an active capture that is not already stopping is stopped; the first call records its
     * type and calls onCaptureStop with allowComposing true only for NORMAL, later calls return
     * false, and the callbacks are cancelled on every call.
     */
    private boolean stopWithType(CaptureStopType stopType) {
        boolean ok = false;
        if (callbacks != null) {
            callbacks.cancel();
        }
        if (getCaptureActive() && !getCaptureStopped()) {
            captureStopped = true;
            this.stopType = stopType;
            CameraLog.logInfo(TAG, "processComposing stopType:" + stopType);
            onCaptureStop(stopType == CaptureStopType.NORMAL);
            ok = true;
        }
        return ok;
    }

    /**
     * stop listening for images - just use what we have
     */
    protected void finalizeCapture() {
        CameraLog.logDebug(TAG, "finalizeCapture");
        // Only a continuous burst calls stopContinuousBurst; a finite burst goes straight to the
        // stopped event.
        if (getNeedsFinalize()) {
            stopContinuousBurst();
        }
        onCaptureEvent(CaptureEvent.CAPTURE_STOPPED);
    }

    /**
     * schedules a normal stop of the capture.
     */
    protected void scheduleStop() {
        // Posting moves the stop to the session's thread, so camera and worker threads never stop
        // the capture themselves, and repeated posts end in a single stop through stopWithType.
        session.post(new Runnable() {
            @Override
            public void run() {
                stopNormally();
            }
        });
    }

    /**
     * The flag alone stops frame processing in onImageData; it does not end the capture.
     */
    protected void markFailed() {
        failed = true;
    }

    protected void scheduleFinalize() {
        session.post(new Runnable() {
            @Override
            public void run() {
                finalizeCapture();
            }
        });
    }

    protected int getBurstCount() {
        return burstCount;
    }

    protected int getCapturedCount() {
        return capturedCount;
    }

    protected void setCapturedCount(int c) {
        capturedCount = c;
    }

    protected void setNeedsFinalize(boolean finalize) {
        needsFinalize = finalize;
    }

    protected boolean getNeedsFinalize() {
        return needsFinalize;
    }

    protected boolean getCaptureActive() {
        return captureActive;
    }

    /**
     * Takes effect at the next allocateImageBuffers; with 0 no ring is allocated.
     */
    protected void setBufferCount(int count) {
        bufferCount = count;
    }

    protected boolean getCaptureStopped() {
        return captureStopped;
    }

    protected boolean getFailed() {
        return failed;
    }

    @Override
    protected void onCaptureEvent(CaptureEvent e) {
        // The parent runs first, so isStarted and isStopped below reflect the state after e.
        super.onCaptureEvent(e);
        if (isStarted()) {
            session.updateFocusState(getMode(), true);
        } else if (isStopped()) {
            // On the stopped state the buffers, both flags and the callback set are cleared,
            // leaving the handler ready for the next takeCapture.
            freeImageBuffers();

            captureActive = false;
            captureStopped = false;

            callbacks = null;
            session.updateFocusState(getMode(), false);
        }
        // Subclasses hear of an event only when the resulting state is started or stopped; any
        // other resulting state is not passed to notifyCaptureState.
        if (isStarted() || isStopped()) {
            notifyCaptureState(e);
        }
    }


    protected void setCallbacks(CaptureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private Runnable createCaptureRunnable(int format, byte[] jpegData, int captureCount) {
        return new CaptureCallbackRunnable(format, jpegData, captureCount);
    }

}
