/*
 * Defines a tinted monochrome effect in two forms: GLSL fragment shader source, and a script pass
 * that the base class runs in place on a RenderScript allocation. In the shader, a gray level
 * taken from the red channel is tinted toward one colour in the shadows and another in the
 * highlights.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.HazeScript;
import com.garrobex.camera.R;

public class HazeEffect extends RenderScriptEffect {
    public HazeEffect(Context context) {
        super(context);
    }

        @Override
    public String getVertexShader() {
        return context.getString(R.string.bw093EffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // Dark pixels are pulled toward (0.255, 0.255, 0) in proportion to 1 - red, so red 0 gives
        // exactly that colour. Closeness to white then feeds a smoothstep from 0.4 to 2.5. Since
        // diff never exceeds 1, the factor peaks near 0.2: red 1 gives c2 as white and c3 of about
        // (1, 1, 0.80).
        return "\n" +
               "void main(void) {\n" +
               "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
               "vec3 grays = vec3(dot(c1, vec3(1.0, 0, 0)));\n" +
               "float diff = 1.0 - grays.r;\n" +
               "vec3 c2 = mix(grays, vec3(0.255, 0.255, 0), diff);\n" +
               "diff = length(c2 - vec3(1.0));\n" +
               "diff /= length(vec3(1.0));\n" +
               "diff = 1.0 - diff;\n" +
               "float factor = smoothstep(0.4, 2.5, diff);\n" +
               "vec3 c3 = mix(c2, vec3(1.0, 1.0, 0), factor);\n" +
               "gl_FragColor = vec4(c3, 1.0);\n" +
               "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation inputAllocation,
                                    Allocation outputAllocation,
                                    RenderScript renderScript,
                                    int w,
                                    int h) {
        HazeScript script = new HazeScript(renderScript);
        script.apply(inputAllocation, outputAllocation);
        return true;
    }

    @Override
    public String toString() {
        return "HAZE";
    }
    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_bw093);
    }
}
