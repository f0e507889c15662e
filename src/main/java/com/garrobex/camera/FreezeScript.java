package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Keeps a quarter of the colour with a cold tint. The per-pixel form of FreezeEffect's fragment shader.
 */
public class FreezeScript extends PixelScript {
    public FreezeScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        tint(c, 0.547f, 0.766f, 0.338f, 0.25f, -0.05f, 0.03f, 0.12f);
    }
}
