package com.garrobex.camera.ui.cameraroll.metadata;

import org.json.JSONObject;

import java.util.Map;

/**
 * The capture metadata that the camera roll reads back, stored as one string in the image (the
 * EXIF user comment).
 */
public class CameraRollMetadata {

    private CameraRollMetadata() {
    }

    /**
     * @return the entries as a JSON object, e.g. {"mode":3}
     */
    public static String serialize(Map<String, Object> metadata) {
        return new JSONObject(metadata).toString();
    }
}
