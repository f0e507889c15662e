/*
 * Feeds one captured bitmap to a ThumbnailController and records each bitmap and orientation it
 * reports, in order. A 400x200 capture split red and blue checks the square crop and scaling, then
 * locking, unlocking and resetting each add one more report. The listener is kept reachable until
 * the end because the controller holds it weakly.
 */
package com.garrobex.camera.application.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnail shown for the latest capture: scaled to 150x150, replaced by the lock image while
 * the device is locked, blank once the camera roll is empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailControllerTest {

    @Test
    public void thumbnailIsCroppedToSquareAndHiddenWhileLocked() {
        ThumbnailController controller = new ThumbnailController(RuntimeEnvironment.getApplication().getResources());
        final List<Bitmap> shown = new ArrayList<>();
        final List<Integer> orientations = new ArrayList<>();
        ThumbnailController.ThumbnailListener listener = new ThumbnailController.ThumbnailListener() {
            @Override
            public void onThumbnailChanged(Bitmap thumbnail, int orientation) {
                shown.add(thumbnail);
                orientations.add(orientation);
            }
        };
        // the registry holds its listeners weakly
        controller.addListener(listener);
        // a 400x200 capture, left half red, right half blue: the centre crop keeps both halves
        Bitmap capture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        capture.eraseColor(Color.RED);
        // Writes a 200x200 blue block with stride 200 at x = 200, covering the right half.
        capture.setPixels(blue(200 * 200), 0, 200, 200, 0, 200, 200);

        // The capture has orientation 90, timestamp 1 and id 1.
        controller.onThumbnailLoaded(new Thumbnail(capture, 90, 1L),
                ThumbnailMonitor.ThumbnailInfo.SOURCE_CAPTURE, 1);
        Bitmap thumb = shown.get(0);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // The crop keeps source columns 100 to 299, scaled by 200/150. Column 10 maps to about 113
        // (red); column 140 maps to about 287 (blue).
        assertEquals(Color.RED, thumb.getPixel(10, 75));
        assertEquals(Color.BLUE, thumb.getPixel(140, 75));
        assertEquals(90, (int) orientations.get(0));

        // Locking reports a different bitmap, with orientation 0 instead of the capture's 90.
        controller.setThumbnailLocked(true);
        assertNotSame(thumb, shown.get(1));
        assertEquals(0, (int) orientations.get(1));
        controller.setThumbnailLocked(false);
        // Unlocking reports the same thumbnail that was shown before the lock.
        assertEquals(thumb, shown.get(2));

        // Resetting reports a thumbnail whose centre pixel is fully transparent.
        controller.onThumbnailReset();
        assertEquals(0, Color.alpha(shown.get(3).getPixel(75, 75)));
        Reference.reachabilityFence(listener);
    }

    private static int[] blue(int count) {
        int[] pixels = new int[count];
        java.util.Arrays.fill(pixels, Color.BLUE);
        return pixels;
    }
}
