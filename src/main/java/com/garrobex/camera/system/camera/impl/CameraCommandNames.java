/*
 * Translates numeric camera command codes into their names as strings.
 */
package com.garrobex.camera.system.camera.impl;

public final class CameraCommandNames
{
    public static String actionName(int action)
    {
        // Codes come in blocks: 0 to 9 open, close, preview and settings; 21 to 27 rotation, focus
        // and face detection; 31 to 41 capture and recording; 201 a parameter query; and 1002 and
        // 1003 internal events. Values between the blocks, such as 10 or 30, have no name.
        switch (action)
        {
            case 0: return "NONE";
            case 1: return "OPEN";
            case 2: return "CLOSE";
            case 3: return "START_PREVIEW";
            case 4: return "START_MULTI_PREVIEW";
            case 5: return "STOP_PREVIEW";
            case 6: return "APPLY_SETTINGS";
            case 7: return "APPLY_MULTI_SETTINGS";
            case 8: return "APPLY_VIDEO_SETTINGS";
            case 9: return "SET_CALLBACK";
            case 21: return "DISPLAY_ROTATION";
            case 22: return "JPEG_ROTATION";
            case 23: return "START_AUTO_FOCUS";
            case 24: return "STOP_AUTO_FOCUS";
            case 25: return "STOP_AUTO_FOCUS_COMPLETE";
            case 26: return "START_FACE_DETECTION";
            case 27: return "STOP_FACE_DETECTION";
            case 31: return "TAKE_PICTURE";
            case 32: return "TAKE_BURST";
            case 33: return "START_BURST";
            case 34: return "STOP_BURST";
            case 35: return "START_VIDEO_RECORDING";
            case 36: return "STOP_VIDEO_RECORDING";
            case 37: return "START_PANORAMA";
            case 38: return "STOP_PANORAMA";
            case 39: return "ABORT_PANORAMA";
            case 40: return "TAKE_LOW_LIGHT";
            case 41: return "TAKE_HDR";
            case 201: return "GET_PARAMETERS";
            case 1002: return "INTERNAL_CAPTURE_TIMEOUT";
            case 1003: return "INTERNAL_BURST_DELAYED";
        }
        // Any code not listed above, negative values included, returns UNKNOWN instead of
        // throwing.
        return "UNKNOWN";
    }
}
