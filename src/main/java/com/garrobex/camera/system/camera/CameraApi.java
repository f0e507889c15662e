package com.garrobex.camera.system.camera;

import android.os.Handler;

/**
 * Interface to a camera API implementation.
 * Use CameraFactory to create
 *
 */
public interface CameraApi {
    /**
     * getApiType reports which of these two backends is in use.
     */
    enum CameraApiVersion { CAM_API_CAMERA1, CAM_API_CAMERA2 }

    CameraApiVersion getApiType();

    void applyConfig(CameraParameters.CameraConfig cameraConfig);

    String getCameraName();
    String getActiveCameraId();
    String[] getCameraIds();

    void prepare();
    /**
     * Open and close both take a Handler and return a boolean. Open reports through
     * ParameterChangeCallback, close through TagCallback.
     */
    boolean openCamera(final String cameraId, final Handler handler, final CameraListeners.ParameterChangeCallback callback);
    boolean closeCamera(final String cameraId, final Handler handler, final CameraListeners.TagCallback callback);
}
