/*
 * Renders a black-and-white effect, either through a GLSL fragment shader or by running
 * InfraredScript over an allocation, with the label "GRAND". The shader lifts green, squares red
 * and blue, reduces to a green-heavy gray, darkens only the shadows and subtracts 0.2.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.InfraredScript;
import com.garrobex.camera.R;

public class InfraredEffect extends RenderScriptEffect {
    public InfraredEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.infraredEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // min(grayness, contrast) picks the contrast value below 0.5 and the plain gray above it,
        // so only shadows deepen. For black input, green becomes 0.6 and grayness 0.492; contrast
        // gives 0.488, and after subtracting 0.2 the output is about 0.288, so black renders as
        // dark gray.
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "c1 += vec3(0.0, 0.6, 0.0);\n"
                + "c1.r *= c1.r;\n"
                + "c1.b *= c1.b;\n"
                + "vec3 desat = vec3(0.1, 0.82, 0.08);\n"
                + "float grayness = dot(c1, desat);\n"
                + "float contrast = (grayness - 0.5) * 1.5 + 0.5;\n"
                + "float clip = min(grayness, contrast);\n"
                + "float bright = max(clip - 0.2, 0.0);\n"
                + "gl_FragColor = vec4(bright, bright, bright, 1.0);\n"   //black and white
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new InfraredScript on each call and always returns true.
        new InfraredScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString() {
        return "GRAND";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_infrared);
    }
}
