/*
 * Names the keys under which analytics events store their values; LogEvent turns each constant
 * into its name string when it puts a value.
 */
package com.garrobex.camera.util.analytics;

public enum EventKey {
    ERROR_CODE,
    CAPTURE_COUNT,
    CAPTURE_TIME,
    EXPOSURE_SETTING,
    FOCUS_MODE,
    HDR,
    LOW_LIGHT,
    JPEG_QUALITY,
    VIDEO_DURATION,
    VIDEO_FORMAT,
    VIDEO_SNAPSHOT,
    ZOOM,
    FOCUS_STATE,
    FOCUS_TIMEOUT_TYPE,
    MANUAL_DIOPTER,
    MANUAL_SHUTTER,
    MANUAL_ISO,
    MANUAL_WB_PRESET,
    MANUAL_WB_CCT,
    WB_CCT,
    DIOPTER,
    ISO,
    SHUTTER,
    FLASH,
    SETTING,
    SETVAL
}
