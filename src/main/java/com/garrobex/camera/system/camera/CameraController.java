package com.garrobex.camera.system.camera;

import android.os.Handler;

/**
 * Camera interface for manipulating a Camera.
 *
 */
public interface CameraController {
    /**
     * setTag and setUserData both accept any Object.
     */
    void setTag(final Object data);
    void setUserData(final Object data);
    // Basic control commands
    void open();
    void close();
    void setEnabled(final boolean enabled);
    void startPreview();
    void stopPreview();
    void startRecording();
    void stopRecording();
    void setBurstCount(int count);
    void setLocked(boolean b);
    /**
     * prepareRecording returns a boolean, unlike startRecording and stopRecording.
     */
    boolean prepareRecording(RecordingSettings recordingSettings);
    void setPreviewSize(int width, int height);
    /**
     * Every callback is registered together with a Handler.
     */
    void addPhotoCallback(final Handler handler, final CameraListeners.PhotoCallback callback);
    void addVideoCallback(final Handler handler, final CameraListeners.VideoCallback callback);
    void addCaptureCallback(final Handler handler, final CameraListeners.CaptureCallback callback);
    void addPreviewCallback(final Handler handler, final CameraListeners.PreviewCallback callback);
    void addErrorCallback(final Handler handler, final CameraListeners.ErrorCallback callback);
    void addStateCallback(final Handler handler, final CameraListeners.StateCallback callback);
    void addDataCallback(final Handler handler, final CameraListeners.DataCallback callback);
    void addSettingsCallback(final Handler handler, final CameraListeners.SettingsCallback callback);
    void addFocusCallback(final Handler handler, final CameraListeners.FocusCallback callback);
    void addRecordingCallback(final Handler handler, final CameraListeners.RecordingCallback callback);
    void addFaceDetectionCallback(final Handler handler, final CameraListeners.FaceDetectionCallback callback);
    void addExposureCallback(final Handler handler, final CameraListeners.ExposureCallback callback);
    // Access to CameraCapabilities
    CameraCapabilities getCapabilities();
    String getName();

    // Apply methods
    void setFaceDetection(final boolean enabled);
    /**
     * applySettings documents true as applied; the other apply methods also report their outcome
     * as a boolean.
     */
    boolean applyConfig(final CameraParameters.CameraConfig config);
    boolean applyParameters(final CameraParameters parameters);
    boolean applySensorCapabilities(final SensorCapabilities sensorCapabilities);
    boolean applyZoom(final ZoomLevel zoom);
    /**
     * Two settings types coexist: CameraSettings2 through applyCameraSettings and getSettings2,
     * and CameraSettings through applySettings and getSettings.
     */
    boolean applyCameraSettings(final CameraSettings2 settings);
    boolean applyRecordingSettings(final RecordingSettings settings);
    // Get methods
    CameraParameters getParameters();
    /**
     * Both this and getParameters return CameraParameters; CameraParameters.copy is available to
     * callers that need their own instance.
     */
    CameraParameters getParametersSnapshot();
    SensorCapabilities getSensorCapabilities();
    RecordingSettings getRecordingSettings();
    ZoomLevel getZoomLevel();
    CameraSettings2 getSettings2();
    void setRecordingEnabled(boolean enabled);

    CameraCapabilities2 getCapabilities2();

    /**
     * Apply the specified settings to the camera.
     * @param settings the settings to apply
     * @return true if settings were applied, false otherwise
     */
    boolean applySettings(CameraSettings settings);

    /**
     * Provide the current settings object.
     */
    CameraSettings getSettings();
}
