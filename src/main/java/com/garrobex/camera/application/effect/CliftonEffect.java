/*
 * Defines a colour effect as GLSL fragment shader source and as a script pass over RenderScript
 * allocations that the base class runs. The shader lowers contrast and converts to hue, saturation
 * and lightness with its helper functions. It raises saturation and lightness, converts back and
 * adds a fixed colour shift. toString gives the effect's label and getDrawable its icon.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.CliftonScript;
import com.garrobex.camera.R;

public class CliftonEffect extends RenderScriptEffect {
    public CliftonEffect(Context context) {
        super(context);
    }

        @Override
    public String getVertexShader() {
        return context.getString(R.string.cliftonEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // epsilon keeps hue and saturation finite when chroma is 0, as for any gray pixel, and
        // when lightness is 0 or 1. The contrast step maps 0..1 onto 0.25..0.75, so 0.9 becomes
        // 0.7, and the min only acts on channels that pregain pushed above 1.5. Saturation is
        // multiplied by 1.7 and lightness by 1.35, both clamped to 0..1, so a lightness of 0.5
        // becomes 0.675. The final offset is added after conversion and is not clamped.
        return "float epsilon = 1e-10;\n" +
                "vec3 rgb2hcv(vec3 rgbColor) {\n" +
                "vec4 P = (rgbColor.g < rgbColor.b) ? vec4(rgbColor.bg, -1.0, 2.0/3.0) : vec4(rgbColor.gb, 0.0, -1.0/3.0);\n" +
                "vec4 Q = (rgbColor.r < P.x) ? vec4(P.xyw, rgbColor.r) : vec4(rgbColor.r, P.yzx);\n" +
                "float chroma = Q.x - min(Q.w, Q.y);\n" +
                "float hue = abs((Q.w - Q.y) / (6.0 * chroma + epsilon) + Q.z);\n" +
                "return vec3(hue, chroma, Q.x);\n" +
                "}\n\n" +

                "vec3 rgb2hsl(vec3 rgbColor) {\n" +
                "vec3 hcvColor = rgb2hcv(rgbColor);\n" +
                "float L = hcvColor.z - hcvColor.y * 0.5;\n" +
                "float S = hcvColor.y / (1.0 - abs(L * 2.0 - 1.0) + epsilon);\n" +
                "return vec3(hcvColor.x, S, L);\n" +
                "}\n\n" +

                "vec3 hue2rgb(float hue) {\n" +
                "float red = abs(hue * 6.0 - 3.0) - 1.0;\n" +
                "float green = 2.0 - abs(hue * 6.0 - 2.0);\n" +
                "float blue = 2.0 - abs(hue * 6.0 - 4.0);\n" +
                "return clamp(vec3(red, green, blue), 0.0, 1.0);\n" +
                "}\n\n" +

                "vec3 hsl2rgb(vec3 hslColor) {\n" +
                "vec3 rgbColor = hue2rgb(hslColor.x);\n" +
                "float c = (1.0 - abs(2.0 * hslColor.z - 1.0)) * hslColor.y;\n" +
                "return (rgbColor - 0.5) * c + hslColor.z;\n" +
                "}\n\n" +

                "void main(void) {\n" +
                "vec3 c1 =  texture2D(texture, outTexCoords.xy).rgb * pregain;\n" +
                "vec3 contrasted = ((c1 - vec3(0.5)) * 0.5) + vec3(0.5);\n" +
                "c1 = min(contrasted, vec3(1.0));\n" +
                "vec3 hslColor = rgb2hsl(c1);\n" +
                "hslColor.yz *= vec2(1.7, 1.35);\n" +
                "hslColor.yz = clamp(hslColor.yz, 0.0, 1.0);\n" +
                "c1 = hsl2rgb(hslColor);\n" +
                "c1 += vec3(-0.15686, 0.04314, 0.16814);\n" +
                "gl_FragColor = vec4(c1, 1.0);\n" +
                "}\n\n";
    }

    @Override
    public boolean filterAllocation(Allocation inputAllocation,
                                    Allocation outputAllocation,
                                    RenderScript renderScript,
                                    int w,
                                    int h) {
        // RenderScriptEffect passes the same allocation as input and output, so the script runs in
        // place.
        CliftonScript script = new CliftonScript(renderScript);
        script.apply(inputAllocation, outputAllocation);
        return true;
    }

    @Override
    public String toString() {
        return "VANDE";
    }
    @Override
    public Drawable getDrawable() {
        return context.getDrawable(R.drawable.lighthouse2_clifton);
    }
}
