/*
 * Counts video snapshots taken during one recording and packs them, with the error code and
 * duration kept by the parent record, into a video-capture analytics event when metadata is
 * requested.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.util.analytics.EventKey;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.analytics.EventType;
import com.garrobex.camera.util.analytics.LogEvent;

public class CaptureStats extends CaptureRecord implements MetadataProvider {
    private int snapshotCount;

    @Override
    public LogEvent buildMetadata(EventLogger eventState) {

        String[] categories = new String[] {
                "CAMERA_UNIT",
                "GEOLOCATION",
                "SDCARD",
                "VIDEO_LIGHT",
                "VIDEOSTABILIZATION",
                "CAPTURE_MODE",
                "VIDEO_FORMAT_SPEED"
        };
        LogEvent event = eventState.createEvent(EventType.VIDEO_CAPTURE, categories);

        event.putValue(EventKey.VIDEO_SNAPSHOT, snapshotCount);
        // The error is logged as its enum ordinal, so reordering that enum's constants changes the
        // logged numbers.
        event.putValue(EventKey.ERROR_CODE, getErrorCode().ordinal());
        event.putValue(EventKey.VIDEO_DURATION, getDurationMs());
        return event;
    }

    public void incrementSnapshots() {
        snapshotCount++;
    }

    /**
     * Left empty: camera settings add nothing to this record.
     */
    @Override
    public void applyCameraState(CameraParameters state) {

    }
}
