/*
 * Two static helpers for legacy camera setup: one logs a flattened Camera.Parameters one pair per
 * line when debug logging is on, the other throws CameraException when device policy disables the
 * camera.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;

import com.garrobex.camera.system.camera.impl.CameraException;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.StringTokenizer;

/**
 * Helper methods for Camera 1 parameters and the device policy.
 */
public final class CameraUtils {
    /**
     * flatten joins pairs with ';', so each logged token is one key=value entry; when debug is off
     * nothing is flattened.
     */
    public static void dumpParameters(String tag, Camera.Parameters params) {
        if(CameraLog.isDebug()) {
            CameraLog.logDebug(tag, " Dump camera parameters -------------------------------------------");
            String flatParams = params.flatten();
            StringTokenizer tokenizer = new StringTokenizer(flatParams, ";");
            while (tokenizer.hasMoreElements()) {
                CameraLog.logDebug("", tokenizer.nextToken());
            }
            CameraLog.logDebug(tag, " Dump end ----------------------------------------------------------");
        }
    }

    public static void checkCameraNotDisabled(Context ctx) throws CameraException {
        // fail if the camera has been disabled via DPM
        DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks whether any active admin disables the camera, not one particular
        // admin.
        if (dpm.getCameraDisabled(null)) {
            throw new CameraException();
        }
    }
}
