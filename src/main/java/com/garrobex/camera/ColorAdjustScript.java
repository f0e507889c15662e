/*
 * Setters store the two factors and filter passes both allocations to apply, which calls
 * filterPixel once per pixel with them; at their defaults of 1 each pixel is left nearly
 * unchanged.
 */
package com.garrobex.camera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Saturation around the HSP gray, then contrast around 0.5: the per-pixel form of StarkEffect's
 * fragment shader.
 */
public class ColorAdjustScript extends PixelScript {
    private float contrast = 1f;
    private float saturation = 1f;

    public ColorAdjustScript(RenderScript renderScript) {
        super(renderScript);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void filter(Allocation input, Allocation output) {
        apply(input, output);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        // Saturation runs first so contrast stretches the already mixed colour; e.g. contrast 2
        // turns a channel of 0.7 into 0.9.
        saturate(c, 0.547f, 0.766f, 0.338f, saturation);
        contrast(c, contrast);
    }
}
