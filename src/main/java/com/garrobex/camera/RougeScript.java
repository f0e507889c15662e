package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Keeps a quarter of the colour with a mild red tint. The per-pixel form of RougeEffect's fragment shader.
 */
public class RougeScript extends PixelScript {
    public RougeScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        tint(c, 0.547f, 0.766f, 0.238f, 0.25f, 0.03f, -0.02f, 0.05f);
    }
}
