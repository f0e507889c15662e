package com.garrobex.camera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;

/**
 * Base of the effect scripts (AgapanthaScript ... VignetteScript). Each one computes per pixel what
 * its effect's fragment shader computes, with pregain 1. The arithmetic runs in Java on the
 * allocation's RGBA_8888 bytes, read with copyTo and written back with copyFrom, so input and
 * output may be the same allocation. Channels are taken as 0..1, clamped to 0..1 when packed back
 * to bytes; alpha is always 1.
 */
public abstract class PixelScript {
    protected final RenderScript renderScript;

    protected PixelScript(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public void apply(Allocation input, Allocation output) {
        Type type = input.getType();
        int width = type.getX();
        int height = Math.max(type.getY(), 1);
        byte[] pixels = new byte[width * height * 4];
        input.copyTo(pixels);
        float[] c = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                for (int k = 0; k < 3; k++) {
                    c[k] = (pixels[i + k] & 0xff) / 255f;
                }
                filterPixel(c, x, y);
                for (int k = 0; k < 3; k++) {
                    pixels[i + k] = (byte) Math.round(clamp(c[k], 0f, 1f) * 255f);
                }
                pixels[i + 3] = (byte) 255;
            }
        }
        output.copyFrom(pixels);
    }

    /** Turns c, the pixel's rgb in 0..1, into the effect's colour in place. */
    protected abstract void filterPixel(float[] c, int x, int y);

    static float clamp(float v, float low, float high) {
        return v < low ? low : (v > high ? high : v);
    }

    static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    static float length(float r, float g, float b) {
        return (float) Math.sqrt(r * r + g * g + b * b);
    }

    static float dot(float[] c, float r, float g, float b) {
        return c[0] * r + c[1] * g + c[2] * b;
    }

    static void add(float[] c, float r, float g, float b) {
        c[0] += r;
        c[1] += g;
        c[2] += b;
    }

    /** mix(c, (r, g, b), t) */
    static void mix(float[] c, float r, float g, float b, float t) {
        c[0] += (r - c[0]) * t;
        c[1] += (g - c[1]) * t;
        c[2] += (b - c[2]) * t;
    }

    /** gray = length(c * weights); c = gray + (c - gray) * amount */
    static void saturate(float[] c, float wr, float wg, float wb, float amount) {
        float gray = length(c[0] * wr, c[1] * wg, c[2] * wb);
        for (int k = 0; k < 3; k++) {
            c[k] = gray + (c[k] - gray) * amount;
        }
    }

    /** c = (c - 0.5) * contrast + 0.5 */
    static void contrast(float[] c, float contrast) {
        for (int k = 0; k < 3; k++) {
            c[k] = (c[k] - 0.5f) * contrast + 0.5f;
        }
    }

    /** The shared tail of Freeze, Freshen, Gild and Rouge: keep part of the colour, tint, contrast 1.3. */
    static void tint(float[] c, float wr, float wg, float wb, float keep, float r, float g, float b) {
        saturate(c, wr, wg, wb, keep);
        add(c, r, g, b);
        contrast(c, 1.3f);
    }
}
