/*
 * Drives a Camera2 panorama sweep, supplying the settings, handler, image readers and capture
 * requests that the PanoramaMode base needs. setPanoramaSettings caches the settings while no
 * sweep runs. createReaders builds a preview reader and a photo reader, both YUV, whose images are
 * processed on new threads. startPanoramaCapture records the device and session and starts the
 * base sweep with a starting angle derived from the sensor. While a sweep runs, setListener locks
 * AE and AWB in each request and takePicture sends still requests to the photo reader; stop and
 * abort are posted back to the camera handler.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.PanoramaMode;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.morpho.ImageDataFormat;
import com.jalravik.utils.PanoramaUtils;

/**
 * Camera2 adaptation of {@link PanoramaMode}
 */
public final class PanoramaCapture extends PanoramaMode {

    /**
     * Set by startPanoramaCapture; takePicture builds and sends its requests with these, so a
     * sweep must be started before it is called.
     */
    private CameraDevice device;
    private CameraCaptureSession session;
    private PanoramaSettings settings;
    /**
     * Template cached from the settings; it keeps its old value when null settings are passed.
     */
    private int requestType;
    /**
     * Created once per sweep by createReaders and reset to null by startCapture so the next sweep
     * can build new ones.
     */
    private ImageReader photoReader;
    private ImageReader previewReader;
    private final CommandHandler cameraHandler;

    /**
     * Constructor
     *
     * @param handler reference to main camera handler
     */
    public PanoramaCapture(@NonNull final CommandHandler handler,
                           @Nullable final SensorManager sensorManager) {
        super(sensorManager);
        cameraHandler = handler;
        // The base processors are told to expect semi-planar YUV, which matches the YUV_420_888
        // readers built in createReaders.
        imageFormat = ImageDataFormat.YUV420_SEMIPLANAR;
    }

    @Override
    protected CameraSettings2 getCameraSettings() {
        // expose our settings
        return settings;
    }

    @Override
    protected Handler getMainHandler() {
        return cameraHandler;
    }

    @Override
    protected void setFlashEnabled(final boolean enabled) {
        cameraHandler.setStateFlag(4, enabled);
    }

    @Override
    protected void updateOverlay() {
        // startPanoramaCapture passes this cached rotation as the configured rotation, so it
        // reflects the last time the overlay was updated.
        rotation = cameraHandler.getJpegOrientation();
    }

    @Override
    public byte[] getStillData() {
        // N.B. Do not support taking still shots.
        return null;
    }

    /**
     * Ignored with a warning while a capture is running, so settings cannot change mid-sweep. A
     * null argument clears the settings but keeps the previous requestType and stillEnabled.
     */
    public void setPanoramaSettings(@NonNull final CameraSettings2 settings) {
        if (!isFinished()) {
            CameraLog.logWarning("PPH", "setPanoramaSettings capture already in progress");
        } else {
            this.settings = (PanoramaSettings) settings;
            if (this.settings != null) {

                // cache request type and check if still enabled
                requestType = this.settings.getRequestType();
                stillEnabled = this.settings.isFlag();
                if (stillEnabled) {
                    // The image store is prepared only when the settings' flag turns stills on.
                    ensureImageStore();
                }
            }
        }
    }

    @Override
    public void startCapture() {
        // Readers are cleared after the base start so createReaders will accept a new pair for
        // this sweep.
        super.startCapture();

        // reset readers
        previewReader = null;
        photoReader = null;
    }

    @Override
    public ImageReader[] createReadersWithFormat(@NonNull final Size previewSize,
                                                 @NonNull final Size photoSize,
                                                 final int photoFormat,
                                                 final int readers) {
        CameraLog.logDebug("PPH",
                "createImageReaders Preview Size:" + previewSize + " Photo Size:" + photoSize + " Photo Format:"
                        + photoFormat + " readers:" + readers);
        // Readers for this mode come only from createReaders; this variant just logs its arguments
        // and returns null.
        return null;
    }

    @Override
    public ImageReader[] createReaders(@NonNull final Size previewSize,
                                       @NonNull final Size photoSize) {

        ImageReader[] result = null;

        // A second call before startCapture gets null and a warning, so existing readers are never
        // replaced mid-sweep.
        if (previewReader != null || photoReader != null) {
            CameraLog.logWarning("PPH",
                    "createImageReaders should be called only once in the same instance");
        } else {
            CameraLog.logDebug("PPH",
                    "createImageReaders Preview Size:" + previewSize + " Photo Size:" + photoSize);

            final int previewWidth = previewSize.getWidth();
            final int previewHeight = previewSize.getHeight();
            final int photoWidth = photoSize.getWidth();
            final int photoHeight = photoSize.getHeight();

            // save preferred sizes
            this.previewSize = new Size(previewWidth, previewHeight);
            stillSize = new Size(photoWidth, photoHeight);

            // setup preview reader
            previewReader = ImageReader.newInstance(previewWidth,
                    previewHeight,
                    ImageFormat.YUV_420_888,
                    3);
            previewReader.setOnImageAvailableListener(previewListener, cameraHandler);
            // The processor's buffer count matches the reader's maximum of three images; the photo
            // side uses two in the same way.
            previewProcessor.allocateBuffers(previewWidth,
                    previewHeight,
                    3);

            // setup photo reader
            photoReader = ImageReader.newInstance(photoWidth,
                    photoHeight,
                    ImageFormat.YUV_420_888,
                    2);
            photoReader.setOnImageAvailableListener(photoListener, cameraHandler);
            stillProcessor.allocateBuffers(photoWidth,
                    photoHeight,
                    2);

            // Returned photo reader first and preview reader second.
            result = new ImageReader[]{
                    photoReader,
                    previewReader
            };
        }
        return result;
    }

