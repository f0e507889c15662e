/*
 * Finds hidden methods of android.hardware.Camera by reflection and caches them in static fields.
 * The class is loaded in a static initializer, and each getter loads it again if that failed. A
 * getter looks up its method only while its cached field is null, so a found Method is reused and
 * a failed lookup is retried on the next call. Lookup failures are logged as warnings and give
 * null, so callers must null-check the result.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.lang.reflect.Method;

/**
 * Reflection methods to access internal Camera API
 */
public final class CameraReflection {
    /**
     * The value stays null when the class cannot be loaded, and each getter then skips its lookup
     * and returns null.
     */
    private static Class<?> cameraClass = null;
    private static Method setLongshotMethod = null;
    private static Method addRawBufferMethod = null;
    private static Method openLegacyMethod = null;


    static {
        loadCameraClass();
    }
    
    private CameraReflection() {}
    
    /**
     * Does nothing once the class is loaded, so repeated calls from the getters are cheap.
     */
    private static void loadCameraClass() {
        if (cameraClass == null) {
            try {
                cameraClass = Class.forName("android.hardware.Camera");
            } catch (ClassNotFoundException e) {
                CameraLog.logWarning("CRF", "cannot find android.hardware.Camera :" + e);
            }
        }
    }

    /**
     * Get Camera.setLongshot(boolean) method
     * @return Method if available, null otherwise
     */
    public static Method getSetLongshotMethod() {
        if (setLongshotMethod == null) {
            loadCameraClass();

            if (cameraClass != null) {
                try {
                    // getDeclaredMethod finds only methods declared on Camera itself, not
                    // inherited ones. Catching Exception covers both NoSuchMethodException and
                    // SecurityException.
                    setLongshotMethod = cameraClass.getDeclaredMethod("setLongshot", boolean.class);
                } catch (Exception e) {
                    CameraLog.logWarning("CRF", "could not find setLongshot :" + e);
                }
            }
        }
        return setLongshotMethod;
    }

    /**
     * Get Camera.addRawImageCallbackBuffer(byte[]) method
     * @return Method if available, null otherwise
     */
    public static Method getAddRawImageCallbackBufferMethod() {
        if (addRawBufferMethod == null) {
            loadCameraClass();

            if (cameraClass != null) {
                try {
                    addRawBufferMethod = cameraClass.getDeclaredMethod("addRawImageCallbackBuffer", byte[].class);
                } catch (Exception e) {
                    CameraLog.logWarning("CRF", "could not find addRawImageCallbackBuffer :" + e);
                }
            }
        }
        return addRawBufferMethod;
    }

    /**
     * Get Camera.openLegacy(int, int) method
     * @return Method if available, null otherwise
     */
    public static Method getOpenLegacyMethod() {
        if (openLegacyMethod == null) {
            loadCameraClass();

            if (cameraClass != null) {
                try {
                    openLegacyMethod = cameraClass.getDeclaredMethod("openLegacy", int.class, int.class);
                } catch (Exception e) {
                    CameraLog.logWarning("CRF", "could not find openLegacy :" + e);
                }
            }
        }
        return openLegacyMethod;
    }
}
