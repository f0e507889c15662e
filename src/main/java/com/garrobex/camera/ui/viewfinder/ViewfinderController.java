/*
 * Drives the camera preview between the viewfinder surface and an optional GL render thread. Three
 * state enums carry the shared state: ControllerState holds what the controller intends next,
 * PreviewState follows the camera's PreviewSurface callbacks, and SurfaceState follows the
 * SurfaceView's surface. Surface creation, display-rect updates, render-thread start, isReady and
 * release all retry startIfPossible. That method starts the preview only once the state, the
 * surface, the scaler and, when GL or a filter is active, the renderer's texture are all ready.
 * Effect changes from the viewfinder effect setting are either posted to the render thread's
 * handler or applied by restarting the preview.
 */
package com.garrobex.camera.ui.viewfinder;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;

import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.processing.FilterChain;
import com.garrobex.camera.system.camera.CameraParameters.CameraConfig;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.ViewfinderEffectModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.Logger;

public class ViewfinderController implements CameraController.PreviewSurface, SettingModel.ValueListener {
    private final FilterChain effectsManager;
    private final CameraController cameraController;

    /**
     * Last mirror flag posted to the render handler; setRenderFilterEnabled uses it to skip repeat
     * posts.
     */
    private boolean filterEnabled = false;

    private ViewfinderScaler viewfinderScaler;
    /**
     * Size of the viewfinder surface from the surface callbacks; null after the surface is
     * destroyed, which stops configureViewfinderRect from configuring the renderer.
     */
    private Size surfaceSize;
    private Size previewSize;
    /**
     * Holds the scaled size once a scaler exists; before that it holds the raw size passed to
     * setSizes.
     */
    private Size viewfinderSize;
    private Rect viewfinderRect;
    private final ViewfinderView mainViewfinderView;

    private final Display display;

    private final ControllerHandler controllerHandler;
    private final ViewfinderPresenter presenter;

    private PreviewRenderer renderThread;

    private final CameraSettingsCoordinator uiCoordinator;

    private SurfaceHolder previewHolder;
    private final ViewfinderEffectModel viewfinderModel;
    private PreviewRunningListener previewRunningListener;
    /**
     * Set by onBoostParamsSet; the next render thread then uses boostTexture instead of a fresh
     * SurfaceTexture.
     */
    private Boolean boostPending = false;
    /**
     * Starts true, so isReady cannot request a start until onResume has run.
     */
    private boolean appPaused = true;
    /**
     * Set by isReady while resumed and cleared by onPause; startIfPossible refuses to start
     * without it.
     */
    private boolean startRequested = false;
    private boolean surfaceReady;
    private ConditionVariable boostCondition;
    private SurfaceTexture boostTexture;

    private PreviewState previewState = PreviewState.IDLE;
    private SurfaceState surfaceState = SurfaceState.NONE;

    private ControllerState controllerState = ControllerState.START_WHEN_READY;

    /**
     * Last id applied by setEffectMode; starting at 0 makes an initial setEffectMode(0) a no-op.
     */
    private int overlayEffectId = 0;

    public ViewfinderController(CameraController cameraController,
                                ViewfinderPresenter viewfinderPresenter,
                                Display display, FilterChain effectsManager,
                                CameraSettingsCoordinator uiCoord) {
        this.cameraController = cameraController;
        this.effectsManager = effectsManager;
        this.presenter = viewfinderPresenter;
        mainViewfinderView = this.presenter.getMainViewfinderView();

        this.display = display;
        controllerHandler = new ControllerHandler(this);
        uiCoordinator = uiCoord;
        viewfinderModel = uiCoordinator.getViewfinderEffectSetting();
        // Registers this object so onSelectedValueChanged hears viewfinder effect changes.
        viewfinderModel.addListener(this);
        surfaceReady = false;
    }

    @Override
    public void onCurrentValueChanged(String key, ValueId valueId) {

    }

