/*
 * Turns raw preview frames into a MotionResult by passing each frame to an OpticalFlowTracker.
 * loadOpenCv loads the native library and records the outcome in a static flag shared by all
 * instances. reset clears the tracker and the inherited analysisData, and release frees the
 * tracker.
 */
package com.garrobex.camera.util;

import com.garrobex.camera.util.opticalflow.OpticalFlowTracker;

public class OpenCvMotionDetector extends MotionDetector {

    private static boolean openCvLoaded = false;
    private OpticalFlowTracker tracker = null;

    public OpenCvMotionDetector()
    {
        super();
        tracker = new OpticalFlowTracker();
    }

    public static boolean loadOpenCv()
    {
        // The flag is cleared first, so a failed reload reports false even after an earlier
        // success.
        openCvLoaded = false;
        try
        {
            System.loadLibrary("opencv_java3");
            openCvLoaded = true;
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            Logger.error("MoDetectOpenCV", "cannot load OpenCV library => " + e);
        }

        return openCvLoaded;
    }

    @Override
    public void reset()
    {
        if (tracker != null)
        {
            tracker.reset();
        }
        this.analysisData = null;
    }

    @Override
    public void release()
    {
        if (tracker != null)
        {
            tracker.release();
        }
    }

    @Override
    public  MotionDetector.MotionResult analyze(byte[] data, int camera_orientation, int width, int height, int format) {
        // If the tracker is null, motion stays an all-zero array and the result is (0, 0, 0).
        int[] motion = new int[4];
        double motion_relative = 0.0;
        int motion_z = 0;

        if (tracker != null) {
            motion = tracker.track(data, camera_orientation, width, height, format);
        }

        if (motion != null) {
            // distance of the motion in the x/y plane
            motion_relative = Math.sqrt(motion[0] * motion[0] + motion[1] * motion[1]);
            motion_z = motion[2];
            Logger.warn("MoDetectOpenCV", "Relative Motion x,y " + motion[0] + ":" + motion[1] +
                    " dist." + motion_relative + " z-axis motion:" + motion_z);
        } else {
            Logger.warn("MoDetectOpenCV", "Null pointer returned");
        }

        // motion[3] becomes the third field, or 0 when the tracker returned null.
        return new MotionResult((int) motion_relative, motion_z, motion != null ? motion[3] : 0);
    }
}
