/*
 * Applies a two-pass separable Gaussian blur in the GL preview, sampling along x on pass 1 and
 * along y on pass 2, by setting a texel offset, a half-kernel size and a symmetric weight table as
 * shader uniforms before each draw. setPassIndex unpacks a strength and a radius mode from its
 * argument, and getName resets all kernel state from them. While not blocked, onDrawStart
 * recomputes the weights every third call, with a sigma that grows over three stages, integrating
 * the Gaussian with Simpson's rule; otherwise it uploads the fixed figure table. The bitmap, byte
 * and allocation filters return null or false.
 */
package com.garrobex.camera.application.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.ui.viewfinder.GlUtil;

public class GaussianBlurEffect extends ShaderFilter {
    private int offsetLocation;
    /**
     * One texel step in texture coordinates, [1/width, 1/height], filled by onDimensionsChanged;
     * pass 1 uses the x step and pass 2 the y step.
     */
    private float offsetScale[] = new float[] {0.0f,0.0f};

    private int kernelSizeLocation;
    private int weightsLocation;

    /**
     * Half kernel used whenever the fixed table is chosen, with the centre weight at index 0, so
     * the shader reads indices 0 to 12.
     */
    private float figure[] = {
            0.041159f,
            0.041136f,
            0.041067f,
            0.040953f,
            0.040794f,
            0.040591f,
            0.040344f,
            0.040053f,
            0.039721f,
            0.039348f,
            0.038935f,
            0.038483f,
            0.037995f,
    };

    /**
     * Runtime half kernel with the centre at index 0; getName reallocates it only when it is too
     * short, so after a drop from 24 to 12 it keeps 25 entries and the shader reads just the first
     * 13.
     */
    private float weights[];

    /**
     * Taps on each side of the centre: 12 when strength is 1, otherwise 24, which is the most the
     * shader's 25-entry array can hold.
     */
    private int halfKernelSize = 24;
    private float strength = 1.0f;
    private float sigma;
    private float center;
    private int sampleCount;
    /**
     * Mode 1 starts sigma at radiusSmall and any other mode at radiusLarge; the mode also scales
     * how much sigma grows per stage, and mode 2 sets blocked after the last stage.
     */
    private int radiusMode = 1;
    private static float radiusSmall = 20.0f;
    private static float radiusLarge = 50.0f;
    private boolean ready = false;

    /**
     * Counts onDrawStart calls since the last getName; weights are recomputed when it is a
     * multiple of frameInterval.
     */
    private int frameCount;

    private int frameInterval;

    private int maxPass;

    /**
     * Growth stage from 0 to maxPass, separate from the packed value that setPassIndex receives as
     * its argument.
     */
    private int passIndex;

    public GaussianBlurEffect(Context context) {
        super(context);

        // Two draws per frame; onDrawStart picks the blur axis from passNumber 1 or 2.
        passCount = 2;
        enabled = true;
        strength = 1.0f;
        radiusMode = 1;
        halfKernelSize = 24;
        // Fills the weights array and kernel parameters so that the first draw already has valid
        // state.
        getName();
    }

    @Override
    public SceneMode getSettingValue() {
        return SceneMode.AUTO;
    }

    @Override
    public String getVertexShader() {
        return context.getString(R.string.gaussianBlurEffectLongName);
    }

    @Override
    public String getFragmentShader() {
        // The centre texel is weighted by weights[0], and each tap i from 1 to nHalfKernelSize is
        // read at both +i and -i offsets with weights[i], so the total weight is w0 plus twice the
        // rest; alpha is forced to 1.
        return "uniform vec2 offset;"
                + "uniform float weights[" + 25 + "];"
                + "uniform int nHalfKernelSize;"
                + "void main(void) {\n"
                + "vec4 sum = vec4( 0.0 );\n"
                + "sum += texture2D( texture, outTexCoords ) * weights[0];\n"
                + "for( int i=1; i <= nHalfKernelSize; i++){\n"
                + "sum += texture2D( texture, outTexCoords + float(i)*offset ) * weights[i];\n"
                + "sum += texture2D( texture, outTexCoords - float(i)*offset ) * weights[i];\n"
                + "}\n"
                + "gl_FragColor = vec4(sum.rgb, 1.0);\n"
                + "}\n\n";
    }

