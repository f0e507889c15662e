/*
 * Base for camera2 burst captures: it opens a capture session whose outputs are an ImageReader and
 * an optional preview surface, submits burst requests on it, and tears it down again.
 * startCaptureSession releases earlier outputs, builds the reader and preview surface, and asks
 * the device for a session. SessionStateCallback.onConfigured then stores the session and calls
 * the subclass hook, which can pass it to triggerBurst. triggerBurst routes reader images to a
 * listener and sends either one repeating request or a finite list. stopCapture parks the outputs,
 * optionally restarts the preview, and posts onTrigger to clear the shared state on the handler.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.garrobex.camera.system.camera.impl.TimeoutTimer;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for burst captures. The caller prepares a capture session with an optional preview
 * surface and an internal image reader (imageReader). Images from the reader are handed to the
 * capture listener given to triggerBurst.
 */
public abstract class BurstCapture extends TimeoutTimer {

    /**
     * CAPTURE_STARTED_ALREADY has no case in setCaptureState, so reporting it leaves the state
     * unchanged.
     */
    protected enum CaptureEvent {
        CAPTURE_PREPARED,
        CAPTURE_STARTED,
        CAPTURE_STARTED_ALREADY,
        CAPTURE_START_FAILED,
        CAPTURE_STOPPED,
        CAPTURE_STOP_FAILED
    }

    /**
     * STOPPING is entered only from stopCapture(true) and is left once releaseBurst or onTrigger
     * sets STOPPED.
     */
    protected enum State {
        PREPARED, STARTED, STOPPING, STOPPED
    }

    private static final String LOG_TAG = "MCH";

    protected CameraDevice cameraDevice;
    protected CommandHandler cameraHandler;
    private SurfaceTexture[] previewTextures;
    protected CaptureRequestWrapper cameraParams;
    protected int captureMode;
    private SessionStateCallback sessionCallback;
    private State state = State.STOPPED;
    /**
     * Read when startCaptureSession creates the reader, so setImageFormat has to be called before
     * that to take effect.
     */
    private int imageFormat = ImageFormat.YUV_420_888;
    protected CameraCaptureSession captureSession;
    protected CameraCaptureSession repeatingSession;
    protected Surface previewSurface;
    protected ImageReader imageReader;
    /**
     * Outputs detached by cleanupCaptureSession wait here instead of being released at once. They
     * are released by the next releaseOldTargetOutputs, for example when the current session
     * reports onClosed.
     */
    private Surface oldPreviewSurface;
    private ImageReader oldImageReader;


    protected BurstCapture() {
    }

    /**
     * count is the request's index within a finite burst, or 0 for the single repeating request of
     * an infinite burst.
     */
    protected abstract void applyBurstSettings(CaptureRequestWrapper request, int count);

    protected abstract void onSessionConfigured();

    public abstract boolean isBursting();

    /**
     * Also posted as the last step of stopCapture; drops every output and session reference,
     * leaving the object STOPPED with no device.
     */
    @Override
    public void onTrigger() {
        releaseCaptureResources();
        captureSession = null;
        repeatingSession = null;
        state = State.STOPPED;
        cameraDevice = null;
    }

    /**
     * Allows a burst only while the handler is streaming and not recording. An ongoing photo shot
     * is rejected unless the handler is already in the mode returned by getMode().
     */
    protected boolean checkPreConditions() {
        if (!cameraHandler.isStreaming()) {
            CameraLog.logWarning(LOG_TAG, "checkPreConditions invalid state: "
                                 + cameraHandler.getStateName());
            return false;
        }

        if (cameraHandler.isRecording()) {
            CameraLog.logWarning(LOG_TAG, "checkPreConditions video recording in progress");
            return false;
        }

        if (cameraHandler.isPhotoShooting() && !cameraHandler.isMode(getMode())) {
            CameraLog.logWarning(LOG_TAG, "checkPreConditions photo shooting already in progress: "
                                 + cameraHandler.getStateName());
            return false;
        }

        return true;
    }

