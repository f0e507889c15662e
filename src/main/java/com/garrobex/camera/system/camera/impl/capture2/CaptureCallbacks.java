package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;

/**
 * Supplies the three legacy takePicture callbacks plus a cancel request.
 */
public interface CaptureCallbacks {
    Camera.ShutterCallback getShutterCallback();
    Camera.PictureCallback getRawCallback();
    Camera.PictureCallback getJpegCallback();
    void cancel();
}
