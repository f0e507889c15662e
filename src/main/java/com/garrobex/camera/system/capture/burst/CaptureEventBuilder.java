/*
 * Turns a panorama capture's recorded results into one analytics event. The event is created with
 * a fixed list of five field names, then filled with the error code's ordinal, the duration, the
 * shot count and the exposure index that applyCameraState copied from the camera parameters. Call
 * applyCameraState before buildMetadata, or the exposure value stays at its default of 0.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.util.analytics.EventKey;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.analytics.EventType;
import com.garrobex.camera.util.analytics.LogEvent;

public class CaptureEventBuilder extends CaptureRecord implements MetadataProvider {

    private int exposureSetting;

    @Override
    public LogEvent buildMetadata(EventLogger eventLogger) {
        String[] data = new String[]{
                "CAMERA_UNIT",
                "GEOLOCATION",
                "JPEG_QUALITY",
                "ASPECT_RATIO",
                "SDCARD"
        };
        LogEvent event = eventLogger.createEvent(EventType.PANORAMA_CAPTURE, data);
        event.putValue(EventKey.ERROR_CODE, getErrorCode().ordinal());
        event.putValue(EventKey.CAPTURE_TIME, getDurationMs());
        event.putValue(EventKey.CAPTURE_COUNT, getShotCount());
        event.putValue(EventKey.EXPOSURE_SETTING, exposureSetting);

        // The three extra keys are written only when exposure info exists; without it the event
        // carries just the four values above.
        CaptureSettings info2 = getExposureInfo();
        if (info2 != null) {
            event.putValue(EventKey.ISO, info2.getRotation());
            event.putValue(EventKey.SHUTTER, info2.getZoom());
            event.putValue(EventKey.WB_CCT, info2.getDisplayRotation());
        }
        return event;
    }

    @Override
    public void applyCameraState(final CameraParameters cameraParameters) {
        exposureSetting = cameraParameters.getExposureIndex();
    }

}
