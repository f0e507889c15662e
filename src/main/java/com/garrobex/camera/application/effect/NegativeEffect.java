/*
 * Inverts colours: the GLSL shader outputs 1 minus the pregain-scaled colour with alpha 1, and the
 * allocation path runs NegativeScript.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.NegativeScript;
import com.garrobex.camera.R;

public class NegativeEffect extends RenderScriptEffect {
    public NegativeEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.negativeEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // With pregain 1, an input of (0.2, 0.5, 0.9) becomes (0.8, 0.5, 0.1).
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "gl_FragColor = vec4( 1.0 - c1, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new NegativeScript on each call and always returns true.
        new NegativeScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString() {
        return "INVERSE";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_negative);
    }
}
