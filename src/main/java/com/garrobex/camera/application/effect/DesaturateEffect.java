/*
 * Produces a desaturation effect whose strength is the amount given to the constructor, applied
 * both by a GLSL fragment shader and by a RenderScript pass. For the shader, onProgramCreated
 * looks up the amount uniform in the linked program and onDrawStart uploads the value before
 * drawing. The location therefore has to be fetched before the first draw. filterAllocation hands
 * the same value to the script.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.DesaturateScript;
import com.garrobex.camera.R;
import com.garrobex.camera.ui.viewfinder.GlUtil;

public class DesaturateEffect extends RenderScriptEffect {
    /**
     * Blend weight back toward the original colour: 0 yields pure gray, 1 leaves the pixel
     * unchanged, and values above 1 push colours away from gray. The 1.0f initializer is replaced
     * by the sole constructor.
     */
    private float amount = 1.0f;
    private int uniformLocation;

    public DesaturateEffect(Context context, float amount) {
        super(context);
        this.amount = amount;
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.desaturateEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // The weights square to 0.299, 0.587 and 0.114, so gray is sqrt(0.299r² + 0.587g² +
        // 0.114b²). White gives about 1.0 and black gives 0.
        return "uniform float amount;\n" +
                "void main(void) {\n" +
                "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
                "vec3 hsp = vec3(0.547, 0.766, 0.338);\n" +
                "vec3 premult = c1 * hsp;\n" +
                "float gray = length(premult);\n" +
                "vec3 grays = vec3(gray);\n" +
                "vec3 sat = grays + (c1 - grays) * amount;\n" +
                "gl_FragColor = vec4(sat, 1.0);\n" +
                "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation inputAllocation,
                                    Allocation outputAllocation,
                                    RenderScript renderScript,
                                    int w,
                                    int h) {
        DesaturateScript filter = new DesaturateScript(renderScript);
        filter.setAmount(amount);
        filter.apply(inputAllocation, outputAllocation);
        return true;
    }

    @Override
    public String toString() {
        return "CALM";
    }

    @Override
    protected void onProgramCreated(int program) {
        uniformLocation = GLES20.glGetUniformLocation(program, "amount");
    }

    @Override
    protected void onDrawStart() {
        GLES20.glUniform1f(uniformLocation, amount);
        GlUtil.checkGlError("CALM", "glUniform1f amount");
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_desaturate);
    }
}
