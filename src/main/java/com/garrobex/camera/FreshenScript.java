package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Keeps 30% of the colour with a green tint. The per-pixel form of FreshenEffect's fragment shader.
 */
public class FreshenScript extends PixelScript {
    public FreshenScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        tint(c, 0.447f, 0.766f, 0.238f, 0.3f, -0.01f, 0.1f, -0.13f);
    }
}
