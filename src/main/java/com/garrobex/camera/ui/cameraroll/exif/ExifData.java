/*
 * Collects the details of one camera roll item into a table keyed by the int constants, and
 * getValue reads them back. The constructor first fills in the path, file size, width, height and
 * date from the LocalData. For a video, it then adds the duration from the item's loaded metadata;
 * for any other item, it reads the photo's EXIF tags, which replace the size and date when the
 * file holds usable ones. A failure to read EXIF or to parse its date is logged and leaves the
 * earlier values in place.
 */
package com.garrobex.camera.ui.cameraroll.exif;

import android.media.ExifInterface;
import android.os.Bundle;
import android.util.SparseArray;

import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.datastore.adapter.MetadataLoader;
import com.garrobex.camera.ui.cameraroll.model.MediaType;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The details of one camera roll item that the EXIF dialog shows, read from its file: the EXIF
 * tags of a photo, the duration of a video, and the file's path, size and date. Each detail is
 * looked up by its key; a detail the file does not hold is null.
 */
public class ExifData {
    public static final int DATE_TAKEN = 3;
    public static final int WIDTH = 5;
    public static final int HEIGHT = 6;
    public static final int DURATION = 8;
    public static final int SIZE = 10;
    public static final int MAKE = 100;
    public static final int MODEL = 101;
    public static final int FLASH = 102;
    public static final int FOCAL_LENGTH = 103;
    public static final int WHITE_BALANCE = 104;
    public static final int APERTURE = 105;
    public static final int EXPOSURE_TIME = 107;
    public static final int ISO = 108;
    public static final int CUSTOM_RENDERED = 109;
    public static final int PATH = 200;

    /** Whether the flash fired. */
    public static class ExifFlag {
        private final boolean set;

        public ExifFlag(boolean set) {
            this.set = set;
        }

        public boolean isSet() {
            return set;
        }
    }

    /**
     * Values differ in type by key: strings for the EXIF text tags and the path, a Long for the
     * size, Integers for width and height, a Double for focal length and an ExifFlag for the
     * flash.
     */
    private final SparseArray<Object> values = new SparseArray<>();

    public ExifData(LocalData data) {
        String path = data.getFilePath();
        values.put(PATH, path);
        // File.length gives 0 for a file that does not exist, so SIZE is always set.
        values.put(SIZE, new File(path).length());
        values.put(WIDTH, data.getWidth());
        values.put(HEIGHT, data.getHeight());
        // The date taken is multiplied by 1000, from seconds to milliseconds, before formatting.
        values.put(DATE_TAKEN, TimeFormatter.formatDateTime(data.getDateTaken() * 1000L));
        if (data.getMediaType() == MediaType.VIDEO) {
            // Loads the duration into the item's bundle if that has not been done already; with no
            // bundle, or no duration stored, the duration shown is that of 0 milliseconds.
            MetadataLoader.loadMetadata(data);
            Bundle metadata = data.getMetadata();
            values.put(DURATION, TimeFormatter.formatDuration(
                    metadata == null ? 0 : metadata.getLong(MetadataLoader.KEY_DURATION)));
        } else {
            readExif(path);
        }
    }

    private void readExif(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // putInt skips values of 0 or below, so a missing width or height tag keeps the size
            // from the LocalData.
            putInt(WIDTH, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            putInt(HEIGHT, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            // The original capture time is preferred; the DATETIME tag is used only when it is
            // absent.
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date == null) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (date != null) {
                try {
                    values.put(DATE_TAKEN, TimeFormatter.formatDateTime(
                            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime()));
                } catch (ParseException e) {
                    Logger.warn("EXD", "bad exif date in " + path + ": " + e.getMessage());
                }
            }
            putString(MAKE, exif.getAttribute(ExifInterface.TAG_MAKE));
            putString(MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
            // -1 marks a missing tag. For example, a value of 9 has bit 0 set, so the flash fired,
            // while 16 has it clear.
            int flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
            if (flash >= 0) {
                // Bit 0 of the Flash tag tells whether the flash fired.
                values.put(FLASH, new ExifFlag((flash & 1) != 0));
            }
            // A focal length of 0, which is also the default for a missing tag, is left out.
            double focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
            if (focalLength > 0) {
                values.put(FOCAL_LENGTH, focalLength);
            }
            putString(WHITE_BALANCE, exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            putString(APERTURE, exif.getAttribute(ExifInterface.TAG_F_NUMBER));
            putString(EXPOSURE_TIME, exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            putString(ISO, exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            putString(CUSTOM_RENDERED, exif.getAttribute(ExifInterface.TAG_CUSTOM_RENDERED));
        } catch (IOException e) {
            Logger.warn("EXD", "no exif in " + path + ": " + e.getMessage());
        }
    }

    private void putInt(int key, int value) {
        if (value > 0) {
            values.put(key, value);
        }
    }

    private void putString(int key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * @return the detail, or null if the item has none
     */
    public Object getValue(int key) {
        return values.get(key);
    }
}
