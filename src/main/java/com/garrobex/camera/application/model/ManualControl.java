/*
 * Lists the manual camera controls, from shutter speed to exposure compensation.
 */
package com.garrobex.camera.application.model;

public enum ManualControl {
    SHUTTER_SPEED,
    ISO_SPEED,
    MANUAL_FOCUS,
    AUTO_WHITE_BALANCE,
    EXPOSURE_COMPENSATION,
}
