package com.garrobex.camera.system.camera;

import android.os.Handler;

/**
 * Interface to a camera API implementation.
 * Use CameraFactory to create
 *
 */
public interface CameraApi {
    /**
     * getApiVersion reports which of these two backends is in use.
     */
    enum CameraApiVersion { CAM_API_CAMERA1, CAM_API_CAMERA2 }

    CameraApiVersion getApiVersion();

    void configure(CameraParameters.CameraConfig cameraConfig);

    String getFrontCameraId();
    String getBackCameraId();
    String[] getCameraIdList();

    void initialize();
    /**
     * Open and close both take a Handler and return a boolean. Open reports through
     * ParameterChangeCallback, close through TagCallback.
     */
    boolean open(final String cameraId, final Handler handler, final CameraListeners.ParameterChangeCallback callback);
    boolean closeCamera(final String cameraId, final Handler handler, final CameraListeners.TagCallback callback);
}
