package com.garrobex.camera;

import android.renderscript.RenderScript;

/**
 * DesaturateScript's kernel, which SaturateEffect runs with an amount above 1.
 */
public class SaturateScript extends DesaturateScript {
    public SaturateScript(RenderScript renderScript) {
        super(renderScript);
    }
}
