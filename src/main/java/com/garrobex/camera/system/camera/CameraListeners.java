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
     * Recording lifecycle and status; progress arrives as elapsed milliseconds in an int.
     */
    interface RecordingCallback {
        void onRecordingStart();
        void onRecordingStop();
        void onRecordingPause();
        void onRecordingResume();
        void onRecordingProgress(final int timeElapsedMs);
        void onAudioStatus(final AudioStatus status);
        void onRecorderError(final RecorderError error);
    }

    interface VideoCallback {
        void onStart();
        void onPause();
        void onStop();
        void onError();
        /**
         * Each video frame comes with its FrameSource, the encoded bytes and the CaptureSettings
         * in force for that frame.
         */
        void onVideoFrame(final FrameSource frameSource, final byte[] jpegData, final CaptureSettings captureSettings);
    }

    // Callbacks for capture stages.
    interface CaptureCallback {
        void onCaptureStart();
        void onCaptureDone();
        void onCaptureError();
        void onCaptureData(final byte []data, final CaptureSettings settings);
        void onCaptureEnd();
        void onCaptureCancelled();
    }

    interface TagCallback {
        void onTag(final String tag);
        void onTagValue(final String tag, final int value);
    }
    interface MessageCallback {
        void onInfo(final String info);
        void onWarning(final String info);
    }
    // Interface for failure callbacks
    interface ErrorCallback {
        void onStarted();
        void onErrorData(final byte[] data, final CaptureSettings settings);
        /**
         * Carries the camera id together with the exception raised for it.
         */
        void onError(final int cameraId, final RuntimeException e);
    }

    interface StatusCallback {
        void onStatus(final CameraState state);
    }

    /**
     * Adding or reordering constants shifts the ordinals of later ones for anything that stores or
     * compares them.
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
        void onStarted();
        void onStopped();
    }

    interface DataCallback {
        void onData(final int cameraId, final byte[] data);
    }

    /**
     * There are two int state notifications, onStateChangedTo and onStateChanged, plus
     * onStateError, which carries the state at the moment of failure.
     */
    interface StateCallback {
        void onStarted();
        void onOpened();
        void onClosed();

        void onPrepared();
        void onStateChangedTo(final int state);

        void onStateChanged(final int state);
        void onStateError(int state, RuntimeException e);
    }

    interface ParameterChangeCallback {
        void onControllerReady(final CameraController controller);
        void onParameterUpdated(final String parameter);
        void onParameterSet(final String parameter);
        void onIntParameterSet(final String parameter, final int val);
        void onParameterCleared(final String parameter);
        void onParameterFailed(final String parameter);
        void onParameterUnsupported(final String parameter);
    }

    /**
     * The trailing comma after NORMAL is legal Java and adds no constant.
     */
    enum IlluminationMode {
        FLASH,
        LOWLIGHT,
        NORMAL,
    }

    interface SettingsCallback {
        void onBinningChanged(boolean active);
        void onStabilizationChanged(boolean active);
        void onAwbLockChanged(boolean active);
        void onAeLockChanged(boolean active);
        void onIlluminationChanged(final IlluminationMode mode);
        void onZoomChanged(float zoom);
    }

    /**
     * Fixed after construction, but getRect hands out the Rect itself, so a caller can still
     * change it.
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
     * CAF and SAF states are kept separate; SAF_FAILED has no CAF counterpart.
     */
    enum FocusState {
        INACTIVE, CAF_SCANNING, CAF_FOCUSED, CAF_UNFOCUSED, SAF_SCANNING, SAF_FOCUSED, SAF_UNFOCUSED, SAF_FAILED
    }

    /**
     * Callback when the exposure changes.
     */
    interface ExposureCallback {
        /**
         * exposureTime and aperture are doubles, while iso and isoExposureTime are ints.
         */
        void onExposureChanged(double exposureTime, int iso, int isoExposureTime, double aperture);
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
        void onFocusState(FocusState state);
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

    interface PhotoCallback {
        void onCaptureStarted();
        void onPhotoTaken(final FrameSource frameSource, final byte[] jpegData, final CaptureSettings captureSettings);
        void onShutter();
        void onCompleted();
        void onError();
    }


    // Preview related callbacks
    interface PreviewCallback {
        void onPreviewReady();
        /**
         * rotation and displayRotation are passed separately, matching the two fields of
         * CaptureSettings.
         */
        void onPreviewFrame(final FrameSource frameSource, final byte[] data, final int rotation, final int displayRotation, final CaptureSettings captureSettings);
        void onPreviewStarted();
        void onPreviewStopped();
        void onFaceDetectionStarted();
        void onFocusUnlocked();
        void onFocusLocked();
        void onSwipe(final Direction direction, final int velocityX, final int velocityY);
        void onPreviewError();
        void onFocusAreaChanged(final Point point1, final Point point2);
        void onThumbnail(final Bitmap bitmap);
        void onFocusWarning(final FocusWarning warning);
        void onFocusWarningCleared(final FocusWarning warning);
    }

    /**
     * Direction, RecorderError, FocusWarning and AudioStatus each start with UNKNOWN, so ordinal 0
     * is UNKNOWN in all four.
     */
    enum Direction {
        UNKNOWN, LEFT, RIGHT, UP, DOWN
    }

    enum RecorderError {
        UNKNOWN, SERVER_DIED, MAX_DURATION_REACHED, MAX_FILESIZE_REACHED
    }

    enum FocusWarning {
        UNKNOWN, ERROR_TOO_FAR, ERROR_REVERSE, WARNING_NEED_TO_STOP, WARNING_TOO_FAR
    }

    /**
     * Status of the microphone when recording
     */
    enum AudioStatus {
        UNKNOWN, MICROPHONE_IN_USE
    }

}
