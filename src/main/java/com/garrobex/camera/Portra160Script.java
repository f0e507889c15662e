package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Slight contrast, 80% of the colour and a warm shift. The per-pixel form of Portra160Effect's fragment shader.
 */
public class Portra160Script extends PixelScript {
    public Portra160Script(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        contrast(c, 1.1f);
        float gray = dot(c, 0.3f, 0.3f, 0.4f);
        for (int k = 0; k < 3; k++) {
            c[k] = gray + (c[k] - gray) * 0.8f;
        }
        add(c, 0.11524f, 0.04824f, 0.00476f);
    }
}