    public interface PreviewRunningListener {
        void onRunningChanged(boolean active);
    }

    public void setPreviewRunningListener(PreviewRunningListener listener) {
        Logger.verbose("VC", "setPreviewRunningListener:" + listener);
        previewRunningListener = listener;
        // Reports the current running state at once, so a late listener does not wait for the next
        // transition; a null listener just clears the field.
        if (previewRunningListener != null) {
            previewRunningListener.onRunningChanged(previewState == PreviewState.RUNNING);
        }
    }

    @Override
    public void onSelectedValueChanged(String key, ValueId valueId) {
        if ("VIEWFINDER_EFFECT".equals(key)) {

            // Matches by reference against filter 0, so only a switch back to that filter object
            // resets the effect mode.
            if (effectsManager != null && valueId == effectsManager.getFilter(0)) {
                setEffectMode(0);
            }
        }
    }

    private void setPreviewState(PreviewState state) {
        // Notifies only on a real change, so the listener sees each transition once.
        if (state != this.previewState) {
            Logger.verbose("VC", "setPreviewState " + this.previewState + " -> " + state);
            this.previewState = state;
            if (previewRunningListener != null) {
                previewRunningListener.onRunningChanged(this.previewState == PreviewState.RUNNING);
            }
        }
    }

    private void setControllerState(ControllerState state) {
        if (state != this.controllerState) {
            Logger.verbose("VC", "setState " + this.controllerState + " -> " + state);
            this.controllerState = state;
        }
    }

    public void onResume() {
        Logger.verbose("VC", "onResume " + this);
        appPaused = false;
        presenter.resume();
        // Clears the preview surface and then sets it back to this controller.
        cameraController.setPreviewSurface(null);
        cameraController.setPreviewSurface(this);
        // Puts the controller into a state that passes startIfPossible's gate once the camera asks
        // through isReady.
        setControllerState(ControllerState.START_WHEN_READY);
    }

    private void startGLThread(int effectId, SurfaceTexture texture) {
        // Without a holder no renderer is created and renderThread keeps its old value;
        // startIfPossible then sees null and releases the texture it made.
        if (previewHolder == null) {
            Logger.error("VC", "startGLThread can't start preview yet - mPreviewHolder is null");
        } else {
            try {
                renderThread = new PreviewRenderer(controllerHandler, effectsManager, previewHolder, texture, effectId);
                renderThread.start();
                // Without GL the viewfinder is made transparent here, and onGLThreadStarted makes
                // it opaque again once the thread reports in.
                if (isGlSupported()) {
                    configureViewfinderRect();
                } else {
                    presenter.setViewfinderTransparent(true);
                }
            } catch(OutOfMemoryError err) {
                Logger.error("VC", "can't start preview renderer: " + err.getLocalizedMessage());
            }
        }
    }

    public void onPause() {
        Logger.verbose("VC", "onPause " + this);
        // Overlay is reset while the render thread is still alive, so the reset can still be
        // posted to it.
        this.resetOverlayEffect();
        presenter.pause();
        // Stops the renderer synchronously: stopGLThread blocks until the render thread has
        // exited.
        if (isGlSupported() || isFilterActive()) {
            stopGLThread();
        }
        // STOP_WHEN_READY makes a preview that starts later stop at once in pause(), and makes
        // release() take the stop path.
        setControllerState(ControllerState.STOP_WHEN_READY);
        appPaused = true;
        startRequested = false;
    }

    private void stopGLThread() {
        Logger.verbose("VC", "stopGLThread");
        if (isRenderThreadAlive()) {
            RenderHandler handler = renderThread.getRenderHandler();
            // Shutdown is posted to the render thread's own handler and then joined, so the
            // renderer stops on its own thread before this method returns.
            handler.postShutdown();
            try {
                renderThread.join();
            } catch (InterruptedException ie) {
                Logger.warn("VC", "render thread join interrupted" + ie);
            }
        }
        // Cleared even if the join was interrupted, so the next start always creates a new
        // renderer.
        renderThread = null;
    }

