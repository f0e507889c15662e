/*
 * Renders a monochrome effect with the label "MEMORIES", through a GLSL fragment shader or through
 * MemoriesScript run over an allocation. The shader adds a red-orange lift, reduces to a
 * red-weighted gray, raises contrast by 1.35 only in the shadows and subtracts 0.2, clamping at
 * zero.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.MemoriesScript;
import com.garrobex.camera.R;

public class MemoriesEffect extends RenderScriptEffect {
    public MemoriesEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.hp5EffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // For black input, the lift (0.3, 0.1588, 0) gives grayness of about 0.220; contrast turns
        // that into about 0.122, and subtracting 0.2 clamps to 0, so black stays black.
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "c1 += vec3(0.3, 0.1588, 0);\n"
                + "vec3 desat = vec3(0.6, 0.25, 0.15);\n"
                + "float grayness = dot(c1, desat);\n"
                + "float contrast = (grayness - 0.5) * 1.35 + 0.5;\n"
                + "float clip = min(grayness, contrast);\n"
                + "float bright = max(clip - 0.2, 0.0);\n"
                + "gl_FragColor = vec4(bright, bright, bright, 1.0);\n"   //black and white
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new MemoriesScript on each call and always returns true.
        new MemoriesScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString() {
        return "MEMORIES";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_ilford);
    }
}
