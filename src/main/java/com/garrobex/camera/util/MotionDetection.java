/*
 * Wraps a native optical-flow library to turn camera frames into a motion measure.
 * loadNativeLibrary must run first, because every instance method checks the static flag it sets.
 * Without the library, analyzeFrame reports zero motion and the reset and cleanup calls skip the
 * native side. analyzeFrame passes a frame's bytes, size and strides to nativeUpdate and reduces
 * the returned array to a MotionResult.
 */
package com.garrobex.camera.util;

public class MotionDetection {
    private static final String TAG = "MODTECT";
    private static boolean libraryLoaded = false;
    private int[] lastFlow;

    public static void loadNativeLibrary() {
        // Cleared before the attempt so that a failed reload leaves the flag false.
        libraryLoaded = false;
        try {
            System.loadLibrary("fastcvOpticalFlow");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            DebugLog.e(TAG, "cannot load fastcvOpticalFlow library => " + e);
        }
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public void resetAnalysis() {
        if (libraryLoaded) {
            nativeResetAnalysis(1);
        }
        // Cleared whether or not the library is loaded.
        lastFlow = null;
    }

    public void release() {
        if (libraryLoaded) {
            nativeCleanup();
        }
    }

    public MotionResult analyzeFrame(final byte[] bytes, int width, int height, int yStride, int uvStride) {
        final MotionResult result;
        if (libraryLoaded) {
            final int[] newFlow =
                    nativeUpdate(bytes, width, height, yStride, uvStride);
            final double dist;
            if (newFlow != null) {
                // Planar flow length from the first two entries, e.g. x 3 and y 4 give 5.0, which
                // is truncated to 5 when the result is built.
                dist = Math.sqrt(newFlow[0]*newFlow[0] + newFlow[1]*newFlow[1]);
                DebugLog.d(TAG, "Relative Motion x,y " + newFlow[0] + ":" + newFlow[1] + " dist."
                        + dist + " z-axis motion:" + newFlow[2]);
            } else {
                dist = 0;
                DebugLog.d(TAG, "Null pointer returned");
            }
            // A null flow from the native side counts as no motion
            result = new MotionResult((int) dist,
                    newFlow != null ? newFlow[2] : 0,
                    newFlow != null ? newFlow[3] : 0);
        } else
            result = new MotionResult(0, 0, 0);

        return result;
    }

    public native void nativeResetAnalysis(final int model);

    public native void nativeCleanup();

    /**
     * analyzeFrame reads entries 0 to 3 of a non-null return, so a shorter array would throw
     * there.
     */
    public native int[] nativeUpdate(final byte[] bytes, int width, int height, int yStride, int uvStride);

    /**
     * Immutable holder whose fields are fixed at construction, with all three set to zero by the
     * no-argument constructor.
     */
    public static final class MotionResult {
        private final int distance;
        private final int zMotion;
        private final int auxMotion;

        public MotionResult(int distance, int zMotion, int auxMotion) {
            this.distance = distance;
            this.zMotion = zMotion;
            this.auxMotion = auxMotion;
        }

        public MotionResult() {
            this.distance = 0;
            this.zMotion = 0;
            this.auxMotion = 0;
        }

        public int getDistance() {
            return distance;
        }

        public int getAuxMotion() {
            return auxMotion;
        }
    }
}