    /**
     * Falls back to 0 when there is no controller or no capabilities yet.
     */
    private int getCameraRotation() {
        int r = 0;
        CameraCapabilities cp;
        if (cameraController != null) {
            cp = cameraController.getCameraCapabilities();
            if (cp != null) {
                r = cp.getSensorOrientation();
            }
        }
        return r;
    }

    /**
     * False whenever the coordinator, the capture mode model or the PHOTO mode is missing.
     */
    private boolean isPhotoMode() {
        boolean result = false;
        if (uiCoordinator != null) {
            CaptureModeModel modeModel = uiCoordinator.getCaptureModeSetting();

            if (modeModel != null) {
                if (modeModel.getCurrentCaptureMode() == ShootingMode.PHOTO) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the current camera unit's value, or 0 when it is unavailable; it is sent as the last
     * configure argument to the renderer.
     */
    private int getCurrentEffectId() {
        int effectId = 0;
        if (uiCoordinator != null) {
            CameraUnitModel cameraUnitModel = uiCoordinator.getCameraUnitSetting();
            if (cameraUnitModel != null) {
                effectId = cameraUnitModel.getCurrentCameraUnit().getValue();
            }
        }
        return effectId;
    }

    @Override
    public void setSizes(Size previewSize, Size viewfinderSize) {
        Logger.noOpLog("VC", "setPreviewSize " + previewSize + " vf: " + viewfinderSize);
        updateViewfinderSize(previewSize, viewfinderSize);
    }

    @Override
    public Size getPreviewSize() {
        // Reports the display size from Display.getSize, not the previewSize field.
        Point size = new Point();
        display.getSize(size);
        return new Size(size.x, size.y);
    }

    @Override
    public boolean isReady() {
        Logger.verbose("VC", "previewShouldStart " + this + " mAppPaused: " + appPaused);

        // A paused app does not mark a start request, so after onPause this call returns false
        // until onResume.
        if (!appPaused) {
            startRequested = true;
        }

        return startIfPossible();
    }

    private void updateViewfinderEffectModel() {
        Logger.info("VC", "4234864 ViewfinderController:updateViewfinderEffectModel: isPhotoMode = " + isPhotoMode());
        // In photo mode the selected effect becomes current; in other modes filter 0 is forced,
        // which also keeps isFilterActive false.
        if (isPhotoMode()) {
            viewfinderModel.setCurrentValue(viewfinderModel.getSelectedValue());
        } else {
            viewfinderModel.setCurrentValue(getEffectSettings(0));
        }
    }

    /**
     * Returns true only when it reaches startPreview. Every other exit means "not yet", and a
     * later callback retries it.
     */
    private boolean startIfPossible() {
        boolean result = true;
        Logger.verbose("VC", "startIfPossible");
        // Only the three "when ready" states may start; STARTING, RUNNING, RESTARTING and STOPPING
        // mean a transition is already in flight.
        if ((controllerState != ControllerState.START_WHEN_READY) && (controllerState != ControllerState.RESTART_WHEN_READY) && (controllerState != ControllerState.STOP_WHEN_READY)) {
            Logger.info("VC", "startIfPossible wrong controller state: " + controllerState);
            result = false;
        } else if (!startRequested || (previewState != PreviewState.IDLE)) {
            Logger.info("VC", "startIfPossible preview not startable: " + previewState);
            result = false;
        } else {
            updateViewfinderEffectModel();
            // The GL path needs the renderer's SurfaceTexture before the camera can start, so this
            // path waits for it.
            if (isGlSupported() || isFilterActive()) {
                if (renderThread == null) {
                    Logger.info("VC", "startIfPossible gl thread not running, starting thread");
                    // The new texture is handed to the renderer; if no renderer was created it is
                    // released here so it does not leak.
                    SurfaceTexture st = new SurfaceTexture(1);
                    startGLThread(viewfinderModel.getCurrentValue().getValue(), st);
                    if (renderThread == null) {
                        st.release();
                    }
                    // Returns false even when the thread started; onGLThreadStarted calls back
                    // into startIfPossible once the renderer is up.
                    return false;
                } else if (renderThread.getSurfaceTexture() == null) {
                    Logger.info("VC", "startIfPossible texture not available, waiting...");
                    return false;
                }
            }
            // Neither GL nor a filter is needed, so a leftover renderer is stopped and the preview
            // goes straight to the SurfaceHolder.
            if (!(isFilterActive() || isGlSupported()) && (renderThread != null)) {
                Logger.info("VC", "startIfPossible gl thread running, stopping thread");
                stopGLThread();
            }
            if (surfaceState != SurfaceState.AVAILABLE) {

                Logger.info("VC", "startIfPossible surface not available, waiting...");
                result = false;
            } else if (viewfinderScaler == null) {
                Logger.info("VC", "startIfPossible viewfinder size handler null, waiting...");
                result = false;
            } else {
                startPreview();
            }
        }
        return result;
    }

    private void updateViewfinderSize(Size previewSize, Size viewfinderSize) {
        this.previewSize = previewSize;
        this.viewfinderSize = viewfinderSize;
        // Without a scaler the raw sizes are stored but the presenter is not told; a later call
        // after setDisplayRect applies the scaling.
        if (viewfinderScaler != null && viewfinderSize != null) {
            this.viewfinderSize = viewfinderScaler.computeScaledSize(this.viewfinderSize);
            presenter.onViewfinderSizeChanged(this.viewfinderSize);
        } else {
            Logger.error("VC", "not ready to updateViewfinderSize!!!");
        }
    }

    public void setViewfinderRect(Rect rect) {
        // Compares by reference; the view is updated only when no renderer exists, because with a
        // renderer configureViewfinderRect sends the rect to the render thread instead.
        if (viewfinderRect != rect) {
            viewfinderRect = rect;
        }
        if (!hasRenderThread() && (viewfinderRect != null)) {
            mainViewfinderView.setViewfinderRect(viewfinderRect);
        }
    }

    private void configureViewfinderRect() {
        // With a renderer the view covers the full display rect, and the renderer draws the
        // viewfinder rect inside it.
        if (hasRenderThread()) {
            mainViewfinderView.setViewfinderRect(presenter.getDisplayRect());
            // Needs the surface size, the preview size and the rect, so it does nothing after
            // onSurfaceDestroyed has cleared the sizes.
            if ((surfaceSize != null) && (previewSize != null) && (viewfinderRect != null) && isRenderThreadAlive()) {
                Logger.info("VC", "configureViewfinderRect sf:" + surfaceSize + " pv:" + previewSize + " vf:" + viewfinderRect);
                RenderHandler handler = renderThread.getRenderHandler();
                handler.postColorEffect(getPhotoEffectId());

                // Passes copies of the size and the mutable Rect, so later changes to
                // viewfinderRect do not reach the render thread's message.
                handler.postConfigure(new Object[] {
                                new Size(surfaceSize.getWidth(), surfaceSize.getHeight()),
                                new Rect(viewfinderRect)},
                       getCameraRotation(),
                       getCurrentEffectId());
            }
        } else {
            if (viewfinderRect != null) {
                mainViewfinderView.setViewfinderRect(viewfinderRect);
            }
        }
    }

    @Override
    public void start() {
        Logger.verbose("VC", "previewPrepared " + this);
        // Moves past IDLE, so startIfPossible will not start a second preview.
        setPreviewState(PreviewState.PREPARED);
    }

    /**
     * Applies the request held in ControllerState: RESTART_WHEN_READY restarts and STOP_WHEN_READY
     * stops immediately. RUNNING is set first because restartPreview only stops the preview from
     * RUNNING. The photo effect is sent to the camera only when a render thread exists.
     */
    @Override
    public void pause() {
        Logger.info("VC", "previewStarted " + this);
        // The render handler's mirror flag stays on until resume() posts it off.
        setRenderFilterEnabled(true);
        configureViewfinderRect();
        if (controllerState == ControllerState.RESTART_WHEN_READY) {
            setControllerState(ControllerState.RUNNING);
            restartPreview();
        } else if (controllerState == ControllerState.STOP_WHEN_READY) {
            // onPause happened before preview started
            setControllerState(ControllerState.RUNNING);
            stopPreview(true);
        } else {
            setControllerState(ControllerState.RUNNING);
        }
        if (hasRenderThread()) {
            // Sets the current effect value to the photo effect id (0 outside photo mode) before
            // the filter is passed to the camera controller.
            viewfinderModel.getCurrentValue().setValue(getPhotoEffectId());
            cameraController.setShaderFilter(viewfinderModel.getCurrentValue());
        }
        presenter.onPreviewStarted();
    }

    @Override
    public void resume() {
        Logger.info("VC", "previewStreamingStarted " + this);
        // The camera has started sending frames, so the presenter's cover is made transparent and
        // listeners are told the preview is running.
        presenter.makeTransparent();
        setPreviewState(PreviewState.RUNNING);
        setRenderFilterEnabled(false);
    }

    @Override
    public void stop() {
        Logger.verbose("VC", "previewStopping " + this);

        setPreviewState(PreviewState.STOPPING);

        // During a restart with the app resumed the restart state is kept, so release() starts the
        // preview again instead of treating this as a stop.
        if (!((controllerState == ControllerState.RESTARTING || controllerState == ControllerState.RESTART_WHEN_READY)
                && !appPaused)) {
            setControllerState((ControllerState.STOPPING));
        }
    }

    @Override
    public void release() {
        Logger.verbose("VC", "previewEnded " + this);
        setPreviewState(PreviewState.IDLE);
        // Restart path: the preview is started again, going through the render thread when GL or a
        // filter needs one.
        if ((controllerState == ControllerState.RESTARTING) || (controllerState == ControllerState.RESTART_WHEN_READY)) {
            setControllerState(ControllerState.START_WHEN_READY);
            if (isGlSupported() || isFilterActive()) {
                // With no renderer, a new one is started and its onGLThreadStarted callback
                // reaches startIfPossible; with a renderer, the start is tried now.
                if (renderThread == null) {
                    updateViewfinderEffectModel();
                    SurfaceTexture st = new SurfaceTexture(1);
                    startGLThread(viewfinderModel.getCurrentValue().getValue(), st);
                } else {
                    startIfPossible();
                }
            } else {
                if (renderThread != null) {
                    stopGLThread();
                }
                startIfPossible();
            }

        } else if ((controllerState == ControllerState.STOPPING) || (controllerState == ControllerState.STOP_WHEN_READY)) {
            setControllerState(ControllerState.START_WHEN_READY);
            if (surfaceState == SurfaceState.DESTROYING) {
                releaseTexture();
            }
            if (appPaused) {
                // A paused app detaches this controller from the camera; onResume attaches it
                // again.
                cameraController.setPreviewSurface(null);
            }
            if (renderThread != null) {
                stopGLThread();
            }
        } else {
            setControllerState(ControllerState.START_WHEN_READY);
            Logger.error("VC", "previewEnded unexpectedly when " + controllerState);
        }
    }

    /**
     * Forgets the holder and marks the surface as gone; nothing is freed here.
     */
    private void releaseTexture() {
        Logger.verbose("VC", "releaseTexture " + previewHolder + " " + this);
        previewHolder = null;
        surfaceState = SurfaceState.NONE;
    }

    @Override
    public Size getPictureSize() {
        // Returns the viewfinder size, which is scaled once setSizes has run with a scaler in
        // place.
        return viewfinderSize;
    }

    @Override
    public Point getPreviewOffset() {
        // Gives the viewfinder rect's top-left corner, or (0,0) before a rect has been set.
        return viewfinderRect != null ? new Point(viewfinderRect.left, viewfinderRect.top) : new Point();
    }

    @Override
    public void setActive(boolean active) {
        if (isRenderThreadAlive()) {
            if (active) {
                // Active posts the photo effect id and inactive posts 0, but only when a render
                // thread is alive to receive it.
                renderThread.getRenderHandler().postColorEffect(getPhotoEffectId());
            } else {
                renderThread.getRenderHandler().postColorEffect(0);
            }
        }
    }

    /**
     * Intent of the controller, set by lifecycle calls and checked when the camera's callbacks
     * arrive.
     */
    private enum ControllerState {
        START_WHEN_READY,
        STARTING,
        RUNNING,
        RESTARTING,
        RESTART_WHEN_READY,
        STOP_WHEN_READY,
        STOPPING
    }

    private enum SurfaceState {
        NONE,
        AVAILABLE,
        DESTROYING
    }

    /**
     * Preview lifecycle as reported through the PreviewSurface callbacks: isReady may start from
     * IDLE, start marks PREPARED, resume marks RUNNING, stop marks STOPPING and release returns to
     * IDLE.
     */
    private enum PreviewState {
        IDLE,
        STARTING,
        PREPARED,
        RUNNING,
        STOPPING
    }

    private void startPreview() {
        Logger.verbose("VC", "startPreview");
        setPreviewState(ViewfinderController.PreviewState.STARTING);
        setControllerState(ControllerState.STARTING);
        // The GL path feeds the camera the renderer's SurfaceTexture; otherwise the camera draws
        // straight into the view's SurfaceHolder.
        if (isFilterActive() || isGlSupported()) {
            if (renderThread != null) {
                Logger.verbose("VC", "startPreview texture: " + renderThread.getSurfaceTexture());
                cameraController.startPreview(renderThread.getSurfaceTexture());
            } else {
                Logger.error("VC", "startPreview failed! Null renderer thread when filter enabled");
            }
        } else {
            Logger.verbose("VC", "startPreview holder: " + previewHolder);
            cameraController.startPreview(previewHolder);
        }
    }

    private void restartPreview() {
        Logger.verbose("VC", "restartPreview");
        // From RUNNING the preview is stopped now and release() restarts it; in any other state
        // the restart is recorded and pause() or release() acts on it later.
        if (controllerState == ControllerState.RUNNING) {
            setControllerState(ControllerState.RESTARTING);
            cameraController.stopPreview();
        } else {
            setControllerState(ControllerState.RESTART_WHEN_READY);
        }
    }

    private void stopPreview(boolean immediate) {
        Logger.verbose("VC", "stopPreview");
        // An immediate stop is skipped if the preview is already stopping; a silent stop always
        // goes through.
        if ((previewState != PreviewState.STOPPING) || !(immediate)) {
            setControllerState(ControllerState.STOPPING);
            if (immediate) {
                cameraController.stopPreview();
            } else {
                cameraController.stopPreviewSilently();
            }
        }
    }

    private void setRenderFilterEnabled(boolean en) {
        // only posts to the render handler when the flag changes
        if (renderThread != null && filterEnabled != en) {
            RenderHandler h = renderThread.getRenderHandler();
            // The flag is updated only after a successful post, so a missing handler lets a later
            // call try again.
            if (h != null) {
                h.postMirror(en);
                filterEnabled = en;
            }
        }
    }

    public void onSurfaceCreated(SurfaceHolder holder, int width, int height, int filterChainId, int overlayEffectId) {
        Logger.verbose("VC", "4234864 onSurfaceCreated "+width+"x"+height + " effectId:" +filterChainId);
        this.surfaceSize = new Size(width, height);
        surfaceReady = true;
        // A pending boost start waits on this condition; it is opened once a surface exists and
        // the app is resumed.
        if (boostPending && !appPaused) {
            boostCondition.open();
        }
        setDisplaySurface(holder);
    }

    public void onSurfaceChanged(SurfaceHolder holder, int width, int height) {

        Logger.noOpLog("VC", "onSurfaceChanged " + width + "x" + height + " , mViewfinderRect:" + viewfinderRect);

        surfaceSize = new Size(width, height);

        // A new surface size changes what the renderer must be configured with, so the rect is
        // sent again.
        configureViewfinderRect();
    }

    public void onSurfaceDestroyed(SurfaceHolder holder) {

        Logger.verbose("VC", "onSurfaceDestroyed");

        surfaceSize = null;
        previewSize = null;
        surfaceReady = false;
        surfaceState = SurfaceState.DESTROYING;
        // An idle preview can drop the holder at once; otherwise the holder is kept until
        // release() sees DESTROYING after the silent stop.
        if (previewState == PreviewState.IDLE) {
            releaseTexture();
        } else {
            stopPreview(false);
        }
        if (isRenderThreadAlive()) {
            RenderHandler handler = renderThread.getRenderHandler();
            // The renderer is told to release its surface-bound resources, but the thread keeps
            // running.
            handler.postRelease();
        }
    }

    public void setDisplayRect(Size screenSize, Rect dispRect) {
        Logger.noOpLog("VC", "setDisplayRect using display size: " + dispRect.width() + "x" + dispRect.height());
        // A square screen uses the fill scaler with the screen size as target; any other screen
        // fits the preview into the display rect.
        if (screenSize.getWidth() == screenSize.getHeight()) {
            viewfinderScaler = new FillViewfinderScaler(screenSize, new Size(dispRect.width(), dispRect.height()));
        } else {
            viewfinderScaler = new FitViewfinderScaler(screenSize, new Size(dispRect.width(), dispRect.height()));
        }
        // The scaler is one of startIfPossible's gates, so a start is tried again now that it
        // exists.
        startIfPossible();
    }

    public void setDisplaySurface(SurfaceHolder surfaceHolder) {
        previewHolder = surfaceHolder;
        surfaceState = SurfaceState.AVAILABLE;
        if (isGlSupported()) {
            // While paused no renderer is started and no preview start is tried; onResume and
            // isReady take over later.
            if (appPaused) {
                Logger.info("VC", "Camera has been suspended");
                return;
            } else if (renderThread == null) {
                Logger.info("VC", "4234864 ViewfinderController:setDisplaySurface: isBoostCamera "+ boostPending);
                if (boostPending) {
                    // The boost texture is used once and the flag is cleared, so later surfaces
                    // get fresh textures.
                    startGLThread(viewfinderModel.getCurrentValue().getValue(), boostTexture);
                    boostPending = false;
                } else {
                    SurfaceTexture st = new SurfaceTexture(1);
                    startGLThread(viewfinderModel.getCurrentValue().getValue(), st);
                }
            }
        }
        // Without GL this can start the preview directly; with GL it usually waits for
        // onGLThreadStarted.
        startIfPossible();
    }

    public void onBoostParamsSet(CameraConfig config) {
        // A config without a texture cancels any earlier boost request.
        if (config.surfaceTexture != null) {
            boostPending = true;
            boostTexture = config.surfaceTexture;
            boostCondition = config.openedLatch;
        } else {
            boostPending = false;
        }
    }

    public void onGLThreadStarted() {
        if (!isGlSupported()) {
            presenter.setViewfinderTransparent(false);
        }
        Logger.verbose("VC", "onGLThreadStarted");
        int id = viewfinderModel.getCurrentValue().getValue();
        // Syncs the renderer's color effect if the current value changed while the thread was
        // starting.
        if ((renderThread != null) && (renderThread.getColorEffect() != id)) {
            renderThread.getRenderHandler().postColorEffect(id);
        }
        startIfPossible();
    }

    public void onGLThreadStopped(Thread t) {
        Logger.verbose("VC", "onGLThreadStopped");
        // Only the current renderer is cleared, so a late callback from an older thread cannot
        // drop a newer one.
        if (renderThread == t) {
            renderThread = null;
        }
    }

    /**
     * Acts only in photo mode and only when the id changes. The overlay goes back to the normal
     * post filter before overlayEffectId is updated. Without a live render thread, or for id 0
     * without GL, the preview is restarted instead of posting the effect.
     */
    public void setEffectMode(int id) {
        if (isPhotoMode() && (overlayEffectId != id)) {

            //if we got here, we're already in photo mode
            setOverlayEffect(FilterChain.FilterType.NORMAL, id);
            overlayEffectId = id;
            ShaderFilter f = effectsManager.getFilter(id);
            viewfinderModel.setSelectedValue(f);
            if (isRenderThreadAlive()) {
                if ((id == 0) && !isGlSupported()) {
                    restartPreview();
                } else {
                    renderThread.getRenderHandler().postColorEffect(id);
                }
            } else {
                restartPreview();
            }
        }
    }

    private boolean isRenderThreadAlive() {
        return ((renderThread != null) && (renderThread.getRenderHandler() != null)) && renderThread.isAlive();
    }

    public void setOverlayEffect(FilterChain.FilterType id, int filterChainId) {
        int filterId = id.getId();
        Logger.verbose("VC", "setOverlayEffect " + filterId);
        if (surfaceReady && isRenderThreadAlive()) {
            // The static id is read by ViewfinderView when its next surface is created.
            ViewfinderView.effectId = filterId;
            ShaderFilter f = effectsManager.selectPostFilter(filterId, filterChainId);
            // Filters with a non-AUTO scene mode get overlay 0; only AUTO filters post their own
            // value.
            if (f.getSettingValue() != SceneMode.AUTO) {
                renderThread.getRenderHandler().postOverlayEffect(0, filterChainId);
            } else {
                renderThread.getRenderHandler().postOverlayEffect(f.getValue(), filterChainId);
            }
        }
    }

    public void resetOverlayEffect() {
        Logger.verbose("VC", "resetOverlayEffect");
        // The static id is reset even without a live renderer, so the next surface starts without
        // an overlay.
        ViewfinderView.effectId = 0;
        if (surfaceReady && isRenderThreadAlive()) {
            renderThread.getRenderHandler().postOverlayType(0);
        }
    }


    public int getPhotoEffectId() {
        // Returns 0 outside photo mode, whatever effect is selected.
        return isPhotoMode() ? viewfinderModel.getSelectedValue().getValue() : 0;
    }

    public ShaderFilter getEffectSettings(int filterId) {
        return effectsManager.getFilter(filterId);
    }

    public static boolean isGlSupported() {
        return DeviceCapabilities.isGlSupported();
    }

    public boolean hasRenderThread() {
        return renderThread != null;
    }

    public void setPreGain(double pregainFilterValue, int filterId) {
        if (effectsManager != null) {
            Logger.info("VC", "4234864 ViewfinderController: setPreGainFilter");
            effectsManager.setFilterParameter(pregainFilterValue, filterId);
        }
    }

    private boolean isFilterActive() {
        // A filter counts as active only in photo mode with a non-zero selected effect; this, or
        // GL support, decides whether a render thread is used.
        return viewfinderModel.getSelectedValue().getValue() != 0 && isPhotoMode();
    }

    public static boolean isBoostEnabled() {
        // Boost needs both GL support and device boost support.
        return isGlSupported() && DeviceCapabilities.isBoostSupported();
    }

}
