package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Yellow-tinted monochrome of the red channel. The per-pixel form of HazeEffect's fragment shader.
 */
public class HazeScript extends PixelScript {
    public HazeScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        float red = c[0];
        c[0] = red;
        c[1] = red;
        c[2] = red;
        mix(c, 0.255f, 0.255f, 0f, 1f - red);
        float diff = 1f - length(c[0] - 1f, c[1] - 1f, c[2] - 1f) / length(1f, 1f, 1f);
        mix(c, 1f, 1f, 0f, smoothstep(0.4f, 2.5f, diff));
    }
}
