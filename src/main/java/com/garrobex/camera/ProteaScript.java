package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * CliftonScript with a warm offset: the per-pixel form of ProteaEffect's fragment shader.
 */
public class ProteaScript extends CliftonScript {
    public ProteaScript(RenderScript renderScript) {
        super(renderScript, 0.11814f, -0.081863f, -0.15686f);
    }
}
