/*
 * Applies a colour effect labelled "VEIGH", through a GLSL fragment shader or through ProteaScript
 * run over an allocation. The shader halves contrast around 0.5, converts the colour to hue,
 * saturation and lightness, boosts saturation by 1.7 and lightness by 1.35, clamps them to [0, 1],
 * converts back to RGB and adds a red-plus, blue-minus offset. Its helper functions are written in
 * the shader source ahead of main.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.ProteaScript;
import com.garrobex.camera.R;

public class ProteaEffect extends RenderScriptEffect {
    public ProteaEffect(Context context) {
        super(context);
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.proteaEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // rgb2hcv orders the channels with two comparisons to get the maximum, the chroma (maximum
        // minus minimum) and the hue; rgb2hsl derives lightness as max minus half the chroma.
        // epsilon keeps the divisions finite for gray pixels, where chroma is 0, and at lightness
        // 0 or 1. For mid-gray 0.5, saturation stays 0 and lightness grows to 0.675, so the output
        // is about (0.793, 0.593, 0.518).
        return "" 
                + "float epsilon = 1e-10;\n"
                + "vec3 rgb2hcv(vec3 rgbColor) {\n"
                + "vec4 P = (rgbColor.g < rgbColor.b) ? vec4(rgbColor.bg, -1.0, 2.0/3.0) : vec4(rgbColor.gb, 0.0, -1.0/3.0);\n"
                + "vec4 Q = (rgbColor.r < P.x) ? vec4(P.xyw, rgbColor.r) : vec4(rgbColor.r, P.yzx);\n"
                + "float chroma = Q.x - min(Q.w, Q.y);\n"
                + "float hue = abs((Q.w - Q.y) / (6.0 * chroma + epsilon) + Q.z);\n"
                + "return vec3(hue, chroma, Q.x);\n"
                + "}\n\n"
                + "vec3 rgb2hsl(vec3 rgbColor) {\n"
                + "vec3 hcvColor = rgb2hcv(rgbColor);\n"
                + "float L = hcvColor.z - hcvColor.y * 0.5;\n"
                + "float S = hcvColor.y / (1.0 - abs(L * 2.0 - 1.0) + epsilon);\n"
                + "return vec3(hcvColor.x, S, L);\n"
                + "}\n\n"
                + "vec3 hue2rgb(float hue) {\n"
                + "float red = abs(hue * 6.0 - 3.0) - 1.0;\n"
                + "float green = 2.0 - abs(hue * 6.0 - 2.0);\n"
                + "float blue = 2.0 - abs(hue * 6.0 - 4.0);\n"
                + "return clamp(vec3(red, green, blue), 0.0, 1.0);\n"
                + "}\n\n"
                + "vec3 hsl2rgb(vec3 hslColor) {\n"
                + "vec3 rgbColor = hue2rgb(hslColor.x);\n"
                + "float c = (1.0 - abs(2.0 * hslColor.z - 1.0)) * hslColor.y;\n"
                + "return (rgbColor - 0.5) * c + hslColor.z;\n"
                + "}\n\n"
                + "void main(void) {\n"
                + "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n"
                + "vec3 contrasted = ((c1 - vec3(0.5)) * 0.5) + vec3(0.5);\n"
                + "c1 = min(contrasted, vec3(1.0));\n"
                + "vec3 hslColor = rgb2hsl(c1);\n"
                + "hslColor.yz *= vec2(1.7, 1.35);\n"
                + "hslColor.yz = clamp(hslColor.yz, 0.0, 1.0);\n"
                + "c1 = hsl2rgb(hslColor);\n"
                + "c1 += vec3(0.11814, -0.081863, -0.15686);\n"
                + "gl_FragColor = vec4(c1, 1.0);\n"
                + "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation alloc, Allocation result, RenderScript rs, int width, int height) {
        // Builds a new ProteaScript on each call and always returns true.
        new ProteaScript(rs).apply(alloc, result);
        return true;
    }

    @Override
    public String toString(){
        return "VEIGH";
    }

    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_protea);
    }
}
