/*
 * Defines a fixed muted, contrast-raised colour effect in two forms: GLSL fragment shader source,
 * and a script pass that the base class runs in place on a RenderScript allocation. toString and
 * getDrawable give its label and icon.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.FreezeScript;
import com.garrobex.camera.R;

public class FreezeEffect extends RenderScriptEffect {
    public FreezeEffect(Context context) {
        super(context);
    }

        @Override
    public String getVertexShader() {
        return context.getString(R.string.freezeEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // Uses the same brightness weights as the desaturation effect but keeps only a quarter of
        // each pixel's distance from gray. It then adds (-0.05, 0.03, 0.12) and stretches contrast
        // by 1.3 around 0.5. Nothing clamps here: a channel of 0.9 after the shift becomes 1.02,
        // and 0.1 becomes -0.02.
        return "\n" +
               "void main(void) {\n" +
               "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
               "vec3 hsp = vec3(0.547, 0.766, 0.338);\n" +
               "vec3 premult = c1 * hsp;\n" +
               "float gray = length(premult);\n" +
               "vec3 grays = vec3(gray);\n" +
               "vec3 sat = grays + (c1 - grays) * 0.25;\n" +
               "sat += vec3(-0.05, 0.03, 0.12);\n" +
               "vec3 con = ((sat - vec3(0.5)) * 1.3) + vec3(0.5);\n" +
               "gl_FragColor = vec4(con, 1.0);\n" +
               "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation inputAllocation,
                                    Allocation outputAllocation,
                                    RenderScript renderScript,
                                    int w,
                                    int h) {
        FreezeScript filter = new FreezeScript(renderScript);
        filter.apply(inputAllocation, outputAllocation);
        return true;
    }

    @Override
    public String toString() {
        return "FREEZE";
    }
    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_freeze);
    }
}
