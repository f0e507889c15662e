/*
 * Runs a dedicated thread with its own Looper that owns the EGL display, config and
 * EglPreviewRenderer, and draws each camera frame from a SurfaceTexture onto the SurfaceHolder's
 * window through the filter chain. run prepares the Looper, creates a RenderHandler, registers for
 * frame callbacks on that handler, builds the GL state in initGL and then loops. RenderHandler
 * messages call the configure, effect, release and shutdown methods on this thread.
 * configureSurface builds the matrix that each onFrameAvailable passes to drawFrame. When the loop
 * ends, the ControllerHandler is told via postRenderThread.
 */
package com.garrobex.camera.ui.viewfinder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.processing.FilterChain;
import com.garrobex.camera.util.Logger;

/**
 * Render camera preview into surface.
 */
class PreviewRenderer extends Thread implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Attributes for eglChooseConfig: an 8-bit RGBA config that can render OpenGL ES 2.0,
     * terminated by EGL_NONE.
     */
    private final static int[] CONFIG_ATTRIBS = {
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
    };

    // Chain of filters.
    private final FilterChain effects;

    /**
     * Receives the GL-ready notification from initGL and the thread-ended notification from run.
     */
    private final ControllerHandler controllerHandler;

    /**
     * GL name of the external OES texture the camera frames are written into; stays 0 if its
     * creation failed.
     */
    private int previewTexture;

    // Window to project.
    private SurfaceHolder surfaceHolder;

    /**
     * Given to eglPreview as its callback and started in initGL.
     */
    private final PreviewState frameState;

    private EGLDisplay display;

    private EGLConfig eglConfig;

    private EglPreviewRenderer eglPreview;

    // Camera preview buffer.
    private SurfaceTexture surfaceTexture = null;

    /**
     * Index passed to effects.getFilter to choose the first effect; kept even while no preview
     * exists.
     */
    private int colorEffect;

    // Matrix to transform preview size into available viewport.
    private final float[] projectionMatrix = new float[16];
    /**
     * modelMatrix places the preview quad on the surface; mvpMatrix is projection times model and
     * is passed to drawFrame on every frame. Java zero-fills both, so mvpMatrix is all zeros until
     * configureSurface succeeds.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    // Message queue with PreviewRenderer.
    volatile private RenderHandler renderHandler;

    /**
     * Only stores the arguments; EGL and GL setup happens later in run, on this thread.
     */
    public PreviewRenderer(
            final ControllerHandler controller,
            final FilterChain effects,
            final SurfaceHolder surfaceHolder, final SurfaceTexture surfaceTexture,
            final int initialEffect) {

        super("PreviewRenderer");

        Logger.verbose("PR", "PreviewRenderer");

        controllerHandler = controller;

        this.effects = effects;
        this.surfaceHolder = surfaceHolder;
        this.surfaceTexture = surfaceTexture;
        colorEffect = initialEffect;

        frameState = new PreviewState();
    }

    @Override
    public void run() {

        try {
            Looper.prepare();
            // Created after Looper.prepare so it binds to this thread. Passing it to
            // setOnFrameAvailableListener makes onFrameAvailable run here too.
            renderHandler = new RenderHandler(this);

            // Register to notify when preview frame available.
            surfaceTexture.setOnFrameAvailableListener(this, renderHandler);
            Logger.info("PR", "4234864 PreviewRenderer setOnFrameAvailableListener");

            initGL();

            // Dispatches messages and frame callbacks until shutdown calls quitSafely.
            Looper.loop();

        } catch (final Exception ex) {
            Logger.error("PR", "unexpected exception in PreviewRenderer: " + ex.getMessage());
            ex.printStackTrace();

        } finally {
            Logger.verbose("PR", "render thread looper quit");
            // Sits in finally so the controller hears that the thread ended even when initGL or
            // the loop threw.
            controllerHandler.postRenderThread(this);
        }
    }

    /**
     * Reached through RenderHandler message 5 on the render thread. It detaches and releases the
     * SurfaceTexture, tears down EGL, then quits the Looper, which lets run reach its finally
     * block.
     */
    public void shutdown() {

        Logger.verbose("PR", "shutdown");

        if (surfaceTexture != null) {
            // Disconnect from the camera and dispose of the surface to conserve resources.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }

        releaseGL();

        surfaceTexture = null;

        // myLooper is the render thread's Looper only when this runs on that thread.
        final Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quitSafely();
        }
    }

    public RenderHandler getRenderHandler() {
        return renderHandler;
    }

    /**
     * Unbinds the context before the preview frees its surface and context, then terminates the
     * display. Setting display to EGL_NO_DISPLAY makes later configureSurface and onFrameAvailable
     * calls skip drawing.
     */
    private void releaseGL() {

        Logger.verbose("PR", "releaseGL");

        if ((display != null)
            && (display != EGL14.EGL_NO_DISPLAY)) {

            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);

            if (eglPreview != null) {
                eglPreview.releaseSurfaceAndContext();
            }

            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
            eglConfig = null;
        }
    }

    /**
     * Create EGL context if required. This creates a OpenGL ES 2.0 context used to draw the
     * preview.
     */
    public void initGL() {

        Logger.noOpLog("PR", "initGL");

        // Each step needs the result of the one before: display, initialize, config, context,
        // window surface, texture. Most failures report ResourcesUnavailable as critical and
        // return, leaving the later state unset.
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if ((display == null)
            || (display == EGL14.EGL_NO_DISPLAY)) {
            Logger.error("PR",
                    "initGL: eglGetDisplay failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
            return;
        }

        final int[] version = new int[2];
        // version receives the EGL major number at index 0 and the minor number at index 1;
        // neither is read afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            Logger.error("PR",
                    "initGL: eglInitialize failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
            return;
        }

        eglConfig = chooseEglConfig();
        if (eglConfig == null) {
            Logger.error("PR", "initGL: eglConfig not initialized");
            ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
            return;
        }

        // The context, surface, texture and shaders are built only while eglPreview is null. A
        // second call logs an error and changes nothing; releaseSurface sets it back to null.
        if (eglPreview == null) {

            eglPreview = new EglPreviewRenderer(display);

            if (!eglPreview.initContext(eglConfig, EGL14.EGL_NO_CONTEXT)) {
                return;
            }

            eglPreview.setCallback(frameState);
            eglPreview.setFirstEffect(effects.getFilter(colorEffect));

            if (!eglPreview.initWindowSurface(eglConfig, surfaceHolder)) {
                Logger.error("PR", "createWindowSurface failed");
                ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
                return;
            }

            // The new context must be current on this thread so the texture and shader calls below
            // go into it.
            eglPreview.makeCurrent();

            final Rect surfaceFrame = surfaceHolder.getSurfaceFrame();
            final int width = surfaceFrame.width();
            final int height = surfaceFrame.height();

            // The first texture size comes from the holder's current frame; configureSurface later
            // resizes to the reported display area.
            previewTexture = createPreviewTexture();
            if (previewTexture == 0) {
                return;
            }
            eglPreview.setCameraTexture(previewTexture, width, height);

            effects.compileShaders();

            frameState.start();
            eglPreview.createTextures(width, height);

            // Posted last, so the controller is told only after the texture, shaders and filter
            // textures exist.
            controllerHandler.postSurfaceTexture(surfaceTexture);

        } else {
            Logger.error("PR", "initGL: preview already exists!");
        }
    }

    /**
     * Requests at most one config matching CONFIG_ATTRIBS. It returns null when the call fails or
     * no config matches.
     */
    private EGLConfig chooseEglConfig() {
        EGLConfig eglConfig;
        final int[] numConfigs = new int[1];
        final EGLConfig[] configs = new EGLConfig[1];

        if (!EGL14.eglChooseConfig(display, CONFIG_ATTRIBS, 0, configs, 0, configs.length, numConfigs,
                0)) {
            Logger.verbose("PR",
                    "eglChooseConfig failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));

            eglConfig = null;
        } else if (numConfigs[0] > 0) {
            eglConfig = configs[0];
        } else {
            eglConfig = null;
        }

        return eglConfig;
    }

    /**
     * Creates one texture on GL_TEXTURE_EXTERNAL_OES, the target that
     * SurfaceTexture.updateTexImage fills. If binding fails, it reports a critical error and
     * returns 0.
     */
    private int createPreviewTexture() {

        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("PR", "glGenTextures");

        // Bind the texture handle to the external texture target.
        final int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);

        if (!GlUtil.checkGlError("PR", "glBindTexture")) {
            Logger.error("PR", "preview surface setup failed");
            ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
            return 0;
        }

        // Can't do mip-mapping with external textures. Set filtering.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        // Clamp to edge is only option.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        GlUtil.checkGlError("PR", "glTexParameter");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texId;
    }

    /**
     * Entry point for RenderHandler message 1. data must be exactly {Size displayArea, Rect
     * cameraFrame}; null or any other length is ignored.
     */
    public void configureSurface(final Object[] data, final int rotation, final int mirror) {
        if ((data == null) || (data.length != 2)) {
            return;
        }

        final Size size = (Size) data[0];
        final Rect frame = (Rect) data[1];
        configureSurface(size, frame, rotation, mirror);
    }

    /**
     * Builds mvpMatrix in surface pixel coordinates, centring the camera frame on its rectangle,
     * and resizes the preview's textures to the surface.
     */
    private void configureSurface(
            final Size displayArea,
            final Rect cameraFrame,
            final int surfaceRotation,
            final int cameraMirror) {

        if ((displayArea == null)
            || (cameraFrame == null)) {
            return;
        }

        // Dimensions of GL surface where preview will be shown.
        final int surfaceWidth = displayArea.getWidth();
        final int surfaceHeight = displayArea.getHeight();

        // Dimensions of camera preview.
        int cameraWidth;
        int cameraHeight;

        // Inverse the preview dimension as for display.
        final int inverseRotation = (360 - surfaceRotation);
        if ((inverseRotation == 90)
            || (inverseRotation == 270)) {
            cameraWidth = cameraFrame.height();
            cameraHeight = cameraFrame.width();
        } else {
            cameraWidth = cameraFrame.width();
            cameraHeight = cameraFrame.height();
        }

        // Check that values have been initialized.
        if ((surfaceWidth == 0)
            || (surfaceHeight == 0)
            || (cameraWidth == 0)
            || (cameraHeight == 0)) {

            Logger.verbose("PR", "configureSurface not configure => surface:"
                    + surfaceWidth + "x" + surfaceHeight + ", preview:"
                    + cameraWidth + "x" + cameraHeight);
            return;
        }

        // makeCurrent is part of this check, so the GL calls below go to the preview context.
        if ((display == null)
            || (display == EGL14.EGL_NO_DISPLAY)
            || (eglPreview == null)
            || (!eglPreview.hasContext())
            || (!eglPreview.hasSurface())
            || (!eglPreview.makeCurrent())) {

            return;
        }

        // Adjust preview viewport. Note that we need to offset from the bottom of surface.
        final float offsetX = cameraFrame.left + (cameraFrame.width() / 2);
        final float offsetY = surfaceHeight - (cameraFrame.top + (cameraFrame.height() / 2));

        Logger.noOpLog("PR", "configureSurface surface:" + surfaceWidth + "x" + surfaceHeight
                + ", preview:" + cameraWidth + "x" + cameraHeight
                + ", center:" + offsetX + "," + offsetY
                + ", rot:" + inverseRotation);

        // Set viewport to surface dimensions.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

        // Create projection for viewport.
        Matrix.orthoM(projectionMatrix, 0, 0, surfaceWidth, 0, surfaceHeight, -1, 1);

        // Scale camera preview frame to full viewport size. Rotate camera preview to match device as
        // required. Move preview frame to over centre.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, offsetX, offsetY, 0f);
        Matrix.rotateM(modelMatrix, 0, inverseRotation, 0, 0, 1);

        // dx = -1 mirrors the preview. Under a 90 or 270 rotation the flip goes on the local y
        // axis, because the rotation turns that axis onto screen x.
        int dx = 1;
        if (cameraMirror != 0) {
            dx = -1;
        }

        // Example: cameraWidth 1440, cameraHeight 1080, rotation 270, no mirror gives scale (720,
        // -540). Half sizes let a -1..1 span cover the full width and height.
        if ((inverseRotation == 90)
            || (inverseRotation == 270)) {
            // Scale to fill surface.
            Matrix.scaleM(modelMatrix, 0, cameraWidth / 2f, (dx * cameraHeight) / -2f, 1);
        } else {
            Matrix.scaleM(modelMatrix, 0, (dx * cameraWidth) / 2f, cameraHeight / -2f, 1);
        }

        // Combine projection and model matrices.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

        // The preview's textures are reallocated to the surface size on every successful
        // configure.
        eglPreview.setCameraTexture(previewTexture, surfaceWidth, surfaceHeight);
        eglPreview.createTextures(surfaceWidth, surfaceHeight);
    }

    /**
     * Select if frame shall be projected mirrored or not.
     *
     * @param doMirror A value that is non-0 (= true) if frame shall be mirrored left to right; a 0
     *                 (= false) to show normal.
     */
    public void setMirror(final int doMirror) {
        eglPreview.setFlipped(doMirror);
    }

    /**
     * A new preview frame is available. Request content and draw image to surface.
     *
     * @param surfaceTexture the handle where frame is to be extracted from.
     */
    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {

        // updateTexImage latches the newest camera frame into previewTexture and needs the preview
        // context current on this thread. A failed update skips only this frame.
        if (this.surfaceTexture != null) {

            if ((eglPreview != null)
                && (eglPreview.makeCurrent())) {

                try {
                    this.surfaceTexture.updateTexImage();

                } catch (final RuntimeException ex) {
                    Logger.warn("PR", "failed to update texture: " + ex.getLocalizedMessage());
                    return;
                }

            } else {
                Logger.error("PR", "preview rendering failed");
                ErrorNotifier.reportCritical(ErrorCode.ResourcesUnavailable);
                return;
            }
        }

        // Drawing needs a live display, context and window surface. It uses mvpMatrix from the
        // last successful configureSurface.
        if ((display != null)
            && (display != EGL14.EGL_NO_DISPLAY)
            && (eglPreview != null)
            && (eglPreview.hasContext())
            && (eglPreview.hasSurface())) {

            eglPreview.drawFrame(mvpMatrix);
        }
    }

    public int getColorEffect() {
        return colorEffect;
    }

    /**
     * The index is stored even without a preview, so a later initGL applies it through
     * colorEffect.
     */
    public void setColorEffect(final int effect) {
        Logger.noOpLog("PR", "setColorEffect " + effect);
        colorEffect = effect;

        if (eglPreview != null) {
            eglPreview.setFirstEffect(effects.getFilter(effect));

        } else {
            Logger.warn("PR", "setColorEffect eglPreview does not exist!");
        }
    }

    /**
     * type and color arrive as arg1 and arg2 of RenderHandler message 3; postOverlayType sends
     * color 0. The chosen filter is initialised before it becomes the preview's second effect.
     */
    public void setOverlayEffect(final int type, final int color) {

        Logger.noOpLog("PR", "setOverlayEffect " + type);

        if (eglPreview != null) {
            final ShaderFilter filter = effects.selectPostFilter(type, color);
            filter.onInit();
            eglPreview.setSecondEffect(filter);
        }
    }

    /**
     * Order: make the context current, release the filters, destroy the preview, then detach and
     * release the SurfaceTexture. The EGL display stays initialised until shutdown runs releaseGL.
     */
    public void releaseSurface() {

        Logger.verbose("PR", "surfaceDestroyed");

        if (eglPreview == null) {
            Logger.warn("PR", "EGL preview not found");
            return;
        }

        eglPreview.makeCurrent();

        effects.releaseFilters();

        eglPreview.destroy();
        eglPreview = null;

        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Returns null after releaseSurface or shutdown.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

}
