/*
 * Base for image filters that render with an OpenGL ES 2.0 program and can also process bitmaps,
 * raw bytes or RenderScript allocations. initProgram compiles the subclass fragment shader after a
 * caller prefix, links it with a supplied vertex shader and caches uniform and attribute
 * locations. draw then binds the program, uploads the matrix, texture unit, pass number and
 * pregain, and hands the attribute locations to PreviewState. setMatrix and onSizeChanged supply
 * the matrix and texture unit that draw uses, and release drops the program; subclasses extend the
 * behaviour through the empty hooks.
 */
package com.garrobex.camera.application.option;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.ui.viewfinder.GlUtil;
import com.garrobex.camera.ui.viewfinder.PreviewState;

import java.util.Arrays;

public abstract class ShaderFilter implements ValueId {
    /**
     * Returned by getPasses; the default is a single pass.
     */
    protected int passCount = 1;
    protected int passNumber;
    protected int passUniform;
    protected boolean enabled = false;
    protected int width;
    protected int height;
    protected int passIndex = 0;
    protected boolean blocked = false;
    /**
     * Copied on set, so later changes to the caller's array do not reach the upload in draw.
     */
    private float[] matrix;
    private int textureUnit;
    private int pregainLocation;
    private int mvpLocation;
    private int textureLocation;
    private int positionLocation;
    private int texCoordsLocation;
    private float pregain = 1.0f;
    protected final float maxPregain = 4.0f;
    /**
     * setPregain keeps pregain between these bounds, 1/16 and 4.
     */
    protected final float minPregain = 0.0625f;  //1/16
    protected final Context context;
    private int program;
    private int value;

    protected ShaderFilter() {
        // Filters built with this constructor have no Context.
        this.context = null;
        this.passIndex = 0;
        this.blocked = false;
    }

    protected ShaderFilter(Context context) {
        this.context = context;
        this.passIndex = 0;
        this.blocked = false;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    public abstract String getVertexShader();
    public abstract String getFragmentShader();

    public abstract Bitmap filter(Bitmap input);

    public abstract Bitmap filterBytes(byte[] data);

    public abstract boolean filterAllocation(Allocation input, Allocation output, RenderScript rs, int width, int height);

    /**
     * Compiles shaderPrefix followed by getFragmentShader() and links it with the given vertex
     * shader. Returns false when the fragment shader does not compile or the program does not
     * link.
     */
    public boolean initProgram(int vertexShader, String shaderPrefix) {
        String id = getName();
        // The prefix is placed before the fragment source, and the two are compiled as one string.
        shaderPrefix += getFragmentShader();
        int fragment = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, shaderPrefix, id);
        // On a compile failure nothing is linked and program keeps its previous value.
        if (fragment == 0) return false;

        program = GlUtil.linkProgram(vertexShader, fragment, id);
        if (program != 0) {
            // Names absent from the program give location -1, and GL silently ignores uniform
            // uploads to -1, so a shader need not declare every one of these.
            mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            textureLocation = GLES20.glGetUniformLocation(program, "texture");
            passUniform = GLES20.glGetUniformLocation(program, "pass");
            pregainLocation = GLES20.glGetUniformLocation(program, "pregain");
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordsLocation = GLES20.glGetAttribLocation(program, "texCoords");

            // Subclasses can fetch their own uniform locations here while the new program id is at
            // hand.
            onProgramCreated(program);
        }

        // Deleted whether or not linking succeeded; once attached, GL keeps the shader until the
        // program itself is deleted. The vertex shader remains the caller's to delete.
        GLES20.glDeleteShader(fragment);

        return program != 0;
    }

    protected void onProgramCreated(int program) {

    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Zeroing makes draw a no-op, and a second release call does nothing.
            program = 0;
        }
    }

    private String getName() {
        return this.toString();
    }

    public void draw(PreviewState state) {
        if (program != 0) {
            String id = getName();

            GLES20.glUseProgram(program);
            GlUtil.checkGlError(id, "glUseProgram");

            // Copy the model / view / projection matrix over.
            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, matrix, 0);
            GlUtil.checkGlError(id, "glUniformMatrix4fv");

            // Bind the texture sampler to the texture unit.
            GLES20.glUniform1i(textureLocation, textureUnit);
            GlUtil.checkGlError(id, "glUniform1i texture location");

            // Copy the pass number over
            GLES20.glUniform1i(passUniform, passNumber);
            GlUtil.checkGlError(id, "glUniform1i pass number");

            // Base uniforms are set before onDrawStart, so subclasses upload theirs while this
            // program is current.
            setPregainUniform();

            onDrawStart();

            // Hand the attribute locations over to the preview state.
            state.setAttributeLocations(positionLocation, texCoordsLocation);
        }
    }

    protected void onDrawStart() {

    }

    protected void setPregainUniform() {
        String id = getName();
        GLES20.glUniform1f(pregainLocation, pregain);
        GlUtil.checkGlError(id, "glUniform1f pregain");
    }

    public void onInit() {

    }

    public void setMatrix(float[] matrix) {
        this.matrix = Arrays.copyOf(matrix, matrix.length);
    }

    public void onSizeChanged(int unit, int width, int height) {
        textureUnit = unit;
        // The texture unit is always updated, but onDimensionsChanged fires only on a real change;
        // both fields start at 0, so the first non-zero size triggers it, while a repeat of
        // 1920x1080 does not.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            onDimensionsChanged();
        }
    }

    protected void onDimensionsChanged() {
    }

    public void setPassNumber(int passNumber) {
        this.passNumber = passNumber;
    }

    public int getPasses() {
        return passCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract SceneMode getSettingValue();

    public void setPassIndex(int passIndex) {
        this.passIndex = passIndex;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setPregain(double pregain) {
        // Clamps to the range: 8.0 becomes 4.0 on this line, 0.01 becomes 0.0625 on the next, and
        // 1.5 passes through as 1.5f.
        this.pregain = pregain > maxPregain ? maxPregain : (float)pregain;
        this.pregain = pregain < minPregain ? minPregain : this.pregain;
    }

    public double getPregain() {
        return pregain;
    }

    public Drawable getDrawable() {
        return null;
    }

    public long getDuration() {
        return 0;
    }
}
