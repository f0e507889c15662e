package com.garrobex.camera.system.camera;

import android.content.Context;

import com.garrobex.camera.system.camera.impl.CameraRouter;

/**
 * Use this factory object to create CameraApi objects.
 * Select the preference for the camera API to use and then the physical camera index.
 */
public final class CameraFactory {
    public enum ApiMode {CAMERA1_ONLY, CAMERA2_ONLY, AUTO}

    /**
     * Every call builds a new CameraRouter. Nothing is cached, and this method passes the
     * preference and index through unchecked.
     */
    public static CameraApi createCamera(Context context, ApiMode api, int physicalCameraIndex){
        return new CameraRouter(context, api, physicalCameraIndex);
    }
}
