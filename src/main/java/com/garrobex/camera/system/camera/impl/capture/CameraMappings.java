/*
 * Static lookups that translate camera2 constants: autofocus states into FocusState values, image
 * format constants into log names, and request templates into the matching CONTROL_CAPTURE_INTENT
 * value. Each switch falls back to a default instead of throwing, so any int is accepted.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.garrobex.camera.system.camera.CameraListeners.FocusState;

final class CameraMappings {

    /**
     * Active scans and the two LOCKED states map to SAF_* values, the PASSIVE continuous-focus
     * states map to CAF_*, and INACTIVE or any other value maps to INACTIVE.
     */
    public static FocusState toAfState(int state) {
        FocusState result;

        switch (state) {
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                result = FocusState.SAF_SCANNING;
                break;
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                result = FocusState.SAF_FOCUSED;
                break;
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                result = FocusState.INACTIVE;
                break;
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                result = FocusState.SAF_UNFOCUSED;
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                result = FocusState.CAF_FOCUSED;
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                result = FocusState.CAF_SCANNING;
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                result = FocusState.CAF_UNFOCUSED;
                break;
            default:
                result = FocusState.INACTIVE;
        }

        return result;
    }

    /**
     * Only JPEG, YUV_420_888 and RAW_SENSOR have names; any other value yields "UNKNOWN-" followed
     * by its decimal value, so the result is never null.
     */
    public static String formatName(int format) {
        String name;
        switch (format) {
            case ImageFormat.JPEG:
                name = "JPEG";
                break;
            case ImageFormat.YUV_420_888:
                name = "YUV_420_888";
                break;
            case ImageFormat.RAW_SENSOR:
                name = "RAW_SENSOR";
                break;
            default:
                name = "UNKNOWN-" + format;
                break;
        }

        return name;
    }

    /**
     * Used by CaptureRequestWrapper.build to set CONTROL_CAPTURE_INTENT. For example
     * TEMPLATE_RECORD gives CONTROL_CAPTURE_INTENT_VIDEO_RECORD, and an unrecognised template
     * falls back to the preview intent.
     */
    public static int toControlMode(int template) {
        int captureIntent;

        switch (template) {
            case CameraDevice.TEMPLATE_PREVIEW:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW;
                break;
            case CameraDevice.TEMPLATE_STILL_CAPTURE:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE;
                break;
            case CameraDevice.TEMPLATE_RECORD:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD;
                break;
            case CameraDevice.TEMPLATE_VIDEO_SNAPSHOT:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT;
                break;
            case CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG;
                break;
            case CameraDevice.TEMPLATE_MANUAL:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_MANUAL;
                break;
            default:
                captureIntent = CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW;
                break;
        }

        return captureIntent;
    }
}
