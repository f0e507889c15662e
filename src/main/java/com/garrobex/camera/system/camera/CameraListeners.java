/*
 * Gathers the callback interfaces and small value types that carry camera events back to callers:
 * opening and closing, preview state, still, HDR, low-light and panorama captures, recording,
 * focus, exposure and face detection. CameraApi.open takes a ParameterChangeCallback, closeCamera
 * takes a TagCallback, and CameraParameters.CameraConfig carries a StateCallback. Capture
 * callbacks hand over image bytes together with a CaptureSettings, and the HDR, low-light and
 * panorama callbacks also pass a FrameSource.
 */
package com.garrobex.camera.system.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Callback interfaces and types used by the camera controller.
 *
 */
public interface CameraListeners {
    /**
     * Start failures carry an AudioStatus and later errors a RecorderError; onRecordingUpdate
     * passes the elapsed time in milliseconds.
     */
    interface RecordingCallback {
        void onRecordingStarted();
        void onRecordingStopped();
        void onRecordingAlreadyStarted();
        void onRecordingStopFailure();
        void onRecordingUpdate(final int timeElapsedMs);
        void onRecordingStartFailure(final AudioStatus status);
        void onRecordingError(final RecorderError error);
    }

    /**
     * Carries only low-light capture events: start, shutter, each captured image, completion and
     * failure.
     */
    interface VideoCallback {
        void onLowLightCaptureStarted();
        void onLowLightShutter();
        void onLowLightCaptureCompleted();
        void onLowLightCaptureFailure();
        /**
         * Each low-light image comes with its FrameSource, the encoded bytes and the CaptureSettings
         * in force for that frame.
         */
        void onLowLightImageCaptured(final FrameSource frameSource, final byte[] jpegData, final CaptureSettings captureSettings);
    }

    // Callbacks for capture stages.
    interface CaptureCallback {
        /**
         * Burst start and stop each have their own failure method; onImageCaptured delivers the
         * image bytes with their CaptureSettings.
         */
        void onBurstStarted();
        void onBurstStopped();
        void onBurstStartFailure();
        void onImageCaptured(final byte []data, final CaptureSettings settings);
        void onShutter();
        void onBurstStopFailure();
    }

    /**
     * Both methods receive the String tag; the failure case adds an int value.
     */
    interface TagCallback {
        void onCameraClosed(final String tag);
        void onCameraCloseFailure(final String tag, final int value);
    }
    interface MessageCallback {
        void onCameraAvailable(final String info);
        void onCameraUnavailable(final String info);
    }
    // Interface for failure callbacks
    interface ErrorCallback {
        void onShutter();
        void onPictureTaken(final byte[] data, final CaptureSettings settings);
        /**
         * Camera ids here are int, while CameraApi identifies cameras by String.
         */
        void onPictureFailure(final int cameraId, final RuntimeException e);
    }

    interface StatusCallback {
        void onStateChanged(final CameraState state);
    }

    /**
     * Names the open and preview stages that StatusCallback.onStateChanged reports, from UNOPENED
     * through PREVIEW_STREAMING_STARTED, with UNKNOWN as a separate value.
     */
    enum CameraState {
        UNKNOWN,
        UNOPENED,
        OPENED,
        SETTINGS_APPLIED,
        PREVIEW_PREPARED,
        PREVIEW_STARTED,
        PREVIEW_STREAMING_STARTED
    }


    interface ExceptionCallback {
        void onException(final RuntimeException e);
    }

    interface ActionCallback {
        void onSuccess();
        void onFailure();
    }

    interface DataCallback {
        /**
         * Delivers each frame as a byte array tagged with an int camera id.
         */
        void onFrame(final int cameraId, final byte[] data);
    }

    /**
     * There are two int failure notifications, onPreviewPrepareFailure and onPreviewStopFailure,
     * plus onPreviewStartFailure, which also carries the exception.
     */
    interface StateCallback {
        void onPreviewPrepared();
        void onPreviewStarted();
        void onPreviewStreaming();

        void onPreviewStopped();
        void onPreviewPrepareFailure(final int state);

        void onPreviewStopFailure(final int state);
        void onPreviewStartFailure(int state, RuntimeException e);
    }

    interface ParameterChangeCallback {
        /**
         * Success hands over a CameraDelegate; every other outcome carries only a String, and
         * onCameraOpenFailure adds an int.
         */
        void onCameraOpened(final CameraDelegate controller);
        void onCameraAlreadyOpened(final String parameter);
        void onCameraDisconnected(final String parameter);
        void onCameraOpenFailure(final String parameter, final int val);
        void onCameraServerDied(final String parameter);
        void onCameraUnavailable(final String parameter);
        void onCameraDisabled(final String parameter);
    }

