package com.garrobex.telemetry;

import android.app.Application;

/**
 * Stand-in for the platform telemetry SDK's entry point (the real SDK ships with the maker's
 * firmware and is not available here). initialize() binds the application and reports the
 * telemetry channel ready, so events go on to be validated and sent through
 * com.garrobex.diagnostics.events.Event.
 */
public final class TelemetryManager {

    private static Application application;

    private TelemetryManager() {
    }

    public static synchronized boolean initialize(Application context) {
        application = context;
        return application != null;
    }
}
