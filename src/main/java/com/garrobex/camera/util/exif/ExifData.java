package com.garrobex.camera.util.exif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EXIF tags of one JPEG, addressed by EXIF tag number. android.media.ExifInterface reads
 * and writes the tags; the thumbnail (IFD1), which ExifInterface cannot replace, is written here.
 * Tags that are set are kept apart from those read, so that they can be written onto other JPEG
 * bytes than the ones read (a capture re-encoded with an effect keeps the camera's tags).
 */
public class ExifData {

    // Tag numbers of EXIF 2.3. Where the code names one tag twice, both names are kept.
    public static final int ORIENTATION = 0x0112;
    public static final int orientationTag = ORIENTATION;
    public static final int EXPOSURE_TIME = 0x829A;
    public static final int EXIF_FNUMBER = 0x829D;
    public static final int EXPOSURE_PROGRAM = 0x8822;
    public static final int EXIF_EXPOSURE_PROGRAM = EXPOSURE_PROGRAM;
    public static final int ISO_SPEED_RATINGS = 0x8827;
    public static final int ISO = ISO_SPEED_RATINGS;
    public static final int SENSITIVITY_TYPE = 0x8830;
    public static final int EXPOSURE_BIAS_VALUE = 0x9204;
    /** The Flash tag, whose bits 3-4 hold the flash mode. */
    public static final int AUTO_EXPOSURE_FLAGS = 0x9209;
    /** The capture metadata (CameraRollMetadata) lives in the user comment. */
    public static final int USER_COMMENT = 0x9286;
    public static final int TAG_MEDIA_METADATA = USER_COMMENT;
    public static final int EXIF_MEDIA_METADATA = USER_COMMENT;
    public static final int PIXEL_X_DIMENSION = 0xA002;
    public static final int PIXEL_Y_DIMENSION = 0xA003;
    public static final int EXIF_WIDTH = PIXEL_X_DIMENSION;
    public static final int EXIF_HEIGHT = PIXEL_Y_DIMENSION;
    public static final int EXIF_CUSTOM_RENDER = 0xA401;
    public static final int EXPOSURE_MODE = 0xA402;
    public static final int EXIF_EXPOSURE_MODE = EXPOSURE_MODE;
    /** SceneCaptureType. */
    public static final int EXIF_SCENE_TYPE = 0xA406;

    public enum ExposureProgram {
        MANUAL_EXPOSURE(1);

        private final short value;

        ExposureProgram(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum ExposureMode {
        MANUAL(1);

        private final short value;

        ExposureMode(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Values of the Flash tag.
     */
    public enum AutoExposureFlags {
        MODE_AUTO_MODE(3 << 3);

        private final short value;

        AutoExposureFlags(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Values of SceneCaptureType.
     */
    public enum SceneType {
        NIGHT_SCENE(3);

        private final short value;

        SceneType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * EXIF orientation values with the clockwise rotation in degrees that each stands for.
     */
    public enum ExifRotation {
        ROTATE_0(ExifInterface.ORIENTATION_NORMAL, 0),
        ROTATE_90(ExifInterface.ORIENTATION_ROTATE_90, 90),
        ROTATE_180(ExifInterface.ORIENTATION_ROTATE_180, 180),
        ROTATE_270(ExifInterface.ORIENTATION_ROTATE_270, 270);

        private final short value;
        private final int degrees;

        ExifRotation(int value, int degrees) {
            this.value = (short) value;
            this.degrees = degrees;
        }

        public short getValue() {
            return value;
        }

        /**
         * The rotation nearest to a clockwise angle, e.g. -90 and 270 both give ROTATE_270.
         */
        public static ExifRotation fromOrientation(int degrees) {
            return values()[((Math.round(degrees / 90f) % 4) + 4) % 4];
        }

        /**
         * Degrees for an EXIF orientation value; unknown and mirrored values give 0.
         */
        public static int fromExif(int exifValue) {
            for (ExifRotation rotation : values()) {
                if (rotation.value == exifValue) {
                    return rotation.degrees;
                }
            }
            return 0;
        }
    }

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(ORIENTATION, ExifInterface.TAG_ORIENTATION);
        NAMES.put(EXPOSURE_TIME, ExifInterface.TAG_EXPOSURE_TIME);
        NAMES.put(EXIF_FNUMBER, ExifInterface.TAG_F_NUMBER);
        NAMES.put(EXPOSURE_PROGRAM, ExifInterface.TAG_EXPOSURE_PROGRAM);
        NAMES.put(ISO_SPEED_RATINGS, ExifInterface.TAG_ISO_SPEED_RATINGS);
        // EXIF 2.3 name; the platform ExifInterface has no constant for it.
        NAMES.put(SENSITIVITY_TYPE, "SensitivityType");
        NAMES.put(EXPOSURE_BIAS_VALUE, ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        NAMES.put(AUTO_EXPOSURE_FLAGS, ExifInterface.TAG_FLASH);
        NAMES.put(USER_COMMENT, ExifInterface.TAG_USER_COMMENT);
        NAMES.put(PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_X_DIMENSION);
        NAMES.put(PIXEL_Y_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION);
        NAMES.put(EXIF_CUSTOM_RENDER, ExifInterface.TAG_CUSTOM_RENDERED);
        NAMES.put(EXPOSURE_MODE, ExifInterface.TAG_EXPOSURE_MODE);
        NAMES.put(EXIF_SCENE_TYPE, ExifInterface.TAG_SCENE_CAPTURE_TYPE);
    }

    /** The tags read from the JPEG, or null before a read. */
    private ExifInterface read;
    /** Tags set since the read, by ExifInterface name, as ExifInterface strings. */
    private final Map<String, String> values = new LinkedHashMap<>();
    /** A JPEG thumbnail set since the read, or null to keep the one read. */
    private byte[] thumbnail;

    public void readExif(byte[] jpeg) throws IOException {
        read = new ExifInterface(new ByteArrayInputStream(jpeg));
        values.clear();
        thumbnail = null;
    }

    public void read(byte[] jpeg) throws IOException {
        readExif(jpeg);
    }

    public void readFromFile(String path) throws IOException {
        readExif(Files.readAllBytes(new File(path).toPath()));
    }

    public void loadFile(String path) throws IOException {
        readFromFile(path);
    }

    /**
     * Writes the JPEG with the tags read and set (and the thumbnail) in place of its own EXIF.
     */
    public void writeTo(byte[] jpeg, OutputStream os) throws IOException {
        File file = File.createTempFile("exif", ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            writeToFile(file.getPath());
            os.write(Files.readAllBytes(file.toPath()));
        } finally {
            file.delete();
        }
    }

    public void writeToFile(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        for (Map.Entry<String, String> tag : copiedTags().entrySet()) {
            exif.setAttribute(tag.getKey(), tag.getValue());
        }
        exif.saveAttributes();

        byte[] thumb = thumbnail;
        if (thumb == null && read != null && read.hasThumbnail() && read.isThumbnailCompressed()) {
            thumb = read.getThumbnailBytes();
        }
        if (thumb != null) {
            File file = new File(path);
            byte[] withThumbnail = putThumbnail(Files.readAllBytes(file.toPath()), thumb);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(withThumbnail);
            }
        }
    }

    /**
     * The tags read, then those set. Left out: the thumbnail's own tags (it is written apart) and
     * the maker note, whose binary value does not survive ExifInterface's string form (the JPEG
     * read keeps its own).
     */
    private Map<String, String> copiedTags() {
        Map<String, String> tags = new LinkedHashMap<>();
        if (read != null) {
            for (String name : allTagNames()) {
                String value = read.getAttribute(name);
                if (value != null) {
                    tags.put(name, value);
                }
            }
        }
        tags.putAll(values);
        return tags;
    }

    private static List<String> tagNames;

    private static synchronized List<String> allTagNames() {
        if (tagNames == null) {
            tagNames = new ArrayList<>();
            for (Field field : ExifInterface.class.getFields()) {
                String fieldName = field.getName();
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
                        && fieldName.startsWith("TAG_") && !fieldName.contains("THUMBNAIL")
                        && !fieldName.startsWith("TAG_JPEG_INTERCHANGE")
                        && !fieldName.startsWith("TAG_STRIP") && !fieldName.contains("PREVIEW")
                        && !fieldName.equals("TAG_ROWS_PER_STRIP")
                        && !fieldName.equals("TAG_MAKER_NOTE")) {
                    try {
                        String name = (String) field.get(null);
                        if (!tagNames.contains(name)) {
                            tagNames.add(name);
                        }
                    } catch (IllegalAccessException e) {
                        // public fields only
                    }
                }
            }
        }
        return tagNames;
    }

    public void setTagValue(int tag, Object value) {
        String name = NAMES.get(tag);
        if (value instanceof Rational2) {
            Rational2 rational = (Rational2) value;
            // ExifInterface takes these two as decimal numbers.
            if (tag == EXPOSURE_TIME || tag == EXIF_FNUMBER) {
                values.put(name, rational.getDenominator() == 0 ? "0"
                        : String.valueOf((double) rational.getNumerator() / rational.getDenominator()));
            } else {
                values.put(name, rational.toString());
            }
        } else {
            values.put(name, String.valueOf(value));
        }
    }

    public void setTag(int tag, Object value) {
        setTagValue(tag, value);
    }

    /**
     * Sets a tag only where it is there already.
     */
    public void replaceTagValue(int tag, short value) {
        if (getAttribute(tag) != null) {
            setTagValue(tag, value);
        }
    }

    public ExifTag createTag(int tag, Object value) {
        return new ExifTag(tag, value);
    }

    public void addTag(ExifTag tag) {
        setTagValue(tag.tagId, tag.value);
    }

    private String getAttribute(int tag) {
        String name = NAMES.get(tag);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        return read != null ? read.getAttribute(name) : null;
    }

    /**
     * The tag as a whole number (a rational is divided out), or null when absent.
     */
    public Integer getIntTag(int tag) {
        String value = getAttribute(tag);
        if (value == null) {
            return null;
        }
        try {
            int slash = value.indexOf('/');
            if (slash > 0) {
                long denominator = Long.parseLong(value.substring(slash + 1));
                return denominator == 0 ? 0
                        : (int) (Long.parseLong(value.substring(0, slash)) / denominator);
            }
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The tag as a whole number, 0 when absent.
     */
    public int getTagInt(int tag) {
        Integer value = getIntTag(tag);
        return value != null ? value : 0;
    }

    public int getTagIntValue(int tag) {
        return getTagInt(tag);
    }

    /**
     * The value of a tag of the given IFD (2 is the EXIF IFD); the tag numbers used here each
     * belong to one IFD, so the tag alone finds it.
     */
    public int getDimension(int tag, int ifd) {
        return getTagInt(tag);
    }

    /**
     * The tag as a rational, or null when absent. A decimal value (ExifInterface gives exposure
     * time and f-number so) becomes millionths, reduced.
     */
    public Rational2 getTagRationalValue(int tag) {
        String value = getAttribute(tag);
        if (value == null) {
            return null;
        }
        int slash = value.indexOf('/');
        if (slash > 0) {
            return new Rational2(Long.parseLong(value.substring(0, slash)),
                    Long.parseLong(value.substring(slash + 1)));
        }
        long numerator = Math.round(Double.parseDouble(value) * 1000000);
        long denominator = 1000000;
        long gcd = gcd(numerator, denominator);
        return new Rational2(numerator / gcd, denominator / gcd);
    }

    private static long gcd(long x, long y) {
        return y == 0 ? x : gcd(y, x % y);
    }

    /**
     * Sets the GPS tags; null leaves them as they are.
     */
    public void setLocation(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            values.put(ExifInterface.TAG_GPS_LATITUDE, toDegreesMinutesSeconds(latitude));
            values.put(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
            values.put(ExifInterface.TAG_GPS_LONGITUDE, toDegreesMinutesSeconds(longitude));
            values.put(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                values.put(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 100) + "/100");
                values.put(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
            }
        }
    }

    /**
     * E.g. 43.5 gives "43/1,30/1,0/10000".
     */
    private static String toDegreesMinutesSeconds(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        long seconds = Math.round((value - minutes) * 60 * 10000);
        return degrees + "/1," + minutes + "/1," + seconds + "/10000";
    }

    public boolean hasThumbnail() {
        return thumbnail != null || (read != null && read.hasThumbnail());
    }

    public Bitmap getThumbnail() {
        if (thumbnail != null) {
            return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        }
        return read != null ? read.getThumbnailBitmap() : null;
    }

    public Bitmap getThumbnailBitmap() {
        return getThumbnail();
    }

    /**
     * Null is ignored.
     */
    public void setThumbnail(Bitmap bitmap, int quality) {
        if (bitmap != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            thumbnail = jpeg.toByteArray();
        }
    }

    /**
     * JPEG bytes of the thumbnail; null is ignored.
     */
    public void setThumbnailData(byte[] jpeg) {
        if (jpeg != null) {
            thumbnail = jpeg;
        }
    }

    /**
     * Puts the thumbnail as IFD1 at the end of the EXIF segment (APP1) that ExifInterface wrote,
     * in place of the IFD1 it wrote there last. A segment that would pass 64K, or a JPEG without
     * the segment, stays as it is.
     */
    static byte[] putThumbnail(byte[] jpeg, byte[] thumb) {
        int app1 = 2;
        while (app1 + 4 <= jpeg.length && (jpeg[app1] & 0xff) == 0xff
                && (jpeg[app1 + 1] & 0xff) != 0xe1 && (jpeg[app1 + 1] & 0xff) != 0xda) {
            app1 += 2 + readInt(jpeg, app1 + 2, 2, false);
        }
        if (app1 + 18 > jpeg.length || (jpeg[app1 + 1] & 0xff) != 0xe1 || jpeg[app1 + 4] != 'E') {
            return jpeg;
        }
        int end = app1 + 2 + readInt(jpeg, app1 + 2, 2, false);
        int tiff = app1 + 10;
        boolean little = jpeg[tiff] == 'I';
        int ifd0 = readInt(jpeg, tiff + 4, 4, little);
        int next = tiff + ifd0 + 2 + 12 * readInt(jpeg, tiff + ifd0, 2, little);
        int ifd1 = readInt(jpeg, next, 4, little);
        int cut = ifd1 != 0 ? tiff + ifd1 : end;
        cut += (cut - tiff) % 2;
        int size = cut - app1 - 2 + 2 + 3 * 12 + 4 + thumb.length;
        if (size > 0xffff) {
            return jpeg;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + thumb.length);
        byte[] head = new byte[cut];
        System.arraycopy(jpeg, 0, head, 0, Math.min(cut, end));
        writeInt(head, app1 + 2, 2, size, false);
        writeInt(head, next, 4, cut - tiff, little);
        out.write(head, 0, cut);
        byte[] ifd = new byte[2 + 3 * 12 + 4];
        writeInt(ifd, 0, 2, 3, little);
        writeEntry(ifd, 2, 0x0103, 3, 6, little);                      // Compression: JPEG
        writeEntry(ifd, 14, 0x0201, 4, cut - tiff + ifd.length, little); // offset of the thumbnail
        writeEntry(ifd, 26, 0x0202, 4, thumb.length, little);          // its length
        out.write(ifd, 0, ifd.length);
        out.write(thumb, 0, thumb.length);
        out.write(jpeg, end, jpeg.length - end);
        return out.toByteArray();
    }

    private static void writeEntry(byte[] ifd, int at, int tag, int type, int value, boolean little) {
        writeInt(ifd, at, 2, tag, little);
        writeInt(ifd, at + 2, 2, type, little);
        writeInt(ifd, at + 4, 4, 1, little);
        if (type == 3) {
            // A SHORT sits in the first two bytes of the value field.
            writeInt(ifd, at + 8, 2, value, little);
        } else {
            writeInt(ifd, at + 8, 4, value, little);
        }
    }

    private static int readInt(byte[] bytes, int at, int length, boolean little) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int b = bytes[at + (little ? length - 1 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }

    private static void writeInt(byte[] bytes, int at, int length, int value, boolean little) {
        for (int i = 0; i < length; i++) {
            bytes[at + (little ? i : length - 1 - i)] = (byte) (value >>> (8 * i));
        }
    }
}
