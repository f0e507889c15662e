/*
 * Wraps one burst frame's JPEG bytes and tags it with its burst id and position. The tags are
 * written twice: into an EXIF media-metadata tag during prepare, and into the content values
 * stored for the media entry. setBurstInfo must run before prepare and putMediaType, or both
 * record zeros.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.ContentValues;

import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.ui.cameraroll.metadata.CameraRollMetadata;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.exif.ExifData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BurstMedia extends JpegCapture {

    private int burstId;
    private int burstIndex;

    public BurstMedia(byte[] data) {
        super(data);
    }

    public void setBurstInfo(int id, int index) {
        burstId = id;
        burstIndex = index;
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.BURST;
    }

    @Override
    protected boolean prepare() throws ImageCapture.PrepareException {
        Logger.verbose("BPCT", "prepareData");

        // EXIF is written only when there are bytes and the device supports it; otherwise only the
        // base preparation runs, and true is returned either way.
        if ((data != null) && DeviceCapabilities.supportsExifMetadata()) {
            writeExif(data);
        }

        super.prepare();

        return true;
    }


    private void writeExif(byte[] jpegData) throws ImageCapture.PrepareException {

        // Existing EXIF data is kept as is, so a repeated prepare neither re-reads the bytes nor
        // re-tags them.
        if (exifData == null) {
            exifData = new ExifData();

            if (jpegData != null) {
                try {
                    exifData.read(jpegData);
                } catch (IOException e) {
                    throw new ImageCapture.PrepareException(e.getMessage());
                } catch (Exception e) {
                    // Other read errors are only logged, so the metadata tag is still set on
                    // whatever was read.
                    Logger.error("BPCT", "unexpected error reading exif: " + e.getMessage());
                }
            }

            final String mediaData = buildMediaMetadata();

            exifData.setTag(ExifData.TAG_MEDIA_METADATA, mediaData);
        }
    }


    @Override
    protected String buildMediaMetadata() {
        Map<String, Object> metadata = new HashMap<String, Object>();

        metadata.put("gapp_burst_id", burstId);
        metadata.put("gapp_burst_index", burstIndex);
        metadata.put("gapp_media_type", 2);

        return CameraRollMetadata.serialize(metadata);
    }

    @Override
    protected void putMediaType(ContentValues values) {
        super.putMediaType(values);

        // Same keys and values as buildMediaMetadata, so the stored row and the EXIF tag agree.
        values.put("gapp_burst_id", burstId);
        values.put("gapp_burst_index", burstIndex);
        values.put("gapp_media_type", 2);
    }

}
