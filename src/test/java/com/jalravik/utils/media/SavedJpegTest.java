/*
 * Writes a blank 40x30 RGB JPEG with ImageIO into a JUnit temporary folder. It then calls a.a on
 * the file's path and reads the file back with ExifInterface to check the orientation tag and the
 * size.
 */
package com.jalravik.utils.media;

import static org.junit.Assert.assertEquals;

import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A saved panorama JPEG gets its rotation as EXIF orientation, and its size is read back. */
@RunWith(RobolectricTestRunner.class)
public class SavedJpegTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rotationGoesToExifAndSizeIsRead() throws Exception {
        File file = folder.newFile("p_00001.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);

        a.a(file.getPath(), null, 90);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The second call passes -1, and the tag read back is still expected to be ROTATE_90.
        a.a(file.getPath(), null, -1);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Single-element arrays serve as out parameters; ImageIO was given width 40 and height 30,
        // so 30 is expected in height and 40 in width.
        int[] height = new int[1];
        int[] width = new int[1];
        a.a(file.getPath(), height, width);
        assertEquals(30, height[0]);
        assertEquals(40, width[0]);
    }
}
