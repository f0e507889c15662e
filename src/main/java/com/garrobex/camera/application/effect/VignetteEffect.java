/*
 * Darkens an image toward its edges, either in the GL preview through a fragment shader or in
 * RenderScript through VignetteScript. The radius and amount given to the constructor feed both
 * paths. onProgramCreated caches the uniform locations and onDrawStart uploads the values into
 * them, so onDrawStart depends on onProgramCreated having run for the current program. Only the
 * RenderScript path receives the frame width and height.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.R;
import com.garrobex.camera.VignetteScript;
import com.garrobex.camera.ui.viewfinder.GlUtil;

public class VignetteEffect extends RenderScriptEffect {

    /**
     * Shape value used both as a smoothstep edge (times 0.799) and as part of the distance scale;
     * the constructor overrides this initial value.
     */
    private float radius = 0.4f;

    private int radiusLocation;

    /**
     * Added to radius to scale the distance from the texture center before smoothstep.
     */
    private float amount = 0.4f;

    private int amountLocation;

    public VignetteEffect(Context context, float radius, float amount) {
        super(context);
        this.radius = radius;
        this.amount = amount;
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.vignetteEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // The color is clamped to 0..1 after pregain, then multiplied by a smoothstep factor taken
        // on the distance from the texture center, scaled by amount + radius. With radius 0.4 and
        // amount 0.4, a corner at distance about 0.707 gives a scaled input of about 0.57, against
        // edges of 0.8 and 0.4 * 0.799 ≈ 0.32.
        return "uniform float amount;\n" +
                "uniform float radius;\n" +
                "void main(void) {\n" +
                "vec3 color =  clamp(texture2D(texture, outTexCoords.xy).rgb * pregain, 0.0, 1.0);\n" +
                "float dist = distance(outTexCoords, vec2(0.5));\n" +
                "color *= smoothstep(0.8, radius * 0.799, dist * (amount + radius));\n" +
                "gl_FragColor = vec4(color, 1.0);\n" +
                "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation input, Allocation output, RenderScript rs, int width, int height) {
        // A new script is created per call and receives the frame width and height along with the
        // two shape values; the result is always true.
        VignetteScript vignetteScript = new VignetteScript(rs);
        vignetteScript.setAmount(amount);
        vignetteScript.setRadius(radius);
        vignetteScript.setWidth(width);
        vignetteScript.setHeight(height);
        vignetteScript.filter(input, output);
        return true;
    }

    @Override
    public String toString() {
        return "VIGNETTE";
    }

    @Override
    protected void onProgramCreated(int program) {
        amountLocation = GLES20.glGetUniformLocation(program, "amount");
        radiusLocation = GLES20.glGetUniformLocation(program, "radius");
    }

    @Override
    protected void onDrawStart() {
        GLES20.glUniform1f(amountLocation, amount);
        GlUtil.checkGlError("VIGNETTE", "glUniform1f amount");
        GLES20.glUniform1f(radiusLocation, radius);
        GlUtil.checkGlError("VIGNETTE", "glUniform1f radius");
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_vignette);
    }
}
