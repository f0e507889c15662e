package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Keeps 20% of the colour with a warm tint. The per-pixel form of GildEffect's fragment shader.
 */
public class GildScript extends PixelScript {
    public GildScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        tint(c, 0.547f, 0.766f, 0.138f, 0.20f, 0.1f, 0f, -0.18f);
    }
}
