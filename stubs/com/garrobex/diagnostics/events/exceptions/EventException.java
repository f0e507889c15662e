/*
 * Stand-in for the diagnostics events SDK's EventException (outside SDK, no registry serves it):
 * thrown when an event fails validation; the code says why (EventBuilder.build: -2 app name, -3 app
 * version, -5 JSON value, -6 funnel, -8 reserved attribute).
 */
package com.garrobex.diagnostics.events.exceptions;

public class EventException extends Exception {
    private final int code;

    public EventException(int code) {
        super("Event is invalid, code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
