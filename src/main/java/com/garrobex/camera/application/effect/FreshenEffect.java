/*
 * Defines a fixed low-saturation, contrast-raised colour effect in two forms: GLSL fragment shader
 * source, and a script pass that the base class runs in place on a RenderScript allocation.
 * toString and getDrawable give its label and icon.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.FreshenScript;
import com.garrobex.camera.R;

public class FreshenEffect extends RenderScriptEffect {
    public FreshenEffect(Context context) {
        super(context);
    }

        @Override
    public String getVertexShader() {
        return context.getString(R.string.freshenEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // These weights square to a sum of about 0.843, so white gives a gray of about 0.918
        // rather than 1. Each pixel keeps 30% of its distance from gray, is shifted by (-0.01,
        // 0.1, -0.13) and gets 1.3 contrast around 0.5, without clamping.
        return "\n" +
               "void main(void) {\n" +
               "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
               "vec3 hsp = vec3(0.447, 0.766, 0.238);\n" +
               "vec3 premult = c1 * hsp;\n" +
               "float gray = length(premult);\n" +
               "vec3 grays = vec3(gray);\n" +
               "vec3 sat = grays + (c1 - grays) * 0.3;\n" +
               "sat += vec3(-0.01, 0.1, -0.13);\n" +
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
        FreshenScript filter = new FreshenScript(renderScript);
        filter.apply(inputAllocation, outputAllocation);
        return true;
    }

    @Override
    public String toString() {
        return "FRESHEN";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_freshen);
    }
}
