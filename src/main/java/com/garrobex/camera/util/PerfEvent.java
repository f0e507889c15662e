/*
 * Names the timed phases of camera startup, viewfinder, restart, exit and capture.
 */
package com.garrobex.camera.util;

public enum PerfEvent {
    STARTUP_TIME,
    VIEWFINDER_START_TIME,
    VIEWFINDER_STOP_TIME,
    CAMERA_RESTART_TIME,
    CAMERA_EXIT_TIME,

    CAPTURE_START,
    APPLY_EFFECT,
    JPEG_ENCODING,
    CAMERA_APP_START_TIME
}
