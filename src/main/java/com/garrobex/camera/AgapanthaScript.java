package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Pulls dark colours toward violet and light ones toward azure. The per-pixel form of AgapanthaEffect's fragment shader.
 */
public class AgapanthaScript extends PixelScript {
    public AgapanthaScript(RenderScript renderScript) {
        super(renderScript);
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        add(c, -0.06569f, -0.06333f, 0.30667f);
        float diff = 1f - length(c[0], c[1], c[2]) / 1.7320f;
        mix(c, 0.5882f, 0f, 1f, smoothstep(0.3f, 1.5f, diff));
        diff = 1f - length(c[0] - 1f, c[1] - 1f, c[2] - 1f) / 1.7320f;
        mix(c, 0f, 0.5882f, 1f, smoothstep(0.3f, 1.5f, diff));
    }
}
