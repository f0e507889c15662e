/*
 * Applies a muted tinted look labelled "ROUGE", through a GLSL fragment shader or through
 * RougeScript run over an allocation. The shader's steps match the gild effect's: a
 * weighted-length gray, partial desaturation, a tint and 1.3 contrast around 0.5. Here the blue
 * factor is 0.238, 25% of the colour is kept, and the tint is (0.03, -0.02, 0.05).
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.R;
import com.garrobex.camera.RougeScript;

public class RougeEffect extends RenderScriptEffect {
    public RougeEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.rougeEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // For white input, gray is the length of (0.547, 0.766, 0.238), about 0.971; desaturation
        // leaves about 0.978 per channel before the tint and the contrast step.
        return "\n" 
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "vec3 hsp = vec3(0.547, 0.766, 0.238);\n"
                + "vec3 premult = c1 * hsp;\n"
                + "float gray = length(premult);\n"
                + "vec3 grays = vec3(gray);\n"
                + "vec3 sat = grays + (c1 - grays) * 0.25;\n"
                + "sat += vec3(0.03, -0.02, 0.05);\n"
                + "vec3 con = ((sat - vec3(0.5)) * 1.3) + vec3(0.5);\n"
                + "gl_FragColor = vec4(con, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
    	// Builds a new RougeScript on each call and always returns true.
    	new RougeScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString(){
        return "ROUGE";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_rouge);
    }
}
