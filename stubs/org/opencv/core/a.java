package org.opencv.core;

/**
 * Stand-in for the obfuscated name under which OpticalFlowTracker reads two CvType constants;
 * the real OpenCV jar (org.openpnp:opencv) holds them under their own names.
 */
public final class a {
    public static final int a = CvType.CV_8UC1;
    public static final int v = CvType.CV_32FC2;
}
