/*
 * Round-trips ExifData through real JPEG bytes and checks the result with two readers: the
 * platform's ExifInterface, which reads independently, and a second ExifData. The usual order is
 * readExif on some JPEG, then set tags or a thumbnail, then writeTo with image bytes that may
 * differ from those read. The tests show that tags and thumbnail come from the ExifData, while the
 * image comes from the bytes passed to writeTo. Further tests cover file reading and writing,
 * replaceTagValue on an absent tag, media type values and the mapping between degrees and EXIF
 * orientation codes.
 */
package com.garrobex.camera.util.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Native graphics mode runs real bitmap encoding, so Bitmap.compress yields JPEG data that
 * ExifInterface can parse.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifDataTest {

    /**
     * Encodes a solid-colour bitmap of the given size as JPEG at quality 90.
     */
    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes the EXIF held by exif over the given image bytes and returns the combined result.
     */
    private static byte[] written(ExifData exif, byte[] jpeg) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exif.writeTo(jpeg, out);
        return out.toByteArray();
    }

    /**
     * Reads the bytes with the platform's ExifInterface, as a check that owes nothing to ExifData.
     */
    private static ExifInterface platform(byte[] jpeg) throws IOException {
        return new ExifInterface(new ByteArrayInputStream(jpeg));
    }

    @Test
    public void captureTagsAreWrittenAndReadBack() throws IOException {
        ExifData exif = new ExifData();
        exif.readExif(jpeg(64, 48, Color.RED));
        // Tags are set through setTagValue, setTag and addTag(createTag) alike; all of them must
        // reach the output.
        exif.setTagValue(ExifData.ISO_SPEED_RATINGS, (short) 400);
        exif.setTagValue(ExifData.EXPOSURE_PROGRAM, ExifData.ExposureProgram.MANUAL_EXPOSURE.getValue());
        exif.setTagValue(ExifData.EXPOSURE_TIME, new Rational2(1, 50));
        exif.setTagValue(ExifData.EXPOSURE_MODE, (short) ExifData.ExposureMode.MANUAL.getValue());
        exif.setTagValue(ExifData.EXIF_WIDTH, 64L);
        exif.setTagValue(ExifData.EXIF_SCENE_TYPE, ExifData.SceneType.NIGHT_SCENE.getValue());
        exif.setTagValue(ExifData.EXIF_CUSTOM_RENDER, (short) 2);
        exif.setTag(ExifData.TAG_MEDIA_METADATA, "{\"gapp_media_type\":2}");
        exif.addTag(exif.createTag(ExifData.ORIENTATION,
                ExifData.ExifRotation.fromOrientation(90).getValue()));
        Location location = new Location("gps");
        location.setLatitude(43.5);
        location.setLongitude(-79.25);
        exif.setLocation(location);
        // Values set are read back before anything is written.
        assertEquals(400, exif.getTagInt(ExifData.ISO));

        // The EXIF is written onto freshly encoded bytes, not onto the ones read.
        byte[] out = written(exif, jpeg(64, 48, Color.RED));

        ExifInterface platform = platform(out);
        assertEquals(400, platform.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0));
        // Standard EXIF codes checked here: exposure program 1 is manual, 90 degrees is
        // orientation code 6, scene capture type 3 is night, and 1/50 s reads as 0.02.
        assertEquals(1, platform.getAttributeInt(ExifInterface.TAG_EXPOSURE_PROGRAM, 0));
        assertEquals(0.02, platform.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-6);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                platform.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(3, platform.getAttributeInt(ExifInterface.TAG_SCENE_CAPTURE_TYPE, 0));
        // The media metadata string set through setTag lands in the platform's user comment tag.
        assertEquals("{\"gapp_media_type\":2}", platform.getAttribute(ExifInterface.TAG_USER_COMMENT));
        float[] latLong = new float[2];
        // Latitude and longitude survive the rational encoding to within 1e-4 degrees.
        assertTrue(platform.getLatLong(latLong));
        assertEquals(43.5f, latLong[0], 1e-4f);
        assertEquals(-79.25f, latLong[1], 1e-4f);

        // A second ExifData reading the output must see the same values. It keeps exposure time as
        // the fraction 1/50 and returns null for a tag never set.
        ExifData again = new ExifData();
        again.read(out);
        assertEquals(Integer.valueOf(6), again.getIntTag(ExifData.orientationTag));
        assertEquals(64, again.getDimension(ExifData.PIXEL_X_DIMENSION, 2));
        assertEquals(1, again.getTagIntValue(ExifData.EXPOSURE_MODE));
        assertEquals(2, again.getTagInt(ExifData.EXIF_CUSTOM_RENDER));
        Rational2 time = again.getTagRationalValue(ExifData.EXPOSURE_TIME);
        assertEquals(1, time.getNumerator());
        assertEquals(50, time.getDenominator());
        assertNull(again.getIntTag(ExifData.EXIF_FNUMBER));
    }

    @Test
    public void tagsAndThumbnailReadMoveOntoReencodedBytes() throws IOException {
        // Builds a JPEG with ISO 800 and a 32x24 thumbnail.
        ExifData camera = new ExifData();
        camera.readExif(jpeg(64, 48, Color.RED));
        camera.setTagValue(ExifData.ISO, (short) 800);
        camera.setThumbnail(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), 70);
        byte[] fromCamera = written(camera, jpeg(64, 48, Color.RED));
        assertTrue(platform(fromCamera).hasThumbnail());

        // An effect re-encodes the image: the bytes written carry no EXIF of their own.
        ExifData exif = new ExifData();
        exif.readExif(fromCamera);
        // Writing onto the blue JPEG must carry over both the ISO and the thumbnail read from the
        // earlier bytes.
        byte[] out = written(exif, jpeg(64, 48, Color.BLUE));

        ExifInterface platform = platform(out);
        assertEquals(800, platform.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0));
        assertTrue(platform.hasThumbnail());
        Bitmap thumbnail = platform.getThumbnailBitmap();
        // The thumbnail keeps its 32x24 size through the read and rewrite.
        assertEquals(32, thumbnail.getWidth());
        assertEquals(24, thumbnail.getHeight());
    }

    @Test
    public void newThumbnailReplacesTheOneRead() throws IOException {
        ExifData camera = new ExifData();
        camera.readExif(jpeg(64, 48, Color.RED));
        camera.setThumbnail(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), 70);
        camera.setTagValue(ExifData.ISO, (short) 100);
        byte[] fromCamera = written(camera, jpeg(64, 48, Color.RED));

        ExifData exif = new ExifData();
        exif.readExif(fromCamera);
        // The thumbnail read is available as a bitmap before any change.
        assertTrue(exif.hasThumbnail());
        assertEquals(32, exif.getThumbnail().getWidth());
        Bitmap filtered = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        filtered.eraseColor(Color.GREEN);
        // setThumbnail replaces the 32x24 one read; getThumbnailBitmap already reports the new
        // width of 16 before anything is written.
        exif.setThumbnail(filtered, 70);
        assertEquals(16, exif.getThumbnailBitmap().getWidth());
        // Written over fromCamera itself, which still holds the old EXIF and thumbnail; the output
        // must carry the new 16x12 thumbnail and ISO 100.
        byte[] out = written(exif, fromCamera);

        ExifInterface platform = platform(out);
        assertEquals(100, platform.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0));
        Bitmap thumbnail = platform.getThumbnailBitmap();
        assertEquals(16, thumbnail.getWidth());
        assertEquals(12, thumbnail.getHeight());
        // The image itself is the one handed to writeTo.
        assertEquals(64, platform.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
    }

    @Test
    public void replaceTagValueOnlyChangesATagThatIsThere() throws IOException {
        ExifData exif = new ExifData();
        exif.readExif(jpeg(8, 8, Color.RED));
        // AUTO_EXPOSURE_FLAGS is absent here, so replacing it must not create it.
        exif.replaceTagValue(ExifData.AUTO_EXPOSURE_FLAGS, (short) 24);
        assertNull(exif.getIntTag(ExifData.AUTO_EXPOSURE_FLAGS));

        exif.setTagValue(ExifData.AUTO_EXPOSURE_FLAGS, (short) 1);
        int value = exif.getTagInt(ExifData.AUTO_EXPOSURE_FLAGS);
        // Once the tag is set to 1, the replace ORs in the auto-mode flag; the expected 25 is what
        // the combined bits must read as.
        exif.replaceTagValue(ExifData.AUTO_EXPOSURE_FLAGS,
                (short) (value | ExifData.AutoExposureFlags.MODE_AUTO_MODE.getValue()));
        // The written value is read back through the platform's flash tag.
        assertEquals(25, platform(written(exif, jpeg(8, 8, Color.RED)))
                .getAttributeInt(ExifInterface.TAG_FLASH, 0));
    }

    @Test
    public void fileIsReadAndRewrittenInPlace() throws IOException {
        // A real temp file, so readFromFile and writeToFile work on a path; it is deleted in
        // finally.
        File file = File.createTempFile("pano", ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg(40, 20, Color.GRAY));
            }
            ExifData exif = new ExifData();
            exif.readFromFile(file.getPath());
            // A JPEG straight from compress carries no thumbnail.
            assertFalse(exif.hasThumbnail());
            exif.setTagValue(ExifData.EXIF_MEDIA_METADATA, "{\"gapp_media_type\":5}");
            // ROTATE_270 is written as orientation code 8, checked below after loadFile reads the
            // rewritten file.
            exif.setTagValue(ExifData.ORIENTATION, ExifData.ExifRotation.ROTATE_270.getValue());
            exif.writeToFile(file.getPath());

            ExifData again = new ExifData();
            again.loadFile(file.getPath());
            assertEquals("{\"gapp_media_type\":5}",
                    new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));
            assertEquals(Integer.valueOf(8), again.getIntTag(ExifData.orientationTag));
        } finally {
            file.delete();
        }
    }

    @Test
    public void mediaTypesMatchTheValuesCapturesWriteThemselves() {
        // BurstMedia writes 2 and a fixed-type JpegCapture 3 beside the mapped values.
        assertEquals(2, MediaTypeMapper.toMediaType(com.garrobex.camera.system.model.CaptureMode.BURST));
        assertEquals(3, MediaTypeMapper.toMediaType(com.garrobex.camera.system.model.CaptureMode.IMAGE_JPG));
    }

    @Test
    public void rotationsMapBetweenDegreesAndExifValues() {
        assertEquals(ExifInterface.ORIENTATION_NORMAL, ExifData.ExifRotation.fromOrientation(0).getValue());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, ExifData.ExifRotation.fromOrientation(180).getValue());
        // fromOrientation normalises degrees first: -90 maps like 270, and 360 maps like 0.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, ExifData.ExifRotation.fromOrientation(-90).getValue());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, ExifData.ExifRotation.fromOrientation(360).getValue());
        // fromExif goes the other way, from orientation code back to degrees.
        assertEquals(90, ExifData.ExifRotation.fromExif(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(270, ExifData.ExifRotation.fromExif(ExifInterface.ORIENTATION_ROTATE_270));
        // Mirrored and unknown values count as upright.
        assertEquals(0, ExifData.ExifRotation.fromExif(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        assertEquals(0, ExifData.ExifRotation.fromExif(0));
    }
}
