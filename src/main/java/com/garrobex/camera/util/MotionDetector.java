/*
 * Sets out the contract for frame-based motion detectors, which analyze, reset and release in
 * turn. MotionResult is an immutable result that holds a distance and two z-axis values.
 */
package com.garrobex.camera.util;

public abstract class MotionDetector {

    /**
     * Subclasses may hold analysis data here. MotionDetectionFastCV sets it to null on reset.
     */
    protected int[] analysisData;

    public abstract MotionResult analyze(byte[] frame, int width, int height, int rotation, int margin);

    public abstract void reset();

    public abstract void release();

    public static final class MotionResult {
        private final int distance;
        /**
         * Stored here, but this class provides getters only for distance and zRotation.
         */
        private final int zMotion;
        private final int zRotation;

        public MotionResult(int distance, int z_motion, int z_rotation) {
            this.distance = distance;
            this.zMotion = z_motion;
            this.zRotation = z_rotation;
        }

        /**
         * Gives a result of all zeros.
         */
        public MotionResult() {
            this.distance = 0;
            this.zMotion = 0;
            this.zRotation = 0;
        }

        public int getDistance() {
            return distance;
        }

        public int getZRotation() {
            return zRotation;
        }
    }
}
