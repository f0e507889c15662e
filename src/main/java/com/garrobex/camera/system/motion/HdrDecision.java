/*
 * The HDR analysis outcomes, with NOT_READY meaning no frame result exists yet.
 */
package com.garrobex.camera.system.motion;

public enum
        HdrDecision {
    HDR_NOT_NEEDED,
    USE_NORMAL_EV,
    USE_INCREASED_EV,
    USE_DECREASED_EV,
    NOT_READY
}
