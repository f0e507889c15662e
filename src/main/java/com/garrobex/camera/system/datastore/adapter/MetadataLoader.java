package com.garrobex.camera.system.datastore.adapter;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import com.garrobex.camera.ui.cameraroll.model.MediaType;
import com.garrobex.camera.util.Logger;

import java.io.IOException;

/**
 * Loads the metadata of a camera roll item into its bundle: the capture metadata that the camera
 * wrote into a photo's EXIF user comment, or a video's duration.
 */
public class MetadataLoader {
    /** Set once the item's metadata has been loaded. */
    public static final String KEY_LOADED = "loaded";
    public static final String KEY_CAPTURE_METADATA = "capture_metadata";
    public static final String KEY_DURATION = "duration";

    private MetadataLoader() {
    }

    /**
     * @return true if metadata was loaded now; false if it was loaded already or the item keeps
     * none
     */
    public static boolean loadMetadata(LocalData data) {
        Bundle metadata = data.getMetadata();
        if (metadata == null || data.isMetadataLoaded()) {
            return false;
        }
        if (data.getMediaType() == MediaType.VIDEO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(data.getFilePath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    metadata.putLong(KEY_DURATION, Long.parseLong(duration));
                }
            } catch (RuntimeException e) {
                Logger.warn("MDL", "no video metadata: " + e.getMessage());
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignore) {
                    // nothing left to free
                }
            }
        } else {
            try {
                ExifInterface exif = new ExifInterface(data.getFilePath());
                metadata.putString(KEY_CAPTURE_METADATA, exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
            } catch (IOException e) {
                Logger.warn("MDL", "no exif: " + e.getMessage());
            }
        }
        metadata.putBoolean(KEY_LOADED, true);
        return true;
    }
}
