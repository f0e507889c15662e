package com.garrobex.camera.util.analytics;

import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.Logger;

public class EventLogger {

    /**
     * The tracker is static, so every EventLogger, and the static logSettingChange, share the one
     * tracker.
     */
    private static EventTracker tracker = null;
    private final CameraSettingsCoordinator coordinator;

    /**
     * Logs events of various types.
     *
     * @param coordinator the CameraSettingsCoordinator for retrieving camera settings values
     * @param tracker the event tracker to use if none is configured yet
     */
    public EventLogger(CameraSettingsCoordinator coordinator, EventTracker tracker) {
        this.coordinator = coordinator;
        this.initTracker(tracker);
    }

    /**
     * Configures the system used for event tracking. If already tracking, the current system will
     * be untouched.
     *
     * @param tracker the event tracker.
     */
    private synchronized void initTracker(EventTracker tracker) {
        // Only the first non-null tracker is kept; trackers passed to later constructors are
        // ignored.
        if(EventLogger.tracker == null) {
            EventLogger.tracker = tracker;
        }
    }

    /**
     * Create a new LogEvent of the given EventType and
     * automatically populate it with the values of the
     * setting keys that are passed as parameters
     *
     * @param type the EventType we want to create
     * @param keys the setting keys whose values should be automatically filled
     * @return the created LogEvent
     */
    public LogEvent createEvent(EventType type, String[] keys) {

        LogEvent event = tracker.createEvent(type);

        for(String key : keys) {

            Object value = coordinator.getSettingValue(key);

            // Settings whose value is null are left out of the event instead of being stored as
            // text.
            if (value != null) {
                event.putValue(key, value.toString());
            }
        }

        return event;
    }

    /**
     * Sends the given event through the configured tracker.
     *
     * @param event the Event to be logged
     */
    public void sendEvent(LogEvent event) {
        tracker.sendEvent(event);
    }

    /**
     * Log the given capture's metadata
     *
     * @param capture the Capture to be analyzed
     */
    public void logEvent(Capture capture) {
        sendEvent(capture.getMetadataProvider().buildMetadata(this));
    }

    /**
     * Log a user setting change.
     *
     * @param setting the setting name.
     * @param value the setting value.
     */
    public static void logSettingChange(String setting, String value) {
        // Before any EventLogger has set a tracker, the change is reported as an error and
        // dropped, never queued.
        if(tracker != null) {
            LogEvent logEvent = tracker.createEvent(EventType.SETTING_CHANGE);
            logEvent.putValue(EventKey.SETTING, setting);
            logEvent.putValue(EventKey.SETVAL, value);
            tracker.sendEvent(logEvent);
        } else {
            Logger.error("CCL", "Tried to log settings change before initialization");
        }
    }
}
