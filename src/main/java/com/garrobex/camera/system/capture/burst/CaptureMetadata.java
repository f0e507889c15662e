/*
 * Collects per-photo settings for an analytics event. applyCameraState copies camera parameters
 * into fields, and the enable methods raise the HDR and low-light flags. buildMetadata writes
 * those values into a new PHOTO_CAPTURE event, together with the error code, duration, focus state
 * and any exposure info. buildMetadata only reads what earlier calls stored, so camera state must
 * be applied first for the event to carry real values.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.util.analytics.EventKey;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.analytics.EventType;
import com.garrobex.camera.util.analytics.LogEvent;

public class CaptureMetadata extends CaptureRecord implements MetadataProvider {


    /**
     * Snapshot filled by applyCameraState; until then numbers are 0, strings null and flags false.
     */
    private int exposureSetting;
    private String focusMode;
    private double zoom;
    private double manualDiopter;
    private String manualWbPreset;
    private int manualWbCct;
    private int manualIso;
    private double manualShutter;
    private boolean hdr;
    private boolean lowLight;

    /**
     * Returns the assigned value, so always true; nothing in this class clears either flag.
     */
    public boolean enableHdr() {
        return this.hdr = true;
    }

    public boolean enableLowLight() {
        return this.lowLight = true;
    }

    @Override
    public LogEvent buildMetadata(EventLogger logger) {
        String[] params = { "CAMERA_UNIT", "FLASH_MODE",
                            "GEOLOCATION", "JPEG_QUALITY",
                            "ASPECT_RATIO", "SDCARD",
                            "HDR_MODE", "VIEWFINDER_EFFECT",
                            "CAPTURE_TIMER", "FOCUS_BEFORE_CAPTURE",
                            "GRID_LINES", "SOUND_SETTING",
                            "ADVANCED_MODE_TRANSIENT", "FACE_DETECTION_TOGGLE", "WHITEBALANCEMODE"};
        LogEvent event = logger.createEvent(EventType.PHOTO_CAPTURE, params);

        // Sent as the enum's ordinal, so a null error code would throw here.
        event.putValue(EventKey.ERROR_CODE, getErrorCode().ordinal());
        event.putValue(EventKey.CAPTURE_TIME, getDurationMs());

        event.putBoolean(EventKey.HDR, hdr);
        event.putBoolean(EventKey.LOW_LIGHT, lowLight);
        event.putValue(EventKey.EXPOSURE_SETTING, exposureSetting);
        event.putValue(EventKey.FOCUS_MODE, focusMode);
        event.putValue(EventKey.ZOOM, zoom);

        // A capture may go ahead before the camera reported any focus state; its event then
        // carries none.
        if (cameraParams != null) {
            event.putValue(EventKey.FOCUS_STATE, cameraParams.ordinal());
        }
        event.putValue(EventKey.FOCUS_TIMEOUT_TYPE, getSequence());

        event.putValue(EventKey.MANUAL_DIOPTER, manualDiopter);
        event.putValue(EventKey.MANUAL_WB_CCT, manualWbCct);
        event.putValue(EventKey.MANUAL_WB_PRESET, manualWbPreset);
        event.putValue(EventKey.MANUAL_ISO, manualIso);
        event.putValue(EventKey.MANUAL_SHUTTER, manualShutter);

        // fill exposure info when available
        CaptureSettings info = getExposureInfo();
        if (info != null) {
            event.putValue(EventKey.ISO, info.getRotation());
            event.putValue(EventKey.SHUTTER, info.getZoom());
            event.putValue(EventKey.WB_CCT, info.getDisplayRotation());
            event.putBoolean(EventKey.FLASH, info.getEnabled());
        }
        return event;
    }

    /**
     * Overwrites every snapshot field except the HDR and low-light flags, which only the enable
     * methods set.
     */
    @Override
    public void applyCameraState(CameraParameters params) {
        exposureSetting = params.getExposureIndex();
        // Concatenating with an empty string turns the value into text; a null becomes "null".
        focusMode = params.getFocusMode()+"";
        // Rounds zoom to two decimals, e.g. 1.237 gives round(123.7) = 124, then 124 / 100.0 =
        // 1.24; the cast makes the division floating-point.
        zoom = (double) Math.round(params.getZoom() * 100) / 100;
        manualDiopter = params.getFocusPosition();
        manualWbCct = params.getWhiteBalanceTemperature();
        manualWbPreset =params.getWhiteBalance()+"";
        manualIso = params.getIso();
        manualShutter = params.getExposureTime();
    }
}
