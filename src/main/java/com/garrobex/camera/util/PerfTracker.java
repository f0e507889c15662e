package com.garrobex.camera.util;

import java.util.HashMap;

/**
 * Static timers for named events. Every timestamp operation below is a no-op while enabled is
 * false; only initTime is kept regardless.
 */
public class PerfTracker {

    // Timestamps per event
    private static HashMap<PerfEvent, Long> timestamps = new HashMap<PerfEvent, Long>();

    private static boolean enabled = false;

    private static long initTime = 0;

    /**
     * Resets the init time and, when enabled, the timestamps of the known events.
     */
    public static void initTimers() {
        // Set even when disabled, so getTimeSinceInit and logTimeSinceInit always measure from the
        // latest initTimers call.
        initTime = System.nanoTime();

        // Only keys put here are accepted by startCounter and getElapsedTime; any other key is
        // logged as an error and ignored. The first group measures from init until re-stamped.
        if (enabled) {
            // Init timestamps to initial time
            timestamps.put(PerfEvent.STARTUP_TIME, initTime);
            timestamps.put(PerfEvent.VIEWFINDER_START_TIME, initTime);
            timestamps.put(PerfEvent.VIEWFINDER_STOP_TIME, initTime);
            timestamps.put(PerfEvent.CAMERA_RESTART_TIME, initTime);
            timestamps.put(PerfEvent.CAMERA_EXIT_TIME, initTime);

            // Init timestamp counters
            timestamps.put(PerfEvent.CAPTURE_START, 0L);
            timestamps.put(PerfEvent.APPLY_EFFECT, 0L);
            timestamps.put(PerfEvent.JPEG_ENCODING, 0L);
            timestamps.put(PerfEvent.CAMERA_APP_START_TIME, 0L);
        }
    }

    /**
     * Logs the time passed since the last call to initTimers().
     */
    public static void logTimeSinceInit(String tag, String sInit) {
        Logger.noOpLog(tag, sInit + " time since INIT: " + getTimeSinceInit());
    }

    /**
     * @return The time since init, formatted to the display mm:ss.SSS
     */
    public static String getTimeSinceInit() {
        // Nanoseconds to whole milliseconds, truncated. For example, 65,432,000,000 ns gives 65432
        // ms, formatted as "01:05.432".
        return TimeFormatter.formatDuration((System.nanoTime() - initTime) / 1000000);
    }

    /**
     * Set the timestamp for the counter.
     */
    public static void startCounter(final PerfEvent key) {

        if (enabled) {

            // A key must already be registered by initTimers while enabled, so enabling has to
            // happen before initTimers.
            if (timestamps.containsKey(key)) {

                timestamps.put(key, Long.valueOf(System.nanoTime()));
            } else {
                Logger.error("PRF", "s_startCounter key not found: " + key);
            }
        }
    }

    /**
     * Return the timestamp for the counter, in ms
     */
    public static long getElapsedTime(final PerfEvent key) {
        // Returned unchanged, as 0, when disabled or when the key is unknown.
        long longVal = 0;

        if (enabled) {

            if (timestamps.containsKey(key)) {

                longVal = ((System.nanoTime() - timestamps.get(key).longValue()) / 1000000);
            } else {
                Logger.error("PRF", "s_getElapsedTime key not found: " + key);
            }
        }

        return longVal;
    }

    public static void logRuntime(final PerfEvent type,
            String sLogMessage) {
        if (enabled) {
            logRuntimeWithTag(type, "PRF", sLogMessage);
        }
    }

    public static void logRuntimeWithTag(final PerfEvent type, final String sLogTag,
            String sLogMessage) {
        if (enabled) {
            Logger.noOpLog(sLogTag, sLogMessage + " runtime: "
                    + String.valueOf(getElapsedTime(type) + "ms"));
        }
    }

}
