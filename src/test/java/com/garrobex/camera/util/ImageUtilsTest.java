/*
 * Tests ImageUtils' scaling and rotating of bitmaps against the device rotation, and its
 * power-of-two sample size. The scaling tests use test JPEGs written to temp files with a chosen
 * EXIF orientation. The loaders take a path, a target size and an OrientationMonitor rotation.
 * Each test deletes its file in finally, and the first then checks that a path with no file gives
 * null.
 */
package com.garrobex.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.util.Size;

import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.util.exif.ExifData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /**
     * Encodes a blank image with ImageIO, has ExifData read those bytes and set the orientation
     * tag, then writes the same bytes plus the EXIF to a new temp file; callers own the file and
     * must delete it.
     */
    private static File jpegFile(int width, int height, short exifOrientation) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File file = File.createTempFile("quick", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ExifData exif = new ExifData();
            exif.readExif(jpeg.toByteArray());
            exif.setTagValue(ExifData.ORIENTATION, exifOrientation);
            exif.writeTo(jpeg.toByteArray(), out);
        }
        return file;
    }

    @Test
    public void scaledBitmapTurnsByExifOrientationLessDeviceRotation() throws IOException {
        // The source is 80x40, landscape, tagged as turned by 90 degrees.
        File file = jpegFile(80, 40, ExifData.ExifRotation.ROTATE_90.getValue());
        try {
            // Upright device: the image is turned by its 90 degrees and fitted to the height.
            Bitmap upright = ImageUtils.loadScaledBitmap(file.getPath(), new Size(20, 40),
                    OrientationMonitor.Rotation.Rotation0);
            // Turned, 80x40 becomes 40x80; the expected size keeps every pixel, so the 20x40
            // request causes no downscale here.
            assertEquals(40, upright.getWidth());
            assertEquals(80, upright.getHeight());

            // Device turned by the same 90 degrees: no turn, fitted to the width.
            Bitmap turned = ImageUtils.loadScaledBitmap(file.getPath(), new Size(20, 40),
                    OrientationMonitor.Rotation.Rotation90);
            // Unturned, 80x40 scaled by a quarter gives 20x10, its width equal to the request's
            // 20.
            assertEquals(20, turned.getWidth());
            assertEquals(10, turned.getHeight());
        } finally {
            file.delete();
        }
        // The file is gone by now, so loading it must give null rather than throw.
        assertNull(ImageUtils.loadScaledBitmap(file.getPath(), new Size(20, 40),
                OrientationMonitor.Rotation.Rotation0));
    }

    @Test
    public void scaledBitmapUpsideDownDeviceKeepsTheWidthFit() throws IOException {
        File file = jpegFile(80, 40, ExifData.ExifRotation.ROTATE_0.getValue());
        try {
            // Device upside down: a half turn keeps the sides, so the image is fitted to the width.
            Bitmap bitmap = ImageUtils.loadScaledBitmap(file.getPath(), new Size(20, 40),
                    OrientationMonitor.Rotation.Rotation180);
            // 80x40 scaled by a quarter gives 20x10, the same as with no device rotation.
            assertEquals(20, bitmap.getWidth());
            assertEquals(10, bitmap.getHeight());
        } finally {
            file.delete();
        }
    }

    @Test
    public void scaleAndRotateTurnsAgainstTheDevice() {
        Bitmap src = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        // 80x40 halved gives 40x20, its width matching the request's 40.
        Bitmap upright = ImageUtils.scaleAndRotateBitmap(src, new Size(40, 60),
                OrientationMonitor.Rotation.Rotation0);
        assertEquals(40, upright.getWidth());
        assertEquals(20, upright.getHeight());
        // Turned to 40x80 and scaled up by 1.5 gives 60x120: the width now meets the request's
        // height of 60.
        Bitmap turned = ImageUtils.scaleAndRotateBitmap(src, new Size(40, 60),
                OrientationMonitor.Rotation.Rotation270);
        assertEquals(60, turned.getWidth());
        assertEquals(120, turned.getHeight());
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingTheRequestedSize() {
        assertEquals(1, ImageUtils.calculateInSampleSize(100, 100, 100, 100));
        // 4000x3000 at a factor of 4 is 1000x750, still at least 500 on both sides; a factor of 8
        // would bring 3000 down to 375, under 500.
        assertEquals(4, ImageUtils.calculateInSampleSize(4000, 3000, 500, 500));
        // Both halves must stay above the request, so the smaller side decides.
        assertEquals(2, ImageUtils.calculateInSampleSize(4000, 1000, 100, 300));
    }
}
