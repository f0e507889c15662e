/*
 * Builds the filter chain from the application context and looks effects up by their toString
 * names, then checks each against numbers worked out by hand. Solid-colour bitmaps make every
 * pixel equal, so one sampled pixel stands for the whole output. Comparisons allow one step per
 * channel for shader rounding and three steps where the input went through JPEG.
 */
package com.garrobex.camera.application.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.processing.FilterChain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The capture-time effects of the filter chain, run through RenderScriptEffect and their scripts
 * on real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {
    private FilterChain chain;

    @Before
    public void setUp() {
        // createFilters must run before any lookup; each test gets a new chain.
        chain = new FilterChain();
        chain.createFilters(RuntimeEnvironment.getApplication());
    }

    /**
     * A linear search by name; an unknown name throws with that name, so a renamed effect fails
     * the test with a readable message.
     */
    private ShaderFilter effect(String name) {
        for (int i = 0; i < chain.getFilterCount(); i++) {
            if (chain.getFilter(i).toString().equals(name)) {
                return chain.getFilter(i);
            }
        }
        throw new AssertionError(name);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Red, green and blue may each differ by one step; alpha must be exactly opaque.
     */
    private static void assertColor(String what, int expected, int actual) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int k = 0; k < 3; k++) {
            assertTrue(what + ": expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
                    Math.abs(e[k] - a[k]) <= 1);
        }
        assertEquals(what + " alpha", 255, Color.alpha(actual));
    }

    @Test
    public void effectAppliedToCapturedJpegChangesItsPixels() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        solid(64, 48, Color.rgb(200, 120, 40)).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);

        // filterBytes decodes the JPEG itself, so the test passes encoded bytes rather than a
        // bitmap.
        Bitmap filtered = effect("SEPIA").filterBytes(jpeg.toByteArray());

        assertEquals(64, filtered.getWidth());
        int pixel = filtered.getPixel(32, 24);
        // 0.393r + 0.769g + 0.189b of (200, 120, 40), within the JPEG's rounding
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 178) <= 3);
        // Blue 124 is 0.272*200 + 0.534*120 + 0.131*40 = 54.4 + 64.08 + 5.24, about 123.7.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.blue(pixel) - 124) <= 3);
    }

    @Test
    public void eachEffectComputesItsShaderFormula() {
        // expected values worked out from each effect's fragment shader for rgb (200, 120, 40)
        Object[][] table = {
                {"VIVID", 240, 104, 0}, {"CALM", 172, 132, 92}, {"ATHENA", 217, 130, 48},
                {"HAVANA", 238, 136, 18}, {"IMPACT", 198, 137, 76}, {"NESSA", 167, 103, 135},
                {"VANDE", 175, 178, 162}, {"VEIGH", 246, 146, 79}, {"SEPIA", 178, 159, 124},
                {"MEMORIES", 161, 161, 161}, {"HAZE", 174, 174, 151}, {"GRAND", 189, 189, 189},
                {"FREEZE", 150, 151, 154}, {"GILD", 196, 142, 61}, {"ROUGE", 176, 134, 131},
                {"FRESHEN", 153, 159, 51}, {"INVERSE", 55, 135, 215},
        };
        // A new bitmap per row is needed because filter works in place and returns its argument,
        // so reusing one bitmap would stack the effects. For INVERSE the expected (55, 135, 215)
        // is 255 minus each of 200, 120 and 40.
        for (Object[] row : table) {
            Bitmap thumb = solid(3, 2, Color.rgb(200, 120, 40));
            Bitmap out = effect((String) row[0]).filter(thumb);
            assertSame(thumb, out);
            assertColor((String) row[0], Color.rgb((int) row[1], (int) row[2], (int) row[3]), out.getPixel(1, 1));
        }
    }

    @Test
    public void vignetteDarkensTowardTheCornersOnly() {
        // On a 20x20 white square the centre pixel stays white, while both opposite corners drop
        // to 92 on every channel.
        Bitmap out = effect("VIGNETTE").filter(solid(20, 20, Color.WHITE));
        assertColor("centre", Color.WHITE, out.getPixel(10, 10));
        assertColor("corner", Color.rgb(92, 92, 92), out.getPixel(0, 0));
        assertColor("other corner", Color.rgb(92, 92, 92), out.getPixel(19, 19));
    }

    @Test
    public void chainServesEffectsByIndexWithNormalAsFallback() {
        // Nineteen filters sit at indices 0 to 18; index 19 is past the end and still yields a
        // NormalEffect rather than throwing.
        assertEquals(19, chain.getFilterCount());
        assertTrue(chain.getFilter(0) instanceof NormalEffect);
        assertTrue(chain.getFilter(5) instanceof StarkEffect);
        assertTrue(chain.getFilter(18) instanceof NegativeEffect);
        assertTrue(chain.getFilter(19) instanceof NormalEffect);
        // An effect's value equals its index in the chain.
        assertEquals(5, chain.getFilter(5).getValue());

        // Photo mode offers every filter, while video recording offers only the normal one.
        List<ShaderFilter> photo = chain.getFiltersFor(ShootingMode.PHOTO);
        assertEquals(19, photo.size());
        List<ShaderFilter> video = chain.getFiltersFor(ShootingMode.VIDEO_RECORD);
        assertEquals(1, video.size());
        assertTrue(video.get(0) instanceof NormalEffect);
        // The post filter chosen depends on both arguments: (1, 2) gives a Gaussian blur, while
        // (7, 2) gives the normal effect.
        assertTrue(chain.selectPostFilter(1, 2) instanceof GaussianBlurEffect);
        assertTrue(chain.selectPostFilter(7, 2) instanceof NormalEffect);
    }
}
