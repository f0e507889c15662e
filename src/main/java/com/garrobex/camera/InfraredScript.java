package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Black and white with green lifted, as infrared film. The per-pixel form of InfraredEffect's fragment shader.
 */
public class InfraredScript extends PixelScript {
    public InfraredScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        add(c, 0f, 0.6f, 0f);
        c[0] *= c[0];
        c[2] *= c[2];
        float grayness = dot(c, 0.1f, 0.82f, 0.08f);
        float bright = Math.max(Math.min(grayness, (grayness - 0.5f) * 1.5f + 0.5f) - 0.2f, 0f);
        c[0] = bright;
        c[1] = bright;
        c[2] = bright;
    }
}
