/*
 * Composes an HDR capture through ImageComposer's pipeline. It adds only the media type and the
 * EXIF tags written after the base class loads the EXIF: the pixel dimensions, plus a
 * custom-render value of 2 when the primary image is used.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.exif.ExifData;

public class HdrComposer extends ImageComposer {

    public HdrComposer(FrameSource camera, byte[] jpegData) {
        super(camera, jpegData);
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.HDR;
    }

    @Override
    void loadExif(byte[] jpegData) {
        super.loadExif(jpegData);

        exifData.setTagValue(ExifData.EXIF_WIDTH, new Long(width));
        exifData.setTagValue(ExifData.EXIF_HEIGHT, new Long(height));

        if (usePrimarySource) {
            exifData.setTagValue(ExifData.EXIF_CUSTOM_RENDER, new Short((short) 2));
        }
    }

}
