/*
 * Backend contract that CameraRouter forwards its camera calls to. A config is installed first,
 * cameras are then opened and closed with a Handler and callback passed along, and camera
 * identifiers can be queried.
 */
package com.garrobex.camera.system.camera.impl;

import android.os.Handler;

import com.garrobex.camera.system.camera.CameraListeners.ParameterChangeCallback;
import com.garrobex.camera.system.camera.CameraListeners.TagCallback;
import com.garrobex.camera.system.camera.CameraParameters.CameraConfig;

public interface CameraFacade {
    void prepare();
    void setListener(CameraConfig config);
    void openCamera(String cameraId, Handler handler, ParameterChangeCallback callback);
    void closeCamera(String cameraId, Handler handler, TagCallback callback);
    String[] getCameraIds();
    String getActiveCameraId();
    String getCameraName();
}
