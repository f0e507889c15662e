/*
 * Defines the pass-through effect labelled "NONE". Its fragment shader outputs the texture colour
 * scaled by pregain with alpha 1, it reports SceneMode.AUTO, and its bitmap, byte and allocation
 * filters do no work.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.model.SceneMode;

public class NormalEffect extends ShaderFilter {

    public NormalEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.normalEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // Only pregain changes the colour; with pregain 1 each pixel keeps its RGB and becomes
        // fully opaque.
        return "\n"
                + "void main(void) {\n"
                + "vec3 c1 = texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "gl_FragColor = vec4(c1, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public SceneMode getSettingValue() {
        return SceneMode.AUTO;
    }

    /**
     * Returns null for both byte and bitmap input, so no image is produced on these paths.
     */
    @Override
    public Bitmap filterBytes(byte[] data) {
        return null;
    }

    @Override
    public Bitmap filter(Bitmap bitmap) {
        return null;
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Leaves result untouched and returns false.
        return false;
    }

    @Override
    public String toString() {
        return "NONE";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_normal);
    }
}