    /**
     * SettingsCallback.setIlluminationMode and CameraCapabilities.supportsIlluminationMode both
     * take these values.
     */
    enum IlluminationMode {
        FLASH,
        LOWLIGHT,
        NORMAL,
    }

    interface SettingsCallback {
        void setIsoLowForHdr(boolean low);
        void setLowLightIso(boolean lowLightIso);
        void updateFlashEnabled(boolean active);
        void updateFlashActive(boolean active);
        void setIlluminationMode(final IlluminationMode mode);
        void setCurrentExposureTime(float exposureTime);
    }

    /**
     * Holds a weight and a Rect, but only the Rect has a getter; the constructor takes the weight
     * first, the reverse of CameraParameters.MeteringArea.
     */
    class FocusArea {
        private int weight;
        private Rect rect;
        public FocusArea(final int weight, final Rect rect) {
            this.weight = weight;
            this.rect = rect;
        }
        public Rect getRect() {
            return rect;
        }
    }

    /**
     * Two families of states share this enum, prefixed CAF_ and SAF_, and only the SAF_ family has
     * a FAILED value.
     */
    enum FocusState {
        INACTIVE, CAF_SCANNING, CAF_FOCUSED, CAF_UNFOCUSED, SAF_SCANNING, SAF_FOCUSED, SAF_UNFOCUSED, SAF_FAILED
    }

    /**
     * Callback when the exposure changes.
     */
    interface ExposureCallback {
        void onExposureInfo(double exposureTime, int iso, int isoExposureTime, double aperture);
    }
    /**
     * Callback when the focus state changes.
     */
    interface FocusCallback {
        /**
         * Called when the autofocus state changes.
         *
         * @param state the new state
         */
        void onFocusStateChanged(FocusState state);
    }
    /**
     * Callback when the face detection completes
     */
    interface FaceDetectionCallback {
        /**
         * Called when the faces have been detected
         * @param faceAreas the list of faces in the frame
         */
        void onFacesDetected(final List<FocusArea> faceAreas);
    }

    /**
     * Follows the same pattern as VideoCallback for HDR: each image arrives with its FrameSource,
     * bytes and CaptureSettings, between the start and completion or failure events.
     */
    interface PhotoCallback {
        void onHdrCaptureStarted();
        void onHdrImageCaptured(final FrameSource frameSource, final byte[] jpegData, final CaptureSettings captureSettings);
        void onHdrShutter();
        void onHdrCaptureCompleted();
        void onHdrCaptureFailure();
    }


    // Preview related callbacks
    interface PreviewCallback {
        /**
         * Reports panorama capture: start, stop and abort events, stitching, progress with a
         * Direction and two int velocities, offsets as two Points, an intermediate Bitmap and
         * direction warnings.
         */
        void onPanoramaStarted();
        /**
         * Each panorama frame passes its rotation and display rotation as separate ints, although
         * the CaptureSettings passed with it also has fields for both.
         */
        void onPanoramaImageCaptured(final FrameSource frameSource, final byte[] data, final int rotation, final int displayRotation, final CaptureSettings captureSettings);
        void onPanoramaStartFailure();
        void onPanoramaStopped();
        void onPanoramaStopFailure();
        void onPanoramaAborted();
        void onPanoramaWarning();
        void onPanoramaProgress(final Direction direction, final int velocityX, final int velocityY);
        void onPanoramaStitching();
        void onPanoramaOffset(final Point point1, final Point point2);
        void onPanoramaIntermediateCaptureEnd(final Bitmap bitmap);
        void onPanoramaDirectionDetected(final FocusWarning warning);
        void onPanoramaDirectionChanged(final FocusWarning warning);
    }

    enum Direction {
        UNKNOWN, LEFT, RIGHT, UP, DOWN
    }

    enum RecorderError {
        UNKNOWN, SERVER_DIED, MAX_DURATION_REACHED, MAX_FILESIZE_REACHED
    }

    /**
     * Passed to onPanoramaDirectionDetected and onPanoramaDirectionChanged; ERROR_ and WARNING_
     * values share one enum, so receivers must tell them apart by value.
     */
    enum FocusWarning {
        UNKNOWN, ERROR_TOO_FAR, ERROR_REVERSE, WARNING_NEED_TO_STOP, WARNING_TOO_FAR
    }

    /**
     * Status of the microphone when recording
     */
    enum AudioStatus {
        /**
         * Besides UNKNOWN, MICROPHONE_IN_USE is the one named cause that onRecordingStartFailure
         * can report.
         */
        UNKNOWN, MICROPHONE_IN_USE
    }

}
