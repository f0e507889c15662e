/*
 * Supplies one colour effect in two forms used through its base class: GLSL fragment shader
 * source, and a script pass over RenderScript allocations that RenderScriptEffect runs on stills.
 * The shader shifts each pixel's colour. It then blends pixels whose shifted colour lies near zero
 * toward (0.5882, 0, 1.0), and pixels near white toward (0, 0.5882, 1.0).
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.AgapanthaScript;
import com.garrobex.camera.R;

public class AgapanthaEffect extends RenderScriptEffect {
    public AgapanthaEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.agapanthaEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // Dividing by 1.7320, about the square root of 3, keeps diff at or below 1, so with
        // smoothstep's upper edge at 1.5 the blend factor peaks near 0.62. Example: black shifts
        // to (-0.066, -0.063, 0.307), with length 0.32, diff 0.815 and factor about 0.39.
        return "\n" +
               "void main(void) {\n" +
               "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
               "c1 += vec3(-0.06569, -0.06333, 0.30667);\n" +
               "float diff = 1.0f - length(c1) / 1.7320f;\n" +
               "float factor = smoothstep(0.3f, 1.5f, diff);\n" +
               "c1 = mix(c1, vec3(0.5882, 0, 1.0), factor);\n" +
               "diff = 1.0 - length(c1 - vec3(1.0)) / 1.7320f;\n" +
               "factor = smoothstep(0.3f, 1.5f, diff);\n" +
               "c1 = mix(c1, vec3(0, 0.5882, 1.0), factor);\n" +
               "gl_FragColor = vec4(c1, 1.0);\n" +
               "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation inputAllocation,
                                    Allocation outputAllocation,
                                    RenderScript renderScript,
                                    int w,
                                    int h) {
        AgapanthaScript filter = new AgapanthaScript(renderScript);
        filter.apply(inputAllocation, outputAllocation);
        return true;
    }

    @Override
    public String toString() {
        return "NESSA";
    }
    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_agapantha);
    }
}
