package com.garrobex.camera.application.model;

/**
 * Guidance states with no stored ids, so only their name or ordinal tells them apart.
 */
public enum GuidanceState {
    UNKNOWN,
    ERROR_TOO_FAR,
    ERROR_REVERSE,
    HOLD_STEADY,
    WARNING_TOO_FAST,
    WARNING_NEED_TO_STOP,
    WARNING_TOO_FAR
}
