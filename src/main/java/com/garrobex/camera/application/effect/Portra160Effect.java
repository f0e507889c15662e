/*
 * Applies a warm film-style look labelled "ATHENA", through a GLSL fragment shader or through
 * Portra160Script run over an allocation. The shader raises contrast by 1.1, mixes the colour with
 * a blue-weighted gray so that 80% of the original colour remains, and adds a warm offset.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.Portra160Script;
import com.garrobex.camera.R;

public class Portra160Effect extends RenderScriptEffect {
    public Portra160Effect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.portra160EffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // Mid-gray 0.5 passes the contrast step and the mix unchanged, then the offset makes it
        // about (0.615, 0.548, 0.505).
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "c1 = (c1 - vec3(0.5)) * 1.1 + vec3(0.5);\n"
                + "float desat = dot(c1, vec3(0.3, 0.3, 0.4));\n"
                + "vec3 grays = vec3(desat);\n"
                + "vec3 c2 = mix(grays, c1, 0.8);\n"
                + "c2 += vec3(0.11524, 0.04824, 0.00476);\n"
                + "gl_FragColor = vec4(c2, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new Portra160Script on each call and always returns true.
        new Portra160Script(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString() {
        return "ATHENA";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_portra160);
    }
}