    /**
     * Inverse of the decoding in setPassIndex: packNibbles(1, 2) is 0x21 = 33, which decodes to
     * strength 1 and radius mode 2; a nibble0 above 15 spills into the upper nibble.
     */
    public static int packNibbles(int nibble0, int nibble1) {
        return (nibble1 << 4) | nibble0;
    }

    @Override
    protected void onProgramCreated(int program) {
        // Locations are looked up once per linked program and read by onDrawStart, so this has to
        // run before the first draw.
        offsetLocation = GLES20.glGetUniformLocation(program, "offset");
        weightsLocation = GLES20.glGetUniformLocation(program, "weights");
        kernelSizeLocation = GLES20.glGetUniformLocation(program, "nHalfKernelSize");
    }

    @Override
    protected void onDrawStart() {
        // With a width of 1920 the first pass steps 1/1920 along x; any passNumber other than 1 or
        // 2 gives a zero offset, so every tap reads the same texel.
        float offX = (passNumber == 1)?offsetScale[0]:0.f;
        float offY = (passNumber == 2)?offsetScale[1]:0.f;
        GLES20.glUniform2f(offsetLocation, offX, offY);
        GlUtil.checkGlError("GAUSSIAN_BLUR", "glUniform2f offset");

        // The fixed table is a whole half kernel of figure.length weights.
        boolean fixedTable = isBlocked() || frameInterval <= 0;
        GLES20.glUniform1i(kernelSizeLocation, fixedTable ? figure.length - 1 : halfKernelSize);
        GlUtil.checkGlError("GAUSSIAN_BLUR", "glUniform1i nHalfKernelSize");

        if (fixedTable) {
            GLES20.glUniform1fv(weightsLocation, figure.length, figure, 0);
            GlUtil.checkGlError("GAUSSIAN_BLUR", "glUniform1fv weights");
        } else {
            // Recompute the weights every few frames, growing the blur until the last pass
            if (frameCount % frameInterval == 0) {
                // Radius mode 1 starts from sigma 20 and computes 20, 35 and 50 on calls 0, 3 and
                // 6, then keeps recomputing with 50 because passIndex stays at maxPass; mode 2
                // gives 50, 80 and 110 and sets blocked on the third computation.
                float s = sigma + passIndex * radiusMode * 15.0f;
                // A degree of 2h+1 makes the kernel write indices 0 to h, e.g. 0 to 24 when h is
                // 24.
                computeGaussianWeights(s, halfKernelSize*2+1, center, weights);
                if (passIndex >= maxPass) {
                    if (radiusMode == 2)
                        blocked = true;
                    passIndex = maxPass;
                } else {
                    passIndex++;
                }
            }

            GLES20.glUniform1fv(weightsLocation, weights.length, weights, 0);
            GlUtil.checkGlError("GAUSSIAN_BLUR", "glUniform1fv weights");
        }
        // Counts calls rather than frames, so with two passes both passes advance the counter.
        frameCount++;
    }

