package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Halves the contrast, raises saturation (x1.7) and lightness (x1.35) in HSL, then adds a cool
 * offset. The per-pixel form of CliftonEffect's fragment shader; ProteaScript differs only in the
 * offset.
 */
public class CliftonScript extends PixelScript {
    private static final float EPSILON = 1e-10f;
    private final float[] offset;

    public CliftonScript(RenderScript renderScript) {
        this(renderScript, -0.15686f, 0.04314f, 0.16814f);
    }

    CliftonScript(RenderScript renderScript, float r, float g, float b) {
        super(renderScript);
        offset = new float[] {r, g, b};
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        contrast(c, 0.5f);
        for (int k = 0; k < 3; k++) {
            c[k] = Math.min(c[k], 1f);
        }
        // rgb2hcv: hue 0..1, chroma, max channel
        float[] p = c[1] < c[2] ? new float[] {c[2], c[1], -1f, 2f / 3f} : new float[] {c[1], c[2], 0f, -1f / 3f};
        float[] q = c[0] < p[0] ? new float[] {p[0], p[1], p[3], c[0]} : new float[] {c[0], p[1], p[2], p[0]};
        float chroma = q[0] - Math.min(q[3], q[1]);
        float hue = Math.abs((q[3] - q[1]) / (6f * chroma + EPSILON) + q[2]);
        // rgb2hsl, then saturation and lightness scaled and clamped
        float lightness = q[0] - chroma * 0.5f;
        float saturation = chroma / (1f - Math.abs(lightness * 2f - 1f) + EPSILON);
        saturation = clamp(saturation * 1.7f, 0f, 1f);
        lightness = clamp(lightness * 1.35f, 0f, 1f);
        // hsl2rgb
        float chromaOut = (1f - Math.abs(2f * lightness - 1f)) * saturation;
        c[0] = clamp(Math.abs(hue * 6f - 3f) - 1f, 0f, 1f);
        c[1] = clamp(2f - Math.abs(hue * 6f - 2f), 0f, 1f);
        c[2] = clamp(2f - Math.abs(hue * 6f - 4f), 0f, 1f);
        for (int k = 0; k < 3; k++) {
            c[k] = (c[k] - 0.5f) * chromaOut + lightness + offset[k];
        }
    }
}