    @Override
    public ImageReader[] getReaders() {
        // Only the preview reader is exposed, and only while a sweep is running.
        return isCapturing() ? new ImageReader[]{
                previewReader
        } : null;
    }

    /**
     * Applies the AE/AWB locks while capturing and clears them otherwise
     */
    @Override
    public void setListener(@NonNull final CaptureRequestWrapper builder) {
        // isHdrEnabled controls the AE lock and isShutterSound controls the AWB lock; when no
        // sweep is running the same keys are set to null instead of true.
        if (settings != null) {
            if (isCapturing()) {

                // lock AE/AWB
                if (settings.isHdrEnabled()) {
                    builder.setValue(CaptureRequest.CONTROL_AE_LOCK, true);
                }
                if (settings.isShutterSound()) {
                    builder.setValue(CaptureRequest.CONTROL_AWB_LOCK, true);
                }
            } else {

                // clear AE/AWB locks
                if (settings.isHdrEnabled()) {
                    builder.setValue(CaptureRequest.CONTROL_AE_LOCK, null);
                }
                if (settings.isShutterSound()) {
                    builder.setValue(CaptureRequest.CONTROL_AWB_LOCK, null);
                }
            }
        }
    }

    @Override
    public void takePicture() {
        final CaptureRequestWrapper builder = new CaptureRequestWrapper();
        // Built on the handler's current capture settings, so the still uses the same parameters
        // as the requests already running; photoListener serves as both the capture callback and
        // the image listener.
        builder.merge(cameraHandler.getCaptureSettings());

        try {
            // trigger still capture on photo reader
            final CaptureRequest capture = builder.build(device, requestType, photoReader.getSurface());
            CaptureRequestWrapper.dump(capture, "pano-intermediate capture");
            session.capture(capture, photoListener, cameraHandler);
        } catch (final CameraAccessException e) {
            CameraLog.logErrorThrowable("PPH",
                    "triggerIntermediateCapture " +
                            "failed to trigger photo capture", e);
        }
    }

    public boolean startPanoramaCapture(@NonNull final CameraDevice device,
                                        @NonNull final CameraCaptureSession session) {
        return startCapture(device, session, rotation);
    }

    /**
     * Returns false without touching state if a sweep is still running or no settings are set.
     */
    private boolean startCapture(final CameraDevice device, CameraCaptureSession session, int configuredRotation) {

        boolean acquired = false;

        // don't allow if another capture is in progress
        if (!isFinished()) {
            Log.w("PPH", "startCapture already in progress");
        } else if (this.settings == null) {
            CameraLog.logError("PPH", "startCapture no panorama settings");
        } else {

            // cache capture settings + state
            this.device = device;
            this.session = session;

            // request panorama processor from preview
            final double initialAngle = computeAngle(this.settings.getSize(), this.settings.getInitialAngle());

            // The vertical angle is the horizontal one scaled by the still's aspect ratio, and
            // their hypotenuse is the starting angle. Example: 60 with a 4000x3000 still gives 45
            // vertical and sqrt(3600 + 2025) = 75.
            acquired = startCapture(configuredRotation,
                    hypotenuse((float) initialAngle,
                            (float) (initialAngle * stillSize.getHeight() / stillSize.getWidth())),
                    cameraHandler.isSessionFlag());
        }
        return acquired;
    }

    private static double hypotenuse(final float a,
                                     final float b) {
        // The squares are computed in float before being widened for sqrt.
        return Math.sqrt(a * a + b * b);
    }

    private static double computeAngle(@NonNull final SizeF sensor,
                                       final float focalLength) {
        return PanoramaUtils.fieldOfView(sensor.getWidth(), focalLength);
    }

    // ----------------------------------------------------------------------
    // ImageReader.OnImageAvailableListener
    // ----------------------------------------------------------------------

    private ImageReader.OnImageAvailableListener previewListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader reader) {
            try {
                // acquireLatestImage drops older frames. Outside a sweep the image is closed at
                // once so the three reader slots do not fill; during a sweep it goes to a new
                // thread.
                final Image image = reader.acquireLatestImage();
                if (image != null) {
                    if (isCapturing()) {
                        new Thread(previewProcessor.createPreviewCallback(image)).start();
                    } else {
                        image.close();
                    }
                } else {
                    CameraLog.logWarning("PPH", "onImageAvailable(preview) null");
                }
            } catch (final IllegalStateException e) {
                CameraLog.logErrorThrowable("PPH", "onImageAvailable(preview)", e);
            }
        }
    };

    private CaptureCallbacks.ImageCaptureCallback photoListener = new CaptureCallbacks.ImageCaptureCallback(null) {
        @Override
        public void onImageAvailable(final ImageReader reader) {
            try {
                final Image image = reader.acquireLatestImage();
                if (image != null) {
                    // Each photo is saved by the still processor on its own new thread, so the
                    // reader thread is not blocked.
                    new Thread(stillProcessor.createSaveTask(image)).start();
                } else {
                    CameraLog.logWarning("PPH", "onImageAvailable(photo) null");
                }
            } catch (final IllegalStateException e) {
                CameraLog.logErrorThrowable("PPH", "onImageAvailable(photo)", e);
            }
        }
    };

    @Override
    public void notifyStillTaken() {
        // Posted so stopPanorama(true) runs on the camera handler's thread rather than on the
        // caller's.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraHandler.stopPanorama(true);
            }
        });
    }

    @Override
    public void restartPreview() {
        // Posted so abortPanorama(true) runs on the camera handler's thread rather than on the
        // caller's.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraHandler.abortPanorama(true);
            }
        });
    }
}
