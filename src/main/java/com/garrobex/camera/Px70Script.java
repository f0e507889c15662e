package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * 85% of the colour and a warm shift that lowers blue. The per-pixel form of Px70Effect's fragment shader.
 */
public class Px70Script extends PixelScript {
    public Px70Script(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        float gray = dot(c, 0.3f, 0.3f, 0.4f);
        for (int k = 0; k < 3; k++) {
            c[k] = gray + (c[k] - gray) * 0.85f;
        }
        add(c, 0.20251f, 0.0672f, -0.1269f);
    }
}
