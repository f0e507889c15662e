package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * The sepia colour matrix. The per-pixel form of SepiaEffect's fragment shader.
 */
public class SepiaScript extends PixelScript {
    public SepiaScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        float r = c[0], g = c[1], b = c[2];
        c[0] = 0.393f * r + 0.769f * g + 0.189f * b;
        c[1] = 0.349f * r + 0.686f * g + 0.168f * b;
        c[2] = 0.272f * r + 0.534f * g + 0.131f * b;
    }
}
