/*
 * Detects motion between frames through a native optical-flow library. If that library failed to
 * load, reset and release do nothing and analyze returns an all-zero result. loadNativeLibrary
 * must run before other calls for the native path to be used, and it returns whether loading
 * succeeded.
 */
package com.garrobex.camera.util;

public class MotionDetectionFastCV extends MotionDetector {
    private static final String TAG = "MoDetectFastCV";
    private static boolean libraryLoaded = false;

    static public boolean loadNativeLibrary() {
        libraryLoaded = false;
        try {
            System.loadLibrary("fastcvOpticalFlow");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error(TAG, "cannot load fastcvOpticalFlow library => " + e);
        }

        return libraryLoaded;
    }

    @Override
    public void reset() {
        if (libraryLoaded) {
            // The value 1 is the reset argument passed to the native side.
            nativeResetAnalysis(1);
        }

        // Clears the data held by the base class, whether or not the library is loaded.
        analysisData = null;
    }

    @Override
    public void release() {
        if (libraryLoaded) {
            nativeCleanup();
        }
    }

    @Override
    public MotionResult analyze(byte[] frame, int width, int height, int rotation, int margin) {
        MotionResult result;

        if (libraryLoaded) {
            int[] resultArray = nativeUpdate(frame, width, height, rotation, margin);

            double dist = 0;
            if (resultArray != null) {
                // The planar distance is the length of the x,y shift, for example x=3 and y=4 give
                // 5.
                dist = Math.sqrt(resultArray[0] * resultArray[0] + resultArray[1] * resultArray[1]);
                Logger.warn(TAG, "Relative Motion x,y " + resultArray[0] + ":" + resultArray[1] + " dist." + dist + " z-axis motion:" + resultArray[2]);
            } else {
                Logger.warn(TAG, "Null pointer returned");
            }
            // The distance is truncated to an int. A non-null array must hold at least four
            // entries, because index 2 becomes zMotion and index 3 becomes zRotation. A null array
            // gives 0 for all three.
            result = new MotionResult((int) dist,
                    resultArray != null ? resultArray[2] : 0,
                    resultArray != null ? resultArray[3] : 0);
        } else {
            result = new MotionResult(0, 0, 0);
        }

        return result;
    }

    public native int[] nativeUpdate(byte[] frame, int width, int height, int rotation, int margin);

    public native void nativeResetAnalysis(int reset);

    public native void nativeCleanup();
}
