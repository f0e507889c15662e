/*
 * Owns one EGL context and window surface on a supplied display and renders each camera frame
 * through up to two shader filters. Setup runs initContext, then initWindowSurface, then
 * makeCurrent. After that, createTextures allocates two ping-pong texture and framebuffer pairs at
 * the preview size and two more at a fixed 512x1024. drawFrame builds the filter chain. drawChain
 * feeds the external camera texture into the first pass, alternates intermediate passes between
 * the two slots of a pair, and renders the final pass to the window before the buffers are
 * swapped. releaseSurfaceAndContext or destroy tear down the surface, then the context.
 */
package com.garrobex.camera.ui.viewfinder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.util.Logger;

// Renders the camera preview through a chain of shader filters using EGL.
class EglPreviewRenderer {

    private final static String TAG = "EGLP";

    /**
     * The display comes from the caller and is never created or terminated here; every EGL call in
     * this class uses it.
     */
    private final EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    /**
     * Size the preview textures were last allocated at. Both start at 0, so the first
     * createTextures call with a nonzero size always allocates.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Viewport of the final pass, which draws to the window, set through setCameraTexture. It is
     * also the size onSizeChanged receives for passes that don't use the effect buffers.
     */
    private int viewportWidth;
    private int viewportHeight;
    // the effect overlay is an all power of 2 rect. It is written to and
    // read from in each pass of a multiple step effect
    private int[] previewTextures;
    private int[] previewFramebuffers;
    /**
     * Same two-slot layout as the preview set. drawChain uses this set instead whenever any filter
     * in the chain reports isEnabled.
     */
    private int[] effectTextures;
    private int[] effectFramebuffers;
    /**
     * Picks which of the two slots is the current render target. It is reset to 0 at the start of
     * each chain and toggled before every non-final pass.
     */
    private int pingPongIndex = 0;

    private ShaderFilter firstEffect;
    private ShaderFilter secondEffect;
    private int cameraTextureId;
    private PreviewState callback;

    private boolean flipped = false;

    EglPreviewRenderer(EGLDisplay eglDisplay) {
        this.eglDisplay = eglDisplay;
    }

    /**
     * Destroys the surface and context without making the context current first, unlike destroy.
     * Setting the handles to the EGL_NO_ values makes hasSurface and hasContext false, so a second
     * call does nothing.
     */
    public void releaseSurfaceAndContext() {
        // free resources
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
    }

    /**
     * Requests an OpenGL ES 3 context that shares objects with sharedContext. On failure it
     * reports a critical ResourcesUnavailable error and returns false. The queried client version
     * is only logged and never checked.
     */
    public boolean initContext(EGLConfig eglConfig, EGLContext sharedContext) {
        boolean result = false;

        // create new context
        final int contextParams[] = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
        };

        // create EGL context (version 3)
        eglContext = EGL14.eglCreateContext(
                eglDisplay,
                eglConfig,
                sharedContext,
                contextParams, 0);

        if (!hasContext()) {
            Logger.error(TAG, "initGL: unable to create egl context for main preview");
            ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
        } else {
            GlUtil.checkGlError(TAG, "eglCreateContext");

            // check client version
            int[] clientVersion = new int[1];
            EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);
            Logger.noOpLog(TAG, "EGL context created, client version = "
                    + clientVersion[0] );

