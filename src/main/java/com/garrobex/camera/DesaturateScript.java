package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * Moves each colour toward its HSP gray by amount (0 gray, 1 unchanged, above 1 more vivid): the
 * per-pixel form of DesaturateEffect's and SaturateEffect's fragment shader.
 */
public class DesaturateScript extends PixelScript {
    private float amount = 1f;

    public DesaturateScript(RenderScript renderScript) {
        super(renderScript);
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    protected void filterPixel(float[] c, int x, int y) {
        saturate(c, 0.547f, 0.766f, 0.338f, amount);
    }
}
