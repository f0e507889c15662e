/*
 * Logs startup and capture latency under one tag, keeping state in two static maps. init must run
 * first, because the lookups unbox map values and throw on a missing entry. Camera events log
 * "First" with the time since init on their first occurrence and "Recurring" after that. Capture
 * events record System.nanoTime for each step and report milliseconds since the click and since
 * the trigger.
 */
package com.garrobex.camera.util;

import java.util.HashMap;
import java.util.Map;

public final class LatencyLogger {

    /**
     * Tracks whether each camera event has been logged since init.
     */
    private final static Map<CameraEvent, Boolean> firstLogged = new HashMap<>();
    /**
     * Stores the last nanoTime recorded for each capture event, with 0 meaning not seen since
     * init.
     */
    private final static Map<CaptureEvent, Long> eventTimes = new HashMap<>();
    private static final String TAG = "ALG";

    private static void logOnce(CameraEvent event) {
        if (firstLogged.get(event)) {
            Logger.passThrough(TAG, String.format("Recurring %s", event));
        } else {
            Logger.passThrough(TAG, String.format("First %s: %s", event, PerfTracker.getTimeSinceInit()));
            firstLogged.put(event, true);
        }
    }

    private static void logCaptureEvent(CaptureEvent event) {
        long now = System.nanoTime();
        // For example, a click at 0 ns and a trigger at 150,000,000 ns log "CaptureTriggered: 150
        // ms since CaptureClicked". If no click was logged after init, the stored 0 makes the
        // figure nanoTime itself in milliseconds.
        switch (event) {
            case CaptureClicked:
                Logger.passThrough(TAG, String.format("%s", event));
                break;
            case CaptureTriggered:
                Logger.passThrough(TAG, String.format("%s: %s ms since %s",
                        event,
                        elapsedMillis(eventTimes.get(CaptureEvent.CaptureClicked), now),
                        CaptureEvent.CaptureClicked));
                break;
            case ImageReceived:
            case CaptureCompleted:
                long click = eventTimes.get(CaptureEvent.CaptureClicked);
                long trig = eventTimes.get(CaptureEvent.CaptureTriggered);
                Logger.passThrough(TAG, String.format("%s: %s ms since %s, %s ms since %s",
                        event,
                        elapsedMillis(click, now),
                        CaptureEvent.CaptureClicked,
                        elapsedMillis(trig, now),
                        CaptureEvent.CaptureTriggered));
        }
        // Stored after logging so that later events can measure from it. Only the click and
        // trigger times are read back.
        eventTimes.put(event, now);
    }

    private static long elapsedMillis(long start, long end) {
        // Integer division truncates, so 2,499,999 ns gives 2 ms.
        return (end - start) / 1000000;
    }

    /**
     * Calling init again resets every flag and time, so the next events log as "First" again.
     */
    public static void init() {
        for (CameraEvent event : CameraEvent.values()) {
            firstLogged.put(event, false);
        }

        for (CaptureEvent event : CaptureEvent.values()) {
            eventTimes.put(event, 0L);
        }

    }

    /**
     * Works like logOnce but adds the id and logs at info level.
     */
    public static void logCameraOpened(String id) {
        CameraEvent event = CameraEvent.CameraOpened;
        if (firstLogged.get(event)) {
            Logger.info(TAG, String.format("Recurring %s %s", event, id));
        } else {
            Logger.info(TAG, String.format("First %s %s: %s", event, id, PerfTracker.getTimeSinceInit()));
            firstLogged.put(event, true);
        }
    }

    public static void logPreviewStarted() {
        logOnce(CameraEvent.PreviewStarted);
    }

    public static void logPreviewVisible() {
        logOnce(CameraEvent.PreviewVisible);
    }


    public static void logCameraClosed(String open) {
        Logger.info(TAG, "CameraClosed:" + open);
    }

    public static void logSettingsOpened() {
        Logger.info(TAG, "SettingsOpened");
    }

    public static void logSettingChange(String id, int value) {
        Logger.info(TAG, "SettingUserChange " + id + "=" + String.valueOf(value));
    }

    public static void logThumbnailUpdated() {
        Logger.info(TAG, "thumbnailUpdated");
    }

    public static void logVideoRecordingStarted() {
        Logger.info(TAG, "videoRecordingStarted");
    }

    public static void logVideoRecordingStopped() {
        Logger.info(TAG, "videoRecordingStopped");
    }

    /**
     * The camera id is not logged.
     */
    public static void logCameraOpenCalled(int cameraId) {
        logOnce(CameraEvent.CameraOpenCalled);
    }

    public static void logCaptureClicked() {
        logCaptureEvent(CaptureEvent.CaptureClicked);
    }

    public static void logCaptureTriggered() {
        logCaptureEvent(CaptureEvent.CaptureTriggered);
    }

    public static void logImageReceived() {
        logCaptureEvent(CaptureEvent.ImageReceived);
    }

    public static void logCaptureCompleted() {
        logCaptureEvent(CaptureEvent.CaptureCompleted);
    }

    public static void logImageSaved() {
        Logger.info(TAG, "imageSaved");
    }

    public static void logBurstStart() {
        Logger.info(TAG, "burstStart");
    }

    public static void logBurstEnd(int numberShot) {
        Logger.info(TAG, "burstEnd: " + numberShot);
    }

    public enum CaptureEvent {
        CaptureClicked,
        CaptureTriggered,
        ImageReceived,
        CaptureCompleted,
    }

    public enum CameraEvent {
        CameraOpened,
        PreviewStarted,
        PreviewVisible,
        CameraOpenCalled,
    }
}
