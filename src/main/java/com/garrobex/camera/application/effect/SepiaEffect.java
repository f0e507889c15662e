/*
 * Tones images sepia, labelled "SEPIA", through a GLSL fragment shader or through SepiaScript run
 * over an allocation. The shader multiplies each pregain-scaled colour by a fixed 3×3 matrix and
 * keeps alpha at 1.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.R;
import com.garrobex.camera.SepiaScript;

public class SepiaEffect extends RenderScriptEffect {
    public SepiaEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.sepiaEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // GLSL fills a mat3 column by column, so the output red is 0.393r + 0.769g + 0.189b, and
        // likewise for the other channels. White becomes about (1.351, 1.203, 0.937).
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "mat3 m = mat3(0.393, 0.349, 0.272, 0.769, 0.686, 0.534, 0.189, 0.168, 0.131);\n"
                + "vec3 v = m * c1;\n"
                + "gl_FragColor = vec4(v, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new SepiaScript on each call and always returns true.
        new SepiaScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString(){
        return "SEPIA";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_sepia);
    }
}