    protected void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    protected int getImageFormat() {
        return this.imageFormat;
    }
    protected boolean triggerBurst(final CameraDevice camera, final CameraCaptureSession captureSession, final Surface previewSurface, final ImageReader result, final CaptureRequestWrapper cameraSettings, final int captureMode, boolean infinite, final int maxImages, final CaptureListener.CaptureSequenceListener listener) {

        CameraLog.logInfo(LOG_TAG, "triggerBurst");

        // Each notification takes one image. With a listener, ownership of the image passes to it;
        // otherwise the image is closed right away so the reader can deliver the next one.
        final CaptureCallbacks.ImageCaptureCallback imageCallback = new CaptureCallbacks.ImageCaptureCallback(listener) {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    Image image = reader.acquireNextImage();

                    if (image != null) {
                        if (this.listener != null) {
                            this.listener.onImageCaptureResult(true, image);
                        } else {
                            image.close();
                        }
                    } else {
                        CameraLog.logWarning(LOG_TAG, "onImageAvailable null image");
                    }
                } catch (IllegalStateException e) {
                    // acquireNextImage throws IllegalStateException when the reader's single slot
                    // is still held, for example because the listener has not closed the previous
                    // image. This is reported as a failed result with a null image.
                    CameraLog.logErrorThrowable(LOG_TAG, "onImageAvailable", e);

                    if (this.listener != null) {
                        this.listener.onImageCaptureResult(false, null);
                    }
                }
            }
        };

        result.setOnImageAvailableListener(imageCallback, cameraHandler);

        // Both surfaces must be among the outputs the session was configured with;
        // startCaptureSession adds the reader's surface, plus the preview surface when present.
        Surface[] burstOutputs;
        if (previewSurface != null) {
            burstOutputs = new Surface[]{
                result.getSurface(), previewSurface
            };
        } else {
            burstOutputs = new Surface[]{
                result.getSurface()
            };
        }

        if (infinite) {
            try {
                this.applyBurstSettings(cameraSettings, 0);
                CaptureRequest request = cameraSettings.build(camera, captureMode, burstOutputs);

                CaptureRequestWrapper.dump(request, "continuous burst");

                CameraLog.logInfo(LOG_TAG, "triggerBurst start setRepeatingRequest");

                captureSession.setRepeatingRequest(request, imageCallback, this.cameraHandler);

                // The session is remembered for stopBurst only when isBursting() is false, which
                // is also the only case stopBurst acts on.
                if(!isBursting()) {
                    this.repeatingSession = captureSession;
                }
                return true;

            } catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(LOG_TAG, "triggerBurst setRepeatingRequest failed", e);
            }
        } else {
            List<CaptureRequest> requestList = new ArrayList<>(maxImages);

            try {
                // One request per image, each built after applyBurstSettings for its index.
                // maxImages 3 gives indexes 0, 1, 2, logged as counts 1, 2, 3.
                for (int i = 0; i < maxImages; i++) {

                    this.applyBurstSettings(cameraSettings, i);
                    CaptureRequest request = cameraSettings.build(camera, captureMode, burstOutputs);

                    requestList.add(request);

                    CaptureRequestWrapper.dump(request, "finite burst count:" + (i + 1));
                }

                CameraLog.logInfo(LOG_TAG, "triggerBurst start captureBurst");

                captureSession.captureBurst(requestList, imageCallback, this.cameraHandler);
                return true;

            } catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(LOG_TAG, "triggerBurst captureBurst failed", e);
            }
        }

        // Reached only after a CameraAccessException; other exceptions from building or submitting
        // propagate to the caller.
        return false;
    }
    protected void stopBurst() {
        if (!isBursting()) {
            if (repeatingSession != null) {
                try {
                    this.repeatingSession.stopRepeating();
                } catch (CameraAccessException e) {
                    CameraLog.logErrorThrowable(LOG_TAG, "stopBurst fail to stop repeating request", e);
                }
                // Cleared even when stopRepeating failed, so a later stopBurst does not retry the
                // same session.
                repeatingSession = null;
            }
        }
    }


    /**
     * Returns true once the session has been requested, not once it is configured; success or
     * failure arrives later through SessionStateCallback. Earlier outputs are released first so
     * their surfaces are not leaked when a session is restarted.
     */
    protected boolean startCaptureSession(CameraDevice camera, SurfaceTexture[] fullResTextures, Size previewSize, Size size, int captureMode, CaptureRequestWrapper parameters) {

        CameraLog.logInfo(LOG_TAG, "startCaptureSession");

        releaseCaptureResources();

        cameraDevice = camera;
        if (fullResTextures != null && fullResTextures.length > 0) {
            previewTextures = new SurfaceTexture[fullResTextures.length];
            System.arraycopy(fullResTextures, 0, previewTextures, 0, fullResTextures.length);
        }
        try {
            cameraParams = parameters;
            this.captureMode = captureMode;

            // preview surface target
            if (fullResTextures != null && fullResTextures.length > 0 && previewSize != null) {

                // A preview surface is made only when textures and a preview size are both given;
                // it wraps the first texture, resized to the preview size.
                SurfaceTexture fullTexture = fullResTextures[0];
                fullTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                previewSurface = new Surface(fullTexture);

            }
            // ImageReader surface receiving the captured images
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), this.imageFormat, 1);

            // The reader above is created with a maximum of one image, so each acquired image must
            // be closed before the next one can be acquired.
            Surface imageSurface = imageReader.getSurface();
            List<Surface> targets = new ArrayList<>();
            targets.add(imageSurface);
            if (previewSurface != null) {
                targets.add(previewSurface);
            }

            // Marked unconfigured before the request, since the session is only stored when
            // onConfigured runs.
            cameraHandler.setSessionConfigured(false);

            sessionCallback = new SessionStateCallback();

            cameraDevice.createCaptureSession(targets, sessionCallback, cameraHandler);

            cameraHandler.onCaptureSessionRequested();

            return true;

        } catch (IllegalStateException e) {
            // Either failure releases what was built so far and returns false.
            CameraLog.logErrorThrowable(LOG_TAG, "startCaptureSession fail to start burst: ", e);
            this.releaseCaptureResources();

        } catch (CameraAccessException e) {
            CameraLog.logErrorThrowable(LOG_TAG, "startCaptureSession cannot access the camera device : ", e);
            this.releaseCaptureResources();
        }
        return false;
    }

    /**
     * Detaches the outputs without closing the session. With requestRestart, the restart runnable
     * posted by releaseBurst is queued before the onTrigger runnable posted at the end, so
     * restartPreview still sees previewTextures before onTrigger clears them. Without it, the
     * textures are dropped at once.
     */
    protected void stopCapture(boolean requestRestart) {

        CameraLog.logInfo(LOG_TAG, "stopCapture");

        this.cleanupCaptureSession(false);

        if (requestRestart) {
            this.state = State.STOPPING;
            if (this.sessionCallback != null) {
                this.sessionCallback.setReleaseAfter(requestRestart);
                this.sessionCallback.releaseBurst();
            }
        } else {
            this.setCaptureState(CaptureEvent.CAPTURE_STOPPED);
            this.previewTextures = null;
        }

        this.sessionCallback = null;

        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                BurstCapture.this.onTrigger();
            }
        });
     }

    /**
     * Releases the current and parked outputs immediately and clears the textures and settings;
     * used before a new session and by onTrigger.
     */
    private void releaseCaptureResources() {

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (imageReader != null) {
            imageReader.getSurface().release();
            imageReader.close();
            imageReader = null;
        }
        this.releaseOldTargetOutputs();

        previewTextures = null;
        cameraParams = null;
    }

    /**
     * Stops any repeating request but leaves the session open. The current outputs replace
     * whatever was parked, and closed=true releases them at once.
     */
    private void cleanupCaptureSession(boolean closed) {

        CameraLog.logInfo(LOG_TAG, "cleanupCaptureSession");

        if (captureSession != null) {
            try {
                captureSession.stopRepeating();

            } catch (CameraAccessException e) {
                CameraLog.logErrorThrowable(LOG_TAG, "closeCaptureSession failed to abort capture session", e);
            }
        }

        this.releaseOldTargetOutputs();

        oldPreviewSurface = previewSurface;
        previewSurface = null;

        oldImageReader = imageReader;
        imageReader = null;

        cameraParams = null;

        if (closed) {
            this.releaseOldTargetOutputs();
        }
    }

    private void releaseOldTargetOutputs() {
        if (oldPreviewSurface != null) {
            oldPreviewSurface.release();
            oldPreviewSurface = null;

            CameraLog.logInfo(LOG_TAG, "releaseOldTargetOutputs old preview surface released");
        }
        if (oldImageReader != null) {
            oldImageReader.getSurface().release();
            oldImageReader.close();
            oldImageReader = null;

            CameraLog.logInfo(LOG_TAG, "releaseOldTargetOutputs old image-capture reader released");
        }
    }

    protected void setCaptureState(CaptureEvent event) {
        switch (event) {
            case CAPTURE_PREPARED:
                this.state = State.PREPARED;
                break;

            case CAPTURE_STARTED:
                this.state = State.STARTED;
                break;

            case CAPTURE_START_FAILED:
            case CAPTURE_STOPPED:
            case CAPTURE_STOP_FAILED:
                this.state = State.STOPPED;
                break;
        }
    }

    protected boolean isStopped() {
        return this.state == State.STOPPED;
    }

    protected boolean isPrepared() {
        return this.state == State.PREPARED;
    }

    protected boolean isStarted() {
        return this.state == State.STARTED;
    }

    protected String getStateName() {
        return this.state.name();
    }

    private class SessionStateCallback extends CameraCaptureSession.StateCallback {

        private boolean releaseAfter = false;

        public void setReleaseAfter(boolean releaseAfterEnd) {
            releaseAfter = releaseAfterEnd;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {

            CameraLog.logVerbose(LOG_TAG, "CaptureSessionStateCallback camera configured");
            // Stored before the subclass hook so onSessionConfigured can pass captureSession to
            // triggerBurst.
            captureSession = session;
            onSessionConfigured();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

            CameraLog.logError(LOG_TAG, "CaptureSessionStateCallback failed to configure the camera");
            // stopCapture(true) asks for a preview restart with the saved textures.
            stopCapture(true);
            captureSession = null;
        }

        @Override
        public void onClosed(CameraCaptureSession session) {

            CameraLog.logVerbose(LOG_TAG, "CaptureSessionStateCallback onClosed");
            // Only the session this object still holds triggers release of the parked outputs.
            // After onTrigger has cleared captureSession, the check fails and nothing is released
            // here.
            if (session.equals(captureSession)) {
                releaseOldTargetOutputs();
                captureSession = null;
            }
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            CameraLog.logVerbose(LOG_TAG, "CaptureSessionStateCallback onReady");
        }

        /**
         * Marks the capture STOPPED, then either schedules a preview restart that consumes
         * previewTextures or drops them immediately.
         */
        private void releaseBurst() {
            CameraLog.logVerbose(LOG_TAG, "CaptureSessionStateCallback releaseBurst");
            setCaptureState(CaptureEvent.CAPTURE_STOPPED);

            if (releaseAfter) {
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraHandler.restartPreview(previewTextures);
                        previewTextures = null;
                    }
                });
            } else {
                previewTextures = null;
            }
        }
    }
}
