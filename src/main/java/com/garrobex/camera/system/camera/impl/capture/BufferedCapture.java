/*
 * Runs a burst of YUV frame captures, either on a camera session the caller already has or on a
 * new one it sets up, and copies each frame into a small ring of reusable byte arrays that it
 * hands to the subclass through onBufferReady. Both start paths build one request from the
 * caller's config, turn face statistics off and can add a fixed frame rate and AE/AWB locks before
 * calling triggerBurst. The new-session path waits to allocate buffers and start the burst until
 * onSessionConfigured. ImageListener counts accepted frames against burstCount and posts
 * finishCapture when the count is reached. Stopping goes through cleanupCaptureSession,
 * onCaptureStopped and setCaptureState, where a stopped state frees the buffers and clears the
 * running flags.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

public abstract class BufferedCapture extends BurstCapture {

    private static final String TAG = "ACH";

    private Size captureSize; // capture size
    /**
     * Number of arrays in the ring. It is two by default and is changed only through
     * setBufferCount. Zero means frames are closed without being copied.
     */
    private int bufferCount = 2; // buffer number
    /**
     * Set by allocateBuffers to width*height*1.5, the size of one 4:2:0 YUV frame. For example,
     * 640x480 gives 460800 bytes.
     */
    private int bufferSize; // buffer size
    private byte[][] imageBuffers;
    /**
     * Ring slot that receives the next frame. It wraps modulo bufferCount and goes back to 0
     * whenever buffers are allocated or released.
     */
    private int bufferIndex = 0; // buffer index
    /**
     * Frame target for the current capture. Once this many frames have been copied,
     * onBurstComplete posts finishCapture.
     */
    private int burstCount; // num of images to capture
    private int capturedCount = 0; // num of frames captured

    /**
     * Set by startCaptureSession and cleared by takeCapture. It is what isBursting returns, so it
     * decides which stop path onCaptureStopped takes.
     */
    private boolean previewActive; // preview stream is active
    /**
     * Cleared only when setCaptureState reaches a stopped state. It blocks a second start and
     * gates abortCapture and finishCapture.
     */
    private boolean captureInProgress; // prep, ready, started, stopping
    /**
     * Set once a stop is requested, so later frames are discarded and the posted CAPTURE_STARTED
     * is skipped. It is cleared on the next start or on stop.
     */
    private boolean aborting;

    private Object lock=new Object();
    /**
     * When true, both start methods accept a burst count of zero or less, and onCaptureStopped
     * calls stopBurst itself.
     */
    private boolean finite = false; /*finite capture mode*/

    /**
     * Set by abortCapture or finishCapture. onCaptureStopped reads it to choose between
     * stopCapture(false) and stopCapture(true).
     */
    protected CaptureMode captureMode = CaptureMode.NORMAL;

    /*Default image capture callback, could be overriden by derived class*/
    private CaptureListener.CaptureSequenceListener captureListener;

    public enum CaptureMode
    {
        NORMAL,
        ABORT
    }

    /**
     * Stores the handler that later runs posted steps and receives the mode's state flag.
     */
    protected BufferedCapture(CommandHandler cameraHandler) {
        this.cameraHandler = cameraHandler;
    }

    // overriden by derived class
    abstract protected void onBufferReady(byte[] buffer, int capturedNum);

    // overriden by derived class
    abstract protected void onStateChanged(CaptureEvent state);

    // overriden by derived class
    abstract protected void cleanupCaptureSession(boolean captureFinished);

    // overriden by derived class
    abstract protected void releaseCaptureResources();

    // overriden by derived class
    abstract protected void releaseOldTargetOutputs();

    /**
     * The parent handles the trigger first. The buffers are then dropped, and the next start
     * allocates new ones.
     */
    @Override
    public void onTrigger() {
        super.onTrigger();
        releaseBuffers(); // release capture buffers
    }

    // allocate capture buffers
    public boolean allocateBuffers(int width, int height) {
        // A capture without buffers of its own (a count of zero) has nothing to allocate.
        boolean bReturn = bufferCount == 0;
        // Every array holds one full frame. If memory runs out, the error is logged and false is
        // returned, which both callers report as CAPTURE_START_FAILED.
        if(bufferCount > 0) {
            // 1.5 bytes per pixel covers a full luma plane plus two quarter-size chroma planes.
            // For example, 1920x1080 gives 3110400 bytes.
            bufferSize = (int)((double) (width * height * 1.5));
            try {
                imageBuffers = new byte[bufferCount][];
                for (int i = 0; i < bufferCount; i++) {
                    imageBuffers[i] = new byte[bufferSize];
                }
                bReturn = true;
            } catch (OutOfMemoryError e) {
                CameraLog.logError(TAG, "allocateImageBuffers OutOfMemoryError");
            }
        }
        // The ring restarts at slot 0 even when nothing was allocated.
        bufferIndex = 0;

        CameraLog.logDebug(TAG, "allocateImageBuffers buffer size = " + bufferSize + ", num = " + bufferCount);
        return bReturn;
    }

    /**
     * Drops every array reference and resets the ring index. It runs on trigger and whenever the
     * state becomes stopped, and only resets the index if no buffers exist.
     */
    public void releaseBuffers() {
        if (imageBuffers != null) {
            for (int i = 0; i < bufferCount; i++) {
                imageBuffers[i] = null;
            }
            imageBuffers = null;
        }
        bufferIndex = 0;
    }

    // capture using exisiting capture session
    protected boolean takeCapture(CameraDevice camera, CameraCaptureSession captureSession,
                                  Surface previewSurface, ImageReader imageReader, Size currentSize,
                                  CaptureRequestWrapper cameraConfig, int targetFps, boolean aeLocked, boolean awbLocked,
                                  int num, int requestType) {
        // Starts a burst on the caller's existing session. Each rejected case reports
        // CAPTURE_START_FAILED, or CAPTURE_STARTED_ALREADY while a capture runs, and the method
        // returns false.
        boolean bStarted = false;
        // The count is stored before validation, so a rejected call still changes what
        // getBurstCount returns.
        burstCount = num;

        // A count of zero or less is accepted only in finite mode.
        if((finite == false && burstCount <= 0)
            || captureSession == null || imageReader == null || currentSize == null || cameraConfig == null ) {
            CameraLog.logWarning(TAG, "takeCapture invalid parameters");
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        }
        else if (!checkPreConditions()) {
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        }
        else if (!isStopped() || isCaptureInProgress()) {
            CameraLog.logWarning(TAG, "takeCapture " + getTag() + " capture already in progress: " + getStateName());
            setCaptureState(CaptureEvent.CAPTURE_STARTED_ALREADY);
        }
        else {
            // build capture parameters
            CaptureRequestWrapper captureRequest = new CaptureRequestWrapper();
            captureRequest.merge(cameraConfig);
            captureRequest.setValue(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

            // hold AF/AE (Auto)
            if(targetFps > 0) {
                // A range with equal ends fixes the frame rate; for example, 30 gives [30,30]. A
                // value of zero or less leaves the config's range as it was.
                captureRequest.setValue(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range(targetFps, targetFps));
            }
            // The locks are only ever added. A false flag leaves whatever the merged config holds.
            if(aeLocked) {
                captureRequest.setValue(CaptureRequest.CONTROL_AE_LOCK, true);
            }
            if(awbLocked) {
                captureRequest.setValue(CaptureRequest.CONTROL_AWB_LOCK, true);
            }

            // allocate image buffers
            captureSize = new Size(currentSize.getWidth(), currentSize.getHeight());
            // Buffers are sized from currentSize before the burst starts, so the first frame
            // already has a slot.
            if (allocateBuffers(captureSize.getWidth(), captureSize.getHeight()) == false) {
                setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
            }
            else {
                // A listener set through setCaptureListener wins. ImageListener is created only as
                // the fallback and is then kept for later captures.
                if (captureListener == null) {
                    captureListener = new ImageListener();
                }

                bStarted = triggerBurst(camera, captureSession, previewSurface, imageReader, captureRequest,
                        requestType, finite, burstCount, captureListener);

                if (bStarted == false) {
                    setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
                } else {
                    // The flags change only after triggerBurst succeeds. With previewActive false,
                    // isBursting reports false, so a stop goes straight to CAPTURE_STOPPED.
                    previewActive = false;
                    captureInProgress = true;
                    aborting = false;
                    capturedCount = 0;
                    // CAPTURE_STARTED is sent later on the handler thread, and is skipped if an
                    // abort came in before it runs.
                    cameraHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isAborting() == false){
                                setCaptureState(CaptureEvent.CAPTURE_STARTED);
                            }
                        }
                    });
                }
            }
        }
        return bStarted;
    }

    //start a capture session with surfaces
    protected boolean startCaptureSession(CameraDevice camera, SurfaceTexture[] outputSurfaceTexs,
                                          Size currentSize, Size targetSize, CaptureRequestWrapper cameraConfig,
                                          int targetFps, boolean aeLocked, boolean awbLocked, int num, int requestType) {
        boolean bStarted = false;
        // Stored before validation, as in takeCapture.
        burstCount = num;

        if((finite == false && burstCount<= 0) || targetSize == null || cameraConfig == null) {
            CameraLog.logWarning(TAG, "startCaptureSession invalid parameters");
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        }
        else if (!checkPreConditions()) {
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        }
        else if (!isStopped() || isCaptureInProgress()) {
            CameraLog.logWarning(TAG, "startCaptureSession " + getTag() + " capture already in progress: " + getStateName());
            setCaptureState(CaptureEvent.CAPTURE_STARTED_ALREADY);
        }
        else {
            // build CaptureRequest
            CaptureRequestWrapper captureRequest = new CaptureRequestWrapper();
            captureRequest.merge(cameraConfig);
            // The binning key is set to 0 only when the handler reports binning as enabled.
            if (cameraHandler.isBinningEnabled()) {
                captureRequest.setValue(CaptureSettings.binningModeKey, (byte) 0);
            }
            captureRequest.setValue(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

            // hold AF/AE (Auto)
            if (targetFps > 0) {
                captureRequest.setValue(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range(targetFps, targetFps));
            }
            if (aeLocked) {
                captureRequest.setValue(CaptureRequest.CONTROL_AE_LOCK, true);
            }
            if (awbLocked) {
                captureRequest.setValue(CaptureRequest.CONTROL_AWB_LOCK, true);
            }

            // Buffers are not allocated here. onSessionConfigured reads this size when it
            // allocates them.
            captureSize = new Size(targetSize.getWidth(), targetSize.getHeight());

            // Sets up a new session with the built request. The burst itself is started later,
            // from onSessionConfigured.
            bStarted = startCaptureSession(camera, outputSurfaceTexs, currentSize, targetSize,
                    requestType, captureRequest);

            if (bStarted == false) {
                setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
            } else {
                // With previewActive true, isBursting reports true. A later stop is then routed
                // through stopCapture, and the state flag is raised at prepared rather than at
                // started.
                previewActive = true;
                captureInProgress = true;
                aborting = false;
                capturedCount = 0;
                // Reports prepared here. CAPTURE_STARTED only follows once onSessionConfigured
                // starts the burst.
                setCaptureState(CaptureEvent.CAPTURE_PREPARED);
            }
        }
        return bStarted;
    }

    // callback for session configured
    @Override
    protected void onSessionConfigured() {
        // Allocates buffers at the size recorded by startCaptureSession, then starts the burst
        // using the inherited device, session, surfaces and request. A failed allocation or burst
        // reports CAPTURE_START_FAILED.
        boolean bStarted = false;
        if (allocateBuffers(captureSize.getWidth(), captureSize.getHeight())) {
            // capture by existing capture session
            if (captureListener == null) {
                captureListener = new ImageListener();
            }
            bStarted = triggerBurst(cameraDevice, captureSession, previewSurface, imageReader,
                    cameraParams, super.captureMode, finite, burstCount, captureListener);
        }

        if (bStarted == false) {
            setCaptureState(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            setCaptureState(CaptureEvent.CAPTURE_STARTED);
        }
    }

    // call to abort the ongoing capture operation
    public void abortCapture() {
        // Only the first stop request during a running capture has any effect. Later calls find
        // aborting already set and return.
        if (isCaptureInProgress() && !isAborting()) {
            aborting = true;
            captureMode = CaptureMode.ABORT;
            // The false argument tells the subclass that the capture did not finish.
            cleanupCaptureSession(false);
        }
    }

    // call to finish the ongoing capture operation
    protected void finishCapture() {
        // Same guard as abortCapture. Here the subclass is told the capture finished.
        if (isCaptureInProgress() && !isAborting()) {
            aborting = true;
            captureMode = CaptureMode.NORMAL;
            cleanupCaptureSession(true);
        }
    }

    protected void onCaptureStopped() {
        // For captures that opened their own session, the success flag passed to stopCapture comes
        // from captureMode. Other captures stop the burst when finite and report CAPTURE_STOPPED
        // directly.
        if (isBursting()) { // for burst capture case
            if (captureMode == CaptureMode.ABORT) {
                stopCapture(false);
            } else { // CaptureMode.NORMAL
                stopCapture(true);
            }
        } else { // for normal capture/preview cases
            if (isFinite()) {
                stopBurst();
            }
            setCaptureState(CaptureEvent.CAPTURE_STOPPED);
        }
    }

    //process captured frames
    protected class ImageListener implements CaptureListener.CaptureSequenceListener {

        @Override
        public void onCaptureStarted() {
            // Each capture-start callback releases the outputs of the earlier target.
            releaseOldTargetOutputs();
        }

        @Override
        public void onSequenceDone(boolean completed) {
            // Only non-finite captures react here. An aborted sequence releases the capture
            // resources.
            if (!isFinite()) {
                if (completed) { // called when backend capture completed
                    CameraLog.logDebug(TAG, "onImageCaptureSequenceCompleted finite burst capture completed");
                } else { // capture aborted, clean up
                    CameraLog.logWarning(TAG, "onImageCaptureSequenceCompleted finite burst capture failed");
                    releaseCaptureResources();
                }
            }
        }

        @Override
        // This callback is called when a pending image capture is complete
        public void onImageCaptureResult(boolean acquired, Image image) {
            // Checks run in order: failed acquisition, missing image, no buffers, wrong format,
            // then stale or surplus frames. Every image that is not copied is closed in its
            // branch.
            if (!acquired) {
                CameraLog.logError(TAG, "onImageCaptureResult capture failed" );
            } else if (image == null) {
                CameraLog.logWarning(TAG, "onImageCaptureResult null Image");
            } else if (bufferCount == 0) {
                CameraLog.logWarning(TAG, "onImageCaptureResult no image buffer");
                image.close();
            } else {
                int format = image.getFormat();
                if (format != getImageFormat()) {
                    CameraLog.logWarning(TAG, "onImageCaptureResult unmatched format:" + format);
                    image.close();
                // ignore any images after abort operation or received wrong number
                } else if (format != ImageFormat.YUV_420_888 || !isCaptureInProgress() ||
                        isAborting() || capturedCount >= getBurstCount()) {
                    CameraLog.logWarning(TAG, "onImageCaptureResult discarded");
                    image.close();
                } else {
                    // The count goes up before the copy, so onBufferReady receives 1 for the first
                    // frame.
                    ++capturedCount;
                    CameraLog.logDebug(TAG, "onImageCaptureResult received image " + capturedCount);

                    // Copying the frame out lets the Image be closed and returned to the reader
                    // straight away.
                    CameraUtils.copyYuvImage(image, imageBuffers[bufferIndex], bufferSize);
                    image.close();

                    // The same array is filled again bufferCount frames later. With two buffers,
                    // frame 3 is written into frame 1's array.
                    onBufferReady(imageBuffers[bufferIndex], capturedCount);

                    // With two buffers, the index goes 0, 1, 0, 1 and so on.
                    bufferIndex = (++bufferIndex) % bufferCount;

                    // This fires only once, because frames beyond burstCount are already rejected
                    // by the count check above.
                    if (capturedCount == getBurstCount()) {
                        onBurstComplete();
                    }
                }
            }
        }
    }

    /**
     * Posted so that finishCapture runs on the handler thread rather than inside the image
     * callback.
     */
    protected void onBurstComplete() {
        // capture requested number of frames, call the finished callback
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                finishCapture();
            }
        });
    }

    /**
     * Moves onCaptureStopped onto the handler thread.
     */
    protected void scheduleStopHandling() {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                onCaptureStopped();
            }
        });
    }

    protected int getBurstCount() {
        return burstCount;
    }

    protected int getCapturedCount() {
        return capturedCount;
    }

    protected void setCapturedCount(int count) {
        capturedCount = count;
    }

    /**
     * True only for captures that started through startCaptureSession.
     */
    @Override
    public boolean isBursting() {
        return previewActive;
    }

    protected void setFinite(boolean finite){
        this.finite = finite;
    }

    protected boolean isFinite(){
        return finite;
    }

    /**
     * Takes effect at the next allocateBuffers. A count of zero makes frames get closed without
     * being copied.
     */
    protected void setBufferCount(int num){
        bufferCount = num;
    }

    protected boolean isCaptureInProgress() {
        return captureInProgress;
    }

    protected boolean isAborting() {
        return aborting;
    }

    @Override
    protected void setCaptureState(CaptureEvent state) {
        super.setCaptureState(state);
        if (isPrepared() || (isStarted() && !isBursting())) {
            cameraHandler.setStateFlag(getMode(), true);
        }
        else if (isStopped()) {
            releaseBuffers();

            captureInProgress = false;
            aborting = false;
            cameraHandler.setStateFlag(getMode(), false);
        }

        if (isStarted() || isStopped()) {
            onStateChanged(state);
        }
    }

    /**
     * Replaces the frame listener. A start creates ImageListener only when none is set, so this
     * should be called before starting.
     */
    protected void setCaptureListener(CaptureListener.CaptureSequenceListener listener) {
        captureListener = listener;
    }
}
