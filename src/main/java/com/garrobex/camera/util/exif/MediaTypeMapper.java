package com.garrobex.camera.util.exif;

import com.garrobex.camera.system.model.CaptureMode;

/**
 * The "gapp_media_type" value of a capture, written to the media store and the EXIF user
 * comment. BURST is 2 and a plain JPEG 3 (the values BurstMedia and JpegCapture write for
 * themselves), VIDEO 4 (as ImageData reports it).
 */
public final class MediaTypeMapper {

    public static int toMediaType(CaptureMode mode) {
        switch (mode) {
            case IMAGE_RAW:
                return 1;
            case BURST:
                return 2;
            case VIDEO:
                return 4;
            case PANORAMA:
                return 5;
            case HDR:
                return 6;
            case LOW_LIGHT:
                return 7;
            case IMAGE_JPG:
            default:
                return 3;
        }
    }
}
