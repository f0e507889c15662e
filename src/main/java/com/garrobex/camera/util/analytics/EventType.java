/*
 * Kinds of analytics event; LogEvent sends each constant's name as the type.
 */
package com.garrobex.camera.util.analytics;

public enum EventType {
    BURST_CAPTURE,
    PANORAMA_CAPTURE,
    PHOTO_CAPTURE,
    VIDEO_CAPTURE,
    SETTING_CHANGE
}
