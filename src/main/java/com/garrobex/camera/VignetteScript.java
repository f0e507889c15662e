/*
 * Setters store amount, radius and frame size, then filter runs apply, which calls filterPixel per
 * pixel; each pixel's distance from the frame centre, scaled by amount plus radius, picks the
 * factor that multiplies its channels.
 */
package com.garrobex.camera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Darkens toward the corners: the per-pixel form of VignetteEffect's fragment shader. The frame
 * width and height only turn the pixel position into texture coordinates (0..1).
 */
public class VignetteScript extends PixelScript {
    private float amount;
    private float radius;
    private int frameWidth = 1;
    private int frameHeight = 1;

    public VignetteScript(RenderScript renderScript) {
        super(renderScript);
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setWidth(int width) {
        frameWidth = width;
    }

    public void setHeight(int height) {
        frameHeight = height;
    }

    public void filter(Allocation input, Allocation output) {
        apply(input, output);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        float u = (x + 0.5f) / frameWidth - 0.5f;
        float v = (y + 0.5f) / frameHeight - 0.5f;
        float dist = (float) Math.sqrt(u * u + v * v);
        // When radius*0.799 is below 0.8 the edges run backwards, so the factor is 1 up to that
        // scaled distance and falls to 0 at 0.8; e.g. amount and radius 0.5 give 1 at the centre
        // and about 0.14 at a corner, scaled distance 0.707.
        float factor = smoothstep(0.8f, radius * 0.799f, dist * (amount + radius));
        for (int k = 0; k < 3; k++) {
            c[k] = clamp(c[k], 0f, 1f) * factor;
        }
    }
}
