/*
 * Kinds of capture the camera system distinguishes.
 */
package com.garrobex.camera.system.model;

public enum CaptureMode {
    IMAGE_JPG,
    IMAGE_RAW,
    BURST,
    PANORAMA,
    VIDEO,
    HDR,
    LOW_LIGHT
}
