/*
 * Drives a panorama on the legacy camera: preview frames pass through one reused callback buffer
 * into the preview processor, and optional intermediate stills are taken with takePicture while
 * frames are detached. setSettings comes first, createReaders then allocates the preview, padded
 * capture and unpadded photo buffers, and startCapture(Camera) applies parameters, starts the
 * burst and attaches the preview callback. For each still, the raw frame lands in the 64-aligned
 * capture buffer, its padding is stripped into photoBuffer for the still processor, and preview
 * resumes after both raw and JPEG callbacks. Stop, abort and stitching work is posted to the host
 * handler.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.PanoramaMode;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.capture.CaptureRequestWrapper;
import com.garrobex.morpho.ImageDataFormat;

import java.lang.reflect.Method;

public final class PanoramaCapture extends PanoramaMode
        implements Camera.PreviewCallback {
    /**
     * Owns the camera session and also serves as the main handler for posted work.
     */
    private final CommandHandler host;
    private PanoramaSettings settings;
    private Camera camera;
    /**
     * Frames to drop before preview data reaches the processor; set to zero whenever the preview
     * callback is attached.
     */
    private int skipFrames;

    /**
     * The single preview callback buffer, queued again after each frame it delivers.
     */
    private byte[] previewBuffer;
    /**
     * Raw capture target sized for 64-aligned dimensions plus trailing padding.
     */
    private byte[] captureBuffer;
    /**
     * Row stride and Y plane height of the padded raw frame, used when stripping padding.
     */
    private int paddedWidth;
    private int paddedHeight;
    /**
     * Unpadded still, width * height * 3 / 2 bytes, handed to the still processor.
     */
    private byte[] photoBuffer;
    private int frameCount;
    /**
     * First JPEG received during the capture, returned by getStillData.
     */
    private byte[] jpegData;

    public PanoramaCapture(CommandHandler host, SensorManager sensorMgr) {
        super(sensorMgr);
        this.host = host;
        imageFormat = ImageDataFormat.YVU420_SEMIPLANAR;
    }

    @Override
    protected CameraSettings2 getCameraSettings() {
        return settings;
    }

    @Override
    protected Handler getMainHandler() {
        return host;
    }

    @Override
    protected void setFlashEnabled(boolean enabled) {
        host.updateFocusState(4, enabled);
    }

    @Override
    protected void updateOverlay() {
        rotation = host.getJpegRotation();
    }

    @Override
    public byte[] getStillData() {
        return jpegData;
    }

    public void setSettings(CameraSettings2 settings2) {
        // Settings can't change while a capture runs; the call is ignored.
        if (!isFinished()) {
            CameraLog.logWarning("PPH", "setPanoramaSettings capture already in progress");
            return;
        }
        // The cast needs a PanoramaSettings; null is accepted but makes startCapture(Camera)
        // refuse to start.
        settings = (PanoramaSettings) settings2;

        // extract settings
        if (settings != null) {
            // The image store is prepared only when stills are enabled by the settings flag.
            frameCount = settings.getShotCount();
            stillEnabled = settings.isFlag();
            if (stillEnabled) {
                ensureImageStore();
            }
        }
    }

    //  A Listener class for intermediate still capture.
    private final class CaptureState {
        /**
         * Tracks one intermediate still: each callback accepts only its first delivery, and once
         * both have arrived the preview is restarted for the next shot.
         */
        private final JpegCallback jpegCallback = new JpegCallback();
        private final RawCallback rawCallback = new RawCallback();
        private boolean jpegReceived;
        private boolean rawReceived;
        private boolean intermediateDone;

        private CaptureState() {
            reset();
        }

        private void reset() {
            jpegReceived = false;
            rawReceived = false;
            intermediateDone = false;
        }

        private void markIntermediate() {
            intermediateDone = true;
        }

        private boolean isIntermediate() {
            return intermediateDone;
        }

        /**
         * No shutter callback is passed to takePicture.
         */
        private Camera.ShutterCallback getShutterCallback() {
            return null;
        }

        private Camera.PictureCallback getJpegCallback() {
            return jpegCallback;
        }

        private Camera.PictureCallback getRawCallback() {
            return rawCallback;
        }

        private void onImageCaptured(int format, byte[] data) {
            // Only the raw delivery, tagged 17, carries pixels to use; the JPEG delivery, tagged
            // 256, counts only toward completion, and a null raw frame is logged.
            if (data == null || format != 17) {
                if (format == 17) {
                    CameraLog.logWarning("PPH", "onImageCaptureResult null Image :" + format);
                }
            } else if (isIntermediate() && isCaptureActive() && !stillProcessor.isCaptureRestarted()) {
                removePadding(data);
            } else {
                CameraLog.logWarning("PPH", "onImageCaptureResult discarded");
            }
            // Preview restarts after both callbacks without calling stopPreview, since the legacy
            // camera stops preview itself for takePicture.
            if (jpegReceived && rawReceived) {
                CameraLog.logDebug("PPH", "onImageCaptureResult intermediate capture completed");
                intermediateDone = false;
                restartPreview(false);
            }
        }

        /**
         * Example: a 1000x750 still is captured as 1024x768; the first 1000 bytes of each of the
         * 750 Y rows and 375 VU rows go into the 1,125,000-byte photoBuffer.
         */
        private void removePadding(byte[] data) {
            /* remove padding data from image buffer */
            int ow = stillSize.getWidth(), oh = stillSize.getHeight(),
                    nw = paddedWidth, nh = paddedHeight;
            byte[] orgBuffer = photoBuffer;
            int orgSize = orgBuffer.length;
            if (YuvUtils.removePadding(data, ow, oh, nw, nh, orgBuffer, orgSize)) {
                stillProcessor.onPictureTaken(orgBuffer);
            } else {
                CameraLog.logError("PPH", "processData fail to remove padding data");
            }
        }

        private class RawCallback implements Camera.PictureCallback {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Repeat deliveries are ignored so the completion check runs once per callback
                // type.
                if (rawReceived) {
                    CameraLog.logWarning("PPH", "onPictureTaken raw image already received");
                    return;
                }
                CameraLog.logDebug("PPH", "onPictureTaken raw image received");
                rawReceived = true;
                onImageCaptured(17, data);
            }
        }

        private class JpegCallback implements Camera.PictureCallback {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (jpegReceived) {
                    CameraLog.logWarning("PPH", "onPictureTaken jpeg already received");
                    return;
                }
                CameraLog.logDebug("PPH", "onPictureTaken jpeg received");
                jpegReceived = true;
                // Only the first JPEG of the capture is kept; later ones still count toward
                // completing the shot.
                if (jpegData == null) {
                    jpegData = data;
                }
                onImageCaptured(256, data);
            }
        }
    }

    private CaptureState captureState;

    @Override
    public ImageReader[] createReadersWithFormat(Size prevSize, Size jpegSize, int rawPrevFormat, int rawPhotFormat) {
        // Capture here uses callback buffers, so no ImageReader is created.
        return null;
    }

    @Override
    public ImageReader[] createReaders(Size previewSize, Size pictureSize) {
        CameraLog.logDebug("PPH",
                "createImageReaders Preview Size:" + previewSize + " Photo Size:" + pictureSize);
        int prevWidth = previewSize.getWidth(), prevHeight = previewSize.getHeight();
        int jpegWidth = pictureSize.getWidth(), jpegHeight = pictureSize.getHeight();
        // Kept for removePadding and the processors.
        this.previewSize = new Size(prevWidth, prevHeight);
        this.stillSize = new Size(jpegWidth, jpegHeight);

        try {
            previewProcessor.allocateBuffers(prevWidth, prevHeight, 3);
            // Example: a 640x480 preview needs 640 * 480 * 3 / 2 = 460,800 bytes.
            previewBuffer = new byte[prevWidth * prevHeight * 3 / 2];

            /* capture buffer, width and height aligned to 64 */
            captureBuffer = new byte[YuvUtils.getYuv420BufferSize(jpegWidth, jpegHeight)];
            this.paddedWidth = YuvUtils.alignWidth(jpegWidth);
            this.paddedHeight = YuvUtils.alignHeight(jpegHeight);
            photoBuffer = new byte[(jpegWidth * jpegHeight * 3) / 2];
        } catch (OutOfMemoryError ex) {
            // On OutOfMemoryError every buffer is released and nulled, so startCapture(Camera)
            // refuses to run with buffers missing.
            previewProcessor.releaseBuffers();
            previewBuffer = captureBuffer = photoBuffer = null;
            CameraLog.logError("PPH", "createImageReaders failed: " + ex);
        }

        // Returns null even after a successful allocation.
        return null;
    }

    @Override
    public ImageReader[] getReaders() {
        return null;
    }

    @Override
    public void setListener(CaptureRequestWrapper listener) {
    }

    @Override
    public void startCapture() {
        super.startCapture();
        // Clears per-capture state including the buffers, so createReaders must run again before
        // startCapture(Camera) can pass its buffer check.
        captureState = null;
        previewBuffer = null;
        captureBuffer = null;
        photoBuffer = null;
        jpegData = null;
    }

    public boolean startCapture(Camera camera) {
        // Checked in order: no capture running, buffers allocated, settings present, parameters
        // accepted by the camera.
        if (!isFinished()) {
            Log.w("PPH", "startCapture already in progress");
            return false;
        }
        if (captureBuffer == null || previewBuffer == null) {
            CameraLog.logError("PPH", "startCapture null buffer");
            return false;
        }
        if (settings == null) {
            CameraLog.logError("PPH", "startCapture no panorama settings");
            return false;
        }
        if (!applyPanoramaParameters()) {
            return false;
        }

        // Stored before the burst starts because preview and still calls depend on it.
        this.camera = camera;
        if (!startBurst(rotation)) {
            return false;
        }
        // A fresh CaptureState per capture keeps callback flags from an earlier run out;
        // takePicture depends on it.
        captureState = new CaptureState();
        startPreviewCallback();
        jpegData = null;
        return true;
    }

    private boolean applyPanoramaParameters() {
        // set camera parameters
        Camera.Parameters oldParam = host.getParameters();
        // One frame per still at rotation 0 with flash forced off; AE lock follows isHdrEnabled
        // and AWB lock follows isShutterSound.
        oldParam.set("snapshot-burst-num", 1);
        oldParam.setRotation(0);
        oldParam.set("bbry-jpeg-exif-only", "true");
        oldParam.set("tct_water_mask_enable", "false");
        host.applyFlashMode(oldParam, "off", "panorama");
        if (settings.isHdrEnabled()) {
                oldParam.setAutoExposureLock(true);
        }
        if (settings.isShutterSound()) {
                oldParam.setAutoWhiteBalanceLock(true);
        }
        // If the camera rejects the parameters the capture doesn't start and cameraHandle keeps
        // its earlier value.
        if (!host.applyParameters(oldParam, false)) {
            CameraLog.logError("PPH", "setParameters failed");
            return false;
        }
        // Snapshot of the accepted parameters, then disabled with setEnabled(false).
        cameraHandle = host.getCaptureController().querySnapSettings(oldParam);
        cameraHandle.setEnabled(false);
        CameraUtils.dumpParameters("panorama setParameters", oldParam);
        return true;
    }

    private boolean registerRawBuffer(Camera camera, byte[] rawBuffer) {
        Method method = CameraReflection.getAddRawImageCallbackBufferMethod();
        if (method == null) {
            CameraLog.logError("PPH", "registerRawBuffer cannot find addRawImageCallbackBuffer");
            return false;
        }
        try {
            CameraLog.logDebug("PPH", "registerRawBuffer add raw-callback buffer");
            // A primitive array is not an Object[], so the byte[] becomes the single varargs
            // argument.
            method.invoke(camera, rawBuffer);
            return true;
        } catch (Exception ex) {
            CameraLog.logError("PPH", "registerRawBuffer invoke failed: " + ex);
            return false;
        }
    }


    private boolean startBurst(int rotation) {
        // Starts the base capture with the current rotation, the value 60.0 and the camera facing.
        return startCapture(rotation, 60.0, host.isFrontCamera());
    }

    public boolean endCapture(boolean shutterSound, boolean restartPreview, boolean resetParam) {
        // Not capturing counts as success, so repeated calls return true.
        if (!isCapturing()) {
            return true;
        }
        boolean stopped = stopCapture(shutterSound, restartPreview);
        // With resetParam the preview restart is posted to the host thread; otherwise parameters
        // are reset at once on the calling thread.
        if (resetParam) {
            host.post(new Runnable() {
                @Override
                public void run() {
                    host.restartPreview(true, true);
                }
            });
        } else {
            host.resetParameters();
        }
        return stopped;
    }

    public boolean abortCapture(boolean shutterSound, boolean resetParam) {
        if (!isCapturing()) {
            return true;
        }
        boolean aborted = abortCapture(shutterSound);
        if (resetParam) {
            host.post(new Runnable() {
                @Override
                public void run() {
                    host.restartPreview(true, true);
                }
            });
        } else {
            host.resetParameters();
        }
        return aborted;
    }


    @Override
    public boolean stopCapture(boolean shutterSound, boolean endRequest) {
        return super.stopCapture(shutterSound, endRequest);
    }

    @Override
    public boolean abortCapture(boolean shutterSound) {
        return super.abortCapture(shutterSound);
    }

    @Override
    public void notifyStillTaken() {
        // Once the still is taken, the panorama is stopped on the host thread.
        host.post(new Runnable() {
            @Override
            public void run() {
                host.stopPanorama(true, true);
            }
        });
    }

    @Override
    public void restartPreview() {
        // This overload aborts the panorama on the host thread, unlike the private one that
        // resumes the preview.
        host.post(new Runnable() {
            @Override
            public void run() {
                host.abortPanorama(true, true);
            }
        });
    }

    /**
     * Needs the camera stored by startCapture(Camera); stopPreview is skipped when takePicture has
     * already stopped the preview.
     */
    private void restartPreview(boolean stopPreview) {
        if (stopPreview) {
            camera.stopPreview();
        }
        camera.startPreview();
        startPreviewCallback();
    }

    private void startPreviewCallback() {
        skipFrames = 0;
        // The buffer is queued before the callback is set because setPreviewCallbackWithBuffer
        // delivers frames only into queued buffers.
        camera.addCallbackBuffer(previewBuffer);
        camera.setPreviewCallbackWithBuffer(PanoramaCapture.this);
    }

    private void stopPreviewCallbackFrame() {
        CameraLog.logDebug("PPH", "stopPreviewCallbackFrame");
        // Detaching is tried only while the host is streaming; failures are logged, not thrown.
        if (host.isStreaming()) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PPH", "Some error happened during mCamera.setPreviewCallbackWithBuffer,e:" + e);
            }
        }
    }

    @Override
    public void onStitchStart() {
        super.onStitchStart();
        // The callback is detached on the host thread, and the kept JPEG is dropped when stitching
        // starts.
        jpegData = null;

        // Stop the preview callback on the handler thread.
        host.post(new Runnable() {
            @Override
            public void run() {
                stopPreviewCallbackFrame();
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera2) {
        // Once stitching or finished the buffer is not queued again, so the camera stops
        // delivering frames.
        if (isStitchingOrFinished()) {
            CameraLog.logWarning("PPH", "onPreviewFrame capture not in progress");
        } else if (skipFrames > 0) {
            // Skipped frames still return the buffer so the next frame can arrive.
            skipFrames--;
            this.camera.addCallbackBuffer(previewBuffer);
        } else {
            if (data != null) {
                previewProcessor.onPreviewFrame(data);
            } else {
                CameraLog.logWarning("PPH", "onPreviewFrame null data");
            }
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    @Override
    public void takePicture() {
        CameraLog.logDebug("PPH", "triggerIntermediateCapture");

        // Only one intermediate still at a time; a request while one is in flight is ignored.
        // Requires captureState from startCapture(Camera).
        if (captureState.isIntermediate()) {
            CameraLog.logWarning("PPH",
                    "triggerIntermediateCapture capture already in progress");
            return;
        }
        captureState.reset();

        // The raw buffer is registered before every shot; if that fails no picture is taken.
        if (!registerRawBuffer(camera, captureBuffer)) {
            CameraLog.logError("PPH",
                    "triggerIntermediateCapture registerRawBuffer failed");
            return;
        }

        // Frames are detached so none reach the processor during the still; onImageCaptured
        // attaches them again.
        stopPreviewCallbackFrame();

        try {
            camera.takePicture(captureState.getShutterCallback(),
                    captureState.getRawCallback(), null, captureState.getJpegCallback());
            // Marked only after takePicture returns, so a throw leaves no shot in flight.
            captureState.markIntermediate();
        } catch (RuntimeException e) {
            e.printStackTrace();
            CameraLog.logError("PPH",
                    "triggerIntermediateCapture takePicture failed: " + e);

            // On failure the error is reported and the preview is restarted with its frame
            // callback.
            host.notifyError(e);
            restartPreview(true);
        }
    }

}