    @Override
    protected void onDimensionsChanged() {
        // A zero width or height gives Infinity under float division rather than an exception.
        float invWidth = 1.f / width;
        float invHeight = 1.f / height;
        offsetScale[0] = invWidth;
        offsetScale[1] = invHeight;
    }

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
        return false;
    }

    @Override
    public String toString() {
        return "GAUSSIAN_BLUR";
    }

    @Override
    public void setPassIndex(int passIndex) {
        super.setPassIndex(passIndex);

        // Low nibble holds the strength, the next nibble the radius mode
        int str = passIndex & 0x0000000f;
        int rad = (passIndex >> 4) & 0x0000000f;
        // The decoded int is compared against the float strength; any change reruns getName, which
        // restarts the growth stages and clears blocked. Bits above the low byte are ignored here
        // but still reach super.setPassIndex.
        if (str != strength || rad != radiusMode) {
            strength = str;
            radiusMode = rad;
            getName();
        }
    }

    @Override
    public void onInit() {
        // Resets the kernel, frame counter, growth stage and blocked flag to their starting
        // values.
        getName();
    }

    private void getName() {
        // Any strength other than exactly 1, including 0, selects the wider 24-tap half kernel.
        halfKernelSize = strength == 1.0f ? 12 : 24;

        if (weights == null || weights.length < halfKernelSize + 1) {
            weights = new float[halfKernelSize + 1];
        }

        switch (radiusMode) {
            case 1: sigma = radiusSmall; break;
            default:  sigma = radiusLarge; break;
        }

        center = 0.0f;
        // Sample budget spread across the kernel; computeGaussianKernel turns it into the number
        // of Simpson points per tap.
        sampleCount = 1000;

        frameCount = 0;

        // Recompute on every third onDrawStart call, over stages 0, 1 and 2.
        frameInterval = 3;
        maxPass = 2;

        passIndex = 0;
        // Clearing blocked lets onDrawStart go back to computed weights after a setting change.
        blocked = false;
    }
    void computeGaussianWeights(float sd, int degree, float center, float[] weights) {
        computeGaussianKernel(sd, degree, center, sampleCount, weights);
    }

    void computeGaussianKernel(float sd, int degree, float center, int sampleCount, float[] weights) {
        // For degree 49 the ratio is about 20.41, which truncates to 20 and is then bumped to 21;
        // for degree 25 the ratio is exactly 40, nextUp stays just above it, and the result
        // becomes 41. An odd count is what integrateSimpson needs.
        float ratio = (float) sampleCount / degree;
        int numSubintervals = (int) Math.nextUp(ratio);
        // Adjust number of sample points to be an odd number
        if (numSubintervals % 2 == 0) {
            numSubintervals++;
        }
        float[] samples = new float[numSubintervals];
        float sum = 0;
        int weightOffset = 0;
        // Tap i covers the unit cell from i-0.5 to i+0.5, so its weight is the Gaussian integrated
        // over that cell.
        for (int interval = 0; interval <= degree / 2; interval++) {
            sampleGaussian(interval - 0.5f, interval + 0.5f, sd, center, numSubintervals, samples);
            weights[weightOffset + interval] = integrateSimpson(interval - 0.5f, interval + 0.5f,
                    samples, numSubintervals);
            sum += weights[weightOffset + interval];
        }
        // Normalize over the symmetric kernel, counting the center weight once
        float sumTotalWeight = 2*sum - weights[weightOffset + 0];
        for (int interval = 0; interval <= degree / 2; interval++) {
            weights[weightOffset + interval] = (weights[weightOffset + interval] / sumTotalWeight);
        }
    }

    void sampleGaussian(float start, float end, float sd, float center, int numSamples, float[] samples) {
        if (samples != null) {
            // Both endpoints are sampled, so 21 samples over a unit cell are spaced 0.05 apart;
            // numSamples must be at least 2.
            float delta = (end - start) / (numSamples - 1);
            for (int index = 0; index < numSamples; index++) {
                float x = index * delta + start;
                samples[index] = gaussianValue(sd, x, center);
            }
        }
    }

    float integrateSimpson(float start, float end, float[] samples, int numIntervals) {
        // Composite Simpson's rule: the end samples weigh 1, odd-index samples 4 and even interior
        // samples 2, all scaled by h/3, where h is 0.05 for 21 samples.
        float sum = samples[numIntervals - 1] + samples[0];
        for (int index = 1; index < numIntervals - 1; index++) {
            if (index % 2 == 0) {
                sum += 2 * samples[index];
            } else {
                sum += 4 * samples[index];
            }
        }
        return (end - start) / (numIntervals - 1) * sum / 3;
    }

    float gaussianValue(float sd, float x, float center) {
        // Zero-mean normal density with standard deviation sd, evaluated at x; its peak for sd 20
        // is about 0.01995.
        return (float) ((float) (1.0 / (Math.sqrt(2 * Math.PI) * sd)) * Math.exp(-(x * x) / (2.0 * sd * sd)));
    }
}
