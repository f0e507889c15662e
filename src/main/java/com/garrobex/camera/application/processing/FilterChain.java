/*
 * Holds the ordered shader filters for preview and capture and a second list of post-processing
 * filters, each numbered by its position. createFilters fills both lists and must run before the
 * lookups, since they fall back to list entries. compileShaders needs a current GL context on the
 * calling thread and builds each filter's program from two shared vertex shaders; releaseFilters
 * frees them. getFilter, setFilterParameter and getFilterValue map an index to a filter, falling
 * back to the NormalEffect for out-of-range ids.
 */
package com.garrobex.camera.application.processing;

import android.content.Context;
import android.opengl.GLES20;

import com.garrobex.camera.application.effect.AgapanthaEffect;
import com.garrobex.camera.application.effect.CliftonEffect;
import com.garrobex.camera.application.effect.DesaturateEffect;
import com.garrobex.camera.application.effect.FreezeEffect;
import com.garrobex.camera.application.effect.FreshenEffect;
import com.garrobex.camera.application.effect.GaussianBlurEffect;
import com.garrobex.camera.application.effect.GildEffect;
import com.garrobex.camera.application.effect.HazeEffect;
import com.garrobex.camera.application.effect.InfraredEffect;
import com.garrobex.camera.application.effect.MemoriesEffect;
import com.garrobex.camera.application.effect.NegativeEffect;
import com.garrobex.camera.application.effect.NormalEffect;
import com.garrobex.camera.application.effect.Portra160Effect;
import com.garrobex.camera.application.effect.Px70Effect;
import com.garrobex.camera.application.effect.ProteaEffect;
import com.garrobex.camera.application.effect.RougeEffect;
import com.garrobex.camera.application.effect.SaturateEffect;
import com.garrobex.camera.application.effect.SepiaEffect;
import com.garrobex.camera.application.effect.StarkEffect;
import com.garrobex.camera.application.effect.VignetteEffect;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.ui.viewfinder.GlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterChain {

    /**
     * Main filters in creation order; each filter's value equals its index in this list.
     */
    final ArrayList<ShaderFilter> filters = new ArrayList<ShaderFilter>(10);
    final ArrayList<ShaderFilter> postFilters = new ArrayList<ShaderFilter>(10);
    /**
     * Index of the NormalEffect in filters; stays null until one is added.
     */
    private Integer defaultFilterIndex;

    public void createFilters(Context context) {
        // Nineteen main filters are added, so NormalEffect gets value 0 and NegativeEffect value
        // 18.
        addFilter(new NormalEffect(context));
        addFilter(new SaturateEffect(context, 1.7F));
        addFilter(new DesaturateEffect(context, 0.5F));
        addFilter(new Portra160Effect(context));
        addFilter(new Px70Effect(context));
        addFilter(new StarkEffect(context, 1.7F, 0.45F));
        addFilter(new AgapanthaEffect(context));
        addFilter(new CliftonEffect(context));
        addFilter(new ProteaEffect(context));
        addFilter(new SepiaEffect(context));
        addFilter(new MemoriesEffect(context));
        addFilter(new HazeEffect(context));
        addFilter(new InfraredEffect(context));
        addFilter(new FreezeEffect(context));
        addFilter(new GildEffect(context));
        addFilter(new RougeEffect(context));
        addFilter(new FreshenEffect(context));
        addFilter(new VignetteEffect(context, 0.4F, 0.5F));
        addFilter(new NegativeEffect(context));

        // Post filters get values 0 and 1, matching the ids of FilterType NORMAL and
        // GAUSSIAN_BLUR.
        addPostFilter(new NormalEffect(context));
        addPostFilter(new GaussianBlurEffect(context));
    }

    void addFilter(ShaderFilter filter) {
        // The size is read before the add, so it equals the new element's index.
        filter.setValue(filters.size());
        filters.add(filter);
        // If several NormalEffects were added, the last one becomes the default.
        if (filter instanceof NormalEffect) defaultFilterIndex = filter.getValue();
    }

    void addPostFilter(ShaderFilter filter) {
        filter.setValue(postFilters.size());
        postFilters.add(filter);
    }

    public int getFilterCount() {
        return filters.size();
    }

    public ShaderFilter getFilter(int index) {
        // Out-of-range ids, such as 25 with nineteen filters, return the default filter, or index
        // 0 when no NormalEffect was added; with an empty list this get throws
        // IndexOutOfBoundsException.
        if (index >= 0 && index < filters.size()) return filters.get(index);
        else return filters.get(defaultFilterIndex != null ? defaultFilterIndex : 0);
    }

    public ShaderFilter selectPostFilter(int index, int level) {
        ShaderFilter selectedFilter;
        // Only an in-range choice gets its pass index set to level: selectPostFilter(1, 3) returns
        // the blur with pass 3, while selectPostFilter(5, 3) returns post filter 0 untouched.
        if (index >= 0 && index < postFilters.size()) {
            selectedFilter = postFilters.get(index);
            selectedFilter.setPassIndex(level);
        } else {
            // select no filter
            selectedFilter = postFilters.get(0);
        }

        return selectedFilter;
    }

    public boolean compileShaders() {
        boolean result = false;
        // A result of 0 is treated as failure below; this vertex shader multiplies each position
        // by uMVPMatrix.
        int vertexShaderPassThru = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 texCoords;\n" +
                "varying vec2 outTexCoords;\n" +
                "\n" +
                "void main(void) {\n" +
                "    outTexCoords = texCoords;\n" +
                "    gl_Position = uMVPMatrix * position;\n" +
                "}\n" +
                "\n" +
                "", "VEP");
        if (vertexShaderPassThru != 0) {
            // Post filters draw with positions passed through unchanged, with no matrix.
            int vertexPostPassThru = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                    "attribute vec4 position;\n" +
                    "attribute vec2 texCoords;\n" +
                    "varying vec2 outTexCoords;\n" +
                    "\n" +
                    "void main(void) {\n" +
                    "    outTexCoords = texCoords;\n" +
                    "    gl_Position = position;\n" +
                    "}\n" +
                    "\n" +
                    "", "VEP");
            if (vertexPostPassThru != 0) {
                boolean filtersReady = true;
                for (ShaderFilter filter : filters) {
                    // Each main filter gets the matrix vertex shader plus a fragment preamble
                    // declaring an external OES sampler and the pregain and pass uniforms.
                    if (!filter.initProgram(vertexShaderPassThru,
                            "#extension GL_OES_EGL_image_external : require\n" +
                            "precision mediump float;\n" +
                            "\n" +
                            "varying vec2 outTexCoords;\n" +
                            "uniform samplerExternalOES texture;\n" +
                            "uniform float pregain;\n" +
                            "uniform int pass;\n" +
                            "")) {
                        filtersReady = false;
                        break;
                    }
                }
                // post filters are initialized even if a main filter failed
                result = filtersReady;
                for (ShaderFilter postFilter : postFilters) {
                    // Post filters get a preamble with a plain sampler2D texture instead of the
                    // external one.
                    if (!postFilter.initProgram(vertexPostPassThru,
                            "precision mediump float;\n" +
                            "\n" +
                            "varying vec2 outTexCoords;\n" +
                            "uniform sampler2D texture;\n" +
                            "uniform float pregain;\n" +
                            "uniform int pass;\n" +
                            "")) {
                        result = false;
                        break;
                    }
                }
                // The vertex shaders are deleted once the programs are built, since GL keeps an
                // attached shader until its program is deleted; result stays false if either
                // shader failed to compile.
                GLES20.glDeleteShader(vertexPostPassThru);
            }
            GLES20.glDeleteShader(vertexShaderPassThru);
        }
        return result;
    }

    public void releaseFilters() {
        for (ShaderFilter filter : filters) {
            filter.release();
        }
        for (ShaderFilter postFilter : postFilters) {
            postFilter.release();
        }
    }

    public final List<ShaderFilter> getFiltersFor(final ShootingMode shootingMode) {
        final List<ShaderFilter> filters;
        // PHOTO mode gets the whole list and any other mode only the first filter, the
        // NormalEffect as created here; both are read-only views, and an empty chain returns null.
        if (this.filters.size() > 0) {
            switch (shootingMode) {
                case PHOTO:
                    filters = Collections.unmodifiableList(this.filters);
                    break;
                default:
                    filters = Collections.unmodifiableList(this.filters.subList(0, 1));
                    break;
            }
        } else filters = null;
        return filters;
    }

    public void setFilterParameter(double value, int filterId) {
        // Goes through getFilter, so an out-of-range id changes the default filter's pregain.
        getFilter(filterId).setPregain(value);
    }

    public double getFilterValue(int filterId) {
        return getFilter(filterId).getPregain();
    }

    public enum FilterType {
        NORMAL(0),
        GAUSSIAN_BLUR(1);

        private int id;

        FilterType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

}
