/*
 * Declares what a camera controller offers the rest of the app. This covers capture operations,
 * setters and getters for exposure, focus, flash, zoom and other parameters, starting and stopping
 * the preview, and registering callbacks. It extends the preview state listener and three
 * CameraListeners callback types, so one implementation also receives state, tag, focus and
 * parameter-change events. Nested CameraState, ErrorCode and listener interfaces define the values
 * and callbacks the controller exchanges with its clients.
 */
package com.garrobex.camera.system.control;

import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.model.AdvancedCapture;
import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.FrameRate;
import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.model.FocusArea;
import com.garrobex.camera.system.model.ImageFrame;
import com.garrobex.camera.system.model.ShotParameters;
import com.garrobex.camera.system.capture.burst.BurstCapture;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.PanoramaCapture;
import com.garrobex.camera.system.capture.burst.VideoCaptureRequest;
import com.garrobex.camera.system.motion.HdrDecision;

import java.util.Collection;

public interface CameraController
        extends CameraPreviewStateMachine.CameraStateListener,
        CameraListeners.TagCallback,
        CameraListeners.FocusCallback,
        CameraListeners.ParameterChangeCallback {

    boolean canCapture(AdvancedCapture mode);

    boolean supportsFacing(CameraFacing facing);

    boolean setAspectRatio(AspectRatio target);

    /**
     * Burst, video snapshot and both preparation calls report only success or failure as a
     * boolean.
     */
    boolean takeBurst(BurstCapture capture);

    /**
     * Picture calls report their outcome as an ErrorCode value instead of a boolean.
     */
    ErrorCode takeLowLightPicture(Capture capture);

    Rect mapFocusRect(Rect focusArea);

    boolean takeVideoSnapshot(Capture capture);

    /**
     * The Capture comes with an HdrDecision object and a separate hdrOn flag, so the
     * implementation gets the decision and the on/off switch as independent inputs.
     */
    ErrorCode takeHdrPicture(Capture capture, HdrDecision hdrDecision, boolean hdrOn);

    ErrorCode takePicture(Capture capture, boolean resumeRecording);

    /**
     * Like prepareStorage, this takes a ContentResolver, which is Android's access point to
     * content providers; the panorama variant also receives the encoder Size.
     */
    boolean prepareOutput(PanoramaCapture capture, ContentResolver resolver, Size encoderSize);

    boolean prepareStorage(VideoCaptureRequest request, ContentResolver resolver);

    boolean applyShotParameters(ShotParameters params);

    /**
     * Returns a boolean result; the parameters choose lock or unlock, the focus mode change and
     * forcing together.
     */
    boolean lockFocus(boolean lockFocus, boolean autoFocus, boolean autoFocusForce, boolean force);

    void setOrientationListener(OrientationListener orientationListener);

    void setExposureCompensation(double exposureStops);

    void setOrientation(int orientation);

    void setPreviewSize(int width, int height);

    /**
     * Capture callbacks added here are taken away with removeCaptureCallback; the focus, motion,
     * camera and recording listeners likewise each have a matching remove method.
     */
    void addCaptureCallback(CaptureListener listener);

    void setFocusAreas(Rect focus, Rect metering, boolean bystander, boolean requestFaces);

    void setJpegEncoder(JpegEncoder encoder);

    void setPreviewSurface(PreviewSurface surface);

    void setFocusListener(FocusListener listener);

    void setMotionListener(MotionCallback motionListener);

    void setLocation(Location location);

    void setMetadataHandler(ModeListener listener);

    void setExposureTime(double exposureTime);

    void setFrameCallback(FrameListener listener, Handler handler);

    void setCaptureMode(CaptureMode mode);

    /**
     * setCameraListener, removeCameraListener and clearCameraListener all take a
     * CameraListeners.FocusCallback, the same callback type this interface itself extends.
     */
    void setCameraListener(CameraListeners.FocusCallback listener);

    void setVideoFlashMode(CameraCapabilities.FlashMode flashMode);

    void setCameraFacing(CameraFacing facing);

    void applySettings(CameraCapabilities.FocusMode focus, boolean faces, boolean recording);

    void setWhiteBalance(CameraCapabilities.WhiteBalance whiteBalance, boolean apply);

    void setMeteringAreas(Rect exposure, Rect zone, boolean video, boolean requestSmile);

    void setCameraConfig(CameraParameters.CameraConfig config);

    double getFocusPosition();

    float getCurrentExposureTime();

    int getIso();

    CameraState getState();

    CameraCapabilities.FocusMode getFocusMode();

    boolean isVideoStabilizationSupported();

    boolean hasFeature(CameraListeners.IlluminationMode feature);

    boolean isRecording();

    double getExposureTime();

    /**
     * Video quality, frame rate and high-speed mode are all passed at open time; the interface has
     * no separate setters for these three values.
     */
    void openCamera(CameraCapabilities2.VideoQuality quality, FrameRate frameRate, CameraCapabilities2.HighSpeedMode highSpeedMode);

    boolean isBackCamera();

    /**
     * setWaterMaskEnabled, setVideoStabilization and setWhiteBalance share one shape: the value
     * plus a flag passed alongside it.
     */
    void setWaterMaskEnabled(boolean enabled, boolean reapply);

    void setAeAwbLock(boolean locked);

    boolean isReady();

    void setFaceDetectionSetting(boolean on);

    boolean isFaceDetectionAllowed();

    void setZoom(float zoomRatio);

    void reset();

    void setMuted(boolean muted);

    void stopPreview();

    boolean stopCapture();

    CameraCapabilities getCameraCapabilities();

    void startPanorama();

    void stopPanorama();

    void setOisEnabled(boolean enabled);

    void removeCaptureCallback(CaptureListener captureListener);

    void removeRecordingListener(RecordingListener recordingListener);

    void removeFocusListener(FocusListener focusListener);

    void removeMotionListener(MotionCallback motionListener);

    void removeCameraListener(CameraListeners.FocusCallback cameraListener);

    /**
     * The tag is an untyped Object; the interface also extends CameraListeners.TagCallback.
     */
    void startPreview(Object tag);

    void setIso(int iso);

    void setSceneMode(SceneMode sceneMode);

    void setPhotoFlashMode(CameraCapabilities.FlashMode flashMode);

    void stopPreviewSilently();

    void cancelCapture();

    void clearMetadataHandler();

    CameraListeners.IlluminationMode getCurrentFeature();

    void stopFaceDetection();

    boolean supportsAutoFocus();

    void setWhiteBalanceTemperature(int temperature);

    void initializeCameraIds();

    void clearCameraListener(CameraListeners.FocusCallback listener);

    void setRecordingListener(RecordingListener listener);

    void setStorageListener(StorageListener listener);

    void setVideoStabilization(boolean enabled, boolean reapply);

    void setShaderFilter(ShaderFilter mShaderFilter);

    void setFocusPosition(double position);

    void startFaceDetection();

    void setPictureOptions(JpegQuality pictureOptions);

    boolean isIsoLowForHdr();

    /**
     * Four values, one of which getState returns.
     */
    enum CameraState {CLOSED("CLOSED"), OPENING("OPENING"), OPEN("OPEN"), CLOSING("CLOSING");

        /**
         * Each constant passes a label spelled exactly like its own name, so toString yields the
         * same text as name().
         */
        private final String label;

        CameraState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Result type of takeHdrPicture, takeLowLightPicture and takePicture.
     */
    enum ErrorCode {
        NO_ERROR,
        MEMORY_ERROR,
        STATE_ERROR,
        GENERAL_ERROR
    }

    interface OrientationListener {
        void onOrientationChanged(double aspect, int width, int height, double framerate);
    }

    interface ModeListener {
        void onModeChanged(boolean locked);

        void onLockChanged(boolean locked);
    }

    interface FrameListener {
        void onFrame(ImageFrame frame);
    }

    interface CaptureListener {
        void onCaptureStart();

        void onCaptureEnd();
    }

    interface StorageListener {
        void onReady();

        void onItemsChanged(Collection<FocusArea> offset);

        void onEnabledChanged(boolean enabled);
    }

    interface RecordingListener {
        void onRecordingStarted();

        void onRecordingStopped();
    }

    interface FocusListener {
        void onFocusShown();

        void onFocusHidden();
    }

    /**
     * canStart receives the CameraSettings object from this package together with both capability
     * objects, so the answer can weigh the stored settings against what the camera reports.
     */
    interface MotionCallback {
        boolean isEnabled();

        boolean shouldPersist(Collection<CameraFacing> validCameras);

        boolean canStart(CameraSettings settings, CameraCapabilities cameraCapabilities, CameraCapabilities2 cameraCapabilities2);

        AspectRatio getOptions();
    }

    /**
     * Combines lifecycle calls (start, pause, resume, stop, release, setActive) with queries for
     * the preview size, picture size and preview offset; setSizes supplies the display and video
     * sizes.
     */
    interface PreviewSurface {
        void start();

        void setActive(boolean active);

        void setSizes(Size display, Size video);

        Size getPreviewSize();

        boolean isReady();

        void pause();

        void resume();

        void release();

        void stop();

        Size getPictureSize();

        Point getPreviewOffset();
    }
}
