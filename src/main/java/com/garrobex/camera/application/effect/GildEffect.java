/*
 * Provides the gild colour effect in two forms: a GLSL fragment shader string for GPU drawing and
 * a RenderScript path that runs GildScript over an allocation. The shader takes a gray level as
 * the length of the colour scaled per channel, keeps 20% of the colour's distance from that gray,
 * adds a red-plus, blue-minus tint and raises contrast by 1.3 around 0.5.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.GildScript;
import com.garrobex.camera.R;

public class GildEffect extends RenderScriptEffect {
    public GildEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.gildEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // For white input with pregain 1, gray is the length of (0.547, 0.766, 0.138), about
        // 0.951; desaturation gives about 0.961, the tint about (1.061, 0.961, 0.781), and
        // contrast about (1.229, 1.099, 0.865).
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "vec3 hsp = vec3(0.547, 0.766, 0.138);\n"
                + "vec3 premult = c1 * hsp;\n"
                + "float gray = length(premult);\n"
                + "vec3 grays = vec3(gray);\n"
                + "vec3 sat = grays + (c1 - grays) * 0.20;\n"
                + "sat += vec3(0.1, 0.0, -0.18);\n"
                + "vec3 con = ((sat - vec3(0.5)) * 1.3) + vec3(0.5);\n"
                + "gl_FragColor = vec4(con, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new GildScript on each call and always returns true.
        new GildScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString() {
        return "GILD";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_gild);
    }
}
