package com.garrobex.telemetry;

/**
 * Stand-in for the platform telemetry SDK's result of resolving an event.
 */
public enum ResultCode {
    SUCCESS,
    FAILED,
    INVALID;

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
