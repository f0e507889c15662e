/*
 * Holds static settings for an output directory, a raw file name pattern and a counter, and
 * computes a field of view angle.
 */
package com.jalravik.utils;

import android.os.Environment;

import java.text.SimpleDateFormat;

public class PanoramaUtils {
    private static final String outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MorphoPanoramaGP/";

    private static final SimpleDateFormat rawDateFormat = new SimpleDateFormat("'RAW'_yyyyMMdd_HHmmss_SSS");

    private static int fileCounter = 0;

    public static double fieldOfView(double width, double focalLength) {
        // Full angle in degrees, 2*atan(w/(2f)); e.g. width 36 and focal length 18 give 2*atan(1)
        // = 90.
        return (Math.toDegrees(Math.atan(width / (2.0 * focalLength)))) * 2;
    }
}
