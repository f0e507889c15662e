/*
 * Holds the camera settings in effect for a burst and turns them into an analytics event, together
 * with the shot count and error code inherited from CaptureRecord. applyCameraState takes the
 * snapshot and buildMetadata reads it. Values not yet applied are sent as their field defaults of
 * zero or null.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.util.analytics.EventKey;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.analytics.EventType;
import com.garrobex.camera.util.analytics.LogEvent;

public class BurstMetadata extends CaptureRecord implements MetadataProvider {
    private int exposureSetting;
    private double manualDiopter;
    private String focusMode;
    private String manualWbPreset;
    private int manualWbCct;
    private int manualIso;
    private double manualShutter;
    private double zoom;

    @Override
    public LogEvent buildMetadata(EventLogger logger) {

        String[] properties = {"CAMERA_UNIT",
                "GEOLOCATION",
                "JPEG_QUALITY",
                "ASPECT_RATIO",
                "SDCARD"
        };

        LogEvent event = logger.createEvent(EventType.BURST_CAPTURE, properties);
        // The shot count is the number of frames saved, as raised by BurstCapture.saveTo.
        event.putValue(EventKey.CAPTURE_COUNT, getShotCount());
        // Logged as the enum ordinal, so reordering ErrorCode changes the logged values.
        event.putValue(EventKey.ERROR_CODE, getErrorCode().ordinal());
        event.putValue(EventKey.EXPOSURE_SETTING, exposureSetting);
        event.putValue(EventKey.FOCUS_MODE, focusMode);
        event.putValue(EventKey.ZOOM, zoom);
        event.putValue(EventKey.MANUAL_DIOPTER, manualDiopter);
        event.putValue(EventKey.MANUAL_WB_CCT, manualWbCct);
        event.putValue(EventKey.MANUAL_WB_PRESET, manualWbPreset);
        event.putValue(EventKey.MANUAL_ISO, manualIso);
        event.putValue(EventKey.MANUAL_SHUTTER, manualShutter);

        final CaptureSettings info = getExposureInfo();

        // Exposure details are added only when setExposureInfo has supplied them.
        if (info != null) {
            event.putValue(EventKey.ISO, info.getRotation());
            event.putValue(EventKey.SHUTTER, info.getZoom());
            event.putValue(EventKey.WB_CCT, info.getDisplayRotation());
        }

        return event;
    }

    @Override
    public void applyCameraState(CameraParameters camera) {

        exposureSetting = camera.getExposureIndex();

        manualDiopter = camera.getFocusPosition();
        manualWbCct = camera.getWhiteBalanceTemperature();
        // String concatenation stores the text form of the preset and, below, of the focus mode.
        manualWbPreset = "" + camera.getWhiteBalance();
        manualIso = camera.getIso();
        manualShutter = camera.getExposureTime();

        // Rounds to two decimals: 1.2345 becomes 123.45, rounds to 123, and divides back to 1.23
        // as a double.
        zoom = (double) Math.round(camera.getZoom() * 100f) / 100;
        focusMode = "" + camera.getFocusMode();
    }
}
