/*
 * Five white balance presets, with no codes or labels attached.
 */
package com.garrobex.camera.application.model;

public enum WhiteBalance {
    INCANDESCENT,
    FLUORESCENT,
    SUNNY,
    CLOUDY,
    SHADE
}
