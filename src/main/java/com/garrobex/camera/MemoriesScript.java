package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Black and white weighted toward red. The per-pixel form of MemoriesEffect's fragment shader.
 */
public class MemoriesScript extends PixelScript {
    public MemoriesScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        add(c, 0.3f, 0.1588f, 0f);
        float grayness = dot(c, 0.6f, 0.25f, 0.15f);
        float bright = Math.max(Math.min(grayness, (grayness - 0.5f) * 1.35f + 0.5f) - 0.2f, 0f);
        c[0] = bright;
        c[1] = bright;
        c[2] = bright;
    }
}
