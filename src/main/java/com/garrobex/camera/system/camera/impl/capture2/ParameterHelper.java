/*
 * Reads and writes vendor keys on Camera.Parameters that have no platform accessor. Getters fetch
 * a raw string by key and, when it is present, split it on commas into strings, floats or WxH
 * sizes; a missing key gives null. Setters write face detection and ZSL values, and MeteringMode
 * supplies the spellings that CameraSettings.applyTo writes for auto-exposure.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class ParameterHelper {
    public enum MeteringMode {
        CENTER_WEIGHTED, FRAME_AVERAGE, SPOT_METERING;

        /**
         * Returns the driver spelling for each constant; every constant has a case, so the empty
         * default is never returned.
         */
        @Override
        public String toString() {
            String str = "";
            switch (this) {
                case CENTER_WEIGHTED:
                    str = "center-weighted";
                    break;
                case FRAME_AVERAGE:
                    str = "frame-average";
                    break;
                case SPOT_METERING:
                    str = "spot-metering";
                    break;
            }
            return str;
        }
    }

    /** Values for the preferred burst preview fps in burst mode. */
    public static List<Float> getBurstPreviewFps(Camera.Parameters params) {
        // A comma list such as "15,30" becomes [15.0, 30.0]; a malformed number throws
        // NumberFormatException.
        String str = params.get("bbry-burst-preview-fps");
        return str == null ? null : parseFloats(str);
    }

    /** Supported face detection (AF/AE) values. */
    public static List<String> getFaceDetectionValues(Camera.Parameters params) {
        String str = params.get("face-detection-values");
        return str == null ? null : splitStrings(str);
    }

    /** Set face detection (AF/AE) value. */
    public static void setFaceDetection(Camera.Parameters params, String val) {
        params.set("face-detection", val);
    }

    /** Supported video HFR values. */
    public static List<String> getVideoHfrValues(Camera.Parameters params) {
        String str = params.get("video-hfr-values");
        return str == null ? null : splitStrings(str);
    }

    /** Supported HFR sizes. */
    public static List<Size> getHfrSizeValues(Camera.Parameters params) {
        // Entries without an 'x' are dropped, and if none remain the result is null rather than an
        // empty list.
        String str = params.get("hfr-size-values");
        return str == null ? null : parseSizes(str);
    }

    /** Supported manual exposure modes. */
    public static List<String> getManualExposureModes(Camera.Parameters params) {
        String str = params.get("manual-exposure-modes");
        return str == null ? null : splitStrings(str);
    }

    /** Supported manual white balance modes. */
    public static List<String> getManualWbModes(Camera.Parameters params) {
        String str = params.get("manual-wb-modes");
        return str == null ? null : splitStrings(str);
    }

    /**
     * StringTokenizer skips empty tokens, so "a,,b" gives [a, b]; spaces are kept as part of a
     * value.
     */
    private static ArrayList<String> splitStrings(String str) {
        if (str == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(str, ",");
        ArrayList<String> substrings = new ArrayList<String>();
        while (tokenizer.hasMoreElements()) {
            substrings.add(tokenizer.nextToken());
        }
        return substrings;
    }

    /**
     * Each comma-separated token must parse as a float, or NumberFormatException propagates to the
     * getter's caller.
     */
    private static ArrayList<Float> parseFloats(String str) {
        if (str == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(str, ",");
        ArrayList<Float> list = new ArrayList<>();
        while (tokenizer.hasMoreElements()) {
            list.add(Float.parseFloat(tokenizer.nextToken()));
        }
        return list;
    }

    private static ArrayList<Size> parseSizes(String str) {
        if (str == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(str, ",");
        ArrayList<Size> list = new ArrayList<>();
        while (tokenizer.hasMoreElements()) {
            String string = tokenizer.nextToken();
            Size size = parseSize(string);
            if (size != null) {
                list.add(size);
            }
        }
        return list.size() == 0 ? null : list;
    }

    private static Size parseSize(String str) {
        if (str == null) {
            return null;
        }
        // Splits on the first 'x': "1920x1080" gives 1920 by 1080, while a non-numeric side throws
        // NumberFormatException.
        int separator_index = str.indexOf('x');
        if (separator_index == -1) {
            return null;
        }
        String width = str.substring(0, separator_index);
        String height = str.substring(separator_index + 1);
        return new Size(Integer.parseInt(width), Integer.parseInt(height));
    }

    /**
     * True when both are null or both hold the same text.
     */
    private static boolean equalsNullable(String str1, String str2) {
        return (str1 == null && str2 == null) || (str1 != null && str1.equals(str2));
    }


    /**
     * ZSL spans two keys, zsl and camera-mode, and both are always written together; the int
     * overload of set stores camera-mode as "1" or "0".
     */
    public static void setZsl(Camera.Parameters params, boolean enable) {
        if (enable) {
            params.set("zsl", "on");
            params.set("camera-mode", 1);
        } else {
            params.set("zsl", "off");
            params.set("camera-mode", 0);
        }
    }

    /**
     * Both keys must match: zsl "on" together with camera-mode "1", the text setZsl writes when
     * enabling.
     */
    public static boolean isZslEnabled(Camera.Parameters params) {
        return equalsNullable(params.get("zsl"), "on") &&
                equalsNullable(params.get("camera-mode"), "1");
    }
}
