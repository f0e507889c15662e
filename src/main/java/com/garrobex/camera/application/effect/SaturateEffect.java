/*
 * Scales colour saturation by a fixed amount given at construction, labelled "VIVID". The GPU path
 * sends amount as a shader uniform before each draw; the allocation path passes it to
 * SaturateScript. Both paths read the same field.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.R;
import com.garrobex.camera.SaturateScript;
import com.garrobex.camera.ui.viewfinder.GlUtil;

public class SaturateEffect extends RenderScriptEffect {
    /**
     * The factor applied to each pixel's distance from its gray: 0 gives gray, 1 leaves the colour
     * unchanged, and values above 1 push it further from gray.
     */
    private float amount = 1.0f;
    private int saturateLocation;

    public SaturateEffect(Context context, float amount) {
        super(context);
        this.amount = amount;
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.saturateEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // The gray is the length of the colour scaled by (0.547, 0.766, 0.338). With amount 0.5, a
        // pixel whose gray is 0.4 and red 0.8 gets red 0.4 + 0.4 × 0.5 = 0.6.
        return "uniform float amount;\n" 
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "vec3 hsp = vec3(0.547, 0.766, 0.338);\n"
                + "vec3 premult = c1 * hsp;\n"
                + "float gray = length(premult);\n"
                + "vec3 grays = vec3(gray);\n"
                + "vec3 sat = grays + (c1 - grays) * amount;\n"
                + "gl_FragColor = vec4(sat, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new script on each call and sets the amount before apply, so the result uses
        // the current field value; the method always returns true.
        SaturateScript ss = new SaturateScript(rs);
        ss.setAmount(amount);
        ss.apply(alloc, result);
        return true;
    }

    @Override
    public String toString(){
        return "VIVID";
    }

    @Override
    protected void onProgramCreated(int program) {
        // The location is looked up once per linked program and must be ready before onDrawStart
        // sets the uniform.
        saturateLocation = GLES20.glGetUniformLocation(program, "amount");
    }

    @Override
    protected void onDrawStart() {
        // Runs before every draw, so each frame uploads the amount field.
        GLES20.glUniform1f(saturateLocation, amount);
        GlUtil.checkGlError("VIVID", "glUniform1f amount");
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_saturate);
    }
}
