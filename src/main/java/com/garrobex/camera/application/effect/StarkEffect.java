/*
 * Applies a saturation and contrast boost along two paths: a GLSL fragment shader for the GL
 * preview and a RenderScript ColorAdjustScript for allocations. Both paths use the same two
 * values, which are set at construction. onProgramCreated looks up the two uniform locations once
 * a program is linked. onDrawStart then pushes the current contrast and saturation into those
 * locations, so it must run after onProgramCreated on the same program.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.ColorAdjustScript;
import com.garrobex.camera.R;
import com.garrobex.camera.ui.viewfinder.GlUtil;

/**
 * Effect that adjusts contrast and saturation.
 */
public class StarkEffect extends RenderScriptEffect {

    /**
     * Factor that stretches each channel away from mid-gray 0.5 in both the shader and the script;
     * the constructor replaces this initial value.
     */
    private float contrast = 1.5f;

    private int contrastLocation;

    /**
     * Factor that scales each channel's distance from its computed gray; 1.0 leaves the color
     * unchanged and 0.0 gives pure gray.
     */
    private float saturation = 1.3f;

    private int saturationLocation;

    public StarkEffect(Context context, float contrast, float saturation) {
        super(context);
        this.contrast = contrast;
        this.saturation = saturation;
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.starkEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // Gray is the length of the pregain-scaled color weighted per channel. Saturation then
        // scales each channel's distance from that gray, and contrast scales the distance from
        // 0.5. For example, a saturated channel of 0.7 with contrast 1.5 becomes (0.7 - 0.5) * 1.5
        // + 0.5 = 0.8. Alpha is forced to 1.0, and c2 is not clamped in the shader.
        String fragmentShaderString = "uniform float contrast;\n" +
                "uniform float saturation;\n" +
                "void main(void) {\n" +
                "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
                "vec3 hsp = vec3(0.547, 0.766, 0.338);\n" +
                "vec3 premult = c1 * hsp;\n" +
                "float gray = length(premult);\n" +
                "vec3 grays = vec3(gray);\n" +
                "vec3 sat = grays + (c1 - grays) * saturation;\n" +
                "vec3 c2 = ((sat - vec3(0.5)) * contrast) + vec3(0.5);\n" +
                "gl_FragColor = vec4(c2, 1.0);\n" +
                "}\n\n";
        return fragmentShaderString;
    }

    @Override
    public boolean filterAllocation(Allocation input, Allocation output, RenderScript rs, int width, int height) {
        // A new script is built on every call with the current contrast and saturation, and the
        // method always reports success.
        ColorAdjustScript colorAdjustScript = new ColorAdjustScript(rs);
        colorAdjustScript.setContrast(contrast);
        colorAdjustScript.setSaturation(saturation);
        colorAdjustScript.filter(input, output);
        return true;
    }

    @Override
    public String toString() {
        return "IMPACT";
    }

    @Override
    protected void onProgramCreated(int program) {
        // A location is -1 if the uniform is not active in the linked program; onDrawStart reads
        // these two fields.
        contrastLocation = GLES20.glGetUniformLocation(program, "contrast");
        saturationLocation = GLES20.glGetUniformLocation(program, "saturation");
    }

    @Override
    protected void onDrawStart() {
        GLES20.glUniform1f(contrastLocation, contrast);
        GlUtil.checkGlError("IMPACT", "glUniform1f contrast");
        GLES20.glUniform1f(saturationLocation, saturation);
        GlUtil.checkGlError("IMPACT", "glUniform1f saturation");
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_stark);
    }
}
