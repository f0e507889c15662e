package com.garrobex.camera.system.camera;

import android.os.Handler;

/**
 * Camera interface for manipulating a Camera.
 *
 */
public interface CameraDelegate {
    /**
     * startPreview and startPanoramaPreview both accept any Object.
     */
    void startPreview(final Object data);
    void startPanoramaPreview(final Object data);
    // Basic control commands
    void takePicture();
    void stopBurst();
    void stopPreview(final boolean enabled);
    void stopPanorama();
    void cancelPanorama();
    void stopRecording();
    void cancelAutoFocus();
    void setRotation(int rotation);
    void autoFocus(boolean b);
    /**
     * startRecording returns a boolean, unlike stopRecording.
     */
    boolean startRecording(RecordingSettings recordingSettings);
    void setRotation(int rotation, int deviceRotation);
    /**
     * Every callback is registered together with a Handler.
     */
    void setListener(final Handler handler, final CameraListeners.PhotoCallback callback);
    void setListener(final Handler handler, final CameraListeners.VideoCallback callback);
    void setListener(final Handler handler, final CameraListeners.CaptureCallback callback);
    void setListener(final Handler handler, final CameraListeners.PreviewCallback callback);
    void setListener(final Handler handler, final CameraListeners.ErrorCallback callback);
    void setListener(final Handler handler, final CameraListeners.StateCallback callback);
    void setListener(final Handler handler, final CameraListeners.DataCallback callback);
    void setListener(final Handler handler, final CameraListeners.SettingsCallback callback);
    void setListener(final Handler handler, final CameraListeners.FocusCallback callback);
    void setListener(final Handler handler, final CameraListeners.RecordingCallback callback);
    void setListener(final Handler handler, final CameraListeners.FaceDetectionCallback callback);
    void setListener(final Handler handler, final CameraListeners.ExposureCallback callback);
    // Access to CameraCapabilities
    CameraCapabilities getCapabilities();
    String getId();

    // Apply methods
    void setWaterMaskEnabled(final boolean enabled);
    /**
     * startBurst documents true as applied; the other apply methods also report their outcome
     * as a boolean.
     */
    boolean applyConfig(final CameraParameters.CameraConfig config);
    boolean applyParameters(final CameraParameters parameters);
    boolean startHdr(final SensorCapabilities sensorCapabilities);
    boolean startLowLight(final ZoomLevel zoom);
    /**
     * Two settings types coexist: CameraSettings2 through startPanorama and getPanoramaSettings,
     * and CameraSettings through startBurst and getBurstSettings.
     */
    boolean startPanorama(final CameraSettings2 settings);
    boolean applyRecordingSettings(final RecordingSettings settings);
    // Get methods
    CameraParameters getParameters();
    /**
     * Both this and getParameters return CameraParameters; CameraParameters.copy is available to
     * callers that need their own instance.
     */
    CameraParameters refreshParameters();
    SensorCapabilities getHdrSettings();
    RecordingSettings getRecordingSettings();
    ZoomLevel getLowLightSettings();
    CameraSettings2 getPanoramaSettings();
    void setRecordingHint(boolean enabled);

    CameraCapabilities2 getVideoCapabilities();

    /**
     * Apply the specified settings to the camera.
     * @param settings the settings to apply
     * @return true if settings were applied, false otherwise
     */
    boolean startBurst(CameraSettings settings);

    /**
     * Provide the current settings object.
     */
    CameraSettings getBurstSettings();
}
