package com.garrobex.camera.util.analytics;

import com.garrobex.diagnostics.events.AppInfo;
import com.garrobex.diagnostics.events.Event;

/**
 * Subclass of event that provides an enum type "Key" convenience mapping
 * for putValue {@link Event}.
 *
 */
public class LogEvent extends Event {

    public LogEvent(AppInfo appInfo, EventType eventType) {
        // The enum constant's name becomes the event name.
        super(appInfo, eventType.toString());
    }

    public LogEvent putValue(final EventKey eventKey, final Object value) {
        super.putValue(eventKey.toString(), value);
        return this;
    }

    /**
     * Same key mapping as putValue, but takes a primitive boolean.
     */
    public LogEvent putBoolean(final EventKey eventKey, boolean value) {
        super.putValue(eventKey.toString(), value);
        return this;
    }
}