            result = true;
        }

        return result;
    }

    public boolean hasContext() {
        return (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT);
    }

    /**
     * Returns false, with a log entry, for a null holder, a null or invalid Surface, an EGL
     * failure, or an IllegalArgumentException thrown by the create call.
     */
    public boolean initWindowSurface(EGLConfig eglConfig, SurfaceHolder holder) {
        boolean result = false;
        if (holder == null) {
            Logger.error(TAG, "initGL: createWindowSurface failed invalid holder!");
        } else {
            Surface surface = holder.getSurface();
            if (surface == null || !surface.isValid()) {
                Logger.error(TAG, "initGL: createWindowSurface failed invalid surface!");
            } else {
                // now try to create the surface
                try {
                    int[] attribs = {EGL14.EGL_NONE};

                    eglSurface = EGL14.eglCreateWindowSurface(
                            eglDisplay,
                            eglConfig,
                            surface,
                            attribs, 0);
                    if (!hasSurface()) {
                        Logger.error(TAG, "initGL: createWindowSurface failed "
                                + GLUtils.getEGLErrorString(EGL14.eglGetError()));
                    } else {
                        result = true;
                    }
                } catch (IllegalArgumentException e) {
                    Logger.error(TAG, "initGL: createWindowSurface failed: "
                            + e.getLocalizedMessage());
                }
            }
        }

        return result;
    }

    public boolean hasSurface() {
        return ((eglSurface != null) && (eglSurface != EGL14.EGL_NO_SURFACE));
    }

    /**
     * Binds the window surface as both the draw and read surface. All later GLES20 calls here act
     * on whatever context is current on the calling thread, so this must succeed before textures,
     * framebuffers or frames are drawn.
     */
    public boolean makeCurrent() {
        boolean result = false;
        if (!hasContext() || !hasSurface()) {
            Logger.error(TAG, "checkCurrent: invalid parameters");
        } else if(!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Logger.error(TAG, "eglMakeCurrent failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Unlike releaseSurfaceAndContext, this makes the context current first. A failure there is
     * only logged, and destruction still proceeds.
     */
    public void destroy() {
        // unbind resources
        makeCurrent();

        // surface needs to be released first
        if (hasSurface()) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }

        // then context
        if (hasContext()) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
    }

    /**
     * Only the value 1 sets the flag; any other value, including 0 or negatives, clears it.
     */
    public void setFlipped(int params) {
        flipped = params == 1;
    }

    /**
     * Draws nothing and doesn't swap when both effects are null. With one effect, the chain holds
     * just that filter; with two, the first effect's output feeds the second.
     */
    public void drawFrame(float[] matrix) {
        if (firstEffect == null && secondEffect == null) {
            Logger.error(TAG, "no effect defined!");
            return;
        }

        // clear the framebuffer to black
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (firstEffect == null) {
            drawChain(new ShaderFilter[]{secondEffect}, matrix);
        } else if (secondEffect == null) {
            drawChain(new ShaderFilter[]{firstEffect}, matrix);
        } else {
            drawChain(new ShaderFilter[]{firstEffect, secondEffect}, matrix);
        }

        // A failed swap is only logged, and the next call renders as usual.
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            Logger.noOpLog(TAG, "Cannot swap buffers");
        }

        // The blocked check runs after the frame is presented, so a blocked second effect is drawn
        // once more and then dropped. Later frames use the first effect alone until
        // setSecondEffect is called again.
        if (secondEffect != null && secondEffect.isBlocked()) {
            secondEffect = null;
        }
    }

    /**
     * Example with a first filter of 2 passes and a second of 1. Pass one reads the camera
     * texture, swaps the index to 1 and writes framebuffer 1. Pass two reads texture 1, swaps to 0
     * and writes framebuffer 0. The final pass reads texture 0 and draws to framebuffer 0, the
     * window. A single one-pass filter is both first and last, so it draws the camera texture
     * straight to the window.
     */
    private void drawChain(ShaderFilter[] filters, float[] tex_matrix) {
        pingPongIndex = 0;
        // If any filter in the chain is enabled, every intermediate target is a 512x1024 effect
        // buffer; otherwise the preview-sized buffers are used.
        boolean enabled = false;
        for (ShaderFilter f : filters) {
            if (f.isEnabled()) {
                enabled = true;
            }
        }
        // draw all filters in the chain
        for (int i = 0; i < filters.length; i++) {
            // when there are multiple filters we need to do ping-pong rendering
            ShaderFilter f = filters[i];
            for (int pass = 1; pass <= f.getPasses(); pass++) {

                // when we get to the end of the chain, we render this pass
                // straight to the
                // framebuffer (i.e., the screen)
                boolean first = (i == 0) && (pass == 1);
                boolean last = (i == filters.length - 1)
                        && (pass == f.getPasses());

                if (first) {
                    bindCameraTexture();
                } else {
                    // The index still points at the slot the previous pass rendered into, so this
                    // reads that pass's output.
                    bindInputTexture(currentTexture(enabled));
                }
                if (last) {
                    bindFramebuffer(0);
                    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                } else {
                    // switch back and forth between our two buffers
                    swapPingPong();

                    // Swapping before binding makes the target the slot that isn't being read, so
                    // a pass never samples the texture it writes.
                    bindFramebuffer(currentFramebuffer(enabled));
                    // Only effect buffers get an explicit viewport. With preview buffers, the
                    // viewport left by earlier calls stays in force.
                    if (enabled) {
                        GLES20.glViewport(0, 0, 512, 1024);
                    }

                }

                // set the texture transform matrix (changes every frame)
                f.setMatrix(tex_matrix);
                f.setPassNumber(pass);
                // Non-first passes of an enabled chain get 512x1024. The first pass, and every
                // pass when nothing is enabled, get the window viewport size.
                f.onSizeChanged(i,
                        (enabled && !first) ? 512 : viewportWidth,
                        (enabled && !first) ? 1024 : viewportHeight);

                f.draw(callback);
            }
        }
    }

    private int currentTexture(boolean useEffects) {
        return (useEffects) ? effectTextures[pingPongIndex] : previewTextures[pingPongIndex];
    }

    private int currentFramebuffer(boolean useEffects) {
        return (useEffects) ? effectFramebuffers[pingPongIndex] : previewFramebuffers[pingPongIndex];
    }

    private void swapPingPong() {
        // swap our ping pong index
        pingPongIndex = (pingPongIndex + 1) % 2;
    }

    /**
     * Camera frames arrive as an external OES texture on unit 0, while bindInputTexture puts
     * intermediate results, which are ordinary 2D textures, on unit 1.
     */
    private void bindCameraTexture() {
        // the camera texture is the input of the first pass
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError(TAG, "glActiveTexture camera");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GlUtil.checkGlError(TAG, "glBindTexture camera");
    }

    private void bindInputTexture(int frameBufferHandle) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlUtil.checkGlError(TAG, "glActiveTexture framebuffer " + frameBufferHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferHandle);
        GlUtil.checkGlError(TAG, "glBindTexture framebuffer " + frameBufferHandle);
    }

    /**
     * Handle 0 is the window surface's default framebuffer.
     */
    private void bindFramebuffer(int frameBufferHandle) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);
        GlUtil.checkGlError(TAG, "glBindFramebuffer " + frameBufferHandle);
    }

    /**
     * The effect setters only store references; a change takes effect on the next drawFrame.
     */
    public void setFirstEffect(ShaderFilter effect0) {
        firstEffect = effect0;
    }

    public void setSecondEffect(ShaderFilter effect1) {
        secondEffect = effect1;
    }

    /**
     * Stores the external texture id and the size of the final pass's viewport.
     */
    public void setCameraTexture(int cameraTexture, int viewportWidth, int viewportHeight) {
        cameraTextureId = cameraTexture;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public void setCallback(PreviewState callback) {
        this.callback = callback;
    }

    /**
     * Reallocates only when the size differs from the previous call. Example: 1080x1440 twice
     * allocates once. A later 720x960 deletes all eight old handles, recreates the preview buffers
     * at 720x960, and recreates the effect buffers at 512x1024 again.
     */
    public void createTextures(int width, int height) {
        if ((previewWidth != width) || (previewHeight != height)) {
            previewWidth = width;
            previewHeight = height;

            // The context must be current for the delete and generate calls to reach its objects.
            makeCurrent();
            // release the buffers created for the previous size
            if (previewTextures != null) {
                GLES20.glDeleteFramebuffers(2, previewFramebuffers, 0);
                GLES20.glDeleteTextures(2, previewTextures, 0);
                GLES20.glDeleteFramebuffers(2, effectFramebuffers, 0);
                GLES20.glDeleteTextures(2, effectTextures, 0);
            }
            // preview textures at the preview size
            previewTextures = generateTextures(previewWidth, previewHeight);
            previewFramebuffers = generateFramebuffers(previewTextures);

            // effect textures at a fixed 512x1024 size
            effectTextures = generateTextures(512, 1024);
            effectFramebuffers = generateFramebuffers(effectTextures);
        }
    }

    /**
     * Creates two RGB textures with linear filtering, edge clamping and no initial pixel data. A
     * texture is configured only when checkGlError returns true after its bind. Otherwise a
     * critical error is reported and {0,0} is returned.
     */
    private int[] generateTextures(int width, int height) {
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        GlUtil.checkGlError(TAG, "glGenTextures");

        for (int tex : textures) {
            // bind the texture handle to the "current" texture target
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            if (GlUtil.checkGlError(TAG, "glBindTexture")) {
                // configure the texture
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // disable wrapping
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GlUtil.checkGlError(TAG, "glTexParameter");

                // allocate the texture storage
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
                        width, height, 0, GLES20.GL_RGB,
                        GLES20.GL_UNSIGNED_BYTE, null);
                GlUtil.checkGlError(TAG, "glTexImage2D");

            } else {
                Logger.error(TAG, "preview surface setup failed");
                ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
                return new int[] {0,0};
            }
        }

        // unbind
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textures;
    }

    /**
     * Attaches textures[i] as the colour target of framebuffer i, so slot i of each texture array
     * pairs with slot i of its framebuffer array, as currentTexture and currentFramebuffer assume.
     * An incomplete framebuffer makes it return {0,0}.
     */
    private int[] generateFramebuffers(int[] textures) {
        int[] frameBufferHandle = new int[2];
        GLES20.glGenFramebuffers(2, frameBufferHandle, 0);

        for (int i = 0; i < frameBufferHandle.length; i++) {
            int fb = frameBufferHandle[i];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    textures[i], 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Logger.warn(TAG, "Framebuffer creation failed: "
                        + status);
                return new int[] { 0, 0 };
            }
        }

        // unbind
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferHandle;
    }
}
