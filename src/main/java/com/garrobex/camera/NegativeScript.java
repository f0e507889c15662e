package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Inverts each channel. The per-pixel form of NegativeEffect's fragment shader.
 */
public class NegativeScript extends PixelScript {
    public NegativeScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        for (int k = 0; k < 3; k++) {
            c[k] = 1f - c[k];
        }
    }
}
