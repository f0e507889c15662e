/*
 * Applies an instant-film style tint labelled "HAVANA", through a GLSL fragment shader or through
 * Px70Script run over an allocation. The shader mixes the colour with a blue-weighted gray so that
 * 85% of the colour remains, then adds a warm offset that lowers blue.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.Px70Script;
import com.garrobex.camera.R;

public class Px70Effect extends RenderScriptEffect {
    public Px70Effect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.px70EffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // White input stays at gray 1 through the mix, and the offset makes it about (1.203,
        // 1.067, 0.873).
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "float desat = dot(c1, vec3(0.3, 0.3, 0.4));\n"
                + "vec3 grays = vec3(desat);\n"
                + "vec3 c2 = mix(grays, c1, 0.85);\n"
                + "c2 += vec3(0.20251, 0.0672, -0.1269);\n"
                + "gl_FragColor = vec4(c2, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new Px70Script on each call and always returns true.
        new Px70Script(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString() {
        return "HAVANA";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_px70);
    }
}
